package jalneVel.CoconutMusicPlayer;

import static jalneVel.CoconutMusicPlayer.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The free edition: banners in Now Playing and the title bars, upgrade links and PromptBuy open the store. */
@RunWith(RobolectricTestRunner.class)
public class EditionTest {

	@Test
	public void freeEditionShowsBannersAndUpgradeLinksOpenTheStore() throws Exception {
		Host.Start();
		assertFalse(AppData.GetInstance().IsPaidEdition);

		NowPlaying np = Host.Launch(Host.LauncherIntent());
		shadowOf(np).getNextStartedActivity(); // the first run's Intro
		Banner(np);

		Settings settings = Host.Launch(new Intent(RuntimeEnvironment.getApplication(), Settings.class));
		Banner(settings);

		AppData.GetInstance().MaxPlaylistCount = 1; // a limit the one existing playlist reaches
		Playlists pl = Host.Launch(new Intent(RuntimeEnvironment.getApplication(), Playlists.class));
		Find(pl.getWindow().getDecorView(), "New Playlist").performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This feature is available in the full version. Upgrade now?", shadowOf(dlg).getMessage().toString());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.Idle();
		AssertStore(pl);
		assertFalse(AppData.GetInstance().IsPaidEdition);
	}

	/** The screen shows the banner stand-in, and its "remove ads" link opens the store. */
	static void Banner(Activity a) {
		AdView ad = (AdView) Find(a.getWindow().getDecorView(), v -> v instanceof AdView);
		assertEquals("Ad", ad.getText().toString());
		Find(a.getWindow().getDecorView(), "Tap here to remove ads").performClick();
		AssertStore(a);
	}

	static void AssertStore(Activity a) {
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=jalneVel.CoconutMusicPlayer.Paid", store.getDataString());
	}
}
