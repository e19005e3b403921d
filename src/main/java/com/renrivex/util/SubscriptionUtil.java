package com.renrivex.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.renrivex.R;
import com.renrivex.receivers.SubscriptionReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Tracks a weekly play allowance in shared preferences and schedules an hourly broadcast to
 * SubscriptionReceiver.
 */
public final class SubscriptionUtil {
    public static final int PLAY_LIMIT = 20;
    public static final int PLAY_UPDATE_DAYS = 7;
    public static final long AM_PERIOD = 1 * 60 * 60 * 1000; // interval of the repeating "play counter task"

    /* Date Format for {@link SubscriptionUtil#updatePlayPeriodLimitAndCounter(SharedPreferences, Date)} */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    /**
     * Lazy singleton without synchronization; concurrent first calls may create two instances.
     */
    private static SubscriptionUtil instance = null;

    private SubscriptionUtil() {
    }

    public static SubscriptionUtil getInstance() {
        if (instance == null) {
            instance = new SubscriptionUtil();
        }
        return instance;
    }

    public void scheduleJob(Context context) {
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences(context.getString(R.string.preference_file_key),
                        Context.MODE_PRIVATE);

        /* If Time period is initialized for the first time. */
        if (!sharedPreferences.contains("playLimitStartDate")
                || !sharedPreferences.contains("playLimitEndDate")) {
            // The period is initialized only when either date is absent, so rescheduling does not
            // reset an existing counter.
            updatePlayPeriodLimitAndCounter(sharedPreferences, GregorianCalendar.getInstance().getTime());
        }

        PendingIntent pending_intent =
                PendingIntent.getBroadcast(context.getApplicationContext(), 0,
                        new Intent(context.getApplicationContext(), SubscriptionReceiver.class), 0);

        AlarmManager manager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // The first alarm fires one period after now on the elapsed-time clock, then repeats every
        // hour, waking the device.
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + SubscriptionUtil.AM_PERIOD, SubscriptionUtil.AM_PERIOD,
                pending_intent);
    }

    public boolean isExpired(SharedPreferences sharedPreferences) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        Date endDate = null;
        try {
            endDate = dateFormat.parse(sharedPreferences.getString("playLimitEndDate", ""));
        } catch (ParseException ex) {
        }
        final Date currentDate = GregorianCalendar.getInstance().getTime();

        // An end date that is missing or unparsable falls back to now, giving a difference of 0,
        // so the period counts as expired.
        final long difference = currentDate.getTime() - (endDate != null ? endDate.getTime() : currentDate.getTime());
        return difference >= 0;
    }

    /**
     * Sets (or re-sets) the Start/End Dates based on @firstConnectDateTime and initializes the counter.
     *
     * @param firstConnectDateTime a date parameter which indicates the time of the first connection or reset.
     */
    public void updatePlayPeriodLimitAndCounter(final SharedPreferences sharedPreferences,
                                                final Date firstConnectDateTime) {
        // The three values are saved with separate apply calls, so for a short time a reader may
        // see only some of them updated.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);

        // Set Start Date limit
        sharedPreferences.edit().putString("playLimitStartDate", dateFormat.format(firstConnectDateTime)).apply();

        // Set End Date limit
        sharedPreferences.edit().putString("playLimitEndDate",
                dateFormat.format(updateEndDate(firstConnectDateTime))).apply();

        // Reset subscription Counter
        sharedPreferences.edit().putInt("subscriptionCounter", 0).apply();
    }

    public int getRemainingPlayCount(final SharedPreferences sharedPreferences) {
        // This can go negative if the counter passes PLAY_LIMIT; with no counter stored, the
        // result is 20.
        return PLAY_LIMIT - sharedPreferences.getInt("subscriptionCounter", 0);
    }

    /**
     * Add the "Play Update Days" to the supplied date.
     *
     * @param date a Date value to be updated.
     * @return an updated Date value.
     */
    private Date updateEndDate(final Date date) {
        final Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);
        // Example: a start at 2:00 on some day gives an end date exactly 7 calendar days later, at
        // 2:00.
        calendar.add(Calendar.DATE, PLAY_UPDATE_DAYS);
        return calendar.getTime();
    }
}
