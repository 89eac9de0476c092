/*
 * Click handler that asks its alarms list activity to start a new alarm.
 */
package com.taldaria.goodmorning;

import android.view.View;

public class LauncherClickListener implements View.OnClickListener {
	private AlarmsListActivity launcher;

	public LauncherClickListener(AlarmsListActivity launcher) {
		this.launcher = launcher;
	}

	@Override
	public void onClick(View v) {
		launcher.launchNewAlarm();
	}
}
