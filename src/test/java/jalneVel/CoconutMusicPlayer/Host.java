package jalneVel.CoconutMusicPlayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFileIO;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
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

	// ---- shared by the tests ----

	/** Copies a test audio file (src/test/resources/audio) to that file, making its folder. */
	public static File Copy(String audio, File to) throws Exception {
		to.getParentFile().mkdirs();
		try (InputStream in = Host.class.getResourceAsStream("/audio/" + audio)) {
			Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return to;
	}

	/** Copies those test audio files into the folder "music" of the app's storage and returns it. */
	public static File Music(String... audio) throws Exception {
		File dir = new File(new File(AppData.GetInstance().GetPlaylistPath()).getParentFile(), "music");
		for (String n : audio)
			Copy(n, new File(dir, n));
		return dir;
	}

	/** Every view of that type in the tree, the root first. */
	public static <T extends View> List<T> All(View v, Class<T> cls) {
		List<T> out = new ArrayList<T>();
		if (cls.isInstance(v))
			out.add(cls.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(All(((ViewGroup) v).getChildAt(i), cls));
		return out;
	}

	/** The first view of the tree that passes the check, or null. */
	public static View Find(View root, Predicate<View> p) {
		for (View v : All(root, View.class))
			if (p.test(v))
				return v;
		return null;
	}

	/** The check for a view that shows exactly this text. */
	public static Predicate<View> Text(String text) {
		return v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text);
	}

	/** The first view that shows exactly this text; fails when there is none. */
	public static TextView Find(View root, String text) {
		View v = Find(root, Text(text));
		if (v == null)
			throw new AssertionError("no view " + text);
		return (TextView) v;
	}

	public static TextView Find(View root, int text) {
		return Find(root, root.getContext().getString(text));
	}

	/** Clicks a view (it must take the click) and lets the main looper run. */
	public static void Click(View v) {
		assertTrue(v.performClick());
		Idle();
	}

	/** The window of the latest dialog. */
	public static View Dlg() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Picks an item of the latest list dialog (null: dismisses it); returns the items offered. */
	public static String Pick(String item) {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ArrayList<String> items = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			items.add(menu.getListView().getAdapter().getItem(i).toString());
		if (item != null)
			shadowOf(menu).clickOnItem(items.indexOf(item));
		else
			menu.dismiss();
		Idle();
		return items.toString();
	}

	/** Lets the main looper and the other threads work until the condition holds; fails after 15 s. */
	public static void Until(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			Idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Lets a screen's own update thread post its next refresh, and runs it. */
	public static void Tick() throws Exception {
		Idle();
		Thread.sleep(1100);
		Idle();
	}

	/** A private field's value. */
	public static Object Field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
