/*
 * Extends the backup-file metadata with a link to a parent RestoreFile and a virtual path, both
 * null until set. Constructors pass straight through to BackupFile, and copy keeps the two extra
 * fields. The last-modified value is turned into a Date from one of two encodings.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.afc.util.LogUtil;

import java.util.Date;

/*
 * Metadata of a backup file or folder being restored, together with
 * its parent restore file and a virtual path.
 */
public class RestoreFile
extends BackupFile
{
	/**
	 * copy shares this reference rather than copying the parent.
	 */
	private RestoreFile parentRestoreFile = null;
	private String virtualPath = null;

	/**
	 * Default constructor
	 */
	public RestoreFile(){
	}

	public RestoreFile(BackupFile f){
		super(f);
	} // end constructor

	public RestoreFile(String name, String path, String smartName,
	        String url, long size, String sysProp1, boolean completed,
	        String checksum, long mtime, long lastUpd, String jbid, int type,
	        int permission, String owner, String group, String license,
	        String product, String recycle, String condition, String posixAcl,
	        String xacs, String quickxacl, String startTime, String endTime,
	        long diffSize, long diffOffset, long diffCmpStartTime, boolean fPart,
	        long compressedSize, String unknownProp){
		// The leading super argument is always null here.
		super(null, name, path, smartName, url, size,
			sysProp1, completed, checksum, mtime, lastUpd, jbid,
			type, permission, owner, group, license,
			product, recycle, condition, posixAcl, xacs,
			quickxacl, startTime, endTime, diffSize,
			diffOffset, diffCmpStartTime, fPart, compressedSize, unknownProp);
	} // end constructor

	@Override
	public Object copy(){
		RestoreFile r;

		// The cast selects the BackupFile copy constructor, which leaves this subclass's two
		// fields null, so they are set by hand afterwards.
		r = new RestoreFile((BackupFile)this);
		r.parentRestoreFile = parentRestoreFile;
		r.virtualPath = virtualPath;

		return r;
	} // end method copy

	public Date getDateLastModified(){
		Date d;
		long t;

		// A negative stored value yields null. Otherwise, 1000 is read as epoch milliseconds,
		// while a 17-digit value above the threshold is parsed as a formatted date string.
		if((t = getLongLastModified()) < 0) return null;
		else{
			// Values above this threshold are timestamps in yyyyMMddHHmmssSSS form, not epoch milliseconds
			if(t > 19700000000000000L) return LogUtil.parseDate(Long.toString(t), "yyyyMMddHHmmssSSS");
			else return new Date(t);
		}
	}

	public RestoreFile getParentRestoreFile()
	{
		return parentRestoreFile;
	}

	public void setParentRestoreFile(RestoreFile parentRestoreFile)
	{
		this.parentRestoreFile = parentRestoreFile;
	}

	public String getVirtualPath()
	{
		return virtualPath;
	}

	public void setVirtualPath(String virtualPath)
	{
		this.virtualPath = virtualPath;
	}
}
