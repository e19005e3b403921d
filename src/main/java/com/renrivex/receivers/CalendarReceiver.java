/*
 * Makes one pass per broadcast. Picked calendar names from the app's database become calendar ids
 * through the calendar provider, and those ids select event instances in the window, walked in
 * order of end time. Each ended instance without a meeting file goes to saveMeeting, which merges
 * the chunks covering its span, writes the title and start as metadata and has the file scanned.
 * The walk stops at the first instance still running, and its end becomes the wake-up alarm.
 */
package com.renrivex.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import com.common.helpers.RecordHelper;
import com.common.helpers.SaveLastUtil;
import com.common.helpers.StorageHelper;
import com.common.recoders.MobileAudioRecorder;
import com.renrivex.R;
import com.renrivex.RecordYourLifeApplication;
import com.renrivex.models.Calendar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Saves the recorded audio of each finished event of the picked calendars into the Meetings
 * folder, tagged with the event's title, and wakes itself again at the next such event's end.
 * Events are looked for within the saved-days setting on either side of now, as older sound
 * chunks are deleted anyway.
 */
public class CalendarReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = CalendarReceiver.class.getName();

    /**
     * The column order fixes the indexes read below: 0 is begin, 1 is end, 2 is title.
     */
    private static final String[] INSTANCE_PROJECTION = new String[]{
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.TITLE
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        List<Calendar> pickedCalendars = ((RecordYourLifeApplication) context.getApplicationContext())
                .getDaoSession().getCalendarDao().loadAll();
        // With nothing picked, no query runs and no alarm is set, so the wake-ups end until
        // another broadcast arrives.
        if (pickedCalendars.isEmpty()) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();

        // Names go in as selection arguments, one ? each; for example, three calendars give NAME
        // IN (?,?,?).
        String[] names = new String[pickedCalendars.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = pickedCalendars.get(i).getName();
        }
        List<String> calendarIds = new ArrayList<>();
        Cursor calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.NAME + " IN (" + placeholders(names.length) + ")", names, null);
        while (calendars.moveToNext()) {
            calendarIds.add(calendars.getString(0));
        }
        calendars.close();
        // Picked names that match no calendar also end the pass without an alarm.
        if (calendarIds.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        // savedDays is stored as a string of whole days. For example, "2" gives 172800000 ms, so
        // instances from two days back to two days ahead are read. A value that is not an integer
        // throws NumberFormatException.
        long window = TimeUnit.DAYS.toMillis(Integer.valueOf(PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("savedDays", context.getString(R.string.default_saved_day))));
        Uri.Builder uriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The instances URI takes the range start and end as two appended path segments, in that
        // order.
        ContentUris.appendId(uriBuilder, now - window);
        ContentUris.appendId(uriBuilder, now + window);
        Cursor instances = resolver.query(uriBuilder.build(), INSTANCE_PROJECTION,
                CalendarContract.Instances.CALENDAR_ID + " IN (" + placeholders(calendarIds.size()) + ")",
                calendarIds.toArray(new String[0]), CalendarContract.Instances.END + " ASC");

        MobileAudioRecorder recorder = null;
        // Stays 0 when every instance in the window has ended, which skips the alarm.
        long nextEnd = 0;
        while (instances.moveToNext()) {
            long begin = instances.getLong(0);
            long end = instances.getLong(1);
            // Ordered by end, so the first unfinished event is the next one to wake for.
            if (end > now) {
                nextEnd = end;
                break;
            }
            // A meeting file that already exists was saved on an earlier pass, so repeated
            // broadcasts don't merge the same event twice.
            File meetingFile = StorageHelper.getEmptyMeetingFile(new Date(begin));
            if (meetingFile.exists()) {
                continue;
            }
            // The recorder is fetched only for the first event that needs saving. So the open
            // chunk is restarted at most once per pass, and not at all when nothing is saved.
            if (recorder == null) {
                recorder = MobileAudioRecorder.getInstance();
                // As RecordService does: the open chunk is closed so the event's last minutes are found.
                if (recorder.isRecording()) {
                    recorder.restartMicRecording(context);
                }
            }
            saveMeeting(context, recorder, begin, end, instances.getString(2), meetingFile);
        }
        instances.close();

        if (nextEnd != 0) {
            // Request code 0 and the same explicit intent give an equal PendingIntent each pass,
            // so set replaces the earlier alarm instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, CalendarReceiver.class), 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextEnd, pendingIntent);
        }
    }

    private static void saveMeeting(Context context, MobileAudioRecorder recorder, long begin, long end,
                                    String title, File meetingFile) {
        // No chunk in the span, or a failed merge, returns before metadata and scanning.
        File[] files = SaveLastUtil.findFiles(context, recorder, begin, end);
        if (files.length == 0 || !SaveLastUtil.mergeFiles(Arrays.asList(files), begin, end, meetingFile)) {
            return;
        }
        // A metadata failure is only logged; the merged file still goes to the media scanner.
        try {
            GregorianCalendar start = new GregorianCalendar();
            start.setTimeInMillis(begin);
            RecordHelper.writeMetadata(meetingFile, title, start);
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        MediaScannerConnection.scanFile(context, new String[]{meetingFile.getAbsolutePath()}, null, null);
    }

    /**
     * For example, 3 gives "?,?,?". Both callers pass at least 1, since empty name and id lists
     * return earlier.
     */
    private static String placeholders(int count) {
        return TextUtils.join(",", Collections.nCopies(count, "?"));
    }
}
