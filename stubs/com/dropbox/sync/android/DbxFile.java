// Stand-in for the Dropbox Sync API's DbxFile: not the real library; an open file of the stand-in file system, read
// from the local folder that stands for the Dropbox.
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DbxFile
{
	private final File file;
	private final List<FileInputStream> streams = new ArrayList<FileInputStream>();

	DbxFile(File file)
	{
		this.file = file;
	}

	public FileInputStream getReadStream() throws IOException
	{
		FileInputStream in = new FileInputStream(file);
		streams.add(in);
		return in;
	}

	/** Closes the streams handed out by this file. */
	public void close()
	{
		for (FileInputStream in : streams)
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
			}
		}
		streams.clear();
	}
}
