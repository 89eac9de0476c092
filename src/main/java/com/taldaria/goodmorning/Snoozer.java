/*
 * Screen shown while an alarm is snoozing: it wakes the screen, lifts the keyguard, and shows a
 * countdown next to the current time. It starts and binds to GMService, starts the service's
 * countdown only when none is running yet, and registers itself as the tick listener, so the
 * service's onTick and onFinish calls drive the display and close the screen. The wake lock and
 * keyguard lock taken in onCreate are released in onDestroy, together with the binding.
 */
package com.taldaria.goodmorning;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Snoozer extends Activity implements TickListener {

	private TextView countDownDisplay;
	private TextView timeDisplay;
	private SimpleDateFormat dateFormat;
	private boolean testMode = false;
	private WakeLock wakeLock;
	private KeyguardLock keyguardLock;
	private ServiceConnection sc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		
		// The testing extra stops the alarm-off button from exiting the whole process.
		if (i.getBooleanExtra("com.taldaria.goodmorning.testing", false)) {
			testMode = true;
		}
		
        GMApplication app = (GMApplication) getApplication();
        final AlarmSettings settings = app.getSettings(getIntent());
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, rather than only
		// keeping an already lit screen on.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "GoodMorning");
		wakeLock.acquire();

		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);		
		keyguardLock = km.newKeyguardLock("GoodMorning");
	    keyguardLock.disableKeyguard();   
	    
	    setContentView(R.layout.snoozer);
	    
	    countDownDisplay = (TextView) findViewById(R.id.timeRemaining);
	    timeDisplay = (TextView) findViewById(R.id.currentTime);
	    dateFormat = new SimpleDateFormat("HH:mm");
	    	    
	    final Intent serviceIntent = new Intent(this, GMService.class);
	    sc = new ServiceConnection() {	    	
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				GMService.GMBinder binder = (GMService.GMBinder) service;
				final GMService gmService = binder.getService();
				// Checking first means a second bind, such as from a recreated activity, keeps the
				// running countdown instead of restarting it.
				if (!gmService.isCountingDown()) {
				    gmService.startCountdown(settings);
				}
				gmService.setTickListener(Snoozer.this);
			    // The button is wired only after the service connects, because its handler needs
			    // the service instance.
			    Button alarmOffButton = (Button) findViewById(R.id.alarmOffButton);
			    alarmOffButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gmService.killAlarm();
						stopService(serviceIntent);
						if (!testMode) {
							System.exit(0); 
						}
						finish();
					}
			    });
			}    	
	    };
	    // Starting the service before binding keeps it running after unbindService in onDestroy,
	    // until stopService is called.
	    startService(serviceIntent);
	    bindService(serviceIntent, sc, Context.BIND_AUTO_CREATE); // Will auto-create if not already running

		// Set the volume controls correctly
		if (settings.useMusicStream()) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		} else {
			setVolumeControlStream(AudioManager.STREAM_ALARM);
		}
	}

	@Override
	protected void onDestroy() {
		wakeLock.release();
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
		unbindService(sc);
		super.onDestroy();	
	}
	
	/**
	 * Partial seconds are dropped; for example, 125999 ms gives 125 s, which is 2 minutes and 5
	 * seconds, shown as 2:05.
	 */
	static public CharSequence formatAsTime(long millisUntilFinished) {
		int secs = (int) (millisUntilFinished / 1000);
		int mins = secs / 60;
		secs = secs % 60;
		return String.format("%d:%02d", mins, secs);
	}

	@Override
	public void onTick(long milliseconds) {
		countDownDisplay.setText(formatAsTime(milliseconds));
    	timeDisplay.setText(dateFormat.format(Calendar.getInstance().getTime()));
	}
	
	@Override
	public void onFinish() {
		finish();
	}
}
