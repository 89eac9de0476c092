/*
 * Builds a list of voices from comma-separated lines that are read once, at construction. Each
 * voice is shown in the voice row layout as its name and description.
 */
package com.taldaria.goodmorning;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

public class VoicesListAdapter extends BaseAdapter implements ListAdapter {
	
	public class Voice {
		public String name;
		public String description;
		public String exampleUrl;
		public String downloadUrl;
		
		/**
		 * Joins the four kept fields with slashes, as name/description/exampleUrl/downloadUrl.
		 */
		@Override
		public String toString() {
			StringBuilder retme = new StringBuilder();
			retme.append(name);
			retme.append("/");
			retme.append(description);
			retme.append("/");
			retme.append(exampleUrl);
			retme.append("/");
			retme.append(downloadUrl);
			return retme.toString();
		}
	}
	
	Vector<Voice> voices = new Vector<Voice>();
	Context context;

	public VoicesListAdapter(BufferedReader in, Context context) throws IOException {
		this.context = context;
		String line; 
		while ((line = in.readLine()) != null) {
			String[] results = line.split(",");
			// Lines without exactly six fields are skipped. String.split drops trailing empty
			// fields, so a line whose sixth field is empty is skipped too. The third and fourth
			// fields are not kept.
			if (results.length == 6) {
				Voice v = new Voice();
				v.name = results[0];
				v.description = results[1];
				v.exampleUrl = results[4];
				v.downloadUrl = results[5];
				voices.add(v);
			}
		}
	}

	@Override
	public int getCount() {
		return voices.size();
	}

	@Override
	public Object getItem(int position) {
		return voices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Voice v = voices.get(position);
		// A new row is inflated on every call; only the name and description are shown, while the
		// URLs stay reachable through getItem.
		LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.voice, parent, false);
		TextView name = (TextView) itemLayout.findViewById(R.id.name);
		name.setText(v.name + " - " + v.description);
		return itemLayout;
	}

}
