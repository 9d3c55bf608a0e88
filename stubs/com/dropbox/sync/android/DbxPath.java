// Stand-in for the Dropbox Sync API's DbxPath: not the real library; a Dropbox path string, kept normalised
// (starts with "/", runs of "/" made one, no trailing "/" except for the root "/").
package com.dropbox.sync.android;

public class DbxPath
{
	private final String path;

	public DbxPath(String path)
	{
		String p = ("/" + path).replaceAll("/+", "/");
		if (p.length() > 1 && p.endsWith("/"))
		{
			p = p.substring(0, p.length() - 1);
		}
		this.path = p;
	}

	/** The last segment; "" for the root. */
	public String getName()
	{
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public String toString()
	{
		return path;
	}
}
