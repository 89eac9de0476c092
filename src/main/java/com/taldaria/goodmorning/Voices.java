/*
 * Reads the voice catalogue from a raw resource into a VoicesListAdapter, which supplies both the
 * rows and the Voice items behind them. A tap looks the Voice up by its position and shows a
 * dialog: the positive button opens its download URL and the neutral button opens its sample URL,
 * both through openUrl.
 */
package com.taldaria.goodmorning;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Lists the voices in res/raw/voices. Choosing one offers its sample and its download, each opened
 * as a view of its URL.
 */
public class Voices extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The reader is closed as soon as the adapter is set, so the adapter must have read
		// everything it needs by then.
		BufferedReader in = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.voices)));
		try {
			setListAdapter(new VoicesListAdapter(in, this));
			in.close();
		} catch (IOException e) {
			// If building the adapter fails, the error is only logged and the list is left with no
			// adapter.
			GoodMorning.e(e);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final VoicesListAdapter.Voice voice = (VoicesListAdapter.Voice) getListAdapter().getItem(position);
		new AlertDialog.Builder(this)
		.setTitle(voice.name)
		.setMessage(voice.description)
		.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openUrl(voice.downloadUrl);
			}
		})
		.setNeutralButton(R.string.sample, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openUrl(voice.exampleUrl);
			}
		})
		.show();
	}

	private void openUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
