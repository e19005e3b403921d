/*
 * Turns knob rotation into time changes. Each state change becomes a shortest-way step, which is
 * scaled up logarithmically and added to the adapter's Calendar as seconds; the result is then
 * handed back through onTimeChanged. Touch listeners set on this view also run the release
 * callback when the finger lifts.
 */
package com.renrivex.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import it.beppi.knoblibrary.Knob;

import java.util.Calendar;

public class CustomTimeKnob extends Knob
{
    private int oldKnobValue = 0;

    private TimeAdapter adapter;

    private Runnable releaseListener;

    public CustomTimeKnob(Context context)
    {
        super(context);

        init();
    }

    public CustomTimeKnob(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    public CustomTimeKnob(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init()
    {
        super.setOnStateChanged(knobListener);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void setOnTouchListener(View.OnTouchListener l) {
        // Only a listener set through this method triggers the release callback. l must be
        // non-null, because it is always called.
        super.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (releaseListener != null) {
                    releaseListener.run();
                }
            }
            return l.onTouch(v, event);
        });
    }

    public void setTimeAdapter(TimeAdapter adapter)
    {
        this.adapter = adapter;
    }

    public void setReleaseListener(Runnable runnable) {
        releaseListener = runnable;
    }

    /**
     * Left empty so that callers cannot replace the internal listener that init registers through
     * the superclass.
     */
    @Override
    @Deprecated
    public final void setOnStateChanged(OnStateChanged l)
    { }

    private final OnStateChanged knobListener = (state) ->
    {
        int delta = state - oldKnobValue;
        oldKnobValue = state;

        if (delta == 0 || adapter == null)
            return;

        // The knob wraps around at 100, so take the shortest way between two states
        if (delta < -50)
            delta += 100;
        if (delta > 50)
            delta -= 100;

        // A step of 1 gives a multiplier of 1 and one second. A step of 5 gives about 5.78, and
        // the cast truncates 28.9 to 28 seconds.
        double mult = 1 + Math.log(Math.abs(delta)) / Math.log(1.4);

        delta = (int) (mult * delta);

        Calendar time = adapter.getTime();
        time.add(Calendar.SECOND, delta);

        adapter.onTimeChanged(time);
    };
}
