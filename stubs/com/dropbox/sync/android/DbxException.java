// Stand-in for the Dropbox Sync API's DbxException: not the real library; the error of the stand-in file system.
package com.dropbox.sync.android;

import java.io.IOException;

public class DbxException extends IOException
{
	public DbxException(String message)
	{
		super(message);
	}
}
