/*
 * Drives the download queue screen under Robolectric against a small FTP server on loopback. setUp
 * starts the player service and an accept loop that gives each connection its own thread running
 * Serve. Serve answers every command and, on RETR, pushes 20000 bytes to the port from the last
 * PORT command, then leaves that data socket open, so the download never finishes. The test queues
 * items on a site at port 1, which fail, and on this server, which stay loading. It reads the
 * screen back through Rows, Speed and the long-press Menu and presses each bottom button.
 */
package jalneVel.CoconutMusicPlayer;

import static jalneVel.CoconutMusicPlayer.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class QueueTest {

	PlayerService service;
	ServerSocket server;
	/**
	 * Every control and data socket the server threads open; tearDown closes them all, which ends
	 * each Serve loop and stalled transfer.
	 */
	ArrayList<Socket> open = new ArrayList<Socket>();
	ActivityController<Queue> screen;
	Queue q;

	/**
	 * A loopback FTP server that answers every command with 200 and, for RETR, sends 20000 bytes on
	 * the active-mode data connection and then stalls: the download stays running.
	 */
	@Before
	public void setUp() throws Exception {
		service = Host.Start();
		// Port 0 lets the system pick a free port, read back later by getLocalPort; the socket
		// listens on loopback only, with a backlog of 5.
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// Runs until tearDown closes the server socket, which makes accept throw into the catch.
		new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					open.add(s);
					// One thread per connection, so a transfer left hanging never blocks later
					// logins.
					new Thread(() -> Serve(s)).start();
				}
			} catch (Exception ex) {
				// closed
			}
		}).start();
	}

	void Serve(Socket s) {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
			OutputStream w = s.getOutputStream();
			// The 220 greeting goes first because the client waits for it before sending its first
			// command.
			w.write("220 ready\r\n".getBytes());
			int port = 0;
			for (String line; (line = r.readLine()) != null;) {
				// The text after the first space, split on commas; for "PORT 127,0,0,1,195,80" the
				// last two fields give 195 * 256 + 80 = 50000.
				String[] p = line.substring(line.indexOf(' ') + 1).split(",");
				if (line.startsWith("PORT"))
					port = Integer.parseInt(p[4]) * 256 + Integer.parseInt(p[5]);
				// RETR gets 150 and every other command gets 200, so the login, type and PORT
				// commands all succeed.
				w.write((line.startsWith("RETR") ? "150 go\r\n" : "200 ok\r\n").getBytes());
				if (line.startsWith("RETR")) {
					Socket data = new Socket("127.0.0.1", port);
					open.add(data);
					// Sends 20000 zero bytes, then nothing more and no close, so the client counts
					// 0.02 MB and keeps waiting.
					data.getOutputStream().write(new byte[20000]);
				}
			}
		} catch (Exception ex) {
			// closed
		}
	}

	@After
	public void tearDown() throws Exception {
		if (screen != null)
			screen.destroy(); // ends the screen's update thread
		server.close();
		// Iterates over a copy because Serve threads may still add sockets; closing them ends
		// their blocked reads.
		for (Socket s : new ArrayList<Socket>(open))
			s.close();
	}

	AppData.SiteConfig Site(int port) {
		AppData.SiteConfig site = AppData.GetInstance().new SiteConfig();
		site.Protocol = AppData.SiteConfig.PROTOCOL_FTP;
		site.Host = "127.0.0.1:" + port;
		AppData.GetInstance().AddSiteConfig(site);
		return site;
	}

	PlayerService.QueueItem Item(String path) {
		for (int i = 0; i < service.GetQueueItemsCount(); i++)
			if (service.GetQueueItem(i).GetFilePath().equals(path))
				return service.GetQueueItem(i);
		return null;
	}

	void WaitFor(String path, int status) throws Exception {
		// For status 1, the wait also needs all 20000 bytes counted, so the rows read afterwards
		// show the full size.
		Until(() -> Item(path).GetStatus() == status && (status != 1 || Item(path).GetDownloadedSize() == 20000));
		assertEquals(status, Item(path).GetStatus());
	}

	/** The rows as "path status sizeText". */
	String Rows() {
		// The scroll view holds either one TextView with the empty message or a group of rows.
		View list = All(q.getWindow().getDecorView(), ScrollView.class).get(0).getChildAt(0);
		if (list instanceof TextView)
			return ((TextView) list).getText().toString();
		String s = "";
		for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
			// Each row's first group holds the path at index 1, and its second group starts with
			// the status badge; for example "/a.mp3 loading0.02mb," comes from the badge
			// background's resource name, prefix dropped, followed by its size text.
			ViewGroup root = (ViewGroup) ((ViewGroup) ((ViewGroup) list).getChildAt(i)).getChildAt(0);
			TextView status = (TextView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
			int res = shadowOf(status.getBackground()).getCreatedFromResId();
			s += ((TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(1)).getText() + " "
					+ q.getResources().getResourceEntryName(res).replace("playitem_status_", "") + status.getText() + ",";
		}
		return s;
	}

	String Menu(String path, String item) {
		((View) Find(q.getWindow().getDecorView(), path).getParent().getParent().getParent()).performLongClick();
		Host.Idle();
		return Pick(item);
	}

	/** Presses one of the bottom buttons (0 remove queued, 1 remove failed, 2 retry failed) and confirms. */
	void Button(int index) {
		View speed = Speed();
		((ViewGroup) speed.getParent()).getChildAt(index).performClick();
		Host.Idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.Idle();
	}

	TextView Speed() {
		return (TextView) ((ViewGroup) q.findViewById(12)).getChildAt(3); // the button bar's id
	}

	@Test
	public void queueScreenShowsAndManagesDownloads() throws Exception {
		// Few retries with a short wait, so the downloads from port 1 reach failed quickly.
		AppData.GetInstance().InternalRetryCount = 1;
		AppData.GetInstance().InternalRetryWait = 10;
		AppData.SiteConfig refused = Site(1), stalls = Site(server.getLocalPort());
		service.AddQueueItem(refused, "/c1.mp3");
		// Both items fail before the screen opens, so its first rows are the two failed ones.
		WaitFor("/c1.mp3", 2);
		service.AddQueueItem(refused, "/c2.mp3");
		WaitFor("/c2.mp3", 2);
		screen = Robolectric.buildActivity(Queue.class, new Intent(RuntimeEnvironment.getApplication(), Queue.class)).setup();
		q = screen.get();
		Until(() -> !Rows().startsWith("No downloads"));
		assertEquals("/c1.mp3 failed,/c2.mp3 failed,", Rows());
		service.AddQueueItem(stalls, "/a.mp3");
		Until(() -> Speed().length() > 0); // the bytes of one tick
		// Digits, a space, then B/s or KB/s.
		assertTrue(Speed().getText().toString().matches("\\d+ K?B/s"));
		WaitFor("/a.mp3", 1);
		service.AddQueueItem(refused, "/b1.mp3"); // one connection at a time: these wait
		service.AddQueueItem(refused, "/b2.mp3");
		Tick();
		Until(() -> Speed().length() == 0); // no new bytes: no speed
		assertEquals("", Speed().getText().toString());
		assertEquals("/c1.mp3 failed,/c2.mp3 failed,/a.mp3 loading0.02mb,/b1.mp3 queued,/b2.mp3 queued,", Rows());
		assertEquals("ftp://127.0.0.1:1", ((TextView) ((ViewGroup) Find(q.getWindow().getDecorView(), "/c1.mp3").getParent()).getChildAt(0)).getText().toString());

		// per row: what each status offers
		assertEquals("[Remove]", Menu("/b1.mp3", "Remove"));
		// A failed row offers Remove and Retry; Retry puts /c1.mp3 back to queued in its place,
		// while the Remove just before took /b1.mp3 out.
		assertEquals("[Remove, Retry]", Menu("/c1.mp3", "Retry"));
		assertEquals("/c1.mp3 queued,/c2.mp3 failed,/a.mp3 loading0.02mb,/b2.mp3 queued,", Rows());
		Button(0); // remove all queued
		assertEquals("/c2.mp3 failed,/a.mp3 loading0.02mb,", Rows());
		// A loading row offers only Abort Download, which turns it failed.
		assertEquals("[Abort Download]", Menu("/a.mp3", "Abort Download"));
		assertEquals("/c2.mp3 failed,/a.mp3 failed,", Rows());

		Button(2); // retry all failed: the refused one fails again, the other downloads again
		WaitFor("/c2.mp3", 2);
		WaitFor("/a.mp3", 1);
		Tick();
		assertEquals("/c2.mp3 failed,/a.mp3 loading0.02mb,", Rows());
		// Aborted so that both remaining items are failed and the next button removes them all.
		Menu("/a.mp3", "Abort Download");
		Button(1); // remove all failed
		assertEquals("No downloads in the queue.", Rows());
		// With the queue empty, the button bar is hidden.
		assertEquals(View.INVISIBLE, q.findViewById(12).getVisibility());
		assertEquals(0, service.GetQueueItemsCount());
	}
}
