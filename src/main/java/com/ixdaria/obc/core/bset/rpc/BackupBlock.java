/*
 * Server request that carries a backup set's named parameters and an ordered list of file blocks,
 * written between begin and end markers. The constructors chain to set BACKUP_SET and optionally
 * BACKUP_JOB, BACKUP_JOB_MODE, OTHERS, FILE_TYPE, PATH and BACKUP_IN_JOB. Callers then add
 * FieldLengthParamList blocks, which write and size label FILE1, FILE2 and so on in list order.
 * getServerHost builds a query string that identifies the user, client, host and backup set.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.Environment;
import com.alrero.backup.Parameter;
import com.alrero.backup.ServerRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

public abstract class BackupBlock extends ServerRequest
{
	/**
	 * Read once at class load; any value other than "true" in any case, including an absent
	 * property, leaves it false.
	 */
	public static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.bset.rpc.BackupBlock.debug"));
	private Vector fileBlocks = new Vector(0x40, 0x40);
	/**
	 * Holds the block count plus one: it starts at 1 for an empty list, so isEmpty compares
	 * against 1, and removeFileBlocks resets it to 1.
	 */
	private int fileBlockCount;
	private String backupSetName;
	
	public BackupBlock(String login, String enPwd, String backupSetName, long seq, ProjectInfo pi)
	{
		super(login, enPwd, seq, pi);
		fileBlockCount = 1;
		this.backupSetName = "";
		set("BACKUP_SET", backupSetName);
		this.backupSetName = backupSetName;
	}
	
	public BackupBlock(String login, String enPwd, String backupSetName, String enKey, long seq, ProjectInfo pi)
	{
		this(login, enPwd, backupSetName, seq, pi);
		set("BACKUP_JOB", enKey);
	}
	
	public BackupBlock(String login, String enPwd, String backupSetName, String enKey, BackupBlock$BackupJobMode mode, long seq, ProjectInfo pi)
	{
		this(login, enPwd, backupSetName, enKey, seq, pi);
		set("BACKUP_JOB_MODE", mode.getCode());
	}
	
	public BackupBlock(String login, String enPwd, String backupSetName, String enKey, long seq, String others, ProjectInfo pi)
	{
		this(login, enPwd, backupSetName, enKey, seq, pi);
		set("OTHERS", others);
	}
	
	public BackupBlock(String login, String enPwd, String backupSetName, String enKey, String others, ProjectInfo pi)
	{
		this(login, enPwd, backupSetName, enKey, 0L, others, pi);
	}
	
	public BackupBlock(String login, String enPwd, String backupSetName, String enKey, String fileType, ProjectInfo pi, String fileName)
	{
		this(login, enPwd, backupSetName, enKey, 0, pi);
		set("FILE_TYPE", fileType);
		set("PATH", fileName);
	}
	
	public BackupBlock(String login, String enPwd, String backupSetName, String enKey, String enBsetId, String fileType, ProjectInfo pi, String fileName)
	{
		this(login, enPwd, backupSetName, enKey, fileType, pi, fileName);
		set("BACKUP_IN_JOB", enBsetId);
	}
	
	public BackupBlock(String login, String enPwd, String backupSetName, String enKey, long seq, String altHost, String host, ProjectInfo pi)
	{
		this(login, enPwd, backupSetName, enKey, seq, pi);
		this.altHost = altHost;
		this.host = host;
	}
	
	public BackupBlock(String login, String enPwd, String backupSetName, String enKey, long seq, String others, String altHost, String host, ProjectInfo pi)
	{
		this(login, enPwd, backupSetName, enKey, seq, others, pi);
		this.altHost = altHost;
		this.host = host;
	}
	
	public BackupBlock(String login, String enPwd, String backupSetName, String enKey, long seq, ProjectInfo pi, String fileName)
	{
		this(login, enPwd, backupSetName, enKey, seq, pi);
		set("PATH", fileName);
	}
	
	public BackupBlock(String login, String enPwd, ProjectInfo pi)
	{
		super(login, enPwd, pi);
		fileBlockCount = 1;
		backupSetName = "";
	}
	
	/**
	 * Each value is URL-encoded through BackupSetActions, and the optional name and seq parts come
	 * last.
	 */
	protected final String getServerHost()
	{
		String seq = getString("SEQ");
		// A SEQ that is null or "0" leaves out the &seq part entirely.
		seq = seq == null || "0".equals(seq) ? "" : (new StringBuffer("&seq=")).append(BackupSetActions.urlEncode(seq)).toString();
		String path = getString("PATH");
		path = FileUtil.getFileName(path);
		String name = "";
		// With no file name the &name part is left out. For example, "quarterly.dat" (13
		// characters) becomes encoded "quar", a literal "+", then encoded ".dat"; names of 8
		// characters or fewer are sent whole.
		if(path != null && !"".equals(path))
		{
			// Only the first and last four characters of the name are sent
			if(path.length() > 8)
				path = (new StringBuffer()).append(BackupSetActions.urlEncode(path.substring(0, 4))).append("+").append(BackupSetActions.urlEncode(path.substring(path.length() - 4))).toString();
			else
				path = BackupSetActions.urlEncode(path);
			name = (new StringBuffer("&name=")).append(path).toString();
		}
		StringBuffer sb = (new StringBuffer("?u=")).append(BackupSetActions.urlEncode(loginName)).append("&ver=").append(BackupSetActions.urlEncode("9.2.22")).append("&os=").append(BackupSetActions.urlEncode(Environment.osName));
		sb.append("&ip=").append(BackupSetActions.urlEncode(getClientIP()));
		sb.append("&host=").append(BackupSetActions.urlEncode(Environment.getHostName()));
		sb.append("&bset=").append(BackupSetActions.urlEncode(backupSetName)).append(name).append(seq);
		return sb.toString();
	}
	
	/**
	 * Returns null on an empty list instead of letting Vector.firstElement throw
	 * NoSuchElementException.
	 */
	public FieldLengthParamList getFirstFileBlock()
	{
		if(fileBlocks.isEmpty())
			return null;
		else
			return (FieldLengthParamList)fileBlocks.firstElement();
	}
	
	/**
	 * A null block is ignored and not counted.
	 */
	public void addFileBlock(FieldLengthParamList flpl)
	{
		if(flpl == null)
		{
			return;
		} else
		{
			fileBlocks.add(flpl);
			fileBlockCount++;
			return;
		}
	}
	
	public void removeFileBlocks()
	{
		fileBlocks.clear();
		fileBlockCount = 1;
	}
	
	/**
	 * Null is ignored; for a non-null block the counter drops by one alongside the removal.
	 */
	public void removeFileBlock(FieldLengthParamList flpl)
	{
		if(flpl == null)
		{
			return;
		} else
		{
			fileBlocks.remove(flpl);
			fileBlockCount--;
			return;
		}
	}
	
	public boolean isEmpty()
	{
		if(fileBlockCount == 1)
			return true;
		else
			return false;
	}
	
	public void clear()
	{
		super.clear();
	}
	
	/**
	 * Returns the total byte count, summing the begin marker, the length each non-null parameter
	 * reports, each block's written length and the end marker. Numbering restarts at FILE1 on
	 * every call, so the same list always gets the same labels.
	 */
	public int write(OutputStream is)
		throws IOException
	{
		is.write(beginMarkerBytes);
		int iTotalLen = beginMarkerBytes.length;
		for(Iterator it = params.iterator(); it.hasNext();)
		{
			Parameter ps = (Parameter)it.next();
			if(ps == null)
				continue;
			iTotalLen += ps.writeTo(is);
		}
		
		int cnt = 1;
		for(Iterator it = fileBlocks.iterator(); it.hasNext();)
		{
			FieldLengthParamList flpl = (FieldLengthParamList)it.next();
			iTotalLen += flpl.write((new StringBuffer("FILE")).append(Integer.toString(cnt++)).toString(), is);
		}
		
		is.write(endMarkerBytes);
		iTotalLen += endMarkerBytes.length;
		return iTotalLen;
	}
	
	public int size()
	{
		int len = 0;
		int cnt = 1;
		FieldLengthParamList flpl;
		// The update clause runs after the body assigns flpl, so each block's length is taken with
		// its own label, matching the labels write uses.
		for(Iterator it = fileBlocks.iterator(); it.hasNext(); len += flpl.encodedFieldLength((new StringBuffer("FILE")).append(Integer.toString(cnt++)).toString()))
			flpl = (FieldLengthParamList)it.next();
		
		return super.size() + len;
	}
	
	/**
	 * Overwrites the four identity parameters on an existing request.
	 */
	public void set(String login, String enPwd, String backupSetName, String enKey)
	{
		set("LOGIN_NAME", login);
		set("PASSWORD", enPwd);
		set("BACKUP_SET", backupSetName);
		set("BACKUP_JOB", enKey);
	}
	
	public String toString()
	{
		return (new StringBuffer("BackupBlock File='")).append(getString("PATH")).append("' SEQ='").append(getString("SEQ")).append("'").toString();
	}
	
	/**
	 * Iterates the live Vector, so changing the block list during iteration makes the iterator
	 * fail fast.
	 */
	public Iterator getIterator()
	{
		return fileBlocks.iterator();
	}
	
	/**
	 * Rethrows ClassNotFoundException as a NoClassDefFoundError with the original as its cause;
	 * the throws clause is Throwable because initCause returns Throwable.
	 */
	static Class classForName(String cl)
		throws Throwable
	{
		try
		{
			return Class.forName(cl);
		}
		catch(ClassNotFoundException cnfe)
		{
			throw (new NoClassDefFoundError()).initCause(cnfe);
		}
	}
}
