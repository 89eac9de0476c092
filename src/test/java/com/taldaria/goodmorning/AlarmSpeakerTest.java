/*
 * Robolectric tests of the ringing screen. Each test builds an alarm and points it at a file or
 * folder registered with the shadow media player. It starts AlarmSpeaker with the alarm's id and
 * fires the speech engine's init callback. It then checks playback, the spoken script, the alarm
 * stream volume, the next scheduled alarm or the snooze button. Anything that depends on time is
 * driven by advancing the main looper.
 */
package com.taldaria.goodmorning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlarmSpeakerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	ShadowMediaPlayer player;
	AlarmSettings settings;

	@Before
	public void oneAlarm() {
		// Each MediaPlayer created during a test passes its shadow here, so player is the one the
		// speaker made most recently.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
		settings = AlarmsListTest.app().getMultiAlarmManager().createNewAlarm();
	}

	/** A music file the media player knows, a minute long. */
	File music(String path) throws Exception {
		File f = new File(folder.getRoot(), path);
		f.getParentFile().mkdirs();
		f.createNewFile();
		// The shadow player looks up media info by data source. This registers the file's
		// canonical path with a 60000 ms duration and no preparation delay, and the tests compare
		// against that same canonical path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getCanonicalPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		return f;
	}

	static ActivityController<AlarmSpeaker> ring(AlarmSettings settings) {
		Intent intent = new Intent().putExtra("id", settings.identifier);
		// setup() takes the activity through create, start and resume, so the speaker has already
		// made its speech engine before onInit is fired below.
		ActivityController<AlarmSpeaker> speaker = Robolectric.buildActivity(AlarmSpeaker.class, intent).setup();
		// the speech engine reports back, as a device's does
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return speaker;
	}

	static String spoken() {
		// Null until the latest engine has spoken something.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	void song(String path) {
		settings.setSong(path);
		settings.setCustomText("Time to get up");
		settings.commit();
	}

	@Test
	public void playsTheSongThenSpeaksTheScriptAfterTheDelay() throws Exception {
		File song = music("wake.mp3");
		song(song.getPath());
		AlarmsListTest.prefs().edit().putBoolean("sayGreeting", true).commit();
		assertNull(GoodMorningTest.scheduled());

		ring(settings);
		// Nothing was scheduled before ringing, so a non-null result shows that ringing scheduled
		// the next alarm.
		assertTrue(GoodMorningTest.scheduled() != null);
		assertEquals(DataSource.toDataSource(song.getCanonicalPath()), player.getDataSource());
		assertTrue(player.isReallyPlaying());
		assertNull(spoken());

		// Speech waits for its delay: the script is still null right after ringing and appears
		// once five seconds of main-looper time have passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		String script = spoken();
		// The script is the greeting, then the custom text with a full stop added, then the date
		// and time. The greeting word depends on the hour the test runs.
		assertTrue(script, script.matches("Good (morning|afternoon|evening)\\.\nTime to get up\\.\n"
				+ "Today is \\w+ \\w+ \\d\\d\\. The time is [\\w ]+\\.\n"));
	}

	@Test
	public void aFolderPlaysMusicFromItsSubfolders() throws Exception {
		File song = music("music/album/track.ogg");
		// cover.jpg has no media info, so the only playable file is the one a level further down.
		new File(folder.getRoot(), "music/cover.jpg").createNewFile();
		song(new File(folder.getRoot(), "music").getPath());
		ring(settings);
		assertEquals(DataSource.toDataSource(song.getCanonicalPath()), player.getDataSource());
		assertTrue(player.isReallyPlaying());
	}

	@Test
	public void anEmptyFolderIsApologisedFor() throws Exception {
		song(folder.newFolder("empty").getPath());
		ring(settings);
		// With no music found, the apology is spoken before the custom text.
		assertTrue(spoken().startsWith("Sorry, I couldn't find any music.\nTime to get up.\n"));
	}

	@Test
	public void aMutedStreamIsRaisedAndPutBack() throws Exception {
		song(music("wake.mp3").getPath());
		AudioManager audio = (AudioManager) AlarmsListTest.app().getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
		ActivityController<AlarmSpeaker> speaker = ring(settings);
		// A muted alarm stream is raised to 80% of its maximum, truncated by the int cast: a
		// maximum of 7 gives 5.
		assertEquals((int) (audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 0.8), audio.getStreamVolume(AudioManager.STREAM_ALARM));
		speaker.pause().stop().destroy();
		// Tearing the screen down puts back the volume it found.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));
	}

	@Test
	public void gentleWakeStartsSilent() throws Exception {
		song(music("wake.mp3").getPath());
		settings.setGentleWake(90);
		settings.commit();
		ring(settings);
		// Gentle wake starts at zero volume and raises it as looper time advances.
		assertEquals(0f, player.getLeftVolume(), 0f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(player.getLeftVolume() > 0f);
	}

	@Test
	public void snoozeOpensSnoozer() {
		ActivityController<AlarmSpeaker> speaker = ring(settings);
		speaker.get().findViewById(R.id.snoozeButton).performClick();
		Intent snoozer = shadowOf(speaker.get()).getNextStartedActivity();
		assertEquals(Snoozer.class.getName(), snoozer.getComponent().getClassName());
		// Snoozer receives the same alarm id, and the ringing screen finishes.
		assertEquals(settings.identifier, snoozer.getIntExtra("id", -1));
		assertTrue(speaker.get().isFinishing());
	}
}
