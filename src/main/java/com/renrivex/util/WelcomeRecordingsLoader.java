/*
 * Replaces the contents of the feed folder with five bundled audio recordings and empties the
 * meetings folder. It stores a version number so the copy happens once per version. A caller
 * checks isRecordsLoaded and, when it returns false, calls loadRecordings. Each copied file is
 * announced to the media scanner by broadcast, and the callback runs after the scanner reports
 * back for both folders.
 */
package com.renrivex.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.common.helpers.StorageHelper;

import java.io.File;

public final class WelcomeRecordingsLoader {
    private static final String KEY_CURRENT_RECORDS_VERSION = "current_records_version";
    /**
     * Raising this value makes isRecordsLoaded return false on devices that stored a lower one, so
     * the recordings are copied again.
     */
    private static final int CURRENT_RECORDS_VERSION = 7;

    private WelcomeRecordingsLoader() {

    }

    public static boolean isRecordsLoaded(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        final SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(applicationContext);
        final int loadedVersion = preferences.getInt(KEY_CURRENT_RECORDS_VERSION, 0);
        // A missing key reads as 0, so a fresh install is never considered loaded.
        return CURRENT_RECORDS_VERSION <= loadedVersion;
    }

    public static void loadRecordings(final Context context, final Runnable callback) {
        final File feedFolder = StorageHelper.getFeedFolder();
        final File meetingsFolder = StorageHelper.getMeetingsFolder();

        // Every file directly in either folder is deleted before the copies are made.
        clearFolder(feedFolder);
        clearFolder(meetingsFolder);

        final File renriVexModeFile = AssetsExtractor.copyFromAssets(context,
                "welcome_recordings/Back_in_Time_Mode.m4a", feedFolder, "Back_in_Time_Mode.m4a");
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(renriVexModeFile)));

        final File calendarSyncModeFile = AssetsExtractor.copyFromAssets(context,
                "welcome_recordings/Calendar_Syc.m4a", feedFolder, "Calendar_Syc.m4a");
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(calendarSyncModeFile)));

        final File cloudUploadFile = AssetsExtractor.copyFromAssets(context,
                "welcome_recordings/Cloud_Upload.m4a", feedFolder, "Cloud_Upload.m4a");
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(cloudUploadFile)));

        final File theFeedFile = AssetsExtractor.copyFromAssets(context,
                "welcome_recordings/The_Feed.m4a", feedFolder, "The_Feed.m4a");
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(theFeedFile)));

        // The welcome asset is saved under a shorter name than its asset path.
        final File welcomeFile = AssetsExtractor.copyFromAssets(context,
                "welcome_recordings/Welcome_to_RYL.m4a", feedFolder, "Welcome.m4a");
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(welcomeFile)));

        // The version is stored before the scan finishes, so isRecordsLoaded already returns true
        // while the callback is still pending.
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .edit().putInt(KEY_CURRENT_RECORDS_VERSION, CURRENT_RECORDS_VERSION).apply();

        // Single-element arrays let the lambda change these flags, since captured locals must be
        // effectively final.
        final boolean[] isFeedScanned = {false};
        final boolean[] isMeetingsScanned = {false};

        MediaScannerConnection.scanFile(context, new String[]{
                        feedFolder.getAbsolutePath(),
                        meetingsFolder.getAbsolutePath()
                }, null,
                (path, uri) -> {
                    if (path.equals(feedFolder.getAbsolutePath())) {
                        isFeedScanned[0] = true;
                    }
                    if (path.equals(meetingsFolder.getAbsolutePath())) {
                        isMeetingsScanned[0] = true;
                    }
                    // The callback runs once both folder paths have been reported, in whichever
                    // order they arrive.
                    if (isFeedScanned[0] && isMeetingsScanned[0]) {
                        callback.run();
                    }
                });
    }

    /**
     * Deletes only the direct children of the folder; a path that is not a directory is left
     * alone.
     */
    private static void clearFolder(final File folder) {
        if (!folder.isDirectory()) {
            return;
        }
        final File[] files = folder.listFiles();
        for (final File file : files) {
            file.delete();
        }
    }
}
