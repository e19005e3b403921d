/*
 * Helpers behind cloud syncing. They decide whether uploading may start, pick which local folders
 * to sync and name cloud paths. They also keep login state, tokens and Google Drive folder ids in
 * the default shared preferences. Constants holds the preference keys, the folder names and the
 * map from folder name to key that the Drive id helpers use. The login flags written by
 * setLoggedIn are the same ones isReadyToStartUploading checks.
 */
package com.renrivex.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import com.renrivex.R;
import com.common.helpers.StorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.HashedMap;

public class CloudUtils {

    private CloudUtils(){
    }

    /**
     * Reads the last sticky battery broadcast without registering a receiver. A missing plug extra
     * gives -1, which matches no plug type and yields false.
     */
    public static boolean isPowerConnected(final Context context) {
        Intent intent = context.
                registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
    }

    /**
     * Uploading needs login to Google Drive or Dropbox; then, when set, charging-only requires
     * power and Wi-Fi-only requires the active network to be a connected Wi-Fi.
     */
    public static boolean isReadyToStartUploading(final Context context) {
        // This named preferences file is used only for the subscription read below. The login
        // flags and upload options come from the default preferences.
        SharedPreferences sharedPreferences = context.
                getSharedPreferences(context.getString(R.string.preference_file_key),
                        Context.MODE_PRIVATE);

        boolean isBucketLoggedIn = isLoggedIn(context, Constants.GDRIVE_LOGGED_IN) ||
                isLoggedIn(context, Constants.DROPBOX_LOGGED_IN);

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isWifiConnected = activeNetwork != null && activeNetwork.isConnected()
                && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

        boolean isPowerConnected = isPowerConnected(context);

        // the subscription flag is read but not required for uploading
        sharedPreferences.getBoolean(Constants.HAS_APP_SUBSCRIPTION, false);

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isChargingOnly = defaultSharedPreferences.
                getBoolean(Constants.CHARGE_ONLY_OPTION, false);
        boolean isWifiOnly = defaultSharedPreferences.
                getBoolean(Constants.WIFI_ONLY_OPTION, false);

        // Login gates everything, then each enabled option must also hold. Example: logged in to
        // Dropbox with charging-only on and the device unplugged gives false without checking
        // Wi-Fi. Charging-only off and Wi-Fi-only on while on mobile data also gives false.
        boolean result = isBucketLoggedIn;

        if (result) {
            if (isChargingOnly) {
                result = isPowerConnected;
            }

            if (result && isWifiOnly){
                result = isWifiConnected;
            }
        }

        return result;
    }

    public static List<File> getLocalFoldersToSync(final Context context) {
        List<File> folders = new ArrayList<>();

        SharedPreferences defaultSharedPreferences = PreferenceManager.
                getDefaultSharedPreferences(context);

        // Upload-all defaults to true, so with nothing stored all three folders are returned. When
        // it is off, calls and meetings still default to on and recordings to off. Example:
        // upload-all false with only uploadRecordings set true gives calls, meetings and records,
        // in that order.
        if (defaultSharedPreferences.getBoolean(Constants.UPLOAD_ALL, true)) {
            folders.add(StorageHelper.getCallsFolder());
            folders.add(StorageHelper.getMeetingsFolder());
            folders.add(StorageHelper.getRecordFolder());
        } else {
            if (defaultSharedPreferences.getBoolean(Constants.UPLOAD_CALLS, true)) {
                folders.add(StorageHelper.getCallsFolder());
            }

            if (defaultSharedPreferences.getBoolean(Constants.UPLOAD_MEETINGS, true)) {
                folders.add(StorageHelper.getMeetingsFolder());
            }

            if (defaultSharedPreferences.getBoolean(Constants.UPLOAD_RECORDINGS, false)) {
                folders.add(StorageHelper.getRecordFolder());
            }
        }

        return folders;
    }

    public static List<String> getLocalFolderFilesToSync(final File localFolder) {
        return StorageHelper.getFolderFilesName(localFolder);
    }

    /**
     * Stores the flag under cloudId and the token under cloudToken in two separate edits, each
     * applied asynchronously. Pass matching pairs, such as GDRIVE_LOGGED_IN with
     * USER_GDRIVE_TOKEN.
     */
    public static void setLoggedIn(final Context context, final String cloudId,
                                   final String cloudToken, final String token) {
        getPrefs(context).edit().putBoolean(cloudId, true).apply();
        getPrefs(context).edit().putString(cloudToken, token).apply();
    }

    /**
     * Sets the flag to false and deletes the token, so getUserToken then returns null for that
     * cloud.
     */
    public static void setLoggedOut(final Context context, final String cloudId,
                                    final String cloudToken) {
        getPrefs(context).edit().putBoolean(cloudId, false).apply();
        getPrefs(context).edit().remove(cloudToken).apply();
    }

    public static boolean isLoggedIn(final Context context, final String cloudId) {
        return getPrefs(context).getBoolean(cloudId, false);
    }

    public static String getUserToken(final Context context, final String cloudToken) {
        return getPrefs(context).getString(cloudToken, null);
    }

