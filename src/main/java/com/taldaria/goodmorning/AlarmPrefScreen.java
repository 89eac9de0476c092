/*
 * Edits one alarm's settings through a preference screen loaded from a resource. onCreate picks
 * the AlarmSettings named by the launching intent and wires click handlers that open the song
 * chooser, the global settings and the calendar picker. It then renames every top-level preference
 * to that alarm's storage key, so edits persist per alarm. onResume guards the paid-only
 * preferences, and onActivityResult stores the song the chooser returns.
 */
package com.taldaria.goodmorning;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.Map;

public class AlarmPrefScreen extends PreferenceActivity {

	/**
	 * Plain keys of the paid-only preferences; disableProPrefs passes each through fixKey before
	 * looking it up, because the widgets have been renamed by then.
	 */
	public static final String[] PROPREFS = new String[] {"sayCalendar","mathRequired"}; 
	protected static final CharSequence ONLY_AVAILABLE_PAID = "This feature is only available in the Pro version.";
	protected static final int SONGCHOOSER = 0;
	private Preference songPref;
	private GMApplication application;
	private AlarmSettings settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		application = (GMApplication)getApplication();
		// The intent decides which alarm is being edited; every later key lookup depends on this
		// object's identifier.
		settings = application.getSettings(getIntent());
		
		addPreferencesFromResource(R.xml.gmprefs);
		// Found by its plain key; this and the other lookups below must happen before
		// bindPrefsToSettings renames the keys, except for alarm 0, whose keys stay plain.
		songPref = findPreference("song");
		GoodMorning.v("songPref: " + songPref);
		songPref.setSummary(settings.getSong());
		songPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent songChooserIntent = new Intent(getBaseContext(),SongChooser.class);
					// The chosen song comes back through onActivityResult under this request code.
					startActivityForResult(songChooserIntent,SONGCHOOSER);
					return false;
				}
			});
		
		Preference rssUrlPref = findPreference("rssFeedUrl");
		rssUrlPref.setSummary(settings.getRssUrl());
		rssUrlPref.setDefaultValue(settings.getRssUrl());
		rssUrlPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Keeps the shown summary in step with the URL as it is saved; returning true lets
				// the new value be stored.
				preference.setSummary((CharSequence)newValue);
				preference.setDefaultValue((CharSequence)newValue);
				return true;
			}
		});
		
		
		Preference globalPref = findPreference("globalsettings");
		globalPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent alarmsListIntent = new Intent(getBaseContext(),GlobalPrefs.class);
				alarmsListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(alarmsListIntent);
				return false;
			}
		});
		
		//"Calendar" preferences, disabled calendars
		Preference readCalendars = findPreference("readCalendars");
		readCalendars.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent calendarPickerIntent = new Intent(getBaseContext(),CalendarPicker.class);
				Bundle extras = new Bundle();
				// The picker receives the alarm identifier so it works on this alarm's disabled
				// calendars.
				extras.putInt("id", settings.identifier);
				calendarPickerIntent.putExtras(extras);
				startActivity(calendarPickerIntent);
				return false;
			}
		});
		
		bindPrefsToSettings();
		
	}

	/**
	 * Renames each direct child of the screen to its per-alarm key, for example "song" becomes
	 * "song_3" for alarm 3. It then copies any value already stored under that key into the widget
	 * according to the widget's type. Keys not yet stored leave the widget as it was loaded, and
	 * preferences nested deeper are not visited.
	 */
	private void bindPrefsToSettings() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		Map<String, ?> map = sharedPrefs.getAll();

		PreferenceScreen screen = this.getPreferenceScreen();
		for (int i=0; i<screen.getPreferenceCount(); i++) {
			Preference currPref = screen.getPreference(i);
			//change the key in the preference to be the prefixed key
			String newName = settings.fixKey(currPref.getKey());
			currPref.setKey(newName);
			GoodMorning.v(currPref.getKey() + " current value: " + map.get(currPref.getKey()));
			if (map.containsKey(newName)) {
				if (currPref instanceof CheckBoxPreference){
					((CheckBoxPreference)currPref).setChecked(sharedPrefs.getBoolean(newName, false));
				} else if (currPref instanceof EditTextPreference) {
					((EditTextPreference)currPref).setText(sharedPrefs.getString(newName, ""));
				} else if (currPref instanceof ListPreference) {
					((ListPreference)currPref).setValue(sharedPrefs.getString(newName, ""));
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		// Runs on every resume, so the change listeners are attached again each time the screen
		// returns to the front.
		if (!application.isProVersion()) {
			GoodMorning.v("disabling pro prefs");
			disableProPrefs();
		}
		super.onResume();
	}
	
	private void disableProPrefs() {
		final String msg = "This feature is available in the Pro version.  Want to open it up in the market?";
		final AlertDialog purchaseDialog = GMApplication.createPurchaseDialog(this,msg);
		for (String propref : PROPREFS) {
			Preference pref = findPreference(settings.fixKey(propref));
			if (pref != null) {
				pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){	
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
					       // Pro status is checked again at change time; returning false rejects
					       // the change, so the stored value stays as it was while the purchase
					       // dialog is shown.
					       application.checkProVersion();
					       boolean retval;
					       if (application.isProVersion()) {
					            // do operation
					        	retval = true;
					        } else {
					            // show purchase dialog
					        	purchaseDialog.show();
					        	retval = false;
					       }
					       return retval;
					}
				});
			}

		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null result intent leaves the song unchanged.
		if (data != null) {
			 if (requestCode == SONGCHOOSER) {
				// The chooser returns the song in the intent's action string; the commit is needed
				// because setSong only stages the value in the editor.
				songPref.setSummary(data.getAction());
				settings.setSong(data.getAction());
				settings.commit();
			 }
		}
	}

}
