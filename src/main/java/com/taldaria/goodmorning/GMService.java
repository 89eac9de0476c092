/*
 * Long-lived bound service that shows the persistent "next alarm" notification, runs the snooze
 * countdown in the foreground, and keeps a network location request active. GMApplication binds it
 * and calls showNextAlarm after rescheduling. The snooze screen calls startCountdown, registers a
 * TickListener for per-second updates, and calls killAlarm to stop it. When the countdown ends,
 * the service relaunches AlarmSpeaker for the same alarm id and tears down its own foreground
 * state.
 */
package com.taldaria.goodmorning;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class GMService extends Service {
  protected boolean countingDown;
  private final IBinder mBinder = new GMBinder();
  private CountDownTimer countDownTimer;
  private TickListener tickListener;
  private static final int GMSERVICEID = 5;
  private static final int NEXT_ALARM_NOTIFICATION_ID = 6;
  private String contentTitle = "Good Morning";
  private Context context;
  private SharedPreferences prefs;
  private GMApplication app;
  private LocationManager locationManager;
  
  
  @Override
  public void onCreate() {
    GoodMorning.v("onCreate service");

    context = getApplicationContext();
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    app = (GMApplication) getApplication(); 
    
    // The next alarm time is fetched here and shown directly, since the application's own binding
    // callback may not have delivered this service yet.
    Calendar nextAlarmTime = app.scheduleNextAlarm();
    showNextAlarm(nextAlarmTime);
    
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    startLocationQuerying();
    
    super.onCreate();
  }
  
  private Notification createNotification(String tickerText) {
    Notification n = new Notification(R.drawable.sunicon_gray, "", System.currentTimeMillis());
    // The ongoing and no-clear flags keep the notification from being swiped away or cleared with
    // "clear all".
    n.flags = n.flags | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
    n.tickerText = tickerText;
    return n;
  }

  public class GMBinder extends Binder {
    GMService getService() {
      return GMService.this;
    }
  }
  
  @Override
  public void onDestroy() {
    stopLocationQuerying();
    GoodMorning.v("destroying service");
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }
  
  public void setTickListener(TickListener tl) {
    this.tickListener = tl;
  }
  
  /**
   * Requires that startCountdown has run, since countDownTimer is created there.
   */
  public void killAlarm() {
    tickListener = null;
    countDownTimer.cancel();
    countingDown = false;
    stopForeground(true);
  }

  public void startCountdown(final AlarmSettings settings) {
    String contentText = getString(R.string.snoozing);    
    Intent notificationIntent = new Intent(context, Snoozer.class);
    Bundle bundle = new Bundle();
    bundle.putInt("id", settings.identifier);
    notificationIntent.putExtras(bundle);
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    
    
    // Nine minutes is used when the snooze delay is not a whole number; for example, "10" gives a
    // 600,000 ms countdown that ticks every 1,000 ms.
    int min = 9;
    try {
      min = Integer.parseInt(settings.getSnoozeDelay());
    } catch (NumberFormatException e) {
      GoodMorning.v("couldn't parse snooze delay, using 9");
    }
    countDownTimer = new CountDownTimer(min * 60 * 1000, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {
        if (tickListener != null)
          tickListener.onTick(millisUntilFinished);
      }

      @Override
      public void onFinish() {
        countingDown = false;
        
        Intent playAlarmIntent = new Intent(GMService.this.context, AlarmSpeaker.class);
        playAlarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putInt("id", settings.identifier);
        playAlarmIntent.putExtras(bundle);
        
        GMService.this.startActivity(playAlarmIntent);
        // The listener hears onFinish before killAlarm clears it.
        if (tickListener != null)
          tickListener.onFinish();
        killAlarm();
      }

    };
    countDownTimer.start();
    countingDown = true;
    
    String contentTickerText = getString(R.string.snoozing_for_) + " " + min + " " + getString(R.string.minutes_);
    Notification notification = createNotification(contentTickerText);
    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
    GoodMorning.v("starting service in foreground...");
    // Foreground status under GMSERVICEID keeps the service running for the whole snooze, and
    // killAlarm removes it along with its notification.
    startForeground(GMSERVICEID, notification);
  }

  public boolean isCountingDown() {
    return countingDown;
  }
  
  LocationListener doNothingLocationListener = new LocationListener() {
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
    
    @Override
    public void onProviderEnabled(String provider) {}
    
    @Override
    public void onProviderDisabled(String provider) {}
    
    @Override
    public void onLocationChanged(Location location) {}
  };

  private void startLocationQuerying() {
    // The minimum interval is 60,000,000 ms, which is 1,000 minutes; the listener ignores every
    // update.
    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
        60 * 1000 * 1000,
        0.0f, // don't require movement
        doNothingLocationListener);
  }

  private void stopLocationQuerying() {
    locationManager.removeUpdates(doNothingLocationListener);
  }
  
  public void showNextAlarm(Calendar alarmCal) {  
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);  
    // The persistentNotification preference defaults to on; a null time or that preference turned
    // off removes the notification.
    if (prefs.getBoolean("persistentNotification", true) && alarmCal != null) {
      GoodMorning.v("service showing next alarm " + alarmCal);
      String timeString = app.formatTime(alarmCal, true);
      Notification notification = createNotification(getString(R.string.next_alarm) + ": " + timeString);
      Intent notificationIntent = new Intent(context, AlarmsListActivity.class);
      PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
      notification.setLatestEventInfo(context, contentTitle, notification.tickerText, contentIntent);
      notificationManager.notify(NEXT_ALARM_NOTIFICATION_ID, notification);
    } else {
      notificationManager.cancel(NEXT_ALARM_NOTIFICATION_ID);
    }
  }
  

}
