/*
 * Builds and creates the app's folders: records, wear records, calls, meetings, feed and videos
 * under RecordYourLife on external storage, and sounds and temp under the same name in the app's
 * private files directory. It also names new files. Each folder getter first ensures the root app
 * folder exists, builds its own File once into a static field, and then creates it with mkdir if
 * missing. Because mkdir does not create parents, the root step must come first. Cached paths are
 * reused for the life of the process.
 */
package com.common.helpers;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class StorageHelper {
    /**
     * Root folder name, used both on external storage and inside the private files directory.
     */
    private static final String APP_FOLDER_NAME = "RecordYourLife";

    private static final String CALL_RECORD_FOLDER_NAME = "Calls";

    private static final String MEETINGS_FOLDER_NAME = "Meetings";

    private static final String RECORDS_FOLDER_NAME = "Records";

    private static final String WEAR_RECORDS_FOLDER_NAME = "WearRecords";

    private static final String TEMP_FOLDER_NAME = "Temp";

    private static final String VIDEOS_FOLDER_NAME = "Videos";

    private static final String FEED_FOLDER_NAME = "Feed";

    private static final String SOUND_FOLDER_NAME = "Sounds";

    private static final String SOUND_FILE_EXTENSION = ".m4a";

    //folder for your records
    private static File recordsFolder;

    //folder for records from phone calls
    private static File callsFolder;

    //folder for records from meetings
    private static File meetingsFolder;

    //internal folder
    //for recorded files
    private static File soundFolder;

    //folder for temp audio files on internal storage
    private static File tempFolder;

    //internal application folder
    private static File internalAppFolder;

    //external application folder
    private static File externalAppFolder;

    //folder for encoded videos
    private static File videosFolder;

    //feed folder
    private static File feedFolder;

    //folder for records from wear
    private static File wearRecordsFolder;

    /**
     * Creates the folder without checking the storage state and ignores mkdir's result, so the
     * returned folder is not guaranteed to exist. The wear, calls and meetings getters behave the
     * same way.
     */
    public static File getRecordFolder() {
        StorageHelper.createExternalAppFolderIfNotExists();

        if (recordsFolder == null)
            recordsFolder = new File(Environment.getExternalStorageDirectory() +
                    "/" +
                    APP_FOLDER_NAME, RECORDS_FOLDER_NAME);

        if (!recordsFolder.exists())
            recordsFolder.mkdir();

        return recordsFolder;
    }

    public static File getWearRecordsFolder() {
        StorageHelper.createExternalAppFolderIfNotExists();

        if (wearRecordsFolder == null)
            wearRecordsFolder = new File(Environment.getExternalStorageDirectory() +
                    "/" +
                    APP_FOLDER_NAME, WEAR_RECORDS_FOLDER_NAME);

        if (!wearRecordsFolder.exists())
            wearRecordsFolder.mkdir();

        return wearRecordsFolder;
    }

    public static File getCallsFolder() {
        StorageHelper.createExternalAppFolderIfNotExists();

        if (callsFolder == null)
            callsFolder = new File(Environment.getExternalStorageDirectory() +
                    "/" +
                    APP_FOLDER_NAME, CALL_RECORD_FOLDER_NAME);

        if (!callsFolder.exists())
            callsFolder.mkdir();

        return callsFolder;
    }

    public static File getMeetingsFolder() {
        StorageHelper.createExternalAppFolderIfNotExists();

        if (meetingsFolder == null)
            meetingsFolder = new File(Environment.getExternalStorageDirectory() +
                    "/" +
                    APP_FOLDER_NAME, MEETINGS_FOLDER_NAME);

        if (!meetingsFolder.exists())
            meetingsFolder.mkdir();

        return meetingsFolder;
    }

    /**
     * Although this folder lives under the private files directory, it is created only when
     * external storage is mounted. Otherwise the returned File may not exist, and the same holds
     * for getTempFolder.
     */
    public static File getSoundFolder(Context context) {
        StorageHelper.createInternalAppFolderIfNotExists(context);

        if (soundFolder == null)
            soundFolder = new File(context.getFilesDir() +
                    "/" +
                    APP_FOLDER_NAME, SOUND_FOLDER_NAME);

        if (!soundFolder.exists() && StorageHelper.isExternalStorageWritable())

            soundFolder.mkdir();

        return soundFolder;
    }

    public static File getTempFolder(Context context) {
        createInternalAppFolderIfNotExists(context);

        if (tempFolder == null)
            tempFolder = new File(context.getFilesDir() +
                    "/" +
                    APP_FOLDER_NAME, TEMP_FOLDER_NAME);

        if (!tempFolder.exists() && StorageHelper.isExternalStorageWritable())
            tempFolder.mkdir();

        return tempFolder;
    }

    /**
     * Like getVideosFolder, it creates the folder only while external storage is mounted.
     */
    public static File getFeedFolder() {
        StorageHelper.createExternalAppFolderIfNotExists();

        if (feedFolder == null)
            feedFolder = new File(Environment.getExternalStorageDirectory() +
                    "/" +
                    APP_FOLDER_NAME, FEED_FOLDER_NAME);

        if (!feedFolder.exists() && StorageHelper.isExternalStorageWritable())
            feedFolder.mkdir();

        return feedFolder;
    }

    public static File getVideosFolder() {
        StorageHelper.createExternalAppFolderIfNotExists();

        if (videosFolder == null)
            videosFolder = new File(Environment.getExternalStorageDirectory() +
                    "/" +
                    APP_FOLDER_NAME, VIDEOS_FOLDER_NAME);

        if (!videosFolder.exists() && StorageHelper.isExternalStorageWritable())
            videosFolder.mkdir();

        return videosFolder;
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount counts as not writable.
     */
    private static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Creates the files directory first so that the app folder's parent exists before mkdir runs.
     */
    private static void createInternalAppFolderIfNotExists(Context context) {
        context.getFilesDir().mkdir();

        if (internalAppFolder == null)
            internalAppFolder = new File(context.getFilesDir(), APP_FOLDER_NAME);

        if (!internalAppFolder.exists())
            internalAppFolder.mkdir();
    }

    private static void createExternalAppFolderIfNotExists() {
        if (externalAppFolder == null)
            externalAppFolder = new File(Environment.getExternalStorageDirectory(), APP_FOLDER_NAME);

        if (!externalAppFolder.exists())
            externalAppFolder.mkdir();
    }

    /**
     * Only names the file, using a random string plus .m4a in the temp folder; nothing is created
     * on disk.
     */
    public static File createTempFile(Context context) {
        return new File(getTempFolder(context), RandomStringFactory.generate() +
                SOUND_FILE_EXTENSION);
    }

    /**
     * Returns a File for a timestamped name in the records folder without creating it.
     */
    public static File getEmptyRecordFile(Date date) {
        return new File(getRecordFolder(), createFileName(date));
    }

    /**
     * Builds a fresh formatter on each call, so no formatter is shared between threads. Locale.US
     * keeps the digits and layout the same on every device. A time of 09:05:03.007 becomes a name
     * ending in T09:05:03.007.m4a.
     */
    private static String createFileName(Date date) {
        SimpleDateFormat sdf =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
                        Locale.US);

        return sdf.format(date) + SOUND_FILE_EXTENSION;
    }

    public static File getEmptySoundFile(Context context, Date date) {
        return new File(getSoundFolder(context), createFileName(date));
    }

    public static File getEmptyMeetingFile(Date date) {
        return new File(getMeetingsFolder(), createFileName(date));
    }

    /**
     * Tries the title alone, then the title followed by (1) through (99), and returns the first
     * full path that cannot be opened. If "Call.m4a" and "Call (1).m4a" both exist, the result
     * ends in "Call (2).m4a".
     */
    public static String makeFilename(CharSequence title, String extension) {
        String folderPath = getRecordFolder().getAbsolutePath() + "/";

        RandomAccessFile f;

        int i;

        String filename = null;

        for (i = 0; i < 100; i++) {
            if (i > 0)
                filename = folderPath + title + " (" + i + ")" + extension;
            else
                filename = folderPath + title + extension;

            try {
                // Opening read-only serves as the existence test. Any exception, including a
                // permission error, counts the name as free.
                f = new RandomAccessFile(new File(filename), "r");

                f.close();
            } catch (Exception e) {
                break;
            }
        }

        // All 100 candidates already exist, so no name is returned.
        if (i == 100)
            filename = null;

        new File(folderPath).mkdirs();

        return filename;
    }

    /**
     * Returns bare file names in the order that list() gives them, or an empty list when folder is
     * not a readable directory.
     */
    public static List<String> getFolderFilesName(File folder) {
        List<String> list = new ArrayList<>();

        if (folder.isDirectory() && folder.canRead()) {
            Collections.addAll(list, folder.list());
        }

        return list;
    }
}
