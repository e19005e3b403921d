/* Stand-in for the device's media store (authority "media"): audio rows fed by scans, read from each file's tags,
   their changes notified on the audio uri; image rows (inserted) served as files and as their own thumbnails. */
package com.renrivex.device;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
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
        // Only the title, album, artist, duration, size and date columns exist. A projection that
        // names any other media store column, such as the mime type or display name, fails in this
        // stub, whereas the device's store answers it.
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, title TEXT,"
                + " album TEXT, artist TEXT, duration INTEGER, _size INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT)");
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
                // Artist is never filled here, so it reads as null. The device's scanner takes it
                // from the file's tags.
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
        getContext().getContentResolver().notifyChange(AUDIO, null);
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (table == null)
            return null;
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 3) {
            selection = DatabaseUtils.concatenateWhere(selection, MediaStore.Audio.Media._ID + " = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{segments.get(3)});
        }
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Image rows can't be deleted in this stub, which returns 0 for them, unlike the device's
        // store.
        if (!TABLE.equals(table(uri)))
            return 0;
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 3) {
            selection = DatabaseUtils.concatenateWhere(selection, MediaStore.Audio.Media._ID + " = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{segments.get(3)});
        }
        int deleted = db.delete(TABLE, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(AUDIO, null);
        return deleted;
    }

    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || !"media".equals(segments.get(2)))
            return null;
        return TABLE.equals(segments.get(1)) || "images".equals(segments.get(1)) ? segments.get(1) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = "images".equals(table(uri)) && uri.getPathSegments().size() > 3
                ? query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null) : null) {
            if (cursor == null || !cursor.moveToFirst())
                throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** An image's thumbnail is the picture itself (the reader scales it down). */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        return openAssetFile(uri, "r");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Audio rows come only from scans here, so inserting one returns null, whereas the
        // device's store accepts it.
        if (!"images".equals(table(uri)))
            return null;
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert("images", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // update ignores its arguments, changes no row and returns 0, unlike the device's store,
        // which updates the matching rows.
        return 0;
    }
}
