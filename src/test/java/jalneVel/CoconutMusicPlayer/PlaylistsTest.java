/*
 * Drives the Playlists activity through its rows, the New Playlist button, the row context menu
 * and the name dialogs. Each test then checks the names AppData keeps and what the bound
 * PlayerService plays. Menu long-clicks a row by its text and returns the items the menu offered,
 * so tests can check which actions appear for the active list and for other lists. Dlg() is the
 * search root for the dialogs' fields and buttons, and confirmations are read through
 * ShadowAlertDialog.
 */
package jalneVel.CoconutMusicPlayer;

import static jalneVel.CoconutMusicPlayer.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

	PlayerService service;
	String sig;

	@Before
	public void setUp() throws Exception {
		service = Host.Start();
		sig = "file://" + Music("plain.mp3", "tagged.mp3");
	}

	/** Long-clicks a row and picks an item of its context menu; returns the items offered. */
	static String Menu(Playlists a, String row, String item) {
		// Host.Idle lets the menu appear before Pick; the delete test passes null as the item just
		// to read what is offered.
		Find(a.getWindow().getDecorView(), row).performLongClick();
		Host.Idle();
		return Pick(item);
	}

	@Test
	public void openCreateRenameAndDeletePlaylists() throws Exception {
		service.AddToPlaylist(sig, new ArrayList<String>(Arrays.asList("/plain.mp3")));
		// Playback starts before Playlists opens, so the test can see that it continues after
		// switching lists.
		service.PlayPause();
		Playlists a = Host.Launch(new Intent(RuntimeEnvironment.getApplication(), Playlists.class));
		View root = a.getWindow().getDecorView();

		// create: the dialog offers the first unused default name
		Click(Find(root, "New Playlist"));
		// "Unnamed playlist 1" already exists, so the first unused default name is "Unnamed
		// playlist 2".
		assertEquals("Unnamed playlist 2", ((EditText) Find(Dlg(), "Unnamed playlist 2")).getText().toString());
		Click(Find(Dlg(), "OK"));
		assertNotNull(Find(root, "Unnamed playlist 2"));

		// rename the new one, then give it an item
		assertEquals("[Rename, Delete]", Menu(a, "Unnamed playlist 2", "Rename"));
		((EditText) Find(Dlg(), "Unnamed playlist 2")).setText("Rock");
		Click(Find(Dlg(), "OK"));
		// After the rename no row shows the old name.
		assertNull(Find(root, Text("Unnamed playlist 2")));
		File rock = new File(AppData.GetInstance().GetPlaylistPath() + "Rock.txt");
		// Rock.txt is written directly in playlist format: header "0|0" and one item.
		try (FileWriter w = new FileWriter(rock)) {
			w.write("0|0\n" + sig + "|/tagged.mp3\n");
		}

		// open it: the player keeps playing, now the other list
		Click(Find(root, "Rock"));
		// Tapping a row opens that list and closes Playlists; the service switches while playing,
		// now at tagged.mp3.
		assertTrue(a.isFinishing());
		assertEquals("Rock", service.GetActivePlaylistName());
		assertTrue(service.GetIsPlaying());
		assertEquals("/tagged.mp3", service.GetPlayItem(0).GetFilePath());

		// delete: not offered for the active list; the other one asks first
		a = Host.Launch(new Intent(RuntimeEnvironment.getApplication(), Playlists.class));
		// Rock is now active, so its menu offers only Rename.
		assertEquals("[Rename]", Menu(a, "Rock", null));
		Menu(a, "Unnamed playlist 1", "Delete");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete the playlist \"Unnamed playlist 1\"?", shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.Idle();
		// After confirming, only Rock remains in AppData.
		assertEquals(Arrays.asList("Rock"), AppData.GetInstance().GetPlaylists());
		assertNull(Find(a.getWindow().getDecorView(), Text("Unnamed playlist 1")));
	}

	@Test
	public void badNamesAreRefusedWithTheirAlerts() throws Exception {
		// Rock exists beforehand, so "ROCK" is a duplicate differing only in case.
		AppData.GetInstance().CreatePlaylist("Rock");
		Playlists a = Host.Launch(new Intent(RuntimeEnvironment.getApplication(), Playlists.class));
		Click(Find(a.getWindow().getDecorView(), "New Playlist"));
		Dialog d = ShadowDialog.getLatestDialog();
		EditText name = (EditText) Find(Dlg(), "Unnamed playlist 2");
		// Each bad name (blank, containing a slash, or a duplicate in another case) shows its own
		// alert and leaves the dialog open, so nothing is created and the two playlists remain.
		String[][] cases = { { " ", "Enter a name for the playlist:" }, { "a/b", "The playlist name cannot contain /." },
				{ "ROCK", "A playlist named \"ROCK\" already exists." } };
		for (String[] c : cases) {
			name.setText(c[0]);
			Click(Find(d.getWindow().getDecorView(), "OK"));
			assertEquals(c[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertTrue(d.isShowing());
		}
		assertEquals(2, AppData.GetInstance().GetPlaylists().size());

		// renaming to the same name in other case skips the duplicate check
		d.dismiss();
		Menu(a, "Rock", "Rename");
		((EditText) Find(Dlg(), "Rock")).setText("ROCK");
		Click(Find(Dlg(), "OK"));
		// The same name in another case is accepted as a rename, and the list now shows ROCK.
		assertEquals("[ROCK, Unnamed playlist 1]", AppData.GetInstance().GetPlaylists().toString());
	}
}
