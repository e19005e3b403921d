/*
 * Fills TimePicker's three wheel fields from its view tree and clears them again;
 * ButterKnife.bind(this) in TimePicker finds this class by name and calls its two-argument
 * constructor.
 */
package com.renrivex.activities.bit.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.aigestudio.wheelpicker.WheelPicker;
import com.renrivex.R;

public class TimePicker_ViewBinding implements Unbinder
{
    private TimePicker target;

    @UiThread
    public TimePicker_ViewBinding(TimePicker target) {
        // The target serves as its own source view, since TimePicker holds the inflated layout.
        this(target, target);
    }

    @UiThread
    public TimePicker_ViewBinding(TimePicker target,
                                  View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is absent or the view is not a WheelPicker,
        // naming the field in the message.
        target.hourWheel = Utils.findRequiredViewAsType(source,
                                                        R.id.wp_hour_wheel,
                                                        "field 'hourWheel'",
                                                        WheelPicker.class);

        target.minuteWheel = Utils.findRequiredViewAsType(source,
                                                          R.id.wp_minute_wheel,
                                                          "field 'minuteWheel'",
                                                          WheelPicker.class);

        target.secondWheel = Utils.findRequiredViewAsType(source,
                                                          R.id.wp_second_wheel,
                                                          "field 'secondWheel'",
                                                          WheelPicker.class);
    }

    @Override
    @CallSuper
    public void unbind()
    {
        TimePicker target = this.target;
        // Clearing target first makes a second unbind fail here instead of nulling the fields
        // twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.hourWheel = null;
        target.minuteWheel = null;
        target.secondWheel = null;
    }
}
