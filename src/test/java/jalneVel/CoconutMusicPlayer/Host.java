package jalneVel.CoconutMusicPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFileIO;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part, as Android plays it, for the tests and the launcher: a clean AppData, media
 * durations for MediaPlayer, PlayerService created and its binder handed to bindService.
 */
public class Host {

	public static PlayerService service;

	/** Starts from a clean app storage folder and creates and registers the service. */
	public static PlayerService Start() {
		AppData.Destroy();
		Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
		ShadowMediaPlayer.setMediaInfoProvider(Host::Info);
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(PlayerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
		return service;
	}

	/** The real duration of a file (jaudiotagger), three seconds for other sources such as assets. */
	static ShadowMediaPlayer.MediaInfo Info(DataSource source) {
		int ms = 3000;
		try {
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			File file = new File((String) f.get(source));
			if (file.isFile())
				ms = (int) Math.round(AudioFileIO.read(file).getAudioHeader().getPreciseTrackLength() * 1000);
		} catch (Exception ex) {
			// not a readable audio file: keep the default
		}
		return new ShadowMediaPlayer.MediaInfo(ms, 0);
	}

	/** Launches an activity from an intent as Android does, and lets the main looper run. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T Launch(Intent intent) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		Idle();
		return activity;
	}

	/** The launcher intent of the manifest. */
	public static Intent LauncherIntent() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	public static void Idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
