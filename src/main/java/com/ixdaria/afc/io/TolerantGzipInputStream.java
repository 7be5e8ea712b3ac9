package com.ixdaria.afc.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/** GZIPInputStream that treats a "Corrupt GZIP trailer" error as end of stream on Java versions before 1.6 */
final public class TolerantGzipInputStream extends GZIPInputStream
{
	public TolerantGzipInputStream(InputStream is) throws IOException
	{
		super(is);
	}
	
	public final int read(byte[] b, int off, int len) throws IOException
	{
		// This is a string comparison, so a version such as "10" sorts before "1.6" and takes the
		// tolerant path.
		if(com.alrero.backup.Environment.javaVersion.compareTo("1.6") >= 0)
		{
			// "Corrupt GZIP trailer" exception is fixed in Java 1.6
		    return super.read(b, off, len);
		}
		
		try
		{
			return super.read(b, off, len);
		}
		catch(IOException ioe)
		{
			// Only this exact message is treated as end of stream. Any other IOException is
			// rethrown.
			if("Corrupt GZIP trailer".equals(ioe.getMessage()))
			{
				return -1;
			}
			throw ioe;
		}
	}
}
