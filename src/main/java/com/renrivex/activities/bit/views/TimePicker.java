/*
 * Shows three wheels for hour, minute and second, bound two ways to a shared Calendar in LiveData.
 * init inflates the layout, binds the wheels and fills them. A new LiveData value scrolls each
 * wheel to the matching field, and any wheel selection writes all three wheel positions into the
 * Calendar and runs the release listener. setTimeLiveData must be called before selections change
 * any time.
 */
package com.renrivex.activities.bit.views;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.aigestudio.wheelpicker.WheelPicker;
import com.renrivex.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimePicker extends FrameLayout implements Observer<Calendar>
{
    /**
     * Pads to two digits, so labels read 00 to 59.
     */
    private static final DecimalFormat formatter = new DecimalFormat("00");

    @BindView(R.id.wp_hour_wheel)
    protected WheelPicker hourWheel;

    @BindView(R.id.wp_minute_wheel)
    protected WheelPicker minuteWheel;

    @BindView(R.id.wp_second_wheel)
    protected WheelPicker secondWheel;

    @Nullable
    private MutableLiveData<Calendar> timeLiveData;
    @Nullable
    private Runnable releaseListener;

    public TimePicker(@NonNull Context context)
    {
        super(context);
        init();
    }

    public TimePicker(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public TimePicker(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // The wheels exist only after inflating into this layout, so bind must follow it or the
        // fields stay null.
        inflate(getContext(), R.layout.view_time_picker, this);

        ButterKnife.bind(this);

        List<String> hours = new ArrayList<>();
        List<String> minutes = new ArrayList<>();
        List<String> seconds = new ArrayList<>();

        // Labels start at 0, so a wheel position equals the hour, minute or second it shows; hours
        // stop at 23.
        for (int i = 0; i < 60; i++)
        {
            String time = formatter.format(i);

            if (i < 24)
            {
                hours.add(time);

            }
            minutes.add(time);
            seconds.add(time);
        }

        hourWheel.setData(hours);
        minuteWheel.setData(minutes);
        secondWheel.setData(seconds);

        // Typeface.createFromAsset throws if the font asset is not packaged.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),
                                                     "fonts/Roboto-Light.ttf");
        hourWheel.setTypeface(typeface);
        minuteWheel.setTypeface(typeface);
        secondWheel.setTypeface(typeface);

        hourWheel.setOnItemSelectedListener(wheelsListener);
        minuteWheel.setOnItemSelectedListener(wheelsListener);
        secondWheel.setOnItemSelectedListener(wheelsListener);
    }

    public void setTimeLiveData(@NonNull LifecycleOwner owner, @NonNull MutableLiveData<Calendar> timeLiveData)
    {
        // Detach from any earlier LiveData so only one source positions the wheels.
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

    public void viewAsDisabled(boolean disabled)
    {
        // true colours the selected items with R.color.yellow_40 and false with R.color.yellow;
        // nothing else about the wheels changes.
        int color = getResources().getColor(disabled ? R.color.yellow_40 : R.color.yellow);

        hourWheel.setSelectedItemTextColor(color);
        minuteWheel.setSelectedItemTextColor(color);
        secondWheel.setSelectedItemTextColor(color);
    }

    @Override
    public void onChanged(@Nullable Calendar calendar)
    {
        if (calendar == null)
        {
            return;
        }
        // Relies on position equalling value; the date and milliseconds are ignored.
        hourWheel.setSelectedItemPosition(calendar.get(Calendar.HOUR_OF_DAY));
        minuteWheel.setSelectedItemPosition(calendar.get(Calendar.MINUTE));
        secondWheel.setSelectedItemPosition(calendar.get(Calendar.SECOND));
    }

    /**
     * Reads all three wheels, not just the one that moved, so the result matches what is shown.
     * The Calendar is changed in place and set again to notify observers, which scrolls the wheels
     * to the same positions.
     */
    private final WheelPicker.OnItemSelectedListener wheelsListener = (picker, data, position) -> {
        if (timeLiveData != null)
        {
            Calendar calendar = timeLiveData.getValue();
            if (calendar != null)
            {
                calendar.set(Calendar.HOUR_OF_DAY,
                             hourWheel.getCurrentItemPosition());
                calendar.set(Calendar.MINUTE,
                             minuteWheel.getCurrentItemPosition());
                calendar.set(Calendar.SECOND,
                             secondWheel.getCurrentItemPosition());
                timeLiveData.setValue(calendar);
            }
        }

        // Runs after every selection, even with no LiveData or value.
        if (releaseListener != null)
        {
            releaseListener.run();
        }
    };
}
