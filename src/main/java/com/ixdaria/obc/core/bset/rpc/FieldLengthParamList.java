package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.afc.util.NumberUtil;
import com.alrero.backup.Parameter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Vector;

/**
 * Parameter list for upload requests whose DATA value is built from appended chunks rather than
 * stored directly.
 */
public final class FieldLengthParamList extends com.alrero.backup.ParamList 
{
	private Vector chunks = new Vector(32);
	private int dataSize = 0;
	
	/**
	 * Create instance to update progress
	 * 
	 * @param filename
	 * @param backupJob
	 * @param ts
	 * @param client
	 * @param type
	 * @param compLevel
	 * @param fileCount
	 * @param totalFileCount
	 * @param fileSize
	 * @param totalFileSize
	 */
	public FieldLengthParamList(String filename,
							String backupJob,
							long ts,
							String client,
							String type,
							String compLevel, 
							int fileCount,
							int totalFileCount,
							long fileSize,
							long totalFileSize)
	{
		super();

		set("FILE_NAME", filename);
		set("BACKUP_JOB", backupJob);
		set("LAST_MODIFIED", Long.toString(ts));
		set("CLIENT_VERSION", client);
		set("TYPE", type);
		set("OTHER", compLevel);
		set("CURRENT_FILE_COUNT", Integer.toString(fileCount));
		set("TOTAL_FILE_COUNT", Integer.toString(totalFileCount));
		set("UPLOADED_FILE_SIZE", fileSize);
		set("TOTAL_FILE_SIZE", totalFileSize);
	}
	
	
	/**
	 * update progress for moving a file from one backup job to another
	 * 
	 * @param backupJob
	 * @param fromJob
	 * @param fromFile
	 * @param toJob
	 * @param toFile
	 * @param fpmit
	 * @param etype
	 * @param version
	 * @param fileCount
	 * @param totalFileCount
	 * @param fileSize
	 * @param totalFileSize
	 */
	public FieldLengthParamList(String backupJob,
							String fromJob,
							String fromFile,
							String toJob,
							String toFile,
							String fpmit,
							String etype,
							String version,
							int fileCount,
							int totalFileCount,
							long fileSize,
							long totalFileSize)
	{
		super();

		set("BACKUP_JOB", backupJob);
		set("FROM_BJOB", fromJob);
		set("FROM_FILE", fromFile);
		set("TO_BJOB", toJob);
		set("TO_FILE", toFile);
		set("CLIENT_VERSION", version);
		// FPMIT and ETYPE are only added when non-null in this form; other constructors set them
		// unconditionally.
		if (fpmit != null)
		{
			set("FPMIT", fpmit);
		}
		if (etype != null)
		{
			set("ETYPE", etype);
		}
		set("CURRENT_FILE_COUNT", Integer.toString(fileCount));
		set("TOTAL_FILE_COUNT", Integer.toString(totalFileCount));		
		set("UPLOADED_FILE_SIZE", fileSize);
		set("TOTAL_FILE_SIZE", totalFileSize);
	}	
		
	
	/**
	 * Build FieldLengthParamList instance for update file operation
	 * 
	 * @param filename
	 * @param myname
	 * @param ts
	 * @param encParams
	 * @param version
	 * @param seqNumber
	 * @param origFileSize
	 * @param type
	 */
	public FieldLengthParamList(String filename,
							String myname,
							long ts,
							String encParams,
							String version,
							long seqNumber,
							long origFileSize,
							String type,
							int dbSize,
							String pbjob,
							String mime_id,
							String mime_from,
							String mime_to,
							String mime_received_date,
							String mime_sent_date,
							String mime_subject,
							String fpmit,
							String etype,
							long aosize,
							String reserved,
							byte fileSystemObjectType,
							String targetPath,
							String canonicalPath,
							byte targetType,
							int currentFileCount, 
							int totalFileCount, 
							long uploadedFileSize, 
							long totalFileSize, 
							String edn)
	{
		super();

		set("FILE_NAME", filename);
		set("BACKUP_JOB", myname);
		set("LAST_MODIFIED", Long.toString(ts));
		set("CHECKSUM", -1L);
		set("SEQ", seqNumber);
		set("OSIZE", origFileSize);
		set("CRYPTO", encParams);
		set("CLIENT_VERSION", version);
		set("DATA", "0");
		set("TYPE", type);
		set("DBSIZE", Integer.toString(dbSize));
		set("P_BJOB", pbjob);
		set("MID", mime_id);
		set("MFROM", mime_from);
		set("MTO", mime_to);
		set("MSUB", mime_subject);
		set("MRDATE", mime_received_date);
		set("MSDATE", mime_sent_date);
		set("FPMIT", fpmit);
		set("ETYPE", etype);
		set("AOSIZE", aosize);
		set("FILE_SYSTEM_OBJECT_TYPE", Byte.toString(fileSystemObjectType));
		set("FILE_SYSTEM_OBJECT_TARGET_PATH", targetPath);
		set("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH", canonicalPath);
		set("FILE_SYSTEM_OBJECT_TARGET_TYPE", Byte.toString(targetType));
		set("CURRENT_FILE_COUNT", Integer.toString(currentFileCount));
		set("TOTAL_FILE_COUNT", Integer.toString(totalFileCount));
		set("UPLOADED_FILE_SIZE", uploadedFileSize);
		set("TOTAL_FILE_SIZE", totalFileSize);
		set("EDN", edn);
	}
	
	
	/**
	 * Update operation with FPMIT and ETYPE
	 * 
	 * @param backupJob
	 * @param fpmit
	 * @param etype
	 * 
	 * @param fileName
	 * @param lastModified
	 * 
	 * @param aosize
	 * @param currentFileCount
	 * @param totalFileCount
	 * @param uploadedFileSize
	 * @param totalFileSize
	 */
	public FieldLengthParamList(String backupJob, 
							String fpmit,
							String type, 
							String fileName,
							long lastModified,
							String etype,
							long aosize,
							int currentFileCount,
							int totalFileCount,
							long uploadedFileSize,
							long totalFileSize)
	{
		super();
		
		set("FILE_NAME", fileName);
		set("BACKUP_JOB", backupJob);
		set("TYPE", type);
		set("FPMIT", fpmit);
		set("ETYPE", etype);
		set("AOSIZE", aosize);
		set("LAST_MODIFIED", Long.toString(lastModified));
		set("CURRENT_FILE_COUNT", Integer.toString(currentFileCount));
		set("TOTAL_FILE_COUNT", Integer.toString(totalFileCount));
		set("UPLOADED_FILE_SIZE", uploadedFileSize);
		set("TOTAL_FILE_SIZE", totalFileSize);
	}	
	
