package jalneVel.CoconutMusicPlayer;

import static jalneVel.CoconutMusicPlayer.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Local sites in Browse: Music/{plain.mp3, title_only.mp3, notes.txt, sub/tagged.mp3} under external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	PlayerService service;
	File music;
	String sig;
	Browse browse;
	Intent intent = new Intent(RuntimeEnvironment.getApplication(), Browse.class);

	@Before
	public void setUp() throws Exception {
		service = Host.Start();
		music = new File(Environment.getExternalStorageDirectory(), "Music");
		Put("plain.mp3", "plain.mp3");
		Put("title_only.mp3", "title_only.mp3");
		Put("plain.mp3", "notes.txt");
		Put("tagged.mp3", "sub/tagged.mp3");
		sig = "file://" + music.getAbsolutePath();
	}

	/** NewLocal: an empty path is refused; the folder picker walks into Music and fills the path; the site opens, then its sub folder. */
	@Test
	public void addLocalSiteThroughFolderPickerAndOpenIt() throws Exception {
		browse = Host.Launch(intent);
		Click(Find(Root(), browse.getString(R.string.menu_add_local_folder)));
		View local = Dlg();
		Click(Find(local, "OK"));
		assertEquals(browse.getString(R.string.alert_select_folder), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		Click(Find(local, browse.getString(R.string.strselectfolder)));
		Click(Find(Dlg(), "Music"));
		Click(Find(Dlg(), "Select"));
		assertEquals(music.getAbsolutePath(), All(local, EditText.class).get(0).getText().toString());
		Click(Find(local, "OK"));
		assertEquals(sig, AppData.GetInstance().GetSiteConfig(0).GetSignature());
		assertEquals("+ " + sig + ";", Tree());

		// folders first, then files, each sorted; notes.txt is not music
		Click(Node(sig));
		Click(Node("sub"));
		assertEquals("- " + sig + ";- sub;tagged.mp3;plain.mp3;title_only.mp3;", Tree());
		Click(Node("sub"));
		assertEquals("- " + sig + ";+ sub;plain.mp3;title_only.mp3;", Tree());
	}

	/** The empty-host alert of NewSmb, NewFtp and NewHttp, and of FtpAltUrl when the alternative URL is switched on. */
	@Test
	public void siteDialogsRefuseAnEmptyHost() throws Exception {
		AppData.SiteConfig ftp = AppData.GetInstance().new SiteConfig();
		ftp.Protocol = 3;
		ftp.Host = "127.0.0.1:1";
		AppData.GetInstance().AddSiteConfig(ftp);
		browse = Host.Launch(intent);
		int[][] cases = { { R.string.menu_add_lan_folder, R.string.alert_enter_lan_ip }, { R.string.menu_add_ftp_folder, R.string.alert_enter_ftp },
				{ R.string.menu_add_http_folder, R.string.alert_enter_http } };
		for (int[] c : cases) {
			Click(Find(Root(), browse.getString(c[0])));
			View d = Dlg();
			Click(Find(d, "OK"));
			assertEquals(browse.getString(c[1]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			Click(Find(d, "Cancel"));
		}
		View alt = Icon("ftp://127.0.0.1:1", 1);
		All(alt, CheckBox.class).get(0).setChecked(true);
		Click(Find(alt, "OK"));
		assertEquals(browse.getString(R.string.alert_enter_ftp), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, AppData.GetInstance().GetSiteConfigCount());
		assertFalse(ftp.UseAltUrl);
	}

	/** Append takes the site's own files; with sub folders ticked, those of sub/ too; a file node appends itself; queue skips local files. */
	@Test
	public void appendWithAndWithoutSubFolders() throws Exception {
		Open();
		Option(sig, R.string.menu_append_playlist, false);
		assertItems("/plain.mp3", "/title_only.mp3");
		Option(sig, R.string.menu_append_playlist, true);
		assertItems("/plain.mp3", "/title_only.mp3", "/plain.mp3", "/title_only.mp3", "/sub/tagged.mp3");
		Click(Node(sig));
		Click(Node("title_only.mp3"));
		Click(Find(Dlg(), browse.getString(R.string.menu_append_playlist)));
		assertEquals(6, service.GetPlayItemCount());
		assertEquals("/title_only.mp3", service.GetPlayItem(5).GetFilePath());

		// a local file plays in place: queueing its folder downloads nothing and leaves the items loaded
		Option(sig, R.string.menu_download_queue, true);
		assertEquals(0, service.GetQueueItemsCount());
		assertEquals(PlayerService.PlayItem.STATUS_LOADED, service.GetPlayItem(4).GetStatus());
	}

	/** Replace clears the list first: a folder replaces it with its files; with sub folders ticked, the whole site. */
	@Test
	public void replaceWithAndWithoutSubFolders() throws Exception {
		service.AddToPlaylist(sig, new ArrayList<String>(Arrays.asList("/plain.mp3")));
		Open();
		Click(Node(sig));
		Option("sub", R.string.menu_replace_playlist, false);
		assertItems("/sub/tagged.mp3");
		Option(sig, R.string.menu_replace_playlist, true);
		assertItems("/plain.mp3", "/title_only.mp3", "/sub/tagged.mp3");
	}

	/** Create asks a name (first unused default), creates and opens that playlist and fills it; the old one is kept. */
	@Test
	public void createPlaylistWithAndWithoutSubFolders() throws Exception {
		service.AddToPlaylist(sig, new ArrayList<String>(Arrays.asList("/plain.mp3")));
		Open();
		Option(sig, R.string.menu_create_playlist, false);
		assertEquals("Unnamed playlist 2", All(Dlg(), EditText.class).get(0).getText().toString());
		Click(Find(Dlg(), "OK"));
		assertEquals("Unnamed playlist 2", service.GetActivePlaylistName());
		assertItems("/plain.mp3", "/title_only.mp3");

		Option(sig, R.string.menu_create_playlist, true);
		All(Dlg(), EditText.class).get(0).setText("Rec");
		Click(Find(Dlg(), "OK"));
		assertEquals("Rec", service.GetActivePlaylistName());
		assertItems("/plain.mp3", "/title_only.mp3", "/sub/tagged.mp3");
		assertEquals(Arrays.asList("0|0", sig + "|/plain.mp3"), Lines("Unnamed playlist 1"));
	}

	/** Copy name, edit (the new signature reaches the open playlist and the other playlist files), delete. */
	@Test
	public void copyNameEditAndDeleteSite() throws Exception {
		service.AddToPlaylist(sig, new ArrayList<String>(Arrays.asList("/plain.mp3")));
		Files.write(new File(AppData.GetInstance().GetPlaylistPath(), "Other.txt").toPath(), ("0|0\n" + sig + "|/sub/tagged.mp3\nsmb://pc|/a.mp3\n").getBytes());
		Open();
		Click(Node(sig));
		Icon("sub", 2);
		ClipboardManager cm = (ClipboardManager) browse.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("sub", cm.getPrimaryClip().getItemAt(0).getText().toString());

		File moved = new File(music.getParentFile(), "Moved");
		View edit = Icon(sig, 0);
		All(edit, EditText.class).get(0).setText(moved.getPath() + "/");
		Click(Find(edit, "OK"));
		String sig2 = "file://" + moved.getPath();
		assertEquals("+ " + sig2 + ";", Tree());
		assertEquals(Arrays.asList(sig2 + "|/plain.mp3"), Lines("Unnamed playlist 1").subList(1, 2));
		assertEquals(Arrays.asList("0|0", sig2 + "|/sub/tagged.mp3", "smb://pc|/a.mp3"), Lines("Other"));

		Icon(sig2, 3);
		assertEquals("", Tree());
		assertEquals(0, AppData.GetInstance().GetSiteConfigCount());
	}

	/** Leaving keeps the open folders and the scroll offset; reopening shows them again. */
	@Test
	public void reopenKeepsTheTree() throws Exception {
		for (int i = 0; i < 12; i++)
			Put("plain.mp3", "sub/t" + i + ".mp3");
		Open();
		ActivityController<Browse> c = Robolectric.buildActivity(Browse.class, intent).setup();
		browse = c.get();
		Host.Idle();
		Click(Node(sig));
		Click(Node("sub"));
		String tree = Tree();
		ScrollView sv = All(Root(), ScrollView.class).get(0);
		sv.scrollTo(0, 150);
		assertEquals(150, sv.getScrollY());
		c.pause().stop().destroy();

		browse = Host.Launch(intent);
		assertEquals(tree, Tree());
		assertEquals(150, All(Root(), ScrollView.class).get(0).getScrollY());
	}

	// ---- helpers ----

	void Put(String audio, String path) throws Exception {
		Copy(audio, new File(music, path));
	}

	/** The local site in AppData, then Browse started by its intent. */
	void Open() throws Exception {
		AppData.SiteConfig site = AppData.GetInstance().new SiteConfig();
		site.HomePath = music.getAbsolutePath();
		AppData.GetInstance().AddSiteConfig(site);
		browse = Host.Launch(intent);
	}

	/** Opens a node's options (long press) and picks a playlist button, ticking "include subfolders" first when rec. */
	void Option(String node, int button, boolean rec) {
		Node(node).performLongClick();
		Host.Idle();
		All(Dlg(), CheckBox.class).get(0).setChecked(rec);
		Click(Find(Dlg(), browse.getString(button)));
	}

	/** Opens a node's options and presses an icon button (0 edit, 1 alt. URL, 2 copy name, 3 delete); returns the latest dialog. */
	View Icon(String node, int icon) {
		Node(node).performLongClick();
		Host.Idle();
		Click(All(Dlg(), ImageButton.class).get(icon));
		return Dlg();
	}

	/** The service's items and the active playlist file hold these paths of the site, in order. */
	void assertItems(String... paths) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < service.GetPlayItemCount(); i++)
			lines.add(service.GetPlayItem(i).GetSiteSignature() + "|" + service.GetPlayItem(i).GetFilePath());
		List<String> want = new ArrayList<String>();
		for (String p : paths)
			want.add(sig + "|" + p);
		assertEquals(want, lines);
		assertEquals(want, Lines(service.GetActivePlaylistName()).subList(1, lines.size() + 1));
	}

	List<String> Lines(String playlist) throws Exception {
		return Files.readAllLines(new File(AppData.GetInstance().GetPlaylistPath(), playlist + ".txt").toPath());
	}

	/** The shown rows of the tree, in order. */
	String Tree() {
		String s = "";
		for (Browse.NodeLayout n : All(Root(), Browse.NodeLayout.class))
			s += All(n, TextView.class).get(0).getText() + ";";
		return s;
	}

	Browse.NodeLayout Node(String name) {
		for (Browse.NodeLayout n : All(Root(), Browse.NodeLayout.class))
			if (n.GetName().equals(name))
				return n;
		throw new AssertionError("no node " + name);
	}

	View Root() {
		return browse.getWindow().getDecorView();
	}
}
