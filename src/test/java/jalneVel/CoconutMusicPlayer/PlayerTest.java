/*
 * Exercises PlayerService through NowPlaying's own views: the control strip, playlist rows, edit
 * column and context menu, plus notification actions and phone call states. Before each test the
 * service is started, three local tracks are added, and NowPlaying is launched from the launcher
 * intent. The helpers walk fixed child positions below views found by id, so a change in layout
 * nesting breaks all of them. Paths renders the rows as file paths, with a star on each selected
 * one, and most edit assertions compare against it. Host.Tick, Host.Idle or ShadowLooper idling
 * come before assertions that depend on posted work.
 */
package jalneVel.CoconutMusicPlayer;

import static jalneVel.CoconutMusicPlayer.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The player through Now Playing's real views and the bound PlayerService. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/**
	 * s is the service returned by Host.Start; tests call it directly as well as through the
	 * screen.
	 */
	PlayerService s;
	NowPlaying a;
	String sig;
	File dir;

	@Before
	public void setUp() throws Exception {
		// The playlist is filled before NowPlaying launches, so the screen shows three rows from
		// the start.
		s = Host.Start();
		dir = Music("tagged.mp3", "plain.mp3", "title_only.mp3");
		sig = "file://" + dir;
		s.AddToPlaylist(sig, new ArrayList<>(Arrays.asList("/tagged.mp3", "/plain.mp3", "/title_only.mp3")));
		a = Host.Launch(Host.LauncherIntent());
	}

	/** Control strip buttons: (0,0) prev, (1,0) stop, (1,1) more, (2,0) play, (2,1) next. */
	View Ctrl(int group, int i) {
		// The first index picks the group inside the control strip and the second picks the button
		// within it, per the map above.
		return ((ViewGroup) ((ViewGroup) a.findViewById(13)).getChildAt(group)).getChildAt(i);
	}

	LinearLayout Rows() {
		// Each child of the row container is a NowPlaying.NodeLayout, one per playlist item, in
		// playlist order.
		return (LinearLayout) ((ViewGroup) a.findViewById(202)).getChildAt(0);
	}

	NowPlaying.NodeLayout Row(int i) {
		return (NowPlaying.NodeLayout) Rows().getChildAt(i);
	}

	String Name(int i) {
		// The display name sits three levels down in a row; displayNamesFromId3OrFileName reads it
		// by row index.
		return ((TextView) ((ViewGroup) ((ViewGroup) Row(i).getChildAt(0)).getChildAt(1)).getChildAt(1)).getText().toString();
	}

	/** Edit column: 0 select all, 1 invert, 2 top, 3 up, 4 down, 5 bottom, 6 delete, 7 delete cache. */
	View Edit(int i) {
		return ((ViewGroup) a.findViewById(201)).getChildAt(i);
	}

	String Paths() {
		// Rows are read from the views, not the service, so Paths checks what the screen shows,
		// e.g. "/plain.mp3* /tagged.mp3".
		String p = "";
		for (int i = 0; i < Rows().getChildCount(); i++)
			p += Row(i).GetPlayItem().GetFilePath() + (Row(i).IsSelected() ? "*" : "") + " ";
		// trim drops the space left after the last path.
		return p.trim();
	}

	/** Opens the context menu as the More button does and clicks the entry with that title. */
	void Menu(String title) {
		// Ctrl(1, 1) is the More button, which opens the context menu that Pick chooses from.
		Click(Ctrl(1, 1));
		Pick(title);
	}

	MediaPlayer Player() throws Exception {
		// The service's own mPlayer field is read through Host.Field, so tests can check the
		// MediaPlayer's state as well as the service's GetIsPlaying flag.
		return (MediaPlayer) Field(s, "mPlayer");
	}

	@Test
	public void playerControlsProgressSeekAutoAdvanceAndSkip() throws Exception {
		// bar is the first child of view 303, and lbl, the "position / duration" label in m:ss, is
		// bar's second child.
		TextView lbl = (TextView) ((ViewGroup) ((ViewGroup) a.findViewById(303)).getChildAt(0)).getChildAt(1);
		Click(Ctrl(2, 0));
		assertTrue(s.GetIsPlaying() && Player().isPlaying());
		assertEquals("0:00 / 0:02", lbl.getText().toString());
		View bar = ((ViewGroup) a.findViewById(303)).getChildAt(0);
		// A touch at half the bar's width less 2 px should seek to half the duration, within 100
		// ms; for a track of about two seconds that is near 1000 ms, shown as "0:01".
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (bar.getWidth() - 2) / 2f, 5, 0));
		Tick();
		assertEquals(s.GetDuration() / 2, s.GetCurrentPosition(), 100);
		assertEquals("0:01 / 0:02", lbl.getText().toString());
		// Next moves to index 1; Previous twice goes to 0 and then wraps to the last index, 2.
		Click(Ctrl(2, 1));
		assertEquals(1, s.GetCurrentPlaylistIndex());
		Click(Ctrl(0, 0));
		Click(Ctrl(0, 0));
		assertEquals(2, s.GetCurrentPlaylistIndex());
		// Tapping a row outside edit mode jumps to that item.
		Click(Row(0));
		assertEquals(0, s.GetCurrentPlaylistIndex());
		// The play button toggles: the first click pauses, the second resumes.
		Click(Ctrl(2, 0));
		assertFalse(s.GetIsPlaying() || Player().isPlaying());
		Click(Ctrl(2, 0));
		// A second of playback gives Stop a nonzero position to reset to 0.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		Click(Ctrl(1, 0));
		assertFalse(s.GetIsPlaying());
		assertEquals(0, s.GetCurrentPosition());
		// the end of a track moves on; a file gone since it was added is marked failed and skipped
		new File(dir, "plain.mp3").delete();
		Click(Ctrl(2, 0));
		ShadowLooper.idleMainLooper(2200, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(2, s.GetCurrentPlaylistIndex());
		assertTrue(Player().isPlaying());
		assertEquals(PlayerService.PlayItem.STATUS_FAILED, s.GetPlayItem(1).GetStatus());
	}

	@Test
	public void rotationRebuildsScreenWithItsRows() throws Exception {
		// The qualifiers switch to landscape and onConfigurationChanged is called directly, the
		// call an activity that handles its own configuration changes receives. The strip then
		// turns vertical with a positive fixed width.
		RuntimeEnvironment.setQualifiers("+land");
		a.onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		Tick();
		LinearLayout ctrl = a.findViewById(13);
		assertEquals(LinearLayout.VERTICAL, ctrl.getOrientation());
		assertTrue(ctrl.getLayoutParams().width > 0);
		// The rebuilt screen still shows all three rows, and they still respond to taps.
		assertEquals(3, Rows().getChildCount());
		Click(Row(1));
		assertEquals(1, s.GetCurrentPlaylistIndex());
		// a tap in the middle of the bar, narrower than the display here, seeks to the middle
		Click(Ctrl(2, 0));
		View bar = ((ViewGroup) a.findViewById(303)).getChildAt(0);
		// Because the bar is narrower than the display less 2 px, a seek computed from the display
		// width would land past the middle; only the bar's own width gives half the duration.
		assertTrue(bar.getWidth() < a.getWindowManager().getDefaultDisplay().getWidth() - 2);
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (bar.getWidth() - 2) / 2f, 5, 0));
		Tick();
		assertEquals(s.GetDuration() / 2, s.GetCurrentPosition(), 100);
	}

	@Test
	public void editModeSelectMoveDeleteAndDeleteCache() throws Exception {
		// a remote item already in the cache, as a past download left it
		AppData ad = AppData.GetInstance();
		// The HTTP site's cache entry maps "/x.mp3" to local name 1.mp3, and Copy places a real
		// file at that cached path.
		AppData.SiteConfig cfg = ad.new SiteConfig();
		cfg.Protocol = AppData.SiteConfig.PROTOCOL_HTTP;
		cfg.Host = "127.0.0.1";
		ad.AddSiteConfig(cfg);
		AppData.CacheItem c = ad.new CacheItem();
		c.Signature = cfg.GetSignature();
		c.FilePath = "/x.mp3";
		c.LocalName = "1.mp3";
		ad.AddCacheItem(c);
		Copy("plain.mp3", new File(ad.GetCachedFilePath("1.mp3")));
		s.AddToPlaylist(cfg.GetSignature(), "/x.mp3");
		Tick();
		// Three local rows plus the remote one.
		assertEquals(4, Rows().getChildCount());

		// A long click enters edit mode, shows the edit column and selects that row, plain.mp3,
		// the starred one.
		assertTrue(Row(1).performLongClick());
		assertEquals(View.VISIBLE, a.findViewById(201).getVisibility());
		// Top moves the selected plain.mp3 to the front; Down then Bottom take it to the end, and
		// Up moves it one place back.
		Click(Edit(2));
		assertEquals("/plain.mp3* /tagged.mp3 /title_only.mp3 /x.mp3", Paths());
		Click(Edit(4));
		Click(Edit(5));
		assertEquals("/tagged.mp3 /title_only.mp3 /x.mp3 /plain.mp3*", Paths());
		Click(Edit(3));
		assertEquals("/tagged.mp3 /title_only.mp3 /plain.mp3* /x.mp3", Paths());
		// Back in edit mode leaves edit mode and hides the column instead of finishing the
		// activity; reopening edit mode from the menu shows no row still selected.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.INVISIBLE, a.findViewById(201).getVisibility());
		assertFalse(a.isFinishing());

		Menu("Edit Playlist");
		assertEquals("/tagged.mp3 /title_only.mp3 /plain.mp3 /x.mp3", Paths());
		// Select all stars every row; tapping row 3 in edit mode toggles it off, so Invert then
		// leaves only x.mp3 selected.
		Click(Edit(0));
		assertEquals("/tagged.mp3* /title_only.mp3* /plain.mp3* /x.mp3*", Paths());
		Click(Row(3));
		Click(Edit(1));
		assertEquals("/tagged.mp3 /title_only.mp3 /plain.mp3 /x.mp3*", Paths());
		// Delete cache asks first. Confirming removes the cache entry and its file and resets the
		// item to STATUS_VIRGIN, but keeps its row.
		Click(Edit(7));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.Idle();
		assertNull(ad.FindCacheItem(cfg.GetSignature(), "/x.mp3"));
		assertFalse(new File(ad.GetCachedFilePath("1.mp3")).exists());
		assertEquals(PlayerService.PlayItem.STATUS_VIRGIN, Row(3).GetPlayItem().GetStatus());
		// x.mp3 is still selected from Invert, so Delete removes it together with title_only.mp3,
		// leaving two items on screen and in the service.
		Click(Row(1));
		Click(Edit(6));
		assertEquals("/tagged.mp3 /plain.mp3", Paths());
		assertEquals(2, s.GetPlayItemCount());
	}

	@Test
	public void menuSortQueueRetryAndExit() throws Exception {
		// The current index follows the current item: tagged.mp3 was at 0 and is at 1 after
		// sorting by name.
		Menu("Sort by Name");
		assertEquals("/plain.mp3 /tagged.mp3 /title_only.mp3", Paths());
		assertEquals(1, s.GetCurrentPlaylistIndex());
		// A random sort also keeps tagged.mp3 as the current item, wherever it lands.
		Menu("Sort Randomly");
		assertEquals("/tagged.mp3", s.GetPlayItem(s.GetCurrentPlaylistIndex()).GetFilePath());
		assertEquals(3, Rows().getChildCount());

		// a loopback HTTP site whose server is not up yet: the download fails, Retry loads it
		java.net.ServerSocket free = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		int port = free.getLocalPort();
		free.close();
		AppData ad = AppData.GetInstance();
		// One retry with no wait makes the failure arrive quickly.
		ad.InternalRetryCount = 1;
		ad.InternalRetryWait = 0;
		AppData.SiteConfig cfg = ad.new SiteConfig();
		cfg.Protocol = AppData.SiteConfig.PROTOCOL_HTTP;
		cfg.Host = "127.0.0.1:" + port;
		ad.AddSiteConfig(cfg);
		String url = "http://127.0.0.1:" + port + "/tagged.mp3";
		// The item's path is the full URL here, and its cache entry is later found by that URL.
		s.AddToPlaylist(cfg.GetSignature(), url);
		PlayerService.PlayItem remote = s.GetPlayItem(3);
		assertEquals(PlayerService.PlayItem.STATUS_VIRGIN, remote.GetStatus());
		Menu("Download All (Send to Queue)");
		// Only the remote item is queued; local items are not.
		assertEquals(1, s.GetQueueItemsCount());
		Await(remote, PlayerService.PlayItem.STATUS_FAILED);
		// The server is bound to the same port and answers any path with status 200 and the bytes
		// of the tagged.mp3 resource.
		com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", port), 0);
		byte[] mp3 = getClass().getResourceAsStream("/audio/tagged.mp3").readAllBytes();
		http.createContext("/", x -> { x.sendResponseHeaders(200, mp3.length); x.getResponseBody().write(mp3); x.close(); });
		http.start();
		try {
			Menu("Retry Failed Downloads");
			Await(remote, PlayerService.PlayItem.STATUS_LOADED);
		} finally {
			// Stopping in finally releases the port even when the wait for STATUS_LOADED fails.
			http.stop(0);
		}
		assertNotNull(ad.FindCacheItem(cfg.GetSignature(), url));
		// The queue empties once the item has loaded.
		assertEquals(0, s.GetQueueItemsCount());

		// Playback is started so Fully Exit asks the stop-music question; confirming stops
		// playback, finishes the activity and stops PlayerService.
		Click(Ctrl(2, 0));
		Menu("Fully Exit");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.msg_exit_stop_music), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.Idle();
		assertFalse(s.GetIsPlaying());
		assertTrue(a.isFinishing());
		assertEquals(PlayerService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
	}

	void Await(PlayerService.PlayItem p, byte status) throws Exception {
		// The assertEquals after Until makes the test fail with the status actually seen if Until
		// returns before that status is reached.
		Until(() -> p.GetStatus() == status);
		assertEquals(status, p.GetStatus());
	}

	@Test
	public void notificationShowsTrackAndItsActionsDriveThePlayer() throws Exception {
		Click(Ctrl(2, 0));
		// The foreground notification's title is the ID3 "artist - title" and its text is the
		// item's signature.
		Notification n = shadowOf(s).getLastForegroundNotification();
		assertEquals("Test Artist - Test Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(sig, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// As the test drives them, action 0 is previous, action 1 is play/pause and action 2 is
		// next.
		assertEquals(3, n.actions.length);
		n.actions[2].actionIntent.send();
		Host.Idle();
		assertEquals(1, s.GetCurrentPlaylistIndex());
		// The notification is fetched again because it is reposted for the new track; untagged
		// plain.mp3 shows its file name.
		n = shadowOf(s).getLastForegroundNotification();
		assertEquals("plain.mp3", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		n.actions[0].actionIntent.send();
		Host.Idle();
		assertEquals(0, s.GetCurrentPlaylistIndex());
		n.actions[1].actionIntent.send();
		Host.Idle();
		assertFalse(s.GetIsPlaying() || Player().isPlaying());
		n.actions[1].actionIntent.send();
		Host.Idle();
		assertTrue(Player().isPlaying());
		Click(Ctrl(2, 0));
		// Pausing from the screen takes the service out of the foreground.
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test
	public void callPausesAndIdleResumesWithFade() throws Exception {
		Click(Ctrl(2, 0));
		org.robolectric.shadows.ShadowTelephonyManager tm = shadowOf((TelephonyManager) s.getSystemService(Context.TELEPHONY_SERVICE));
		// Ringing pauses and off-hook keeps the pause; idle resumes because the call caused the
		// pause, starting near zero volume and rising within 500 ms of wall time.
		tm.setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
		assertFalse(s.GetIsPlaying() || Player().isPlaying());
		tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(s.GetIsPlaying());
		tm.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(s.GetIsPlaying() && Player().isPlaying());
		assertTrue(shadowOf(Player()).getLeftVolume() < 0.1f);
		Thread.sleep(500);
		assertTrue(shadowOf(Player()).getLeftVolume() > 0f);
		// a pause the user made is not resumed when a call ends
		Click(Ctrl(2, 0));
		tm.setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
		tm.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(s.GetIsPlaying());
	}

	@Test
	public void displayNamesFromId3OrFileName() throws Exception {
		// artist_only.mp3 is a copy of plain.mp3 given an ID3v2.4 tag holding only ARTIST.
		File artistOnly = new File(dir, "artist_only.mp3");
		Copy("plain.mp3", artistOnly);
		org.jaudiotagger.audio.AudioFile f = org.jaudiotagger.audio.AudioFileIO.read(artistOnly);
		f.setTag(new org.jaudiotagger.tag.id3.ID3v24Tag());
		f.getTag().setField(org.jaudiotagger.tag.FieldKey.ARTIST, "Solo");
		f.commit();
		s.AddToPlaylist(sig, "/artist_only.mp3");
		Tick();
		// With both tags the name is "artist - title"; with no tag it is the file name; a missing
		// half shows "Unknown artist" or "Unknown title".
		assertEquals("Test Artist - Test Title", Name(0));
		assertEquals("plain.mp3", Name(1));
		assertEquals("Unknown artist - Only Title", Name(2));
		assertEquals("Solo - Unknown title", Name(3));
		// With EnableID3 off, tagged files show their file names too once the rows refresh.
		AppData.GetInstance().EnableID3 = false;
		Tick();
		assertEquals("tagged.mp3", Name(0));
		assertEquals("artist_only.mp3", Name(3));
	}

	// Rules the player rests on

	@Test
	public void playStopsWhenNoItemCanPlay() throws Exception {
		// With every file deleted, the active playlist is reopened so items load afresh. Play then
		// tries each item, marks all three failed and stops rather than cycling.
		for (File f : dir.listFiles())
			f.delete();
		s.OpenPlaylist(s.GetActivePlaylistName()); // as at the next start
		Click(Ctrl(2, 0));
		assertFalse(s.GetIsPlaying() || Player().isPlaying());
		for (int i = 0; i < 3; i++)
			assertEquals(PlayerService.PlayItem.STATUS_FAILED, s.GetPlayItem(i).GetStatus());
	}

	@Test
	public void indexesWrapPastEitherEnd() throws Exception {
		// Indexes wrap by the item count: -1 gives 2 and 7 gives 7 mod 3 = 1; JumpTo(3) lands on 0
		// and JumpTo(-1) on 2.
		assertSame(s.GetPlayItem(2), s.GetPlayItem(-1));
		assertSame(s.GetPlayItem(1), s.GetPlayItem(7));
		s.JumpTo(3);
		assertEquals(0, s.GetCurrentPlaylistIndex());
		s.JumpTo(-1);
		assertEquals(2, s.GetCurrentPlaylistIndex());
		s.RemoveFromPlaylist(new ArrayList<>(Arrays.asList(s.GetPlayItem(0), s.GetPlayItem(1), s.GetPlayItem(2))));
		// On an empty list GetPlayItem returns null instead of wrapping.
		assertNull(s.GetPlayItem(0));
	}

	@Test
	public void movesOfSeveralSelectedKeepOrderAndStopAtTheEdge() throws Exception {
		// From [x, y, z] with x current, moving y and z up gives [y, z, x], and the current index
		// follows x to 2. A second Up changes nothing because y is already at the top; Down
		// behaves the same at the bottom.
		PlayerService.PlayItem x = s.GetPlayItem(0), y = s.GetPlayItem(1), z = s.GetPlayItem(2);
		ArrayList<PlayerService.PlayItem> sel = new ArrayList<>(Arrays.asList(y, z));
		s.MoveUpPlaylist(sel);
		assertEquals(Arrays.asList(y, z, x), Items());
		assertEquals(2, s.GetCurrentPlaylistIndex());
		s.MoveUpPlaylist(sel);
		assertEquals(Arrays.asList(y, z, x), Items());
		s.MoveDownPlaylist(sel);
		assertEquals(Arrays.asList(x, y, z), Items());
		s.MoveDownPlaylist(sel);
		assertEquals(Arrays.asList(x, y, z), Items());
		// Top and Bottom keep the relative order of the selected items, x before z, and x ends at
		// index 1, the current index.
		s.MoveTopPlaylist(new ArrayList<>(Arrays.asList(x, z)));
		assertEquals(Arrays.asList(x, z, y), Items());
		s.MoveBottomPlaylist(new ArrayList<>(Arrays.asList(x, z)));
		assertEquals(Arrays.asList(y, x, z), Items());
		assertEquals(1, s.GetCurrentPlaylistIndex());
	}

	ArrayList<PlayerService.PlayItem> Items() {
		// Items reads the order from the service, not from the views.
		ArrayList<PlayerService.PlayItem> l = new ArrayList<>();
		for (int i = 0; i < s.GetPlayItemCount(); i++)
			l.add(s.GetPlayItem(i));
		return l;
	}
}
