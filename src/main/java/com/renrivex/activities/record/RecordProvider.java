/*
 * Loads recorded audio from the external MediaStore through the support LoaderManager in four
 * lists (feed, watch, calls, meetings) and filters them by a search string. Each list has a loader
 * id that keys LOADER_PARAMS_MAP for its path patterns, sort order and Record class. getRecords
 * either serves a cached list or restarts the loader. LoaderCallback builds the query, turns
 * cursor rows into Record instances by reflection and returns them; they are cached and filtered
 * before reaching the caller's ListLoadCallback. Instances come only from newInstance.
 */
package com.renrivex.activities.record;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.renrivex.models.records.FeedRecord;
import com.renrivex.models.records.Record;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordProvider {

    /**
     * Loader ids double as keys into LOADER_PARAMS_MAP and must match the NavigationMode values.
     */
    private static final int FEED_LOADER_ID = 10;

    private static final int WATCH_LOADER_ID = 20;

    private static final int CALLS_LOADER_ID = 30;

    private static final int MEETINGS_LOADER_ID = 40;

    /**
     * Each pattern is a LIKE argument on the file path, and the patterns are joined with OR. The
     * feed list covers all five folders and sorts newest-modified first; watch and calls sort by
     * path, descending.
     */
    private static final Map<Integer, LoaderParams> LOADER_PARAMS_MAP = new HashMap<Integer, LoaderParams>() {{
        put(FEED_LOADER_ID, new LoaderParams(
                new String[]{
                        "%/RecordYourLife/Feed/%",
                        "%/RecordYourLife/Records/%",
                        "%/RecordYourLife/Calls/%",
                        "%/RecordYourLife/Meetings/%",
                        "%/RecordYourLife/WearRecords/%"
                },
                MediaStore.Audio.Media.DATE_MODIFIED + " DESC",
                FeedRecord.class
        ));
        put(WATCH_LOADER_ID, new LoaderParams(
                new String[]{"%/RecordYourLife/WearRecords/%"},
                MediaStore.Audio.Media.DATA + " DESC",
                Record.class
        ));
        put(CALLS_LOADER_ID, new LoaderParams(
                new String[]{"%/RecordYourLife/Calls/%"},
                MediaStore.Audio.Media.DATA + " DESC",
                Record.class
        ));
        // A null sort order leaves meetings in the provider's default order.
        put(MEETINGS_LOADER_ID, new LoaderParams(
                new String[]{"%/RecordYourLife/Meetings/%"},
                null,
                Record.class));
    }};

    /**
     * Cached lists, null until their first load. Filtering builds a new list, so each cache keeps
     * deleted and non-matching records.
     */
    private List<Record> feedRecords;

    private List<Record> watchRecords;

    private List<Record> callsRecords;

    private List<Record> meetingsRecords;

    /**
     * The list and search string of the latest request. A loader hands its rows again when the
     * screen comes back or the media store changes; they reach the caller only if its list is
     * still the one asked for, filtered by the latest search string.
     */
    private int loaderId;

    private String filter;

    private LoaderManager loaderManager;

    private Context context;

    private RecordProvider() {
    }

    @NonNull
    public static RecordProvider newInstance(@NonNull LoaderManager loaderManager, @NonNull Context context) {
        RecordProvider recordProvider = new RecordProvider();
        recordProvider.loaderManager = loaderManager;
        recordProvider.context = context;
        return recordProvider;
    }

    public void getFeedRecords(@NonNull ListLoadCallback loadCallback, @NonNull String filter, boolean needReload) {
        getRecords(FEED_LOADER_ID, loadCallback, filter, needReload);
    }

    public void getWatchRecords(@NonNull ListLoadCallback loadCallback, @NonNull String filter, boolean needReload) {
        getRecords(WATCH_LOADER_ID, loadCallback, filter, needReload);
    }

    public void getCallsRecords(@NonNull ListLoadCallback loadCallback, @NonNull String filter, boolean needReload) {
        getRecords(CALLS_LOADER_ID, loadCallback, filter, needReload);
    }

    public void getMeetingsRecords(@NonNull ListLoadCallback loadCallback, @NonNull String filter, boolean needReload) {
        getRecords(MEETINGS_LOADER_ID, loadCallback, filter, needReload);
    }

    /**
     * With a cached list and no reload request, the callback runs at once. Otherwise the loader is
     * restarted and the callback runs when the rows arrive.
     */
    private void getRecords(@NavigationMode final int loaderId, @NonNull ListLoadCallback loadCallback, @NonNull String filter, boolean needReload) {
        this.loaderId = loaderId;
        this.filter = filter;
        List<Record> records;
        switch (loaderId) {
            case FEED_LOADER_ID:
                records = this.feedRecords;
                break;
            case WATCH_LOADER_ID:
                records = this.watchRecords;
                break;
            case CALLS_LOADER_ID:
                records = this.callsRecords;
                break;
            case MEETINGS_LOADER_ID:
                records = this.meetingsRecords;
                break;
            default:
                // Unreachable through the four public methods; guards any other id.
                throw new IllegalStateException();
        }

        if (needReload || records == null) {
            // The lambda captures loaderId, so this request's cache slot is used when the load
            // finishes; only the latest request's list reaches the caller, with its filter.
            LoaderManager.LoaderCallbacks<Cursor> loaderCallback = new LoaderCallback(context, (List<Record> loadedRecords) -> {
                switch (loaderId) {
                    case FEED_LOADER_ID:
                        this.feedRecords = loadedRecords;
                        break;
                    case WATCH_LOADER_ID:
                        this.watchRecords = loadedRecords;
                        break;
                    case CALLS_LOADER_ID:
                        this.callsRecords = loadedRecords;
                        break;
                    case MEETINGS_LOADER_ID:
                        this.meetingsRecords = loadedRecords;
                        break;
                }
                if (loaderId == this.loaderId) loadCallback.onSuccess(filterRecords(loadedRecords, this.filter));
            });

            // restartLoader drops any earlier loader with the same id, so a reload always queries
            // again.
            loaderManager.restartLoader(loaderId, null, loaderCallback);
        } else {
            loadCallback.onSuccess(filterRecords(records, filter));
        }
    }

    @NonNull
    private static List<Record> filterRecords(@NonNull List<Record> recordsList, @NonNull String filter) {
        List<Record> filteredList = new ArrayList<>();
        for (Record record : recordsList) {
            if (record.isDeleted()) continue;

            String text = record instanceof FeedRecord ? ((FeedRecord) record).getText() : null;
            String place = record instanceof FeedRecord ? ((FeedRecord) record).getPlaceName() : null;

            if ("".equals(filter)
                    || record.getTitle().toLowerCase().contains(filter.toLowerCase())
                    || (text != null && text.toLowerCase().contains(filter.toLowerCase()))
                    || (place != null && place.toLowerCase().contains(filter.toLowerCase()))
            ) {
                filteredList.add(record);
            }
        }
        return filteredList;
    }

    /**
     * Per-loader query settings, looked up by loader id in both onCreateLoader and onLoadFinished.
     */
    private static class LoaderParams {

        private String[] selectionArgs;

        private String sortOrder;

        private Class<? extends Record> type;

        private LoaderParams(String[] selectionArgs, String sortOrder, Class<? extends Record> type) {
            this.selectionArgs = selectionArgs;
            this.sortOrder = sortOrder;
            this.type = type;
        }

    }

    private static class LoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        private Context context;

        private ListLoadCallback callback;

        private LoaderCallback(Context context, ListLoadCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Uri uri = MediaStore.Audio.Media.getContentUri("external");

            // These columns are the ones onLoadFinished reads by name.
            String[] projection = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DATE_MODIFIED
            };

            String[] selectionArgs = LOADER_PARAMS_MAP.get(id).selectionArgs;

            StringBuilder selectionBuilder = new StringBuilder();
            for (int j = 0; j < selectionArgs.length; j++) {
                if (j != 0) {
                    selectionBuilder.append("or ");
                }
                selectionBuilder.append(MediaStore.Audio.Media.DATA).append(" like ? ");
            }
            String selection = selectionBuilder.toString();

            String sortOrder = LOADER_PARAMS_MAP.get(id).sortOrder;

            return new CursorLoader(context, uri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            List<Record> records;
            Constructor<? extends Record> constructor;
            // The Record subclass to build comes from the finished loader's id.
            Class<? extends Record> type = LOADER_PARAMS_MAP.get(loader.getId()).type;

            try {
                // The class must declare a constructor taking id, path, title, album, artist,
                // duration, size, date and content URI in that order. Reflection failures are
                // rethrown as IllegalStateException.
                constructor = type.getDeclaredConstructor(int.class, String.class, String.class, String.class,
                        String.class, long.class, long.class, long.class, Uri.class);
                records = new ArrayList<>();
                // On an empty cursor, moveToFirst leaves it after the last row, so the loop is
                // skipped and an empty list is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    String filepath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                    long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));

                    // Each record gets a content URI made by appending its MediaStore id to the
                    // external audio URI.
                    Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);

                    Record record = constructor.newInstance(id, filepath, title, album, artist, duration, size, date, contentUri);
                    // Each record loads its extra info from the context before it is added.
                    record.loadInfo(context);
                    records.add(record);
                    cursor.moveToNext();
                }
            } catch (NoSuchMethodException | InstantiationException | InvocationTargetException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // The cursor stays open: the loader owns it and hands it again when the screen comes
            // back; records hold values read out of the cursor, not the cursor itself.
            callback.onSuccess(records);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

    }

    public interface ListLoadCallback {

        /**
         * Callers of the public get methods receive the filtered list, which never holds deleted
         * records.
         */
        void onSuccess(@NonNull List<Record> records);

    }

    /**
     * Source-only annotation that limits getRecords' loaderId to the four loader ids.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FEED_LOADER_ID, WATCH_LOADER_ID, CALLS_LOADER_ID, MEETINGS_LOADER_ID})
    @interface NavigationMode {
    }

}
