/*
 * Turns rotation of a knob into relative time shifts on a shared Calendar in LiveData, adding more
 * seconds per step the larger each move is, and runs a release listener when a touch ends. The
 * state listener is fixed at construction. State changes do nothing until setTimeLiveData supplies
 * a LiveData that holds a value.
 */
package com.renrivex.activities.bit.views;

import android.annotation.SuppressLint;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import it.beppi.knoblibrary.Knob;

import java.util.Calendar;

public class SeekWheel extends Knob
{
    /**
     * Positions are treated as a ring of 100, so a jump of more than half of it is read as a
     * wrap-around in the other direction.
     */
    private static final int STATES_COUNT = 100;
    private static final int HALF_OF_STATES = STATES_COUNT / 2;


    @Nullable
    private MutableLiveData<Calendar> timeLiveData;

    @Nullable
    private Runnable releaseListener;

    /**
     * Last state seen; the first change is measured from 0.
     */
    private int prevValue = 0;


    public SeekWheel(@NonNull Context context)
    {
        super(context);
        init();
    }

    public SeekWheel(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SeekWheel(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        super.setOnStateChanged(stateChangeListener);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void setOnTouchListener(@NonNull View.OnTouchListener onTouchListener)
    {
        // Wraps the given listener so the release callback runs on finger lift before it; the
        // given listener's result is still returned.
        super.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && releaseListener != null)
            {
                releaseListener.run();
            }

            return onTouchListener.onTouch(v, event);
        });
    }

    /**
     * Final no-op so outside code cannot replace the internal listener that init installs through
     * super.
     */
    @Deprecated
    @Override
    public final void setOnStateChanged(@Nullable OnStateChanged onStateChanged)
    {
    }

    private final OnStateChanged stateChangeListener = state -> {
        int diff = state - prevValue;

        // Updated before the early return, so moves made while no LiveData is set do not pile up
        // into one later jump.
        prevValue = state;

        if (diff == 0 || timeLiveData == null)
        {
            return;
        }

        // From 98 to 2 gives -96, read as +4; from 2 to 98 gives 96, read as -4.
        if (diff < -HALF_OF_STATES)
        {
            diff = STATES_COUNT + diff;
        }

        if (diff > HALF_OF_STATES)
        {
            diff = diff - STATES_COUNT;
        }

        // Grows faster than the step: 1 step gives 1 second, and 4 steps give about (4.12 + 1) *
        // 4, truncated to 20; the sign follows diff.
        int offset = (int) ((Math.log(Math.abs(diff)) / Math.log(1.4) + 1) * diff);

        Calendar calendar = timeLiveData.getValue();

        if (calendar == null)
        {
            return;
        }

        // The Calendar is changed in place and set again so that observers are notified.
        calendar.add(Calendar.SECOND, offset);
        timeLiveData.setValue(calendar);
    };

    @SuppressWarnings("unused")
    public void setTimeLiveData(@Nullable MutableLiveData<Calendar> timeLiveData)
    {
        this.timeLiveData = timeLiveData;
    }

    public void setReleaseListener(@Nullable Runnable releaseListener)
    {
        this.releaseListener = releaseListener;
    }
}
