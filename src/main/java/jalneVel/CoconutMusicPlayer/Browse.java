/*
 * Shows the configured music sites as a tree of folders and music files, and turns a chosen node
 * into playlist entries or download queue items. A tap on a closed folder starts a ListingTask.
 * Its Work calls ListFolder, which dispatches on the site's protocol and builds BrowseNode items
 * through AddItem, and its Done hands them to NodeLayout.Open. An option on a node first snapshots
 * the node's subtree with ToBrowseNode; CollectFiles then lists any folder that has no shown
 * children, and AddFiles passes the paths to the PlayerService. The same AppData.BrowseNode shape
 * carries both listings and the tree saved in onPause and rebuilt in onCreate.
 */
package jalneVel.CoconutMusicPlayer;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.smb.SmbFile;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import teq.common.Lib;

/**
 * The music sites screen: one root node per site of AppData, opened and closed by a tap, and an
 * options dialog on a file tap or a long press. Node paths follow what PlayerService's download
 * code expects per protocol: local, LAN, Dropbox and Google Drive "/sub/a.mp3", FTP "sub/a.mp3"
 * (relative to HomePath without a leading slash), HTTP the full URL not %-encoded (HttpRun encodes
 * its spaces); "" is the site itself.
 */
public class Browse extends Activity
{
	/**
	 * Request codes that tell onActivityResult which started activity answered: the Dropbox link
	 * flow or the Google account picker.
	 */
	private static final int REQUEST_LINK_DBX = 1;
	private static final int REQUEST_ACCOUNT_PICKER = 2;

	/**
	 * Connected in onCreate and disconnected in onDestroy; AddFiles treats a null service from
	 * GetPlayerService as nothing to do.
	 */
	private PlayerServiceManager playerServiceManager;
	private TitleView title;
	private ScrollView scrollView;
	/**
	 * Holds the root NodeLayouts, one per site. onPause and AddSiteNodes cast every child to
	 * NodeLayout, so no other view may be added here.
	 */
	private LinearLayout listView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		playerServiceManager = new PlayerServiceManager(this);
		playerServiceManager.Connect();

		Init_View();

		// The kept tree, for the sites that still exist; sites without a kept node get a closed one.
		final AppData appd = AppData.GetInstance();
		// A kept root is restored only while its SiteConfig is still one of AppData's sites,
		// compared by identity, so a removed site drops out. Open children are rebuilt from the
		// kept lists without listing the site again.
		if (appd.BrowseNodes != null)
		{
			for (AppData.BrowseNode b : appd.BrowseNodes)
			{
				for (int i = 0; i < appd.GetSiteConfigCount(); i++)
				{
					if (appd.GetSiteConfig(i) == b.SiteConfig)
					{
						// Depth 0 marks a root row, which NodeLayout shows in bold.
						NodeLayout n = new NodeLayout(this, b.SiteConfig, b.FilePath, b.NodeType, 0);
						listView.addView(n);
						if (b.Children.size() > 0)
							n.Open(b.Children);
					}
				}
			}
		}
		// Sites added since the tree was kept get closed roots; with no kept tree this builds
		// every root.
		AddSiteNodes();

