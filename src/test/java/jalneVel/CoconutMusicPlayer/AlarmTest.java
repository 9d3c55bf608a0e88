/*
 * Drives the alarm feature under Robolectric: the settings screen that turns the alarm on,
 * previews and saves it, and the Alarm screen that opens when the scheduled alarm fires. Each test
 * starts from Host.Start, which resets AppData and registers a new PlayerService, and the
 * assertions read that service's playback state. Fire schedules through Factory.SetAlarm, fires
 * the next alarm on the shadow AlarmManager and launches the activity it started. Pick turns the
 * TimePicker, and AssertScheduled checks the next scheduled alarm and its toast.
 */
package jalneVel.CoconutMusicPlayer;

import static jalneVel.CoconutMusicPlayer.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** AlarmSettings and the Alarm screen started by the alarm that Factory.SetAlarm schedules. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	PlayerService service;
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new instance for each test, so these handles come fresh each time; later
	 * steps read this shadow's scheduled list through peekNextScheduledAlarm and
	 * getScheduledAlarms.
	 */
	ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

	@Before
	public void setUp() {
		service = Host.Start();
	}

	@Test
	public void settingsSaveSchedulesPreviewOffersSaveAndOffCancels() throws Exception {
		AlarmSettings a = Host.Launch(new Intent(app, AlarmSettings.class));
		// The assertion below compares the whole label text, including its trailing newline.
		find(a, "Alarm is OFF").performClick();
		assertEquals("Alarm is ON\n", ((TextView) find(a, "Alarm is")).getText().toString());
		find(a, "+").performClick();
		// This click toggles the option, and the saved value checked below is off.
		find(a, "Slowly increase").performClick();
		// One minute ahead keeps the chosen time later today, so the toast is expected to say
		// "today".
		Calendar at = Pick(a, 1);
		// The screen has unsaved changes here, so Preview shows a confirmation dialog instead of
		// starting the alarm at once.
		find(a, "Preview").performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dlg).getMessage().toString().startsWith("Your changes are not saved"));
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The checks below show that the positive button both saves the settings and schedules the
		// alarm before it starts the Alarm screen.
		Host.Idle();
		assertEquals(Alarm.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		AppData d = AppData.GetInstance();
		assertTrue(d.AlarmEnabled);
		assertEquals(15, d.AlarmSnoozeMinutes);
		assertFalse(d.AlarmIncrementVolume);
		// Compares minutes of the day so the date is ignored, e.g. 07:05 gives 7 * 60 + 5 = 425 on
		// both sides.
		assertEquals(at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE), d.AlarmHour * 60 + d.AlarmMinute);
		AssertScheduled(at);

		a = Host.Launch(new Intent(app, AlarmSettings.class));
		find(a, "Preview").performClick(); // nothing changed: straight to the alarm screen
		assertEquals(Alarm.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Turning the alarm off and saving finishes the screen and also removes the scheduled
		// alarm.
		find(a, "Alarm is ON").performClick();
		find(a, "Save").performClick();
		assertTrue(a.isFinishing());
		assertFalse(AppData.GetInstance().AlarmEnabled);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void alarmTimeOfThisMinuteRollsOverToTomorrow() throws Exception {
		AlarmSettings a = Host.Launch(new Intent(app, AlarmSettings.class));
		// The seconds of the picked time are zeroed, so the current minute is already past. For
		// example, at 10:30:20 the pick is 10:30:00, and the alarm is expected at 10:30 the next
		// day.
		Calendar at = Pick(a, 0);
		find(a, "Save").performClick();
		at.add(Calendar.DAY_OF_MONTH, 1);
		AssertScheduled(at);
		// The trailing space matches the text AssertScheduled builds for the next day.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" tomorrow "));
	}

	@Test
	public void firedAlarmPlaysPlaylistLoudSnoozesKeepsPlayingTurnsOff() throws Exception {
		File dir = new File(AppData.GetInstance().GetPlaylistPath()).getParentFile();
		Copy("tagged.mp3", new File(dir, "t.mp3"));
		ArrayList<String> paths = new ArrayList<String>();
		paths.add("/t.mp3");
		service.AddToPlaylist("file://" + dir, paths);
		// A volume below the maximum shows both that the alarm raises it and that snooze restores
		// it to 3.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

		Alarm a = Fire(60);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		assertTrue(service.GetIsPlaying());
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		ShadowMediaPlayer player = shadowOf((MediaPlayer) Field(service, "mPlayer"));
		assertTrue(player.getLeftVolume() < 0.1f); // the fade starts from silence
		// The alarm screen has no player of its own, so the sound comes from the service playing
		// the playlist.
		assertNull(Field(a, "mPlayer"));

		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back, pressed and released, does not close the alarm screen.
		assertFalse(a.isFinishing());
		SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
		String clock = ((TextView) Field(a, "lblTime")).getText().toString();
		// Uses the default locale, and also accepts the previous minute in case the minute changes
		// between the label's update and this check.
		assertTrue(clock, clock.equals(df.format(new Date())) || clock.equals(df.format(new Date(System.currentTimeMillis() - 60000))));

		long now = System.currentTimeMillis();
		find(a, "Snooze").performClick();
		assertTrue(a.isFinishing());
		assertFalse(service.GetIsPlaying());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// 600000 ms is ten minutes after the click, with two seconds of slack.
		assertEquals(now + 600000, alarms.peekNextScheduledAlarm().triggerAtTime, 2000);

		// With 0 no new alarm is scheduled, so this fires the snooze alarm that is already
		// pending.
		a = Fire(0);
		find(a, "keep playing").performClick();
		assertTrue(a.isFinishing());
		assertTrue(service.GetIsPlaying());
		assertFalse(AppData.GetInstance().AlarmEnabled);

		// Keep playing turned the alarm off, so it is switched back on before the next firing.
		AppData.GetInstance().AlarmEnabled = true;
		a = Fire(60);
		find(a, "Turn Off").performClick();
		assertFalse(service.GetIsPlaying());
		assertFalse(AppData.GetInstance().AlarmEnabled);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void firedAlarmWithoutLoadedTrackLoopsDefaultSound() throws Exception {
		// The playlist is empty here, so the screen plays a sound on its own MediaPlayer.
		Alarm a = Fire(60);
		MediaPlayer mp = (MediaPlayer) Field(a, "mPlayer");
		assertTrue(mp.isPlaying());
		assertTrue(mp.isLooping());
		assertFalse(service.GetIsPlaying());
		assertNotNull(Find(a.getWindow().getDecorView(), v -> v instanceof AdView)); // the free edition's banner
		find(a, "Turn Off").performClick();
		assertFalse(mp.isPlaying());
		// Turn Off stops that player and clears the field.
		assertNull(Field(a, "mPlayer"));

		// a rotation rebuilds the screen: the old sound ends and the new screen loops its own
		ActivityController<Alarm> c = Robolectric.buildActivity(Alarm.class, new Intent(app, Alarm.class)).setup();
		Host.Idle();
		// Keeps the first screen's player so it can be checked after the rebuild.
		mp = (MediaPlayer) Field(c.get(), "mPlayer");
		c.recreate();
		Host.Idle();
		assertFalse(mp.isPlaying());
		assertTrue(((MediaPlayer) Field(c.get(), "mPlayer")).isPlaying());
	}

	/** The current item is not downloaded yet: the alarm plays the nearest loaded item before it. */
	@Test
	public void firedAlarmFallsBackToTheNearestLoadedItemBefore() throws Exception {
		AppData d = AppData.GetInstance();
		AppData.SiteConfig web = d.new SiteConfig();
		web.Protocol = AppData.SiteConfig.PROTOCOL_HTTP;
		web.Host = "127.0.0.1:1";
		d.AddSiteConfig(web);
		d.BufferNumber = 0; // nothing is downloaded: the web items stay unloaded
		String url = "http://127.0.0.1:1/";
		// Items 0 and 1 are web files, item 2 is the only local file, and item 3 (c.mp3) is
		// another web file. With BufferNumber 0 only item 2 is loaded, so index 2 is the result
		// the assertion below expects.
		service.AddToPlaylist(web.GetSignature(), new ArrayList<String>(Arrays.asList(url + "a.mp3", url + "b.mp3")));
		service.AddToPlaylist("file://" + Music("tagged.mp3"), "/tagged.mp3");
		service.AddToPlaylist(web.GetSignature(), url + "c.mp3");
		Fire(60);
		assertEquals(2, service.GetCurrentPlaylistIndex());
		assertTrue(((MediaPlayer) Field(service, "mPlayer")).isPlaying());
	}

	/** Schedules with Factory.SetAlarm (when seconds > 0), fires the scheduled alarm as the host does, launches what it starts. */
	Alarm Fire(int seconds) throws Exception {
		// With 0 or less nothing is scheduled here, and the alarm already pending is fired.
		if (seconds > 0)
			Factory.SetAlarm(app, seconds);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// The alarm starts its activity from the application context, so the intent shows up on
		// the application's shadow.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Alarm.class.getName(), started.getComponent().getClassName());
		return Host.Launch(started);
	}

	/** Picks now + minutes on the time picker (as a user turns it) and returns that time. */
	static Calendar Pick(Activity a, int minutes) throws Exception {
		// Waits out the last five seconds of a minute so that the picked minute and the minute the
		// screen saves in stay the same. For example, at 10:59:57 it waits until 11:00.
		while (Calendar.getInstance().get(Calendar.SECOND) >= 55)
			Thread.sleep(500); // keep clear of a minute change
		Calendar at = Calendar.getInstance();
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		at.add(Calendar.MINUTE, minutes);
		TimePicker tp = (TimePicker) Find(a.getWindow().getDecorView(), v -> v instanceof TimePicker);
		// setHour takes the 24-hour value, whatever the picker's display mode.
		tp.setHour(at.get(Calendar.HOUR_OF_DAY));
		tp.setMinute(at.get(Calendar.MINUTE));
		return at;
	}

	/** The alarm is scheduled for that time (to the second) and its toast names the time and day. */
	void AssertScheduled(Calendar at) {
		ShadowAlarmManager.ScheduledAlarm s = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, s.type);
		// Allows 1.5 s of drift from the picked minute.
		assertEquals(at.getTimeInMillis(), s.triggerAtTime, 1500);
		boolean today = at.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		// Locale.US fixes the AM/PM text that the toast is expected to show.
		String time = new SimpleDateFormat("hh:mm a", Locale.US).format(at.getTime());
		assertEquals("Alarm set for " + time + " " + (today ? "today" : "tomorrow "), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Unlike Host.Find, this matches a TextView whose text contains the string, and it returns
	 * null when none matches.
	 */
	static View find(Activity a, String text) {
		return Find(a.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
	}
}
