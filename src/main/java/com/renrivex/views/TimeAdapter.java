/*
 * A time source that also accepts the time after it has changed.
 */
package com.renrivex.views;

import java.util.Calendar;

public interface TimeAdapter extends TimeProvider
{
    void onTimeChanged(Calendar calendar);
}
