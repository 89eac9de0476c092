/*
 * Shows each AlarmSettings as a list row with its time, a shortened custom text, the days it plays
 * on and an enabled checkbox. Each getView call inflates a fresh row and colors it from the
 * settings. The checkbox writes straight back to storage before asking the application to
 * reschedule.
 */
package com.taldaria.goodmorning;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;

public class AlarmSettingsListAdapter extends BaseAdapter implements ListAdapter {

	private List<AlarmSettings> alarmsList;
	private Context context;
	private GMApplication app;
	
	public AlarmSettingsListAdapter(List<AlarmSettings> alarmsList, Context context, GMApplication app) {
		this.alarmsList = alarmsList;
		this.context = context;
		this.app = app;
	}
	
	@Override
	public int getCount() {
		return this.alarmsList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.alarmsList.get(position);
	}

	/**
	 * Row ids are the alarms' identifiers rather than their list positions.
	 */
	@Override
	public long getItemId(int position) {
		return this.alarmsList.get(position).identifier;
	}
	
	/**
	 * Text shorter than maxLength is returned whole; otherwise the first maxLength characters get
	 * "..." appended. With a limit of 20, a 25-character text becomes 23 characters, and a text of
	 * exactly 20 characters also gains the suffix. Null yields an empty string.
	 */
	private String ellipsize(CharSequence input, int maxLength) {
		if (input == null) {
			return "";
		} else if (input.length() < maxLength) {
			return input.toString();
		} else {
			return input.toString().substring(0,maxLength) + "...";
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final AlarmSettings settings = this.alarmsList.get(position);
		LinearLayout itemLayout = (LinearLayout)LayoutInflater.from(this.context).inflate(R.layout.alarmsettings, parent, false);
		TextView time = (TextView)itemLayout.findViewById(R.id.time);
		time.setText(app.formatTime(settings.getAlarmTime(), false));
		time.setTextColor(settings.isEnabled() ? context.getResources().getColor(R.color.list_text) : 
										context.getResources().getColor(R.color.list_disabled));
		TextView toSay = (TextView)itemLayout.findViewById(R.id.tosay);
		toSay.setText(this.ellipsize(settings.getCustomText(),20));
		this.setDayColors(itemLayout, settings);
		CheckBox enabled = (CheckBox)itemLayout.findViewById(R.id.enabled);
		// The checked state is set before the listener is attached, so filling in the row does not
		// trigger a save.
		enabled.setChecked(settings.isEnabled());
		enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// setEnabled commits at once, so the flag is stored before the next alarm is
				// scheduled; notifyDataSetChanged then redraws the rows so the time color follows
				// the new state.
				settings.setEnabled(isChecked);
				app.scheduleNextAlarm();
				notifyDataSetChanged();
			}
		});
		
		return itemLayout;
	}
	
	/**
	 * Unset days count as playing, because getShouldPlayOnDay defaults to true.
	 */
	private void setDayColors(LinearLayout itemLayout, AlarmSettings settings) {
		setDayColor(itemLayout,R.id.sunday,settings.getShouldPlayOnDay("Sunday"));
		setDayColor(itemLayout,R.id.monday,settings.getShouldPlayOnDay("Monday"));
		setDayColor(itemLayout,R.id.tuesday,settings.getShouldPlayOnDay("Tuesday"));
		setDayColor(itemLayout,R.id.wednesday,settings.getShouldPlayOnDay("Wednesday"));
		setDayColor(itemLayout,R.id.thursday,settings.getShouldPlayOnDay("Thursday"));
		setDayColor(itemLayout,R.id.friday,settings.getShouldPlayOnDay("Friday"));
		setDayColor(itemLayout,R.id.saturday,settings.getShouldPlayOnDay("Saturday"));
	}

	/**
	 * Days that play are shown bold in the list text color; other days are normal weight in the
	 * disabled color.
	 */
	private void setDayColor(LinearLayout itemLayout, int id, boolean shouldPlayOnDay) {
		TextView tv = (TextView)itemLayout.findViewById(id);
		tv.setTextColor( 
			shouldPlayOnDay ? context.getResources().getColor(R.color.list_text) : 
								context.getResources().getColor(R.color.list_disabled));
		tv.setTypeface(Typeface.DEFAULT, 
				shouldPlayOnDay ? Typeface.BOLD : Typeface.NORMAL);
	}
	
}
