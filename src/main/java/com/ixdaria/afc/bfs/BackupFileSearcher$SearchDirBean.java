/*
 * Holds one directory entry of a backup search as a B+tree value, wrapping a BackupFile together
 * with a selection flag, a cached name, a link path and a logical-deletion flag. The accessors
 * mostly forward to the wrapped BackupFile, adding URL encoding or empty-string defaults for
 * display. write stores selected, name and linkPath followed by the BackupFile's own encoding, and
 * parseBytes reads them back in that order, so the two must change together. Copies made through
 * copy or clone share the wrapped BackupFile instance rather than duplicating it.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.IBptree$SimpleValue;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BlockWriter;
import com.alrero.backup.InventoryType;

import java.io.UnsupportedEncodingException;

public class BackupFileSearcher$SearchDirBean extends IBptree$SimpleValue
{
	private boolean selected          = false;
	private BackupFile backupFile     = null;
	private String name               = null;
	/**
	 * Extra deletion mark set from outside; isDeleted reports true when either this flag or the
	 * BackupFile's own deleted state is set.
	 */
	private boolean logicallyDeleted  = false;
	private String linkPath           = "";
	
  public BackupFileSearcher$SearchDirBean()
  {
  }
  
	public BackupFileSearcher$SearchDirBean(BackupFile backupFile) 
	{
		this(backupFile, "");
	}   
	
	public BackupFileSearcher$SearchDirBean(BackupFile backupFile, String linkPath) 
	{
		this.backupFile        = backupFile;
		this.name              = backupFile.getName();
		// isBFDeleted reads this.backupFile, so this line must stay after the backupFile
		// assignment above.
		this.logicallyDeleted  = isBFDeleted();
		this.linkPath          = linkPath;
	}
	
	public BackupFile getBackupFile()
	{
		return backupFile;
	}
	
	public void setBackupFile(BackupFile backupFile)
	{
		this.backupFile = backupFile;
	}	
	
	/**
	* Get URL encoded full file path
	*/
	public String getSafeFullPath()
	{
		return BackupSetActions.urlEncode(backupFile.getFullPath());
	}
		
  public String getFullPath()
  {
    return backupFile.getFullPath();
  }
	
  /**
   * Get the MAPI folder path of the BackupFile instance.
   * 
   * @return the MAPI folder path for being displayed
   */
  public String getMAPIFullPath()
  {
    return BackupFileSearcher.getMAPIFullPath(this.backupFile);
  }
	
  public String getName()
  {
    return name;
  }
	
	public boolean isSelected()
	{
		return this.selected;
	}
	
	public void setSelected(boolean boolSelected)
	{
		this.selected = boolSelected;
	}
	
  public String getBackupByJob()
  {
    return backupFile.getBackupJob();
  }
	
  public String getInBackupJob()
  {
    return backupFile.getInBackupJob();
  }
  	
	/**
	* File system object (symbolic link or shortcut) target
	*/
	public String getLinkTarget()
	{
		// Entries that are not symbolic links or shortcuts get an empty string, so ordinary
		// directories never report a target.
		if(backupFile.isFileSystemObject()) // Specific check for symbolic or shortcut file 
		{
			return backupFile.getFileSystemObjectTargetCanonicalPath();
		}
		else
		{
			return "";
		}
	}
	
	/**
	* Get URL encoded file system object target
	*/	
	public String getSafeLinkTarget()
	{
		// Starts empty so non-link entries still pass through the same URL encoding call as link
		// targets.
		String file_system_object_target = "";
		if(backupFile.isFileSystemObject()) // Specific check for symbolic or shortcut file 
		{
			file_system_object_target = backupFile.getFileSystemObjectTargetCanonicalPath();
		}
		return BackupSetActions.urlEncode(file_system_object_target);
	}
	
	public boolean isBFDeleted()
	{
		return this.backupFile.isDeleted();
	}
	
	public boolean isDeleted()
	{
		return (isBFDeleted() || logicallyDeleted);
	}
	
	public void setLogicallyDeleted(boolean deleted)
	{
		this.logicallyDeleted = deleted;
	}
	
	public void setLinkPath(String linkPath)
	{
		this.linkPath = linkPath;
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
		// Field order here must match parseBytes: a boolean, two strings, then the BackupFile
		// bytes.
		writer.writeBoolean(selected);
		writer.writeString(name);
		writer.writeString(linkPath);
		backupFile.write(writer);
				
		return writer.getLength();
	}
	
	@Override
	public int parseBytes(byte[] buffer,
					  	  int iOffset,
					  	  int iLength)
		throws BdbException
	{
		int iIdx = iOffset;
		try 
		{
			StringBuffer sb = new StringBuffer(512);
			
			// The boolean occupies a single byte, hence the post-increment; readString returns the
			// index just past the string it read.
			selected  = NumberUtil.readBoolean(buffer, iIdx++);
			iIdx      = StringUtil.readString(buffer, iIdx, true, "UTF8", sb);
			name      = sb.toString();
			
			iIdx      = StringUtil.readString(buffer, iIdx, true, "UTF8", sb);
			linkPath  = sb.toString();
			
			backupFile = new BackupFile();
			// The BackupFile gets the rest of the record: with iOffset 10, iLength 50 and the
			// strings ending at 30, it is given 30 bytes starting at 30, ending at 60.
			backupFile.parseBytes(buffer, iIdx, iLength - (iIdx-iOffset));
			
			// Rejects records whose leading fields already run past iOffset + iLength.
			if(iIdx > iLength + iOffset)
			{
				throw new BdbException("[SearchDirBean.parseBytes] iIdx=" + iIdx + " > iLength+iOffset=" + (iLength+iOffset));
			}
		} 
		catch (UnsupportedEncodingException e) 
		{
			throw new BdbException("[SearchDirBean.parseBytes] Unexpected UnsupportedEncodingException", e);
		}
		return iIdx;
	}
		
	@Override
	public Object clone()
	{
		return copy();
	}
	
	@Override
	public Object copy()
	{
		return new BackupFileSearcher$SearchDirBean(this);
	}
		
	public BackupFileSearcher$SearchDirBean(BackupFileSearcher$SearchDirBean other) 
	{
		super(other);
		this.selected  		   = other.selected;
		this.backupFile 	   = other.backupFile;
		this.name            = other.name;
		this.logicallyDeleted= other.logicallyDeleted;
		this.linkPath        = other.linkPath;
	}


  public boolean isVMFolderToBeHidden()
  {
    // True when the entry's extended type names a VM, a VM template or a VM hidden folder.
    if (InventoryType.Vm.toString().equals(backupFile.getExtType()) ||
      InventoryType.VmTemplate.toString().equals(backupFile.getExtType()) ||
      InventoryType.VmHiddenFolder.toString().equals(backupFile.getExtType()))
    {
      return true;
    }
    return false;
  }

  /**
   * Detect VM disk
   */
  public boolean isVMFolderType()
  {
    // True only for the VM floppy drive and VM hard disk extended types.
    if(InventoryType.VmFloppyDrive.toString().equals(backupFile.getExtType()) ||
      InventoryType.VmHardDisk.toString().equals(backupFile.getExtType()))
    {
      return true;
    }
    return false;
  }
}
