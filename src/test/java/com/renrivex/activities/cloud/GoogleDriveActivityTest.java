/*
 * Runs Google Drive sign-in and sync from the settings screen. tap picks Google Drive in the login
 * chooser, and signIn answers the sign-in request with a result built by GoogleAccounts.
 * CloudSyncService is then driven by the intents settings starts, and the uploads are read from a
 * folder under the app's files dir. driveTree lists every path in that folder, sorted, so the
 * whole tree can be compared at once. Comparing the stored folder IDs after the second sync with
 * those from the first shows that folders are made only once.
 */
package com.renrivex.activities.cloud;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.renrivex.AppTestRunner;
import com.renrivex.Records;
import com.renrivex.activities.SettingsActivity;
import com.renrivex.activities.SettingsActivityTest;
import com.renrivex.device.Device;
import com.renrivex.device.GoogleAccounts;
import com.renrivex.services.cloud.CloudSyncService;
import com.renrivex.services.cloud.client.CloudClientMemento;
import com.common.helpers.StorageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class GoogleDriveActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uploaded folders and files are read from this folder under the app's files dir.
     */
    private final File drive = new File(app.getFilesDir(), "drive-standin");
    private SettingsActivity settings;
    private PreferenceFragment fragment;

    @Before
    public void setUp() throws Exception
    {
        Device.install(new short[]{0});
        CloudClientMemento.resetCloudClient();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps a settings row (Google Drive in the cloud picker) and starts the cloud screen it opens. */
    private GoogleDriveActivity tap(String key)
    {
        CharSequence title = fragment.findPreference(key).getTitle();
        SettingsActivityTest.clickRow(fragment, key);
        if ("Log in to cloud storage".equals(title)) {
            // Item 1 picks Google Drive.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        }
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(GoogleDriveActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<GoogleDriveActivity> controller = Robolectric.buildActivity(GoogleDriveActivity.class, intent).create();
        // Android skips the rest of the start when onCreate has already finished the activity.
        return controller.get().isFinishing() ? controller.get() : controller.start().postCreate(null).resume().get();
    }

    /** Answers the sign-in as Google's sign-in screen does. */
    private void signIn(Activity activity) throws Exception
    {
        // This consumes the sign-in request, and receiveResult hands RESULT_OK back to the
        // activity under that request's code.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, GoogleAccounts.signIn(activity, "g-42", "user@example.com"));
    }

    private List<String> driveTree() throws Exception
    {
        // Relativizing the root against itself gives "", which is why the expected list starts
        // with an empty string.
        return Files.walk(drive.toPath()).map(path -> drive.toPath().relativize(path).toString())
                .sorted().collect(Collectors.toList());
    }

    @Test
    public void signInAndSyncCreateFoldersOnceAndUploadMissingFiles() throws Exception
    {
        GoogleDriveActivity login = tap("cloud_auth_btn");
        signIn(login);
        assertTrue(login.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The account id from the sign-in result is stored as the token.
        assertEquals("g-42", prefs.getString("userGoogleDriveToken", null));
        assertEquals("Logged in to Google Drive", fragment.findPreference("cloud_auth_btn").getSummary());
        assertTrue(fragment.findPreference("cloud_sync_btn").isEnabled());

        Files.write(new File(StorageHelper.getCallsFolder(), "call.m4a").toPath(), new byte[]{1, 2});
        Files.write(new File(StorageHelper.getMeetingsFolder(), "meeting.m4a").toPath(), new byte[]{3});
        tap("cloud_sync_btn");
        ServiceController<CloudSyncService> service = Robolectric.buildService(CloudSyncService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        File call = new File(drive, "Record Your Life/Calls/call.m4a");
        Records.await(() -> call.exists() && new File(drive, "Record Your Life/Meetings/meeting.m4a").exists());
        // The call file was written with 2 bytes, so its full content arrived.
        assertEquals(2, call.length());
        String rootId = prefs.getString("GDRIVE_ROOT_FOLDER_KEY", "");
        String callsId = prefs.getString("GDRIVE_CALLS_FOLDER_KEY", "");
        // An empty default marks a key never stored, so all three folder IDs must have been saved
        // by the first sync.
        assertTrue(rootId.length() > 0 && callsId.length() > 0 && prefs.getString("GDRIVE_RECORDS_FOLDER_KEY", "").length() > 0);

        Files.write(new File(StorageHelper.getRecordFolder(), "record.m4a").toPath(), new byte[]{4});
        tap("cloud_sync_btn");
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        Records.await(() -> new File(drive, "Record Your Life/Records/record.m4a").exists());
        // The short wait lets any extra folder creation or duplicate upload finish before the tree
        // is compared.
        Thread.sleep(300);
        // The exact tree has one of each folder and file, with no duplicates after two syncs.
        assertEquals(Arrays.asList("", "Record Your Life", "Record Your Life/Calls", "Record Your Life/Calls/call.m4a",
                "Record Your Life/Meetings", "Record Your Life/Meetings/meeting.m4a", "Record Your Life/Records",
                "Record Your Life/Records/record.m4a"), driveTree());
        // The IDs are unchanged, so the second sync reused the folders it had already made.
        assertEquals(rootId, prefs.getString("GDRIVE_ROOT_FOLDER_KEY", ""));
        assertEquals(callsId, prefs.getString("GDRIVE_CALLS_FOLDER_KEY", ""));
    }
}
