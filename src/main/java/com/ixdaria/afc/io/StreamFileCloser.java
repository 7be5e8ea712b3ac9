/*
 * Closes each stream in streamList, ignoring close failures, and deletes the file at the same
 * index in fileNameList until no names remain; both lists are consumed from the front.
 */
package com.ixdaria.afc.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import com.ixdaria.afc.util.FileUtil;

final class StreamFileCloser implements Runnable
{
	boolean active;

	private List streamList;
	private List fileNameList;
	
	public final void run()
	{
		while(fileNameList.size() > 0)
		{
			OutputStream stream = (OutputStream)streamList.remove(0);
			try
			{
				stream.close();
			}
			catch(IOException ioe)
			{
			}
			String fileName = (String)fileNameList.remove(0);
			FileUtil.delete(new File(fileName));
		}
	}
}
