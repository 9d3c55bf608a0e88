// Stand-in for the Dropbox Sync API's DbxFileSystem: not the real library; it serves the linked account's Dropbox from
// a local folder, the absolute path in the system property "dropbox.root" (DbxPath "/" is that folder).
package com.dropbox.sync.android;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DbxFileSystem
{
	private final File root;

	private DbxFileSystem(File root)
	{
		this.root = root;
	}

	public static DbxFileSystem forAccount(DbxAccount account) throws DbxException
	{
		if (account == null || !account.manager.hasLinkedAccount())
		{
			throw new DbxException("account is not linked");
		}
		String root = System.getProperty("dropbox.root");
		if (root == null || !new File(root).isDirectory())
		{
			throw new DbxException("no Dropbox folder (system property dropbox.root): " + root);
		}
		return new DbxFileSystem(new File(root));
	}

	private File Local(DbxPath path)
	{
		return new File(root, path.toString());
	}

	private DbxFileInfo Info(DbxPath path, File f)
	{
		return new DbxFileInfo(path, f.isDirectory(), f.isDirectory() ? 0 : f.length());
	}

	/** The folder's entries, sorted by name. */
	public List<DbxFileInfo> listFolder(DbxPath path) throws DbxException
	{
		File dir = Local(path);
		String[] names = dir.list();
		if (!dir.isDirectory() || names == null)
		{
			throw new DbxException("not a folder: " + path);
		}
		Arrays.sort(names);
		List<DbxFileInfo> list = new ArrayList<DbxFileInfo>();
		for (String name : names)
		{
			DbxPath child = new DbxPath(path.toString() + "/" + name);
			list.add(Info(child, new File(dir, name)));
		}
		return list;
	}

	public DbxFileInfo getFileInfo(DbxPath path) throws DbxException
	{
		File f = Local(path);
		if (!f.exists())
		{
			throw new DbxException("not found: " + path);
		}
		return Info(path, f);
	}

	public DbxFile open(DbxPath path) throws DbxException
	{
		File f = Local(path);
		if (!f.isFile())
		{
			throw new DbxException("not a file: " + path);
		}
		return new DbxFile(f);
	}
}
