/*
 * Screen that lets the user switch calendars on or off for the morning summary. Calendar names are
 * reloaded into a fresh adapter on every resume, seeded from the saved disabled list, and the
 * adapter's disabled set is written back on pause; onPause relies on onResume having created the
 * adapter.
 */
package com.taldaria.goodmorning;

import android.app.ListActivity;
import android.os.Bundle;

public class CalendarPicker extends ListActivity {
  private CalendarFetcher calendarFetcher;
  private AlarmSettings settings;
  private CalendarPickerListAdapter la;
  private GMApplication application;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    application = (GMApplication) getApplication();
    settings = application.getSettings(getIntent());
    calendarFetcher = new CalendarFetcher(getContentResolver(), settings, getResources());
    
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    String[] calendarNames = calendarFetcher.getCalendarNames();
    la = new CalendarPickerListAdapter(this, calendarNames, settings.getDisabledCalendars());
    setListAdapter(la);
  }

  @Override
  protected void onPause() {
    settings.setDisabledCalendars(la.getDisabledCalendars());
    super.onPause();
  }
}
