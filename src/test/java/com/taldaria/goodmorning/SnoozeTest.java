/*
 * Robolectric tests of snoozing an alarm and of the app's background entry points. Each test
 * starts from one new alarm made in oneAlarm. It then drives activities, dialogs, broadcasts or a
 * service, and checks the activities and services started, the notifications posted and the main
 * looper's delayed work. Time moves only when letSecondsPass or an idle call runs the main
 * looper's queue, so countdowns and scheduled rings are checked at chosen moments.
 */
package com.taldaria.goodmorning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SnoozeTest {
	/**
	 * The alarm made fresh before each test. snooze and ring take it, and the boot test disables
	 * it.
	 */
	AlarmSettings settings;

	@Before
	public void oneAlarm() {
		settings = AlarmsListTest.app().getMultiAlarmManager().createNewAlarm();
	}

	/**
	 * Types text into the dialog's answer field and presses OK, the way a user submits an answer.
	 */
	private static void answer(Dialog dialog, String text) {
		((EditText) dialog.findViewById(R.id.answer)).setText(text);
		dialog.findViewById(R.id.okbutton).performClick();
	}

	@Test
	public void theMathProblemMustBeSolvedBeforeSnoozing() {
		AlarmsListTest.prefs().edit().putBoolean("mathRequired", true).commit();
		AlarmSpeaker speaker = AlarmSpeakerTest.ring(settings).get();
		speaker.findViewById(R.id.snoozeButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The problem reads like "7 * 8", so splitting on " * " gives both factors and a product
		// of 56. Then 57 and an empty answer must both leave the dialog open and start nothing.
		String[] factors = ((TextView) dialog.findViewById(R.id.problem)).getText().toString().split(" \\* ");
		int product = Integer.parseInt(factors[0]) * Integer.parseInt(factors[1]);

		answer(dialog, "" + (product + 1));
		answer(dialog, "");
		assertTrue(dialog.isShowing());
		assertNull(shadowOf(speaker).getNextStartedActivity());
		answer(dialog, "" + product);
		assertFalse(dialog.isShowing());
		assertEquals(Snoozer.class.getName(), SettingsScreensTest.next(speaker));
	}

	/**
	 * Takes the Snoozer activity for the alarm's id through create, start and resume, then runs
	 * the work posted meanwhile so the first update and notification exist before the caller
	 * checks them.
	 */
	private static ActivityController<Snoozer> snooze(AlarmSettings settings) {
		Intent intent = new Intent().putExtra("id", settings.identifier).putExtra(GoodMorning.TESTING, true);
		ActivityController<Snoozer> snoozer = Robolectric.buildActivity(Snoozer.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return snoozer;
	}

	/**
	 * Advances the paused main looper's clock, running each delayed task that falls due within the
	 * span.
	 */
	private static void letSecondsPass(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void snoozerCountsDownThenRingsAgain() {
		// A delay of "2" counts as minutes here: 2 minutes is 120 seconds, and after 3 seconds 117
		// remain, shown as 1:57.
		AlarmsListTest.prefs().edit().putString("snoozeDelay", "2").commit();
		Snoozer snoozer = snooze(settings).get();
		NotificationManager nm = (NotificationManager) snoozer.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(5));
		letSecondsPass(3);
		assertEquals("1:57", ((TextView) snoozer.findViewById(R.id.timeRemaining)).getText().toString());
		assertTrue(((TextView) snoozer.findViewById(R.id.currentTime)).getText().toString().matches("\\d\\d:\\d\\d"));
		assertNull(shadowOf(AlarmsListTest.app()).getNextStartedActivity());

		// 120 more seconds makes 123 in all, past the 120-second delay. So the same alarm id must
		// have rung again, the Snoozer must be finishing and notification 5 must be gone.
		letSecondsPass(120);
		Intent ring = shadowOf(AlarmsListTest.app()).getNextStartedActivity();
		assertEquals(AlarmSpeaker.class.getName(), ring.getComponent().getClassName());
		assertEquals(settings.identifier, ring.getIntExtra("id", -1));
		assertTrue(snoozer.isFinishing());
		assertNull(shadowOf(nm).getNotification(5));
	}

	@Test
	public void alarmOffStopsTheCountdownAndTheNextSnoozeOpensItsOwnAlarm() {
		Snoozer snoozer = snooze(settings).get();
		snoozer.findViewById(R.id.alarmOffButton).performClick();
		assertTrue(snoozer.isFinishing());
		// Ten minutes pass and no activity starts, so turning the alarm off also dropped the
		// pending ring.
		letSecondsPass(600);
		assertNull(shadowOf(AlarmsListTest.app()).getNextStartedActivity());

		AlarmSettings other = AlarmsListTest.app().getMultiAlarmManager().createNewAlarm();
		snooze(other);
		// Snoozing the second alarm reposts notification 5, and its tap intent must carry that
		// alarm's id, not the first one's.
		NotificationManager nm = (NotificationManager) snoozer.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent tapped = shadowOf(shadowOf(nm).getNotification(5).contentIntent).getSavedIntent();
		assertEquals(other.identifier, tapped.getIntExtra("id", -1));
	}

	/** Whether delivering the intent, and nothing before it, starts GMService. */
	private static boolean startsServiceOn(Intent intent) {
		GMApplication app = AlarmsListTest.app();
		// Cleared first so that only a service started by this delivery is seen.
		shadowOf(app).clearStartedServices();
		if (intent.getData() == null) {
			app.sendBroadcast(intent);
			shadowOf(Looper.getMainLooper()).idle();
		} else {
			// Robolectric drops the manifest's package: data filter, so hand it on as the system does.
			new BootCompletedIntentReceiver().onReceive(app, intent);
		}
		Intent started = shadowOf(app).getNextStartedService();
		return started != null && started.getComponent().getClassName().equals(GMService.class.getName());
	}

	@Test
	public void bootAndOwnUpdateStartTheServiceWhenEnabled() {
		assertTrue(startsServiceOn(new Intent(Intent.ACTION_BOOT_COMPLETED)));
		assertTrue(startsServiceOn(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.taldaria.goodmorning"))));
		assertFalse(startsServiceOn(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:org.example.other"))));
		settings.setEnabled(false);
		// Once the test's alarm is disabled, boot starts no service.
		assertFalse(startsServiceOn(new Intent(Intent.ACTION_BOOT_COMPLETED)));
	}

	@Test
	public void theServiceSchedulesAndShowsTheNextAlarm() {
		Robolectric.buildService(GMService.class).create();
		NotificationManager nm = (NotificationManager) AlarmsListTest.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(GoodMorningTest.scheduled());
		assertTrue(shadowOf(nm).getNotification(6).tickerText.toString().startsWith("Next alarm: "));
	}

	@Test
	public void phraseProviderAnswersAnOrderedBroadcast() {
		// A one-slot array lets the anonymous receiver pass the result extras out, since a
		// captured local must be effectively final.
		final Bundle[] result = new Bundle[1];
		Intent intent = new Intent().setComponent(new ComponentName(AlarmsListTest.app(), PhraseProvider.class));
		AlarmsListTest.app().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				result[0] = getResultExtras(false);
			}
		}, null, 0, null, null);
		// Runs the queued ordered broadcast: PhraseProvider first, then the final receiver, which
		// reads the extras it left.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Returns a preset phrase", result[0].getString("PhraseProvider"));
	}
}
