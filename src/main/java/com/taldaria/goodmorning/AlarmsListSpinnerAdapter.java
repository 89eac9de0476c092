/*
 * Feeds the new-alarm dialog's spinner with one entry per existing alarm, showing its time, plus a
 * final "New Alarm" entry. getCount adds one to the alarm count, and getItem returns null for that
 * extra position, which the dialog treats as "start blank".
 */
package com.taldaria.goodmorning;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class AlarmsListSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

	private MultiAlarmManager mam;
	private GMApplication app;

	public AlarmsListSpinnerAdapter(MultiAlarmManager mam, GMApplication app) {
		this.mam = mam;
		this.app = app;
	}
	
	@Override
	public int getCount() {
		return mam.getAlarmSettings().size()+1;
	}

	@Override
	public Object getItem(int position) {
		Object o;
		try {
			// The position just past the last alarm throws, and the catch turns it into the null
			// "New Alarm" item.
			o = mam.getAlarmSettings().get(position);
		} catch (IndexOutOfBoundsException e) {
			o = null;
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, not alarm identifiers.
		return position; //there probably isn't a better id
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AlarmSettings alarm = (AlarmSettings) getItem(position);
        // A new TextView is built on every call; convertView is never reused.
        TextView t = new TextView(app.getApplicationContext());
        if (alarm != null) {
        	t.setText(app.formatTime(alarm.getAlarmTime(), false));
        } else {
        	t.setText("New Alarm");
        }
        t.setTextColor(Color.BLACK);
        t.setTextSize(26);
        t.setPadding(5, 5, 5, 5);
        return t;
	}

}
