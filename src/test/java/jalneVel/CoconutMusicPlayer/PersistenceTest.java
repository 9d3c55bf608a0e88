/*
 * Checks what AppData and PlayerService write to storage and read back: settings, site configs,
 * cache entries, and the playlist with its current index and position. A restart is played out by
 * calling the service's onDestroy, then Host.Start again, then fetching AppData.GetInstance anew.
 * AppData.Destroy followed by GetInstance is how the tests make AppData reload from its file. Dat
 * locates AppData.dat so a test can write an old-format file by hand or inspect the bytes saved.
 */
package jalneVel.CoconutMusicPlayer;

import static org.junit.Assert.*;

import android.graphics.Color;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

	PlayerService service;
	String sig;

	@Before
	public void setUp() throws Exception {
		service = Host.Start();
		sig = "file://" + Host.Music("plain.mp3", "tagged.mp3");
	}

	File Dat() {
		// The playlist path ends in a separator, so its File's parent is the folder above the
		// playlists, where AppData.dat sits.
		return new File(new File(AppData.GetInstance().GetPlaylistPath()).getParentFile(), "AppData.dat");
	}

	@Test
	public void settingsSitesCacheAndPlaylistSurviveARestart() throws Exception {
		// Item 1 at 1000 ms becomes the state to persist; Host.Idle lets the player finish the
		// seek before the service is destroyed.
		service.AddToPlaylist(sig, new ArrayList<String>(Arrays.asList("/plain.mp3", "/tagged.mp3")));
		service.JumpTo(1);
		service.SeekTo(1000);
		Host.Idle(); // the player completes the seek
		AppData d = AppData.GetInstance();
		d.MaxCacheSize = 500;
		d.EnableID3 = false;
		d.AlarmHour = 7;
		AppData.SiteConfig site = d.new SiteConfig();
		site.Protocol = AppData.SiteConfig.PROTOCOL_FTP;
		site.Host = "127.0.0.1:2121";
		site.User = "me";
		site.Pwd = "secret";
		site.AltUrl = "localhost:2121";
		site.UseAltUrl = true;
		d.AddSiteConfig(site);
		AppData.CacheItem c = d.new CacheItem();
		c.Signature = site.GetSignature();
		c.FilePath = "/a.mp3";
		c.LocalName = "1.mp3";
		c.SizeKB = 12;
		d.AddCacheItem(c);

		// Android stops the service, then a new process loads everything again
		service.onDestroy();
		// A playlist file is an "index|position" header followed by one "signature|path" line per
		// item; "1|1000" is the JumpTo(1) and SeekTo(1000) above.
		assertEquals(Arrays.asList("1|1000", sig + "|/plain.mp3", sig + "|/tagged.mp3"),
				Files.readAllLines(new File(d.GetPlaylistPath() + "Unnamed playlist 1.txt").toPath()));
		// The assertions read a freshly fetched AppData instance, not the d captured before the
		// restart.
		service = Host.Start();
		Host.Idle();
		d = AppData.GetInstance();
		assertEquals(500, d.MaxCacheSize);
		assertFalse(d.EnableID3);
		assertEquals(7, d.AlarmHour);
		site = d.FindSiteConfig("ftp://me@127.0.0.1:2121");
		assertEquals("ftp://me@localhost:2121", site.GetConnectionSignature());
		assertEquals("secret", site.Pwd); // kept in the app's private storage, not in the shared folder
		// The password comes back although AppData.dat, read as UTF-8 text, does not contain it.
		assertFalse(new String(Files.readAllBytes(Dat().toPath()), "UTF-8").contains("secret"));
		assertEquals(12, d.FindCacheItem(site.GetSignature(), "/a.mp3").SizeKB);
		// The count, index 1 and 1000 ms are restored from the playlist header and items written
		// on destroy.
		assertEquals(2, service.GetPlayItemCount());
		assertEquals(1, service.GetCurrentPlaylistIndex());
		assertEquals(1000, service.GetCurrentPosition());
	}

	@Test
	public void versionOneFileLoadsAndIsSavedAsVersionTwo() throws Exception {
		// The version-1 file is written field by field with DataOutputStream in the order the
		// loader must read it: version byte, last playlist name, flags, theme byte, ints, then a
		// count-prefixed SMB site and a count-prefixed cache item.
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(Dat()))) {
			o.writeByte(1);
			o.writeUTF("Old list");
			o.writeBoolean(false); // notification
			o.writeByte(AppData.THEME_DKGRAY);
			for (int i : new int[] { 4, 2, 300, 0 }) // buffer, connections, cache size, clean counter
				o.writeInt(i);
			o.writeBoolean(true); // alarm
			for (int i : new int[] { 6, 30, 5 }) // hour, minute, snooze
				o.writeInt(i);
			o.writeBoolean(false);
			o.writeInt(1);
			o.writeByte(AppData.SiteConfig.PROTOCOL_SMB);
			for (String s : new String[] { "127.0.0.1", "/music", "me", "pw", "" })
				o.writeUTF(s);
			o.writeBoolean(false);
			o.writeInt(1);
			for (String s : new String[] { "smb://127.0.0.1/music", "/a.mp3", "1.mp3" })
				o.writeUTF(s);
			o.writeInt(12);
			o.writeInt(99);
		}
		// In round one the version-1 file is loaded and saved; in round two that saved version-2
		// file is loaded, so both readers must give the same values and the first byte stays 2.
		for (int round = 0; round < 2; round++) {
			AppData.Destroy();
			AppData d = AppData.GetInstance();
			assertEquals("Old list", d.LastPlayedPlaylist);
			assertFalse(d.EnableNotification);
			// EnableID3 is absent from version 1, so it must fall back to its default.
			assertTrue(d.EnableID3); // not in version 1: the default
			// THEME_DKGRAY loads as a black content background.
			assertEquals(Color.BLACK, d.Skin_ContentBackgroundColor);
			assertEquals(Arrays.asList(4, 2, 300, 6, 30, 5), Arrays.asList(d.BufferNumber, d.MaxFtpConnections, d.MaxCacheSize,
					d.AlarmHour, d.AlarmMinute, d.AlarmSnoozeMinutes));
			assertTrue(d.AlarmEnabled);
			assertFalse(d.AlarmIncrementVolume);
			assertEquals("pw", d.FindSiteConfig("smb://127.0.0.1/music").Pwd);
			assertEquals(99, d.FindCacheItem("smb://127.0.0.1/music", "/a.mp3").AccessedMinute);
			d.Save();
			assertEquals(2, Files.readAllBytes(Dat().toPath())[0]);
		}
	}

	@Test
	public void playlistFileFormat() throws Exception {
		String path = AppData.GetInstance().GetPlaylistPath();
		// Bad.txt's header index "x" is not a number; its item line is valid but must not be read.
		try (FileWriter w = new FileWriter(path + "Bad.txt")) {
			w.write("x|0\n" + sig + "|/plain.mp3\n");
		}
		try (FileWriter w = new FileWriter(path + "Good.txt")) {
			w.write("2|500\n" + sig + "|/plain.mp3\nnot an item\n" + sig + "|/missing.mp3\n" + sig + "|/tagged.mp3\n");
		}
		// a bad header reads no items and keeps the last played name
		service.OpenPlaylist("Bad");
		// The rejected file leaves the service with no items rather than a partial list.
		assertEquals(0, service.GetPlayItemCount());
		assertEquals("Unnamed playlist 1", service.GetActivePlaylistName());

		// lines that are not "signature|path" are skipped; the header's index and position apply
		service.OpenPlaylist("Good");
		Host.Idle();
		// Of the four lines after Good.txt's header, "not an item" is dropped. The missing file
		// stays as item 1, marked failed, so indexes keep file order and header index 2 points at
		// tagged.mp3.
		assertEquals(3, service.GetPlayItemCount());
		assertEquals(PlayerService.PlayItem.STATUS_FAILED, service.GetPlayItem(1).GetStatus());
		assertEquals(2, service.GetCurrentPlaylistIndex());
		assertEquals(500, service.GetCurrentPosition());
		// Reloading AppData shows that opening "Good" stored it as the last played playlist.
		AppData.Destroy();
		assertEquals("Good", AppData.GetInstance().LastPlayedPlaylist);
	}
}
