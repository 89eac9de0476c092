/*
 * List adapter that shows one checked row per calendar name, checked unless the name is in the
 * disabled set. Tapping a row flips its check mark and adds the name to, or removes it from, that
 * set, which CalendarPicker reads back through getDisabledCalendars when it pauses.
 */
package com.taldaria.goodmorning;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class CalendarPickerListAdapter extends BaseAdapter implements ListAdapter {
  private List<String> calendarNames;
  private HashSet<String> disabledCalendars;
  private CalendarPicker calendarPicker;

  public CalendarPickerListAdapter(CalendarPicker calendarPicker, String[] calendarNames, String[] disabledCalendars) {
    this.calendarPicker = calendarPicker;
    // The disabled set is keyed by display name, matching how CalendarFetcher filters calendars.
    this.calendarNames = Arrays.asList(calendarNames);
    this.disabledCalendars = new HashSet<String>(Arrays.asList(disabledCalendars));
  }

  @Override
  public int getCount() {
    return calendarNames.size();
  }

  @Override
  public Object getItem(int position) {
    return calendarNames.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final String name = calendarNames.get(position);
    LayoutInflater li = (LayoutInflater) calendarPicker.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A new row is inflated on every call, and convertView is not reused.
    View v = li.inflate(android.R.layout.simple_list_item_checked, null);
    final CheckedTextView txt = (CheckedTextView) v.findViewById(android.R.id.text1);
    txt.setText(name);
    txt.setChecked(!disabledCalendars.contains(name));
    txt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The new state is the opposite of the current check mark: a checked row becomes unchecked
        // and its name is added to the disabled set.
        boolean isEnabled = !txt.isChecked();
        txt.setChecked(isEnabled);
        if (isEnabled) {
          disabledCalendars.remove(name);
        } else {
          disabledCalendars.add(name);
        }
      }
    });
    return v;
  }

  public String[] getDisabledCalendars() {
    return disabledCalendars.toArray(new String[0]);
  }

}
