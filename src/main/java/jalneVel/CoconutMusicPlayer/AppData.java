/*
 * Holds the player's settings and state for the whole process in one instance, created on first
 * use. It picks a home folder on external storage and keeps settings, site connections and cache
 * entries there in a binary file. Site passwords go to private shared preferences instead. Site
 * configurations build signature strings that key passwords, cache items and playlist lines, and
 * they open FTP or SMB connections. As downloads are added to the cache their megabytes are
 * counted, and past a threshold a background thread deletes orphan files and the least recently
 * accessed entries under the same lock the synchronized cache methods use. It also holds the
 * theme's resource ids and colors, and it appends timestamped messages and stack traces to a log
 * file.
 */
package jalneVel.CoconutMusicPlayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class AppData {

	/**
	 * Theme codes that SetTheme understands; any other stored value is shown with the default
	 * theme.
	 */
	public static final byte					THEME_DEFAULT				= 0;
	public static final byte					THEME_DKGRAY				= 1;

	/**
	 * Scheme prefixes that SiteConfig puts in front of signatures and that ConnectSmb uses to
	 * build SMB paths.
	 */
	public static final String					PROTOCOL_FILE				= "file://";
	public static final String					PROTOCOL_SMB				= "smb://";
	public static final String					PROTOCOL_HTTP				= "http://";
	public static final String					PROTOCOL_FTP				= "ftp://";
	public static final String					PROTOCOL_DROPBOX			= "dbx://";
	public static final String					PROTOCOL_GDRIVE				= "gdrive://";

	/**
	 * Replaced by ConfigureEditions with the key pair of the detected edition.
	 */
	public static String						DROPBOX_APPKEY				= "";
	public static String						DROPBOX_APPSECRET			= "";
	public static final String					AdmobID						= "YOUR_ADMOB_AD_UNIT_ID";

	private static AppData						instance					= null;
	// the application's context, set when the process starts (PlayerApplication)
	public static Context						AppContext					= null;

	/**
	 * The first call runs the constructor, which chooses the home folder, creates the folders and
	 * reads the settings file. AppContext must already be set, because loading and saving reach
	 * the password preferences through it.
	 */
	public static AppData GetInstance() {
		if (instance == null) {
			instance = new AppData();
		}
		return instance;
	}

	/**
	 * The next GetInstance builds a new instance and rereads the settings file, so in-memory
	 * changes that were never saved do not carry over.
	 */
	public static void Destroy() {
		if (instance != null) {
			instance = null;
		}
	}

	public String								GetPlaylistPath() {
		return playlistPath;
	}

	/**
	 * The Skin_ fields are all reassigned together by SetTheme, from one of the two theme methods.
	 */
	public int									Skin_ButtonNormalResId;
	public int									Skin_ButtonPressedResId;
	public int									Skin_SpecialButtonNormalResId;
	public int									Skin_SpecialButtonPressedResId;
	public int									Skin_PlayButtonNormalResId;
	public int									Skin_PlayButtonPressedResId;
	public int									Skin_PauseButtonNormalResId;
	public int									Skin_PauseButtonPressedResId;
	public int									Skin_StopButtonNormalResId;
	public int									Skin_StopButtonPressedResId;
	public int									Skin_BackButtonNormalResId;
	public int									Skin_BackButtonPressedResId;
	public int									Skin_ProgressBarResId;
	public int									Skin_ProgressBarBgResId;
	public int									Skin_ContentBackgroundColor;
	public int									Skin_DarkBackgroundColor;
	public int									Skin_LightBackgroundColor;
	public int									Skin_BorderColor;
	public int									Skin_DarkTextColor;
	public int									Skin_LightTextColor;
	public int									Skin_LinkTextColor;
	public int									Skin_SpecialButtonTextColor;
	public int									Skin_ProgressBarTextColor;
	public int									Skin_Icon_Play;
	public int									Skin_Icon_Stop;
	public int									Skin_Icon_Pause;
	public int									Skin_Icon_Next;
	public int									Skin_Icon_Prev;
	public int									Skin_Icon_More;
	public int									Skin_Icon_Alarm;
	public int									Skin_Icon_Browse;
	public int									Skin_Icon_Queue;
	public int									Skin_Icon_Settings;
	public int									Skin_Icon_Help;
	public int									Skin_Icon_SelectAll;
	public int									Skin_Icon_SelectInvert;
	public int									Skin_Icon_MvTop;
	public int									Skin_Icon_MvUp;
	public int									Skin_Icon_MvDn;
	public int									Skin_Icon_MvBottom;
	public int									Skin_Icon_DeletePlayItem;
	public int									Skin_Icon_DeleteCacheItem;

	/**
	 * Set to true only by getExternalSDCardDirectory, when no existing home folder was found and a
	 * new one had to be made.
	 */
	public boolean								IsFirstTime					= false;

	/**
	 * Format number that Save writes as the first byte; Load reads versions 1 and 2 and nothing
	 * else.
	 */
	private final byte							Version						= 2;
	public String								LastPlayedPlaylist			= "";
	public boolean								EnableNotification			= true;
	public boolean								EnableID3					= true;
	private byte								SkinTheme					= THEME_DEFAULT;

	public int									BufferNumber				= 3;
	public int									MaxFtpConnections			= 1;
	/**
	 * Treated as megabytes: IncreaseCacheCounter compares it with megabyte counts, and the cleaner
	 * multiplies it by 1024 to compare it with the kilobyte total.
	 */
	public int									MaxCacheSize				= 2000;
	/**
	 * Megabytes added to the cache since the last clean started; it is saved so the count survives
	 * restarts.
	 */
	private int									CleanCacheCounter			= 0;

	public boolean								AlarmEnabled				= false;
	public int									AlarmHour					= 0;
	public int									AlarmMinute					= 0;
	public int									AlarmSnoozeMinutes			= 10;
	public boolean								AlarmIncrementVolume		= true;

	/**
	 * Milliseconds; passed to the FTP client as its data timeout.
	 */
	private int									DownloadDataTimeout			= 60000;

	/**
	 * The block sizes below: FtpReadBlockSize becomes the FTP client's buffer size in ConnectFtp.
	 */
	public int									InternalRetryCount			= 3;
	public int									InternalRetryWait			= 3000;
	public int									FtpReadBlockSize			= 128;
	public int									SmbReadBlockSize			= 4096;
	public int									HttpReadBlockSize			= 1024;

	public int									MaxPlaylistSize				= 500;

	/**
	 * Kept sorted by signature whenever AddSiteConfig runs, so an index given to GetSiteConfig can
	 * point to another site after an add.
	 */
	private ArrayList<SiteConfig>				siteConfigs					= new ArrayList<SiteConfig>();
	/**
	 * Its order can change, because FreeCacheSpace sorts it in place and Save then writes that
	 * order.
	 */
	private ArrayList<CacheItem>				cacheItems					= new ArrayList<CacheItem>();
	/**
	 * Non-null while a clean is running; CleanCache checks it so only one cleaner thread runs at a
	 * time.
	 */
	private CleanCacheThread					cleanCacheThread			= null;
	// cache files of downloads still running, which have no cache item yet
	public Set<String>							DownloadingFiles			= Collections.synchronizedSet(new HashSet<String>());

	public int									BrowseNodesScrollY			= 0;
	public ArrayList<BrowseNode>				BrowseNodes					= null;

	public boolean								IsPaidEdition				= false;
	public boolean								ShowAdBanner				= true;
	public boolean								EnableCreateNew;
	public boolean								EnableQueueAll;
	public boolean								EnableAlternativeHost;
	public boolean								EnableRecursiveAdd;
	/**
	 * Edition limits and feature flags, set by ConfigureEditions before the settings are loaded.
	 */
	public int									MaxMaxCacheSize				= 200;
	public int									MaxPlaylistCount			= 3;
	public int									MaxSiteConfigCount			= 2;

	/**
	 * All derived from the home folder in the constructor; the cache and playlist paths end in a
	 * slash, so file names are appended directly.
	 */
	private String								homePath;
	private String								appDataPath;
	private String								appDataTmpPath;
	private String								cachePath;
	private String								playlistPath;
	private String								logPath;

	/**
	 * Looks for the folder among the readable, writable siblings of the primary external storage
	 * folder first, and checks the primary folder last. The first candidate that already holds
	 * .CoconutMusicPlayer wins. If none holds it, the folder is created in the first candidate.
	 */
	private String getExternalSDCardDirectory() {
		ArrayList<File> candidates = new ArrayList<File>();
		File innerDir = Environment.getExternalStorageDirectory();

		File rootDir = innerDir.getParentFile();
		File[] files = rootDir.listFiles();
		if (files != null) {
			for (File file : files) {
				// Skips the primary storage folder here; it is added at the end so that other
				// volumes are tried first.
				if (file.compareTo(innerDir) != 0) {
					if (file.isDirectory() && file.canRead() && file.canWrite()) {
						candidates.add(file);
					}
				}
			}
		}
		// Because this is added after the scan, the list always has at least one entry and
		// candidates.get(0) below cannot fail. If no sibling qualifies, get(0) is the primary
		// folder itself.
		candidates.add(innerDir);
		for (File file : candidates) {
			File dest = new File(file.getAbsoluteFile() + "/.CoconutMusicPlayer");
			if (dest.exists()) {
				return dest.getAbsolutePath();
			}
		}
		// Marks a first run, because no earlier home folder existed on any candidate.
		IsFirstTime = true;
		File dest = new File(candidates.get(0).getAbsoluteFile() + "/.CoconutMusicPlayer");
		dest.mkdirs();
		return dest.getAbsolutePath();
	}

	/**
	 * The order matters: the paths must exist before Load reads the file, and ConfigureEditions
	 * runs before Load so that a saved MaxCacheSize replaces the edition default of 2000.
	 */
	private AppData() {
		homePath = getExternalSDCardDirectory();
		appDataPath = homePath + "/AppData.dat";
		appDataTmpPath = homePath + "/AppData.tmp";
		cachePath = homePath + "/Cache/";
		playlistPath = homePath + "/Playlists/";
		logPath = homePath + "/Log.txt";

		File dir = new File(cachePath);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		dir = new File(playlistPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		ConfigureEditions();

		Load();
	}

	/**
	 * Writes to a temporary file first and swaps it in only after everything is written, so a
	 * failure mid-write leaves the previous AppData.dat in place. Errors are logged, not thrown.
	 */
	public synchronized void Save() {
		try (FileOutputStream fos = new FileOutputStream(appDataTmpPath)) {
			DataOutputStream dos = new DataOutputStream(fos);

			// The field order here must match Load_2 exactly, since the file has no field names,
			// only positions.
			dos.writeByte(Version);
			dos.writeUTF(LastPlayedPlaylist);
			dos.writeBoolean(EnableNotification);
			dos.writeBoolean(EnableID3);
			dos.writeByte(SkinTheme);
			dos.writeInt(BufferNumber);
			dos.writeInt(MaxFtpConnections);
			dos.writeInt(MaxCacheSize);
			dos.writeInt(CleanCacheCounter);
			dos.writeBoolean(AlarmEnabled);
			dos.writeInt(AlarmHour);
			dos.writeInt(AlarmMinute);
			dos.writeInt(AlarmSnoozeMinutes);
			dos.writeBoolean(AlarmIncrementVolume);
			dos.writeInt(siteConfigs.size());
			// Clears every stored password first, so a site removed from the list loses its
			// password on this save. Each remaining site's password is stored again under its
			// signature.
			SharedPreferences.Editor pwds = Passwords().edit().clear();
			for (int i = 0; i < siteConfigs.size(); i++) {
				dos.writeByte(siteConfigs.get(i).Protocol);
				dos.writeUTF(siteConfigs.get(i).Host);
				dos.writeUTF(siteConfigs.get(i).HomePath);
				dos.writeUTF(siteConfigs.get(i).User);
				dos.writeUTF(""); // the password is kept in the app's private storage
				pwds.putString(siteConfigs.get(i).GetSignature(), siteConfigs.get(i).Pwd);
				dos.writeUTF(siteConfigs.get(i).AltUrl);
				dos.writeBoolean(siteConfigs.get(i).UseAltUrl);
			}
			// commit writes the preferences at once, before the data file is swapped in.
			pwds.commit();
			dos.writeInt(cacheItems.size());
			for (CacheItem citm : cacheItems) {
				dos.writeUTF(citm.Signature);
				dos.writeUTF(citm.FilePath);
				dos.writeUTF(citm.LocalName);
				dos.writeInt(citm.SizeKB);
				dos.writeInt(citm.AccessedMinute);
			}

			// Closed before the rename so the temporary file is complete on disk; the
			// try-with-resources close that follows has nothing left to do.
			fos.close();

			// The old file is deleted before the rename, because renameTo may not replace an
			// existing target.
			File file1 = new File(appDataPath);
			if (file1.exists()) {
				file1.delete();
			}
			File file2 = new File(appDataTmpPath);
			file2.renameTo(file1);
		} catch (Exception ex) {
			Log("AppData.Save", ex);
		}
	}

	/**
	 * Reads the settings file by its format version, then applies the loaded theme. Any read error
	 * is logged, and fields read before the error keep their new values.
	 */
	private void Load() {
		File file = new File(appDataPath);
		// On a first run, the defaults are saved so that the read below always has a file to open.
		if (!file.exists()) {
			Save();
		}

		try (FileInputStream fis = new FileInputStream(appDataPath)) {
			DataInputStream dis = new DataInputStream(fis);

			byte version = dis.readByte();
			// A version byte other than 1 or 2 reads nothing more, and every field keeps its
			// default.
			if (version == 1) {
				Load_1(dis);
			} else if (version == Version) {
				Load_2(dis);
			}

			fis.close();

			// Runs after reading so the Skin_ fields match the stored theme.
			SetTheme(SkinTheme);
		} catch (Exception ex) {
			Log("AppData.Load", ex);
		}
	}

	/**
	 * The site passwords, by site signature, in the app's private storage; older files that still
	 * hold a password in AppData.dat keep it until the next Save moves it here.
	 */
	private SharedPreferences Passwords() {
		return AppContext.getSharedPreferences("Passwords", Context.MODE_PRIVATE);
	}

	/**
	 * Reads a version-2 file, field by field, in the order Save writes them.
	 */
	private void Load_2(DataInputStream dis) throws IOException {
		LastPlayedPlaylist = dis.readUTF();
		EnableNotification = dis.readBoolean();
		EnableID3 = dis.readBoolean();
		SkinTheme = dis.readByte();
		BufferNumber = dis.readInt();
		MaxFtpConnections = dis.readInt();
		MaxCacheSize = dis.readInt();
		CleanCacheCounter = dis.readInt();
		AlarmEnabled = dis.readBoolean();
		AlarmHour = dis.readInt();
		AlarmMinute = dis.readInt();
		AlarmSnoozeMinutes = dis.readInt();
		AlarmIncrementVolume = dis.readBoolean();
		siteConfigs.clear();
		SiteConfig config;
		int siteConfigsCnt = dis.readInt();
		for (int i = 0; i < siteConfigsCnt; i++) {
			config = new SiteConfig();
			config.Protocol = dis.readByte();
			config.Host = dis.readUTF();
			config.HomePath = dis.readUTF();
			config.User = dis.readUTF();
			config.Pwd = dis.readUTF();
			config.AltUrl = dis.readUTF();
			config.UseAltUrl = dis.readBoolean();
			// The value read from the file is used only when the preferences hold no password for
			// this signature. With files written by Save it is the empty placeholder.
			config.Pwd = Passwords().getString(config.GetSignature(), config.Pwd);
			siteConfigs.add(config);
		}
		cacheItems.clear();
		CacheItem citm;
		int cacheItemsCnt = dis.readInt();
		for (int i = 0; i < cacheItemsCnt; i++) {
			citm = new CacheItem();
			citm.Signature = dis.readUTF();
			citm.FilePath = dis.readUTF();
			citm.LocalName = dis.readUTF();
			citm.SizeKB = dis.readInt();
			citm.AccessedMinute = dis.readInt();
			cacheItems.add(citm);
		}
	}

	/**
	 * Version-1 layout: the same as version 2 but without the EnableID3 flag, so EnableID3 keeps
	 * its default of true.
	 */
	private void Load_1(DataInputStream dis) throws IOException {
		LastPlayedPlaylist = dis.readUTF();
		EnableNotification = dis.readBoolean();
		SkinTheme = dis.readByte();
		BufferNumber = dis.readInt();
		MaxFtpConnections = dis.readInt();
		MaxCacheSize = dis.readInt();
		CleanCacheCounter = dis.readInt();
		AlarmEnabled = dis.readBoolean();
		AlarmHour = dis.readInt();
		AlarmMinute = dis.readInt();
		AlarmSnoozeMinutes = dis.readInt();
		AlarmIncrementVolume = dis.readBoolean();
		siteConfigs.clear();
		SiteConfig config;
		int siteConfigsCnt = dis.readInt();
		for (int i = 0; i < siteConfigsCnt; i++) {
			config = new SiteConfig();
			config.Protocol = dis.readByte();
			config.Host = dis.readUTF();
			config.HomePath = dis.readUTF();
			config.User = dis.readUTF();
			config.Pwd = dis.readUTF();
			config.AltUrl = dis.readUTF();
			config.UseAltUrl = dis.readBoolean();
			config.Pwd = Passwords().getString(config.GetSignature(), config.Pwd);
			siteConfigs.add(config);
		}
		cacheItems.clear();
		CacheItem citm;
		int cacheItemsCnt = dis.readInt();
		for (int i = 0; i < cacheItemsCnt; i++) {
			citm = new CacheItem();
			citm.Signature = dis.readUTF();
			citm.FilePath = dis.readUTF();
			citm.LocalName = dis.readUTF();
			citm.SizeKB = dis.readInt();
			citm.AccessedMinute = dis.readInt();
			cacheItems.add(citm);
		}
	}

	/**
	 * Lists playlist names by taking the file names in the playlist folder and dropping everything
	 * from the last dot. For example, "Rock.txt" gives "Rock" and "a.b.txt" gives "a.b".
	 * Subfolders are ignored.
	 */
	public ArrayList<String> GetPlaylists() {
		File file = new File(playlistPath);
		File[] files = file.listFiles();
		ArrayList<String> lis = new ArrayList<String>();
		String name;
		for (File f : files) {
			if (f.isFile()) {
				name = f.getName();
				name = name.substring(0, name.lastIndexOf("."));
				lis.add(name);
			}
		}
		// Sorted with String.compareTo, which is case-sensitive: "Zed" comes before "abc".
		Collections.sort(lis, new PlaylistComparator());
		return lis;
	}

	/**
	 * Matches case-insensitively, so "rock" counts as taken when "Rock" exists.
	 */
	public boolean PlaylistNameExists(String name) {
		ArrayList<String> lis = GetPlaylists();
		for (String n : lis) {
			if (n.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces any playlist with this name by a new file that holds only the header line "0|0".
	 * GetActivePlaylist skips that first line when it reads the entries.
	 */
	public void CreatePlaylist(String name) {
		String path = GetPlaylistPath() + name + ".txt";
		try {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			BufferedWriter buf = new BufferedWriter(osw);
			buf.append("0|0");
			buf.newLine();
			buf.close();
			osw.close();
			fos.close();
		} catch (Exception e) {
			Log("AppData.CreatePlaylist", e);
		}
	}

	/**
	 * Does nothing when the old file is missing or the new name is taken. If the renamed list was
	 * the last played one, its name is updated and saved so the cache cleaner keeps reading the
	 * right file.
	 */
	public void RenamePlaylist(String oldName, String newName) {
		String oldPath = GetPlaylistPath() + oldName + ".txt";
		String newPath = GetPlaylistPath() + newName + ".txt";
		File oldFile = new File(oldPath);
		File newFile = new File(newPath);
		if (oldFile.exists() && !newFile.exists()) {
			oldFile.renameTo(newFile);
			if (LastPlayedPlaylist.equalsIgnoreCase(oldName)) {
				LastPlayedPlaylist = newName;
				Save();
			}
		}
	}

	/**
	 * Refuses to delete the last played playlist, which the cache cleaner reads to protect its
	 * entries.
	 */
	public void DeletePlaylist(String name) {
		if (LastPlayedPlaylist.equalsIgnoreCase(name)) {
			return;
		}
		String path = GetPlaylistPath() + name + ".txt";
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Protocol codes are the byte values Save writes for each site, so these numbers must stay
	 * fixed for stored files to load.
	 */
	public class SiteConfig {
		public static final byte	PROTOCOL_FILE	= 0;
		public static final byte	PROTOCOL_SMB	= 1;
		public static final byte	PROTOCOL_HTTP	= 2;
		public static final byte	PROTOCOL_FTP	= 3;
		public static final byte	PROTOCOL_DROPBOX	= 4;
		public static final byte	PROTOCOL_GDRIVE	= 5;

		public byte					Protocol		= PROTOCOL_FILE;
		public String				Host			= "";
		public String				HomePath		= "";
		public String				User			= "";
		public String				Pwd				= "";
		public String				AltUrl			= "";
		public boolean				UseAltUrl		= false;

		/**
		 * Builds the string that identifies a site: scheme prefix, then "user@" only for FTP with
		 * a non-empty user, then host and home path. With considerAltUrl set and UseAltUrl on,
		 * AltUrl replaces the host.
		 */
		private String GetSignature(boolean considerAltUrl) {
			String u = "";
			if (Protocol == PROTOCOL_FTP) {
				if (User.length() > 0) {
					u = User + "@";
				}
			}
			String p = "";
			if (Protocol == PROTOCOL_FILE) {
				p = AppData.PROTOCOL_FILE;
			} else if (Protocol == PROTOCOL_SMB) {
				p = AppData.PROTOCOL_SMB;
			} else if (Protocol == PROTOCOL_HTTP) {
				p = AppData.PROTOCOL_HTTP;
			} else if (Protocol == PROTOCOL_FTP) {
				p = AppData.PROTOCOL_FTP;
			} else if (Protocol == PROTOCOL_DROPBOX) {
				p = AppData.PROTOCOL_DROPBOX;
			} else if (Protocol == PROTOCOL_GDRIVE) {
				p = AppData.PROTOCOL_GDRIVE;
			}
			String host = Host;
			if (considerAltUrl && UseAltUrl) {
				host = AltUrl;
			}
			return p + u + host + HomePath;
		}

		/**
		 * The stored signature never depends on the alternative URL, so switching UseAltUrl keeps
		 * password and cache keys the same.
		 */
		public String GetSignature() {
			return GetSignature(false);
		}

		/**
		 * Signature of the host actually contacted, which uses AltUrl when it is enabled.
		 */
		public String GetConnectionSignature() {
			return GetSignature(true);
		}

		/**
		 * Opens and logs into the FTP site, using AltUrl when enabled. Returns a connected client
		 * in binary mode with UTF-8 control encoding, or null after logging and disconnecting on
		 * any failure, including a rejected login.
		 */
		public FTPClient ConnectFtp() {
			FTPClient ftpClient = null;
			try {
				String host = Host;
				if (UseAltUrl) {
					host = AltUrl;
				}
				int port = -1;
				// A port follows the first colon. For example, "nas:2121" gives host "nas" and
				// port 2121. A non-numeric port is logged and the default port is used, but the
				// host is still cut at the colon. A colon at position 0 is not treated as a port.
				int colonPos = host.indexOf(":");
				if (colonPos > 0) {
					try {
						port = Integer.parseInt(host.substring(colonPos + 1));
					} catch (Exception ex2) {
						Log("AppData.SiteConfig.ConnectFtp: invalid port", ex2);
						port = -1;
					}
					host = host.substring(0, colonPos);
				}
				ftpClient = new FTPClient();
				ftpClient.setDataTimeout(DownloadDataTimeout);
				ftpClient.setAutodetectUTF8(true);
				ftpClient.setBufferSize(FtpReadBlockSize);
				if (port == -1) {
					ftpClient.connect(InetAddress.getByName(host));
				} else {
					ftpClient.connect(InetAddress.getByName(host), port);
				}
				// A refused login returns false rather than throwing, so it is turned into an
				// exception to reach the cleanup and the null return.
				if (!ftpClient.login(User, Pwd)) {
					throw new IOException("FTP login: " + ftpClient.getReplyString());
				}
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				// Asks the server for UTF-8 before the client switches its own control encoding to
				// match.
				ftpClient.doCommand("OPTS", "UTF8 ON");
				ftpClient.setControlEncoding("UTF-8");
				ftpClient.setCharset(Charset.defaultCharset());
			} catch (Exception ex) {
				if (ftpClient != null && ftpClient.isConnected()) {
					DisconnectFtp(ftpClient);
				}
				ftpClient = null;
				Log("AppData.SiteConfig.ConnectFtp", ex);
			}
			return ftpClient;
		}

		/**
		 * Accepts null. Errors from logout or disconnect are only logged.
		 */
		public void DisconnectFtp(FTPClient ftpClient) {
			if (ftpClient != null) {
				try {
					ftpClient.logout();
					ftpClient.disconnect();
				} catch (Exception ex) {
					Log("AppData.SiteConfig.Disconnect", ex);
				}
			}
		}

		/**
		 * Builds the SMB path from the scheme, the host (or AltUrl), the home path and folderPath,
		 * joined with no separators added. Credentials are passed as "user:password". Returns null
		 * after logging if construction fails; nothing is contacted here.
		 */
		public SmbFile ConnectSmb(String folderPath) {
			SmbFile file;
			try {
				String user = User + ":" + Pwd;
				NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(user);
				String host = Host;
				if (UseAltUrl) {
					host = AltUrl;
				}
				String path = AppData.PROTOCOL_SMB + host + HomePath + folderPath;
				file = new SmbFile(path, auth);
			} catch (Exception ex) {
				Log("AppData.SiteConfig.ConnectSmb", ex);
				file = null;
			}
			return file;
		}

		/**
		 * Returns folderPath unchanged; the site's host is not added.
		 */
		public String HttpUrl(String folderPath) {
			return folderPath;
		}

		/**
		 * Joins the host, or AltUrl when enabled, to folderPath with one slash and leaves
		 * folderPath as given. For example, Host "nas:8080" and "music/a.mp3" give
		 * "nas:8080/music/a.mp3".
		 */
		public String GetEncodedHttpUrl(String folderPath) {
			String url = Host;
			if (UseAltUrl) {
				url = AltUrl;
			}

			url += "/" + folderPath;
			return url;
		}
	}

	/**
	 * Orders sites by stored signature with case-sensitive compareTo, which sets the list order
	 * that GetSiteConfig indexes.
	 */
	private class SiteConfigComparator implements Comparator<SiteConfig> {

		@Override
		public int compare(SiteConfig object1, SiteConfig object2) {
			return object1.GetSignature().compareTo(object2.GetSignature());
		}
	}

	public SiteConfig GetSiteConfig(int index) {
		return siteConfigs.get(index);
	}

	public int GetSiteConfigCount() {
		return siteConfigs.size();
	}

	/**
	 * Returns the first site whose stored signature matches, ignoring case, or null.
	 */
	public SiteConfig FindSiteConfig(String ftpSignature) {
		for (int i = 0; i < siteConfigs.size(); i++) {
			if (siteConfigs.get(i).GetSignature().equalsIgnoreCase(ftpSignature)) {
				return siteConfigs.get(i);
			}
		}
		return null;
	}

	/**
	 * Builds a temporary config only to compute the signature from these four values. AltUrl is
	 * not part of the signature, so it is not needed.
	 */
	public SiteConfig FindSiteConfig(byte protocol, String user, String host, String home) {
		SiteConfig cfg = new SiteConfig();
		cfg.Protocol = protocol;
		cfg.User = user;
		cfg.Host = host;
		cfg.HomePath = home;
		return FindSiteConfig(cfg.GetSignature());
	}

	/**
	 * Re-sorts after each add; nothing is saved until Save is called.
	 */
	public void AddSiteConfig(SiteConfig cfg) {
		siteConfigs.add(cfg);
		Collections.sort(siteConfigs, new SiteConfigComparator());
	}

	/**
	 * The site's password stays in the preferences until the next Save clears and rewrites them.
	 */
	public void RemoveSiteConfig(SiteConfig cfg) {
		siteConfigs.remove(cfg);
	}

	public synchronized int GetCacheItemCount() {
		return cacheItems.size();
	}

	/**
	 * Both the signature and the remote path must match, each ignoring case.
	 */
	public synchronized CacheItem FindCacheItem(String ftpSignature, String ftpPath) {
		for (CacheItem i : cacheItems) {
			boolean signSame = i.Signature.equalsIgnoreCase(ftpSignature);
			boolean pathSame = i.FilePath.equalsIgnoreCase(ftpPath);
			if (signSame && pathSame) {
				return i;
			}
		}
		return null;
	}

	public String GetCachedFilePath(String fileName) {
		return cachePath + fileName;
	}

	/**
	 * Counts the file's size in whole megabytes toward the next clean; a file not yet on disk adds
	 * nothing.
	 */
	public synchronized void AddCacheItem(CacheItem citm) {
		cacheItems.add(citm);

		File file = new File(GetCachedFilePath(citm.LocalName));
		if (file.exists()) {
			// Size rounded to the nearest megabyte: 3,670,016 bytes is 3.5 MB and counts as 4,
			// while a 400 KB file counts as 0.
			IncreaseCacheCounter(Math.round(file.length() / 1024f / 1024f));
		}
	}

	/**
	 * Deletes the cached file first, and drops the entry only if the file is gone. If the delete
	 * fails, the entry stays listed so the file is still accounted for.
	 */
	public synchronized void RemoveCacheItem(CacheItem citm) {
		boolean good = true;
		File file = new File(GetCachedFilePath(citm.LocalName));
		if (file.exists()) {
			good = file.delete();
		}
		if (good) {
			cacheItems.remove(citm);
		}
	}

	/**
	 * Moves cache entries to a new site signature, ignoring case, so they keep matching after a
	 * site changes.
	 */
	public synchronized void UpdateCacheSignature(String oldSign, String newSign) {
		for (CacheItem citm : cacheItems) {
			if (citm.Signature.equalsIgnoreCase(oldSign)) {
				citm.Signature = newSign;
			}
		}
	}

	/**
	 * Threshold is a tenth of MaxCacheSize, rounded. With 2000 it is 200, so a clean starts once
	 * more than 200 MB have been added and the count restarts at zero.
	 */
	private void IncreaseCacheCounter(int mb) {
		int cleanEvery = Math.round(MaxCacheSize * 0.1f);
		CleanCacheCounter += mb;
		if (CleanCacheCounter > cleanEvery) {
			CleanCacheCounter = 0;
			CleanCache();
		}
	}

	/**
	 * Starts a cleaner only if none is running; the running thread clears the field when it
	 * finishes.
	 */
	private void CleanCache() {
		if (cleanCacheThread == null) {
			cleanCacheThread = new CleanCacheThread();
			cleanCacheThread.start();
		}
	}

	/**
	 * SizeKB is summed by GetCachedSize. AccessedMinute orders entries for eviction, with smaller
	 * values removed first.
	 */
	public class CacheItem {
		public String	Signature		= "";
		public String	FilePath		= "";
		public String	LocalName		= "";
		public int		SizeKB			= 0;
		public int		AccessedMinute	= 0;
	}

	/**
	 * Smaller AccessedMinute first, then smaller SizeKB, then LocalName, so the sort order is
	 * fully decided when names differ.
	 */
	private class CacheItemsComparator implements Comparator<CacheItem> {

		@Override
		public int compare(CacheItem o1, CacheItem o2) {
			if (o1.AccessedMinute > o2.AccessedMinute) {
				return 1;
			} else if (o1.AccessedMinute < o2.AccessedMinute) {
				return -1;
			} else if (o1.SizeKB > o2.SizeKB) {
				return 1;
			} else if (o1.SizeKB < o2.SizeKB) {
				return -1;
			} else {
				return o1.LocalName.compareTo(o2.LocalName);
			}
		}
	}

	/**
	 * Total in kilobytes, from the recorded sizes rather than from the files on disk.
	 */
	public synchronized long GetCachedSize() {
		long sz = 0;
		for (CacheItem i : cacheItems) {
			sz += i.SizeKB;
		}
		return sz;
	}

	/**
	 * Runs a clean while holding the instance's monitor, which the synchronized cache methods and
	 * Save also use. Calls from this thread back into those methods work because Java monitors are
	 * reentrant.
	 */
	private class CleanCacheThread extends Thread {

		public void run() {
			Log("CleanCacheThread.run");

			// The main thread changes the cache list too: it waits while the list is cleaned.
			synchronized (AppData.this) {
				// Loop through all files in the cache dir and delete files
				// that have no cache item and no running download
				File[] files = new File(GetInstance().GetCachedFilePath("")).listFiles();
				for (int i = 0; i < files.length; i++) {
					// Files named in DownloadingFiles are kept even though their cache entry is
					// not added yet. That check is case-sensitive, while ExistsInCache ignores
					// case.
					if (!ExistsInCache(files[i].getName()) && !DownloadingFiles.contains(files[i].getName())) {
						files[i].delete();
					}
				}

				// If the cache is too large...
				long cachedSize = GetCachedSize();
				// The target is 90% of MaxCacheSize in kilobytes. With 2000 it is 1,843,200 KB, so
				// a total of 1,900,000 KB needs 56,800 KB freed.
				long maxSize = Math.round(MaxCacheSize * 1024 * 0.9f);
				if (cachedSize > maxSize) {
					// Delete the least recently accessed items not in the active
					// playlist until the cache is back under 90% of its maximum
					// size (or the cache list has been exhausted)
					long toDel = cachedSize - maxSize;
					FreeCacheSpace(toDel);
				}
			}

			// Cleared after the monitor is released, so another clean can start later.
			cleanCacheThread = null;
		}

		/**
		 * Matches the file name against cache entries, ignoring case.
		 */
		private boolean ExistsInCache(String localName) {
			for (CacheItem i : cacheItems) {
				if (i.LocalName.toLowerCase(Locale.US).equalsIgnoreCase(localName)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Frees at least kbToClear kilobytes if it can, removing the oldest entries first and
		 * skipping any entry listed in the last played playlist. It may fall short when protected
		 * entries make up the rest. The list is saved afterwards.
		 */
		private void FreeCacheSpace(long kbToClear) {
			Log("CleanCacheThread.FreeCacheSpace: kbToClear=" + kbToClear);

			ArrayList<String> activeLines = GetActivePlaylist();
			File f;
			long cleared = 0;
			CacheItem i;
			// The sort puts the least recently accessed entries first, and it also changes the
			// list order that Save will write.
			Collections.sort(cacheItems, new CacheItemsComparator());
			ArrayList<CacheItem> rem = new ArrayList<CacheItem>();
			// Entries are only collected here and removed after the loop, so the list is not
			// changed while it is being indexed.
			for (int c = 0; c < cacheItems.size(); c++) {
				i = cacheItems.get(c);
				if (!ExistsInActivePlaylist(activeLines, i)) {
					f = new File(GetCachedFilePath(i.LocalName));
					f.delete();
					rem.add(i);
					cleared += i.SizeKB;
				}
				// Checked after every entry, so it stops at the first one that brings the total to
				// the target. Example: with a target of 5,000 KB, entries of 3,000 and 2,500 KB
				// clear 5,500 and stop.
				if (cleared >= kbToClear) {
					break;
				}
			}
			Log("CleanCacheThread.FreeCacheSpace: cleared=" + cleared + ", rem.size()=" + rem.size());
			// The files are already deleted, so RemoveCacheItem finds nothing on disk and just
			// drops each entry.
			for (CacheItem i2 : rem) {
				RemoveCacheItem(i2);
			}
			Save();
		}

		/**
		 * Reads the last played playlist's entry lines, after the header. A missing file gives an
		 * empty list and leaves every entry open to eviction.
		 */
		private ArrayList<String> GetActivePlaylist() {
			ArrayList<String> lines = new ArrayList<String>();
			String path = GetInstance().GetPlaylistPath() + LastPlayedPlaylist + ".txt";
			File file = new File(path);
			String strLine;
			if (file.exists()) {
				try {
					BufferedReader dataIO = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF8"));
					dataIO.readLine(); // Skip the header line
					while ((strLine = dataIO.readLine()) != null) {
						lines.add(strLine);
					}
					dataIO.close();
				} catch (Exception e) {
					Log("AppData.CleanCacheThread.GetActivePlaylist", e);
				}
			}
			return lines;
		}

		/**
		 * An entry is protected when a playlist line equals "signature|filePath", ignoring case.
		 */
		private boolean ExistsInActivePlaylist(ArrayList<String> lines, CacheItem citm) {
			String ln = citm.Signature + "|" + citm.FilePath;
			for (String line : lines) {
				if (line.equalsIgnoreCase(ln)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Plain case-sensitive ordering of playlist names.
	 */
	private class PlaylistComparator implements Comparator<String> {

		@Override
		public int compare(String object1, String object2) {
			return object1.compareTo(object2);
		}
	}

	/**
	 * A node of the browse tree saved in BrowseNodes, with the site it belongs to and its child
	 * nodes.
	 */
	public class BrowseNode {
		public String					FilePath;
		public byte						NodeType;
		public SiteConfig				SiteConfig;
		public ArrayList<BrowseNode>	Children	= new ArrayList<BrowseNode>();
	}

	/**
	 * Stores the code as given, even if it is unknown, and fills every Skin_ field from the
	 * matching theme; unknown codes get the light gray theme.
	 */
	public void SetTheme(byte theme) {
		SkinTheme = theme;
		if (SkinTheme == THEME_DEFAULT) {
			SetSkin_LightGrayTheme();
		} else if (SkinTheme == THEME_DKGRAY) {
			SetSkin_DarkGrayTheme();
		} else {
			SetSkin_LightGrayTheme(); // Default.
		}
	}

	/**
	 * Colored play, pause and stop buttons, a black content background and white icons.
	 */
	private void SetSkin_DarkGrayTheme() {
		Skin_ButtonNormalResId = R.drawable.btn_gray_normal;
		Skin_ButtonPressedResId = R.drawable.btn_gray_pressed;
		Skin_SpecialButtonNormalResId = R.drawable.btn_dkgray_normal;
		Skin_SpecialButtonPressedResId = R.drawable.btn_dkgray_pressed;
		Skin_PlayButtonNormalResId = R.drawable.btn_green_normal;
		Skin_PlayButtonPressedResId = R.drawable.btn_green_pressed;
		Skin_PauseButtonNormalResId = R.drawable.btn_yellow_normal;
		Skin_PauseButtonPressedResId = R.drawable.btn_yellow_pressed;
		Skin_StopButtonNormalResId = R.drawable.btn_red_normal;
		Skin_StopButtonPressedResId = R.drawable.btn_red_pressed;
		Skin_BackButtonNormalResId = R.drawable.back_normal_dkgray;
		Skin_BackButtonPressedResId = R.drawable.back_pressed_dkgray;
		Skin_ProgressBarResId = R.drawable.progressbar_dkgray;
		Skin_ProgressBarBgResId = R.drawable.progressbarbg_dkgray;

		Skin_ContentBackgroundColor = Color.BLACK;
		Skin_DarkBackgroundColor = Color.argb(255, 68, 68, 68);
		Skin_LightBackgroundColor = Color.BLACK;
		Skin_BorderColor = Color.GRAY;
		Skin_DarkTextColor = Color.argb(255, 180, 180, 180);
		Skin_LightTextColor = Color.WHITE;
		Skin_LinkTextColor = Color.BLUE;
		Skin_SpecialButtonTextColor = Color.WHITE;
		Skin_ProgressBarTextColor = Color.WHITE;

		Skin_Icon_Play = R.drawable.audio_play_white;
		Skin_Icon_Stop = R.drawable.audio_stop_white;
		Skin_Icon_Pause = R.drawable.audio_pause_white;
		Skin_Icon_Next = R.drawable.audio_next_white;
		Skin_Icon_Prev = R.drawable.audio_prev_white;
		Skin_Icon_More = R.drawable.audio_more_white;
		Skin_Icon_Alarm = R.drawable.tab_alarm_white;
		Skin_Icon_Browse = R.drawable.tab_browse_white;
		Skin_Icon_Queue = R.drawable.tab_queue_white;
		Skin_Icon_Settings = R.drawable.tab_settings_white;
		Skin_Icon_Help = R.drawable.tab_help_white;
		Skin_Icon_SelectAll = R.drawable.edit_selectadll_white;
		Skin_Icon_SelectInvert = R.drawable.edit_selectinvert_white;
		Skin_Icon_MvTop = R.drawable.edit_top_white;
		Skin_Icon_MvUp = R.drawable.edit_up_white;
		Skin_Icon_MvDn = R.drawable.edit_down_white;
		Skin_Icon_MvBottom = R.drawable.edit_bottom_white;
		Skin_Icon_DeletePlayItem = R.drawable.edit_delete;
		Skin_Icon_DeleteCacheItem = R.drawable.edit_deletecache;
	}

	/**
	 * Gray buttons throughout, a white content background, a blue header color and black icons.
	 */
	private void SetSkin_LightGrayTheme() {
		Skin_ButtonNormalResId = R.drawable.btn_gray_normal;
		Skin_ButtonPressedResId = R.drawable.btn_gray_pressed;
		Skin_SpecialButtonNormalResId = R.drawable.btn_gray_normal;
		Skin_SpecialButtonPressedResId = R.drawable.btn_gray_pressed;
		Skin_PlayButtonNormalResId = R.drawable.btn_gray_normal;
		Skin_PlayButtonPressedResId = R.drawable.btn_gray_pressed;
		Skin_PauseButtonNormalResId = R.drawable.btn_gray_normal;
		Skin_PauseButtonPressedResId = R.drawable.btn_gray_pressed;
		Skin_StopButtonNormalResId = R.drawable.btn_gray_normal;
		Skin_StopButtonPressedResId = R.drawable.btn_gray_pressed;
		Skin_BackButtonNormalResId = R.drawable.back_normal_blue;
		Skin_BackButtonPressedResId = R.drawable.back_pressed_blue;
		Skin_ProgressBarResId = R.drawable.progressbar_blue;
		Skin_ProgressBarBgResId = R.drawable.btn_gray_pressed;

		Skin_ContentBackgroundColor = Color.WHITE;
		Skin_DarkBackgroundColor = Color.argb(255, 4, 174, 218);
		Skin_LightBackgroundColor = Color.LTGRAY;
		Skin_BorderColor = Color.GRAY;
		Skin_DarkTextColor = Color.BLACK;
		Skin_LightTextColor = Color.WHITE;
		Skin_LinkTextColor = Color.BLUE;
		Skin_SpecialButtonTextColor = Color.BLACK;
		Skin_ProgressBarTextColor = Color.BLACK;

		Skin_Icon_Play = R.drawable.audio_play_black;
		Skin_Icon_Stop = R.drawable.audio_stop_black;
		Skin_Icon_Pause = R.drawable.audio_pause_black;
		Skin_Icon_Next = R.drawable.audio_next_black;
		Skin_Icon_Prev = R.drawable.audio_prev_black;
		Skin_Icon_More = R.drawable.audio_more_black;
		Skin_Icon_Alarm = R.drawable.tab_alarm_black;
		Skin_Icon_Browse = R.drawable.tab_browse_black;
		Skin_Icon_Queue = R.drawable.tab_queue_black;
		Skin_Icon_Settings = R.drawable.tab_settings_black;
		Skin_Icon_Help = R.drawable.tab_help_black;
		Skin_Icon_SelectAll = R.drawable.edit_selectadll_black;
		Skin_Icon_SelectInvert = R.drawable.edit_selectinvert_black;
		Skin_Icon_MvTop = R.drawable.edit_top_black;
		Skin_Icon_MvUp = R.drawable.edit_up_black;
		Skin_Icon_MvDn = R.drawable.edit_down_black;
		Skin_Icon_MvBottom = R.drawable.edit_bottom_black;
		Skin_Icon_DeletePlayItem = R.drawable.edit_delete;
		Skin_Icon_DeleteCacheItem = R.drawable.edit_deletecache;
	}

	/**
	 * The paid edition is detected by whether its license class can be loaded. The paid branch
	 * hides the ad banner, while the free branch leaves ShowAdBanner at true. Both branches set
	 * the same feature flags, limits and MaxCacheSize, and each sets its own Dropbox key pair.
	 */
	private void ConfigureEditions() {
		try {
			Class.forName("jalneVel.CoconutMusicPlayer.Paid.License");
			IsPaidEdition = true;
			ShowAdBanner = false;
			EnableCreateNew = true;
			EnableQueueAll = true;
			EnableAlternativeHost = true;
			EnableRecursiveAdd = true;
			MaxMaxCacheSize = -1;
			MaxPlaylistCount = -1;
			MaxSiteConfigCount = -1;
			MaxCacheSize = 2000;
			DROPBOX_APPKEY = "YOUR_DROPBOX_APP_KEY_PAID";
			DROPBOX_APPSECRET = "YOUR_DROPBOX_APP_SECRET_PAID";
		} catch (ClassNotFoundException e) {
			IsPaidEdition = false;
			EnableCreateNew = true;
			EnableQueueAll = true;
			EnableAlternativeHost = true;
			EnableRecursiveAdd = true;
			MaxMaxCacheSize = -1;
			MaxPlaylistCount = -1;
			MaxSiteConfigCount = -1;
			MaxCacheSize = 2000;
			DROPBOX_APPKEY = "YOUR_DROPBOX_APP_KEY_FREE";
			DROPBOX_APPSECRET = "YOUR_DROPBOX_APP_SECRET_FREE";
		}
	}

	/**
	 * Appends to the log file, creating it if needed. Failures go only to standard error.
	 */
	public void Log(String msg) {
		Date dt = new Date();
		File file = new File(logPath);
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			BufferedWriter buf = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
			// The date parts are not zero-padded, so seven seconds past 9:05 is written "9:5:7".
			// The message goes on the line after the timestamp.
			buf.append((dt.getYear() + 1900) + "/" + 
					(dt.getMonth() + 1) + "/" + 
					dt.getDate() + " " + 
					dt.getHours() + ":" + 
					dt.getMinutes() + ":" + 
					dt.getSeconds() + "\n" + 
					msg);
			buf.newLine();
			buf.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes a timestamp and the location name on one line, followed by the exception's stack
	 * trace.
	 */
	public void Log(String at, Exception ex) {
		Date dt = new Date();
		File file = new File(logPath);
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file, true);
			PrintStream ps = new PrintStream(fos);
			ps.append((dt.getYear() + 1900) + "/" + 
					(dt.getMonth() + 1) + "/" + 
					dt.getDate() + " " + 
					dt.getHours() + ":" + 
					dt.getMinutes() + ":" + 
					dt.getSeconds() + " at " + at + "\n");
			// The trace is written through the PrintStream into the appended file, and closing fos
			// ends the write.
			ex.printStackTrace(ps);
			fos.close();
		} catch (Exception ex2) {
			ex2.printStackTrace();
		}
	}
}
