/*
 * Binds rows of a device calendar cursor to views that hold a name and a checkbox. A row is
 * checked when its name matches a calendar in the list passed to the constructor. newView only
 * inflates the row layout, bindView fills it in, and the list is searched by name on every bind.
 */
package com.renrivex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renrivex.R;
import com.renrivex.models.Calendar;

import java.util.List;

/**
 * Adapter for list of devices calendars.
 */
public class CalendarAdapter extends CursorAdapter {
    /**
     * Held by reference, so later changes to the caller's list show on the next bind.
     */
    private List<Calendar> calendars;

    /**
     * Public constructor.
     *
     * @param context context
     * @param c Cursor by which you can read device calendars
     * @param pickedCalendars list of calendars which user was already picked
     * @param autoRequery if autoRequery query
     * @see {@link CursorAdapter#CursorAdapter(Context, Cursor, boolean)}
     */
    public CalendarAdapter(
            final Context context,
            final Cursor c,
            final List<Calendar> pickedCalendars,
            final boolean autoRequery
    ) {
        super(context, c, autoRequery);
        calendars = pickedCalendars;
    }

    @Override
    public View newView(
            final Context context,
            final Cursor cursor,
            final ViewGroup parent
    ) {
        return LayoutInflater.from(context)
                .inflate(R.layout.calendar_item, parent, false);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final String calendarName = cursor.getString(cursor
                .getColumnIndex(CalendarContract.Calendars.NAME));

        final TextView calendarNameView = (TextView) view.findViewById(R.id.calendar_name);
        final CheckBox calendarPickedView = (CheckBox) view.findViewById(R.id.calendar_checkbox);

        calendarNameView.setText(calendarName);
        // Both branches set the checkbox because CursorAdapter reuses row views; without the false
        // branch, a recycled row could keep an earlier check.
        if (isPickedCalendar(calendarName)) {
            calendarPickedView.setChecked(true);
        } else {
            calendarPickedView.setChecked(false);
        }
    }

    /**
     * Linear scan by name only, so two device calendars that share a name are both shown as
     * picked; an empty list picks none.
     */
    private boolean isPickedCalendar(final String name) {
        for (final Calendar calendar : calendars) {
            if (calendar.getName().equals(name)) return true;
        }

        return false;
    }
}
