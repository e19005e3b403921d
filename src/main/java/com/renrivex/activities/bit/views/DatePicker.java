/*
 * Shows a horizontal strip of day labels, from midnight a configured number of days ago through
 * today, and keeps it in step with a shared Calendar held in LiveData. Choosing a day writes that
 * date, with the current time of day, back into the LiveData and then runs the release listener. A
 * new LiveData value moves the selection to its day, and a value outside the range is clamped to
 * the range's first or last instant. setTimeLiveData must be called for either direction to work;
 * before that, a selection only runs the release listener.
 */
package com.renrivex.activities.bit.views;

import android.annotation.SuppressLint;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.renrivex.R;
import com.wefika.horizontalpicker.HorizontalPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

@SuppressLint("SimpleDateFormat")
public class DatePicker extends HorizontalPicker implements Observer<Calendar>
{
    /**
     * Formats labels as day number and short month name, uppercased in init, using the default
     * locale.
     */
    private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("d MMM");


    /**
     * Midnight at the start of the earliest selectable day; every index i maps to this plus i
     * days.
     */
    private Calendar firstDay;

    /**
     * Number of days back from today, so the picker holds daysCount + 1 entries; being static, it
     * keeps the value read by the latest init of any instance.
     */
    private static int daysCount;


    @Nullable
    private MutableLiveData<Calendar> timeLiveData;
    @Nullable
    private Runnable releaseListener;

    public DatePicker(@NonNull Context context)
    {
        super(context);
        init();
    }

    public DatePicker(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public DatePicker(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        Context context = getContext().getApplicationContext();

        // Integer.valueOf throws NumberFormatException if the stored preference text is not a
        // whole number.
        daysCount = Integer.valueOf(PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("savedDays", context.getString(R.string.default_saved_day)));

        firstDay = GregorianCalendar.getInstance();
        firstDay.add(Calendar.DAY_OF_MONTH, -daysCount);
        firstDay.set(Calendar.HOUR_OF_DAY, 0);
        firstDay.set(Calendar.MINUTE, 0);
        firstDay.set(Calendar.SECOND, 0);
        firstDay.set(Calendar.MILLISECOND, 0);

        // One extra slot so today is included: with daysCount 7, indices 0 to 7 run from seven
        // days ago to today.
        String[] days = new String[daysCount + 1];
        for (int i = 0; i < days.length; i++)
        {
            // Clone so that firstDay itself is never shifted.
            Calendar calendar = (Calendar) firstDay.clone();
            calendar.add(Calendar.DAY_OF_MONTH, i);
            days[i] = FORMATTER.format(calendar.getTime()).toUpperCase();
        }
        setValues(days);

        setOnItemSelectedListener(pickerListener);
    }

    public void setTimeLiveData(@NonNull LifecycleOwner owner, @NonNull MutableLiveData<Calendar> timeLiveData)
    {
        // Detach from any earlier LiveData so only one source drives the selection.
        if (this.timeLiveData != null)
        {
            this.timeLiveData.removeObserver(this);
        }
        this.timeLiveData = timeLiveData;
        this.timeLiveData.observe(owner, this);
    }

    public void setReleaseListener(@Nullable Runnable releaseListener)
    {
        this.releaseListener = releaseListener;
    }

    @Override
    public void onChanged(@Nullable Calendar calendar)
    {
        if (calendar == null)
        {
            return;
        }

        // Each pass tests the half-open span from firstDay plus i days up to the next midnight;
        // with daysCount 7 and a value at noon three days ago, the test first succeeds at i 4.
        for (int i = 0; i <= daysCount; i++)
        {
            Calendar day = (Calendar) firstDay.clone();
            day.add(Calendar.DAY_OF_MONTH, i);

            // A value before the first midnight is clamped to that midnight and published back;
            // the re-delivered value then falls into index 0.
            if (i == 0 && calendar.before(day))
            {
                setSelectedItem(i);
                if(timeLiveData != null)
                {
                    timeLiveData.setValue(day);
                }
                break;

            }
            day.add(Calendar.DAY_OF_MONTH, 1);

            if (calendar.before(day))
            {
                setSelectedItem(i);
                break;
            }
            // Reached only when the value is at or after tomorrow's midnight: it is clamped to one
            // millisecond before that, the last instant of today.
            if (i == daysCount)
            {
                setSelectedItem(i);
                day.add(Calendar.MILLISECOND, -1);
                if(timeLiveData != null)
                {
                    timeLiveData.setValue(day);
                }
            }
        }
    }

    /**
     * Keeps the time of day already in the LiveData but moves the date to the chosen index;
     * milliseconds stay at the zero taken from firstDay. Nothing is written when there is no
     * LiveData or no value.
     */
    private final OnItemSelected pickerListener = index -> {
        if (timeLiveData != null)
        {
            Calendar value = timeLiveData.getValue();
            if (value != null)
            {
                Calendar calendar = (Calendar) firstDay.clone();
                calendar.add(Calendar.DAY_OF_MONTH, index);

                calendar.set(Calendar.HOUR_OF_DAY,
                             value.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE,
                             value.get(Calendar.MINUTE));
                calendar.set(Calendar.SECOND,
                             value.get(Calendar.SECOND));
                timeLiveData.setValue(calendar);
            }
        }

        // Runs after every selection, whether or not a value was written.
        if (releaseListener != null)
        {
            releaseListener.run();
        }
    };
}
