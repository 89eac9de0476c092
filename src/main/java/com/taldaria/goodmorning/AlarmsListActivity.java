/*
 * Shows every stored alarm in a list and edits the collection held by the application's
 * MultiAlarmManager. Tapping a row opens that alarm's edit screen. A long press asks for
 * confirmation, deletes the alarm and reschedules the next alarm. New alarms need the pro version
 * unless none exist yet, and they are created from a dialog that either copies an existing alarm
 * or starts from a blank one. The list is refreshed on resume so changes made on other screens
 * appear.
 */
package com.taldaria.goodmorning;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.nullwire.trace.ExceptionHandler;

import java.util.List;

public class AlarmsListActivity extends Activity {
	private AlarmSettingsListAdapter adapter;
	private MultiAlarmManager mam;
	private GMApplication app;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		ExceptionHandler.register(this, "http://crashreports.example/server.php");
        setContentView(R.layout.alarmslist);
        
        app = (GMApplication) getApplication();
        mam = app.getMultiAlarmManager();
        List<AlarmSettings> alarmsList = mam.getAlarmSettings();
        
        adapter = new AlarmSettingsListAdapter(alarmsList, this, app);
        ListView alarmsListView = (ListView) findViewById(R.id.alarmslist);
        alarmsListView.setAdapter(adapter);

        /**
         * Launch the appropriate screen to edit the clicked alarm
         */
        alarmsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(GMApplication.createEditScreenLauncher(getBaseContext(), (AlarmSettings) adapter.getItem(position)));
			}
        });

        alarmsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, final long id) {
				new AlertDialog.Builder(AlarmsListActivity.this)
				.setMessage(R.string.delete_alarm_question)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The row id from the list adapter is used as the alarm identifier.
						mam.deleteSettingsByIdentifier((int) id);
						adapter.notifyDataSetChanged();
						// Rescheduling keeps a deleted alarm from still firing.
						app.scheduleNextAlarm();
					}
    			})
    			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
    			})
    			.show();
				
				return true;
			}
		});

        /**
         * listen to the add button
         */
        Button addButton = (Button)findViewById(R.id.addbutton);
        addButton.setOnClickListener(new LauncherClickListener(this));
    }
    
    @Override
    public void onResume() {
    	// Refreshes rows after returning from the edit screen.
    	adapter.notifyDataSetChanged();
    	
    	super.onResume();
    }

    
	public void launchNewAlarm() {
		// Refreshes the pro status before deciding whether another alarm is allowed.
		app.checkProVersion();
		
		// The free version may only create an alarm when the list is empty.
		if (app.isProVersion() || app.getMultiAlarmManager().getAlarmSettings().size() == 0) {
			showCreateAlarmDialog();
		} else {
			AlertDialog purchaseDialog = GMApplication.createPurchaseDialog(AlarmsListActivity.this,
					"The Pro version supports multiple alarms.  Want to go to the market to purchase?");
			purchaseDialog.show();
		}
	}

	private void showCreateAlarmDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.newalarmdialog, (ViewGroup) findViewById(R.id.dialogroot));
		final Spinner alarmsSpinner = (Spinner) layout.findViewById(R.id.alarmsSpinner);
		
		AlarmsListSpinnerAdapter spinnerAdapter = new AlarmsListSpinnerAdapter(mam, app);
		alarmsSpinner.setAdapter(spinnerAdapter);
		AlertDialog.Builder builder = new AlertDialog.Builder(AlarmsListActivity.this);
		builder.setView(layout)
		.setTitle(R.string.copy_settings_from);
		builder.setPositiveButton(R.string.create_new_alarm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The spinner's final "New Alarm" entry yields null, which creates a blank alarm
				// in place of a copy.
				AlarmSettings selectedItem = (AlarmSettings) alarmsSpinner.getSelectedItem();
				if (selectedItem != null) {
					mam.copyAlarm(selectedItem);
				} else {
					mam.createNewAlarm();
				}
				// Only the list is refreshed here; no alarm is rescheduled.
				adapter.notifyDataSetChanged();
				
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();

	}
}
