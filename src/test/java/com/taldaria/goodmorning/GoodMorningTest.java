/*
 * Robolectric tests of the single-alarm edit screen. Each test opens GoodMorning for an alarm id
 * and changes its time picker, day boxes, text or toggle. It then pauses the activity and checks
 * the stored preferences, the AlarmManager's next scheduled alarm and the toast, or it checks
 * which screens the buttons and menu start. scheduled is also used by other test classes.
 */
package com.taldaria.goodmorning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GoodMorningTest {
	/**
	 * Ordered Sunday first, so index i holds the box for Calendar day i + 1.
	 */
	static final int[] DAY_BOXES = { R.id.cbSunday, R.id.cbMonday, R.id.cbTuesday, R.id.cbWednesday,
			R.id.cbThursday, R.id.cbFriday, R.id.cbSaturday };

	static ActivityController<GoodMorning> editScreen(int id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoodMorning.class).putExtra("id", id);
		return Robolectric.buildActivity(GoodMorning.class, intent).setup();
	}

	/** Ticks only the given Calendar days (Calendar.SUNDAY is 1). */
	static void tickOnly(GoodMorning gm, int... days) {
		for (int i = 0; i < 7; i++) {
			boolean tick = false;
			// A box is ticked when any given day equals i + 1: tickOnly(gm, Calendar.MONDAY) ticks
			// index 1 only, and with no days every box is cleared.
			for (int d : days) tick |= d == i + 1;
			((CheckBox) gm.findViewById(DAY_BOXES[i])).setChecked(tick);
		}
	}

	static ShadowAlarmManager.ScheduledAlarm scheduled() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Null when nothing is scheduled.
		return shadowOf(am).getNextScheduledAlarm();
	}

	@Test
	public void pauseSavesTimeDaysAndTextAndSchedulesTheNextTickedDay() {
		// Alarm 0 keeps its preferences under the bare key names, with no id suffix.
		ActivityController<GoodMorning> controller = editScreen(0);
		GoodMorning gm = controller.get();
		TimePicker picker = (TimePicker) gm.findViewById(R.id.timePicker);
		picker.setCurrentHour(6);
		picker.setCurrentMinute(30);
		tickOnly(gm, Calendar.MONDAY, Calendar.WEDNESDAY);
		((EditText) gm.findViewById(R.id.customText)).setText("Rise and shine");
		// Pausing saves the screen and schedules the alarm.
		controller.pause();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gm);
		assertEquals(6, prefs.getInt("hour", -1));
		assertEquals(30, prefs.getInt("minute", -1));
		assertEquals("Rise and shine", prefs.getString("customtext", null));
		assertTrue(prefs.getBoolean("Monday", false));
		assertFalse(prefs.getBoolean("Sunday", true));

		ShadowAlarmManager.ScheduledAlarm alarm = scheduled();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertTrue(at.after(Calendar.getInstance()));
		assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		int day = at.get(Calendar.DAY_OF_WEEK);
		assertTrue(day == Calendar.MONDAY || day == Calendar.WEDNESDAY);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set for 6:30"));
	}

	@Test
	public void toggleOffOrNoDayTickedSchedulesNothing() {
		ActivityController<GoodMorning> controller = editScreen(0);
		// Opening the screen alone leaves an alarm scheduled, so the nulls below show that pausing
		// cancelled it.
		assertTrue(scheduled() != null);
		((ToggleButton) controller.get().findViewById(R.id.setToggle)).setChecked(false);
		controller.pause();
		assertNull(scheduled());

		controller = editScreen(0);
		((ToggleButton) controller.get().findViewById(R.id.setToggle)).setChecked(true);
		// With the toggle on but no day ticked, nothing is scheduled either.
		tickOnly(controller.get());
		controller.pause();
		assertNull(scheduled());
	}

	@Test
	public void dayBoxesAreStoredUnderEnglishNamesInAnyLocale() {
		Locale before = Locale.getDefault();
		// Under a German default locale the alarm must still land on the ticked day, which depends
		// on the day boxes being stored under English names.
		Locale.setDefault(Locale.GERMANY);
		try {
			// a day that is neither today nor tomorrow, which an alarm on every day would take
			Calendar inThreeDays = Calendar.getInstance();
			inThreeDays.add(Calendar.DAY_OF_YEAR, 3);
			int day = inThreeDays.get(Calendar.DAY_OF_WEEK);
			ActivityController<GoodMorning> controller = editScreen(0);
			tickOnly(controller.get(), day);
			controller.pause();
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(scheduled().triggerAtTime);
			assertEquals(day, at.get(Calendar.DAY_OF_WEEK));
		} finally {
			// Restored in finally so later tests run under the original default locale.
			Locale.setDefault(before);
		}
	}

	@Test
	public void buttonsAndMenuOpenTheirScreens() {
		GoodMorning gm = editScreen(0).get();
		gm.findViewById(R.id.prefsButton).performClick();
		Intent next = shadowOf(gm).getNextStartedActivity();
		assertEquals(AlarmPrefScreen.class.getName(), next.getComponent().getClassName());
		// The preferences screen receives the alarm's id, and the test button marks the speaker it
		// starts with TESTING.
		assertEquals(0, next.getIntExtra("id", -1));
		gm.findViewById(R.id.testButton).performClick();
		next = shadowOf(gm).getNextStartedActivity();
		assertEquals(AlarmSpeaker.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra(GoodMorning.TESTING, false));
		gm.findViewById(R.id.selectAlarm).performClick();
		assertEquals(AlarmsListActivity.class.getName(), SettingsScreensTest.next(gm));
		shadowOf(gm).clickMenuItem(R.id.globalsettings);
		assertEquals(GlobalPrefs.class.getName(), SettingsScreensTest.next(gm));
	}
}
