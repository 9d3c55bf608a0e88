// Stand-in for the Dropbox Sync API's DbxFileInfo: not the real library; what the stand-in file system tells of an entry.
package com.dropbox.sync.android;

public class DbxFileInfo
{
	public final DbxPath path;
	public final boolean isFolder;
	/** The file's size in bytes (0 for a folder). */
	public final long size;

	DbxFileInfo(DbxPath path, boolean isFolder, long size)
	{
		this.path = path;
		this.isFolder = isFolder;
		this.size = size;
	}
}
