/*
 * Lets the user browse the file system from the root and pick either a music file or a whole
 * directory. The chosen canonical path is returned as the action string of the result Intent. Each
 * listing shows subdirectories and the files MusicFilter accepts, sorted by name under a leading
 * ".." entry. Tapping a directory moves into it and rebuilds the list.
 */
package com.taldaria.goodmorning;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.NoSuchElementException;

public class SongChooser extends ListActivity
{
	private File currDir;
	private ArrayList<String> songs;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.songchooser);
		currDir = new File("/");
		updateSongList();
		Button chooseDirectoryButton = (Button) findViewById(R.id.chooseDirectory);
		chooseDirectoryButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				returnCurrentPath();
			}
		});
	}
	
	protected void returnCurrentPath() {
		try {
			setResult(RESULT_OK, new Intent().setAction(currDir.getCanonicalPath()));
		} catch (IOException e) {
			GoodMorning.e(e);
		}
		finish();
	}
	
	private void updateSongList() {
		TextView currDirTxt = (TextView) findViewById(R.id.currDirText);
		try {
			currDirTxt.setText(currDir.getCanonicalPath());
		} catch (IOException e) {
			GoodMorning.e(e);
		}
		catch (NoSuchElementException nse) {
			GoodMorning.e(nse);
		}
		songs = getSongs(currDir);
		// Inserted after sorting so ".." always sits at position 0; at the root, "//.." resolves
		// back to "/" through getCanonicalPath.
		songs.add(0, "..");
		ArrayAdapter<String> songList = new ArrayAdapter<String>(this, R.layout.song_item, songs); 
		setListAdapter(songList);
	}

	private ArrayList<String> getSongs(File home) {
		ArrayList<String> retme = new ArrayList<String>();
		// listFiles returns null for a directory it cannot read, which leaves the list with only
		// the ".." entry.
		File[] allFiles = home.listFiles();
		if (allFiles != null) {
			for (File f : allFiles) {
				if (f.isDirectory()) {
					retme.add(f.getName());
				}
				else {			
					if (new MusicFilter().accept(home, f.getName())) {
						retme.add(f.getName());
					}
				}
			}
			Collections.sort(retme);
		}
		return retme;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v,
			int position, long id) {
		// Positions match the adapter, because songs is the same list the adapter was built from.
		String filename = songs.get(position);
		try {
			File f = new File(currDir.getCanonicalPath() + "/" + filename);
			if (f.isDirectory()) {
				currDir = f;
				updateSongList();
			}
			else {
				// Picking a file ends the activity at once with that file's path; a directory can
				// be chosen only through the button.
				setResult(RESULT_OK, new Intent().setAction(f.getCanonicalPath()));
				finish();
			}
		} catch (IOException e) {
			GoodMorning.e(e);
		}
	}
}