		// Posted so the scroll runs after the restored rows are laid out; before layout the
		// content has no height to scroll into.
		scrollView.post(new Runnable()
		{
			@Override
			public void run() { scrollView.scrollTo(0, appd.BrowseNodesScrollY); }
		});
	}

	@Override
	protected void onPause()
	{
		// Keep the tree and the scroll offset for the next visit.
		AppData appd = AppData.GetInstance();
		// Rebuilt from the views on each pause, so a closed folder keeps no children and an open
		// one keeps its whole shown subtree.
		appd.BrowseNodes = new ArrayList<AppData.BrowseNode>();
		for (int i = 0; i < listView.getChildCount(); i++)
			appd.BrowseNodes.add(((NodeLayout) listView.getChildAt(i)).ToBrowseNode());
		appd.BrowseNodesScrollY = scrollView.getScrollY();

		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		title.Destroy();
		playerServiceManager.Disconnect();
		super.onDestroy();
	}

	public PlayerService GetPlayerService() { return playerServiceManager.GetService(); }

	private void Init_View()
	{
		int padding = Lib.GetPx(this, 5);

		LinearLayout rootView = new LinearLayout(this);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setBackgroundColor(AppData.GetInstance().Skin_ContentBackgroundColor);
		setContentView(rootView);

		// header
		title = new TitleView(this, getResources().getString(R.string.title_browse), new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { finish(); }
		});
		rootView.addView(title);

		// add site buttons: local, LAN, FTP, HTTP, cloud
		LinearLayout layBtns = new LinearLayout(this);
		layBtns.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layBtns.setOrientation(LinearLayout.HORIZONTAL);
		layBtns.setBackgroundColor(AppData.GetInstance().Skin_LightBackgroundColor);
		layBtns.setPadding(padding, padding, padding, padding);
		rootView.addView(layBtns);

		int[] texts = { R.string.menu_add_local_folder, R.string.menu_add_lan_folder, R.string.menu_add_ftp_folder, R.string.menu_add_http_folder, R.string.menu_add_cloud_folder };
		for (int i = 0; i < texts.length; i++)
		{
			// The index order of texts defines the kind codes AddSite receives; each listener
			// captures its own copy of the index.
			final int kind = i;
			Button btn = new Button(this);
			// Width 0 with weight 1 gives the five buttons equal shares of the bar.
			btn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
			btn.setBackgroundDrawable(Factory.GetButtonDrawable(this));
			btn.setTextSize(12);
			// Five buttons share the width: the theme's capitals and side padding would split "FOLDER" into letters.
			btn.setAllCaps(false);
			btn.setPadding(0, padding, 0, padding);
			btn.setText(getResources().getString(texts[i]));
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) { AddSite(kind); }
			});
			layBtns.addView(btn);
		}

		// tree
		scrollView = new ScrollView(this);
		// Height 0 with weight 1 lets the tree take all the height left under the header and the
		// buttons.
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		scrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		scrollView.setScrollbarFadingEnabled(false);
		rootView.addView(scrollView);

		listView = new LinearLayout(this);
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		listView.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(listView);
	}

	/**
	 * Adds a closed root node for each site that has none yet, at the site's place in AppData.
	 */
	private void AddSiteNodes()
	{
		// For example, with sites A, B and C and a kept tree [A, C], B is inserted at min(1, 2) =
		// 1, giving [A, B, C]. The min keeps the index in range when fewer roots exist than the
		// site's position.
		AppData appd = AppData.GetInstance();
		for (int i = 0; i < appd.GetSiteConfigCount(); i++)
		{
			AppData.SiteConfig site = appd.GetSiteConfig(i);
			boolean found = false;
			for (int j = 0; j < listView.getChildCount(); j++)
			{
				if (((NodeLayout) listView.getChildAt(j)).GetSiteConfig() == site)
					found = true;
			}
			if (!found)
				listView.addView(new NodeLayout(this, site, "", (byte) 0, 0), Math.min(i, listView.getChildCount()));
		}
	}

	// ================= Sites =================

	/**
	 * kind: 0 local, 1 LAN, 2 FTP, 3 HTTP, 4 cloud (the order of the buttons).
	 */
	private void AddSite(int kind)
	{
		AppData appd = AppData.GetInstance();
		// A MaxSiteConfigCount of -1 means no limit. Once the limit is reached, Factory.PromptBuy
		// is shown instead of any add dialog.
		if ((appd.MaxSiteConfigCount != -1) && (appd.GetSiteConfigCount() >= appd.MaxSiteConfigCount))
		{
			Factory.PromptBuy(this);
			return;
		}

		if (kind == 4)
		{
			final NewCloud d = new NewCloud(this);
			d.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					if (d.GetSelectedOption() == NewCloud.OPTION_DROPBOX)
					{
						DbxAccountManager mgr = DbxManager();
						// Linking answers in onActivityResult.
						if (mgr.hasLinkedAccount())
							AddCloudSite(AppData.SiteConfig.PROTOCOL_DROPBOX, mgr.getLinkedAccount().getUserId());
						else
							mgr.startLink(Browse.this, REQUEST_LINK_DBX);
					}
					else if (d.GetSelectedOption() == NewCloud.OPTION_GDRIVE)
					{
						// The credential only builds the account chooser. The chosen account name
						// comes back in onActivityResult and becomes the site's Host.
						GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Collections.singleton(DriveScopes.DRIVE));
						startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
					}
				}
			});
			d.show();
			return;
		}

		Dialog d;
		if (kind == 0)
			d = new NewLocal(this);
		else if (kind == 1)
			d = new NewSmb(this);
		else if (kind == 2)
			d = new NewFtp(this);
		else
			d = new NewHttp(this);
		// Final copy so the listener can ask this same dialog whether it saved a site; only then
		// are missing roots added.
		final Dialog dlg = d;
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				if (IsChanged(dlg))
					AddSiteNodes();
			}
		});
		dlg.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed link or pick adds no site.
		if (resultCode != RESULT_OK)
			return;

		if (requestCode == REQUEST_LINK_DBX)
		{
			// The account is read back from the manager after linking; if none is linked, nothing
			// is added.
			DbxAccount acc = DbxManager().getLinkedAccount();
			if (acc != null)
				AddCloudSite(AppData.SiteConfig.PROTOCOL_DROPBOX, acc.getUserId());
		}
		else if (requestCode == REQUEST_ACCOUNT_PICKER && data != null)
		{
			String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			if (name != null)
				AddCloudSite(AppData.SiteConfig.PROTOCOL_GDRIVE, name);
		}
	}

	private DbxAccountManager DbxManager()
	{
		return DbxAccountManager.getInstance(getApplicationContext(), AppData.DROPBOX_APPKEY, AppData.DROPBOX_APPSECRET);
	}

	/**
	 * A Dropbox or Google Drive site: Host is the account, HomePath is empty.
	 */
	private void AddCloudSite(byte protocol, String host)
	{
		AppData appd = AppData.GetInstance();
		// SiteConfig is an inner class of the AppData instance. The site is saved right after it
		// is added, and then it gets its closed root.
		AppData.SiteConfig site = appd.new SiteConfig();
		site.Protocol = protocol;
		site.Host = host;
		appd.AddSiteConfig(site);
		appd.Save();

		AddSiteNodes();
	}

	private boolean IsChanged(Dialog d)
	{
		if (d instanceof NewLocal)
			return ((NewLocal) d).IsChanged();
		else if (d instanceof NewSmb)
			return ((NewSmb) d).IsChanged();
		else if (d instanceof NewFtp)
			return ((NewFtp) d).IsChanged();
		else if (d instanceof NewHttp)
			return ((NewHttp) d).IsChanged();
		// Any other dialog counts as unchanged, so no refresh runs.
		return false;
	}

	// ================= Options =================

	private void OpenOptions(final NodeLayout node)
	{
		// The option is read when the dialog is dismissed, however it closed; OPTION_NONE then
		// does nothing in OnOption.
		final BrowseContentOptionDialog d = new BrowseContentOptionDialog(this, node);
		d.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog) { OnOption(node, d.GetSelectedOption()); }
		});
		d.show();
	}

	private void OnOption(final NodeLayout node, final byte option)
	{
		AppData appd = AppData.GetInstance();
		final AppData.SiteConfig site = node.GetSiteConfig();

		if (option == BrowseContentOptionDialog.OPTION_EDIT)
		{
			// Dropbox and Google Drive sites have no edit dialog, so d stays null and nothing
			// opens.
			Dialog d = null;
			if (site.Protocol == AppData.SiteConfig.PROTOCOL_FILE)
				d = new NewLocal(this, site);
			else if (site.Protocol == AppData.SiteConfig.PROTOCOL_SMB)
				d = new NewSmb(this, site);
			else if (site.Protocol == AppData.SiteConfig.PROTOCOL_HTTP)
				d = new NewHttp(this, site);
			else if (site.Protocol == AppData.SiteConfig.PROTOCOL_FTP)
				d = new NewFtp(this, site);
			if (d != null)
			{
				final Dialog dlg = d;
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						if (IsChanged(dlg))
							node.Close();
					}
				});
				dlg.show();
			}
		}
		else if (option == BrowseContentOptionDialog.OPTION_ALTURL)
		{
			new FtpAltUrl(this, site).show();
		}
		else if (option == BrowseContentOptionDialog.OPTION_COPY)
		{
			ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			// For a root this copies the site's signature; for a folder or file it copies the last
			// path segment.
			cm.setPrimaryClip(ClipData.newPlainText(node.GetName(), node.GetName()));
		}
		else if (option == BrowseContentOptionDialog.OPTION_DELETE)
		{
			// The site is removed from AppData and saved before its row goes, so the next onPause
			// keeps no node for it.
			appd.RemoveSiteConfig(site);
			appd.Save();
			listView.removeView(node);
		}
		else if (option != BrowseContentOptionDialog.OPTION_NONE)
		{
			final boolean rec = (option == BrowseContentOptionDialog.OPTION_APPEND_REC) || (option == BrowseContentOptionDialog.OPTION_REPLACE_REC)
					|| (option == BrowseContentOptionDialog.OPTION_CREATE_REC) || (option == BrowseContentOptionDialog.OPTION_QUEUE_REC);
			boolean create = (option == BrowseContentOptionDialog.OPTION_CREATE) || (option == BrowseContentOptionDialog.OPTION_CREATE_REC);
			// A recursive option while EnableRecursiveAdd is off, or a create option while
			// EnableCreateNew is off or the playlist limit (-1 meaning none) is reached, prompts a
			// purchase and collects nothing.
			if ((rec && !appd.EnableRecursiveAdd)
					|| (create && (!appd.EnableCreateNew || ((appd.MaxPlaylistCount != -1) && (appd.GetPlaylists().size() >= appd.MaxPlaylistCount)))))
			{
				Factory.PromptBuy(this);
				return;
			}

			// The open part of the tree is taken as it is; closed folders are listed.
			final AppData.BrowseNode from = node.ToBrowseNode();
			// Filled only by Work and read by Done after Work has ended, so the two never touch it
			// at the same time.
			final ArrayList<String> paths = new ArrayList<String>();
			new ListingTask()
			{
				@Override
				void Work() throws Exception { CollectFiles(site, from, rec, paths); }

				@Override
				void Done() { AddFiles(site, option, paths); }
			}.Start(site);
		}
	}

	/**
	 * A file gives itself; a folder its music files, then those of its sub folders when rec.
	 */
	private void CollectFiles(AppData.SiteConfig site, AppData.BrowseNode b, boolean rec, ArrayList<String> paths) throws Exception
	{
		// For example, a folder shown with children [sub/, b.mp3] and rec set gives b.mp3 first
		// and then sub's files, because the files of a level are added before any descent.
		if (b.NodeType == 1)
		{
			paths.add(b.FilePath);
			return;
		}

		ArrayList<AppData.BrowseNode> items = b.Children;
		// A closed folder has no kept children and is listed from the site. An open folder uses
		// the rows already shown, so an open folder with no rows is listed again.
		if (items.size() == 0)
			items = ListFolder(site, b.FilePath);
		for (AppData.BrowseNode i : items)
		{
			if (i.NodeType == 1)
				paths.add(i.FilePath);
		}
		if (rec)
		{
			for (AppData.BrowseNode i : items)
			{
				if (i.NodeType == 0)
					CollectFiles(site, i, rec, paths);
			}
		}
	}

	private void AddFiles(final AppData.SiteConfig site, byte option, final ArrayList<String> paths)
	{
		final PlayerService ps = GetPlayerService();
		// With no service or no paths nothing happens, and the new playlist dialog is not shown
		// either.
		if (ps == null || paths.size() == 0)
			return;

		if ((option == BrowseContentOptionDialog.OPTION_APPEND) || (option == BrowseContentOptionDialog.OPTION_APPEND_REC))
		{
			ps.AddToPlaylist(site.GetSignature(), paths);
		}
		else if ((option == BrowseContentOptionDialog.OPTION_REPLACE) || (option == BrowseContentOptionDialog.OPTION_REPLACE_REC))
		{
			ps.ClearPlaylist();
			ps.AddToPlaylist(site.GetSignature(), paths);
		}
		else if ((option == BrowseContentOptionDialog.OPTION_CREATE) || (option == BrowseContentOptionDialog.OPTION_CREATE_REC))
		{
			final NewPlaylist d = new NewPlaylist(this);
			d.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					// AddToPlaylist takes no playlist name, so the new playlist is created and
					// opened before it is filled.
					if (d.IsChanged())
					{
						AppData.GetInstance().CreatePlaylist(d.GetName());
						ps.OpenPlaylist(d.GetName());
						ps.AddToPlaylist(site.GetSignature(), paths);
					}
				}
			});
			d.show();
		}
		// A local file plays in place: there is nothing to download (its queue item would only fail and fail the playlist's items).
		else if (((option == BrowseContentOptionDialog.OPTION_QUEUE) || (option == BrowseContentOptionDialog.OPTION_QUEUE_REC)) && site.Protocol != AppData.SiteConfig.PROTOCOL_FILE)
		{
			// Each path becomes one download queue item together with its site.
			for (String p : paths)
				ps.AddQueueItem(site, p);
		}
	}

	// ================= Listing =================

	/**
	 * Work lists (off the UI thread for remote sites, under a please-wait dialog), then Done runs
	 * on the UI thread. A failure shows an alert instead.
	 */
	private abstract class ListingTask
	{
		abstract void Work() throws Exception;

		abstract void Done();

		void Start(AppData.SiteConfig site)
		{
			// Local listing runs inline on the UI thread without a dialog; Done runs only if Work
			// did not throw.
			if (site.Protocol == AppData.SiteConfig.PROTOCOL_FILE)
			{
				try
				{
					Work();
				}
				catch (Exception ex)
				{
					Failed(ex);
					return;
				}
				Done();
				return;
			}

			final ProgressDialog pd = Lib.PleaseWait(Browse.this);
			new Thread()
			{
				@Override
				public void run()
				{
					// A Work failure is carried over to the UI thread, so Failed runs there like
					// Done.
					Exception err = null;
					try
					{
						Work();
					}
					catch (Exception ex)
					{
						err = ex;
					}
					final Exception error = err;
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Once the activity is finishing, neither Done nor the alert runs.
							if (isFinishing())
								return;
							pd.dismiss();
							if (error == null)
								Done();
							else
								Failed(error);
						}
					});
				}
			}.start();
		}

		void Failed(Exception ex)
		{
			// The exception is logged, and the user gets only a generic alert.
			AppData.GetInstance().Log("Browse.ListingTask", ex);
			Lib.Alert(Browse.this, getResources().getString(R.string.alert_browse_failed));
		}
	}

	private void ToggleNode(final NodeLayout node)
	{
		// An open node closes at once, without any listing. A closed node lists its own path and
		// opens on success; on failure it stays closed.
		if (node.IsOpen())
		{
			node.Close();
			return;
		}

		final ArrayList<AppData.BrowseNode> items = new ArrayList<AppData.BrowseNode>();
		new ListingTask()
		{
			@Override
			void Work() throws Exception { items.addAll(ListFolder(node.GetSiteConfig(), node.GetFtpPath())); }

			@Override
			void Done() { node.Open(items); }
		}.Start(node.GetSiteConfig());
	}

	/**
	 * The sub folders and music files of one folder of a site, folders first, each sorted by
	 * name. May run off the UI thread.
	 */
	private ArrayList<AppData.BrowseNode> ListFolder(AppData.SiteConfig site, String folderPath) throws Exception
	{
		ArrayList<AppData.BrowseNode> items = new ArrayList<AppData.BrowseNode>();

		if (site.Protocol == AppData.SiteConfig.PROTOCOL_FILE)
		{
			// For example, HomePath "/sdcard/Music" and folderPath "/rock" lists
			// "/sdcard/Music/rock", and a child file becomes "/rock/a.mp3". At the site root
			// folderPath is "", so children become "/name". listFiles returns null for an
			// unreadable folder, and that null is turned into an exception so the alert shows.
			File[] files = new File(site.HomePath + folderPath).listFiles();
			if (files == null)
				throw new IOException("Cannot list " + site.HomePath + folderPath);
			for (File f : files)
				AddItem(site, items, folderPath + "/" + f.getName(), f.isDirectory());
		}
		else if (site.Protocol == AppData.SiteConfig.PROTOCOL_SMB) // LAN
		{
			// jcifs names directories with a trailing slash, so the folder URL gets one and the
			// child names lose theirs.
			SmbFile dir = site.ConnectSmb(folderPath + "/");
			if (dir == null)
				throw new IOException("Cannot connect " + site.GetSignature());
			for (SmbFile f : dir.listFiles())
			{
				String name = f.getName();
				if (name.endsWith("/"))
					name = name.substring(0, name.length() - 1);
				AddItem(site, items, folderPath + "/" + name, f.isDirectory());
			}
		}
		else if (site.Protocol == AppData.SiteConfig.PROTOCOL_HTTP)
		{
			ListHttp(site, folderPath, items);
		}
		else if (site.Protocol == AppData.SiteConfig.PROTOCOL_FTP)
		{
			FTPClient ftpClient = site.ConnectFtp();
			if (ftpClient == null)
				throw new IOException("Cannot connect " + site.GetSignature());
			try
			{
				// Passive mode is set on each new connection before the listing.
				ftpClient.enterLocalPassiveMode();
				// FTP paths are relative and carry no leading slash. The root "" lists HomePath +
				// "/" and gives children such as "a.mp3"; folder "sub" gives "sub/a.mp3".
				FTPFile[] files = ftpClient.listFiles(site.HomePath + "/" + folderPath);
				// A reply that is not a positive completion becomes an exception instead of
				// passing as an empty folder.
				if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()))
					throw new IOException("FTP list: " + ftpClient.getReplyString());
				for (FTPFile f : files)
				{
					// Null entries, and the "." and ".." entries, are skipped.
					if (f == null || f.getName().equals(".") || f.getName().equals(".."))
						continue;
					AddItem(site, items, (folderPath.length() == 0 ? "" : folderPath + "/") + f.getName(), f.isDirectory());
				}
			}
			finally
			{
				// Disconnected in finally, so a failed listing does not leave the client
				// connected.
				site.DisconnectFtp(ftpClient);
			}
		}
		else if (site.Protocol == AppData.SiteConfig.PROTOCOL_DROPBOX)
		{
			DbxAccount acc = DbxManager().getLinkedAccount();
			if (acc == null)
				throw new IOException("No linked Dropbox account");
			// An empty p is the root and is listed as "/".
			String p = site.HomePath + folderPath;
			for (DbxFileInfo f : DbxFileSystem.forAccount(acc).listFolder(new DbxPath(p.length() == 0 ? "/" : p)))
				AddItem(site, items, folderPath + "/" + f.path.getName(), f.isFolder);
		}
		else if (site.Protocol == AppData.SiteConfig.PROTOCOL_GDRIVE) // the client as GdriveRun builds it
		{
			GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Collections.singleton(DriveScopes.DRIVE));
			credential.setSelectedAccountName(site.Host);
			Drive drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
					.setApplicationName(getString(R.string.app_name)).build();

			// GdriveRun finds a folder's id under its path in FolderIdDB; "" is the root.
			SharedPreferences folderIdDB = getSharedPreferences("FolderIdDB", MODE_PRIVATE);
			// Drive folders are reached by id, not by path. The root is "root"; any other folder
			// needs the id that was stored when its parent was listed, or the listing fails.
			String folderId = (folderPath.length() == 0) ? "root" : folderIdDB.getString(folderPath, null);
			if (folderId == null)
				throw new IOException("No folder id for " + folderPath);

			SharedPreferences.Editor editor = folderIdDB.edit();
			// The query asks for the direct children of folderId, excluding items in the trash.
			Drive.Files.List request = drive.files().list().setQ("'" + folderId + "' in parents and trashed = false");
			do
			{
				FileList list = request.execute();
				// A page with no items is read as an empty list.
				for (com.google.api.services.drive.model.File f : (list.getItems() != null) ? list.getItems() : new ArrayList<com.google.api.services.drive.model.File>())
				{
					String path = folderPath + "/" + f.getTitle();
					boolean isFolder = "application/vnd.google-apps.folder".equals(f.getMimeType());
					// Each sub folder's id is stored under its path, so that opening it later
					// finds its id.
					if (isFolder)
						editor.putString(path, f.getId());
					AddItem(site, items, path, isFolder);
				}
				// The next page token is set on the same request, and the loop ends when the token
				// is null or empty.
				request.setPageToken(list.getNextPageToken());
			}
			while (request.getPageToken() != null && request.getPageToken().length() > 0);
			// The ids are committed only after every page has been read; a failing execute throws
			// before this line, so nothing is stored.
			editor.commit();
		}

		final AppData.SiteConfig s = site;
		// NodeType 0 before 1 puts folders first, and names compare case-insensitively within each
		// group. For example, [b.mp3, Zed/, a.mp3, alpha/] sorts to [alpha/, Zed/, a.mp3, b.mp3].
		Collections.sort(items, new Comparator<AppData.BrowseNode>()
		{
			@Override
			public int compare(AppData.BrowseNode o1, AppData.BrowseNode o2)
			{
				if (o1.NodeType != o2.NodeType)
					return o1.NodeType - o2.NodeType;
				return GetNodeName(s, o1.FilePath).compareToIgnoreCase(GetNodeName(s, o2.FilePath));
			}
		});
		return items;
	}

	/**
	 * A directory index page: links ending in "/" that go deeper are folders, links to music files
	 * are files. Both are kept as full, decoded URLs; parent links ("../", at a web root too) are not
	 * folders.
	 */
	private void ListHttp(AppData.SiteConfig site, String folderPath, ArrayList<AppData.BrowseNode> items) throws Exception
	{
		// At the root the base is built from the site's Host and HomePath with a trailing slash.
		// Deeper down, folderPath is already a folder's full decoded URL ending in "/".
		String base = (folderPath.length() == 0) ? AppData.PROTOCOL_HTTP + site.Host + site.HomePath + "/" : folderPath;

		// Only spaces are encoded for the request. base itself stays decoded, so the prefix test
		// below matches the decoded links.
		HttpURLConnection conn = (HttpURLConnection) new URL(base.replaceAll(" ", "%20")).openConnection();
		StringBuilder html = new StringBuilder();
		try
		{
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + " " + base);
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null)
				html.append(line).append('\n');
			in.close();
		}
		finally
		{
			conn.disconnect();
		}

		ArrayList<String> seen = new ArrayList<String>();
		// Captures an href value, quoted or not, up to a quote, whitespace or '>'.
		Matcher m = Pattern.compile("<a\\s[^>]*?href\\s*=\\s*[\"']?([^\"'\\s>]+)", Pattern.CASE_INSENSITIVE).matcher(html);
		while (m.find())
		{
			String href = m.group(1).replace("&amp;", "&");
			// sort links such as "?C=N;O=D" and anchors
			if (href.indexOf("?") >= 0 || href.startsWith("#"))
				continue;
			// Relative links resolve against the folder. For example, base ".../music/" and href
			// "rock%20x/" give ".../music/rock%20x/", which is later decoded to ".../music/rock
			// x/".
			String url = new URL(new URL(base), href).toString();
			if (url.indexOf("#") >= 0)
				url = url.substring(0, url.indexOf("#"));
			// After resolution, a link that still holds "/../" climbs above the web root and is
			// dropped.
			if (url.contains("/../"))
				continue;
			try
			{
				// '+' is protected as %2B because URLDecoder turns '+' into a space; a file named
				// "a+b.mp3" stays "a+b.mp3".
				url = URLDecoder.decode(url.replace("+", "%2B"), "UTF-8");
			}
			catch (Exception ex)
			{
				// not a valid %xx sequence: kept as it is
			}
			// only links that go deeper into this folder
			if (!url.startsWith(base) || url.length() <= base.length() || seen.contains(url))
				continue;
			seen.add(url);
			// A trailing slash marks a folder.
			AddItem(site, items, url, url.endsWith("/"));
		}
	}

	private void AddItem(AppData.SiteConfig site, ArrayList<AppData.BrowseNode> items, String path, boolean isFolder)
	{
		// Folders are always kept; a file is kept only when Factory.IsMusicFile accepts its last
		// segment.
		if (isFolder || Factory.IsMusicFile(GetNodeName(site, path)))
		{
			AppData.BrowseNode b = AppData.GetInstance().new BrowseNode();
			b.FilePath = path;
			b.NodeType = (byte) (isFolder ? 0 : 1);
			b.SiteConfig = site;
			items.add(b);
		}
	}

	/**
	 * A site's signature for the site itself, else the last path segment.
	 */
	private static String GetNodeName(AppData.SiteConfig site, String path)
	{
		// For example, "/rock/a.mp3" gives "a.mp3", ".../music/rock/" gives "rock", and "sub"
		// gives "sub", since lastIndexOf returns -1 and the substring then starts at 0.
		if (path.length() == 0)
			return site.GetSignature();

		String name = path;
		if (name.endsWith("/"))
			name = name.substring(0, name.length() - 1);
		name = name.substring(name.lastIndexOf("/") + 1);
		return name;
	}

	// ================= Node =================

	/**
	 * One site, folder or file: a row with its name, and under it the rows of its children while
	 * it is open.
	 */
	public class NodeLayout extends LinearLayout
	{
		private AppData.SiteConfig siteConfig;
		/**
		 * Holds the node's path in every protocol's form, not only FTP's; "" stands for the site
		 * itself.
		 */
		private String ftpPath;
		private byte type;
		/**
		 * Nesting level: 0 for a root, one more for each folder level, and it drives the indent.
		 */
		private int depth;
		private boolean isOpen = false;
		private TextView lblName;
		private LinearLayout layChildren;

		public String GetName() { return GetNodeName(siteConfig, ftpPath); }

		/**
		 * 0 a site or folder, 1 a file.
		 */
		public byte GetType() { return type; }

		/**
		 * The path inside the site, "" for the site itself.
		 */
		public String GetFtpPath() { return ftpPath; }

		public AppData.SiteConfig GetSiteConfig() { return siteConfig; }

		public boolean IsOpen() { return isOpen; }

		public NodeLayout(Browse context, AppData.SiteConfig site, String path, byte nodeType, int nodeDepth)
		{
			super(context);

			siteConfig = site;
			ftpPath = path;
			type = nodeType;
			depth = nodeDepth;

			setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			setOrientation(LinearLayout.VERTICAL);

			// A file tap opens the options and a site or folder tap toggles it; a long press opens
			// the options for any node.
			this.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (type == 1)
						OpenOptions(NodeLayout.this);
					else
						ToggleNode(NodeLayout.this);
				}
			});
			this.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					OpenOptions(NodeLayout.this);
					// Returning true consumes the long press, so no click follows it.
					return true;
				}
			});

			// Bottom padding over the border colour leaves a one-pixel line under the row.
			LinearLayout layRow = new LinearLayout(context);
			layRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layRow.setPadding(0, 0, 0, 1);
			layRow.setBackgroundColor(AppData.GetInstance().Skin_BorderColor);
			addView(layRow);

			int pad = Lib.GetPx(context, 10);
			lblName = new TextView(context);
			lblName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Each level adds GetPx(15) more to the left padding; for example, depth 2 gets pad +
			// 2 * GetPx(context, 15).
			lblName.setPadding(pad + depth * Lib.GetPx(context, 15), pad, pad, pad);
			lblName.setTextSize(16);
			lblName.setSingleLine(true);
			lblName.setTextColor(AppData.GetInstance().Skin_DarkTextColor);
			lblName.setBackgroundColor(AppData.GetInstance().Skin_ContentBackgroundColor);
			if (depth == 0)
				lblName.setTypeface(null, Typeface.BOLD);
			layRow.addView(lblName);

			layChildren = new LinearLayout(context);
			layChildren.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layChildren.setOrientation(LinearLayout.VERTICAL);
			addView(layChildren);

			RefreshDisplay();
		}

		/**
		 * Shows the listed items (and, for kept nodes, their own open children).
		 */
		public void Open(ArrayList<AppData.BrowseNode> items)
		{
			// Old rows are removed first, so reopening never doubles them. Each child is one level
			// deeper and reopens its own kept children recursively.
			layChildren.removeAllViews();
			for (AppData.BrowseNode b : items)
			{
				NodeLayout n = new NodeLayout(Browse.this, siteConfig, b.FilePath, b.NodeType, depth + 1);
				layChildren.addView(n);
				if (b.Children.size() > 0)
					n.Open(b.Children);
			}
			isOpen = true;
			RefreshDisplay();
		}

		/**
		 * Also refreshes the name, which for a site follows its edited signature.
		 */
		public void Close()
		{
			layChildren.removeAllViews();
			isOpen = false;
			RefreshDisplay();
		}

		private void RefreshDisplay()
		{
			if (type == 1)
				lblName.setText(GetName());
			else
				lblName.setText((isOpen ? "- " : "+ ") + GetName());
		}

		/**
		 * Only shown children are copied, so a closed node yields empty Children. onCreate reads
		 * that as closed, and CollectFiles reads it as not listed yet.
		 */
		public AppData.BrowseNode ToBrowseNode()
		{
			AppData.BrowseNode b = AppData.GetInstance().new BrowseNode();
			b.FilePath = ftpPath;
			b.NodeType = type;
			b.SiteConfig = siteConfig;
			for (int i = 0; i < layChildren.getChildCount(); i++)
				b.Children.add(((NodeLayout) layChildren.getChildAt(i)).ToBrowseNode());
			return b;
		}
	}
}
