/*
 * Runs the alarm once it fires: wakes and unlocks the screen, plays a song, an alarm file or a
 * random file from a folder, then speaks a script built from a greeting, custom text, date and
 * time, calendar, weather and RSS. onCreate takes the wake lock, keyguard lock, media player and
 * text-to-speech engine. The engine's onInit callback then starts playback and schedules speech.
 * While speech plays the music drops to 20%, and it returns to full volume after each utterance.
 * onDestroy releases everything and restores any stream volume it changed, and snoozing hands
 * control to Snoozer.
 */
package com.taldaria.goodmorning;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

public class AlarmSpeaker extends Activity implements TextToSpeech.OnInitListener {
	private AlarmSettings settings;
	private PowerManager pm;
	private MediaPlayer mp;
	private TextToSpeech mTts;
	private ConnectivityManager conManager;
	private Button snoozeButton;
	private String script;
	private NotificationManager nm;
	private KeyguardManager.KeyguardLock keyguardLock;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Current gentle-wake ramp level, from 0 up to 1, which is applied squared to the player.
	 */
	private float vol;
	private boolean testMode = false;
	/**
	 * The value -1 means the stream volume was never changed; setAlarmVolumeToHigh stores the
	 * user's level here so onDestroy can restore it.
	 */
	private int originalStreamVolume = -1;
	private AudioManager audioService;
	private GMApplication application;
	private WeatherFetcher weatherFetcher;
	private RssFetcher rssFetcher;
	private CalendarFetcher calendarFetcher;
	private int audioStream;
    protected float originalLeftVolume;
    protected float originalRightVolume;
	
	protected void onCreate(Bundle savedInstanceState) {
		GoodMorning.v("onCreate called");
		
		Intent intent = getIntent();
		// Kept only so it can be passed on to Snoozer in startSnoozer.
		if (intent.getBooleanExtra("com.taldaria.goodmorning.testing", false)) {
			testMode = true;
		}
		
		application = (GMApplication) getApplication();
		settings = application.getSettings(getIntent());
		// The chosen stream is used for the player, the speech parameters, the hardware volume
		// keys and the mute check, so they all act on the same volume.
		audioStream = AudioManager.STREAM_ALARM;
		if (settings.useMusicStream()) {
			audioStream = AudioManager.STREAM_MUSIC;	
		}
		
		// onInit fires later and drives playback and speech; it reads settings, application and
		// audioService, which this method sets.
		mTts = new TextToSpeech(this, this);
				
		conManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);	
		pm = (PowerManager) getSystemService(POWER_SERVICE);
		// Turns the screen on and keeps it bright until onDestroy releases the lock.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "GoodMorning");
		wakeLock.acquire();
		
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock = km.newKeyguardLock("GoodMorning");
		// Lets the alarm screen show over the lock screen; onDestroy re-enables it.
		keyguardLock.disableKeyguard();
		mp = new MediaPlayer();
		mp.setAudioStreamType(audioStream);
		
		
		setContentView(R.layout.alarmspeaker);
		
