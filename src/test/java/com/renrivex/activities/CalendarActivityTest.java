/*
 * Checks the calendar picker against three calendars that setUp inserts into the calendar
 * provider. The picker is reached from the record screen's plus button once READ_CALENDAR is
 * granted. Saved choices live in the app's CalendarDao: pick seeds them before a test and picks
 * reads them back for the assertions. The helpers find a list row by its displayed name, click it
 * through the ListView so the activity's item listener runs, and read its checkbox. OK must
 * rewrite the saved set and send one explicit broadcast to CalendarReceiver, while Cancel must
 * leave both untouched.
 */
package com.renrivex.activities;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.renrivex.AppTestRunner;
import com.renrivex.R;
import com.renrivex.RecordYourLifeApplication;
import com.renrivex.activities.record.RecordActivity;
import com.renrivex.device.CalendarProvider;
import com.renrivex.device.Device;
import com.renrivex.models.Calendar;
import com.renrivex.models.CalendarDao;
import com.renrivex.receivers.CalendarReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.renrivex.Records.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class CalendarActivityTest {
    private Application app;
    private CalendarDao dao;

    @Before
    public void setUp() {
        Device.install(new short[]{0});
        CalendarProvider.install();
        app = RuntimeEnvironment.getApplication();
        dao = ((RecordYourLifeApplication) app).getDaoSession().getCalendarDao();
        // Inserts Work, Home and Gym in that order, with name and display name equal, so rows can
        // be found by the text in calendar_name and the picker lists exactly three entries.
        for (String name : new String[]{"Work", "Home", "Gym"}) {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Calendars.NAME, name);
            values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
            app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values);
        }
    }

    /**
     * Saves a choice straight through the DAO, as if an earlier OK had chosen it, so the picker
     * opens with that row ticked.
     */
    private void pick(String name) {
        Calendar calendar = new Calendar();
        calendar.setName(name);
        dao.insert(calendar);
    }

    /**
     * Returns saved names in the order loadAll yields them; the OK test compares against Work then
     * Gym, so that order matters to its assertion.
     */
    private List<String> picks() {
        List<String> names = new ArrayList<>();
        for (Calendar calendar : dao.loadAll())
            names.add(calendar.getName());
        return names;
    }

    private CalendarActivity openPicker(Intent intent) throws InterruptedException {
        // setup drives the activity through create, start and resume, and the rows can fill in
        // later, so await polls until all three calendars are shown.
        CalendarActivity picker = Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
        ListView list = picker.findViewById(R.id.calendar_list);
        await(() -> list.getChildCount() == 3);
        return picker;
    }

    /**
     * Scans only the list's current child views, which covers the three rows here; an unmatched
     * name fails the test with that name as the message.
     */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.calendar_name)).getText().toString().equals(name))
                return row;
        }
        throw new AssertionError(name);
    }

    private static void click(ListView list, String name) {
        View row = row(list, name);
        // performItemClick is given the adapter position and id as well as the view, so the item
        // click listener receives the same arguments as a real tap.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static boolean ticked(ListView list, String name) {
        return ((CheckBox) row(list, name).findViewById(R.id.calendar_checkbox)).isChecked();
    }

    /**
     * Counts only broadcasts whose explicit component is CalendarReceiver; intents with no
     * component are skipped, which also keeps getClassName from being called on null.
     */
    private int receiverBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(CalendarReceiver.class.getName()))
                count++;
        return count;
    }

    @Test
    public void plusAsksCalendarPermissionThenOkReplacesPicksWithTheTickedTwo() throws Exception {
        pick("Home");
        RecordActivity records = Robolectric.buildActivity(RecordActivity.class).setup().get();
        // Clearing first means the next started activity read below can only come from the plus
        // click.
        shadowOf(records).clearNextStartedActivities();
        records.findViewById(R.id.plus).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(records).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CALENDAR}, request.requestedPermissions);
        // The permission request shows up as a started ACTION_REQUEST_PERMISSIONS activity; the
        // null after it proves the picker was not opened before the answer.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(records).getNextStartedActivity().getAction());
        assertNull(shadowOf(records).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        records.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent intent = shadowOf(records).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), intent.getComponent().getClassName());

        // Home starts ticked because of pick; the three clicks toggle Home off and Work and Gym
        // on.
        CalendarActivity picker = openPicker(intent);
        ListView list = picker.findViewById(R.id.calendar_list);
        assertTrue(ticked(list, "Home"));
        click(list, "Home");
        click(list, "Work");
        click(list, "Gym");
        assertFalse(ticked(list, "Home"));
        assertTrue(ticked(list, "Work"));
        picker.findViewById(R.id.ok).performClick();

        // OK replaces rather than merges: Home is gone, and the two remaining names come in
        // calendar order.
        assertEquals(Arrays.asList("Work", "Gym"), picks());
        assertTrue(picker.isFinishing());
        assertEquals(1, receiverBroadcasts());
    }

    @Test
    public void cancelKeepsSavedPicks() throws Exception {
        pick("Work");
        // A null intent is enough here because the picker is opened directly rather than from the
        // record screen.
        CalendarActivity picker = openPicker(null);
        ListView list = picker.findViewById(R.id.calendar_list);
        click(list, "Work");
        click(list, "Home");
        // The two clicks change only the on-screen ticks; Cancel must drop them, so the DAO still
        // holds only Work and no receiver broadcast is sent.
        picker.findViewById(R.id.cancel).performClick();

        assertEquals(Collections.singletonList("Work"), picks());
        assertTrue(picker.isFinishing());
        assertEquals(0, receiverBroadcasts());
    }

    @Test
    public void deniedPermissionOpensNothingAndGrantedOpensAtOnce() {
        RecordActivity records = Robolectric.buildActivity(RecordActivity.class).setup().get();
        shadowOf(records).clearNextStartedActivities();
        records.findViewById(R.id.plus).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(records).getLastRequestedPermission();
        records.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // This read consumes the permission-request activity, so the next read checks whether the
        // picker was started after the denial.
        shadowOf(records).getNextStartedActivity();
        assertNull(shadowOf(records).getNextStartedActivity());

        // With the permission already granted, the plus click opens the picker at once, without
        // another request round.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        records.findViewById(R.id.plus).performClick();
        assertEquals(CalendarActivity.class.getName(),
                shadowOf(records).getNextStartedActivity().getComponent().getClassName());
    }
}
