/*
 * Starts loopback servers over one folder for the remote site tests, each wrapped in a Server that
 * carries its port, its counters and a stop action that close runs. Ftp runs Apache FtpServer with
 * one user whose home is the folder and counts RETR commands in an ftplet. Http uses the JDK
 * HttpServer to answer folders with index pages and files in two parts, held apart by gate. Smb
 * writes its own smb.conf, starts smbd and polls until its port answers. main starts all three and
 * closes them once input arrives.
 */
package jalneVel.CoconutMusicPlayer;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

/**
 * Loopback servers of a folder for the remote site tests, and for a try:
 * {@code java -cp CLASSPATH jalneVel.CoconutMusicPlayer.RemoteServers FOLDER} starts all three and prints their host fields.
 * FTP: Apache FtpServer, user "u" password "p". HTTP: folders answer with an index page of links, like Apache's.
 * LAN: Debian's samba (SMB1 allowed for jcifs), guest share "music".
 */
public class RemoteServers {

	public static class Server implements AutoCloseable {
		public int port;
		/** RETR commands (FTP) or files answered (HTTP); misses: missing files asked for (HTTP). */
		public final AtomicInteger requests = new AtomicInteger(), misses = new AtomicInteger();
		/** HTTP file answers send their first KB, then wait for the gate; running counts them meanwhile. */
		public volatile CountDownLatch gate = new CountDownLatch(0);
		public final AtomicInteger running = new AtomicInteger();
		/**
		 * Set by each factory to stop its server; close only runs it.
		 */
		AutoCloseable stop;

		public void close() throws Exception { stop.close(); }
	}

