/*
 * Checks the download cache kept in AppData and the Settings screen. setUp resets state through
 * Host.Start and registers an FTP site with one retry and a 10 ms wait, and every entry made by
 * Cache uses that site's signature. The tests play from cached copies, push the cache past
 * MaxCacheSize so AppData's clean thread runs, and reload AppData through Destroy and GetInstance
 * to see what was kept. The clean thread is reached through its private field. The last test
 * drives the NumericUpDown spinners of Settings and its Save and Cancel buttons.
 */
package jalneVel.CoconutMusicPlayer;

import static jalneVel.CoconutMusicPlayer.Host.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheAndSettingsTest {

	/**
	 * Gives each test its own folder, deleted afterwards; it serves as the HTTP server's root.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	PlayerService service;
	AppData d;
	String sig;

	@Before
	public void setUp() {
		service = Host.Start();
		d = AppData.GetInstance();
		AppData.SiteConfig site = d.new SiteConfig();
		site.Protocol = AppData.SiteConfig.PROTOCOL_FTP;
		site.Host = "127.0.0.1:1";
		d.AddSiteConfig(site);
		d.InternalRetryCount = 1;
		d.InternalRetryWait = 10;
		sig = site.GetSignature();
	}

	/** A cache entry of this site, with a file of the given bytes in the cache folder (none when bytes < 0). */
	AppData.CacheItem Cache(String path, String local, int kb, int minute, int bytes) throws Exception {
		// A negative value writes no file, and 0 writes an empty one. The entry's SizeKB is set on
		// its own and does not depend on the file's real size.
		if (bytes >= 0)
			Files.write(new File(d.GetCachedFilePath(local)).toPath(), new byte[bytes]);
		AppData.CacheItem c = d.new CacheItem();
		c.Signature = sig;
		c.FilePath = path;
		c.LocalName = local;
		c.SizeKB = kb;
		c.AccessedMinute = minute;
		d.AddCacheItem(c);
		return c;
	}

	@Test
	public void cachedFilesAreReusedAndStaleEntriesDropped() throws Exception {
		// The real file is copied first, and Cache is called with -1 so it does not overwrite it;
		// c2.mp3 gets no file at all.
		Copy("tagged.mp3", new File(d.GetCachedFilePath("c1.mp3")));
		AppData.CacheItem song = Cache("/song.mp3", "c1.mp3", 40, 1, -1);
		Cache("/gone.mp3", "c2.mp3", 40, 1, -1);

		service.AddToPlaylist(sig, new ArrayList<String>(Arrays.asList("/song.mp3", "/gone.mp3")));
		assertEquals(PlayerService.PlayItem.STATUS_LOADED, service.GetPlayItem(0).GetStatus());
		// Adding to the playlist drops an entry whose file is missing and leaves that item
		// unloaded.
		assertNull(d.FindCacheItem(sig, "/gone.mp3"));
		assertEquals(PlayerService.PlayItem.STATUS_VIRGIN, service.GetPlayItem(1).GetStatus());

		// playing takes the cached copy; only the missing one goes to the download queue
		service.PlayPause();
		// 2090 ms is the duration Host.Info reads from tagged.mp3, so playback used the cached
		// copy.
		assertEquals(2090, service.GetDuration(), 50);
		assertEquals("Test Artist - Test Title", service.GetPlayItem(0).GetDisplayName());
		long base = new GregorianCalendar(2013, Calendar.AUGUST, 22).getTimeInMillis(); // minutes count from here
		// Playing updates the entry's AccessedMinute to minutes since that base, within one
		// minute.
		assertEquals((System.currentTimeMillis() - base) / 60000d, song.AccessedMinute, 1);
		assertEquals(1, service.GetQueueItemsCount());
		assertEquals("/gone.mp3", service.GetQueueItem(0).GetFilePath());
		Until(() -> service.GetPlayItem(1).GetStatus() == PlayerService.PlayItem.STATUS_FAILED);
		assertEquals(PlayerService.PlayItem.STATUS_FAILED, service.GetPlayItem(1).GetStatus());
	}

	@Test
	public void cleaningKeepsTheActivePlaylistAndRemovesUnknownFiles() throws Exception {
		d.MaxCacheSize = 2; // cleaned to 90% of 2 MB = 1843 KB, every 10% (0 MB) added
		service.AddToPlaylist(sig, new ArrayList<String>(Arrays.asList("/keep.mp3")));
		// keep.mp3 is older (minute 1) than old.mp3 (minute 2), but it is in the active playlist.
		// With 1000 + 700 + 600 = 2300 KB over the 1843 KB target, removing old.mp3 leaves 1600
		// KB.
		Cache("/keep.mp3", "k.mp3", 1000, 1, 1);
		Cache("/old.mp3", "o.mp3", 700, 2, 1);
		// A file with no cache entry, which cleaning deletes.
		File stray = new File(d.GetCachedFilePath("stray.mp3"));
		stray.createNewFile();
		// a download still running: its file has no cache entry yet
		File web = Copy("tagged.mp3", tmp.newFile("w.mp3"));
		RemoteServers.Server http = RemoteServers.Http(tmp.getRoot());
		// The gate is released only after the clean thread has been joined, so the download's file
		// still exists while cleaning runs.
		http.gate = new CountDownLatch(1);
		AppData.SiteConfig site = d.new SiteConfig();
		site.Protocol = AppData.SiteConfig.PROTOCOL_HTTP;
		site.Host = "127.0.0.1:" + http.port;
		d.AddSiteConfig(site);
		String url = "http://" + site.Host + "/w.mp3";
		service.AddQueueItem(site, url);
		Until(() -> service.GetQueueItem(0).GetDownloadedSize() > 0);
		// 600 KB counts as 1 MB added: the clean thread starts
		Cache("/new.mp3", "n.mp3", 600, 3, 600 * 1024);
		// The field may already be null if the thread has ended; joining waits at most 10 s.
		Thread t = (Thread) Field(d, "cleanCacheThread");
		if (t != null)
			t.join(10000);
		http.gate.countDown();
		Until(() -> service.GetQueueItemsCount() == 0);
		http.close();
		// The finished download matches the served bytes, so cleaning left the file of the running
		// download alone.
		assertArrayEquals(Files.readAllBytes(web.toPath()), Files.readAllBytes(new File(d.GetCachedFilePath(d.FindCacheItem(site.GetSignature(), url).LocalName)).toPath()));

		assertFalse(stray.exists());
		assertFalse(new File(d.GetCachedFilePath("o.mp3")).exists());
		assertTrue(new File(d.GetCachedFilePath("k.mp3")).exists());
		assertTrue(new File(d.GetCachedFilePath("n.mp3")).exists());
		// Reloads AppData so the checks below read the persisted cache list.
		AppData.Destroy();
		d = AppData.GetInstance();
		assertNull(d.FindCacheItem(sig, "/old.mp3"));
		assertNotNull(d.FindCacheItem(sig, "/keep.mp3"));
		assertNotNull(d.FindCacheItem(sig, "/new.mp3"));
	}

	/** The clean thread works on the cache list while the main thread adds and looks up entries. */
	@Test
	public void cleaningWhileTheMainThreadChangesTheCacheList() throws Exception {
		d.MaxCacheSize = 2;
		for (int i = 0; i < 400; i++)
			Cache("/f" + i + ".mp3", "f" + i + ".mp3", 1, i + 1, 0);
		// big.mp3 is the oldest entry, at minute 0. With 2400 KB over 1843 KB, removing its 2000
		// KB is enough, so f1.mp3 stays.
		Cache("/big.mp3", "big.mp3", 2000, 0, 600 * 1024); // 1 MB added: the clean thread starts
		Thread t = (Thread) Field(d, "cleanCacheThread");
		// While the clean thread lives, entries are added and looked up on this thread.
		for (int i = 0; t != null && t.isAlive(); i++) {
			Cache("/n" + i + ".mp3", "n" + i + ".mp3", 1, 1000, -1);
			d.FindCacheItem(sig, "/f1.mp3");
		}
		assertNull(Field(d, "cleanCacheThread")); // the thread ended normally
		assertNull(d.FindCacheItem(sig, "/big.mp3"));
		assertNotNull(d.FindCacheItem(sig, "/f1.mp3"));
	}

	/**
	 * Clicks the spinner's button that shows exactly that text.
	 */
	static void Num(NumericUpDown n, String button, int times) {
		for (int i = 0; i < times; i++)
			Find(n, button).performClick();
	}

	static String Value(NumericUpDown n) {
		// Child 1 is the TextView that shows the spinner's value.
		return ((TextView) n.getChildAt(1)).getText().toString();
	}

	@Test
	public void settingsSaveOrCancelWithBoundedSpinners() throws Exception {
		// 3000 + 2632 = 5632 KB, about 5.5 MB, which the screen shows as "6 MB".
		Cache("/a.mp3", "a.mp3", 3000, 1, -1);
		Cache("/b.mp3", "b.mp3", 2632, 1, -1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Settings.class);
		Settings s = Host.Launch(intent);
		View root = s.getWindow().getDecorView();
		assertNotNull(Find(root, "Cache used: 6 MB (2 files)"));
		List<NumericUpDown> nums = All(root, NumericUpDown.class);
		assertEquals("[2, 1, 2,000]", Arrays.asList(Value(nums.get(0)), Value(nums.get(1)), Value(nums.get(2))).toString());

		Find(root, "Show a notification with player controls").performClick();
		Find(root, "Show artist and title from ID3 tags").performClick();
		Num(nums.get(0), "+", 5); // stops at 5
		Num(nums.get(1), "-", 1); // stays at 1
		// One click raises the cache size from 2,000 to 2,100.
		Num(nums.get(2), "+", 1);
		assertEquals("[5, 1, 2,100]", Arrays.asList(Value(nums.get(0)), Value(nums.get(1)), Value(nums.get(2))).toString());
		Find(root, "Save").performClick();
		assertTrue(s.isFinishing());
		// Reloads AppData so the values read below are the ones Save wrote.
		AppData.Destroy();
		d = AppData.GetInstance();
		assertFalse(d.EnableNotification);
		assertFalse(d.EnableID3);
		assertEquals(6, d.BufferNumber);
		assertEquals(1, d.MaxFtpConnections);
		assertEquals(2100, d.MaxCacheSize);

		// Cancel leaves AppData as it was
		s = Host.Launch(intent);
		root = s.getWindow().getDecorView();
		Find(root, "Show a notification with player controls").performClick();
		nums = All(root, NumericUpDown.class);
		Num(nums.get(2), "-", 30); // stops at 100
		assertEquals("100", Value(nums.get(2)));
		Find(root, "Cancel").performClick();
		assertTrue(s.isFinishing());
		// d is still the reloaded instance, and Cancel did not change it.
		assertFalse(d.EnableNotification);
		assertEquals(2100, d.MaxCacheSize);
	}
}
