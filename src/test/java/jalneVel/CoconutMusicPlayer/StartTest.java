package jalneVel.CoconutMusicPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensNowPlayingBindsServiceAndCreatesFirstPlaylist() throws Exception {
		PlayerService service = Host.Start();
		NowPlaying activity = Host.Launch(Host.LauncherIntent());

		// assertSame: it must be the very service object returned by Host.Start.
		assertSame(service, ((PlayerServiceManager) Host.Field(activity, "playerServiceManager")).GetService());
		assertEquals("Unnamed playlist 1", service.GetActivePlaylistName());
		File list = new File(AppData.GetInstance().GetPlaylistPath() + "Unnamed playlist 1.txt");
		try (BufferedReader r = new BufferedReader(new FileReader(list))) {
			assertEquals("0|0", r.readLine());
		}
		assertEquals(Intro.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
