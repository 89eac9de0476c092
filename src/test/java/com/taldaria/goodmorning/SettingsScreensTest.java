/*
 * Robolectric tests of the settings screens: AlarmPrefScreen with its per-alarm keys and its Pro
 * refusal, SongChooser's folder browsing and result, GlobalPrefs' notification toggle and Voices
 * link, and the Voices list itself. Preferences are clicked through performClick so their
 * listeners run, and next reads back the activity a screen started. SongChooser is walked from the
 * file system root down to a temporary folder, so its rows come from real files.
 */
package com.taldaria.goodmorning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds the screen for the alarm whose id is in the intent's id extra.
	 */
	static AlarmPrefScreen prefScreen(int id) {
		Intent intent = new Intent().putExtra("id", id);
		return Robolectric.buildActivity(AlarmPrefScreen.class, intent).setup().get();
	}

	/** Clicks a preference as its row in the screen's list does. */
	static void click(PreferenceActivity activity, String key) {
		activity.findPreference(key).performClick(activity.getPreferenceScreen());
	}

	static String next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void alarmSettingsAreStoredUnderTheAlarmsOwnKeys() {
		MultiAlarmManager mam = AlarmsListTest.app().getMultiAlarmManager();
		mam.createNewAlarm();
		AlarmSettings second = mam.createNewAlarm();
		// Alarm 1's keys end in _1. The value is written before the screen opens, so the screen
		// shows it.
		AlarmsListTest.prefs().edit().putString("speechDelay_1", "12").commit();

		AlarmPrefScreen screen = prefScreen(1);
		EditTextPreference delay = (EditTextPreference) screen.findPreference("speechDelay_1");
		assertEquals("12", delay.getText());
		delay.setText("20");
		// The click stores the checkbox under sayWeather_1 only; the bare sayWeather key, which
		// belongs to alarm 0, stays unset.
		click(screen, "sayWeather_1");
		assertEquals("20", second.getSpeechDelay());
		assertTrue(second.sayWeather());
		assertFalse(AlarmsListTest.prefs().getBoolean("sayWeather", false));

		screen = prefScreen(0);
		((EditTextPreference) screen.findPreference("speechDelay")).setText("30");
		// Alarm 0's speechDelay key has no suffix, and writing it leaves alarm 1's value
		// unchanged.
		assertEquals("30", mam.getSettingsByIdentifier(0).getSpeechDelay());
		assertEquals("20", second.getSpeechDelay());
	}

	@Test
	public void proSettingsAreRefusedWithoutTheUnlocker() {
		AlarmPrefScreen screen = prefScreen(0);
		// Without an unlocker the click is refused: the box stays unticked, nothing is stored, and
		// a Pro dialog is shown.
		click(screen, "sayCalendar");
		assertFalse(((CheckBoxPreference) screen.findPreference("sayCalendar")).isChecked());
		assertFalse(AlarmsListTest.prefs().getBoolean("sayCalendar", false));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Pro version"));
	}

	@Test
	public void songPreferenceTakesTheChoosersResult() {
		AlarmPrefScreen screen = prefScreen(0);
		click(screen, "song");
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(SongChooser.class.getName(), chooser.getComponent().getClassName());
		// SongChooser hands back the chosen path as the result intent's action string.
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent("/music/wake.mp3"));
		assertEquals("/music/wake.mp3", AlarmsListTest.app().getMultiAlarmManager().getSettingsByIdentifier(0).getSong());
		// The preference's summary is updated to the chosen path.
		assertEquals("/music/wake.mp3", screen.findPreference("song").getSummary());
	}

	static List<String> rows(SongChooser chooser) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = chooser.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) rows.add((String) adapter.getItem(i));
		return rows;
	}

	static void open(SongChooser chooser, String name) {
		// Rows are matched by their exact text.
		int position = rows(chooser).indexOf(name);
		chooser.getListView().performItemClick(null, position, position);
	}

	/** Walks from "/" down to dir, as a user taps through the folders. */
	static SongChooser chooserIn(File dir) throws Exception {
		SongChooser chooser = Robolectric.setupActivity(SongChooser.class);
		// The leading slash is dropped before splitting, so a folder at /tmp/x is opened as tmp,
		// then x.
		for (String name : dir.getCanonicalPath().substring(1).split("/")) open(chooser, name);
		return chooser;
	}

	@Test
	public void songChooserListsFoldersAndMusicAndReturnsTheChoice() throws Exception {
		File dir = folder.getRoot();
		new File(dir, "b.ogg").createNewFile();
		new File(dir, "a.mp3").createNewFile();
		new File(dir, "notes.txt").createNewFile();
		new File(dir, "sub").mkdir();
		new File(dir, "sub/c.MP3").createNewFile();

		SongChooser chooser = chooserIn(dir);
		assertEquals(dir.getCanonicalPath(), ((TextView) chooser.findViewById(R.id.currDirText)).getText().toString());
		// The parent entry comes first, and notes.txt is not listed.
		assertEquals("[.., a.mp3, b.ogg, sub]", rows(chooser).toString());
		open(chooser, "sub");
		// Extension matching ignores case, so c.MP3 is listed.
		assertEquals("[.., c.MP3]", rows(chooser).toString());
		open(chooser, "c.MP3");
		assertTrue(chooser.isFinishing());
		assertEquals(new File(dir, "sub/c.MP3").getCanonicalPath(), shadowOf(chooser).getResultIntent().getAction());

		chooser = chooserIn(dir);
		chooser.findViewById(R.id.chooseDirectory).performClick();
		// chooseDirectory returns the folder being shown instead of a file.
		assertEquals(dir.getCanonicalPath(), shadowOf(chooser).getResultIntent().getAction());
	}

	@Test
	public void globalPrefsToggleTheNotificationAndOpenVoices() {
		AlarmsListTest.app().getMultiAlarmManager().createNewAlarm();
		GlobalPrefs prefs = Robolectric.setupActivity(GlobalPrefs.class);
		NotificationManager nm = (NotificationManager) prefs.getSystemService(Context.NOTIFICATION_SERVICE);
		AlarmsListTest.app().scheduleNextAlarm();
		// Scheduling posts notification 6, and each click on the preference removes it or brings
		// it back.
		assertNotNull(shadowOf(nm).getNotification(6));
		click(prefs, "persistentNotification");
		assertNull(shadowOf(nm).getNotification(6));
		click(prefs, "persistentNotification");
		assertNotNull(shadowOf(nm).getNotification(6));

		click(prefs, "voices");
		assertEquals(Voices.class.getName(), next(prefs));
	}

	@Test
	public void voicesListsTheRawVoicesAndOffersTheirDownload() {
		Voices voices = Robolectric.setupActivity(Voices.class);
		ListAdapter adapter = voices.getListAdapter();
		// Three voices are in the raw resource, and each row shows the voice's name.
		assertEquals(3, adapter.getCount());
		TextView name = (TextView) adapter.getView(0, null, voices.getListView()).findViewById(R.id.name);
		assertEquals("Anna - US English female voice", name.getText().toString());

		voices.getListView().performItemClick(null, 1, 1);
		// The positive button is the download, so the started intent views the second voice's
		// download URL.
		AlarmsListTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent view = shadowOf(voices).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost/voices/bert.apk", view.getDataString());
	}
}