	/**
	 * Update operation with ETYPE
	 * 
	 * @param backupJob
	 * @param type
	 * @param etype
	 * 
	 * @param fileName
	 * @param lastModified
	 * 
	 * @param aosize
	 * @param currentFileCount
	 * @param totalFileCount
	 * @param uploadedFileSize
	 * @param totalFileSize
	 */
	public FieldLengthParamList(String backupJob, 
							String type, 
							String fileName,
							long lastModified,
							String etype,
							long aosize,
							int currentFileCount,
							int totalFileCount,
							long uploadedFileSize,
							long totalFileSize)
	{
		super();
		
		set("FILE_NAME", fileName);
		set("BACKUP_JOB", backupJob);
		set("TYPE", type);
		set("ETYPE", etype);
		set("AOSIZE", aosize);
		set("LAST_MODIFIED", Long.toString(lastModified));
		set("CURRENT_FILE_COUNT", Integer.toString(currentFileCount));
		set("TOTAL_FILE_COUNT", Integer.toString(totalFileCount));
		set("UPLOADED_FILE_SIZE", uploadedFileSize);
		set("TOTAL_FILE_SIZE", totalFileSize);
	}	
	
	
	/**
	 * Keeps track of file check sum
	 * 
	 * @param checksum
	 */
	public final void setChecksum(long checksum)
	{
		set("CHECKSUM", checksum);
	}

  /**
   * Set the encryption domain name
   * @param edn String
   */
  public final void setEdn(String edn)
  {
		set("EDN", edn);
  }

	/**
	 * Get the sequence number
	 * 
	 * @return
	 */
	public final long getSeq()
	{
		return getLong("SEQ");
	}

  /**
   * Append a chunk from a source byte array; the bytes are always copied from the start
   * of the array.
   *
   * @param chunk
   * @param offset not used
   * @param length size in bytes to append
   */
	public final void appendChunk(byte[] chunk, int offset, int length)
	{
		if( chunk == null )
		{
			return;
		}
		
		if( length == 0 )
		{
			return ;
		}

    // Copies from index 0 regardless of offset; a length larger than chunk throws before anything
    // is added.
    byte[] copy = new byte[length];
    System.arraycopy(chunk, 0, copy, 0, length);
    
    chunks.add(copy);
    
    // Counts the smaller of array length and length, which equals length whenever the copy above
    // succeeded.
    dataSize += ((chunk.length < length ) ? chunk.length : length );
	}

