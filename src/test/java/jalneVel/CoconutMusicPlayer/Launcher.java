package jalneVel.CoconutMusicPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does (README: the start command): the manifest's launcher intent
 * opens its activity with PlayerService bound, and each screen that opens is written as a
 * screenshot into target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		Host.Start();
		Activity activity = Host.Launch(Host.LauncherIntent());
		Screenshot(activity, "nowplaying");
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null)
			Screenshot(Host.Launch(next), next.getComponent().getShortClassName().replace(".", ""));
	}

	static void Screenshot(Activity activity, String name) throws Exception {
		Thread.sleep(1500); // the screen's own update thread posts its first refresh
		Host.Idle();
		View root = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File file = new File("target/screenshot-" + name + ".png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}
}
