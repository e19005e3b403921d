/*
 * Turns times into display strings: epoch seconds into a locale date-time, epoch seconds into a
 * relative age label taken from string resources, and a length in milliseconds into minutes and
 * seconds.
 */
package com.renrivex.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.renrivex.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class TimeFormatUtil {
    private TimeFormatUtil() {

    }

    public static String getTimeString(final long timeInSeconds) {
        final long timeInMillis = TimeUnit.MILLISECONDS.convert(timeInSeconds, TimeUnit.SECONDS);
        return DateFormat.getDateTimeInstance().format(new Date(timeInMillis));
    }

    @SuppressLint("SimpleDateFormat")
    public static String getTimeAgoString(final Context context, final long timeInSeconds) {
        final long currentTime = new Date().getTime();
        final long timeInMillis = TimeUnit.MILLISECONDS.convert(timeInSeconds, TimeUnit.SECONDS);
        // Every TimeUnit conversion truncates, so the bands use whole units: a span of 3599 s
        // gives 59 minutes and stays in the minutes band. Spans under 10 s, including negative
        // ones from future timestamps, show the just-now string.
        final long timeSpanInSeconds =
                TimeUnit.SECONDS.convert(currentTime - timeInMillis, TimeUnit.MILLISECONDS);
        final long minutes = TimeUnit.MINUTES.convert(timeSpanInSeconds, TimeUnit.SECONDS);
        final long hours = TimeUnit.HOURS.convert(minutes, TimeUnit.MINUTES);
        if (timeSpanInSeconds >= 10) {
            if (timeSpanInSeconds >= 60) {
                if (minutes >= 60) {
                    if (hours >= 24) {
                        // Beyond a day the relative age is dropped and the absolute time is
                        // formatted with the pattern from resources.
                        final DateFormat dateFormat =
                                new SimpleDateFormat(context.getString(R.string.feed_item_time_pattern));
                        return dateFormat.format(new Date(timeInMillis));
                    } else {
                        return context.getString(R.string.feed_item_time_in_hours, hours);
                    }
                } else {
                    return context.getString(R.string.feed_item_time_in_minutes, minutes);
                }
            } else {
                return context.getString(R.string.feed_item_time_in_seconds, timeSpanInSeconds);
            }
        } else {
            return context.getString(R.string.feed_item_time_just_now);
        }
    }

    public static String getDurationString(final long duration) {
        final DecimalFormat formatter = new DecimalFormat("00");
        // For 125000 ms this gives 125 s, which is 2 minutes with 5 seconds left, so the result is
        // "02:05". Minutes past 99 print in full, so 6000 s shows "100:00".
        final long totalSeconds = TimeUnit.SECONDS.convert(duration, TimeUnit.MILLISECONDS);
        final long minutes = TimeUnit.MINUTES.convert(totalSeconds, TimeUnit.SECONDS);
        final long seconds = totalSeconds -
                TimeUnit.SECONDS.convert(minutes, TimeUnit.MINUTES);
        return formatter.format(minutes) + ":" + formatter.format(seconds);
    }
}
