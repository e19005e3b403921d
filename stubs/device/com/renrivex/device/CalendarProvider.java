/* Stand-in for the device's calendar provider (authority "com.android.calendar"): inserted calendars and single events, instances by time window. */
package com.renrivex.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

import java.util.List;

public class CalendarProvider extends ContentProvider {
    private SQLiteDatabase db;

    public static CalendarProvider install() {
        return Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // The in-memory database has only the columns listed here, so a projection or selection
        // naming any other calendar column fails, while the device's provider serves those
        // columns.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, calendar_displayName TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                + " dtstart INTEGER, dtend INTEGER)");
        // Events do not repeat, so each has one instance.
        db.execSQL("CREATE VIEW instances AS SELECT _id, _id AS event_id, calendar_id, title, dtstart AS begin,"
                + " dtend AS end FROM events");
        return true;
    }

    /** calendars, events, or instances/when/<begin>/<end> (instances overlapping that window). */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String table = segments.get(0);
        if (table.equals("instances")) {
            selection = DatabaseUtils.concatenateWhere(selection, "begin <= ? AND end >= ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[]{segments.get(3), segments.get(2)});
        } else if (segments.size() > 1) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{segments.get(1)});
        }
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), CalendarContract.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, db.insertOrThrow(uri.getPathSegments().get(0), null, values));
        getContext().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
        return row;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted and 0 is returned, whereas the system calendar provider removes the
        // matching rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates likewise change nothing and report 0 rows.
        return 0;
    }
}
