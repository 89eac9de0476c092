/*
 * Builds the spoken summary of today's calendar appointments and lists the device's calendars.
 * getScript takes calendar ids from getCalendars, drops those whose display name is in the
 * settings' disabled list, and queries each calendar's event instances between local midnight
 * today and local midnight tomorrow. It keeps all-day events only when they fall on today, sorts
 * all-day events ahead of timed ones, and joins them into one sentence. Devices below Ice Cream
 * Sandwich use the older provider URI and column names.
 */
package com.taldaria.goodmorning;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CalendarFetcher {
  private boolean twentyFourHourFormat, legacyCalendar = (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH);
  /**
   * Ordering puts every all-day event before every timed event, and orders by begin within each
   * group; for example, an all-day "Holiday", then "Gym" at 7:00, then "Meeting" at 9:30.
   */
  public class Event implements Comparable<Event> {
    String title;
    Date begin, end;
    Boolean allDay;
    
    public Event(String title, Date b, Date e, Boolean allDay) {
      this.title = title; this.begin = b; this.end = e; this.allDay = allDay;
    }
    
    /**
     * All-day events are spoken without a time; timed events add the begin time, rendered by
     * AlarmSpeaker in 12- or 24-hour form.
     */
    public String toString(boolean twentyFourHourFormat) {
      return allDay ? title + " all day" : title + " at " + AlarmSpeaker.speakableTime(begin, twentyFourHourFormat, res);
    }

    @Override
    public int compareTo(Event o) {
      return allDay.equals(o.allDay) ? begin.compareTo(o.begin) : (allDay ? -1 : 1);
    }
  }
  
  private ContentResolver contentResolver;
  private Resources res;
  private AlarmSettings settings;

  public CalendarFetcher(ContentResolver cr, AlarmSettings settings, Resources res) {
    this.contentResolver = cr;
    this.twentyFourHourFormat = settings.isTwentyFourHourClock();
    this.settings = settings;
    this.res = res;
  }
  
  /**
   * Returns the same calendar day at 00:00:00.000 in the default time zone; this is the day
   * boundary that the instance queries use.
   */
  private Date getMidnight(Date d) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(d);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime();
  }

  /**
   * The disabled list holds display names, not ids, so every calendar sharing a disabled name is
   * excluded; with an empty disabled list, every id returned by getCalendars is kept.
   */
  private String[] getSelectedCalendarIds() {
    Map<String, String> calMap = getCalendars();
    Vector<String> ids = new Vector<String>();
    List<String> disableds = Arrays.asList(settings.getDisabledCalendars());
    for (String key : calMap.keySet()) {
      if (!disableds.contains(calMap.get(key))) {
        ids.add(key);
      }
    }
    return ids.toArray(new String[0]);
  }
  
  /**
   * Column indexes 0 to 3 below follow the projection order title, begin, end, allDay set in both
   * cursor builders.
   */
  public String getScript() {
    String title;
    Vector<Event> events = new Vector<Event>();
    Cursor eventCursor;
    Date begin, end, startToday = getMidnight(getToday()), startTomorrow = getMidnight(getTomorrow());
    Boolean allDay;
    
    GoodMorning.v("startToday: " + startToday);
    GoodMorning.v("startTomorrow: " + startTomorrow);
    
    for (String id : getSelectedCalendarIds()) {
      eventCursor = getEventCursor(id, startToday, startTomorrow);       
      while (eventCursor.moveToNext()) {
        title = eventCursor.getString(0);

        begin = new Date(eventCursor.getLong(1));
        end = new Date(eventCursor.getLong(2));
        
        // Any allDay value other than the string "0" counts as all day.
        allDay = !eventCursor.getString(3).equals("0");
        
        if (allDay) {
          // Convert to local time.
          begin = addMinutes(begin, begin.getTimezoneOffset());
          // getTimezoneOffset is in minutes, positive west of UTC: at UTC-5 it is 300, so an
          // all-day begin of 00:00 UTC becomes 05:00 UTC, which is local midnight and can then
          // equal startToday.
          end = addMinutes(end, end.getTimezoneOffset());
        }
        
        /*
         * Begin and End are GMT, not local time. If this is an all day event,
         * convert them to local time. If they're the same date we accept the event.
         * 
         * If they're not all day, add it.
         * 
         */
        if (!allDay || (startToday.equals(begin))) {
          events.add(new Event(title, begin, end, allDay));
        }
        
        GoodMorning.v("Title: " + title + " Begin: " + begin + " End: " + end + " All Day: " + allDay);

      }
      eventCursor.close();
    }
    StringBuilder sb = new StringBuilder();
    if (!events.isEmpty()) {
      // With three events A, B and C the result reads: the intro string, then A, the "then"
      // string, B, the "then" string, C, a period and a newline; the loop stops one short so the
      // last event has no trailing separator.
      Collections.sort(events);
      sb.append(res.getString(R.string.today_you_have) + " ");
      for (int i = 0, len = events.size(); i < (len - 1); i++) {
        sb.append(events.get(i).toString(twentyFourHourFormat) + ", " + res.getString(R.string.then) + " ");
      }
      sb.append(events.get(events.size() - 1).toString(twentyFourHourFormat));
      sb.append(".\n");
    } else {
      sb.append(res.getString(R.string.you_have_no_appointments_today) + "\n");
    }
      
    
    return sb.toString();
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private Cursor getEventCursor(String _id, Date startToday, Date startTomorrow) {
    Cursor eventCursor;
    
    if (legacyCalendar) {
      eventCursor = getLegacyEventCursor(_id, startToday, startTomorrow);
    } else {
      // The instances URI takes the start and end of the range as two path segments in
      // milliseconds; the end is one millisecond before tomorrow's midnight so that tomorrow's
      // instances are left out.
      Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
      ContentUris.appendId(builder, startToday.getTime());
      ContentUris.appendId(builder, startTomorrow.getTime() - 1);
      eventCursor = contentResolver.query(
          builder.build(), 
          new String[] { "title", "begin", "end", "allDay"} , "calendar_id=" + _id,
          null, "startDay ASC, startMinute ASC"); 
    }
    return eventCursor;
  }

  private Cursor getLegacyEventCursor(String _id, Date startToday,
      Date startTomorrow) {
    // Same range query as the newer API, but on the provider authority chosen by
    // getContentProvider and with the older calendar id column name.
    Uri.Builder builder = Uri.parse("content://" + getContentProvider() + "/instances/when").buildUpon();
    ContentUris.appendId(builder, startToday.getTime());
    ContentUris.appendId(builder, startTomorrow.getTime() - 1);
    Cursor eventCursor = contentResolver.query(
        builder.build(), 
        new String[] { "title", "begin", "end", "allDay"} , "Calendars._id=" + _id,
        null, "startDay ASC, startMinute ASC");
    return eventCursor;
  }

  private Date addMinutes(Date date, int minutes) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    cal.add(Calendar.MINUTE, minutes);
    return cal.getTime();
  }

  private Date getTomorrow() {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DAY_OF_YEAR, 1);
    return c.getTime();
  }
  
  private Date getToday() {
    return new Date();
  }
  
  /**
   * Below Froyo the provider authority is "calendar"; from Froyo on it is "com.android.calendar".
   */
  private String getContentProvider() {
    String contentProvider = "calendar";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      contentProvider = "com.android.calendar";
    }
    return contentProvider;
  }

  @SuppressWarnings("deprecation")
  public Map<String, String> getCalendars() {
    Cursor cursor = null;
    
    if (legacyCalendar) {
      cursor = contentResolver.query(Uri.parse("content://" + getContentProvider() + "/calendars"), new String[] { "_id", "displayName" }, null, null, null);
    } else {
      cursor = contentResolver.query(Uri.parse("content://" + getContentProvider() + "/calendars"), new String[] { "_id", "calendar_displayName" }, null, null, null);
    }
    Map<String, String> calendars = new HashMap<String, String>();
    if (cursor != null) {
      while (cursor.moveToNext()) {
        final String _id = cursor.getString(0);
        final String displayName = cursor.getString(1);

        calendars.put(_id, displayName);
      }
      cursor.close();
    }
    return calendars;
  }

  public String[] getCalendarNames() {
    // Names come from a HashMap, so their order is not fixed, and two calendars with the same
    // display name both appear.
    return getCalendars().values().toArray(new String[0]);
  }
}
