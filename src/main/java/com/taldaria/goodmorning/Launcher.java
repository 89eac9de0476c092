package com.taldaria.goodmorning;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * class that launches either the alarms list (several alarms) or the edit
 * screen for the single alarm, creating one if there is none
 *
 */
public class Launcher extends Activity {

	private GMApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoodMorning.v("launcher running");
		this.app = (GMApplication) this.getApplication();
		MultiAlarmManager mam = app.getMultiAlarmManager();
		
		// With more than one alarm, the list opens; otherwise the edit screen opens for the single
		// alarm, which is created first when none exist.
		if (mam.getAlarmSettings().size()>1) {
			Intent alarmsListIntent = new Intent(getBaseContext(),
					AlarmsListActivity.class);
			alarmsListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(alarmsListIntent);
		} else {
			AlarmSettings settings;
			if (mam.getAlarmSettings().isEmpty()) {
				settings=mam.createNewAlarm();
			} else {
				settings = mam.getAlarmSettings().get(0);
			}
			Intent editScreenIntent = GMApplication.createEditScreenLauncher(getBaseContext(),settings);
			startActivity(editScreenIntent);
		}
		// Finished at once, so this screen never stays on the back stack.
		finish();
	}
}
