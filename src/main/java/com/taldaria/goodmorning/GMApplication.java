/*
 * Application-wide state and alarm scheduling. On start it checks for the unlock package, builds
 * the MultiAlarmManager on the default shared preferences, and binds GMService so that
 * scheduleNextAlarm can refresh the service's next-alarm notification once the binding arrives.
 * scheduleNextAlarm asks MultiAlarmManager for the next alarm, replaces any pending system alarm
 * with it, and returns its time or null. Static helpers build the intents that launch the alarm
 * and edit screens, and the purchase dialog.
 */
package com.taldaria.goodmorning;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class GMApplication extends Application {
  private boolean proVersion = false;  
  private SharedPreferences prefs;
  private MultiAlarmManager multiAlarmManager;
  private GMService gmService;
  private ServiceConnection sc;
  
  @Override
  public void onCreate() {
    checkProVersion();
    multiAlarmManager = getMultiAlarmManager(getApplicationContext());
    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    
    Intent serviceIntent = new Intent(this, GMService.class);
    sc = new ServiceConnection() {

      @Override
      public void onServiceDisconnected(ComponentName name) {
      }

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        // Until this runs, gmService is null, so scheduleNextAlarm skips notification updates made
        // before the binding is established.
        gmService = ((GMService.GMBinder)service).getService();
      }

    };
    this.bindService(serviceIntent, sc, Context.BIND_AUTO_CREATE);
    super.onCreate();
  }
  
  @Override
  public void onTerminate() {
    this.unbindService(sc);
    super.onTerminate();
  }
  
  /**
   * Pro mode is on only when both packages are found and their first signatures match as strings;
   * any exception, such as a missing package, leaves it off.
   */
  public void checkProVersion() {
    try {
      PackageManager pacMan = getPackageManager(); 
      PackageInfo gmInfo = pacMan.getPackageInfo("com.taldaria.goodmorning", 64);
      PackageInfo unlockerInfo = pacMan.getPackageInfo("com.taldaria.goodmorningprokey", 64);
      if (unlockerInfo == null) {
        proVersion = false;
      } else {
        if (gmInfo.signatures[0].toCharsString().equals(unlockerInfo.signatures[0].toCharsString())) {
          proVersion = true;
        } else {
          proVersion = false;
        }
      }
    } catch (Exception e) {
      proVersion = false;
    }
  }
  
  public boolean isProVersion() {
    return proVersion;
  }
  
  public MultiAlarmManager getMultiAlarmManager() {
    return multiAlarmManager;
  }
  
  /**
   * With request code 0 and FLAG_UPDATE_CURRENT, every call resolves to the same PendingIntent
   * with its extras replaced, so cancelling one cancels the alarm scheduled by an earlier call.
   */
  public static PendingIntent getPendingIntent(Context appContext, AlarmSettings settings) {
    Intent playAlarmIntent = new Intent(appContext, AlarmSpeaker.class);
    playAlarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (settings != null) {
      Bundle bundle = new Bundle();
      bundle.putInt("id", settings.identifier);
      playAlarmIntent.putExtras(bundle);
    }
    return PendingIntent.getActivity(appContext, 0, playAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);        
  }
  
  public static Intent createEditScreenLauncher(Context ctx, AlarmSettings settings) {
    Intent editScreenIntent = new Intent(ctx, GoodMorning.class);
    Bundle bundle = new Bundle();
    bundle.putInt("id", settings.identifier);
    editScreenIntent.putExtras(bundle);
    return editScreenIntent;
  }
  
  public Calendar scheduleNextAlarm() {
    Calendar alarmCal = null;
    Context context = getApplicationContext();
    AlarmSettings settings = multiAlarmManager.getNextAlarm();

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent pendingIntent = GMApplication.getPendingIntent(context, settings);
    
    // don't run two at the same time.
    alarmManager.cancel(pendingIntent);
    if (settings == null) {
      // we want to refresh the icon whether we're undoing a "no alarms active" or a "off-> new alarm exists"
      if (gmService != null) {
        gmService.showNextAlarm(null);
      }
    } else {
      alarmCal = settings.getNextAlarmTime();
      GoodMorning.v("Scheduling alarm " + settings.identifier + " for " + new SimpleDateFormat("h:mm a").format(alarmCal.getTime()));
      
      // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
      alarmManager.set(AlarmManager.RTC_WAKEUP, alarmCal.getTimeInMillis(), pendingIntent);
      
      if (gmService != null) {
        gmService.showNextAlarm(alarmCal);
      }
    }
    return alarmCal;
  }
  
  private static MultiAlarmManager getMultiAlarmManager(Context context) {
    return new MultiAlarmManager(PreferenceManager
        .getDefaultSharedPreferences(context));
  }
  
  /**
   * An empty alarm list creates a new alarm. Otherwise the "id" extra is looked up, and the
   * nearest alarm is used when there are no extras or the id matches none.
   */
  public AlarmSettings getSettings(Intent intent) {
    AlarmSettings settings;
    if (multiAlarmManager.alarmSettings.isEmpty()) {
      settings = multiAlarmManager.createNewAlarm();
    } else {
      Bundle bundle = intent.getExtras();
      if (bundle != null) {
        int id = bundle.getInt("id");
        GoodMorning.v("loading settings " + id);
        settings = multiAlarmManager.getSettingsByIdentifier(id);
        if (settings == null) {
          settings = multiAlarmManager.getNearestAlarm();
        }
      } else {
        settings = multiAlarmManager.getNearestAlarm();
      }
    }
    return settings;
  }

  /**
   * For example, a 12-hour clock with includeDay gives the pattern "EEE h:mm a", such as "Mon 7:05
   * AM"; a 24-hour clock gives "Mon 07:05".
   */
  public String formatTime(Calendar cal, boolean includeDay) {
    String format = "h:mm a";
    if (prefs.getBoolean("twentyFourHourClock", false)) {
        format = "HH:mm";
    }
    if (includeDay) {
      format = "EEE " + format;
    }
    return new SimpleDateFormat(format).format(cal.getTime());
  }

  /**
   * The dialog cannot be dismissed with Back; the positive button opens the unlock package's store
   * page and the negative one only cancels.
   */
  public static AlertDialog createPurchaseDialog(final Activity act, String msg) {
    AlertDialog.Builder builder = new AlertDialog.Builder(act);
    builder.setMessage(msg)
    .setCancelable(false)
    .setPositiveButton(R.string.go_to_market, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.taldaria.goodmorningprokey"));
        act.startActivity(goToMarket);           
      }
    })
    .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });
    return builder.create();
  }
}
