/*
 * Holds one file entry of a backup search as a B+tree value, wrapping a BackupFile with a
 * selection flag, a cached name and size, a link path, a logical-deletion flag and the locale and
 * time zone used for display. Most getters read the wrapped BackupFile on each call and turn its
 * sizes, timestamps and mail fields into display strings, falling back to "-" or the raw value
 * when data is missing or cannot be parsed. write stores timezone, selected, name, linkPath and
 * logicallyDeleted before the BackupFile's own encoding, and parseBytes reads the same order, so
 * both must change together. Copies share the wrapped BackupFile instance.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.IBptree$SimpleValue;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BlockWriter;
import com.alrero.backup.InventoryType;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BackupFileSearcher$SearchFileBean extends IBptree$SimpleValue
{
	private String timezone      	= null; // time zone id used to format dates
	private BackupFile backupFile	= null;  	
	private boolean selected  		= false;
	private String name          	= null;
	/**
	 * Data size captured once at construction; getSize instead reads the BackupFile on every call.
	 */
	private long rawSize 			= 0;
	private boolean logicallyDeleted= false; 
	/**
	 * Used only for the mail sent and received dates; getLastModified always formats with
	 * Locale.US.
	 */
	private Locale locale        	= null;
	private String linkPath       	= "";
	
  public BackupFileSearcher$SearchFileBean()
  {
  }
  
	/**
	* @param locale Locale used to localize the mail dates being displayed
	*/	
	public BackupFileSearcher$SearchFileBean(Locale locale, String tz, BackupFile backupFile) 
	{
		this(locale, tz, backupFile, "");
	}
	
	/**
	* @param locale Locale used to localize the mail dates being displayed
	*/	
	public BackupFileSearcher$SearchFileBean(Locale locale, String tz, BackupFile backupFile, String linkPath) 
	{
		this.locale			 = locale;
		this.timezone		 = tz;
		this.backupFile		 = backupFile;
		this.selected		 = false;
		this.name            = backupFile.getName();
		this.rawSize	     = backupFile.getDataSize();
		this.linkPath        = linkPath;
	}
	
	public void setBackupFile(BackupFile backupFile)
	{
		this.backupFile = backupFile;
	}
	
	public BackupFile getBackupFile()
	{
		return backupFile;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getFullPath()
	{
		return backupFile.getFullPath();
	}
	
	public String getType()
	{
		return backupFile.getType();
	}
	
	/**
	* Is the file deleted, or an "F" file with deltas made
	*/
	public boolean isBFDeleted()
	{
		boolean b1 = this.backupFile.isDeleted();
		// A file of type "F" that has had at least one delta made counts as deleted too, alongside
		// the BackupFile's own deleted flag.
		boolean b2 = (this.getType().equals("F") && this.backupFile.getNumOfDeltaMade() > 0);
		return (b1 || b2);
	}
	
	public boolean isDeleted()
	{
		// Either source is enough: the BackupFile state checked by isBFDeleted or the flag set
		// through setLogicallyDeleted.
		if (isBFDeleted() || logicallyDeleted)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public void setLogicallyDeleted(boolean deleted)
	{
		this.logicallyDeleted = deleted;
	}
	
	public String getTimezone()
	{
		return timezone;
	}
	
  public String getBackupByJob()
  {
	  return backupFile.getBackupJob();
  }
	
  public String getInBackupJob()
  {
	  return backupFile.getInBackupJob();
  }
  
	public String getInBackupJobAlias()
	{
		return BackupFileSearcher.getInBackupJobAlias(backupFile.getInBackupJob());
	}
	
  public String getFullBackupJob()
  {
	  return backupFile.getFullBackupJob();
  }
	
	public long getRawSize()
	{
		return rawSize;	
	}
	
  /**
   * @return the formatted data size of the BackupFile instance
   */
  public String getSize()
  {
	  return NumberUtil.formatSizeShort(backupFile.getDataSize());
  }
	
	public long getRawOriginalSize()
	{
		return backupFile.getOriginalFileSize();
	}	
	
	/**
	* @return the formatted original file size, or "-" if unknown
	*/
	public String getOriginalSize()
	{
		// An original size of -1 marks an unknown size, shown as "-" here and also handled in
		// getZipRatio and getZipInfo.
		if (backupFile.getOriginalFileSize() == -1)
		{
			return "-";
		}
		
		return NumberUtil.formatSizeShort(backupFile.getOriginalFileSize());
	}
	
	public Date getDateLastModified()
	{
		// The last-modified value is a string of epoch milliseconds; a non-numeric value throws
		// NumberFormatException.
		return new Date(Long.parseLong(backupFile.getLastModified()));
	}
	
  /**
  * Last modified time in the given time zone; on failure the default zone is used and shown
  */
  public String getLastModified()
  {
  	try
  	{
  		// Any failure while resolving the zone or formatting falls through to the default-zone
  		// format, which adds the zone name so the reader sees which zone was used. The fallback
  		// parses the same string again, so it only covers zone or format failures.
  		TimeZone tz = LogUtil.getTimeZone(this.timezone);
  		return LogUtil.formatDate(new Date(Long.parseLong(backupFile.getLastModified())), "yyyy/MM/dd HH:mm", Locale.US, tz);
  	}
  	catch(Exception e)
  	{
  		return LogUtil.formatDateDefaultZone(new Date(Long.parseLong(backupFile.getLastModified())), "yyyy/MM/dd HH:mm (z)", Locale.US);
  	}
  }	
	
  /**
   * Get the percentage that the data size saved from compression
   * @return the percentage that the data size saved from compression
   */
	public String getZipRatio()
	{		
		if (backupFile.getOriginalFileSize() == -1)
		{
			return "-";
		}
		
		// A zero original size returns early, before the division below.
		if ( backupFile.getOriginalFileSize() == 0 )
		{
		  return "0%";
		}
		
		// Example: data size 300 with original 1000 gives a usage of 30 and a ratio of 70, shown
		// as "70%"; fractions are truncated, so 33.7 becomes "33%".
		float zipUsePercentage = 100*(float)backupFile.getDataSize()/(float)backupFile.getOriginalFileSize();
		float zipRatioPercentage = 100 - zipUsePercentage;
		
		// Compressed data larger than the original, such as 1200 against 1000, gives a ratio of
		// -20, which is clamped to "0%".
		if (zipRatioPercentage < 0)
		{
			return "" + 0 + "%";
		}
		
		return Integer.toString((int)zipRatioPercentage) + "%";
	}
	
  /**
   * Get the data with the zip usage of the BackupFile instance
   * @return the data with the zip usage of the BackupFile instance
   */
	public String getZipInfo()
	{
		// Combines the formatted data size with the ratio in brackets, such as a size followed by
		// " [70%]", or " [ - ]" when the original size is unknown.
		String name = this.getSize();
		String zipRatio="";
		if (backupFile.getOriginalFileSize() == -1)
		{
			zipRatio = " - ";
			return name + " [" + zipRatio + "]";
		}
		zipRatio = this.getZipRatio();
		return name + " [" + zipRatio + "]";
	}
	
	public String getSentDate()
	{
		try
		{
			// On any parse or format failure the raw sent-date string is returned unchanged.
			return LogUtil.formatDate(new Date(Long.parseLong(backupFile.getExMailSentDate())), "yyyy-MM-dd (HH:mm:ss)", locale, LogUtil.getTimeZone(timezone));
		}
		catch (Exception e)
		{
			return backupFile.getExMailSentDate();
		}
	}
	
	public String getReceivedDate()
	{
		try
		{
			// Same fallback as getSentDate, applied to the received date.
			return LogUtil.formatDate(new Date(Long.parseLong(backupFile.getExMailRecievedDate())), "yyyy-MM-dd (HH:mm:ss)", locale, LogUtil.getTimeZone(timezone));
		}
		catch (Exception e)
		{
			return backupFile.getExMailRecievedDate();
		}
	}
	
	public String getSubject()
	{
		return backupFile.getExMailSubject();
	}	
	
	public String getFrom()
	{
		return backupFile.getExMailFrom();
	}	
	
	public String getTo()
	{
		return backupFile.getExMailTo();
	}
	
	public boolean isSelected()
	{
		return this.selected;
	}
	
	public void setSelected(boolean selected)
	{	
		this.selected = selected;
	}
	
	/**
	 * @return File type of backup file; for link files, the last character of the link target.
	 */
	public String getDisplayType()
	{
		// For link files the type is the final character of the stored target string.
		if(backupFile.isLinkFile() || backupFile.isLinkChecksumFile())
		{
			String sTarget = backupFile.getTarget();
			return sTarget.substring(sTarget.length()-1);
		}
		
		return getType();
	}

	public long getRawActOriginalFileSize()
	{
		return Long.parseLong(backupFile.getActualOrgFileSize());
	}
	
	public String getActOriginalFileSize()
	{
		// A stored actual size of exactly "0" is shown as "-"; any other value is parsed as a
		// long.
		if ("0".equals(backupFile.getActualOrgFileSize()))
		{
			return "-";
		}
		
		return NumberUtil.formatSizeShort(Long.parseLong(backupFile.getActualOrgFileSize()));
	}	
	
	/**
	* File system object (symbolic link or shortcut) target
	*/
	public String getTargetPath()
	{
		if(this.backupFile.isFileSystemObject()) // Specific check for symbolic or shortcut file 
		{
			return backupFile.getFileSystemObjectTargetCanonicalPath();
		}
		else
		{
			return "";
		}
	}
	
	public String getLinkPath()
	{
		return this.linkPath;
	}
					
	/**
	* @param writer BlockWriter receiving the fields
	* @throws BdbException when write failed
	*/
	@Override
	public int write(BlockWriter writer)
		throws BdbException
	{
		// Field order must match parseBytes: timezone string, selected byte, name and linkPath
		// strings, logicallyDeleted byte, then the BackupFile.
		writer.writeString(timezone);
		writer.writeBoolean(selected);
		writer.writeString(name);
		writer.writeString(linkPath);
		writer.writeBoolean(logicallyDeleted);
		backupFile.write(writer);
		
		return writer.getLength();
	}
	
	@Override
	public int parseBytes(byte[] buffer,
					  	  int iOffset,
					  	  int iLength)
		throws BdbException
	{
		StringBuffer sb = new StringBuffer(512);
		
		try {
			int iIdx = iOffset;
			iIdx      = StringUtil.readString(buffer, iIdx, true, "UTF8", sb);
			timezone  = sb.toString();
			
			// Each boolean takes one byte, hence the post-increment; readString returns the index
			// just past the string it read.
			selected  = NumberUtil.readBoolean(buffer, iIdx++);
			iIdx      = StringUtil.readString(buffer, iIdx, true, "UTF8", sb);
			name      = sb.toString();
			
			iIdx      = StringUtil.readString(buffer, iIdx, true, "UTF8", sb);
			linkPath = sb.toString();
			
			logicallyDeleted = NumberUtil.readBoolean(buffer, iIdx++);
			
			backupFile = new BackupFile();
			// The BackupFile is given what remains of the record: iLength minus the bytes already
			// consumed since iOffset.
			backupFile.parseBytes(buffer, iIdx, iLength - (iIdx-iOffset));
			
			// Throws when the leading fields alone ran past iOffset + iLength.
			if(iIdx > iLength + iOffset)
			{
				throw new BdbException("[SearchFileBean.parseBytes] iIdx=" + iIdx + " > iLength+iOffset=" + (iLength+iOffset));
			}
			
			return iIdx;
		} 
		catch (UnsupportedEncodingException e) 
		{
			throw new BdbException("[SearchFileBean.write] Unexpected UnsupportedEncodingException", e);
		}
	}
	
	@Override
	public Object clone()
	{
		return copy();
	}
	
	@Override
	public Object copy()
	{
			return new BackupFileSearcher$SearchFileBean(this);
	}
	
	public BackupFileSearcher$SearchFileBean(BackupFileSearcher$SearchFileBean other) 
	{
			super(other);
			this.timezone     = other.timezone;
			this.backupFile   = other.backupFile;
			this.selected     = other.selected;
			this.name         = other.name;
			this.rawSize	    = other.rawSize;
			this.logicallyDeleted = other.logicallyDeleted;
			this.locale       = other.locale;
			this.linkPath    = other.linkPath;
	}

  public boolean isVMFileType()
  {
    // True only when the extended type equals the name of InventoryType.File.
    if(InventoryType.File.toString().equals(backupFile.getExtType()))
    		return true;
    
    return false;
  }
}
