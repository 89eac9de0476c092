/*
 * Restarts GMService after the device boots, or after this app's package is replaced, so alarms
 * get set again. It does this only when the "enabled" preference is true.
 */
package com.taldaria.goodmorning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootCompletedIntentReceiver extends BroadcastReceiver {
	private SharedPreferences prefs;

	@Override
	public void onReceive(Context context, Intent intent) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		if (shouldSetAlarm(intent)) {
			context.startService(new Intent(context, GMService.class));
		}
	}

	private boolean shouldSetAlarm(Intent intent) {
		boolean shouldSet = false;
		String action = intent.getAction();
		// A missing preference counts as disabled, so nothing is started.
		if (prefs.getBoolean("enabled", false)) {
			if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
				shouldSet = true;
			} else if ("android.intent.action.PACKAGE_REPLACED".equals(action)) {
				// Package-replaced broadcasts arrive for every package, so the data string's
				// package name is checked.
				shouldSet = intent.getDataString().startsWith("package:com.taldaria.goodmorning");
			}
		}
		return shouldSet;
	}
}
