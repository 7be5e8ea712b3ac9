package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.ClosableIterator;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.DetailedListener;
import com.ixdaria.afc.event.EventAdapter;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.DiskUtil;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.MacDiskUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.UserProfile;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.ByteDecoder;
import com.alrero.backup.Environment;
import com.alrero.backup.HotUploadWatcher;
import com.alrero.backup.SystemStateBackupSet;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class BackupSetChangeFile2
{
	/**
	 * Selects the Windows permission-string comparison branch in isEqualPermission.
	 */
	private static final boolean debugMode = Environment.IS_WIN_FILE_PERMISSION_OS;

	/**
	 * Every callback here except onResume sets stopped, and while it is set processFile and
	 * processFileWithIndex return without touching the change handler.
	 */
	private DetailedListener eventListener = new EventAdapter()
	{
		public final void onPause( FiredEvent je ) { stopped = true; };

		public final void onFinished() { stopped = true; }

		public final void onResume( FiredEvent je ) { stopped = false; }

		public final void onReset()
		{
			stopped = true;
		}
	};

	/**
	 * A resource bundle for internationalization
	 */
	protected static ObcRes resource = ProjectInfo.getResource();

	protected BackupSet backupSet;

	protected BackupSetEvent backupSetEvent;
	private File workDir;

	private boolean checkAttributes = false;

	private MacDiskUtil macUtil = null;

	/**
	 * Handle the Change log and generate all the request to another side.
	 */
	protected RequestGenerator changeHandler;

	/**
	 * A backupfile Index that can be searched for changes
	 */
	private RemoteBDB fileIndex;

	private boolean deltaEnabled;

	/**
	 * Set by the event listener to stop further processing.
	 */
	protected boolean stopped = false;

	private boolean profileFlag = false;

	private long deltaMinSize = 0;

	/**
	 * Known media file extensions.
	 */
	private final static String[] ext = {
	/* audio files */
	"aac", 			/* Advanced Audio Coding Format MPEG-2 and MPEG-4 Specification */
	"aif",
	"aifc",
	"aiff",
	/* video files */
	"avi",
	"asf", /* Advanced Streaming Format */
	"asx", /* Microsoft ASF redirector */
	"au",
	"cda",
	"emf",
	"divx", 		/* Digital internet video. */
	"gif",
	"ivf", 			/* Indeo Technologys internet video. */
	"jfif",
	"jpeg",
	"jpg",
	"m4v",			/* MPEG-4 video files */
	"mid", 			/* Midi Files */
	"midi",
	"mov", /* quicktime */
	"mp3", /* MPEG-1 Audio Layer-3. */
	"mpg", /* MPEG-1. */
	"m1v",
	"mp2", /* MPEG-2. */
	"mp2v",
	"mpa",
	"mpe",
	"mpeg",
	"mpv2",
	"qt",
	"rmi",
	"png",
	/* streaming media files */
	"ra",
	"ram",
	"rjs",
	"rm",
	"rmm",
	"rsml",
	"rv",
	"smi",
	"smil",
	"snd",
	"ssm",
	/* other files */
	"wav",
	"wax",
	"wm",
	"wma",
	"wmd",
	"wmf",
	"wmp", /* on-demand streaming playlist */
	"wms", /* on-demand streaming */
	"wmv",
	"wmx", /* Microsoft ASF redirector */
	"wmz",
	"wvx" /* Microsoft ASF redirector */
	};

	/**
	 * When scanManager identifies a new file to back up the request for upload
	 * is passed on in to the current ChangeHandler
	 * 
	 * @param bf
	 * @param bsIndexList
	 */
	public void addToNew( BackupFileLocal bf, ArrayList<Integer> bsIndexList )
	{
		if( HotUploadWatcher.debug )
			DebugLog.printDebug( "BackupSetChangeFile", "addToNew", "NEW " + ( bf.isFile() ? "File" : "Directory" ) + ": " + bf.getFullPath() );

		changeHandler.addNewFile( bf, bsIndexList );
	} // addToNew()

	/**
	 * Sets up the change detection for a backup set.
	 * 
	 * @param prjInfo
	 * @param bset
	 * @param oldRep
	 * @param bsEvent
	 * @param checkAttributes
	 * @param changeHandler
	 * @param ipcDir
	 */
	public BackupSetChangeFile2( ProjectInfo prjInfo, BackupSet bset, RemoteBDB oldRep, BackupSetEvent bsEvent, boolean checkAttributes, RequestGenerator changeHandler, String ipcDir )
	{
		super();

		new SignalGate();

		this.backupSet = bset;

		// When prjInfo is null, macUtil stays null, and isSameInfo then catches the resulting
		// exception and reports the info as different.
		this.macUtil = ( prjInfo != null ) ? ProjectInfo.getMacUtil() : null;

		backupSetEvent = bsEvent;

		// The requested IPC directory is used only if the backup set can write to it; otherwise
		// the set's own IPC directory is used.
		this.workDir = new File( ipcDir );
		if( !bset.checkWritable( workDir ) )
			workDir = bset.getIpcDir();

		this.checkAttributes = checkAttributes;

		this.changeHandler = changeHandler;

		this.fileIndex = oldRep;

		prjInfo.getProfile();
		// Both delta settings and the profile flag are read once here, so later changes to the set
		// do not affect this instance.
		profileFlag = UserProfile.isNewSetAllowed();
		deltaEnabled = backupSet.getInFileDeltaSettings().getEnabled();
		deltaMinSize = backupSet.getInFileDeltaSettings().getMinDeltaFileSize();

		// Removed again in onFinished; without that removal the listener keeps a reference to this
		// object alive.
		bsEvent.addListener( eventListener );
	}

	/**
	 * Passes the flag on to the change handler.
	 * 
	 * @param f
	 */
	public final void setPaused( boolean f )
	{
		changeHandler.setChangeTableFlag( f );
	}

	/**
	 * Handles a removed item.
	 * 
	 * @param bf
	 * @param bsIndexList
	 */
	public boolean addToDelete( BackupFileLocal bf, ArrayList<Integer> bsIndexList )
	{
		boolean skip = false;
		String fullPath = bf.getFullPath();

		// Only CDP-tracked entries of a FILE set running CDP on this computer can be kept
		// remotely; every other removal is always forwarded.
		if( "FILE".equals( backupSet.getType() ) && backupSet.isRunCdpOnThisComputer() && bf.getCdp() )
		{
			String logMsg = null;
			if( !backupSet.isSelected( fullPath ) )
			{
				skip = false;
				logMsg = resource.getMessage( "BS_DELETE_NOT_SELECTED_BY_CDP_FILE", bf.getFullPath() );
				backupSetEvent.fireLogInfoEvent( logMsg );
			}
			/**
			 * If first time backup not select it. And also not selected by
			 * filter. then keep it at remote.
			 */
			else if( !backupSet.isSelected( fullPath ) )
			{
				skip = true;
				logMsg = resource.getMessage( "BS_KEEP_SELECTED_BY_SRC_FILTER_CDP_FILE", bf.getFullPath() );
				backupSetEvent.fireLogHideInfoEvent( logMsg );
			}
			else
			{
				skip = false;
				logMsg = resource.getMessage( "BS_DELETE_SELECTED_BY_SRC_FILTER_CDP_FILE", bf.getFullPath() );
				backupSetEvent.fireLogInfoEvent( logMsg );
			}
		}

		// A skipped entry is not passed to the change handler, so the remote copy stays; the false
		// return tells the caller nothing was queued.
		if( skip )
		{
			if( HotUploadWatcher.debug )
				DebugLog.printDebug( "BackupSetChangeFile", "addToDelete", "Skip DELETE: " + bf.getFullPath() );

			return false;
		}
		if( HotUploadWatcher.debug )
			DebugLog.printDebug( "BackupSetChangeFile", "addToDelete", "DELETE " + ( bf.isFile() ? "File" : "Directory" ) + ": " + bf.getFullPath() );

		changeHandler.addFileSystemEntry( bf, bsIndexList );
		return true;
	}

	/**
	 * resource event tells us that we are stopping so generate the
	 * renamed/moved items.
	 */
	public final void onStop()
	{
		changeHandler.detectMovedFiles();
	}

	/**
	 * Hook for subclasses whose job type sends every file again; false here.
	 */
	protected boolean onClose()
	{
		return false;
	}

	/**
	 * Called as the walk over the backup source starts: true when the files are compared with the
	 * backup index first, false for job types that send every file again.
	 */
	public final boolean onBegin()
	{
		return isActive() && !onClose();
	}

	/**
	 * Hook for subclasses; always true here.
	 */
	protected boolean isActive()
	{
		return true;
	}

	/**
	 * Tests whether a backup file should be skipped according to the settings
	 * of the backupset
	 * 
	 * @param bf
	 */
	public boolean shouldSkip( BackupFile bf )
	{
		// Only applies when Environment.APPLY is set; otherwise nothing is ever skipped.
		if( Environment.APPLY )
		{
			String path = bf.getFullPath();
			File f = new File( path );
			boolean selected = false;
			if( backupSet.getType().equals( "FILE" ) )
			{
				if( backupSet.isSelected( bf.getFullPath(), true ) || backupSet.isPartial( bf.getFullPath(), true ) || backupSet.isFiltered( f, true ) )
				{
					selected = true;
				}

				// Empty network drive
				boolean isEmptyNetworkDrive = FileUtil.isEmptyNetworkDrive( bf.getFullPath() );
				// An empty network drive is skipped only when it is selected; an unselected one
				// returns false before the removable-drive check runs.
				if( isEmptyNetworkDrive )
				{
					if( selected )
					{
						String logMsg = resource.getMessage( "BS_SKIPPING_EMPTY_NETWORK_DRIVE", bf.getFullPath() );
						backupSetEvent.fireLogWarnEvent( logMsg );
						return true;
					}
					return false;
				}

				// Drive types come from isValidExtType, so only ext types 2 or 6 under a logical
				// drive root reach this warning.
				if( selected &&
						isValidExtType( bf.getExtType() ) &&
						!startsWithExcludedPrefix( bf.getFullPath() )
				)
				{
					String logMsg = resource.getMessage( "BS_SKIPPING_EMPTY_REMOVABLE_DRIVE", bf.getFullPath() );
					backupSetEvent.fireLogWarnEvent( logMsg );
					return true;
				}
				else if( backupSet.getSelectedSourceList().contains( bf.getFullPath() ) )
				{
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Basic check for root path sensitive to OS niceties.
	 * 
	 * @param path
	 * @return true is root false otherwise
	 */
	public boolean isRootPath( String path )
	{
		// With APPLY the path must match a logical drive string exactly, so a root written without
		// its trailing separator is not matched.
		if( Environment.APPLY )
		{
			String[] list = DiskUtil.listLogicalDrives();
			for( int i = 0; i < list.length; i++ )
			{
				if( path.equals( list[ i ] ) )
					return true;
			}
		}
		else
		{
			// Basic Unix assumption here
			if( "/".equals( path ) )
				return true;
		}
		return false;
	}

	/**
	 * Compare file permission for
	 * VM,Exchange,MAPI,Pub(Mail,Calendar,Task),FileBackup(share folder)
	 * 
	 * @param localAttributes
	 * @param remoteAttributes
	 */
	private boolean isEqualPermission( BackupFile localAttributes, BackupFile remoteAttributes )
	{
		// MAPI message items (class containing IPM.Note) never count as a permission change.
		if( "Microsoft Exchange Mail (MAPI)".equals( backupSet.getType() ) )
		{
			String extType = localAttributes.getExtType();
			if( extType.indexOf( "IPM.Note" ) != -1 )
			{
				return true;
			}
		}

		String localPermission = localAttributes.getFilePermission();
		String remotePermission = remoteAttributes.getFilePermission();

		// VMware and MAPI sets compare the raw strings only; the root-path and OS-specific
		// relaxations below do not apply to them.
		if( "VMware Virtualization".equals( backupSet.getType() ) || "Microsoft Exchange Mail (MAPI)".equals( backupSet.getType() ) )
		{
			return localPermission.equals( remotePermission );
		}
		else if( isRootPath( localAttributes.getFullPath() ) )
		{
			return true;
		}
		else if( localPermission.equals( remotePermission ) )
		{
			return true;
		}
		else if( debugMode )
		{
			String leftEFS = "", leftOS = "", leftATTR = "", leftSD = "";
			String rightEFS = "", rightOS = "", rightATTR = "", rightSD = "";

			if( DebugLog.debugEnabled )
				DebugLog.debugFiltered( "BackupSetChangeFile", "isEqualPermission", "IS_WIN_FILE_PERMISSION_OS : local=" + localPermission + " and remote =" + remotePermission );
			// Parsing relies on the keys appearing in the order EFS=, OS=, ATTR=, SD=. For
			// "EFS=0OS=1ATTR=54SD=xyz" this gives EFS "0", OS "1", ATTR "54" and SD "xyz". If OS=,
			// ATTR= or SD= is missing, every part stays "".
			int leftEFSPos = localPermission.indexOf( "EFS=" );
			int leftOSPos = localPermission.indexOf( "OS=" );
			int leftATTRPos = localPermission.indexOf( "ATTR=" );
			int leftSDPos = localPermission.indexOf( "SD=" );
			if( leftOSPos != -1 && leftATTRPos != -1 && leftSDPos != -1 )
			{
				if( leftEFSPos != -1 )
					leftEFS = localPermission.substring( leftEFSPos + 4, leftOSPos ); //e.g.0..  Standard / EFS

				leftOS = localPermission.substring( leftOSPos + 3, leftATTRPos ); //e.g.1..  OS=Windows

				leftATTR = localPermission.substring( leftATTRPos + 5, leftSDPos ); //e.g.2..  ATTR=54 (mask)

				leftSD = localPermission.substring( leftSDPos + 3 ); //e.g.3..  SD=binary format
			}

			int rightEFSPos = remotePermission.indexOf( "EFS=" );
			int rightOSPos = remotePermission.indexOf( "OS=" );
			int rightATTRPos = remotePermission.indexOf( "ATTR=" );
			int rightSDPos = remotePermission.indexOf( "SD=" );
			if( rightOSPos != -1 && rightATTRPos != -1 && rightSDPos != -1 )
			{
				if( rightEFSPos != -1 )
					rightEFS = remotePermission.substring( rightEFSPos + 4, rightOSPos ); //e.g.0..  Standard / EFS

				rightOS = remotePermission.substring( rightOSPos + 3, rightATTRPos ); //e.g.1..  OS=Windows

				rightATTR = remotePermission.substring( rightATTRPos + 5, rightSDPos ); //e.g.2..  ATTR=54 (mask)

				rightSD = remotePermission.substring( rightSDPos + 3 ); //e.g.3..  SD=binary format
			}

			// A side that fails to parse has all parts empty, so two unparsable strings compare
			// equal on these three fields.
			if( rightEFS.equals( leftEFS ) && rightOS.equals( leftOS ) && rightATTR.equals( leftATTR ) )
			{
				try
				{
					// Byte lengths are compared, not contents. For example, 100 and 102 bytes
					// count as equal, but 100 and 100 with different bytes do not, and neither do
					// 100 and 104.
					int leftLength = leftSD.getBytes( "UTF8" ).length;
					int rightLength = rightSD.getBytes( "UTF8" ).length;
					int aiLength = "AI".getBytes( "UTF8" ).length;
					return Math.abs( leftLength - rightLength ) == aiLength ? true : false; // If difference between file's SD size and new file's SD size is two (2) bytes (ie. the size of "AI") return true.
				}
				catch( UnsupportedEncodingException UEE )
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		else if( MacDiskUtil.IS_MAC_FORK_OS )
		{
			String leftOS = "", leftVERSION = "", leftINFO = "";
			String rightOS = "", rightVERSION = "", rightINFO = "";

			if( DebugLog.debugEnabled )
				DebugLog.debugFiltered( "BackupSetChangeFile", "isEqualPermission", "IS_MAC_FORK_OS : local=" + localPermission + " and remote =" + remotePermission );
			int leftOSPos = localPermission.indexOf( "OS=" );
			int leftVERSIONPos = localPermission.indexOf( "VERSION=" );
			int leftINFOPos = localPermission.indexOf( "INFO=" );
			int leftFORKPos = localPermission.indexOf( "FORK=" );
			// All four keys must be present, in the order OS=, VERSION=, INFO=, FORK=; otherwise
			// the parts stay "".
			if( leftOSPos != -1 && leftVERSIONPos != -1 && leftINFOPos != -1 && leftFORKPos != -1 )
			{
				leftOS = localPermission.substring( leftOSPos + 3, leftVERSIONPos ); //e.g.0..  OS=15

				leftVERSION = localPermission.substring( leftVERSIONPos + 8, leftINFOPos );

				leftINFO = localPermission.substring( leftINFOPos + 5, leftFORKPos ); //e.g.1..  INFO=....

			}

			int rightOSPos = remotePermission.indexOf( "OS=" );
			int rightVERSIONPos = remotePermission.indexOf( "VERSION=" );
			int rightINFOPos = remotePermission.indexOf( "INFO=" );
			int rightFORKPos = remotePermission.indexOf( "FORK=" );
			if( rightOSPos != -1 && rightVERSIONPos != -1 && rightINFOPos != -1 && rightFORKPos != -1 )
			{
				rightOS = remotePermission.substring( rightOSPos + 3, rightVERSIONPos ); //e.g.0..  OS=15

				rightVERSION = remotePermission.substring( rightVERSIONPos + 8, rightINFOPos );

				rightINFO = remotePermission.substring( rightINFOPos + 5, rightFORKPos ); //e.g.1..  INFO=....

			}

			/*
			 * Same OS, so compare the info content.
			 */
			if( leftOS.equals( rightOS ) )
			{
				return isSameInfo( leftINFO, rightINFO, false );
			}
			else
			{
				return false;
			}
		}

		return false;
	}

	public final void onFinished()
	{
		// Abort is requested before the no-change marking, and the listener is removed last, so no
		// late event can set stopped on a finished run.
		changeHandler.requestAbort();
		changeHandler.markNoChange();

		backupSetEvent.removeListener( eventListener );
	}

	public final void onReset()
	{
		changeHandler.markNoChange();
	}

	public final void onEnd()
	{
		changeHandler.markDeleted();
	}

	public String toString()
	{
		return "BackupSetChangeFile";
	}

	public void onFileCompared( BackupFileLocal bf, BackupFile remoteAttributes )
	{

	}

	/**
	 * Compares a local file with its remote record.
	 */
	protected boolean isUnchanged( BackupFileLocal bf, BackupFileLocal orig )
	{
		boolean sametodelete = false;

		// Only a directory on both sides short-circuits; a file that became a directory, or the
		// reverse, falls through to the date and size checks.
		if( bf.isDir() && orig.isDir() )
		{
			// Directories are treated as unchanged
			return true;
		}

		// For Exchange Server sets, anything other than a .log file is always reported as changed.
		if( "Microsoft Exchange Server".equals( backupSet.getType() ) )
		{
			// Only log files are compared, all others count as changed
			sametodelete = !bf.getFullPath().endsWith( ".log" );
			if( sametodelete )
			{
				return false;
			}
		}

		boolean isSameDate = orig.getLongLastModified() == bf.getLongLastModified();

		String path = bf.getFullPath();

		if( DebugLog.debugEnabled )
			DebugLog.debugFiltered( "BackupSetChangeFile", "[Checking update]", "local LastModifed " + bf.getLongLastModified() + " Remote LastModifed " + orig.getLongLastModified() );

		// UNC paths tolerate an exact one-hour shift, give or take under 1000 ms. A difference of
		// 3,600,400 ms gives |3,600,000 - 3,600,400| = 400, which counts as the same date. A
		// difference of 5,000 ms does not.
		if( !isSameDate && path.startsWith( "\\\\" ) )
		{

			// for network file, allow a difference of one hour
			isSameDate = Math.abs( ONE_HOUR - Math.abs( bf.getLongLastModified() - orig.getLongLastModified() ) ) < 1000;
		}

		int origObjType = orig.getFileSystemObjectType();
		int newObjectType = bf.getFileSystemObjectType();

		// An original type of -1 is accepted against any new type.
		boolean isSameObjType = ( origObjType == -1 ) || ( newObjectType == origObjType );

		boolean isSameSize = false;

		// Size is checked only when the dates match, so a date mismatch always means changed.
		if( isSameDate )
		{
			isSameSize = isOriginalFileSizeEqual( bf, orig );
		}

		return isSameSize && isSameObjType;
	}

	protected boolean isOriginalFileSizeEqual( BackupFileLocal bf, BackupFile orig )
	{
		long newSize = bf.getActualOrgFileSizeLong();
		long origSize = orig.getActualOrgFileSizeLong();

		if( DebugLog.debugEnabled )
			DebugLog.debugFiltered( "BackupSetChangeFile", "[Checking File Size]", "local Size " + newSize + " Remote size " + origSize );

		// A recorded original size of 0 matches any local size.
		return ( origSize == 0 ) ? true : newSize == origSize;
	}

	/**
	 * Compares a local file with its previous remote record and passes the
	 * needed requests on to the change handler.
	 * 
	 * @param bf
	 * @param bsIndexList
	 * @param orig
	 */
	public final void addToUpdate( BackupFileLocal bf, ArrayList<Integer> bsIndexList, BackupFile orig )
	{
		updateFile( bf, bsIndexList, orig, false );
	}

	public final void addToFinish( BackupFileLocal bf, ArrayList<Integer> bsIndexList )
	{
		if( HotUploadWatcher.debug )
			DebugLog.printDebug( "BackupSetChangeFile", "addToFinish", "FINISH " + ( bf.isFile() ? "File" : "Directory" ) + ": " + bf.getFullPath() );
		changeHandler.addAttributeUpdate( bf, bsIndexList );
	}

	public final void updateFile( BackupFileLocal bf, ArrayList<Integer> bsIndexList, BackupFile orig, boolean ignoreUnchanged )
	{
		onFileCompared( bf, orig );
		String path = bf.getFullPath();
		// Working on a copy keeps the index record untouched while permission, name and job fields
		// are rewritten for the request.
		BackupFileLocal forUpdate = new BackupFileLocal( orig );

		if( "Microsoft Exchange Mail (MAPI)".equals( backupSet.getType() ) && bf.isDir() )
		{
			if( !bf.getExtType().equals( orig.getExtType() ) )
			{
				//Message mesage class changed
				changeHandler.addNewFile( bf, bsIndexList );
				return;
			}
			else if( MAPIExMessageBackupManager.isPublicFolder( path, bf.isDir() ) && !isEqualPermission( bf, forUpdate ) )
			{
				forUpdate.setFilePermission( bf.getFilePermission() );
				changeHandler.addRenamedFile( forUpdate, bsIndexList );
				return;
			}
		}

		// A checksum of -2 on the record, or ignoreUnchanged, forces the changed path even when
		// date and size match.
		if( ( orig.getCheckSum() != -2 ) && isUnchanged( bf, forUpdate ) && !ignoreUnchanged )
		{
			// The file is not changed since last backup, but its file permission/attributes may be changed
			if( ( ( "FILE".equals( backupSet.getType() ) && Environment.isFileBackupWinPermEnabled ) || checkAttributes ) && !isEqualPermission( bf, forUpdate ) )
			{
				if( DebugLog.debugEnabled )
					DebugLog.debug( "BackupSetChangeFile", "Add to Update Permission tree: " + "'New=" + bf.getFilePermission() + ", Old=" + forUpdate.getFilePermission() + "'" );

				forUpdate.setFilePermission( bf.getFilePermission() );
				changeHandler.addRenamedFile( forUpdate, bsIndexList );
			}

			//For mailbox folder name has changed only.
			if( !forUpdate.getDisplayName().equals( bf.getDisplayName() ) )
			{
				forUpdate.setDisplayName( bf.getDisplayName() );
				changeHandler.addPermissionUpdate( forUpdate, bsIndexList );
			}

			FileUtil.getFileName( path ).equals( SystemStateBackupSet.REGISTRY_FILE_NAME );

			// Delta needs a non-EFS file larger than both deltaMinSize and 0, with delta enabled
			// on the set and allowed by the profile.
			if( forUpdate.isFile() && !BackupFileLocal.isEFSFile( bf.getFileSystemObjectType() ) && deltaEnabled && profileFlag && ( bf.getFileSize() > deltaMinSize ) && ( bf.getFileSize() > 0 ) )
			{
				if( forUpdate.isFullBackupFile() || forUpdate.isLink2Full() )
				{
					// -1 means no delta has been made against this full backup yet, so the file is
					// queued with checksum-only upload, tied to the full backup's job.
					if( forUpdate.getNumOfDeltaMade() == -1 )
					{
						//Should be deltaable but not made yet
						bf.setUploadChecksumOnly();
						bf.setFullBackupJob( forUpdate.getBackupJob() );
						changeHandler.addNewFile( bf, bsIndexList );
					}
				}
			}
			return;
		}
		if( bf.isFile() )
		{
			// Normal files carry over the recorded job, delta and crypto state so that the update
			// continues the existing chain; special types fall through to the permission-only
			// request.
			if( !BackupSetActions.isSpecialByte( bf.getFileSystemObjectType() ) )
			{
				//Newer file for the BackupFile Object
				bf.setType( forUpdate.getType() );
				bf.setBackupJob( forUpdate.getBackupJob() );
				bf.setDeltaBlockSize( forUpdate.getDeltaBlockSize() );
				//Start DELTA ----------
				bf.setNumOfDeltaMade( forUpdate.getNumOfDeltaMade() );
				bf.setFullBackupJob( forUpdate.getFullBackupJob() );
				bf.setFullBackupFileSize( forUpdate.getFullBackupFileSize() );
				//End DELTA ----------

				bf.setCrypto( forUpdate.getCrypto() );
				bf.setInBackupJob( "Current" );

				forUpdate.copy( bf );
				changeHandler.addUpdatedFile( forUpdate, bsIndexList );

				FileUtil.getFileName( path ).equals( SystemStateBackupSet.REGISTRY_FILE_NAME );
				return;
			}
		}
		// Reached for directories and special files; only the permission is refreshed on the
		// record copy.
		forUpdate.setFilePermission( bf.getFilePermission() );
		changeHandler.addRenamedFile( forUpdate, bsIndexList );
	}

	/**
	 * Returns an iterator over the files of the given directory in the remote
	 * file index.
	 * 
	 * @return a ClosableIterator over the files of the directory, or null if
	 *         there is no index.
	 */
	public final ClosableIterator getFileIterator( String dir )
	{
		if( fileIndex != null )
			return fileIndex.getFileSystem( dir );
		return null;
	}

	/**
	 * When scanManager identifies a new file to back up the request for upload
	 * is passed on in to the current ChangeHandler
	 * 
	 * @param bf
	 * @param bsIndexList
	 */
	public final synchronized void processFile( BackupFileLocal bf, ArrayList<Integer> bsIndexList )
	{
		try
		{
			if( stopped )
				return;
			processFileWithIndex( bf, bsIndexList );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Check the remote index to see if the file is found. If it is, update as
	 * appropriate otherwise add new.
	 * 
	 * @param bf
	 * @param bsIndexList
	 */
	private synchronized void processFileWithIndex( BackupFileLocal bf, ArrayList<Integer> bsIndexList )
	{
		if( stopped )
			return;
		// Without an index, every file is treated as new.
		if( fileIndex == null )
		{
			changeHandler.addNewFile( bf, bsIndexList );
			return;
		}

		String path = bf.getFullPath();

		String dir = FileUtil.getParentPath( path );
		BackupFile currentBf = null;
		// The record is found by a linear scan of the parent directory's entries, comparing full
		// paths exactly.
		ClosableIterator ci = fileIndex.getFileSystem( dir );
		while( ci.hasNext() )
		{
			BackupFile oldFile = (BackupFile)ci.next();

			String oldPath = oldFile.getFullPath();
			if( oldPath != null && oldPath.equals( path ) )
			{
				currentBf = oldFile;
				break;
			}
		}

		if( currentBf != null )
		{
			addToUpdate( bf, bsIndexList, currentBf );
		}
		else
		{
			// Normal addToNew() logic
			changeHandler.addNewFile( bf, bsIndexList );

			bf.setUploaded( true );
			bf.setInBackupJob( "Current" );

			if( DebugLog.debugEnabled )
			{
				DebugLog.debug( "BackupSetChangeFile", "Add To New Tree: File:" + bf.getName() );
			}
			bf.getName().equals( SystemStateBackupSet.REGISTRY_FILE_NAME );
		}
	}

	/**
	 * If there are files in the index then false, otherwise true.
	 * 
	 * @return true if the index is empty
	 * @throws UnexpectedExpt
	 */
	public final boolean isEmpty() throws UnexpectedExpt
	{
		// No index counts as empty.
		if( fileIndex != null )
			return fileIndex.isEmpty();
		return true;
	}

	/**
	 * One hour in milliseconds
	 */
	private final static long ONE_HOUR = 60 * 60 * 1000;

	public static void onAbort()
	{

	}

	/**
	 * Whether the extended type is one of the drive types (6 or 2) treated as
	 * removable; always false outside Windows.
	 */
	private static boolean isValidExtType( String extType )
	{
		boolean isValid = false;
		if( Environment.APPLY )
		{
			// An empty or non-numeric type is never treated as removable.
			if( "".equals( extType ) )
				return false;
			int nExtType = -1;
			try
			{
				nExtType = Integer.parseInt( extType );
			}
			catch( Exception ignore )
			{
				return false;
			}
			switch( nExtType )
			{
				case 6: // fall through
				case 2:
					isValid = true;
					break;
			}
		}
		return isValid;
	}

	private boolean isSameInfo( String strInfo1, String strInfo2, boolean isHardLinks )
	{
		try
		{
			// must check the byte contents and not the string
			byte[] byteInfo1 = ByteDecoder.decode( strInfo1 );
			byte[] byteInfo2 = ByteDecoder.decode( strInfo2 );
			// Decoded byte arrays of different lengths are rejected before the platform comparison
			// runs; any decode failure also yields false.
			if( byteInfo1.length == byteInfo2.length )
			{
				if( macUtil.isInfoEqual( byteInfo1, byteInfo2, false, checkAttributes ) )
					return true;
				return false;
			}
			else
				return false;
		}
		catch( Exception exi )
		{
			return false;
		}
	}

	private static boolean startsWithExcludedPrefix( String fullPath )
	{
		// True for any path under any logical drive root, so on Windows this matches most absolute
		// paths.
		String[] roots = DiskUtil.listLogicalDrives();
		for( int i = 0; i < roots.length; i++ )
		{
			if( fullPath.startsWith( roots[ i ] ) )
				return true;

		}
		return false;
	}
}
