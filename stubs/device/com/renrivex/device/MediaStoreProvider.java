/* Stand-in for the device's media store (authority "media"): audio rows fed by scans, read from each file's tags. */
package com.renrivex.device;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MediaStoreProvider extends ContentProvider implements ShadowMediaScanner.Store {
    private static final String TABLE = "audio";
    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private SQLiteDatabase db;

    /** Serves "media" and takes the scans of MediaScannerConnection and of the scan broadcast. */
    static void install(Context context) {
        MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowMediaScanner.setStore(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                store.scan(c, intent.getData().getPath(), null);
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, title TEXT,"
                + " album TEXT, artist TEXT, duration INTEGER, _size INTEGER, date_modified INTEGER)");
        return true;
    }

    /** A folder drops its rows and scans its files again; a file's row is replaced, a missing file's removed. */
    @Override
    public Uri scan(Context context, String path, String mimeType) {
        File file = new File(path);
        if (file.isDirectory()) {
            db.delete(TABLE, MediaStore.MediaColumns.DATA + " LIKE ?", new String[]{file.getPath() + "/%"});
            for (File child : file.listFiles())
                if (child.isFile())
                    scan(context, child.getPath(), null);
            return null;
        }
        db.delete(TABLE, MediaStore.MediaColumns.DATA + " = ?", new String[]{path});
        Uri uri = null;
        if (file.isFile()) {
            ContentValues values = new ContentValues();
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                retriever.setDataSource(path);
                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                String name = file.getName();
                values.put(MediaStore.Audio.Media.TITLE, title != null ? title
                        : name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
                values.put(MediaStore.Audio.Media.ALBUM, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                values.put(MediaStore.Audio.Media.DURATION,
                        Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            } catch (RuntimeException | IOException e) {
                return null;
            }
            values.put(MediaStore.Audio.Media.DATA, path);
            values.put(MediaStore.Audio.Media.SIZE, file.length());
            values.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
            uri = ContentUris.withAppendedId(AUDIO, db.insert(TABLE, null, values));
        }
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!isAudio(uri))
            return null;
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 3) {
            selection = DatabaseUtils.concatenateWhere(selection, MediaStore.Audio.Media._ID + " = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{segments.get(3)});
        }
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!isAudio(uri))
            return 0;
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 3) {
            selection = DatabaseUtils.concatenateWhere(selection, MediaStore.Audio.Media._ID + " = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{segments.get(3)});
        }
        return db.delete(TABLE, selection, selectionArgs);
    }

    private static boolean isAudio(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 3 && "audio".equals(segments.get(1)) && "media".equals(segments.get(2));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
