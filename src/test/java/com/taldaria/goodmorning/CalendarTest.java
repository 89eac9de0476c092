/*
 * Robolectric tests of calendar reading. A CalendarProvider is registered under the calendar
 * authority with three calendars, events are inserted through the content resolver, and then
 * CalendarFetcher's script or CalendarPicker's list is checked. Disabled calendars are stored by
 * display name on the alarm that getSettings returns for an empty intent; the picker writes that
 * list and the fetcher reads it. Each script call builds a fresh fetcher, so preference changes
 * made between calls take effect.
 */
package com.taldaria.goodmorning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import com.android.providers.calendar.CalendarProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
	private ContentResolver resolver;

	@Before
	public void registerCalendar() {
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		resolver = AlarmsListTest.app().getContentResolver();
		calendar(1, "Work");
		calendar(2, "Home");
		calendar(3, "Hidden");
	}

	private void calendar(int id, String name) {
		ContentValues v = new ContentValues();
		v.put("_id", id);
		v.put("calendar_displayName", name);
		// Ids are set explicitly so that events can name their calendar as 1, 2 or 3.
		resolver.insert(Uri.parse("content://com.android.calendar/calendars"), v);
	}

	private void event(int calendar, String title, long begin, long end, boolean allDay) {
		ContentValues v = new ContentValues();
		v.put("calendar_id", calendar);
		v.put("title", title);
		v.put("begin", begin);
		v.put("end", end);
		v.put("allDay", allDay ? 1 : 0);
		resolver.insert(Uri.parse("content://com.android.calendar/events"), v);
	}

	/** Today, or days later, at the given local time. */
	private static long at(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private static AlarmSettings alarm() {
		// An intent with no extras, so the picker and the fetcher both see the same settings.
		return AlarmsListTest.app().getSettings(new Intent());
	}

	private static String script() {
		return new CalendarFetcher(AlarmsListTest.app().getContentResolver(), alarm(), AlarmsListTest.app().getResources()).getScript();
	}

	private static CheckedTextView row(ListAdapter adapter, String name) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).equals(name)) return (CheckedTextView) adapter.getView(i, null, null);
		}
		// Fails with the missing name instead of returning null.
		throw new AssertionError(name);
	}

	@Test
	public void pickerSavesUncheckedCalendarsAsDisabled() {
		ActivityController<CalendarPicker> picker = Robolectric.buildActivity(CalendarPicker.class).setup();
		ListAdapter adapter = picker.get().getListAdapter();
		assertEquals(3, adapter.getCount());
		// Every calendar starts out checked.
		for (String name : new String[] { "Work", "Home", "Hidden" }) assertTrue(row(adapter, name).isChecked());
		row(adapter, "Hidden").performClick();
		// Once the picker is torn down, the unchecked calendar is found stored as disabled.
		picker.pause().stop().destroy();
		List<String> disabled = Arrays.asList(alarm().getDisabledCalendars());
		assertTrue(disabled.contains("Hidden"));
		assertFalse(disabled.contains("Work") || disabled.contains("Home"));

		adapter = Robolectric.buildActivity(CalendarPicker.class).setup().get().getListAdapter();
		assertFalse(row(adapter, "Hidden").isChecked());
		assertTrue(row(adapter, "Work").isChecked());
	}

	@Test
	public void scriptSpeaksTodaysEventsOfEnabledCalendarsInOrder() {
		// Hidden is disabled by name, so the Secret event on calendar 3 is never spoken.
		alarm().setDisabledCalendars(new String[] { "Hidden" });
		event(1, "Dentist", at(0, 14, 30), at(0, 15, 30), false);
		event(2, "Meeting", at(0, 9, 15), at(0, 10, 0), false);
		// An all-day event begins at UTC midnight of today's local date and lasts 24 hours, which
		// is how the Android calendar provider stores all-day events.
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		Calendar today = Calendar.getInstance();
		utc.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		event(2, "Birthday", utc.getTimeInMillis(), utc.getTimeInMillis() + 24 * 3600 * 1000L, true);
		event(3, "Secret", at(0, 10, 0), at(0, 11, 0), false);
		// Tomorrow's event falls outside today and is left out.
		event(1, "Later", at(1, 9, 0), at(1, 10, 0), false);

		// All-day events come first, then timed events by start time, even though Dentist was
		// inserted before Meeting. In 12-hour form times read with a spaced A M or P M; in 24-hour
		// form as hour and minute only.
		assertEquals("Today you have Birthday all day, then Meeting at 9 15 A M, then Dentist at 2 30 P M.\n", script());
		AlarmsListTest.prefs().edit().putBoolean("twentyFourHourClock", true).commit();
		assertEquals("Today you have Birthday all day, then Meeting at 9 15, then Dentist at 14 30.\n", script());
	}

	@Test
	public void noEventsGiveTheNoAppointmentsSentence() {
		event(1, "Later", at(1, 9, 0), at(1, 10, 0), false);
		// The only event is tomorrow's, so today has none.
		assertEquals("You have no appointments today.\n", script());
	}
}
