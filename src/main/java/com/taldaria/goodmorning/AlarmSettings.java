package com.taldaria.goodmorning;

import android.content.SharedPreferences;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One instance per alarm. Edits go through a single editor and stay buffered until commit(),
 * except in setters that commit themselves.
 */
public class AlarmSettings {
	/*
	 * Utility class for managing a set of alarm settings which are backed by shared preferences.
	 * 
	 */

	public static final String DEFAULTFEED = "http://rss.cnn.com/rss/cnn_topstories.rss";
	//day names in English, matching the keys the days are stored under
	private static final String[] DAYNAMES = new DateFormatSymbols(Locale.US).getWeekdays();
	public int identifier;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * Keys copied by copyInto and removed by delete; a new per-alarm setting must be listed here
	 * to be included in both.
	 */
	private final String[] SETTINGSTRINGS = {"customtext","typeOfAudio","song","alarm","zipCode",
			"rssFeedUrl","tempScale","speechDelay","snoozeDelay","sayWeather","sayCalendar","sayRssFeed",
			"sayGreeting","sayDateTime","enabled","hour","minute","gentleWake","mathRequired","disabledCalendars",
			"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday","Friday",	"Saturday"};
	
	public AlarmSettings(int identifier, SharedPreferences prefs) {
		this.identifier = identifier;
		this.prefs = prefs;
		this.editor = prefs.edit();
	}
		
	public String toString() {
		return "Alarm " + this.identifier;
	}
	
	//utility function to distinguish the settings for each alarm when stored
	//in the preferences file
	public String fixKey(CharSequence key) {
		if (this.identifier == 0) {
			//the first alarm keeps the plain keys
			return key.toString();
		//global settings are shared by all alarms
		} else if ("useMusicStream".equals(key)) {
			return key.toString();
		} else if ("persistentNotification".equals(key)) {
			return key.toString();
		} else if ("twentyFourHourClock".equals(key)) {
			return key.toString();
		} else {
			// For example, "song" for alarm 3 is stored as "song_3".
			return key.toString() + "_" + this.identifier;
		}
	}
	
	//shared preference manipulation helper functions
	private String getString(String key, String def) {
		return this.prefs.getString(this.fixKey(key), def);
	}
	private boolean getBoolean(String key, boolean def) {
		return this.prefs.getBoolean(this.fixKey(key), def);
	}
	private void putBoolean(String key, boolean val) {
		this.editor.putBoolean(this.fixKey(key), val);
	}
	public void commit() {
		this.editor.commit();
	}
	private int getInt(String key, int def) {
		return this.prefs.getInt(this.fixKey(key), def);
	}
	private void putString(String key, String val) {
		this.editor.putString(this.fixKey(key), val);
	}
	private void putInt(String key, int val) {
		this.editor.putInt(this.fixKey(key), val);
	}
	
	public boolean useMusicStream() {
		 // Read without fixKey, so one value is shared by all alarms.
		 return this.prefs.getBoolean("useMusicStream", false);
	}
	public void setUseMusicStream(boolean useMusicStream) {
		 this.editor.putBoolean("useMusicStream", useMusicStream);
	}
	
	//getters
	public CharSequence getCustomText() {
		return this.getString("customtext","");
	}
	public String getTypeOfAudio() {
		return this.getString("typeOfAudio","Song");
	}
	public String getSong() {
		return this.getString("song",null);
	}
	public String getAlarm() {
		return this.getString("alarm",null);
	}
	public String getZipCode() {
		return this.getString("zipCode", "");
	}	
	public String getRssUrl() {
		return this.getString("rssFeedUrl", AlarmSettings.DEFAULTFEED);
	}
	public String getTempScale() {
		return this.getString("tempScale", "fahrenheit");
	}
	public String getSpeechDelay() {
		return this.getString("speechDelay", "5");
	}
	public String getSnoozeDelay() {
		return this.getString("snoozeDelay", "9");
	}
	public boolean sayWeather() {
		return this.getBoolean("sayWeather", false);
	}
	public boolean sayCalendar() {
		return this.getBoolean("sayCalendar", false);
	}
	public boolean sayRssFeed() {
		return this.getBoolean("sayRssFeed", false);
	}
	/**
	 * todayName must be the English weekday name, because the day settings are stored under those
	 * names.
	 */
	public boolean getShouldPlayOnDay(String todayName) {
		//default to everyday
		return this.getBoolean(todayName, true);
	}	
	public boolean sayGreeting() {
		return this.getBoolean("sayGreeting", false);
	}
	public boolean sayDateTime() {
		return this.getBoolean("sayDateTime",true);
	}
	public boolean isEnabled() {
		return this.getBoolean("enabled", true);
	}
	public Boolean isTwentyFourHourClock() {
		// Also read from the shared key rather than a per-alarm one.
		return this.prefs.getBoolean("twentyFourHourClock", false);
	}
	public int getHour() {
		return this.getInt("hour",7);
	}
	public int getMinute() {
		return this.getInt("minute",0);
	}
	
	//setters
	public void setEnabled(boolean enabled) {
		// Unlike the other setters, this one commits at once.
		this.putBoolean("enabled", enabled);
		this.commit();
	}
	