	public static Server Ftp(File root) throws Exception {
		Server s = new Server();
		FtpServerFactory f = new FtpServerFactory();
		ListenerFactory l = new ListenerFactory();
		l.setServerAddress("127.0.0.1");
		// With port 0 the system picks a free port, known only after start, so it is read back
		// once the server runs.
		l.setPort(0);
		Listener listener = l.createListener();
		f.addListener("default", listener);
		BaseUser u = new BaseUser();
		u.setName("u");
		u.setPassword("p");
		// FTP paths resolve inside root.
		u.setHomeDirectory(root.getPath());
		f.getUserManager().save(u);
		f.getFtplets().put("count", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
				// Counted before the command runs, so a RETR for a missing file counts too.
				if (request.getCommand().equalsIgnoreCase("RETR"))
					s.requests.incrementAndGet();
				return FtpletResult.DEFAULT;
			}
		});
		FtpServer server = f.createServer();
		server.start();
		s.port = listener.getPort();
		s.stop = server::stop;
		return s;
	}

	public static Server Http(File root) throws IOException {
		Server s = new Server();
		HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each response waiting on gate its own thread, so other requests
		// still get answered.
		ExecutorService pool = Executors.newCachedThreadPool();
		h.setExecutor(pool);
		h.createContext("/", ex -> {
			// The raw path is decoded, so "/My%20Songs/" becomes "/My Songs/", then resolved under
			// root.
			String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), UTF_8);
			File f = new File(root, path);
			byte[] body;
			if (f.isDirectory()) {
				// The parent link is always listed, even at the web root.
				StringBuilder html = new StringBuilder("<html><body><h1>Index of " + path + "</h1><ul><li><a href=\"../\">Parent Directory</a></li>\n");
				for (File c : f.listFiles()) {
					String name = c.getName() + (c.isDirectory() ? "/" : "");
					// URLEncoder writes a space as +, which is swapped for %20, so "Web Song.mp3"
					// links as "Web%20Song.mp3"; folders get a trailing slash in both link and
					// text.
					html.append("<li><a href=\"").append(URLEncoder.encode(c.getName(), UTF_8).replace("+", "%20")).append(c.isDirectory() ? "/" : "")
							.append("\">").append(name).append("</a></li>\n");
				}
				body = html.append("</ul></body></html>").toString().getBytes(UTF_8);
			} else if (f.isFile()) {
				body = Files.readAllBytes(f.toPath());
				s.requests.incrementAndGet();
				ex.sendResponseHeaders(200, body.length);
				// first is 1024 for larger files; a 600-byte file goes out whole before the wait,
				// and the second write then sends nothing.
				int first = Math.min(1024, body.length);
				s.running.incrementAndGet();
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body, 0, first);
					out.flush();
					// Waits at most 15 seconds, then sends the rest whether or not the gate
					// opened.
					s.gate.await(15, TimeUnit.SECONDS);
					out.write(body, first, body.length - first);
				} catch (InterruptedException e) {
					// stopped
				} finally {
					// running drops again however the response ends, so it counts only answers
					// still in progress.
					s.running.decrementAndGet();
				}
				return;
			} else {
				// A missing path is counted and answered with 404 and a small page.
				s.misses.incrementAndGet();
				body = "<html><body>Not Found</body></html>".getBytes(UTF_8);
				ex.sendResponseHeaders(404, body.length);
				ex.getResponseBody().write(body);
				ex.close();
				return;
			}
			// Index pages are sent in one go.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		h.start();
		s.port = h.getAddress().getPort();
		s.stop = () -> {
			// stop(0) does not wait, and shutdownNow interrupts handlers still blocked on gate.
			h.stop(0);
			pool.shutdownNow();
		};
		return s;
	}

	/** smbd with its own smb.conf and state in dir, on a free loopback port; the share "music" is root. */
	public static Server Smb(File root, File dir) throws Exception {
		Server s = new Server();
		// A port found free by FreePort, then written into the config for smbd to bind.
		s.port = FreePort();
		File conf = new File(dir, "smb.conf");
		// Sets SMB1 (NT1) as the lowest protocol, serves on loopback only, maps unknown users to
		// guest and turns off NetBIOS and printers.
		StringBuilder c = new StringBuilder("[global]\nserver min protocol = NT1\nsmb ports = " + s.port + "\ninterfaces = lo\nbind interfaces only = yes\n"
				+ "map to guest = Bad User\ndisable netbios = yes\nload printers = no\nlog file = " + dir + "/log\n");
		// Every state path of smbd goes under dir.
		for (String d : new String[] { "pid directory", "lock directory", "state directory", "cache directory", "private dir", "ncalrpc dir" })
			c.append(d).append(" = ").append(dir).append('\n');
		// A read-only guest share at root, read as the user running the tests.
		c.append("[music]\npath = ").append(root).append("\nguest ok = yes\nread only = yes\nforce user = ").append(System.getProperty("user.name")).append('\n');
		Files.writeString(conf.toPath(), c);
		Process p = new ProcessBuilder("/usr/sbin/smbd", "--foreground", "-s", conf.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
		s.stop = () -> {
			// Stops the children first, then smbd, then waits up to 5 seconds for it to end.
			p.descendants().forEach(ProcessHandle::destroy);
			p.destroy();
			p.waitFor(5, TimeUnit.SECONDS);
		};
		// Polls every 100 ms; after 102 failed connects, about 10 seconds, or as soon as smbd
		// exits, it stops the process and throws, pointing at dir for the log and out.txt.
		for (int i = 0; ; i++) {
			try (Socket t = new Socket("127.0.0.1", s.port)) {
				return s;
			} catch (IOException e) {
				if (i > 100 || !p.isAlive()) {
					s.close();
					throw new IOException("smbd did not start, see " + dir, e);
				}
				Thread.sleep(100);
			}
		}
	}

	public static int FreePort() throws IOException {
		// The socket closes on return, so the port is free again for the caller.
		try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			return free.getLocalPort();
		}
	}

	public static void main(String[] args) throws Exception {
		File root = new File(args[0]).getAbsoluteFile();
		File dir = Files.createTempDirectory("smb").toFile();
		// Resources close in reverse order, smb then http then ftp, including when a later one
		// fails to start.
		try (Server ftp = Ftp(root); Server http = Http(root); Server smb = Smb(root, dir)) {
			System.out.println("FTP  host 127.0.0.1:" + ftp.port + ", user u, password p");
			System.out.println("HTTP host 127.0.0.1:" + http.port);
			System.out.println("LAN  host 127.0.0.1:" + smb.port + ", folder music");
			System.out.println("Enter stops them.");
			// Blocks until the first byte of input.
			System.in.read();
		}
		// Ends the JVM at once after the servers are closed.
		System.exit(0);
	}
}
