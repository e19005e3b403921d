/*
 * Lets the user choose device calendars, holding the choice in memory until OK is pressed. Saved
 * picks come from the database, while the device's calendars arrive asynchronously through a
 * CursorLoader and are swapped into the list adapter. Tapping a row toggles that calendar in the
 * pick list, matched by display name. OK replaces the stored set and notifies CalendarReceiver;
 * Cancel closes without saving.
 */
package com.renrivex.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.renrivex.R;
import com.renrivex.RecordYourLifeApplication;
import com.renrivex.adapters.CalendarAdapter;
import com.renrivex.models.Calendar;
import com.renrivex.models.DaoSession;
import com.renrivex.receivers.CalendarReceiver;

import java.util.List;

/**
 * Lets the user pick calendars. It is shown as a dialog and ends
 * when the user presses one of its buttons.
 *
 */
public class CalendarActivity extends AppCompatActivity implements View.OnClickListener {

	private Button okButton;
	private Button cancelButton;
	private ListView calendarListView;
	private CursorAdapter adapter;
	/**
	 * Working copy of the chosen calendars, seeded from the database; only the OK button writes it
	 * back.
	 */
	private List<Calendar> pickedCalendars;
	DaoSession daoSession;

	/**
	 * Run when the Activity is first started.
	 *
	 * @param savedInstanceState Activity is being re-initialized after previously
	 *                           being shut down then this Bundle contains the data it most
	 *                           recently supplied in onSaveInstanceState(Bundle). Otherwise
	 *                           it is null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.activity_calendar);
		// Only the two buttons close the window, so changes are always either saved or dropped on
		// purpose.
		setFinishOnTouchOutside(false);

		daoSession = ((RecordYourLifeApplication) getApplication()).getDaoSession();

		okButton = (Button) findViewById(R.id.ok);
		okButton.setOnClickListener(this);

		cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);

		pickedCalendars = daoSession.getCalendarDao().loadAll();

		// Starts with no cursor; rows appear once onLoadFinished swaps the query result in.
		adapter = new CalendarAdapter(this, null, pickedCalendars, true);

		// Loader id 10 names this query; initLoader reuses an existing loader across configuration
		// changes.
		getSupportLoaderManager().initLoader(10, new Bundle(), calendarsLoader);

		calendarListView = (ListView) findViewById(R.id.calendar_list);
		calendarListView.setAdapter(adapter);
		calendarListView.setOnItemClickListener((parent, view, position, id) -> {
			TextView nameView = (TextView) view.findViewById(R.id.calendar_name);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.calendar_checkbox);

			// The display name is the only key matching rows to picks, so two calendars with the
			// same name count as one pick.
			String calendarDisplayName = nameView.getText().toString();

			boolean isSelectedCalendar = isSelectedCalendar(calendarDisplayName);
			if (!isSelectedCalendar) {
				// A new entity carries only the name, and the checkbox is set here so the row
				// matches the list.
				Calendar calendar = new Calendar();
				calendar.setName(calendarDisplayName);
				pickedCalendars.add(calendar);
				checkBox.setChecked(true);
			} else {
				removeSelectedCalendar(calendarDisplayName);
				checkBox.setChecked(false);
			}
		});

	}

	/**
	 * Scans the picks and returns true on the first whose name equals the given display name.
	 */
	private boolean isSelectedCalendar(String displayName) {
		for (Calendar pickedCalendar : pickedCalendars) {
			if (pickedCalendar.getName().equals(displayName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes one matching pick, the last found by the scan; nothing changes when no name matches.
	 */
	private void removeSelectedCalendar(String displayName) {
		Calendar delete = null;
		for (Calendar c : pickedCalendars) {
			if (c.getName().equals(displayName)) {
				delete = c;
			}
		}
		if(delete != null) {
			pickedCalendars.remove(delete);
		}
	}

	/**
	 * It has only two buttons so this method is called
	 * when either one is clicked.
	 *
	 * @param v view that was clicked
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.cancel:
				finish();
				break;
			case R.id.ok:
				// Clearing the table before inserting makes the stored set equal the picks
				// exactly, and the broadcast follows the write so the receiver sees the new set.
				daoSession.getCalendarDao().deleteAll();
				daoSession.getCalendarDao().insertInTx(pickedCalendars);
				sendBroadcast(new Intent(this, CalendarReceiver.class));
				finish();
				break;
		}
	}

	private LoaderManager.LoaderCallbacks<Cursor> calendarsLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// _ID is included because CursorAdapter needs an _id column; no selection or sort is
			// given, so every calendar the provider returns is listed.
			String[] EVENT_PROJECTION = new String[]{
					CalendarContract.Calendars._ID,
					CalendarContract.Calendars.NAME,
					CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
			};

			Uri uri = CalendarContract.Calendars.CONTENT_URI;
			return new CursorLoader(CalendarActivity.this, uri, EVENT_PROJECTION,
					null, null, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			int count = data.getCount();
			adapter.swapCursor(data);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the cursor when the loader resets so the adapter stops reading data that is no
			// longer valid.
			adapter.swapCursor(null);
		}
	};
}
