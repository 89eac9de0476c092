/*
 * Keeps the in-memory list of alarms rebuilt from shared preferences. It finds which alarm fires
 * next or is closest in time, and creates, copies and deletes alarms by integer identifier. New
 * identifiers are one above the largest one present.
 */
package com.taldaria.goodmorning;

import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MultiAlarmManager {
	SharedPreferences prefs;
	/**
	 * Order follows the preferences map's key iteration, which is unspecified, so index 0 is not
	 * necessarily the lowest identifier.
	 */
	Vector<AlarmSettings> alarmSettings;

	public MultiAlarmManager(SharedPreferences prefs) {
		this.prefs = prefs;

		this.alarmSettings = alarmSettingsFromPrefs();
	}

	private Vector<AlarmSettings> alarmSettingsFromPrefs() {
		Vector<AlarmSettings> retme = new Vector<AlarmSettings>();
		// select all preferences...

		Map<String, ?> allPrefs = prefs.getAll();
		for (String key : allPrefs.keySet()) {
			// Each key beginning with "enabled" marks one alarm. A bare "enabled" key is id 0.
			// Otherwise the character after the prefix is skipped and the rest is parsed, so a
			// suffix of one separator then "3" gives id 3. A non-numeric rest throws
			// NumberFormatException out of the constructor.
			if (key.startsWith("enabled")) {
				String strId = key.substring("enabled".length());
				int id = 0;
				if (!strId.equals("")) {
					id = Integer.parseInt(strId.substring(1));
				}
				AlarmSettings currSettings = new AlarmSettings(id, prefs);
				retme.add(currSettings);
			}
		}
		return retme;
	}

	/**
	 * Returns the enabled alarm with the smallest time until its next occurrence, skipping alarms
	 * whose next time is null; the earlier alarm in list order wins a tie, and null is returned
	 * when none qualify.
	 */
	public AlarmSettings getNextAlarm() {
		AlarmSettings closest = null;
		long closestDiff = Long.MAX_VALUE;
		for (AlarmSettings settings : alarmSettings) {

			// ignore disabled alarms
			if (!settings.isEnabled()) {
				continue;
			}

			Calendar now = Calendar.getInstance();
			Calendar nextAlarmTime = settings.getNextAlarmTime();
			if (nextAlarmTime == null) {
				continue;
			}
			long diff = nextAlarmTime.getTimeInMillis() - now.getTimeInMillis();
			if (diff < closestDiff) {
				closest = settings;
				closestDiff = diff;
			}

		}
		return closest;
	}

	public AlarmSettings createNewAlarm() {
		GoodMorning.v("creating new alarm...");
		// getLastIndex is -1 for an empty list, so the first alarm gets id 0; with ids 0 and 4
		// present, the new one gets 5.
		int lastIdx = getLastIndex();

		AlarmSettings newSettings = new AlarmSettings(lastIdx + 1, this.prefs);
		this.alarmSettings.add(newSettings);
		newSettings.setEnabled(true);
		return newSettings;
	}

	private int getLastIndex() {
		int max = -1;
		for (AlarmSettings settings : this.alarmSettings) {
			if (settings.identifier > max) {
				max = settings.identifier;
			}
		}
		return max;
	}

	public AlarmSettings getSettingsByIdentifier(int id) {
		GoodMorning.v("getSettingsByIdentifier(" + id + ")");
		for (AlarmSettings settings : this.alarmSettings) {
			if (settings.identifier == id) {
				return settings;
			}
		}
		return null;
	}

	public List<AlarmSettings> getAlarmSettings() {
		// Returns the live vector, not a copy, so callers that change it change the manager's
		// list.
		return this.alarmSettings;
	}

	/**
	 * Deletes the stored settings of the first alarm with this id and removes it from the list; an
	 * unknown id does nothing.
	 */
	public void deleteSettingsByIdentifier(int id) {
		GoodMorning.v("deleteSettingsByIdentifier(" + id + ")");
		int pos = -1;
		for (int i = 0; i < alarmSettings.size(); i++) {
			AlarmSettings settings = alarmSettings.get(i);
			if (settings.identifier == id) {
				settings.delete();
				pos = i;
				break;
			}
		}
		if (pos != -1) {
			this.alarmSettings.remove(pos);
		}

	}

	/**
	 * Compares absolute distance to getAlarmTime, so an alarm time just past counts as near. With
	 * no enabled alarm it returns the first alarm in the list. With an empty list it returns a new
	 * id-0 settings object that is not added to the list.
	 */
	public AlarmSettings getNearestAlarm() {
		AlarmSettings settings = null;
		long closestDiff = Long.MAX_VALUE;
		for (AlarmSettings candidate : this.alarmSettings) {

			// ignore disabled alarms
			if (!candidate.isEnabled()) {
				continue;
			}

			Calendar now = Calendar.getInstance();
			Calendar nextAlarmTime = candidate.getAlarmTime();
			long diff = Math.abs(nextAlarmTime.getTimeInMillis()
					- now.getTimeInMillis());
			if (diff < closestDiff) {
				settings = candidate;
				closestDiff = diff;
			}

		}
		if (settings == null) {
			if (!this.alarmSettings.isEmpty()) {
				settings = this.alarmSettings.get(0);
			} else {
				int lastIdx = getLastIndex();
				settings = new AlarmSettings(lastIdx + 1, this.prefs);
			}

		}
		return settings;
	}

	public AlarmSettings copyAlarm(AlarmSettings item) {
		// The copy is created enabled under a fresh id before the source's settings are copied
		// into it.
		AlarmSettings newAlarm = createNewAlarm();
		item.copyInto(newAlarm);
		return newAlarm;
		
	}

}
