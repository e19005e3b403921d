/*
 * Stores per-record details for the feed: notes, titles, places, favorite and deleted flags,
 * avatar ids, texts and dates, each kind in its own private shared-preferences file. Callers
 * choose the key, so the same key names one record across all eight files. Every save uses apply,
 * which updates memory at once and writes to disk in the background. Every load returns the given
 * or built-in default when the key is absent.
 */
package com.renrivex.util;

import android.content.Context;
import android.content.SharedPreferences;

public class FeedRecordInfoPreferences {

    private static final String FEED_NOTES_FILENAME = "feed_notes";
    private static final String FEED_TITLES_FILENAME = "feed_titles";
    private static final String FEED_PLACES_FILENAME = "feed_places";
    private static final String FEED_FAVORITES_FILENAME = "feed_favorites";
    private static final String FEED_DELETED_FILENAME = "feed_deleted";
    private static final String FEED_AVATAR_IDS_FILENAME = "feed_avatar_ids";
    private static final String FEED_TEXTS_FILENAME = "feed_texts";
    private static final String FEED_DATES_FILENAME = "feed_dates";

    /**
     * Goes through the application context, so the preferences are tied to the app rather than to
     * whatever Context the caller holds. The other getters below do the same.
     */
    private static SharedPreferences getNotes(final Context context) {
        return context.getApplicationContext().
                getSharedPreferences(FEED_NOTES_FILENAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getTitles(final Context context) {
        return context.getApplicationContext().
                getSharedPreferences(FEED_TITLES_FILENAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getPlaces(final Context context) {
        return context.getApplicationContext().getSharedPreferences(FEED_PLACES_FILENAME,
                Context.MODE_PRIVATE);
    }

    private static SharedPreferences getFavorites(final Context context) {
        return context.getApplicationContext().
                getSharedPreferences(FEED_FAVORITES_FILENAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getDeleted(final Context context) {
        return context.getApplicationContext().
                getSharedPreferences(FEED_DELETED_FILENAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getAvatarIds(final Context context) {
        return context.getApplicationContext().
                getSharedPreferences(FEED_AVATAR_IDS_FILENAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getTexts(final Context context) {
        return context.getApplicationContext().
                getSharedPreferences(FEED_TEXTS_FILENAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getDates(final Context context) {
        return context.getApplicationContext().
                getSharedPreferences(FEED_DATES_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Notes
     */

    public static String loadNote(final Context context, final String key) {
        // Gives null when no note was saved for the key.
        return getNotes(context).getString(key, null);
    }

    /**
     * Saving a null value removes the key, so loadNote returns null again.
     */
    public static void saveNote(final Context context, final String key, final String value) {
        getNotes(context).edit().putString(key, value).apply();
    }

    /**
     * Titles
     */

    public static String loadTitle(final Context context, final String key, final String defValue) {
        return getTitles(context).getString(key, defValue);
    }

    public static void saveTitle(final Context context, final String key, final String value) {
        getTitles(context).edit().putString(key, value).apply();
    }

    /**
     * Places
     */

    public static String loadPlace(final Context context, final String key, final String defValue) {
        return getPlaces(context).getString(key, defValue);
    }

    public static void savePlace(final Context context, final String key, final String value) {
        getPlaces(context).edit().putString(key, value).apply();
    }

    /**
     * Favorites
     */

    public static boolean loadFavorite(final Context context, final String key) {
        // Absent keys read as false, so a record is not a favorite until it is saved as one.
        return getFavorites(context).getBoolean(key, false);
    }

    public static void saveFavorite(final Context context, final String key, final boolean value) {
        getFavorites(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Deleted
     */

    public static boolean loadDeleted(final Context context, final String key) {
        return getDeleted(context).getBoolean(key, false);
    }

    public static void saveDeleted(final Context context, final String key, final boolean value) {
        getDeleted(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Clears every deleted flag at once, so all records read as not deleted again.
     */
    public static void restoreDeleted(final Context context) {
        getDeleted(context).edit().clear().apply();
    }

    /**
     * Avatar Ids
     */

    public static Long loadAvatarId(final Context context, final String key) {
        // Long.MIN_VALUE marks an absent id and is mapped to null. A real value of Long.MIN_VALUE
        // would therefore also read back as null.
        long avatarId = getAvatarIds(context).getLong(key, Long.MIN_VALUE);
        return avatarId == Long.MIN_VALUE ? null : avatarId;
    }

    /**
     * A null value is stored as the Long.MIN_VALUE marker rather than removing the key, so
     * loadAvatarId returns null for it.
     */
    public static void saveAvatarId(final Context context, final String key, final Long value) {
        getAvatarIds(context).edit().putLong(key,
                (value == null) ? Long.MIN_VALUE : value).apply();
    }

    /**
     * Texts
     */

    public static String loadText(final Context context, final String key) {
        // Gives null when no text was saved for the key.
        return getTexts(context).getString(key, null);
    }

    public static void saveText(final Context context, final String key, final String value) {
        getTexts(context).edit().putString(key, value).apply();
    }

    /**
     * Dates
     */

    public static long loadDate(final Context context, final String key, final long defValue) {
        // The caller's default is returned when no date was saved. Dates are plain longs, and no
        // unit is enforced here.
        return getDates(context).getLong(key, defValue);
    }

    public static void saveDate(final Context context, final String key, final long value) {
        getDates(context).edit().putLong(key, value).apply();
    }

}