	public void setShouldPlayOnDay(String key, boolean shouldPlay) {
		this.putBoolean(key, shouldPlay);
	}
	public void setCustomText(String text) {
		this.putString("customtext", text);
	}
	public void setSong(String song) {
		this.putString("song", song);
	}
	public void setHour(int hour) {
		this.putInt("hour", hour);
	}
	public void setMinute(int minute) {
		this.putInt("minute", minute);
	}
	
	public int getGentleWake() {
		int wake = 0;
		// Stored as a string; anything non-numeric reads as 0.
		try { wake = Integer.parseInt(this.getString("gentleWake","0")); }
		catch (NumberFormatException e) {}
		return wake;
	}
	public void setGentleWake(int gentleWake) {
		// Written as a string so it matches how getGentleWake reads it.
		this.putString("gentleWake", ""+gentleWake);
	}

	public boolean isMathRequired() {
		return this.getBoolean("mathRequired",false);
	}
	
	public void setMathRequired(boolean required) {
		this.putBoolean("mathRequired", required);
	}
	
	public void delete() {
		for (String key : SETTINGSTRINGS) {
			this.editor.remove(this.fixKey(key));
		}
		this.editor.commit();
	}
	
	public Calendar getNextAlarmTime() {
		//calculate and set the hour and minute for the alarm
		Calendar alarmCal = Calendar.getInstance();
	    //we need a scratch Date for comparing date time minutes, etc
	    Date now = alarmCal.getTime();
	    //set the alarm calendar to have the time of the alarm
		alarmCal.set(Calendar.HOUR_OF_DAY, this.getHour());
		alarmCal.set(Calendar.MINUTE, this.getMinute());
		// Seconds and milliseconds are zeroed so the alarm lands exactly on its minute.
		alarmCal.set(Calendar.SECOND, 0);
		alarmCal.set(Calendar.MILLISECOND, 0);
		
		//if the alarmCal is still less than now, we advance the day by one
		if (alarmCal.getTime().before(now)) {
			// For example, an alarm at 07:00 checked at 08:15, or at 07:00:30, moves to 07:00
			// tomorrow.
			alarmCal.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		//but now we test against the days of the week to make sure we set it on the next
		//next applicable day of the week
		for (int i=0; i<7; i++) {
			// Seven tries reach every weekday once. Starting on a Tuesday with only Sunday
			// enabled, it advances five days.
			if (this.shouldPlayOnDay(alarmCal)) {
				return alarmCal;
			} else {
				alarmCal.add(Calendar.DAY_OF_YEAR, 1);
			}
		}
		//no day of the week is enabled for this alarm
		return null;
	}
	
	private boolean shouldPlayOnDay(Calendar cal) {
		// getWeekdays is indexed from Calendar.SUNDAY (1) to SATURDAY (7) with element 0 empty, so
		// DAY_OF_WEEK indexes it directly.
		String todayName = DAYNAMES[cal.get(Calendar.DAY_OF_WEEK)];
		return this.getShouldPlayOnDay(todayName);
	}
	
	public Calendar getAlarmTime() {
		//set the hour in a just a fresh calendar
		Calendar alarmCal = Calendar.getInstance();
		//set the alarm calendar to have the time of the alarm
		alarmCal.set(Calendar.HOUR_OF_DAY, this.getHour());
		alarmCal.set(Calendar.MINUTE, this.getMinute());
		alarmCal.set(Calendar.SECOND, 0);
		alarmCal.set(Calendar.MILLISECOND, 0);
		// Unlike getNextAlarmTime, the date is always today and may already be past.
		return alarmCal;
	}

	
	//copies this alarm's settings to the keys of another alarm
	public AlarmSettings copyInto(AlarmSettings newAlarm) {
		Map<String, ?> map = this.prefs.getAll();
		Object val;
		for (String setting : SETTINGSTRINGS) {
			// Keys that are missing or hold other value types are skipped, so the target keeps
			// whatever it had.
			val = map.get(this.fixKey(setting));
			if (val instanceof String) {
				editor.putString(newAlarm.fixKey(setting), (String)val);
			} else if (val instanceof Boolean) {
				editor.putBoolean(newAlarm.fixKey(setting), (Boolean)val);
			} else if (val instanceof Integer) {
				editor.putInt(newAlarm.fixKey(setting), (Integer)val);
			}
		}
		// Writes go through this alarm's editor and are committed here, together with any edits
		// this alarm had buffered.
		editor.commit();
		return newAlarm;
	}

	//joins the strings, separated by the delimiter
	static String join(String[] strings, String delimiter) {
		StringBuilder builder = new StringBuilder();
		List<String> list = Arrays.asList(strings);
		Iterator<String> iter = list.iterator();
		while (iter.hasNext()) {
			builder.append(iter.next());
			// The delimiter goes only between items: {"a","b"} gives "a|b", and an empty array
			// gives "".
			if (!iter.hasNext()) {
				break;
			}
			builder.append(delimiter);
		}
		return builder.toString();
	}
	
	//this returns the calendars that are excluded, in a list of strings
	public String[] getDisabledCalendars() {
		String dcs = getString("disabledCalendars","");
		GoodMorning.v(dcs);
		// The pipe is escaped because split takes a regex. An empty stored value yields a
		// one-element array holding "", not an empty array.
		String[] split = dcs.split("\\|");
		return split;
	}
	
	public void setDisabledCalendars(String[] disabledCalendars) {
		String dcstr = join(disabledCalendars, "|");
		GoodMorning.v(dcstr);
		putString("disabledCalendars", dcstr);
		commit();
	}

}
