/*
 * Robolectric tests of the alarm list and its add dialog, plus helpers that other test classes
 * share. app and prefs reach the application and its default preferences, signApp and
 * installUnlocker set up package signatures, and click presses a dialog button and drains the main
 * looper. Alarms are created through the MultiAlarmManager and committed before the activity is
 * built, so the list reads them at setup.
 */
package com.taldaria.goodmorning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmsListTest {

	static GMApplication app() {
		return (GMApplication) RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** Gives the app a signature, as a device does. */
	static Signature[] signApp() {
		Signature[] signatures = { new Signature("0123456789abcdef") };
		// The package manager's mutable info for this package is edited in place, so later
		// signature lookups see this array.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures = signatures;
		return signatures;
	}

	/** The test's own call: installs the unlocker under the app's own signature. */
	static void installUnlocker() {
		// The unlocker carries the very same Signature array as the app.
		Signature[] signatures = signApp();
		PackageInfo unlocker = new PackageInfo();
		unlocker.packageName = "com.taldaria.goodmorningprokey";
		unlocker.signatures = signatures;
		shadowOf(app().getPackageManager()).installPackage(unlocker);
	}

	static ListView list(AlarmsListActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.alarmslist);
		// Without a real window no rows are laid out; populateItems creates them so getChildAt and
		// item clicks work.
		shadowOf(list).populateItems();
		return list;
	}

	static AlarmSettings alarm(int hour, String text) {
		AlarmSettings a = app().getMultiAlarmManager().createNewAlarm();
		a.setHour(hour);
		// The minute is fixed at 5, so hour 7 shows as 7:05.
		a.setMinute(5);
		a.setCustomText(text);
		a.commit();
		return a;
	}

	@Test
	public void rowsShowTimeShortTextAndDayColoursAndTheBoxReschedules() {
		AlarmSettings a = alarm(7, "Wake up, the sun is shining");
		a.setShouldPlayOnDay("Sunday", false);
		a.commit();
		app().scheduleNextAlarm();
		AlarmsListActivity activity = Robolectric.setupActivity(AlarmsListActivity.class);
		ListView list = list(activity);
		assertEquals(1, list.getChildCount());
		View row = list.getChildAt(0);
		assertEquals("7:05 AM", ((TextView) row.findViewById(R.id.time)).getText().toString());
		// Long text is cut: its first 20 characters, ending with the space after "is", are
		// followed by three dots.
		assertEquals("Wake up, the sun is ...", ((TextView) row.findViewById(R.id.tosay)).getText().toString());
		int on = activity.getResources().getColor(R.color.list_text);
		int off = activity.getResources().getColor(R.color.list_disabled);
		TextView sunday = (TextView) row.findViewById(R.id.sunday);
		TextView monday = (TextView) row.findViewById(R.id.monday);
		// Days the alarm skips use list_disabled, and played days use list_text.
		assertEquals(off, sunday.getCurrentTextColor());
		assertEquals(on, monday.getCurrentTextColor());

		assertTrue(GoodMorningTest.scheduled() != null);
		((CheckBox) row.findViewById(R.id.enabled)).setChecked(false);
		assertFalse(a.isEnabled());
		assertNull(GoodMorningTest.scheduled());
	}

	@Test
	public void tapEditsAndLongPressDeletes() {
		alarm(7, "first");
		AlarmSettings second = alarm(8, "second");
		// A global preference, set to check that deleting an alarm leaves it in place.
		prefs().edit().putBoolean("twentyFourHourClock", true).commit();
		AlarmsListActivity activity = Robolectric.setupActivity(AlarmsListActivity.class);
		ListView list = list(activity);

		// Position 1 is the second alarm, and a tap opens its edit screen by id.
		shadowOf(list).performItemClick(1);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(GoodMorning.class.getName(), next.getComponent().getClassName());
		assertEquals(second.identifier, next.getIntExtra("id", -1));

		// The long press is sent straight to the listener, and the dialog's positive button
		// confirms the delete.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		List<AlarmSettings> alarms = app().getMultiAlarmManager().getAlarmSettings();
		assertEquals(1, alarms.size());
		assertEquals("first", alarms.get(0).getCustomText());
		// Deletion removes the alarm's own keys, which end in an underscore and its identifier.
		assertFalse(prefs().contains("customtext_" + second.identifier));
		assertFalse(prefs().contains("enabled_" + second.identifier));
		assertTrue(prefs().getBoolean("twentyFourHourClock", false));
	}

	/** Dialog buttons answer through the main looper. */
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Without idling, the button's listener would not yet have run when the assertions follow.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog add(AlarmsListActivity activity) {
		activity.findViewById(R.id.addbutton).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void addWithoutAlarmsOffersNewAlarm() {
		AlarmsListActivity activity = Robolectric.setupActivity(AlarmsListActivity.class);
		AlertDialog dialog = add(activity);
		Spinner spinner = (Spinner) dialog.findViewById(R.id.alarmsSpinner);
		// With no alarms the spinner holds a single entry, and confirming creates one alarm, which
		// the list then shows.
		assertEquals(1, spinner.getCount());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, app().getMultiAlarmManager().getAlarmSettings().size());
		assertEquals(1, list(activity).getChildCount());
	}

	@Test
	public void secondAlarmNeedsTheUnlocker() {
		alarm(7, "first");
		// The app is signed but no unlocker is installed, so the add button refuses a second alarm
		// and points to the market.
		signApp();
		AlarmsListActivity activity = Robolectric.setupActivity(AlarmsListActivity.class);
		AlertDialog dialog = add(activity);
		assertEquals("The Pro version supports multiple alarms.  Want to go to the market to purchase?",
				shadowOf(dialog).getMessage().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.taldaria.goodmorningprokey",
				shadowOf(activity).getNextStartedActivity().getDataString());
		// Confirming only opens the market page; no alarm is added.
		assertEquals(1, app().getMultiAlarmManager().getAlarmSettings().size());
	}

	@Test
	public void withTheUnlockerTheChosenAlarmIsCopied() {
		AlarmSettings first = alarm(6, "copy me");
		installUnlocker();
		AlarmsListActivity activity = Robolectric.setupActivity(AlarmsListActivity.class);
		AlertDialog dialog = add(activity);
		Spinner spinner = (Spinner) dialog.findViewById(R.id.alarmsSpinner);
		// With one alarm the spinner holds two entries, and position 0 is the existing alarm.
		assertEquals(2, spinner.getCount());
		spinner.setSelection(0);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		List<AlarmSettings> alarms = app().getMultiAlarmManager().getAlarmSettings();
		assertEquals(2, alarms.size());
		AlarmSettings copy = alarms.get(1);
		// The copy is a new alarm with its own identifier but with the source's text and hour.
		assertTrue(copy.identifier != first.identifier);
		assertEquals("copy me", copy.getCustomText());
		assertEquals(6, copy.getHour());
	}
}