  /**
   * Set the compressed out size of the current chunk.
   *
   * @param compressedOutSize
   */
	public final void setCompressedSize(long compressedOutSize)
	{
		set("CSIZE", compressedOutSize);
	}

  /**
   * Encode current param list to target stream.
   *
   * @param output
   * @return
   */
	public final int write(OutputStream stream)
				 throws IOException
	{
		int ret = 0;

		stream.write(beginMarkerBytes);
		ret += beginMarkerBytes.length;

		Iterator it = params.iterator();
		while(it.hasNext())
		{
			Parameter p = (Parameter)it.next();
			if (p == null)
			{
				continue;
			}
			
			// Chunks replace DATA only when FROM_FILE is unset; move requests write the stored
			// DATA value as is.
			if("DATA".equals(p.getName()) && getString("FROM_FILE") == null)
			{
				ret += Parameter.writeWithValues(stream, "DATA", chunks);
			}
			else
			{
				ret += p.writeTo(stream);
			}
		}

		stream.write(endMarkerBytes);
		ret += endMarkerBytes.length;

		return ret;
	}

  /**
   * Encode current param list and file tag index to target stream.
   *
   * @param sFileTagIdx
   * @param output
   * @return
   */
	public final int write(String sFileTagIdx, OutputStream stream)
				 throws IOException
	{
    // add file tag index to front of param list
    if (sFileTagIdx == null)
      throw new IOException("[FieldLengthParamList.write] sFileTagIdx is null");

    // Frame is 'P', tag length, UTF-8 tag, size(), parameter list, 'P'.
    stream.write((byte)'P');

    int nTagLen = 0;
		byte[] tagBytes = sFileTagIdx.getBytes("UTF8");
		stream.write(NumberUtil.intToBytes(nTagLen = tagBytes.length));
		stream.write(tagBytes);

    int aSize = 0;
    stream.write(NumberUtil.intToBytes(aSize = size()));
    write(stream);

    stream.write((byte)'P');

    // leading marker and tag length (5), size field (4), trailing marker (1)
    return nTagLen + 5 + 4 + aSize + 1;
	}

  /**
   * Returns encoded value of parameters and data chunks (if present).
   *
   * @return
   */
	public final byte[] getBytes()
	{
		// Concatenates chunks in order into one dataSize array and stores it as DATA before
		// encoding.
		if(getString("DATA") != null)
		{
			byte[] dataValue = new byte[dataSize];
			int index = 0;
			byte[] temp;
			for (int i = 0; i < chunks.size(); i++)
			{
				temp = (byte[])chunks.elementAt(i);
				System.arraycopy(temp, 0, dataValue, index, temp.length);
				index += temp.length;
			}
			set("DATA", dataValue);
			return super.getBytes();
		}
		else
		{
			return super.getBytes();
		}
	}

  /**
   * Returns the number of parameters and data chunks (if present).
   *
   * @return
   */
	public final int size()
	{
		// DATA counts as its chunk bytes instead of one parameter: 5 parameters and 200 data bytes
		// give 204.
		if (getString("DATA") != null)
			return super.size()-1+dataSize;
		else
			return super.size();
	}

	
	/**
	 * Calculate field length
	 * 
	 * @param fileTagIdx
	 * @return
	 */
	public final int encodedFieldLength(String fileTagIdx)
	{
		byte[] tagBytes;

		try
		{
			tagBytes = fileTagIdx.getBytes("UTF8");
		}
		catch(UnsupportedEncodingException e)
		{
			// Falls back to the platform charset, so the length may differ from what write
			// encodes.
			tagBytes = fileTagIdx.getBytes();
		}

		// Must match the framing overhead added by write(String, OutputStream): 5 + 4 + 1 bytes
		// around the tag and list.
		return tagBytes.length + 5 + 4 + size() + 1;
	}

	
	/**
	 * Clear all parameters
	 * 
	 */
	public final void clear()
	{
		// Chunks are cleared and dataSize is reset along with the parameters.
		chunks.clear();
		dataSize = 0;
		super.clear();
	}
	
}
