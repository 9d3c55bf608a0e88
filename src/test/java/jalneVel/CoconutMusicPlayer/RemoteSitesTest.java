package jalneVel.CoconutMusicPlayer;

import static jalneVel.CoconutMusicPlayer.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.DriveServer;

/**
 * Remote sites: each kind is added through its dialog in Browse, a folder is opened, a file queued,
 * downloaded into the cache and played; then the queue's error paths. Servers: RemoteServers, on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSitesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	PlayerService service;
	Browse browse;
	File music;
	byte[] song;
	List<AutoCloseable> servers = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		service = Host.Start();
		music = tmp.newFolder("music");
		song = Put("sub/a.mp3");
		browse = Host.Launch(new Intent(RuntimeEnvironment.getApplication(), Browse.class));
	}

	@After
	public void tearDown() throws Exception {
		for (AutoCloseable s : servers)
			s.close();
		System.clearProperty("dropbox.root");
		System.clearProperty("gdrive.url");
	}

	@Test
	public void ftpSite() throws Exception {
		RemoteServers.Server ftp = Keep(RemoteServers.Ftp(music));
		AddSite(R.string.menu_add_ftp_folder, "127.0.0.1:" + ftp.port, "", "u", "p");
		QueueAndPlay("sub/a.mp3");
	}

	@Test
	public void lanSite() throws Exception {
		RemoteServers.Server smb = Keep(RemoteServers.Smb(music, tmp.newFolder()));
		AddSite(R.string.menu_add_lan_folder, "127.0.0.1:" + smb.port, "music", "guest");
		QueueAndPlay("/sub/a.mp3");
	}

	@Test
	public void httpSite() throws Exception {
		RemoteServers.Server http = Keep(RemoteServers.Http(music));
		AddSite(R.string.menu_add_http_folder, "127.0.0.1:" + http.port);
		QueueAndPlay("http://127.0.0.1:" + http.port + "/sub/a.mp3");
	}

	@Test
	public void dropboxSite() throws Exception {
		System.setProperty("dropbox.root", music.getPath());
		AddCloud(0);
		QueueAndPlay("/sub/a.mp3");
	}

	@Test
	public void googleDriveSite() throws Exception {
		DriveServer drive = DriveServer.start(music, 0);
		servers.add(drive::stop);
		System.setProperty("gdrive.url", drive.getUrl());
		AddCloud(1);
		Intent chooser = shadowOf(browse).getNextStartedActivityForResult().intent;
		shadowOf(browse).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
		QueueAndPlay("/sub/a.mp3");
	}

	/** FTP through its alternative URL (Host is a closed port); a missing file fails after InternalRetryCount tries, retry brings it back. */
	@Test
	public void ftpAltUrlMissingFileAndRetry() throws Exception {
		RemoteServers.Server ftp = Keep(RemoteServers.Ftp(music));
		AppData.GetInstance().InternalRetryWait = 10;
		AddSite(R.string.menu_add_ftp_folder, "127.0.0.1:" + RemoteServers.FreePort(), "", "u", "p");
		String sign = AppData.GetInstance().GetSiteConfig(0).GetSignature();
		Click(All(Options(Node(sign)), ImageButton.class).get(1)); // Alt. URL
		Dialog alt = ShadowDialog.getLatestDialog();
		assertTrue(alt instanceof FtpAltUrl);
		All(alt.getWindow().getDecorView(), EditText.class).get(0).setText("127.0.0.1:" + ftp.port);
		All(alt.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
		Click(Find(alt.getWindow().getDecorView(), R.string.btnok));
		Click(Node(sign));
		Node("sub"); // listed through the alternative URL

		service.AddToPlaylist(sign, new ArrayList<>(Arrays.asList("gone.mp3")));
		service.QueueAll();
		PlayerService.QueueItem q = service.GetQueueItem(0);
		Until(() -> q.GetStatus() == PlayerService.QueueItem.STATUS_FAILED);
		assertEquals(3, ftp.requests.get());
		assertEquals(PlayerService.PlayItem.STATUS_FAILED, service.GetPlayItem(0).GetStatus());
		assertEquals(0, new File(AppData.GetInstance().GetCachedFilePath("")).list().length);

		byte[] gone = Put("gone.mp3");
		service.RetryQueueItem(q);
		Until(() -> service.GetPlayItem(0).GetStatus() == PlayerService.PlayItem.STATUS_LOADED && service.GetQueueItemsCount() == 0);
		assertCached(sign, "gone.mp3", gone);

		AppData.SiteConfig site = AppData.GetInstance().GetSiteConfig(0);
		site.Pwd = "wrong";
		assertNull(site.ConnectFtp()); // a refused login is no connection
	}

	/** MaxFtpConnections bounds the downloads that run at once; abort stops a running one; a missing URL fails. */
	@Test
	public void maxConnectionsAbortAndHttpMissing() throws Exception {
		RemoteServers.Server http = Keep(RemoteServers.Http(music));
		http.gate = new CountDownLatch(1);
		Put("sub/b.mp3");
		byte[] c = Put("sub/c.mp3");
		AppData appd = AppData.GetInstance();
		appd.InternalRetryWait = 10;
		appd.MaxFtpConnections = 2;
		AddSite(R.string.menu_add_http_folder, "127.0.0.1:" + http.port);
		AppData.SiteConfig site = appd.GetSiteConfig(0);
		Click(Node(site.GetSignature()));
		Click(Find(Options(Node("sub")), R.string.menu_download_queue)); // a, b and c; the server holds each after its first KB
		Until(() -> service.GetQueueItemsCount() == 3 && http.running.get() == 2);
		Thread.sleep(200);
		assertEquals(2, http.running.get());
		assertEquals(PlayerService.QueueItem.STATUS_WAITING, service.GetQueueItem(2).GetStatus());

		String a = "http://127.0.0.1:" + http.port + "/sub/a.mp3";
		service.GetQueueItem(0).Abort(); // frees its slot at once: c starts
		assertEquals(PlayerService.QueueItem.STATUS_FAILED, service.GetQueueItem(0).GetStatus());
		Until(() -> http.running.get() == 3);
		assertEquals(PlayerService.QueueItem.STATUS_DOWNLOADING, service.GetQueueItem(2).GetStatus());
		http.gate.countDown();
		Until(() -> service.GetQueueItemsCount() == 1 && http.running.get() == 0);
		assertCached(site.GetSignature(), a.replace("a.mp3", "c.mp3"), c);
		assertNull(appd.FindCacheItem(site.GetSignature(), a));
		Until(() -> new File(appd.GetCachedFilePath("")).list().length == 2);

		service.AddQueueItem(site, a.replace("sub/a.mp3", "gone.mp3")); // a 404 page is not the file
		Until(() -> service.GetQueueItem(1).GetStatus() == PlayerService.QueueItem.STATUS_FAILED);
		assertEquals(3, http.misses.get());
		assertEquals(2, new File(appd.GetCachedFilePath("")).list().length);
	}

	/** Many downloads ending while more are queued (10 connections): the queue is changed on one thread only. */
	@Test
	public void manyDownloadsAtOnce() throws Exception {
		System.setProperty("dropbox.root", music.getPath());
		for (int i = 0; i < 40; i++)
			Put("many/" + i + ".mp3");
		AppData.GetInstance().MaxFtpConnections = 10;
		AddCloud(0);
		String sign = AppData.GetInstance().GetSiteConfig(0).GetSignature();
		Click(Node(sign));
		Click(Find(Options(Node("many")), R.string.menu_download_queue));
		// the folder is listed off the main thread: the queue is empty before it is filled too
		Until(() -> service.GetQueueItemsCount() == 0 && AppData.GetInstance().GetCacheItemCount() == 40);
		for (int i = 0; i < 40; i++)
			assertCached(sign, "/many/" + i + ".mp3", song);
	}

	/** HTTP paths are kept as HttpRun takes them, not %-encoded; the index's parent link at the web root is no folder, and no sub folder to walk. */
	@Test
	public void httpNamesWithSpacesAndTheWebRoot() throws Exception {
		RemoteServers.Server http = Keep(RemoteServers.Http(music));
		Put("My Songs/Web Song.mp3");
		AddSite(R.string.menu_add_http_folder, "127.0.0.1:" + http.port);
		String sign = AppData.GetInstance().GetSiteConfig(0).GetSignature();
		Click(Node(sign));
		Click(Node("My Songs"));
		Click(Find(Options(Node("Web Song.mp3")), R.string.menu_append_playlist));
		Until(() -> service.GetPlayItemCount() == 1);
		String url = "http://127.0.0.1:" + http.port + "/My Songs/Web Song.mp3";
		assertEquals(url, service.GetPlayItem(0).GetFilePath());
		assertEquals("Web Song.mp3", service.GetPlayItem(0).GetDisplayName());
		service.QueueAll();
		Until(() -> service.GetQueueItemsCount() == 0);
		assertCached(sign, url, song);

		for (Browse.NodeLayout n : All(browse.getWindow().getDecorView(), Browse.NodeLayout.class))
			assertNotEquals("..", n.GetName());
		View d = Options(Node(sign));
		All(d, CheckBox.class).get(0).setChecked(true);
		Click(Find(d, R.string.menu_append_playlist));
		Until(() -> service.GetPlayItemCount() > 1);
		assertEquals(3, service.GetPlayItemCount()); // Web Song again and sub/a.mp3
	}

	// ---- through the app ----

	/** Opens site > sub in Browse, queues a.mp3, waits for its download; then appends it to the playlist and plays it. */
	void QueueAndPlay(String path) throws Exception {
		String sign = AppData.GetInstance().GetSiteConfig(0).GetSignature();
		Click(Node(sign));
		Click(Node("sub"));
		Click(Find(Options(Node("a.mp3")), R.string.menu_download_queue));
		Until(() -> AppData.GetInstance().FindCacheItem(sign, path) != null && service.GetQueueItemsCount() == 0);
		assertCached(sign, path, song);

		Click(Find(Options(Node("a.mp3")), R.string.menu_append_playlist));
		Until(() -> service.GetPlayItemCount() == 1);
		assertEquals(PlayerService.PlayItem.STATUS_LOADED, service.GetPlayItem(0).GetStatus());
		service.PlayPause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(service.GetIsPlaying());
		assertTrue(service.GetCurrentPosition() >= 500);
	}

	void AddSite(int button, String... fields) {
		Click(Find(browse.getWindow().getDecorView(), button));
		View d = Dlg();
		for (int i = 0; i < fields.length; i++)
			All(d, EditText.class).get(i).setText(fields[i]);
		Click(Find(d, R.string.btnok));
	}

	/** NewCloud's buttons: 0 Dropbox, 1 Google Drive. */
	void AddCloud(int option) {
		Click(Find(browse.getWindow().getDecorView(), R.string.menu_add_cloud_folder));
		Click(All(Dlg(), ImageButton.class).get(option));
	}

	/** The options dialog of a node (a tap on a file, a long press on a folder). */
	View Options(Browse.NodeLayout node) {
		if (node.GetType() == 1)
			Click(node);
		else
			node.performLongClick();
		Host.Idle();
		return Dlg();
	}

	Browse.NodeLayout Node(String name) throws Exception {
		Browse.NodeLayout[] found = new Browse.NodeLayout[1];
		Until(() -> {
			for (Browse.NodeLayout n : All(browse.getWindow().getDecorView(), Browse.NodeLayout.class))
				if (n.GetName().equals(name))
					found[0] = n;
			return found[0] != null;
		});
		return found[0];
	}

	// ---- helpers ----

	byte[] Put(String path) throws Exception {
		return Files.readAllBytes(Copy("tagged.mp3", new File(music, path)).toPath());
	}

	RemoteServers.Server Keep(RemoteServers.Server s) {
		servers.add(s);
		return s;
	}

	static void assertCached(String sign, String path, byte[] bytes) throws Exception {
		AppData.CacheItem c = AppData.GetInstance().FindCacheItem(sign, path);
		assertArrayEquals(bytes, Files.readAllBytes(new File(AppData.GetInstance().GetCachedFilePath(c.LocalName)).toPath()));
	}
}
