/*
 * Supplies a Calendar that the time knob reads and shifts.
 */
package com.renrivex.views;

import java.util.Calendar;

public interface TimeProvider
{
    Calendar getTime();
}
