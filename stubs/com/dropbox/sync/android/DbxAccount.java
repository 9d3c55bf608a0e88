// Stand-in for the Dropbox Sync API's DbxAccount: not the real library; the account linked by the stand-in
// DbxAccountManager. Its user id is derived from the name of the folder in the system property "dropbox.root".
package com.dropbox.sync.android;

import java.io.File;

public class DbxAccount
{
	final DbxAccountManager manager;

	DbxAccount(DbxAccountManager manager)
	{
		this.manager = manager;
	}

	public String getUserId()
	{
		String root = System.getProperty("dropbox.root");
		String name = root == null ? "" : new File(root).getName();
		return "standin-" + Integer.toHexString(name.hashCode());
	}
}
