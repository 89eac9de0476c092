/*
 * Global preferences screen. It loads settings from the globalprefs XML, opens the Voices screen
 * when the "voices" entry is tapped, and listens for preference changes only while in the
 * foreground. A change to persistentNotification reschedules the next alarm, which also shows or
 * hides the next-alarm notification.
 */
package com.taldaria.goodmorning;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class GlobalPrefs extends PreferenceActivity  implements SharedPreferences.OnSharedPreferenceChangeListener {
  private GMApplication application;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    application = (GMApplication) getApplication();
    addPreferencesFromResource(R.xml.globalprefs);
    
    Preference voicesPref = findPreference("voices");
    voicesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      
      @Override
      public boolean onPreferenceClick(Preference preference) {
        Intent getVoicesIntent = new Intent(getBaseContext(), Voices.class);
        startActivity(getVoicesIntent);
        // Returning false leaves the click to normal preference handling after the Voices screen
        // is started.
        return false;
      }
    });
  }
  
  @Override
  protected void onResume() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Registration happens in onResume and removal in onPause, so changes are heard only while
    // this screen is visible.
    prefs.registerOnSharedPreferenceChangeListener(this);
    super.onResume();
  }
  
  @Override
  protected void onPause() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.unregisterOnSharedPreferenceChangeListener(this);
    super.onPause();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    GoodMorning.v("sharedPrefChanged: " + key + " to: " + sharedPreferences.getAll().get(key));
    if ("persistentNotification".equals(key)) {
      application.scheduleNextAlarm();
    }
  }
}
