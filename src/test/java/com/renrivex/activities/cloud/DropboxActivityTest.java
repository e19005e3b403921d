/*
 * Runs the Dropbox login, sync and logout flow end to end from the settings screen. Each test
 * starts with no cloud client, an unplugged battery broadcast, and a DropboxServer object that
 * answers network calls through the DropboxServer.Network shadow. tap clicks a settings row, picks
 * Dropbox in the login chooser when the row is the login one, and builds the DropboxActivity that
 * settings started. Sync runs by handing the intents settings starts to a CloudSyncService
 * controller, and the test polls the server's upload count. tearDown closes the server after each
 * test.
 */
package com.renrivex.activities.cloud;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.dropbox.core.android.AuthActivity;
import com.renrivex.AppTestRunner;
import com.renrivex.Records;
import com.renrivex.activities.SettingsActivity;
import com.renrivex.activities.SettingsActivityTest;
import com.renrivex.device.Device;
import com.renrivex.device.DropboxServer;
import com.renrivex.services.cloud.CloudSyncService;
import com.renrivex.services.cloud.client.CloudClientMemento;
import com.common.helpers.StorageHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@Config(shadows = DropboxServer.Network.class)
public class DropboxActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private DropboxServer server;
    private SettingsActivity settings;
    private PreferenceFragment fragment;

    @Before
    public void setUp() throws Exception
    {
        Device.install(new short[]{0});
        // A client left from an earlier test would otherwise carry over.
        CloudClientMemento.resetCloudClient();
        // The broadcast is sticky, so any later receiver for battery changes gets it at once;
        // plugged 0 means no charger.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // The token given here is the one the login is expected to store.
        server = new DropboxServer("token-1");
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @After
    public void tearDown()
    {
        server.close();
    }

    /** Taps a settings row and returns the cloud screen it starts. */
    private ActivityController<DropboxActivity> tap(String key)
    {
        CharSequence title = fragment.findPreference(key).getTitle();
        SettingsActivityTest.clickRow(fragment, key);
        // Only the login row opens a chooser; item 0 picks Dropbox (the Google Drive test picks
        // item 1).
        if ("Log in to cloud storage".equals(title)) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        }
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(DropboxActivity.class.getName(), intent.getComponent().getClassName());
        // Only create() runs first, so a finish from onCreate can be seen before the rest of the
        // start.
        ActivityController<DropboxActivity> controller = Robolectric.buildActivity(DropboxActivity.class, intent).create();
        // Android skips the rest of the start when onCreate has already finished the activity.
        return controller.get().isFinishing() ? controller : controller.start().postCreate(null).resume();
    }

    private static File file(File folder, String name) throws Exception
    {
        // Each file holds its own name as bytes, so uploaded content can be checked against the
        // name.
        return Files.write(new File(folder, name).toPath(), name.getBytes()).toFile();
    }

    @Test
    public void loginSyncUploadsMissingFilesAndLogoutStopsSync() throws Exception
    {
        ActivityController<DropboxActivity> login = tap("cloud_auth_btn");
        Intent auth = shadowOf((Activity) login.get()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        server.signIn();
        // Pausing and resuming the login screen after sign-in lets it pick up the token and
        // finish.
        login.pause().resume();
        assertTrue(login.get().isFinishing());
        assertEquals("token-1", PreferenceManager.getDefaultSharedPreferences(app).getString("userDropboxToken", null));
        assertTrue(fragment.findPreference("cloud_sync_btn").isEnabled());

        file(StorageHelper.getCallsFolder(), "call.m4a");
        file(StorageHelper.getCallsFolder(), "old-call.m4a");
        file(StorageHelper.getMeetingsFolder(), "meeting.m4a");
        file(StorageHelper.getRecordFolder(), "record.m4a");
        // This file already exists on the server, so only three of the four local files go up and
        // the server's copy keeps its "kept" content.
        server.put("/Record Your Life/Calls/old-call.m4a", "kept".getBytes());

        tap("cloud_sync_btn");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("cloudSyncStart", start.getAction());
        // The start uses flags 0 and start id 1.
        ServiceController<CloudSyncService> service = Robolectric.buildService(CloudSyncService.class, start).create().startCommand(0, 1);
        Records.await(() -> server.uploads() == 3);
        // The short wait and second check catch any fourth upload that arrives late.
        Thread.sleep(300);
        assertEquals(3, server.uploads());
        assertArrayEquals("call.m4a".getBytes(), server.get("/Record Your Life/Calls/call.m4a"));
        assertArrayEquals("meeting.m4a".getBytes(), server.get("/Record Your Life/Meetings/meeting.m4a"));
        assertArrayEquals("record.m4a".getBytes(), server.get("/Record Your Life/Records/record.m4a"));
        assertArrayEquals("kept".getBytes(), server.get("/Record Your Life/Calls/old-call.m4a"));

        // Wi-Fi only, Wi-Fi on but not connected, mobile data active: nothing goes up until Wi-Fi connects
        file(StorageHelper.getCallsFolder(), "late-call.m4a");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("wifiOnlyOption", true).apply();
        service.withIntent(start).startCommand(0, 2);
        // Waiting a full second shows that nothing was uploaded while Wi-Fi was not connected.
        Thread.sleep(1000);
        assertEquals(3, server.uploads());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        service.withIntent(start).startCommand(0, 3);
        // Once Wi-Fi is connected, the new call is the only extra upload.
        Records.await(() -> server.uploads() == 4);

        // Tapping the login row while logged in sends a stop instead of opening a screen.
        tap("cloud_auth_btn");
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("cloudSyncStop", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        // Stopping clears the client and the stored token, disables sync, and resets the row
        // title.
        assertNull(CloudClientMemento.getCloudClient());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("userDropboxToken", null));
        assertFalse(fragment.findPreference("cloud_sync_btn").isEnabled());
        assertEquals("Log in to cloud storage", fragment.findPreference("cloud_auth_btn").getTitle());
    }
}
