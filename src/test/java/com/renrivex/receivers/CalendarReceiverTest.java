/*
 * Tests how CalendarReceiver turns calendar events into meeting recordings. setUp installs an
 * eight-sample wave as microphone input and a fake calendar provider, adds Work and Home
 * calendars, and stores Work as the picked calendar in the app's database. Events are inserted
 * through the content resolver, and broadcast() sends the receiver an intent and drains the main
 * looper. One test records through a finished Work event and checks for a single meeting file with
 * its title and duration, listed in the meetings tab. The other checks that an unfinished event
 * gives no file but an alarm at its end.
 */
package com.renrivex.receivers;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.common.helpers.RecordHelper;
import com.common.helpers.StorageHelper;
import com.common.recoders.MobileAudioRecorder;
import com.renrivex.AppTestRunner;
import com.renrivex.R;
import com.renrivex.RecordYourLifeApplication;
import com.renrivex.Records;
import com.renrivex.activities.record.RecordActivity;
import com.renrivex.device.CalendarProvider;
import com.renrivex.device.Device;
import com.renrivex.models.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.renrivex.Records.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class CalendarReceiverTest {
    private Application app;
    private long work;
    private long home;

    @Before
    public void setUp() throws Exception {
        // One sine-like cycle of eight samples swinging between -6000 and 6000.
        Device.install(new short[]{0, 3000, 6000, 3000, 0, -3000, -6000, -3000});
        CalendarProvider.install();
        app = RuntimeEnvironment.getApplication();
        work = calendar("Work");
        home = calendar("Home");
        Calendar picked = new Calendar();
        // Only events of calendars stored here by name are recorded, which is why the Home events
        // produce no meeting.
        picked.setName("Work");
        ((RecordYourLifeApplication) app).getDaoSession().getCalendarDao().insert(picked);
    }

    @After
    public void tearDown() {
        // The first test starts the recorder and leaves it running, so it is stopped after every
        // test.
        MobileAudioRecorder.getInstance().stop(app);
    }

    private long calendar(String name) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.NAME, name);
        return ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values));
    }

    private void event(long calendar, String title, long begin, long end) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendar);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, begin);
        values.put(CalendarContract.Events.DTEND, end);
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    private void broadcast() {
        app.sendBroadcast(new Intent(app, CalendarReceiver.class));
        // Idling the main looper delivers the broadcast before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordedEventOfPickedCalendarBecomesMeetingListedInTab() throws Exception {
        MobileAudioRecorder.getInstance().start(app);
        // begin is 500 ms after recording starts and end is 500 ms before the check, so the event
        // lies wholly inside the recording and has already ended.
        long begin = System.currentTimeMillis() + 500;
        Thread.sleep(3000);
        long end = System.currentTimeMillis() - 500;
        event(work, "Standup", begin, end);
        // A Home event over nearly the same span checks that events of calendars not picked are
        // ignored.
        event(home, "Dinner", begin + 100, end);
        broadcast();
        // A second broadcast for the same event must not create a second file.
        broadcast();

        File[] meetings = StorageHelper.getMeetingsFolder().listFiles();
        assertEquals(1, meetings.length);
        String path = meetings[0].getAbsolutePath();
        assertEquals(StorageHelper.getEmptyMeetingFile(new Date(begin)).getAbsolutePath(), path);
        // end - begin is about 2000 ms after the 3000 ms sleep, and the file's duration must match
        // it within 130 ms.
        assertEquals(end - begin, RecordHelper.getDuration(path), 130);
        // The event title is stored in the field a call record uses for its phone number.
        assertEquals("Standup", RecordHelper.getPhoneNumber(path));

        RecordActivity records = Robolectric.buildActivity(RecordActivity.class).setup().get();
        records.findViewById(R.id.meetings_tab).performClick();
        RecyclerView list = records.findViewById(R.id.activity_record_list_view);
        // The list fills asynchronously, so await polls until one row with a bound duration view
        // is shown.
        await(() -> list.getChildCount() == 1
                && list.getChildAt(0).findViewById(R.id.record_duration) != null);
        // About 2 s of audio is shown as 0 minutes after the title.
        assertEquals("Standup - 0 minutes",
                ((TextView) list.getChildAt(0).findViewById(R.id.record_duration)).getText().toString());
    }

    @Test
    public void unfinishedEventWaitsForAnAlarmAtItsEnd() {
        long now = System.currentTimeMillis();
        // Dinner lies wholly in the future. Review started a minute ago and ends two minutes from
        // now.
        event(home, "Dinner", now + 60000, now + 90000);
        event(work, "Review", now - 60000, now + 120000);
        broadcast();

        assertEquals(0, StorageHelper.getMeetingsFolder().listFiles().length);
        List<Long> wakes = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms())
            if (CalendarReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                wakes.add(alarm.triggerAtTime);
        // Exactly one alarm targets the receiver, at Review's end. Dinner gets none because Home
        // is not picked, and no file exists yet because Review has not ended.
        assertEquals(Collections.singletonList(now + 120000), wakes);
    }
}
