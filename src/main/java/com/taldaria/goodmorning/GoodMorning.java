/*
 * Edit screen for one alarm. In onCreate it takes the alarm's AlarmSettings from the application
 * using the launching intent, wires listeners to the widgets and starts a text-to-speech data
 * check. onResume copies the stored values into the time picker, toggle, day checkboxes and text
 * field while the resuming flag is set, so listeners triggered by those programmatic changes do
 * not write back. User edits are committed to the same settings object and followed by
 * app.scheduleNextAlarm. Text and time edits are delayed by a 3-second debounce on a shared
 * Handler, and onPause saves everything.
 */
package com.taldaria.goodmorning;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.nullwire.trace.ExceptionHandler;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GoodMorning extends Activity {

	static final String PREFS_NAME = "goodmorning";
	/**
	 * Request codes that onActivityResult uses to tell results apart.
	 */
	private static final int TTS_CHECK_CODE = 1;
	private static final int SONG_CHOOSER_CODE = 2;
	protected static final String TOSAY = "tosay";
	protected static final String NAME = "name";

	static final String TAG = "GoodMorning";

	private EditText customText;
	private ToggleButton toggle;
	private TimePicker timePicker;
	private Map<String, CheckBox> dayCheckBoxes;
	/**
	 * Intent extra key; the test button puts true under it on the intent that starts AlarmSpeaker.
	 */
	public static final String TESTING = "com.taldaria.goodmorning.testing";
	/**
	 * True only while onResume is loading stored values into the widgets; the toggle, time
	 * listener and saveAlarmDays check it so the load is not saved back half-finished.
	 */
	private boolean resuming = false;
	private View.OnClickListener alarmSelectorListener;
	private GMApplication app;
	private AlarmSettings settings;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		v("oncreate");
		// Registered before the rest of setup, so exceptions raised later in onCreate are also
		// covered.
		ExceptionHandler.register(this, "http://crashreports.example/server.php");

		this.app = (GMApplication) this.getApplication();
		// Every save in this activity writes to this one settings object and commits it.
		this.settings = this.app.getSettings(this.getIntent());
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		// The outcome arrives in onActivityResult under TTS_CHECK_CODE.
		ensureTextToSpeech();

		alarmSelectorListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAlarmsList();
			}
		};

		Button alarmSelectorButton = (Button)findViewById(R.id.selectAlarm);
		LinearLayout topBar = (LinearLayout)findViewById(R.id.topBar);
		topBar.setOnClickListener(alarmSelectorListener);
		alarmSelectorButton.setOnClickListener(alarmSelectorListener);

		Button prefsButton = (Button)findViewById(R.id.prefsButton);
		prefsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves now because a pending debounced text save may not have run before the
				// preferences screen opens; that screen gets the alarm through the "id" extra.
				saveCustomText();
				Intent settingsActivity = new Intent(getBaseContext(),
						AlarmPrefScreen.class);
				Bundle extras = new Bundle();
				extras.putInt("id", GoodMorning.this.settings.identifier);
				settingsActivity.putExtras(extras);
				startActivity(settingsActivity);
			}
		});
		
		toggle = (ToggleButton)findViewById(R.id.setToggle);
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// onResume's toggle.setChecked fires this listener, and the flag keeps that from
				// saving and rescheduling.
				if (!resuming) {
					saveCustomText();
					setAlarmEnabled(isChecked);
				}
			}
		});

		Button testButton = (Button) findViewById(R.id.testButton);
		testButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent testAlarmIntent = new Intent(getBaseContext(),
						AlarmSpeaker.class);
				testAlarmIntent.putExtra(TESTING, true);
				Bundle extras = new Bundle();
				extras.putInt("id", GoodMorning.this.settings.identifier);
				testAlarmIntent.putExtras(extras);
				// Text and time are committed before the speaker starts, so the test uses what is
				// on screen rather than the last saved values.
				saveCustomText();
				stashAlarmTime();
				startActivity(testAlarmIntent);
			}
		});

		// Created on the UI thread, so the debounced runnables below run there and can touch the
		// widgets.
		final Handler handler = new Handler();
		customText = (EditText) this.findViewById(R.id.customText);

		final Runnable saveTextRunnable = new Runnable() {

			@Override
			public void run() {
				saveCustomText();
			}
		};

		customText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			};

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			};

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each keystroke cancels the pending save and reposts it, so saving happens once 3
				// s after typing stops; keys at 0, 1 and 2 s give a single save at 5 s.
				handler.removeCallbacks(saveTextRunnable);
				handler.postDelayed(saveTextRunnable, 3000);
			};
		});

		timePicker = (TimePicker) findViewById(R.id.timePicker);
		final Runnable timeChangedRunnable = new Runnable() {

			@Override
			public void run() {
				// Enabled alarms get the new time stored and rescheduled; for a disabled alarm the
				// picker value is stored only by onPause or the test button.
				if (settings.isEnabled()) {
					stashAlarmTime();
					setAlarmEnabled(true);
				}
			}
		};
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// setCurrentHour and setCurrentMinute in onResume fire this listener, so the
				// debounce is not started then.
				if (!resuming) {
					handler.removeCallbacks(timeChangedRunnable);
					handler.postDelayed(timeChangedRunnable, 3000);
				}

			}
		});

		// Needs the layout from setContentView, because it looks up the checkboxes by id.
		dayCheckBoxes = createDaysCheckBoxMap();

	}

	protected void showAlarmsList() {
		Intent alarmsListIntent = new Intent(getBaseContext(),
				AlarmsListActivity.class);
		// With CLEAR_TOP, an alarms list already in the task is brought forward and the activities
		// above it are closed.
		alarmsListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(alarmsListIntent);
	}

	/**
	 * Forces the music-stream flag on for two specific device models, and commits only when it was
	 * off; it runs in onResume before the volume stream is chosen, so that choice sees the flag.
	 */
	private void droidXAudioStreamHack() {
		if (Build.MODEL.equalsIgnoreCase("droidx")
				|| Build.MODEL.equalsIgnoreCase("droid2")) {
			if (!settings.useMusicStream()) {
				settings.setUseMusicStream(true);
				settings.commit();
			}
		}

	}

	/**
	 * The keys passed to the settings are the English weekday names, the keys AlarmSettings, the
	 * alarms list and the scheduler read, whatever the default locale.
	 */
	private Map<String, CheckBox> createDaysCheckBoxMap() {
		Map<String, CheckBox> retme = new HashMap<String, CheckBox>();
		DateFormatSymbols symbols = new DateFormatSymbols(Locale.US);

		String[] localeDays = symbols.getWeekdays();
		// The weekday array is indexed by the 1-based Calendar constants (index 0 is unused), and
		// this reorders it Sunday to Saturday to match cbIds position for position.
		String[] days = new String[] { localeDays[Calendar.SUNDAY],
				localeDays[Calendar.MONDAY], localeDays[Calendar.TUESDAY],
				localeDays[Calendar.WEDNESDAY], localeDays[Calendar.THURSDAY],
				localeDays[Calendar.FRIDAY], localeDays[Calendar.SATURDAY] };
		int[] cbIds = new int[] { R.id.cbSunday, R.id.cbMonday, R.id.cbTuesday,
				R.id.cbWednesday, R.id.cbThursday, R.id.cbFriday,
				R.id.cbSaturday };
		for (int i = 0; i < 7; i++) {
			CheckBox cb = (CheckBox) findViewById(cbIds[i]);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Any single box change rewrites all seven days. During onResume,
					// saveAlarmDays does nothing, but scheduleNextAlarm still runs.
					saveAlarmDays();
					app.scheduleNextAlarm();
				}
			});
			retme.put(days[i], cb);

		}

		return retme;
	}

	@Override
	protected void onPause() {
		v("gm onpause");
		// Persists every widget, then setAlarmEnabled commits the flag last and reschedules using
		// the time and days just saved.
		saveCustomText();
		stashAlarmTime();
		saveAlarmDays();
		setAlarmEnabled(toggle.isChecked());
		super.onPause();
	}

	private void saveAlarmDays() {
		// restoreAlarmDays checks boxes one at a time, and each change fires this; saving mid-load
		// would store a mix of old and new days.
		if (!resuming) {
			v("savealarmdays");
			for (HashMap.Entry<String, CheckBox> e : dayCheckBoxes.entrySet()) {
				this.settings.setShouldPlayOnDay(e.getKey(), e.getValue()
						.isChecked());
			}
			// One commit after all seven days are set.
			this.settings.commit();
		}
	}

	private void restoreAlarmDays() {
		v("restorealarmdays");
		for (HashMap.Entry<String, CheckBox> e : dayCheckBoxes.entrySet()) {
			e.getValue().setChecked(
					this.settings.getShouldPlayOnDay(e.getKey()));
		}
	}

	@Override
	public void onResume() {
		v("GM onResume");
		resuming = true;
		v("using settings: " + this.settings);
		droidXAudioStreamHack();

		timePicker.setIs24HourView(this.settings.isTwentyFourHourClock());
		timePicker.setCurrentHour(this.settings.getHour());
		timePicker.setCurrentMinute(this.settings.getMinute());
		v("set timePicker to " + timePicker.getCurrentHour() + ":"
				+ timePicker.getCurrentMinute());
		boolean enabled = this.settings.isEnabled();
		toggle.setChecked(enabled);
		restoreAlarmDays();
		// setText also fires the text watcher, which does not check resuming, so a save of the
		// restored text is posted for 3 s later.
		customText.setText(this.settings.getCustomText());
		resuming = false;
		v("set enabled to " + enabled);
		// Volume keys on this screen adjust whichever stream the alarm is configured to play on.
		if (this.settings.useMusicStream()) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		} else {
			setVolumeControlStream(AudioManager.STREAM_ALARM);
		}
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.editscreenmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the two handled items; other items defer to the superclass result.
		boolean retme = true;
		switch (item.getItemId()) {
		case R.id.alarmslist:
			showAlarmsList();
			break;
		case R.id.globalsettings:
			openGlobalSettings();
			break;
		default:
			retme = super.onOptionsItemSelected(item);
		}

		return retme;
	}

	private void openGlobalSettings() {
		Intent alarmsListIntent = new Intent(getBaseContext(),
				GlobalPrefs.class);
		alarmsListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(alarmsListIntent);
		
	}

	protected void saveCustomText() {
		v("saveCustomText to settings: "+this.settings);
		// Stores the whole field as it is now and commits at once; the 3-second debounce,
		// prefsButton, the test button and onPause all call this.
		this.settings.setCustomText(customText.getText().toString());
		v("saved string: "+customText.getText().toString());
		this.settings.commit();
	}

	private void ensureTextToSpeech() {
		v("ensureTextToSpeech");
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkIntent, TTS_CHECK_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		v("onActivityResult req: " + requestCode + " res: " + resultCode);
		if (requestCode == TTS_CHECK_CODE) {
			// When voice data is missing or the check fails, the platform's installer activity is
			// opened; its outcome is not awaited.
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				v("check voice data pass");
			} else {
				Intent installIntent = new Intent();
				installIntent
						.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
		}
		if (requestCode == SONG_CHOOSER_CODE) {
			v("got song: " + data.getAction());

		}
	}

	/**
	 * Logging helpers; each message carries a "GoodMorning: " prefix under TAG.
	 */
	static void v(String message) {
		Log.v(TAG, "GoodMorning: " + message);
	}

	static void w(String message) {
		Log.v(TAG, "GoodMorning: " + message);
	}

	static void e(Exception e) {
		Log.e(TAG, "GoodMorning: EXCEPTION", e);
	}

	/**
	 * The enabled flag is committed before scheduling, so the scheduler reads the new state.
	 */
	private void setAlarmEnabled(boolean enabled) {
		v("setAlarmEnabled: " + enabled);
		this.settings.setEnabled(enabled);
		this.settings.commit();

		app.scheduleNextAlarm();
	}

	private void stashAlarmTime() {
		v("stashAlarmTime");
		// Clearing focus takes in a value still being typed into the picker's fields before hour
		// and minute are read.
		timePicker.clearFocus();
		stashAlarmTime(timePicker.getCurrentHour(),
				timePicker.getCurrentMinute());

	}

	private void stashAlarmTime(int hourOfDay, int minute) {
		this.settings.setHour(hourOfDay);
		this.settings.setMinute(minute);
		this.settings.commit();
		// A toast appears only when the alarm is enabled and getNextAlarmTime returns a time; a
		// null result shows nothing.
		Calendar nextAlarmTime = this.settings.getNextAlarmTime();
		if (this.settings.isEnabled() && nextAlarmTime != null) {
			String text = getString(R.string.alarm_set_for)
					+ " "
					+ app.formatTime(nextAlarmTime, false);
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
			toast.show();
		}

	}

}
