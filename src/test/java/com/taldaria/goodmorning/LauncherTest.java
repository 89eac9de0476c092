/*
 * Robolectric tests of the launcher, which finishes at once and starts a screen chosen by how many
 * alarms exist. With none it creates alarm 0 and opens its edit screen, with one it opens that
 * alarm's edit screen, and with two it opens the alarms list.
 */
package com.taldaria.goodmorning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	private Intent launch() {
		ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
		// Every launch must finish the launcher; the intent it started shows which screen it
		// chose.
		assertTrue(controller.get().isFinishing());
		return shadowOf(controller.get()).getNextStartedActivity();
	}

	private GMApplication app() {
		return (GMApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void noAlarmCreatesAlarmZeroAndOpensItsEditScreen() {
		Intent next = launch();
		assertEquals(GoodMorning.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("id", -1));
		// Creating alarm 0 writes its enabled key with no suffix.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).contains("enabled"));
		assertEquals(1, app().getMultiAlarmManager().getAlarmSettings().size());
	}

	@Test
	public void oneAlarmOpensItsEditScreen() {
		app().getMultiAlarmManager().createNewAlarm();
		Intent next = launch();
		assertEquals(GoodMorning.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("id", -1));
	}

	@Test
	public void twoAlarmsOpenTheList() {
		app().getMultiAlarmManager().createNewAlarm();
		app().getMultiAlarmManager().createNewAlarm();
		Intent next = launch();
		assertEquals(AlarmsListActivity.class.getName(), next.getComponent().getClassName());
	}
}