    /**
     * Reads the default preferences, not the named file from which isReadyToStartUploading reads
     * the same key.
     */
    public static boolean hasAppSubscription(final Context context) {
        return getPrefs(context).getBoolean(Constants.HAS_APP_SUBSCRIPTION, false);
    }

    /**
     * Builds an absolute cloud path under the root folder. Example: ("Calls", "a.m4a") gives
     * "/Record Your Life/Calls/a.m4a", while no arguments or a null array give "/Record Your
     * Life". A null element is appended as the text null.
     */
    public static String toCloudName(String... path) {
        StringBuilder sb = new StringBuilder();
        sb.append("/");
        sb.append(Constants.CLOUD_ROOT_FOLDER);
        if (path != null) {
            for (String p : path) {
                sb.append("/");
                sb.append(p);
            }
        }
        return sb.toString();
    }

    /**
     * Maps the folder name to its preference key and reads the stored id. An unknown folder name
     * and a known folder with no stored id both give an empty string, so callers must test for
     * empty rather than null.
     */
    public static String getGDriveIdByFolderName(final Context context, final String folderName) {
        String key = Constants.GDRIVE_RESOURCE_TO_ID_KEY.get(folderName);
        return key != null ? getPrefs(context).getString(key, "") : "";
    }

    /**
     * Names missing from the map are ignored without notice, so only the root and the three record
     * folders can have ids stored.
     */
    public static void setGDriveFolderId(final Context context, final String folderName,
                                         final String id) {
        String storeKey = Constants.GDRIVE_RESOURCE_TO_ID_KEY.get(folderName);
        if (storeKey != null) {
            getPrefs(context).edit().putString(storeKey, id).apply();
        }
    }

    /**
     * Joins with a single slash, so a dirName that ends in a slash gives a double slash.
     */
    public static String getLocalFilePath(final String dirName, final String fileName) {
        return dirName + "/" + fileName;
    }

    private static SharedPreferences getPrefs(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static class Constants{

        public static final String CLOUD_RECORDS_FOLDER = "Records";
        public static final String CLOUD_CALLS_FOLDER = "Calls";
        public static final String CLOUD_MEETINGS_FOLDER = "Meetings";
        public static final String CLOUD_ROOT_FOLDER = "Record Your Life";

        public static final String GDRIVE_ROOT_FOLDER_KEY = "GDRIVE_ROOT_FOLDER_KEY";
        public static final String GDRIVE_RECORDS_FOLDER_KEY = "GDRIVE_RECORDS_FOLDER_KEY";
        public static final String GDRIVE_CALLS_FOLDER_KEY = "GDRIVE_CALLS_FOLDER_KEY";
        public static final String GDRIVE_MEETINGS_FOLDER_KEY = "GDRIVE_MEETINGS_FOLDER_KEY";

        /**
         * Anonymous ArrayList subclass filled when the class loads. The list stays mutable, so a
         * caller that changes it changes it for every user.
         */
        public static final List<String> CLOUD_DIRS = new ArrayList<String>() {
            {
                add(CLOUD_CALLS_FOLDER);
                add(CLOUD_RECORDS_FOLDER);
                add(CLOUD_MEETINGS_FOLDER);
            }
        };

        public static final String CLOUD_SYNC = "cloudSync";
        public static final String CLOUD_SYNC_START_ACTION = "cloudSyncStart";
        public static final String CLOUD_SYNC_STOP_ACTION = "cloudSyncStop";
        public static final String CLOUD_LOGIN = "cloudLogin";
        public static final String CLOUD_LOGOUT = "cloudLogout";

        // cloud prefs
        public static final String GDRIVE_LOGGED_IN = "googleDriveLoggedIn";
        public static final String DROPBOX_LOGGED_IN = "dropboxLoggedIn";
        public static final String HAS_APP_SUBSCRIPTION = "hasUserSubscription";
        public static final String USER_GDRIVE_TOKEN = "userGoogleDriveToken";
        public static final String USER_DROPBOX_TOKEN = "userDropboxToken";

        public static final String UPLOAD_RECORDINGS = "uploadSavedRecs";
        public static final String UPLOAD_CALLS = "uploadCalls";
        public static final String UPLOAD_MEETINGS = "uploadMeetings";
        public static final String UPLOAD_ALL = "uploadAll";

        public static final String CHARGE_ONLY_OPTION = "chargeOnlyOption";
        public static final String WIFI_ONLY_OPTION = "wifiOnlyOption";

        /**
         * Links each cloud folder name to the preference key that holds its Google Drive id.
         * getGDriveIdByFolderName and setGDriveFolderId accept only these four names.
         */
        public static final Map<String, String> GDRIVE_RESOURCE_TO_ID_KEY = new HashedMap<String, String>() {
            {
                put(CLOUD_ROOT_FOLDER, GDRIVE_ROOT_FOLDER_KEY);
                put(CLOUD_RECORDS_FOLDER, GDRIVE_RECORDS_FOLDER_KEY);
                put(CLOUD_CALLS_FOLDER, GDRIVE_CALLS_FOLDER_KEY);
                put(CLOUD_MEETINGS_FOLDER, GDRIVE_MEETINGS_FOLDER_KEY);
            }
        };

    }

}
