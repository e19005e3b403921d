/*
 * Extends Record with fields that are empty until loadInfo runs. loadInfo first lets Record
 * restore the deleted flag and the first date, then reads each field from
 * FeedRecordInfoPreferences by file path. Each save method sets the field in memory and writes the
 * same value under the path, so the two stay in step and a later loadInfo gets it back.
 */
package com.renrivex.models.records;

import android.content.Context;
import android.net.Uri;

import com.renrivex.util.FeedRecordInfoPreferences;

/**
 * A record as the feed shows it: its title, place, text, note, avatar and like are edited by the
 * user and kept under the file path.
 */
public class FeedRecord extends Record {

    private String text;
    private String note;
    private String placeName;
    private Long avatarId;
    private boolean favorite;

    /**
     * All arguments go to Record unchanged; the feed fields stay null or false until loadInfo.
     */
    public FeedRecord(int id, String filepath, String title, String album, String artist,
                      long duration, long size, long date, Uri uri) {
        super(id, filepath, title, album, artist, duration, size, date, uri);
    }

    @Override
    public void loadInfo(Context context) {
        // super.loadInfo must run first; it restores the deleted flag and the date, which this
        // class does not handle.
        super.loadInfo(context);
        String filepath = getFilepath();
        setTitle(FeedRecordInfoPreferences.loadTitle(context, filepath, getTitle()));
        text = FeedRecordInfoPreferences.loadText(context, filepath);
        note = FeedRecordInfoPreferences.loadNote(context, filepath);
        placeName = FeedRecordInfoPreferences.loadPlace(context, filepath, null);
        avatarId = FeedRecordInfoPreferences.loadAvatarId(context, filepath);
        favorite = FeedRecordInfoPreferences.loadFavorite(context, filepath);
    }

    public String getText() {
        return text;
    }

    public String getNote() {
        return note;
    }

    public String getPlaceName() {
        return placeName;
    }

    public Long getAvatarId() {
        return avatarId;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void saveText(Context context, String text) {
        this.text = text;
        FeedRecordInfoPreferences.saveText(context, getFilepath(), text);
    }

    public void saveTitle(Context context, String title) {
        // setTitle changes the title held in Record, the field getTitle returns, rather than a
        // field of this class.
        setTitle(title);
        FeedRecordInfoPreferences.saveTitle(context, getFilepath(), title);
    }

    public void savePlace(Context context, String placeName) {
        this.placeName = placeName;
        FeedRecordInfoPreferences.savePlace(context, getFilepath(), placeName);
    }

    public void saveFavorite(Context context, boolean favorite) {
        this.favorite = favorite;
        FeedRecordInfoPreferences.saveFavorite(context, getFilepath(), favorite);
    }

    public void saveAvatarId(Context context, Long avatarId) {
        this.avatarId = avatarId;
        FeedRecordInfoPreferences.saveAvatarId(context, getFilepath(), avatarId);
    }
}