		snoozeButton = (Button) findViewById(R.id.snoozeButton);
		snoozeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				// With the math option on, snoozing only happens from the dialog's solvedCorrectly
				// callback.
				if (settings.isMathRequired()) {
					makeUserSolveMathProblem();
				} else {
					startSnoozer();
				}
			}
		});
		
		setVolumeControlStream(audioStream);
		audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		super.onCreate(savedInstanceState); 
	}
	
	protected void makeUserSolveMathProblem() {
		MathDialog dialog = new MathDialog(this, new MathDialog.MathDialogListener() {
			@Override
			public void solvedCorrectly() {
				startSnoozer();
			}
		});
		Random r = new Random();
		// nextInt(17) gives 0 to 16, so each operand is 3 to 19; for example 7 and 12 expect the
		// answer 84.
		int num1 = r.nextInt(17) + 3;
		int num2 = r.nextInt(17) + 3;
		int product = num1 * num2;
		dialog.setProblem(num1 + " * " + num2);
		dialog.setSolution(product);
		dialog.show();
	}
	protected void onDestroy() {
		// Swaps in an empty listener so an utterance finishing during shutdown cannot touch the
		// released player or queue the script again.
		mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
			@Override
			public void onUtteranceCompleted(String utteranceId) {
			}
		});
		
		if (mTts.isSpeaking()) {
			mTts.stop();
		}
		mTts.shutdown();
		GoodMorning.w("tts process killed");
		mTts = null;
		
		wakeLock.release();
		wakeLock = null;
		nm.cancel(1);
		
		if (mp.isPlaying()) {
			mp.stop();
		}
		mp.release();
		mp = null;
		
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
		
		//Restore stream volume if it was altered
		if (originalStreamVolume != -1) {
			audioService.setStreamVolume(audioStream, originalStreamVolume, 0);
		}	
		
		super.onDestroy();
	}

	/**
	 * The init status is not checked. The next alarm is scheduled before any playback work starts.
	 */
	public void onInit(int init) {
		GoodMorning.v("onInit");
		Resources res = getResources();
		application.scheduleNextAlarm();
		
		String songFile = null;
		String audioType = settings.getTypeOfAudio();
		GoodMorning.v("Audio type: " + audioType);
		// Any other audio type leaves songFile null, so the alarm is speech only and starts after
		// 3 seconds.
		if (audioType.equals("Song")) songFile = settings.getSong();
		else if (audioType.equals("Alarm")) songFile = settings.getAlarm();
		
		if (settings.sayWeather()) {
			// The fetchers are created here; constructScript reads their scripts only once speech
			// begins.
			weatherFetcher = new WeatherFetcher(settings.getZipCode(), (LocationManager) getSystemService(Context.LOCATION_SERVICE), settings.getTempScale(), this, getResources());
		}

		if (application.isProVersion()) {
			if (settings.sayCalendar())
				calendarFetcher = new CalendarFetcher(getContentResolver(), settings, getResources());
			if (settings.sayRssFeed()) {
				try {
					// If construction throws, rssFetcher stays null and constructScript speaks an
					// error line in place of the feed.
					rssFetcher = new RssFetcher(settings.getRssUrl());
				} catch (Exception e) {
					GoodMorning.e(e);
				}
			}
		}
		
		// A muted stream is raised to 80% of its maximum, so the alarm cannot be silent.
		if (alarmVolumeIsMuted()) {
			GoodMorning.w("alarm stream muted; setting to 100%");
			setAlarmVolumeToHigh();
		}
		
		if (songFile != null) {
			try {
				playSong(songFile);
				Handler handler = new Handler();
				int delay = 5;
				try {
					// The setting is in seconds, so "30" gives 30000 ms; if it is not a number,
					// delay keeps its initial 5, which postDelayed takes as milliseconds.
					delay = Integer.parseInt(settings.getSpeechDelay()) * 1000;
				} catch (NumberFormatException e) { GoodMorning.e(e); }
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Ducks the music under the speech; the null checks cover the activity
						// being destroyed before the delay ends.
						if (mp != null) mp.setVolume(.2f, .2f);
						if (mTts != null) say(constructScript());
					}
				}, delay);
			} catch (IOException e) {
				GoodMorning.e(e);
				//mTts hasn't been killed by this point, so we can safely say something about the music
				say(res.getString(R.string.sorry_music_playback_failed) +"\n" + constructScript());
			} catch (NoMusicFilesException e) {
				GoodMorning.e(e);
				say(res.getString(R.string.sorry_couldnt_find_any_music) +"\n" + constructScript());
			}
		} else {
			// With no music, speech starts after a fixed 3 seconds.
			Handler handler = new Handler();
			int delay = 3000;
			handler.postDelayed(new Runnable() {
				public void run() {
					say(constructScript());
				}
			}, delay);
		}
	}

	private void startGentleWake(final int seconds) {
		GoodMorning.v("setting gentle wake, " + seconds + " seconds" );
		// The fade-in period is split into about nine steps; 30 seconds gives 3333 ms per step.
		final int millisecondsDelay = seconds * 1000 / 9;
		GoodMorning.v("delay: " + millisecondsDelay);
		vol = 0;
		mp.setVolume(vol, vol);
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {	
				if (mp != null) {
					
					// Volume rises by 0.1 per step and is applied squared, so early steps are
					// quiet (0.3 plays at 0.09); once vol reaches 1 the player is set to full and
					// the steps stop.
					vol += 0.1;
					if (vol < 1) {
						mp.setVolume(vol*vol, vol*vol);
						handler.postDelayed(this, millisecondsDelay);
					} else {
						mp.setVolume(1, 1);
					}
				}
			}
		}, millisecondsDelay);
	}

    private void setAlarmVolumeToHigh() {

		int showUi = 0;
		originalStreamVolume = audioService.getStreamVolume(audioStream);
		// Truncates toward zero; a maximum of 7 gives 5.
		int newVolume = (int) (audioService.getStreamMaxVolume(audioStream)*0.8);
		audioService.setStreamVolume(audioStream, newVolume, showUi);
		
    }

	private boolean alarmVolumeIsMuted() {
		return audioService.getStreamVolume(audioStream) == 0;
	}

	private String constructScript() {
		// The script is rebuilt on every call, so a repeated reading picks up the current time.
		script = "";
		if (settings.sayGreeting()) script += getGreetingsScript() + "\n";
		// Always added, even when the custom text is empty, with a period appended.
		script += settings.getCustomText() + ".\n";
		if (settings.sayDateTime()) script += getDateTimeScript() + "\n";
		if (calendarFetcher != null) script += calendarFetcher.getScript() + "\n";
		if (weatherFetcher != null) script += weatherFetcher.getScript() + "\n";
		if (application.isProVersion() && settings.sayRssFeed()) {
			if (rssFetcher != null) script += rssFetcher.getScript() + "\n";
			else script += "Error fetching RSS feed.\n";
		}

		return script;
	}

	private String getGreetingsScript() {
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		
		Resources res = getResources();
		
		String partOfDay = res.getText(R.string.morning).toString();
		// Hours 0 to 11 give morning, 12 to 17 afternoon and 18 to 23 evening.
		if (hour >= 12) partOfDay = res.getText(R.string.afternoon).toString();
		if (hour >= 18) partOfDay = res.getText(R.string.evening).toString();
		
		return res.getText(R.string.good) + " " + partOfDay + ".";
	}

	private String getDateTimeScript() {
		Date now = Calendar.getInstance().getTime();

		Resources res = getResources();
		return res.getText(R.string.today_is) + " " + speakableDate(now) + ". " 
		+ res.getText(R.string.the_time_is) + " " + speakableTime(now, settings.isTwentyFourHourClock(), res) + ".";
	}


	private void playSong(String path) throws IOException, NoMusicFilesException {
		// An empty path plays nothing and returns normally, so onInit still schedules the speech.
		if (!path.equals("")) {
			GoodMorning.v("playing " + path);
			File musicFile = new File(path);

			if (mp == null) {
				mp = new MediaPlayer();
				mp.setAudioStreamType(audioStream);
			}

			if (settings.getGentleWake() != 0) {
				startGentleWake(settings.getGentleWake());
			}
			mp.reset();
			mp.setLooping(true);
			if (musicFile.isDirectory()) {
				// Makes up to five random picks from the folder, resetting the player after each
				// IOException. A missing or empty folder throws NoMusicFilesException at once, and
				// five failed picks return silently.
				for (int tries = 5; tries > 0; tries--) {
					try {
						playSongFromDirectory(mp, musicFile);	//if we manage to play a single, break the loop
						return;
					} catch (IOException e) {
						//reset the failed player, then just try again
						mp.reset();
						mp.setLooping(true);
					}
				}
			} else { //should be a single file
				mp.setDataSource(path);
				mp.prepare();
				mp.start();
			}
		}
	}

	private void playSongFromDirectory(MediaPlayer mp, File musicDirectory) throws IOException, NoMusicFilesException {
		File[] musicFiles = FileUtils.listFilesAsArray(musicDirectory, new MusicFilter(), 10);
		if (musicFiles == null || musicFiles.length == 0) throw new NoMusicFilesException();
		// Picks one file at random from the filtered list.
		File chosen = musicFiles[new Random().nextInt(musicFiles.length)];
		GoodMorning.v("chose: " + chosen.getCanonicalPath());
		mp.setDataSource(chosen.getCanonicalPath());
		mp.prepare();
		mp.start();
	}

	private void say(String title) {
		// Empty text is skipped.
		if (!title.equals("")) {
			if (mTts == null) {
				GoodMorning.w("tried to say the following, but mTts was null: " + title);
			} else {
				mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
					@Override
					public void onUtteranceCompleted(String utteranceId) {
						// After each utterance the music goes back to full volume. If the player
						// is not playing, as in speech-only mode where it is never started, the
						// script is spoken again after 5 seconds, and this keeps going until the
						// activity is destroyed.
						if (mp != null) {
							mp.setVolume(1f, 1f);
							
							if (!mp.isPlaying()) {
								Handler handler = new Handler(getMainLooper());
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										say(constructScript()); //if music has ended, repeat script
									}
								}, 5000);
							}
						}

					}
				});	
				GoodMorning.v("saying: " + title);

				HashMap<String, String> params = new HashMap<String, String>();
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "theUtId");
				params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(audioStream));
				// QUEUE_ADD appends to any speech already queued, and every call uses the same
				// utterance id.
				mTts.speak(title, TextToSpeech.QUEUE_ADD, params);
			}	
		}
	}

	//Produces a string representation of today's date, spoken in language appropriate format
	private String speakableDate(Date d) {
		// Uses the default locale, for example "Monday March 05".
		SimpleDateFormat format = new SimpleDateFormat("EEEE MMMM dd");
		return format.format(d);
	}

	/** produces a string representation of today's time, spoken in language appropriate format */
	public static String speakableTime(Date d, boolean isTwentyFourHour, Resources res) {	
		// Midnight and noon get their own words; otherwise 14:05 gives "14 O 5" on a 24-hour clock
		// and "2 O 5 PM" on a 12-hour clock, and 7:00 gives "7 hundred" or "7  AM".
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		int hour = cal.get(Calendar.HOUR_OF_DAY);			
		int minute = cal.get(Calendar.MINUTE);
		if (minute == 0) {
			if (hour == 0) return res.getString(R.string.midnight);
			if (hour == 12) return res.getString(R.string.noon);
		}
		if (isTwentyFourHour) {
			return hour + " " + spokenMinute(minute, isTwentyFourHour);
		} else {
			return spokenHour(cal.get(Calendar.HOUR)) + " " + spokenMinute(minute, isTwentyFourHour) + " "
			+ ((cal.get(Calendar.AM_PM) == Calendar.AM) ? res.getString(R.string.AM) : res.getString(R.string.PM));
		}
	}

	public static String spokenHour(int hour) {
		return (hour == 0) ? "12" : ""+hour; //if 12 hour clock is used, 00:00 is spoken as "12", but stored in the calendar as "0"  
	}

	public static String spokenMinute(int minute, boolean isTwentyFourHour) {
		// Zero minutes are spoken as "hundred" on a 24-hour clock and as nothing on a 12-hour
		// clock; 1 to 9 get an "O" first, so 5 becomes "O 5".
		return  (minute == 0) ? ((isTwentyFourHour) ? "hundred" : "") : ((minute < 10) ? "O " + minute : "" + minute);			
	}

	public boolean hasInternetAccess() {
		// Returns true as soon as any network reports CONNECTED, whatever its type.
		NetworkInfo[] allNetworkInfo = conManager.getAllNetworkInfo();
		boolean anythingConnected = false;
		for (int i=0; i < allNetworkInfo.length; i++) {
			NetworkInfo currNetworkInfo = allNetworkInfo[i];
			if (currNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
				anythingConnected = true;
			}
		}
		return anythingConnected;
	}

	private void startSnoozer() {
		Intent myIntent = new Intent(getBaseContext(), Snoozer.class);
		// Passes on the test flag and the alarm identifier. finish() then lets onDestroy stop the
		// music and speech and release the locks.
		myIntent.putExtra("com.taldaria.goodmorning.testing", testMode);
		Bundle b = new Bundle();
		b.putInt("id", settings.identifier);
		myIntent.putExtras(b);
		startActivity(myIntent);
		this.finish();
	}


}
