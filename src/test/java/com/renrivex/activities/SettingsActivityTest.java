/*
 * Exercises the settings screen under Robolectric: setUp builds a SettingsActivity and finds its
 * PreferenceFragment in the content frame, and the tests check summaries, stored flags, permission
 * results and which screen a tapped row starts. Rows are tapped through clickRow, which walks the
 * fragment's ListView adapter. Each tap is followed by idling the main looper so posted work runs
 * before the asserts. clickRow is public and static so the cloud tests can reuse it on their own
 * fragment.
 */
package com.renrivex.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renrivex.AppTestRunner;
import com.renrivex.activities.tutorial.FullTutorialActivity;
import com.renrivex.device.Device;
import com.renrivex.util.ShadowPaidInventory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SettingsActivityTest
{
    private SettingsActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void setUp()
    {
        // Installed before the activity is built, so anything the screen reads while it is set up
        // already sees this device.
        Device.install(new short[]{0});
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Drains work posted during creation so the fragment is in place when it is looked up by
        // the content frame id below.
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Returns null for a key the fragment lacks, so the casts in the tests would then fail with a
     * NullPointerException rather than an assertion.
     */
    private Preference pref(String key)
    {
        return fragment.findPreference(key);
    }

    /** Taps the row of the preference in the settings list, as the user would. */
    public static void clickRow(PreferenceFragment fragment, String key)
    {
        // getView() only works once the fragment's view exists, so this helper needs a set-up
        // activity. Rows are matched by identity against findPreference, so a key with no row on
        // screen leads to no click at all.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                // The view argument is null and the position doubles as the id, which is enough
                // for the list's item-click listener to run the preference's click.
                list.performItemClick(null, i, i);
            }
        }
    }

    private void click(String key)
    {
        clickRow(fragment, key);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStarted()
    {
        // getNextStartedActivity consumes the intent, so each call sees only screens started since
        // the last call, and null means none.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void settingsScreenShowsSummariesAndOpensScreens()
    {
        // These are the summaries with default values, before anything is changed.
        assertEquals("1.0", pref("pref_app_version").getSummary());
        assertEquals("3", pref("savedDays").getSummary());
        assertEquals("English", pref("speech_language").getSummary());
        ((ListPreference) pref("savedDays")).setValue("7");
        ((ListPreference) pref("speech_language")).setValue("Hebrew");
        // The summaries follow setValue at once, so the screen must update them on change rather
        // than only on creation.
        assertEquals("7", pref("savedDays").getSummary());
        assertEquals("Hebrew", pref("speech_language").getSummary());

        CheckBoxPreference disable = (CheckBoxPreference) pref("disableOtherApps");
        disable.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        // The test expects the box to be switched back on and stored as true after the looper
        // runs, even though it was unchecked.
        assertTrue(disable.isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("disableOtherApps", false));

        assertEquals("No subscription", pref("pref_app_subscription").getSummary());
        // Reading with a default of true proves that false was actually written to the app's
        // private preferences file, not just missing.
        assertFalse(activity.getSharedPreferences("com.renrivex.PREFERENCES", Context.MODE_PRIVATE)
                .getBoolean("hasUserSubscription", true));
        click("pref_app_subscription");
        assertEquals(PurchaseActivity.class.getName(), nextStarted());
        click("showTutorial");
        assertEquals(FullTutorialActivity.class.getName(), nextStarted());
        // Cloud sync starts disabled in a fresh setup with no cloud login.
        assertFalse(pref("cloud_sync_btn").isEnabled());
        click("shutDown");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedCallPermissionsTurnPhoneRecordsOff()
    {
        ((CheckBoxPreference) pref("shouldSavePhoneRecords")).setChecked(true);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Checking the box triggers a permission request whose first entry is CALL_PHONE.
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // Three results come back with only the second denied, and one denial is enough to turn
        // the option off both in storage and on the checkbox.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
                        PackageManager.PERMISSION_GRANTED});
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("shouldSavePhoneRecords", true));
        assertFalse(((CheckBoxPreference) pref("shouldSavePhoneRecords")).isChecked());
    }

    @Test
    @Config(shadows = ShadowPaidInventory.class)
    public void paidStoreShowsTheSubscription()
    {
        // With ShadowPaidInventory in place, the row reports the bought plan, and a default of
        // false proves that true was written.
        assertEquals("Monthly subscription", pref("pref_app_subscription").getSummary());
        assertTrue(activity.getSharedPreferences("com.renrivex.PREFERENCES", Context.MODE_PRIVATE)
                .getBoolean("hasUserSubscription", false));
    }
}
