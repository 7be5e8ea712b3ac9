/*
 * Holds the metadata record for one stored backup entry (a directory, full data file, checksum
 * file, delta, link or temporary form) and converts it between three encodings. The first is a
 * versioned binary record for the B+tree store (write/parseBytes), the second a key/value header
 * in a sidecar ".att" file beside the data file (loadHeader/writeHeader), and the third an
 * XML-style element written to a stream. Backup jobs are held as 14-digit longs and converted to
 * and from dashed strings by encodeBackupJob/decodeBackupJob, with zero and small negative
 * sentinels for special jobs. getFile computes the server location of the data file lazily from
 * bSetPath, hashedPath and hashedName, and setFile splits a physical path back into those parts. A
 * static clientVersion is shared by every instance and written into each sidecar header.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.afc.bfs.cloud.CbfsException;
import com.ixdaria.afc.bfs.cloud.CloudFileSystem;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.db.bdb.IBptree$SimpleValue;
import com.ixdaria.afc.db.bdb.IBptree.IValue;
import com.ixdaria.afc.event.ExceptionMessage;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.io.CryptoConfig;
import com.ixdaria.afc.io.EncryptedRandomAccessFile;
import com.ixdaria.afc.io.RafReadStream;
import com.ixdaria.afc.io.lfs.LoggedFileSystem;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BackupFileList;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BlockWriter;
import com.alrero.backup.Closeable;
import com.alrero.backup.FileHeader;

import java.io.BufferedInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Stack;
import java.util.zip.CRC32;

/**
 * Backup file metadata object.
 *
 */
public class BackupFile <T extends IKey> extends IBptree$SimpleValue <T> implements
		BfsConfig, IValue <T>, Closeable {
	/** This variable keeps track of the version of the client which backed up the file. */
	private static String clientVersion = "400";

	/**
	 * Only read and written through getLatest/setLatest and copied by copyAttributes; none of the
	 * three serialized forms carries it.
	 */
	private boolean latest = false;

	/**
	 * Backs hashCode and equals, so any two entries this comparator ranks equal are also equal and
	 * hash alike.
	 */
	public static final BackupFileComparator sharedHelper = new BackupFileComparator();

	/**
	 * Second shared comparator, built with false instead of the default constructor.
	 */
	public static final BackupFileComparator sharedHelperNoCase = new BackupFileComparator(
			false);

	/**
	 * Source of the random margin added by getRandomCheckTime and getRandomCheckCrcTime.
	 */
	private static final SecureRandom random = new SecureRandom();

	/** Type names by type code; codes 8 and above are the temporary forms. */
	private static final String[] fileTypes = { "T", "C", "F", "CD", "D", "I", "LC", "LD", "FT", "CT", "CDT", "DT", "IT" };

	/** Target of a junction to a volume, e.g. "Volume{6b29fc40-ca47-1067-b31d-00dd010662da}\\". */
	private static final java.util.regex.Pattern volumeIdPattern = java.util.regex.Pattern.compile("Volume\\{[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}\\}\\\\?");

	/** The logged file system used for file access, may be null */
	private LoggedFileSystem fileSystem;

	/** The underlying file for the backup file metadata */
	private File file = null;

	/**
	 * Variable representing the actual path of the file in the source on backup.
	 */
	protected String fullPath = "";

	/** For backup file of mail only. */
	private PathRecord exMailInfo = null;

	/**
	 * The following data are records in Backup File Header:
	 */
	/** Type code of the backup file. */
	protected byte type = 0;

	/** in form of yyyyMMddhhmmss, except for the order */
	protected long backupJob = 0;

	/**
	 * Last Modified time when the backup was made. -1 means it was set from an empty value.
	 */
	private long lastModified = 0;

	/** Checksum of the backup file data. */
	private long checkSum = -1;

	/** The size of the original file in client before compression */
	private long originalFileSize = -1;

	/** Encryption code */
	private long crypto = 0;

	/** Encryption code for full backup */
	private long fullCrypto = 0;

	/** Backup file type of this full backup */
	private String fullType = "";

	/** The file size of the full backup data */
	private long fullBackupFileSize = 0;

	/**
	 * Written as "T" or "F" in the header and XML; loadHeader treats anything other than "T",
	 * including a missing key, as false.
	 */
	private boolean completed = false;

	// This attribute is added for contolling whether a file should be inserted
	// to file_index table.
	private boolean inIndex = true;

	/**
	 * The actual file size in the file system This takes the header size into consideration
	 */
	private long fileSize = 8 * 192; // 8 blocks

	/**
	 * Stays -1 when the header's DNO key is missing or empty.
	 */
	private int numOfDeltaMade = -1;

	/**
	 * Stays -1 when the header's DBZ key is missing or empty.
	 */
	private int deltaBlockSize = -1;

	/** File is from BackupJob */
	private long inBackupJob = 0;

	/** File is from the latest full BackupJob */
	private long fullBackupJob = -1;

	/** The actual size of the file before compression, it includes header size */
	private long actualOrgFileSize = 0;

	/**
	 * The original type of backup file
	 */
	private byte originalType = 0;

	/** For display purpose type. */
	private String extType = "";

	/**
	 * Key of encryption
	 */
	private String encryptKey = "";

	/** Last performed BFS file checked */
	private long lastBFSFileCheck;

	/** Last Integritiy checked */
	private long lastIntegrityCheck;

	/** Backup start time. */
	private long backupStartTime;

	/**
	 * File permission
	 */
	private String filePermission = "";

	/** Whether or not this backup was a CDP backup. */
	private boolean cdp;

	/** Last CRC check of this file. */
	private long lastCrcCheck;

	/**
	 * Flag for file which is marked for deletion due to retention policy process
	 */
	private boolean logicallyDeleted = false;

	/** Last RPS CRC check */
	private long lastRPSCrcCheck;

	/** Base path of the backup set */
	private String bSetPath = "";

	/** Hashed folder path of the backup file */
	private String hashedPath = "";

	/** Hashed file name of the backup file */
	private String hashedName = "";

	/** Symbol link target */
	private String target = "";

	/** Reverse link entries */
	private String reverseLink = "";

	/** Link Delete backup job */
	private String existAfter = "";

	/** Backup file that a link refers to */
	private File targetBackupFile = null;

	/** Non-regular files/dirs are treated as a FileSystemObject */
	private byte fileSystemObjectType = -1;

	/**
	 * Target path of a file-system object; getFileSystemObjectTargetCanonicalPath falls back to
	 * this when the canonical form is empty.
	 */
	private String fileSystemObjectTargetPath = "";

	/**
	 * Canonical target path; binary records of version 6001 and later read it inside a try, and a
	 * failed read clears it.
	 */
	private String fileSystemObjectTargetCanonicalPath = "";

	/**
	 * Type code of the object's target; 0 marks a directory target for isFileSystemObjectToDir and
	 * isFileSystemObjectToNonDir.
	 */
	private byte fileSystemObjectTargetType = -1;

	/** Backup source canonical file path */
	private String canonicalPath = "";

	/** Last backup job of this file (finished by this job) */
	private long nextByJob = -1;

	/** Display Name */
	private String displayName = "";

	/** List of file data chunks. */
	private ArrayList <TimestampedCounter> chunks = new ArrayList <TimestampedCounter>(
			16);

	/** Block sequence number. */
	private int blockSeq = -1;

	/** Data block start offset. */
	private int blockStart = -1;
	/** Data block length. */
	private int blockLength = -1;
	/** Deleted shared blocks */
	private int deletedSharedBlocks = 0;

	/** The list of flagged block information for this file. */
	private ArrayList <FlaggedCount> backupBlockInfos = new ArrayList <FlaggedCount>(
			128);

	/**
	 * Orders block infos by count, ascending; setBackupBlockDelete's binary search depends on
	 * backupBlockInfos being kept in this order.
	 */
	private static final Comparator <FlaggedCount> blockInfoComparator = new Comparator <FlaggedCount>() {
		public int compare(FlaggedCount o1, FlaggedCount o2) {
			FlaggedCount bk1 = o1;
			FlaggedCount bk2 = o2;
			if (bk1.count < bk2.count) {
				return -1;
			} else if (bk1.count > bk2.count) {
				return 1;
			} else {
				return 0;
			}
		}
	};

	/**
	 * Provides a low comparable value for the given path.
	 */
	public static BackupFile getPathMin(String pathName, String type) {
		BackupFile bf = new BackupFile();
		bf.fullPath = pathName;
		// This job is one below the smallest value encodeBackupJob accepts, so it precedes every
		// real job for the same path.
		bf.backupJob = 19700100999999L;
		// Only "T" maps to code 0; any other type string becomes code 1, whatever its table entry
		// is.
		if ("T".equals(type)) {
			// if fixed entry found be the lowest value
			bf.type = 0;
		} else {
			bf.type = 1;
		}
		return bf;
	}

	/**
	 * Provides a high comparable value for the given path.
	 */
	public static BackupFile getPathMax(String pathName, String type) {
		BackupFile bf = new BackupFile();
		bf.fullPath = pathName;
		// Long.MAX_VALUE places this probe after every real job for the same path.
		bf.backupJob = Long.MAX_VALUE;
		// Only "T" maps to code 0; any other type string becomes code 5, whatever its table entry
		// is.
		if ("T".equals(type)) {
			bf.type = 0;
		} else {
			bf.type = 5;
		}
		return bf;
	}

	/**
	 * Sorts by file name, then by backup job newest first. Jobs are compared as decoded strings,
	 * so dashed job strings of equal length order by time, while sentinels such as "Current" or
	 * "-1" order as plain text. A null on either side makes the pair compare equal.
	 */
	private static final Comparator <BackupFile> comparerPathDescBackupjob = new Comparator <BackupFile>() {
		public int compare(BackupFile o1, BackupFile o2) {
			if (o1 == null || o2 == null)
				return 0;
			BackupFile bf1 = o1;
			BackupFile bf2 = o2;
			int compare = 0;
			if ((compare = bf1.getName().compareTo(bf2.getName())) != 0)
				return compare;
			return bf2.getBackupJob().compareTo(bf1.getBackupJob());
		}
	};

	/**
	 * Sorts by decoded backup job string, ascending; a null on either side compares equal.
	 */
	private static final Comparator <BackupFile> comparerBackupjob = new Comparator <BackupFile>() {
		public int compare(BackupFile o1, BackupFile o2) {
			if (o1 == null || o2 == null)
				return 0;
			BackupFile bf1 = o1;
			BackupFile bf2 = o2;
			return bf1.getBackupJob().compareTo(bf2.getBackupJob());
		}
	};

	/**
	 * Leaves every field at its declared default; getPathMin and getPathMax build their probe
	 * values from this.
	 */
	public BackupFile() {
	}

	/**
	 * The superclass copies its own state first, then copy(bf) takes every field this class
	 * declares.
	 */
	public BackupFile(BackupFile bf) {
		super(bf);
		copy(bf);
	}

	/** Create a backup file an associate it to the given file object. */
	public BackupFile(File file, LoggedFileSystem fileSystem) throws IOException {
		// Reads the sidecar header of an existing data file, then derives inBackupJob from the
		// folder layout around it.
		super();
		this.fileSystem = fileSystem;
		this.file = file;
		loadHeader();
		String inbackupJob = "";
		// it should be from incremental backup job
		File ppFolder = file.getParentFile();
		// Layout job/root/file: the job is the name of the folder above "root".
		if (ppFolder.getName().equals("root")) {
			// example root
			File jobFolder = ppFolder.getParentFile();
			inbackupJob = jobFolder.getName();
		} else if (ppFolder.getName().startsWith("0x") && ppFolder.getName().length() == 4) {
			// it might be 0xXX (WW)
			File jobFolder = ppFolder.getParentFile().getParentFile().getParentFile().getParentFile();
			// Layout job/0xAA/0xBB/0xCC/0xDD/file: ppFolder is the last hex folder, and four
			// getParentFile steps reach the job folder.
			inbackupJob = jobFolder.getName();
		}
		// Any other layout leaves inBackupJob at its default 0, which decodes as "Current"; a job
		// folder name that encodeBackupJob rejects throws RuntimeException out of the constructor.
		if (inbackupJob.length() > 0)
			setInBackupJob(inbackupJob);
	}

	/** Create a backup file with the mail Id. */
	public BackupFile(String type,
			String backupJob,
			String clientPath,
			String lastModified, long checkSum, String cryptoCode, boolean completed,
			String clientVersion, long fileSize, long originalFileSize,
			String inBackupJob, int numOfDeltaMade, int deltaBlockSize,
			String fullBackupJob, String mailId, String mailFrom, String mailTo,
			String mailSubject, String mailReceivedDate, String mailSentDate,
			String filePermission, String extType, String actualOrgFileSize,
			String encryptKey, long lastBFSFileCheck, long lastIntegrityCheck,
			long fullBackupFileSize, boolean inIdex, long lastRPSCrcCheck,
			String displayName) {
		// Same as the next constructor, with no logged file system.
		this(null, type, backupJob, clientPath, lastModified, checkSum,
				cryptoCode, completed, clientVersion, fileSize, originalFileSize,
				inBackupJob, numOfDeltaMade, deltaBlockSize, fullBackupJob,
				mailId, mailFrom, mailTo, mailSubject, mailReceivedDate, mailSentDate,
				filePermission, extType, actualOrgFileSize, encryptKey,
				lastBFSFileCheck, lastIntegrityCheck, fullBackupFileSize, inIdex,
				lastRPSCrcCheck, displayName);
	}

	public BackupFile(LoggedFileSystem fileSystem, String type,
			String backupJob,
			String clientPath,
			String lastModified, long checkSum, String cryptoCode, boolean completed,
			String clientVersion, long fileSize, long originalFileSize,
			String inBackupJob, int numOfDeltaMade, int deltaBlockSize,
			String fullBackupJob, String mailId, String mailFrom, String mailTo,
			String mailSubject, String mailReceivedDate, String mailSentDate,
			String filePermission, String extType, String actualOrgFileSize,
			String encryptKey, long lastBFSFileCheck, long lastIntegrityCheck,
			long fullBackupFileSize, boolean inIdex, long lastRPSCrcCheck,
			String displayName) {
		// Forwards to the full constructor. It fills fullType, bSetPath, hashedPath, hashedName,
		// existAfter, canonicalPath and the file-system-object paths with "", the target backup
		// file with null, both object type bytes with -1, and nextByJob with "-1".
		this(fileSystem, type, backupJob, clientPath, lastModified, checkSum,
				cryptoCode, completed, clientVersion, fileSize, originalFileSize,
				inBackupJob, numOfDeltaMade, deltaBlockSize, fullBackupJob,
				mailId, mailFrom, mailTo, mailSubject, mailReceivedDate, mailSentDate,
				filePermission, extType, actualOrgFileSize, encryptKey,
				lastBFSFileCheck, lastIntegrityCheck, fullBackupFileSize, inIdex,
				lastRPSCrcCheck, displayName, "", 0, true, false, 0, false, "", "",
				"", "", null, (byte)-1, "", "", (byte)-1, "", "-1");
	}

	/** Create a backup file with the mail Id. */
	public BackupFile(LoggedFileSystem fileSystem,
			String type,
			String backupJob,
			String clientPath,
			String lastModified, long checkSum, String cryptoCode, boolean completed,
			String clientVersion, long fileSize, long originalFileSize,
			String inBackupJob, int numOfDeltaMade, int deltaBlockSize,
			String fullBackupJob, String mailId, String mailFrom, String mailTo,
			String mailSubject, String mailReceivedDate, String mailSentDate,
			String filePermission, String extType, String actualOrgFileSize,
			String encryptKey, long lastBFSFileCheck, long lastIntegrityCheck,
			long backupStartTime, boolean cdp, long lastCrcCheck, String displayName,
			String fullType, long fullBackupFileSize, boolean inIdex,
			boolean logicallyDeleted, long lastRPSCrcCheck, boolean latest,
			String bSetPath,
			String hashedPath, String hashedName,
			String existAfter,
			File targetBackupFile,
			byte fileSystemObjectType, String fileSystemObjectTargetPath,
			String fileSystemObjectTargetCanonicalPath,
			byte fileSystemObjectTargetType, String canonicalPath,
			String nextByJob) {
		// The parsing setters run here, so a bad job string in backupJob, inBackupJob,
		// fullBackupJob or nextByJob throws RuntimeException from encodeBackupJob. An unknown type
		// string leaves type at its default 0.
		this.fileSystem = fileSystem;
		// Assign checksum
		setType(type);
		setBackupJob(backupJob);
		this.fullPath = clientPath;
		setLastModified(lastModified);
		this.checkSum = checkSum;
		setCrypto(cryptoCode);
		this.completed = completed;
		this.fileSize = fileSize;
		this.originalFileSize = originalFileSize;
		setInBackupJob(inBackupJob);
		this.numOfDeltaMade = numOfDeltaMade;
		this.deltaBlockSize = deltaBlockSize;
		setFullBackupJob(fullBackupJob);
		// Then directly assigned the type into the ORGTYPE
		setOriginalType(getType());
		// A mail record is built only when a non-empty mail id is given; otherwise the other five
		// mail values are dropped.
		if (mailId != null && !"".equals(mailId)) {
			exMailInfo = new PathRecord(mailId, mailFrom, mailTo, mailSubject, mailReceivedDate,
					mailSentDate);
		} else {
			exMailInfo = null;
		}
		this.filePermission = filePermission;
		setExtType(extType);
		// An empty or unparsable size string stores -1, which getActualOrgFileSize reports as "0".
		setActualOrgFileSize(actualOrgFileSize);
		this.encryptKey = encryptKey;
		this.lastBFSFileCheck = lastBFSFileCheck;
		this.lastIntegrityCheck = lastIntegrityCheck;
		this.backupStartTime = backupStartTime;
		this.cdp = cdp;
		this.lastCrcCheck = lastCrcCheck;
		this.displayName = displayName;

		setFullType(fullType);
		setFullBackupFileSize(fullBackupFileSize);
		setInIndex(inIdex);
		setLogicallyDeleted(logicallyDeleted);
		setLastRPSCrcCheck(lastRPSCrcCheck);
		setLatest(latest);
		setBSetPath(bSetPath);
		setHashedPath(hashedPath);
		setHashedName(hashedName);
		setExistAfter(existAfter);
		setTargetBackupFile(targetBackupFile);
		setFileSystemObjectType(fileSystemObjectType);
		setFileSystemObjectTargetPath(fileSystemObjectTargetPath);
		setFileSystemObjectTargetCanonicalPath(fileSystemObjectTargetCanonicalPath);
		setFileSystemObjectTargetType(fileSystemObjectTargetType);
		setCanonicalPath(canonicalPath);
		setNextByJob(nextByJob);
	}

	/**
	 * Returns a cutoff 180 to 243 days before now, in milliseconds: 180 fixed days plus 0 to 63
	 * days taken from the low six bits of a random int. With a margin of 10, 190 * 86400000 =
	 * 16,416,000,000 ms are subtracted. doBFSFileChecked and doIntegrityCheck compare stored check
	 * times against such a cutoff.
	 */
	public static long getRandomCheckTime() {
		int daysToReduce = 6 * 30; // 6 months
		daysToReduce += (random.nextInt() & 63); // margin within 2 months
		return System.currentTimeMillis() - (86400000L * daysToReduce);
	}

	/**
	 * Returns a plain count from 180 to 243, built the same way as getRandomCheckTime; no clock is
	 * read.
	 */
	public static int getRandomCheckCrcTime() {
		int secondsToReduce = 6 * 30; // 6 months
		secondsToReduce += (random.nextInt() & 63); // margin within 2 months
		return secondsToReduce;
	}

	/**
	 * Copies identity and location fields, then every attribute through copyAttributes; file and
	 * targetBackupFile are shared as references.
	 */
	public void copy(BackupFile bf) {
		this.file = bf.file;
		this.hashedName = bf.hashedName;
		this.hashedPath = bf.hashedPath;
		this.fullPath = bf.fullPath;
		this.type = bf.type;
		this.backupJob = bf.backupJob;
		this.inBackupJob = bf.inBackupJob;
		this.fullBackupJob = bf.fullBackupJob;
		// Directory repair: when both the job and inBackupJob decode as "Current" but hashedPath
		// starts with some other segment, inBackupJob is taken from that first segment. That
		// segment must be a job string encodeBackupJob accepts. The other separator is tried when
		// the platform one is absent, and a separator at index 0 is ignored.
		if (this.hashedPath != null && this.hashedPath.length() > 0 && isDir() && !this.hashedPath.startsWith(bf.getInBackupJob())
				&& (bf.getInBackupJob().equals("Current"))
				&& (bf.getBackupJob().equals("Current"))) {
			// we take care the dir change which make the inBackupJob is always
			// Current
			int sepIndex = hashedPath.indexOf(File.separator);
			if (sepIndex < 0) {
				if (File.separator.equals("\\")) {
					sepIndex = hashedPath.indexOf("/");
				} else {
					sepIndex = hashedPath.indexOf("\\");
				}
			}
			if (sepIndex > 0)
				setInBackupJob(hashedPath.substring(0, sepIndex));
		}
		this.target = bf.target;
		this.reverseLink = bf.reverseLink;
		this.targetBackupFile = bf.targetBackupFile;
		copyAttributes(bf);
	}

	/**
	 * Copies every attribute except type, jobs, client path, hashed names and link fields. chunks
	 * and backupBlockInfos become new lists that hold the same element objects. A
	 * setBackupBlockDelete flag change on a copy is therefore seen through the source's elements,
	 * while adding or removing entries is not. The mail record gets its own PathRecord built from
	 * the source's.
	 */
	public void copyAttributes(BackupFile bf) {
		this.bSetPath = bf.bSetPath;
		this.fileSystem = bf.fileSystem;
		this.exMailInfo = bf.exMailInfo == null ? null : new PathRecord(bf.exMailInfo);
		this.filePermission = bf.filePermission;
		this.lastModified = bf.lastModified;
		this.checkSum = bf.checkSum;
		this.originalFileSize = bf.originalFileSize;
		this.crypto = bf.crypto;
		this.fullCrypto = bf.fullCrypto;
		this.fullType = bf.fullType;
		this.fullBackupFileSize = bf.fullBackupFileSize;
		this.completed = bf.completed;
		this.inIndex = bf.inIndex;
		this.fileSize = bf.fileSize;
		this.numOfDeltaMade = bf.numOfDeltaMade;
		this.deltaBlockSize = bf.deltaBlockSize;
		this.actualOrgFileSize = bf.actualOrgFileSize;
		this.originalType = bf.originalType;
		this.extType = bf.extType;
		this.encryptKey = bf.encryptKey;
		this.lastBFSFileCheck = bf.lastBFSFileCheck;
		this.lastIntegrityCheck = bf.lastIntegrityCheck;
		this.backupStartTime = bf.backupStartTime;
		this.filePermission = bf.filePermission;
		this.cdp = bf.cdp;
		this.lastCrcCheck = bf.lastCrcCheck;
		this.logicallyDeleted = bf.logicallyDeleted;
		this.lastRPSCrcCheck = bf.lastRPSCrcCheck;
		this.latest = bf.latest;
		this.existAfter = bf.existAfter;
		this.fileSystemObjectType = bf.fileSystemObjectType;
		this.fileSystemObjectTargetPath = bf.fileSystemObjectTargetPath;
		this.fileSystemObjectTargetType = bf.fileSystemObjectTargetType;
		this.fileSystemObjectTargetCanonicalPath = bf.fileSystemObjectTargetCanonicalPath;
		this.canonicalPath = bf.canonicalPath;
		this.nextByJob = bf.nextByJob;
		this.displayName = bf.displayName;

		this.chunks = new ArrayList <TimestampedCounter>(bf.chunks);
		this.blockSeq = bf.blockSeq;
		this.blockStart = bf.blockStart;
		this.blockLength = bf.blockLength;
		this.deletedSharedBlocks = bf.deletedSharedBlocks;
		this.backupBlockInfos = new ArrayList <FlaggedCount>(bf.backupBlockInfos);
	}

	/*************************** Start of methods for bdb.IValue implementation ********************/

	@Override
	public int write(BlockWriter out) throws BdbException {
		// Binary layout, read back by parseBytes in the same order. The leading short is the
		// record version that parseBytes uses to decide which tail sections exist, so a new field
		// goes at the end and needs a matching version threshold in the reader. The literal "400"
		// is written where the client version goes, and the reader skips it.
		try {
			out.writeShort((short) 10010);
			out.writeByte(type);
			out.writeLong(backupJob);
			out.writeString(fullPath);
			out.writeLong(lastModified);
			out.writeLong(checkSum);
			out.writeLong(crypto);
			out.writeBoolean(completed);
			out.writeString("400");
			out.writeString(hashedName);
			out.writeLong(fileSize);
			out.writeLong(originalFileSize);
			out.writeInt(numOfDeltaMade);
			out.writeInt(deltaBlockSize);
			// Second copy of fileSize; parseBytes reads into this.fileSize at both slots, so the
			// two writes must stay paired to keep later offsets aligned.
			out.writeLong(this.fileSize);
			out.writeLong(fullBackupJob);
			// Mail fields go out in PathRecord order name, path, key, url, source, note, which
			// hold id, from, to, subject, received date and sent date. Six empty strings are
			// written when there is no mail record.
			out.writeString(exMailInfo == null ? "" : exMailInfo.name);
			out.writeString(exMailInfo == null ? "" : exMailInfo.path);
			out.writeString(exMailInfo == null ? "" : exMailInfo.key);
			out.writeString(exMailInfo == null ? "" : exMailInfo.url);
			out.writeString(exMailInfo == null ? "" : exMailInfo.source);
			out.writeString(exMailInfo == null ? "" : exMailInfo.note);
			out.writeString(filePermission);
			out.writeString(extType);
			out.writeLong(actualOrgFileSize);
			out.writeString(encryptKey);
			out.writeLong(lastBFSFileCheck);
			out.writeLong(lastIntegrityCheck);
			out.writeLong(backupStartTime);
			out.writeLong(inBackupJob);
			out.writeString(hashedPath);
			out.writeBoolean(cdp);
			out.writeLong(lastCrcCheck);
			out.writeBoolean(logicallyDeleted);
			// Targets of link and link-checksum entries are normalized before writing; other types
			// write the stored text.
			String link = this.target;
			if (isLinkFile() || isLinkChecksumFile())
				link = Link.normalizeLink(this.target);
			out.writeString(link);
			out.writeString(getReverseLink());
			out.writeString(getExistAfter());

			// The type bytes are widened to shorts here; parseBytes narrows them back with a byte
			// cast.
			out.writeShort((short) fileSystemObjectType);
			out.writeString(fileSystemObjectTargetPath);
			out.writeShort((short) fileSystemObjectTargetType);
			out.writeString(fileSystemObjectTargetCanonicalPath);

			out.writeString(canonicalPath);
			out.writeLong(nextByJob);
			out.writeString(displayName);

			// Count-prefixed list of (timestamp, count) pairs, 12 bytes each; it is read back only
			// when the version is at least 10000.
			int sz = chunks.size();
			out.writeInt(sz);
			for (TimestampedCounter tc : chunks) {
				out.writeLong(tc.timestamp);
				out.writeInt(tc.count);
			}

			out.writeInt(blockSeq);
			out.writeInt(blockStart);
			out.writeInt(blockLength);
			out.writeInt(deletedSharedBlocks);

			// Count-prefixed list of (flag, count) pairs; the reader advances one byte per flag
			// and four per count, and reads the list only when the version is at least 10010.
			sz = backupBlockInfos.size();
			out.writeInt(sz);
			for (FlaggedCount tc : backupBlockInfos) {
				out.writeBoolean(tc.isFlag());
				out.writeInt(tc.getCount());
			}

			// Returns whatever BlockWriter.finish reports; a BfsException from the writer is
			// wrapped as BdbException.
			return out.finish();
		} catch (BfsException e) {
			throw new BdbException(
					"[BackupFile.write] Unexpected BfsException", e);
		}
	}

	@Override
	public int parseBytes(byte[] buffer, int offset, int length) {
		try {
			// One buffer is reused for every string read, and each value is taken with toString
			// right after its read.
			StringBuffer buf = new StringBuffer(1024);
			int iIdx = offset;

			try {
				short version = NumberUtil.readShort(buffer, iIdx, true);
				iIdx = iIdx + 2;

				type = buffer[iIdx++];
				backupJob = NumberUtil.readLong(buffer, iIdx, true);
				iIdx = iIdx + 8;

				iIdx = StringUtil.readString(buffer, iIdx, true, "UTF8", buf);
				this.fullPath = buf.toString();

				lastModified = NumberUtil.readLong(buffer, iIdx, true);
				iIdx = iIdx + 8;

				checkSum = NumberUtil.readLong(buffer, iIdx, true);
				iIdx = iIdx + 8;

				crypto = NumberUtil.readLong(buffer, iIdx, true);
				iIdx = iIdx + 8;

				completed = NumberUtil.readBoolean(buffer, iIdx++);

				// skip the client version value from the stream
				iIdx = StringUtil.readString(buffer, iIdx, true, "UTF8", buf);

				iIdx = StringUtil.readString(buffer, iIdx, true, "UTF8", buf);
				hashedName = buf.toString();

				fileSize = NumberUtil.readLong(buffer, iIdx, true);
				iIdx += 8;

				originalFileSize = NumberUtil.readLong(buffer, iIdx, true);
				iIdx += 8;

				numOfDeltaMade = NumberUtil.readInt(buffer, iIdx, true);
				iIdx += 4;

				deltaBlockSize = NumberUtil.readInt(buffer, iIdx, true);
				iIdx += 4;

				// Second fileSize slot; it overwrites the value read above.
				this.fileSize = NumberUtil.readLong(buffer, iIdx, true);
				iIdx = iIdx + 8;

				fullBackupJob = NumberUtil.readLong(buffer, iIdx, true);
				iIdx = iIdx + 8;
				// originalType always follows the type just read, here and again after the fixed
				// fields.
				setOriginalType(getType());

				// mail information
				iIdx = StringUtil.readString(buffer, iIdx, true, "UTF8", buf);
				String exMailId = buf.toString();

				iIdx = StringUtil.readString(buffer, iIdx, true, "UTF8", buf);
				String exMailFrom = buf.toString();
				iIdx = StringUtil.readString(buffer, iIdx, true, "UTF8", buf);
				String exMailTo = buf.toString();
				// read subject
				iIdx = StringUtil.readString(buffer, iIdx, true, "UTF8", buf);
				String exMailSubject = buf.toString();
				// read msg_recieved_date
				iIdx = StringUtil.readString(buffer, iIdx, true, "UTF8", buf);
				String msgRecievedDate = buf.toString();
				// read msg_sent_date
				iIdx = StringUtil.readString(buffer, iIdx, true, "UTF8", buf);
				String msgSentDate = buf.toString();
				// An empty mail id discards the other five mail strings that were just read.
				if (exMailId == null || "".equals(exMailId))
					this.exMailInfo = null;
				else
					this.exMailInfo = new PathRecord(exMailId, exMailFrom, exMailTo,
							exMailSubject, msgRecievedDate, msgSentDate);

				iIdx = StringUtil.readString(buffer, iIdx, true, "UTF8", buf);
				this.setFilePermission(buf.toString());

				iIdx = StringUtil.readString(buffer, iIdx, true, "UTF8", buf);
				extType = buf.toString();

				actualOrgFileSize = NumberUtil.readLong(buffer, iIdx, true);
				iIdx = iIdx + 8;

				iIdx = StringUtil.readString(buffer, iIdx, true, "UTF8", buf);
				encryptKey = buf.toString();

				lastBFSFileCheck = NumberUtil.readLong(buffer, iIdx, true);
				iIdx = iIdx + 8;

				lastIntegrityCheck = NumberUtil.readLong(buffer, iIdx, true);
				iIdx = iIdx + 8;

				backupStartTime = NumberUtil.readLong(buffer, iIdx, true);
				iIdx = iIdx + 8;

				inBackupJob = NumberUtil.readLong(buffer, iIdx, true);
				iIdx = iIdx + 8;

				iIdx = StringUtil.readString(buffer, iIdx, true, "UTF8", buf);
				hashedPath = buf.toString();

				// Stored hashed paths may use either separator; both forms are rewritten to the
				// platform one so getFile and the prefix checks below work.
				if (hashedPath != null)
					hashedPath = (File.separator.equals("\\")) ? StringUtil.replace(
							hashedPath, "/", "\\") : StringUtil.replace(hashedPath,
							"\\", "/");

				cdp = NumberUtil.readBoolean(buffer, iIdx++);
				lastCrcCheck = NumberUtil.readLong(buffer, iIdx, true);
				iIdx += 8;

				logicallyDeleted = NumberUtil.readBoolean(buffer, iIdx++);

				setOriginalType(getType());

				// Start times of 14 or more digits (at least 10^13) or below zero are reset to 0.
				if (backupStartTime >= 10000000000000L || backupStartTime < 0)
					backupStartTime = 0;

				// Same directory repair as in copy: a directory whose job and inBackupJob both
				// decode as "Current" takes inBackupJob from the first segment of a hashedPath
				// that does not start with it.
				if (hashedPath != null && hashedPath.length() > 0 && isDir()
						&& !hashedPath.startsWith(getInBackupJob())
						&& (getInBackupJob().equals("Current"))
						&& (getBackupJob().equals("Current"))) {
					// we take care the dir change which make the inBackupJob is
					// always Current
					int sepIndex = hashedPath.indexOf(File.separator);
					if (sepIndex < 0) {
						if (File.separator.equals("\\")) {
							sepIndex = hashedPath.indexOf("/");
						} else {
							sepIndex = hashedPath.indexOf("\\");
						}
					}
					if (sepIndex > 0)
						setInBackupJob(hashedPath.substring(0, sepIndex));
				}

				// Link target, reverse links and existAfter exist from version 5540. setTarget
				// validates link targets against the type read earlier, so the type must be
				// decoded first, and a bad target ends up as BdbException.
				if (version >= 5540) {
					iIdx = StringUtil.readString(buffer, iIdx, true, "UTF8", buf);
					this.setTarget(buf.toString());

					iIdx = StringUtil.readString(buffer, iIdx, true, "UTF8", buf);
					this.setReverseLink(buf.toString());

					iIdx = StringUtil.readString(buffer, iIdx, true, "UTF8", buf);
					this.setExistAfter(buf.toString());
				}

				// A directory gets its own type as file-system-object type; a record of version
				// 6001 or later then overwrites it with the stored value.
				if (isDir()) {
					this.fileSystemObjectType = type;
				}

				if (version >= 6001) {
					this.fileSystemObjectType = (byte)NumberUtil.readShort(buffer,
							iIdx, true);
					iIdx = iIdx + 2;

					iIdx = StringUtil.readString(buffer, iIdx, true, "UTF8", buf);
					this.setFileSystemObjectTargetPath(buf.toString());

					this.fileSystemObjectTargetType = (byte)NumberUtil.readShort(buffer,
							iIdx, true);
					iIdx = iIdx + 2;

					// A failed canonical-path read clears the field and leaves iIdx where that
					// read began.
					try {
						iIdx = StringUtil.readString(buffer, iIdx, true, "UTF8", buf);
						this.setFileSystemObjectTargetCanonicalPath(buf.toString());
					} catch (Exception ex) {
						this.setFileSystemObjectTargetCanonicalPath("");
					}

				}

				if (version >= 6002) {
					iIdx = StringUtil.readString(buffer, iIdx, true, "UTF8", buf);
					this.setCanonicalPath(buf.toString());
				}

				if (version >= 6210) {
					nextByJob = NumberUtil.readLong(buffer, iIdx, true);
					iIdx = iIdx + 8;
				}

				if (version >= 6801) {
					iIdx = StringUtil.readString(buffer, iIdx, true, "UTF8", buf);
					displayName = buf.toString();
				}

				// A count of zero or less keeps the existing chunks list.
				if (version >= 10000) {
					int sz = NumberUtil.readInt(buffer, iIdx, true);
					iIdx += 4;
					if (sz > 0) {
						chunks = new ArrayList <TimestampedCounter>(sz);
						for (int i = 0; i < sz; i++) {
							long timestamp = NumberUtil.readLong(buffer, iIdx, true);
							iIdx += 8;
							int count = NumberUtil.readInt(buffer, iIdx, true);
							iIdx += 4;
							TimestampedCounter tc = new TimestampedCounter(
									timestamp, count);
							chunks.add(tc);
						}
					}
				}

				if (version >= 10010) {
					blockSeq = NumberUtil.readInt(buffer, iIdx, true);
					iIdx += 4;
					blockStart = NumberUtil.readInt(buffer, iIdx, true);
					iIdx += 4;
					blockLength = NumberUtil.readInt(buffer, iIdx, true);
					iIdx += 4;
					deletedSharedBlocks = NumberUtil.readInt(buffer, iIdx, true);
					iIdx += 4;

					int sz = NumberUtil.readInt(buffer, iIdx, true);
					iIdx += 4;
					if (sz > 0) {
						backupBlockInfos = new ArrayList <FlaggedCount>(sz);
						for (int i = 0; i < sz; i++) {
							boolean flag = NumberUtil.readBoolean(buffer, iIdx);
							iIdx++;
							int count = NumberUtil.readInt(buffer, iIdx, true);
							iIdx += 4;
							FlaggedCount tc = new FlaggedCount(flag, count);
							backupBlockInfos.add(tc);
						}
					}
				}

				// The bound is checked once, after all fields are decoded.
				if (iIdx > length + offset) {
					throw new BdbException("[BackupFile.parse] iIdx=" + iIdx
							+ " > iLength+iOffset=" + (length + offset));
				}
				return iIdx;
			} catch (Exception e) {
				throw new BdbException("[BackupFile.parse] Error='"
						+ e.getMessage() + "'", e);
			}
		} catch (Throwable t) {
			// sneakyThrow rethrows the BdbException unchanged, which lets it leave a method whose
			// signature declares no checked exception.
			throw sneakyThrow(t);
		}
	}

	@Override
	public Object copy() {
		// A new BackupFile built through the copy constructor.
		return new BackupFile(this);
	}

	/*************************** End of methods for bdb.IValue implementation *********************/

	public final String getFullBackupJob() {
		// -1, as set by loadHeader when FBJ is absent, decodes as "-1".
		return decodeBackupJob(fullBackupJob);
	}

	public final void setFullBackupJob(String backupJob) {
		fullBackupJob = encodeBackupJob(backupJob);
	}

	public final String getInBackupJob() {
		return decodeBackupJob(inBackupJob);
	}

	/**
	 * Raw encoded form: 0 means "Current", and negative values are the other sentinels.
	 */
	public final long getLongInBackupJob() {
		return inBackupJob;
	}

	public final void setInBackupJob(String backupJob) {
		inBackupJob = encodeBackupJob(backupJob);
	}

	public String getParent() {
		return getParent(fullPath);
	}

	public static final String getParent(String clientPath) {
		return FileUtil.getParentPath(clientPath);
	}

	/**
	 * Name part of the client path; comparerPathDescBackupjob sorts on it.
	 */
	public final String getName() {
		return FileUtil.getFileName(fullPath);
	}

	/**
	 * @param backupType
	 *            name of the backup type.
	 * @return String object of the corresponding separator; for other backup
	 *         types the separator used in the full path.
	 */
	public final String getFileSeparator(String backupType) {
		// The four named application backup types always use a backslash; any other type uses the
		// separator FileUtil finds in fullPath.
		if (backupType.equals("Microsoft Exchange Server")) {
			return "\\";
		} else if (backupType.equals("Microsoft SQL Server")) {
			return "\\";
		} else if (backupType.equals("Microsoft Exchange Mail")) {
			return "\\";
		} else if (backupType.equals("MySQL")) {
			return "\\";
		}
		return new Character(FileUtil.getSeparator(fullPath)).toString();
	}

	/** Does not take header into account. i.e. Data Size = File Size - Header Size */
	public long getDataSize() {
		// Subtracts the fixed 1536-byte header, which equals the default fileSize of 8 * 192, so a
		// default entry has 0 data bytes.
		return fileSize - 1536;
	}

	/** Returns the file size, this takes header size into account */
	public long getFileSize() {
		return fileSize;
	}

	/**
	 * Returns an estimate (with accuracy roughly to the nearest multiple of 256) of the size of the checksum files that were created on the previous full backup and the delta backups up to this backup (if this is a delta backup).
	 *
	 * @return an estimate of the size of the checksum files.
	 */
	public long getGuessChecksumSize() {
		// fileSize / 256, rounded down: 1536 gives 6 and 1,048,576 gives 4096.
		return getFileSize() >> 8;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * Indicate whether the corresponding delta file has been deleted.
	 *
	 * @return true if deleted.
	 */
	public boolean isDeltaDeleted() {
		// True only for delta files or links to deltas whose nextByJob names a real job; the
		// sentinels "-1", "Dummy", "Current" and "ALL" all mean not deleted.
		if ((!isDeltaFile() && !isLink2Delta())
				|| "-1".equals(getNextByJob())
				|| "Dummy".equals(getNextByJob())
				|| "Current".equals(getNextByJob())
				|| "ALL".equals(getNextByJob()))
			return false;
		return true;
	}

	public String getLastModified() {
		// -1 marks a value set from an empty or unparsable string, and it is reported as "0".
		if (lastModified == -1)
			return "0";
		return Long.toString(lastModified);
	}

	public long getLongLastModified() {
		// Same -1 to 0 mapping as getLastModified, in long form.
		if (lastModified == -1)
			return Long.parseLong("0");

		return lastModified;
	}

	public void setLastModified(String lastModified) {
		// Empty or non-numeric input stores -1 rather than throwing; null ends as -1 too, because
		// parseLong throws NumberFormatException for it.
		if ("".equals(lastModified))
			this.lastModified = -1;
		else {
			try {
				this.lastModified = Long.parseLong(lastModified);
			} catch (NumberFormatException e) {
				this.lastModified = -1;
			}
		}
	}

	public long getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(long checkSum) {
		this.checkSum = checkSum;
	}

	public long getOriginalFileSize() {
		return originalFileSize;
	}

	public void setOriginalFileSize(long originalFileSize) {
		this.originalFileSize = originalFileSize;
	}

	public void setType(String type) {
		// Linear lookup in fileTypes. An unknown name leaves the current code unchanged; for
		// example "ATT" keeps whatever type was already there.
		for (byte i = 0; i < fileTypes.length; i++) {
			if (fileTypes[i].equals(type)) {
				this.type = i;
				return;
			}
		}
	}

	/**
	 * Static lookup that returns 0, the "T" code, for unknown names.
	 */
	public static byte getTypeCode(String type) {
		for (byte i = 0; i < fileTypes.length; i++) {
			if (fileTypes[i].equals(type)) {
				return i;
			}
		}
		return 0;
	}

	public final String getType() {
		return getType(type);
	}

	public final byte getTypeCode() {
		return type;
	}

	/**
	 * Throws RuntimeException for codes outside 0 to 12.
	 */
	public static final String getType(byte type) {
		if ((type >= 0) && (type < fileTypes.length))
			return fileTypes[type];
		throw new RuntimeException("[BackupFile.getType] Incorrect backup file type Type='"
				+ type + "'");
	}

	/**
	 * It means this is matched to the physical file in the file system.
	 *
	 * @return true if this is not a directory entry.
	 */
	public boolean isFile() {
		// Every non-zero code counts as a file, including links and temporary forms.
		return (type != 0);
	}

	public boolean isFullBackupFile() {
		return (2 == type);
	}

	public boolean isChecksumPairFile() {
		return ((1 == type) || (3 == type));
	}

	public boolean isFullChecksumFile() {
		return (1 == type);
	}

	public boolean isDeltaChecksumFile() {
		return (3 == type);
	}

	/**
	 * True for codes 3 ("CD") and 5 ("I").
	 */
	public boolean isPost50DeltaChecksumFile() {
		return ((3 == type) || (5 == type));
	}

	public boolean isDeltaFile() {
		return ((4 == type) || (5 == type));
	}

	public boolean isDiffDeltaFile() {
		return (4 == type);
	}

	public boolean isIncDeltaFile() {
		return (5 == type);
	}

	public boolean isDir() {
		// Code 0 is "T" in fileTypes.
		return (type == 0) ? true : false;
	}

	public boolean isDeleted() {
		// Entries whose inBackupJob is not "Current" count as deleted, except directories whose
		// hashedPath begins with "Current".
		if (!"Current".equals(getInBackupJob())) {
			if (!isDir())
				return true;
			if (getHashedPath() != null
					&& getHashedPath().startsWith("Current")) {
				return false;
			}
			return true;
		} else
			return false;
	}

	public String getBackupJob() {
		return decodeBackupJob(backupJob);
	}

	public void setBackupJob(String backupJob) {
		// Throws RuntimeException for non-numeric strings or values below the smallest accepted
		// job; see encodeBackupJob.
		this.backupJob = encodeBackupJob(backupJob);
	}

	public long getLongBackupJob() {
		return backupJob;
	}

	/**
	 * Stores the raw encoded value without any check.
	 */
	public void setLongBackupJob(long longBackupJob) {
		this.backupJob = longBackupJob;
	}

	public long getLongFullBackupJob() {
		return this.fullBackupJob;
	}

	public void setLongFullBackupJob(long fullBackupJob) {
		this.fullBackupJob = fullBackupJob;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String clientPath) {
		this.fullPath = clientPath;
	}

	public String getCrypto() {
		// -1, from an empty or unparsable code, is reported as "0".
		if (crypto == -1)
			return "0";
		return Long.toString(crypto);
	}

	public void setCrypto(String cryptoCode) {
		// Same parsing rule as setLastModified: empty, null or non-numeric input stores -1.
		if ("".equals(cryptoCode))
			this.crypto = -1;
		else {
			try {
				this.crypto = Long.parseLong(cryptoCode);
			} catch (NumberFormatException e) {
				this.crypto = -1;
			}
		}
	}

	public String getFullCrypto() {
		if (fullCrypto == -1)
			return "0";
		return Long.toString(fullCrypto);
	}

	/**
	 * Same parsing rule as setCrypto.
	 */
	public void setFullCrypto(String fullCryptoCode) {
		if ("".equals(fullCryptoCode))
			this.fullCrypto = -1;
		else {
			try {
				this.fullCrypto = Long.parseLong(fullCryptoCode);
			} catch (NumberFormatException e) {
				this.fullCrypto = -1;
			}
		}
	}

	public String getFullType() {
		return fullType;
	}

	public void setFullType(String fullType) {
		this.fullType = fullType;
	}

	public long getFullBackupFileSize() {
		return fullBackupFileSize;
	}

	public void setFullBackupFileSize(long fullBackupFileSize) {
		this.fullBackupFileSize = fullBackupFileSize;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public long getLastBFSFileCheck() {
		return lastBFSFileCheck;
	}

	public void setLastBFSFileCheck(long lastBFSFileCheck) {
		this.lastBFSFileCheck = lastBFSFileCheck;
	}

	public boolean doBFSFileChecked(long randomCheckTime) {
		// True when the last check is older than the cutoff, for example one from
		// getRandomCheckTime; an unset value of 0 is older than any positive cutoff.
		if (lastBFSFileCheck < randomCheckTime)
			return true;
		else
			return false;
	}

	public long getLastIntegrityCheck() {
		return lastIntegrityCheck;
	}

	public void setLastIntegrityCheck(long lastIntegrityCheck) {
		this.lastIntegrityCheck = lastIntegrityCheck;
	}

	/**
	 * Same test as doBFSFileChecked, against the last integrity check.
	 */
	public boolean doIntegrityCheck(long randomCheckTime) {
		if (lastIntegrityCheck < randomCheckTime)
			return true;
		else
			return false;
	}

	public String getClientVersion() {
		// Always the literal "400"; the static clientVersion set by setClientVersion or loadHeader
		// is not read here.
		return "400";
	}

	public void setClientVersion(String clientVersion) {
		// Sets the static field, so the value applies to every instance and to every later
		// writeHeader.
		BackupFile.clientVersion = clientVersion;
	}

	public File getExtFile(File f) {
		// Sidecar path: "x.del" maps to "x.del.att", while a temporary "x.del.tmp" maps to
		// "x.del.att.tmp" so that the .tmp suffix stays last.
		String attName = f.getAbsolutePath() + ".att";
		if (f.getAbsolutePath().endsWith(".tmp")) {
			// tmp file is given .att.tmp instead of .tmp.att
			attName = f.getAbsolutePath().substring(0,
					f.getAbsolutePath().lastIndexOf(".tmp"))
					+ ".att" + ".tmp";
		}
		return new File(attName);
	}

	/**
	 * CRC32 of the UTF-8 bytes of the client path, a value from 0 to 2^32 - 1; null or empty input
	 * gives -1.
	 */
	private static long computeCrc(String clientPath) {
		if (clientPath != null && !"".equals(clientPath)) {
			try {
				CRC32 crc32 = new CRC32();
				crc32.update(clientPath.getBytes("UTF8"));
				return crc32.getValue();
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("[BackupFile.getHashed]", e);
			}
		} else
			return -1;
	}

	/**
	 * Fills this object from the sidecar header of its data file, and returns without reading when
	 * no file resolves. A missing key mostly gives -1, "" or false. Malformed DNO, DBZ, LAST_CRC,
	 * LAST_RPS_CRC or either file-system-object type value throws NumberFormatException out of
	 * this method.
	 */
	public void loadHeader() throws IOException {
		if (getFile() == null)
			return;
		File f = file;
		File extFile = getExtFile(f);
		FileHeader attFile = new FileHeader(file, extFile, 1536, fileSystem);
		attFile.readHeader();

		String val = attFile.getString("TYPE");
		setType(val);
		val = attFile.getString("FULLPATH");
		fullPath = val;
		val = attFile.getString("JOB");
		// JOB goes straight through encodeBackupJob: an absent key gives -1 and a malformed one
		// throws RuntimeException.
		backupJob = encodeBackupJob(val);
		val = attFile.getString("LAST");
		setLastModified(val);
		val = attFile.getString("CHKSUM");
		try {
			checkSum = (val == null || "".equals(val)) ? -1 : Long
					.parseLong(val);
		} catch (NumberFormatException e) {
			checkSum = -1;
		}

		val = attFile.getString("CRYPTO");
		setCrypto(val);
		val = attFile.getString("COMPLETE");
		completed = ("T".equals(val)) ? true : false;
		val = attFile.getString("CLIENT");
		// Overwrites the static clientVersion shared by all instances.
		clientVersion = val;
		val = attFile.getString("SIZE");
		try {
			fileSize = (val == null || "".equals(val)) ? -1 : Long
					.parseLong(val);
		} catch (NumberFormatException e) {
			fileSize = -1;
		}
		val = attFile.getString("OSIZE");
		try {
			originalFileSize = (val == null) ? -1 : Long.parseLong(val);

		} catch (NumberFormatException e) {
			originalFileSize = -1;
		}
		val = attFile.getString("DNO");
		numOfDeltaMade = (val == null || "".equals(val)) ? -1 : Integer
				.parseInt(val);

		val = attFile.getString("DBZ");
		deltaBlockSize = (val == null || "".equals(val)) ? -1 : Integer
				.parseInt(val);

		val = attFile.getString("FBJ");
		if (val == null) {
			fullBackupJob = -1;
		} else
			setFullBackupJob(val);

		val = attFile.getString("ORGTYPE");
		String orgType = val;
		// missingChecksum marks a header whose ORGTYPE does not fit the data; the type is then
		// rebuilt from the file name near the end of this method.
		boolean missingChecksum = false;
		if (val == null) {
			originalType = -1;
		} else if (!"".equals(val)) {
			setOriginalType(val);
			// ORGTYPE "T" with a positive checksum triggers the rebuild, and so does a non-link
			// ORGTYPE on a .lda or .lch file. When TYPE is "ATT", the type is taken from ORGTYPE
			// instead. An empty ORGTYPE leaves originalType as it was.
			if ("T".equals(val) && getCheckSum() > 0)
				missingChecksum = true;
			// The cases where the entry is set without ORGTYPE, we won't affect
			// them
			else if (!"LD".equals(val) && !"LC".equals(val)
					&& (".lda".equals(this.getExtension()) || ".lch".equals(this.getExtension())))
				missingChecksum = true;
			else if ("ATT".equals(attFile.getString("TYPE")))
				this.setType(val);
		}
		val = attFile.getString("EMID");
		// The five other mail keys are read only when EMID is present.
		if (val == null)
			exMailInfo = null;
		else {
			String exMailFrom = attFile.getString("EMFROM");
			String exMailTo = attFile.getString("EMTO");
			String exMailSubject = attFile.getString("EMSUB");
			String msgRecievedDate = attFile.getString("MRDATE");
			String msgSentDate = attFile.getString("MSDATE");
			exMailInfo = new PathRecord(val, exMailFrom, exMailTo, exMailSubject,
					msgRecievedDate, msgSentDate);
		}

		val = attFile.getString("FPERMIT");
		if (val == null)
			filePermission = "";
		else
			filePermission = val;

		val = attFile.getString("ETYPE");
		if (val != null)
			setExtType(val);

		val = attFile.getString("AOSIZE");
		if (val == null)
			actualOrgFileSize = 0L;
		else
			setActualOrgFileSize(val);

		val = attFile.getString("ENCRYPT_KEY");
		if (val == null)
			encryptKey = "";
		else
			encryptKey = val;

		val = attFile.getString("CDP");
		cdp = ("T".equals(val)) ? true : false;

		val = attFile.getString("LAST_CRC");
		if (val == null) {
			// -1 when LAST_CRC is absent.
			this.lastCrcCheck = -1;
		} else
			setLastCrcCheck(Long.parseLong(val));

		val = attFile.getString("LAST_RPS_CRC");
		if (val == null) {
			lastRPSCrcCheck = -1;
		} else
			setLastRPSCrcCheck(Long.parseLong(val));

		val = attFile.getString("TARGET");
		if (val == null)
			setTarget("");
		else
			setTarget(val);

		val = attFile.getString("REVERSE_LINK");
		if (val == null)
			setReverseLink("");
		else
			setReverseLink(val);

		val = attFile.getString("EXIST_AFTER");
		if (val == null)
			setExistAfter("");
		else
			setExistAfter(val);

		val = attFile.getString("FILE_SYSTEM_OBJECT_TYPE");
		if (val == null) {
			// if the backup source is old version, just set as -1
			setFileSystemObjectType((byte)-1);
		} else
			setFileSystemObjectType(Byte.parseByte(val));

		val = attFile.getString("FILE_SYSTEM_OBJECT_TARGET_PATH");
		if (val == null)
			setFileSystemObjectTargetPath("");
		else
			setFileSystemObjectTargetPath(val);

		val = attFile.getString("FILE_SYSTEM_OBJECT_TARGET_TYPE");
		if (val == null) {
			setFileSystemObjectTargetType((byte)-1);
		} else
			setFileSystemObjectTargetType(Byte.parseByte(val));

		val = attFile.getString("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH");
		if (val == null)
			setFileSystemObjectTargetCanonicalPath("");
		else
			setFileSystemObjectTargetCanonicalPath(val);

		val = attFile.getString("NEXT_BY_JOB");
		if (val == null)
			nextByJob = -1;
		else
			setNextByJob(val);

		val = attFile.getString("EDN");
		// A missing EDN becomes "" through setDisplayName.
		setDisplayName(val);
		// Rebuilds the type from the file extension. .lch gives LC, .lda gives LD, .del gives I,
		// and .chk gives CD when a sibling .del with the same stem exists, C otherwise. For .tmp
		// the extension before it decides: none gives FT, .del gives IT, and .chk gives CDT or CT
		// by the same sibling test. For example, "a.b.chk" beside "a.b.del" becomes CD.
		if (missingChecksum) {
			BackupFile bfFile = this;
			String fileName = getFile().getName();
			String attributeType = "T";
			int cIndex = -1;
			if ((cIndex = fileName.lastIndexOf('.')) > 0) {
				String c = fileName.substring(cIndex);
				if (".lch".equals(c))
					attributeType = "LC";
				else if (".lda".equals(c))
					attributeType = "LD";
				else if (".chk".equals(c)) {
					File pairFile = new File(bfFile.getFile().getParentFile(), fileName.substring(0,
							cIndex) + ".del");
					if (pairFile.exists())
						attributeType = "CD";
					else
						attributeType = "C";
				} else if (".del".equals(c))
					attributeType = "I";
				else if (".tmp".equals(c)) {
					String tmp = fileName.substring(0, cIndex);
					int tmpIndex = tmp.lastIndexOf(".");
					if (tmpIndex == -1)
						attributeType = "FT";
					else {
						String tmpExt = tmp.substring(tmpIndex);
						if (".del".equals(tmpExt))
							attributeType = "IT";
						else if (".chk".equals(tmpExt)) {
							File pairFile = new File(bfFile.getFile().getParentFile(),
									fileName.substring(0, tmpIndex) + ".del");
							if (pairFile.exists())
								attributeType = "CDT";
							else
								attributeType = "CT";
						}
					}
				}
			} else if (bfFile.isCompleted() && bfFile.getOriginalFileSize() <= 0
					&& bfFile.getCheckSum() <= 0) {
				// For names without an extension, a completed entry with no size and no checksum
				// stays "T" unless it is a file-system object with a non-directory target; every
				// other case becomes "F".
				if (bfFile.isFileSystemObject()
						&& bfFile.getFileSystemObjectTargetType() != 0)
					attributeType = "F";
				else if ("T".equals(bfFile.getOriginalTypeName())
						&& bfFile.getCheckSum() > 0)
					attributeType = "F";
			} else
				attributeType = "F";
			// The current type and the original type both take the rebuilt value.
			bfFile.setType(attributeType);
			bfFile.setOriginalType(attributeType);
		}

		// A completed "F" entry becomes type "T" when it has no checksum, zero original size, no
		// link target, and a full job equal to its own job.
		if ("F".equals(orgType) && getCheckSum() == -1 && getOriginalFileSize() == 0
				&& "".equals(getTarget()) && getFullBackupJob().equals(getBackupJob())
				&& isCompleted()) {
			setType("T");
			setOriginalType("T");
		}
	}

	/**
	 * This method is used to get the current backup file extension. ie ".txt"
	 */
	private String getExtension() {
		// Returns the text from the last dot of the data file name, or "" when there is no dot or
		// the only dot is the first character. getFile must resolve a file, or this throws
		// NullPointerException.
		String ext = "";
		String fileName = getFile().getName();
		int cIndex = -1;
		if ((cIndex = fileName.lastIndexOf('.')) > 0)
			ext = fileName.substring(cIndex);
		return ext;
	}

	public final int getNumOfDeltaMade() {
		return numOfDeltaMade;
	}

	public final void setNumOfDeltaMade(int numOfDeltaMade) {
		this.numOfDeltaMade = numOfDeltaMade;
	}

	public final int getDeltaBlockSize() {
		return deltaBlockSize;
	}

	public final void setDeltaBlockSize(int deltaBlockSize) {
		this.deltaBlockSize = deltaBlockSize;
	}

	public byte[] getEmptyHeader() {
		// A fresh header block of the fixed 1536-byte size.
		return FileHeader.newHeaderBlock(1536);
	}

	public void writeHeader() throws IOException {
		// Writes the header with doHeader true and no extra output.
		writeHeader(true);
	}

	public void writeHeader(DataOutput output) throws IOException {
		writeHeader(true, output);
	}

	public void writeHeader(boolean doHeader) throws IOException {
		writeHeader(doHeader, null);
	}

	/**
	 * Writes every field back under the keys loadHeader reads, so a key added here needs a
	 * matching read there. Returns silently when no file resolves. Reverse links are parsed and
	 * reformatted with the flag true before they are stored.
	 */
	public void writeHeader(boolean doHeader, DataOutput output)
			throws IOException {
		if (getFile() == null)
			return;
		File f = file;
		File extFile = getExtFile(f);
		FileHeader attFile = new FileHeader(f, extFile, 1536, fileSystem);
		attFile.set("FULLPATH", fullPath);
		attFile.set("TYPE", getType());
		attFile.set("COMPLETE", completed ? "T" : "F");

		attFile.set("JOB", getBackupJob());

		// Writes the static clientVersion, that is, whatever the last loadHeader or
		// setClientVersion left there.
		attFile.set("CLIENT", clientVersion);

		attFile.set("LAST", getLastModified());
		attFile.set("CHKSUM", Long.toString(checkSum));
		attFile.set("CRYPTO", getCrypto());

		attFile.set("SIZE", fileSize);
		attFile.set("OSIZE", originalFileSize);
		attFile.set("DNO", numOfDeltaMade);
		attFile.set("DBZ", deltaBlockSize);
		attFile.set("FBJ", decodeBackupJob(fullBackupJob));
		// An originalType of -1 writes "", which loadHeader reads back as present but empty,
		// leaving originalType untouched.
		attFile.set("ORGTYPE", getOriginalTypeName());
		if (exMailInfo == null) {
			attFile.set("EMID", "");
			attFile.set("EMFROM", "");
			attFile.set("EMTO", "");
			attFile.set("EMSUB", "");
			attFile.set("MRDATE", "");
			attFile.set("MSDATE", "");
		} else {
			attFile.set("EMID", exMailInfo.name);
			attFile.set("EMFROM", exMailInfo.path);
			attFile.set("EMTO", exMailInfo.key);
			attFile.set("EMSUB", exMailInfo.url);
			attFile.set("MRDATE", exMailInfo.source);
			attFile.set("MSDATE", exMailInfo.note);
		}
		attFile.set("FPERMIT", getFilePermission());
		attFile.set("ETYPE", getExtType());
		attFile.set("AOSIZE", getActualOrgFileSize());
		attFile.set("ENCRYPT_KEY", encryptKey);
		attFile.set("CDP", cdp ? "T" : "F");
		attFile.set("LAST_CRC", this.lastCrcCheck);
		attFile.set("LAST_RPS_CRC", this.lastRPSCrcCheck);
		String link = this.target;
		if (isLinkFile() || isLinkChecksumFile())
			link = Link.normalizeLink(this.target);
		attFile.set("TARGET", link);
		String rlStr = "";
		if (this.reverseLink != null && !"".equals(this.reverseLink)) {
			ArrayList <Link> reverseLinks = BackupSetActions.parseBackupFileEntries(this.reverseLink);
			rlStr = BackupSetActions.formatEntries(reverseLinks, true);
		}
		attFile.set("REVERSE_LINK", rlStr);
		attFile.set("EXIST_AFTER", this.existAfter);
		attFile.set("FILE_SYSTEM_OBJECT_TYPE",
				Byte.toString(this.fileSystemObjectType));
		attFile.set("FILE_SYSTEM_OBJECT_TARGET_TYPE",
				Byte.toString(this.fileSystemObjectTargetType));
		attFile.set("FILE_SYSTEM_OBJECT_TARGET_PATH",
				this.fileSystemObjectTargetPath);
		attFile.set("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH",
				this.fileSystemObjectTargetCanonicalPath);
		attFile.set("NEXT_BY_JOB", getNextByJob());
		attFile.set("EDN", displayName);
		// The logged file system is told about the header write before it happens. After a write
		// with doHeader false it records the data file's modification time, but only when logging
		// is on.
		if (fileSystem != null) {
			fileSystem.logPrewriteHeader(file.getPath(), doHeader);
		}
		attFile.writeHeader(doHeader, output);
		if (fileSystem != null && fileSystem.isLogging() && !doHeader) {
			fileSystem.setLastModified(file.getPath(), file.lastModified());
		}
	}

	/**
	 * Returns an inputstream which you can read off the backup file's data, Note that you need to properly close the inputstream after use.
	 */
	public InputStream getInputStream() throws IOException {
		return getInputStream(false, null);
	}

	/**
	 * Returns an inputstream which you can read off the backup file's data, Note that you need to properly close the inputstream after use.
	 *
	 * @param verify
	 *            *unused* should crc be checked
	 */
	public InputStream getInputStream(boolean verify) throws IOException {
		return getInputStream(verify, null);
	}

	/**
	 * Returns an inputstream which you can read off the backup file's data, Note that you need to properly close the inputstream after use.
	 *
	 * @param verify
	 *            *unused* should crc be checked
	 * @param encryptKey
	 * 					  encryption key
	 */
	public InputStream getInputStream(boolean verify, String encryptKey)
			throws IOException {
		InputStream is = null;
		// Resolves and caches the file from the stored path parts where possible.
		getFile();
		if (file == null) {
			throw new IOException(
					"[BackupFile.getInputStream] BackupFile object is null");
		}
		if (!isFile()) {
			throw new IOException(
					"[BackupFile.getInputStream] Error getting inputstream. This backup file is not a file.");
		}

		// The decrypting reader is used only when the crypto flags mark a checksummed file and a
		// key is supplied. Its first byte is read ahead and handed to RafReadStream together with
		// the file. Without a key, even a checksummed file is read as plain bytes after the
		// header.
		if (isEncryptedRaf() && encryptKey != null) {
			CryptoConfig cryptoConfig = new CryptoConfig();
			cryptoConfig.applyFlags(this.crypto + "");
			cryptoConfig.setKey(encryptKey);
			EncryptedRandomAccessFile encryptedRandomAccessFile = new EncryptedRandomAccessFile(
					file.getPath(), 1536, cryptoConfig);
			RafReadStream rafReadStream = new RafReadStream(
					encryptedRandomAccessFile, encryptedRandomAccessFile.readNextByte());

			return rafReadStream;
		} else {
			InputStream fis = null;
			if (fileSystem != null)
				fis = fileSystem.getInputStream(file.getPath());
			else
				fis = new FileInputStream(file);
			BufferedInputStream dais = new BufferedInputStream(fis, 65536);
			// Skips the 1536-byte header so the caller sees only data; a skip that makes no
			// progress throws IOException.
			skipHeader(dais, 1536);
			is = dais;
		}
		return is;
	}

	public File getFile() {
		return getFile(false);
	}

	public File getFile(boolean needUpdate) {
		// Without a hashed path, one is derived from the parent of the client path: "root" for a
		// top-level entry, otherwise BackupSetFileSystem.toHexPath of the parent. The assignment
		// persists, so even toString can change hashedPath.
		if (this.hashedPath == null || this.hashedPath.length() == 0) {
			// no have hashed path
			String parent = FileUtil.getParentPath(getFullPath());
			if (parent == null || "".equals(parent))
				this.hashedPath = "root";
			else
				this.hashedPath = BackupSetFileSystem.toHexPath(parent);
		}

		// The file is rebuilt only when bSetPath is set; otherwise the previously assigned file,
		// possibly null, is returned.
		if (this.bSetPath != null && this.hashedPath != null
				&& this.bSetPath.length() > 0) {
			String attribPath = this.bSetPath + File.separator
					+ this.hashedPath + File.separator + this.hashedName;
			// needUpdate replaces the first hashedPath segment with the decoded inBackupJob, so
			// hashedPath must contain a separator. Checksum pair files change .chk to .lch and
			// delta files change .del to .lda, and for both the text between the first and second
			// dots becomes the current job; "123.J1.chk" becomes "123." + job + ".lch". With fewer
			// than two dots, only the extension changes. Full backup files get "." + job + ".lda"
			// appended. hashedName keeps the new name.
			if(needUpdate){
				//update inBackupJob
				this.hashedPath = this.getInBackupJob()
						+ File.separator
						+ this.hashedPath.substring(this.hashedPath.indexOf(File.separator,
								0));
				attribPath = this.bSetPath + File.separator
						+ this.hashedPath + File.separator + this.hashedName;
				if (this.isChecksumPairFile()) {
					File f = new File(attribPath);

					String newFile = StringUtil.replace(f.getName(), ".chk", ".lch");
					int indexOfFirst = newFile.indexOf('.', 0);
					int indexOfSecond = -1;
					if (indexOfFirst > 0)
						indexOfSecond = newFile.indexOf('.', indexOfFirst + 1);
					if (indexOfFirst > 0 && indexOfSecond > 0 )
						newFile = newFile.substring(0, indexOfFirst) + "." + getBackupJob() + newFile.substring(indexOfSecond);
					//replace the file
					attribPath = this.bSetPath + File.separator
							+ this.hashedPath + File.separator + newFile;
					this.hashedName = newFile;
				} else if(this.isFullBackupFile() ){
					attribPath = attribPath + "." + this.getBackupJob() + ".lda";
					this.hashedName = this.hashedName + "." + this.getBackupJob() + ".lda";
				}else if(this.isDeltaFile()){
					File f = new File(attribPath);

					String newFile = StringUtil.replace(f.getName(), ".del", ".lda");
					int indexOfFirst = newFile.indexOf('.', 0);
					int indexOfSecond = -1;
					if (indexOfFirst > 0)
						indexOfSecond = newFile.indexOf('.', indexOfFirst + 1);
					if (indexOfFirst > 0 && indexOfSecond > 0 )
						newFile = newFile.substring(0, indexOfFirst) + "." + getBackupJob() + newFile.substring(indexOfSecond);
					//replace the file
					attribPath = this.bSetPath + File.separator
							+ this.hashedPath + File.separator + newFile;
					this.hashedName = newFile;
				}
			}
			this.file = new File(attribPath);
		}
		return this.file;
	}

	/**
	 * Splits a physical path into bSetPath, hashedPath and hashedName, the inverse of getFile; the
	 * hashed path runs from the job folder down to the folder holding the file.
	 */
	public void setFile(File file) {
		// get the bsetPath, hashedPath
		this.bSetPath = "";
		this.hashedPath = "";
		this.hashedName = file.getName();

		String tmp = file.getParent();
		File prev = file.getParentFile();
		String parentPath = "";

		/**
		 * Hashed folders may consist of hex digits only, so walk up while the folder name looks hashed.
		 */
		String prevFolder = prev == null ? "" : prev.getName();
		String prevPath = "";
		Stack <String> stack = new Stack <String>();
		// Handles the known layouts, job/root or job/0xAA/0xBB/0xCC/0xDD directly above the file.
		// For ".../set/J/0x12/0x34/0x56/0x78/f" the stack holds 0x78, 0x56, 0x34 and 0x12, and
		// parentPath is "J". Popping then gives hashedPath "J/0x12/0x34/0x56/0x78" and bSetPath
		// ".../set".
		if (tmp.matches(".*(\\/|\\\\)(0x[a-fA-F0-9]{2}(\\/|\\\\)0x[a-fA-F0-9]{2}(\\/|\\\\)0x[a-fA-F0-9]{2}(\\/|\\\\)0x[a-fA-F0-9]{2}|root)(\\/|\\\\){0,1}")) {
			if (prevFolder.equals("root")) {
				stack.push(prevFolder);
				prevPath = FileUtil.getParentPath(tmp);
				parentPath = FileUtil.getFileName(prevPath);
			} else if (prevFolder.startsWith("0x")) {
				stack.push(prevFolder);
				for (int i = 0; i < 3; i++) {
					tmp = FileUtil.getParentPath(tmp);
					stack.push(FileUtil.getFileName(tmp));
				}
				parentPath = FileUtil.getFileName(FileUtil
						.getParentPath(tmp));
			}
		} else {
			// Any other layout climbs while folder names are one to eight hex digits; the first
			// name that does not match becomes the top segment.
			while (prevFolder.matches("^[0-9A-Fa-f]{1,8}$")) {
				stack.push(prevFolder);
				prevPath = FileUtil.getParentPath(tmp);
				prevFolder = FileUtil.getFileName(prevPath);
				tmp = prevPath;
			}
			parentPath = prevFolder;
		}

		// here we just get the bset
		// first we should get the path without the hashedPath. That is it
		this.hashedPath = parentPath;
		while (!stack.isEmpty()) {
			String temp = stack.pop();
			this.hashedPath += File.separator + temp;
		}
		int index = 0;
		// bSetPath is everything before the first occurrence of hashedPath, without the separator.
		// When hashedPath sits at index 0 or is not found, bSetPath stays empty, and getFile will
		// then not rebuild the path.
		if ((index = file.getPath().indexOf(this.hashedPath)) > 0)
			this.bSetPath = file.getPath()
					.substring(0, index - 1);
		this.file = file;
	}

	public boolean isCheckSumCorrect(BackupSetFileSystem bfs)
			throws BfsException {
		return isCheckSumCorrect(bfs.getEvent(), bfs.getBackupSetName());
	}

	/**
	 * Returns true if the file's checksum value matches the calculated checksum.
	 *
	 * @param event
	 *            the event handler.
	 * @param backupName
	 *            the action/backupset name.
	 * @return true if the file's checksum matches the calculated checksum.
	 * @throws BfsException
	 *             if this backup file is not a file.
	 */
	public boolean isCheckSumCorrect(GeneralEvent event, String backupName)
			throws BfsException {
		// Computes CRC32 over the bytes after the 1536-byte header and compares it with the stored
		// checksum. Read and skip failures are reported through the event as system errors and
		// return false, the same as a mismatch; only a non-file entry throws.
		if (!isFile()) {
			throw new BfsException(
					"Checking CRC on non-file object is invalid");
		}

		InputStream fis = null;

		// Resolves the file from the stored path parts when it is not set yet.
		if (file == null)
			getFile();

		CRC32 crc = new CRC32();
		try {
			if (fileSystem != null)
				fis = fileSystem.getInputStream(file.getAbsolutePath());
			else
				fis = new FileInputStream(file.getAbsoluteFile());
			try {
				skipHeader(fis, 1536);
				byte[] b = new byte[65536];
				int n;
				while ((n = fis.read(b)) != -1)
					crc.update(b, 0, n);
			} finally {
				fis.close();
			}
			if (crc.getValue() == checkSum)
				return true;
		} catch (Exception e) {
			BfsException ae = new BfsException(
					"[BackupFile.isCheckSumCorrect] Path="
							+ file.getAbsolutePath(), e);
			event.fireSystemErrorEvent(new ExceptionMessage(ae, backupName));
		}
		return false;
	}

	private static void skipHeader(InputStream fis, int size)
			throws IOException {
		// Loops because InputStream.skip may skip fewer bytes than asked; a call that skips
		// nothing throws IOException instead of looping again.
		int r = 0;
		for (;;) {
			int n = (int) (fis.skip(size - r));
			if ((r += n) == size)
				return;
			else if (n == 0 || n == -1) {
				throw new IOException("Error skipping size '"
						+ Integer.toString(size) + "'");
			}
		}
	}

	public void setExMailId(String mailId) {
		// Mail setters create an empty PathRecord on first use. Fields map id to name, from to
		// path, to to key, subject to url, received date to source and sent date to note.
		if (this.exMailInfo == null)
			this.exMailInfo = new PathRecord();
		this.exMailInfo.name = mailId;
	}

	public String getExMailId() {
		// Mail getters return "" when there is no record or the field is null.
		if (this.exMailInfo == null || this.exMailInfo.name == null)
			return ("");
		return this.exMailInfo.name;
	}

	public void setExMailFrom(String mailFrom) {
		if (this.exMailInfo == null)
			this.exMailInfo = new PathRecord();
		this.exMailInfo.path = mailFrom;
	}

	public String getExMailFrom() {
		if (this.exMailInfo == null || this.exMailInfo.path == null)
			return ("");
		return this.exMailInfo.path;
	}

	public void setExMailTo(String mailTo) {
		if (this.exMailInfo == null)
			this.exMailInfo = new PathRecord();
		this.exMailInfo.key = mailTo;
	}

	public String getExMailTo() {
		if (this.exMailInfo == null || this.exMailInfo.key == null)
			return ("");
		return this.exMailInfo.key;
	}

	public void setExMailSubject(String mailSubject) {
		if (this.exMailInfo == null)
			this.exMailInfo = new PathRecord();
		this.exMailInfo.url = mailSubject;
	}

	public String getExMailSubject() {
		if (this.exMailInfo == null || this.exMailInfo.url == null)
			return ("");
		return this.exMailInfo.url;
	}

	public void setExMailRecievedDate(String mailReceivedDate) {
		if (this.exMailInfo == null)
			this.exMailInfo = new PathRecord();
		this.exMailInfo.source = mailReceivedDate;
	}

	public String getExMailRecievedDate() {
		if (this.exMailInfo == null || this.exMailInfo.source == null)
			return ("");
		return this.exMailInfo.source;
	}

	public void setExMailSentDate(String mailSentDate) {
		if (this.exMailInfo == null)
			this.exMailInfo = new PathRecord();
		this.exMailInfo.note = mailSentDate;
	}

	public String getExMailSentDate() {
		if (this.exMailInfo == null || this.exMailInfo.note == null)
			return ("");
		return this.exMailInfo.note;
	}

	public void setExtType(String extType) {
		// null is stored as "".
		if (extType == null)
			this.extType = "";
		else
			this.extType = extType;
	}

	public String getExtType() {
		return extType;
	}

	/**
	 * Maps a type name to the code of its non-temporary form, so "CDT" gives 3 like "CD" and "FT"
	 * gives 2 like "F". Unknown names, "ATT" among them, give -1.
	 */
	public void setOriginalType(String type) {
		if ("T".equals(type))
			originalType = 0;
		else if ("F".equals(type))
			originalType = 2;
		else if ("D".equals(type))
			originalType = 4;
		else if ("I".equals(type))
			originalType = 5;
		else if ("C".equals(type))
			originalType = 1;
		else if ("CD".equals(type))
			originalType = 3;
		else if ("FT".equals(type))
			originalType = 2;
		else if ("LD".equals(type))
			originalType = 7;
		else if ("LC".equals(type))
			originalType = 6;
		else if ("DT".equals(type))
			originalType = 4;
		else if ("IT".equals(type))
			originalType = 5;
		else if ("CT".equals(type))
			originalType = 1;
		else if ("CDT".equals(type))
			originalType = 3;
		else
			originalType = -1;
	}

	/**
	 * Inverse of setOriginalType for codes -1 to 7: -1 becomes "" and any other code throws
	 * RuntimeException.
	 */
	private String getOriginalTypeName() {
		if (originalType == -1)
			return "";
		else if (originalType == 0)
			return "T";
		else if (originalType == 2)
			return "F";
		else if (originalType == 4)
			return "D";
		else if (originalType == 5)
			return "I";
		else if (originalType == 1)
			return "C";
		else if (originalType == 3)
			return "CD";
		else if (originalType == 7)
			return "LD";
		else if (originalType == 6)
			return "LC";
		else
			throw new RuntimeException(
					"[BackupFile.getOriginalType] Incorrect backup file type for ClientPath='"
							+ fullPath + "'" + " Type=" + "'" + type + "'");
	}

	public void setActualOrgFileSize(String actualOrgFileSize) {
		// null, empty or unparsable input stores -1.
		if (actualOrgFileSize == null || "".equals(actualOrgFileSize)) {
			this.actualOrgFileSize = -1;
		} else {
			try {
				this.actualOrgFileSize = Long.parseLong(actualOrgFileSize);
			} catch (NumberFormatException e) {
				this.actualOrgFileSize = -1;
			}
		}
	}

	public String getActualOrgFileSize() {
		// -1 is reported as "0".
		if (this.actualOrgFileSize == -1)
			return "0";
		return Long.toString(this.actualOrgFileSize);
	}

	public long getActualOrgFileSizeLong() {
		// -1 is reported as 0.
		if (this.actualOrgFileSize == -1)
			return 0;
		return this.actualOrgFileSize;
	}

	public void setFilePermission(String filePermission) {
		this.filePermission = filePermission;
	}

	public String getFilePermission() {
		return filePermission;
	}

	public void setEncryptKey(String encryptKey) {
		this.encryptKey = encryptKey;
	}

	public String getEncryptKey() {
		return this.encryptKey;
	}

	public boolean getLatest() {
		return this.latest;
	}

	public void setLatest(boolean l) {
		this.latest = l;
	}

	public File getExtFile() {
		return getExtFile(file);
	}

	public void delete() {
		// Deletes the data file, then its sidecar, each only if it exists, through the logged file
		// system when one is set. getFile must resolve a file, because file.getPath() is called
		// without a null check.
		boolean fileExists = false, extFileExists = false;
		getFile();
		if (fileSystem != null)
			fileExists = fileSystem.exists(file.getPath());
		else
			fileExists = file.exists();
		if (file != null && fileExists) {
			if (fileSystem != null)
				fileSystem.delete(file.getPath());
			else
				file.delete();
		}
		File attribFile = getExtFile(file);
		if (fileSystem != null)
			extFileExists = fileSystem.exists(attribFile.getPath());
		else
			extFileExists = attribFile.exists();
		if (attribFile != null && extFileExists) {
			if (fileSystem != null)
				fileSystem.delete(attribFile.getPath());
			else
				attribFile.delete();
		}
	}

	public void setInIndex(boolean inIndex) {
		this.inIndex = inIndex;
	}

	public boolean isInIndex() {
		return this.inIndex;
	}

	@Override
	public int hashCode() {
		// Must stay consistent with equals; both go through sharedHelper.
		return sharedHelper.backupFileHash(this);
	}

	@Override
	public boolean equals(Object obj) {
		// Equal exactly when sharedHelper ranks the two as equal; how obj of another type compares
		// is left to that comparator.
		if (sharedHelper.compare(this, obj) == 0)
			return true;
		return false;
	}

	@Override
	public String toString() {
		String fileStr = "[BackupFile]";
		fileStr += "[ClientPath=" + fullPath + "]";
		fileStr += "[Type=" + getType() + "]";
		fileStr += "[BackupByJob=" + getBackupJob() + "]";
		fileStr += "[FileSystemObjectType=" + getFileSystemObjectType() + "]";
		// Calls getFile, which may fill hashedPath and file as a side effect.
		getFile();
		if (file != null)
			fileStr += "[ServerPath=" + file + "]";
		return fileStr;
	}

	/**
	 * build the string of the backup file
	 */
	public String toString(CloudFileSystem cloudFileSystem) {
		String fileStr = "[BackupFile]";
		fileStr += "[ClientPath=" + fullPath + "]";
		fileStr += "[Type=" + getType() + "]";
		fileStr += "[BackupByJob=" + getBackupJob() + "]";
		fileStr += "[FileSystemObjectType=" + getFileSystemObjectType() + "]";
		if (cloudFileSystem != null) {
			try {
				// getChunkPath may throw CbfsException without declaring it
				if (false) {
					// Java rejects a catch of a checked exception that the try body cannot throw;
					// this unreachable throw keeps the catch legal.
					throw (CbfsException) null;
				}
				fileStr += "[ServerPath="
						+ cloudFileSystem.getChunkPath(this, 0) + "]";
			} catch (CbfsException e) {
				// Ignored, the server path will just not be printed.
			}
		}
		return fileStr;
	}

	/**
	 * Convert the backup job time in long to human readable format. Add - in between.
	 *
	 * @param lJob
	 *            The long representing the BackupJob start time.
	 * @return The String representing the BackupJob .
	 */
	public static String decodeBackupJob(long lJob) {
		// The sentinels -1, -2, 0 and -3 decode to "-1", "Dummy", "Current" and "ALL", and other
		// values below the smallest accepted job throw. A valid 14-digit value is split
		// 4-2-2-2-2-2 with dashes into yyyy-MM-dd-hh-mm-ss, and any digits past the fourteenth are
		// dropped.
		if (lJob == -1L) {
			return "-1";
		} else if (lJob == -2L) {
			return "Dummy";
		} else if (lJob == 0L) {
			return "Current";
		} else if (lJob == -3L) {
			return "ALL";
		} else if (lJob < 19700101000000L) {
			throw new RuntimeException("[BackupFile.decodeBackupJob]"
					+ Long.toString(lJob) + " is not a valid backup job");
		}
		String sJob = Long.toString(lJob);
		StringBuffer sb = new StringBuffer(23);
		sb.append(sJob.substring(0, 4)).append("-"); // yyyy
		sb.append(sJob.substring(4, 6)).append("-"); // MM
		sb.append(sJob.substring(6, 8)).append("-"); // dd
		sb.append(sJob.substring(8, 10)).append("-"); // hh
		sb.append(sJob.substring(10, 12)).append("-"); // mm
		sb.append(sJob.substring(12, 14)); // ss

		return sb.toString();
	}

	/**
	 * Convert the backup job time in canonically formatted string of BackupJob start time to long format for quicker and easier manipulation and comparison.
	 *
	 * @param sJob
	 *            The String representing the BackupJob.
	 * @return The long representing the BackupJob start time.
	 */
	public static long encodeBackupJob(String sJob) {
		// Inverse of decodeBackupJob: null, "" and "-1" give -1, and the other sentinel names give
		// their codes. Otherwise every dash is removed and the digits are parsed, so
		// yyyy-MM-dd-hh-mm-ss becomes yyyyMMddhhmmss. Non-numeric text or a value below the
		// smallest accepted job throws RuntimeException.
		if ((sJob == null) || "".equals(sJob)) {
			return -1L;
		} else if ("Dummy".equals(sJob)) {
			return -2L;
		} else if ("-1".equals(sJob)) {
			return -1L;
		} else if ("Current".equals(sJob)) {
			return 0L;
		} else if ("ALL".equals(sJob)) {
			return -3L;
		}
		String jobStr = StringUtil.replace(sJob, "-", "");
		long lJob = 0;
		try {
			lJob = Long.parseLong(jobStr);
			if (lJob < 19700101000000L) {
				throw new RuntimeException(Long.toString(lJob)
						+ " is not a valid backup job");
			}
			return lJob;
		} catch (NumberFormatException e) {
			throw new RuntimeException(
					"[BackupFile.encodeBackupJob] '" + sJob + "'"
							+ " is not a valid backup job");
		}
	}

	public void setBackupStartTime(long backupStartTime) {
		this.backupStartTime = backupStartTime;
	}

	public long getBackupStartTime() {
		return backupStartTime;
	}

	public void setCdp(boolean cdp) {
		this.cdp = cdp;
	}

	public boolean getCdp() {
		return cdp;
	}

	public void setLastCrcCheck(long lastCrcCheck) {
		this.lastCrcCheck = lastCrcCheck;
	}

	public long getLastCrcCheck() {
		return lastCrcCheck;
	}

	public void setLastRPSCrcCheck(long lastRPSCrcCheck) {
		this.lastRPSCrcCheck = lastRPSCrcCheck;
	}

	public long getLastRPSCrcCheck() {
		return this.lastRPSCrcCheck;
	}

	public void setLogicallyDeleted(boolean logicallyDeleted) {
		this.logicallyDeleted = logicallyDeleted;
	}

	public boolean isLogicallyDeleted() {
		return logicallyDeleted;
	}

	public void setTarget(Link linkTarget) {
		// Stores the compact form without validation.
		this.target = linkTarget.toCompactLink();
	}

	public void setTarget(String linkTarget) throws BfsException {
		// Validation runs only for link and link-checksum types, so set the type first.
		// parseLink's result is discarded, and a bad target propagates its BfsException before the
		// field is changed.
		if (linkTarget != null && !"".equals(linkTarget)) {
			if (isLinkFile() || isLinkChecksumFile())
				Link.parseLink(linkTarget);
		}
		this.target = linkTarget;
	}

	public String getTarget() {
		return this.target;
	}

	public void setReverseLink(String linkReverse) throws BfsException {
		// Each reverse entry is parsed and re-checked through its compact form; the original
		// string is stored, not a reformatted one.
		if (linkReverse != null && !"".equals(linkReverse)) {
			ArrayList <Link> tempList = BackupSetActions.parseBackupFileEntries(linkReverse);
			for (Link element : tempList) {
				Link.parseLink(element.toCompactLink());
			}
		}
		this.reverseLink = linkReverse;
	}

	public void setReverseLink(ArrayList <Link> reverseLinks) {
		this.reverseLink = BackupSetActions.formatEntries(reverseLinks, true);
	}

	public void addReverseLink(Link link) throws BfsException {
		// Appends to the parsed list and reformats the whole list with the new link's flag.
		ArrayList <Link> tempList = BackupSetActions.parseBackupFileEntries(this.reverseLink);
		tempList.add(link);
		this.reverseLink = BackupSetActions.formatEntries(tempList, link
				.isFlagged());
	}

	public String getReverseLink() {
		return this.reverseLink;
	}

	public void setExistAfter(String existAfter) {
		this.existAfter = existAfter;
	}

	public String getExistAfter() {
		return this.existAfter;
	}

	public void setTargetBackupFile(File targetBackupFile) {
		this.targetBackupFile = targetBackupFile;
	}

	public File getTargetBackupFile() {
		// Falls back to the entry's own data file.
		if (targetBackupFile == null)
			return getFile();
		return targetBackupFile;
	}

	public String getBSetPath() {
		return this.bSetPath;
	}

	public void setHashedPath(String hashedPath) {
		this.hashedPath = hashedPath;
	}

	public String getHashedPath() {
		return this.hashedPath;
	}

	public void setHashedName(String hashedName) {
		this.hashedName = hashedName;
	}

	public String getHashedName() {
		return this.hashedName;
	}

	public void setFileSystemObjectType(byte fileSystemObjectType) {
		this.fileSystemObjectType = fileSystemObjectType;
	}

	public byte getFileSystemObjectType() {
		return this.fileSystemObjectType;
	}

	public void setFileSystemObjectTargetPath(String fileSystemObjectTargetPath) {
		this.fileSystemObjectTargetPath = fileSystemObjectTargetPath;
	}

	public String getFileSystemObjectTargetPath() {
		return this.fileSystemObjectTargetPath;
	}

	public void setFileSystemObjectTargetCanonicalPath(
			String fileSystemObjectTargetCanonicalPath) {
		this.fileSystemObjectTargetCanonicalPath = fileSystemObjectTargetCanonicalPath;
	}

	public String getFileSystemObjectTargetCanonicalPath() {
		// Falls back to the plain target path when the canonical one is null or empty.
		if (fileSystemObjectTargetCanonicalPath != null
				&& fileSystemObjectTargetCanonicalPath.length() > 0)
			return fileSystemObjectTargetCanonicalPath;
		else
			return fileSystemObjectTargetPath;
	}

	public void setFileSystemObjectTargetType(byte fileSystemObjectTargetType) {
		this.fileSystemObjectTargetType = fileSystemObjectTargetType;
	}

	public byte getFileSystemObjectTargetType() {
		return this.fileSystemObjectTargetType;
	}

	public String getCanonicalPath() {
		return canonicalPath;
	}

	public void setCanonicalPath(String canonicalPath) {
		this.canonicalPath = canonicalPath;
	}

	/**
	 * Stores the display name; null is stored as an empty string.
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName == null ? "" : displayName;
	}

	/**
	 * Returns the display name.
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Writes one element, "<D" for directories and "<F" otherwise, always with the core attributes
	 * and with the rest only when full is set. Directories end with ">" when close is false; every
	 * other case self-closes. The writer is closed in finally, which also closes os.
	 */
	public void write(OutputStream os, boolean full, boolean close)
			throws IOException {
		Writer sw = new OutputStreamWriter(os, "UTF-8");
		try {
			if (isDir())
				sw.write("<D");
			else
				sw.write("<F");

			sw.write(xmlAttribute("CLP", getFullPath()));
			// An empty hashedName is filled in here and kept: the CRC of the client path, plus "."
			// + job + an extension for D and I (.del), C and CD (.chk), LD (.lda) and LC (.lch).
			// Other types use the bare CRC.
			if (hashedName == null || hashedName.length() == 0) {
				if ("D".equals(getType()) || "I".equals(getType()))
					hashedName = Long.toString(computeCrc(getFullPath())) + "."
							+ getBackupJob() + ".del";
				else if ("C".equals(getType()) || "CD".equals(getType()))
					hashedName = Long.toString(computeCrc(getFullPath())) + "."
							+ getBackupJob() + ".chk";
				else if ("LD".equals(getType()))
					hashedName = Long.toString(computeCrc(getFullPath())) + "."
							+ getBackupJob() + ".lda";
				else if ("LC".equals(getType()))
					hashedName = Long.toString(computeCrc(getFullPath())) + "."
							+ getBackupJob() + ".lch";
				else
					hashedName = Long.toString(computeCrc(getFullPath()));
			}
			sw.write(xmlAttribute("NAM", hashedName));
			sw.write(xmlAttribute("TYP", getType()));
			sw.write(xmlAttribute("BKJ", getBackupJob()));

			if (isDir()) {
				// HAS holds the hex form of the full path plus everything from the first dot of
				// the stored name; a name "abc.def.ghi" adds ".def.ghi".
				String name = getFile() != null ? getFile().getName() : hashedName;
				if (name.indexOf(".") == -1) {
					sw.write(xmlAttribute("HAS",
							BackupSetFileSystem.toHexPath(getFullPath())));
				} else {
					String externName = name.substring(name.indexOf("."),
							name.length());
					sw.write(xmlAttribute("HAS", BackupSetFileSystem.toHexPath(getFullPath())
							+ externName));
				}

			}

			if (full) {
				sw.write(xmlAttribute("LAM", getLastModified()));
				sw.write(xmlAttribute("CRC", Long.toString(getCheckSum())));
				sw.write(xmlAttribute("CPT", getCrypto()));
				sw.write(xmlAttribute("CPD", isCompleted() ? "T" : "F"));
				sw.write(xmlAttribute("VER", getClientVersion()));
				sw.write(xmlAttribute("SIZ", Long.toString(getFileSize())));
				sw.write(xmlAttribute("OFS", Long.toString(getOriginalFileSize())));
				sw.write(xmlAttribute("NDM", Integer.toString(getNumOfDeltaMade())));
				sw.write(xmlAttribute("DBS", Integer.toString(getDeltaBlockSize())));
				sw.write(xmlAttribute("FBJ", getFullBackupJob()));
				sw.write(xmlAttribute("MID", getExMailId()));
				sw.write(xmlAttribute("MFM", getExMailFrom()));
				sw.write(xmlAttribute("MTO", getExMailTo()));
				sw.write(xmlAttribute("MSJ", getExMailSubject()));
				sw.write(xmlAttribute("MRD", getExMailRecievedDate()));
				sw.write(xmlAttribute("MSD", getExMailSentDate()));
				sw.write(xmlAttribute("PMN", getFilePermission()));
				sw.write(xmlAttribute("EXT", getExtType()));
				sw.write(xmlAttribute("AOS", getActualOrgFileSize()));
				sw.write(xmlAttribute("ECK", getEncryptKey()));
				sw.write(xmlAttribute("LFC", Long.toString(getLastBFSFileCheck())));
				sw.write(xmlAttribute("LIC", Long.toString(getLastIntegrityCheck())));
				sw.write(xmlAttribute("BST", Long.toString(getBackupStartTime())));
				sw.write(xmlAttribute("IBJ", getInBackupJob()));
				sw.write(xmlAttribute("CDP", cdp ? "T" : "F"));
				sw.write(xmlAttribute("LCC", Long.toString(getLastCrcCheck())));
				String link = this.target;
				if (isLinkFile() || isLinkChecksumFile())
					link = Link.normalizeLink(this.target);
				sw.write(xmlAttribute("TAR", link));
				sw.write(xmlAttribute("RL", getReverseLink()));
				sw.write(xmlAttribute("EA", getExistAfter()));
				sw.write(xmlAttribute("SLTYP",
						Integer.toString(getFileSystemObjectType())));
				sw.write(xmlAttribute("SLTAR", getFileSystemObjectTargetPath()));
				sw.write(xmlAttribute("SLTARTYP",
						Integer.toString(getFileSystemObjectTargetType())));
				sw.write(xmlAttribute("SLTARC",
						getFileSystemObjectTargetCanonicalPath()));
				sw.write(xmlAttribute("NBJ", getNextByJob()));
				sw.write(xmlAttribute("EDN", getDisplayName()));
			}

			if (isDir() && !close)
				sw.write(">");
			else
				sw.write("/>");
		} finally {
			sw.close();
		}
	}

	/**
	 * Builds ' key="value"' with XML escaping; a null key yields nothing and a null value yields
	 * empty quotes.
	 */
	private static String xmlAttribute(Object key, Object value) {
		if (key == null)
			return "";
		StringBuffer sb = new StringBuffer(100);
		sb.append(" ");
		sb.append(key.toString());
		sb.append("=\"");
		if (value != null)
			sb.append(StringUtil.escapeXml(value.toString()));
		sb.append("\"");
		return sb.toString();
	}

	public void setBSetPath(String bSetPath) {
		this.bSetPath = bSetPath;
	}

	public boolean isLinkFile() {
		return (7 == type);
	}

	public boolean isLinkChecksumFile() {
		return (6 == type);
	}

	public boolean isLink() {
		return isLinkFile() || isLinkChecksumFile();
	}

	public boolean isLinkTarget() {
		// Only an empty string counts as having no reverse links; null counts as having some.
		return ("".equals(this.reverseLink)) ? false : true;
	}

	public boolean isLink2Full() {
		// Reads the last character of target, so a link entry needs a non-empty target; "F", "D"
		// and "I" select full, differential and incremental.
		if (isLinkFile())
			return "F".equals(this.target.substring(this.target
					.length() - 1));
		return false;
	}

	public boolean isLink2Delta() {
		if (isLinkFile())
			return "D".equals(this.target.substring(this.target
					.length() - 1))
					|| "I".equals(this.target.substring(this.target
							.length() - 1));
		return false;
	}

	public boolean isLink2DiffDelta() {
		if (isLinkFile())
			return "D".equals(this.target.substring(this.target
					.length() - 1));
		return false;
	}

	public boolean isLink2IncDelta() {
		if (isLinkFile())
			return "I".equals(this.target.substring(this.target
					.length() - 1));
		return false;
	}

	public boolean isLink2FullChecksum() {
		if (isLinkChecksumFile())
			return "C".equals(this.target.substring(this.target
					.length() - 1));
		return false;
	}

	public boolean isLink2DeltaChecksum() {
		// Tests the last two characters for "CD"; a target ending in "CD" fails
		// isLink2FullChecksum, whose last character must be "C".
		if (isLinkChecksumFile())
			return "CD".equals(this.target.substring(this.target
					.length() - 2));
		return false;
	}

	public boolean isFileSystemObject() {
		// Type codes 0, 2, 19 and the unset -1 are treated as ordinary entries; any other code is
		// a file-system object unless isIncorrectJunction matches.
		boolean isFileSystemObject = false;
		// -1 means the backup source is an old version; such an entry is
		// treated as a normal file
		if (this.fileSystemObjectType != 0
				&& this.fileSystemObjectType != 2
				&& this.fileSystemObjectType != -1
				&& this.fileSystemObjectType != 19)
			isFileSystemObject = true;

		if (!isFileSystemObject)
			return false;

		return !isIncorrectJunction();
	}

	public boolean isIncorrectJunction() {
		// A directory entry whose target path matches volumeIdPattern; the cheap prefix test runs
		// first.
		boolean isJunctionToVolume = (this.type == 0
				&& this.fileSystemObjectTargetPath.startsWith("Volume") && BackupFile.volumeIdPattern
				.matcher(this.fileSystemObjectTargetPath).matches());
		return isJunctionToVolume;
	}

	public boolean isFileSystemObjectToDir() {
		return (isFileSystemObject() && this.fileSystemObjectTargetType == 0);
	}

	public boolean isFileSystemObjectToNonDir() {
		return (isFileSystemObject() && this.fileSystemObjectTargetType != 0);
	}

	public boolean isEncryptedRaf() {
		// Decides from the checksummed flag that CryptoConfig reads from the crypto code;
		// getInputStream uses this to choose the decrypting reader.
		CryptoConfig cryptoConfig = new CryptoConfig();
		cryptoConfig.applyFlags(Long.valueOf(crypto).toString());

		if (cryptoConfig.getChecksummed())
			return true;
		else
			return false;
	}

	public boolean hasPhysicalFileCfs() {
		// Excludes directories, both link types and file-system objects.
		return (this.type != 0 && this.type != 6
				&& this.type != 7 && !isFileSystemObject());
	}

	/**
	 * Determines whether CRC checks should be performed on this file.
	 *
	 * @return true if CRC checks should be performed.
	 */
	public boolean shouldCheckCRC() {
		// Non-directory entries that are not file-system objects; links count as files here.
		return isFile() && !isFileSystemObject();
	}

	/**
	 * Sets the logged file system used to access the backup file.
	 *
	 * @param fileSystem
	 *            the logged file system, may be null
	 */
	public void setLFS(LoggedFileSystem fileSystem) {
		this.fileSystem = fileSystem;
	}

	/**
	 * For Linux sym-link files: -1 means no later backup job refers to the link file, otherwise the later backup job.
	 */
	public String getNextByJob() {
		// Decoded form; the default -1 reads as "-1".
		return decodeBackupJob(nextByJob);
	}

	public void setNextByJob(String nextByJob) {
		this.nextByJob = encodeBackupJob(nextByJob);
	}

	// Handles temp file types
	public boolean isTmpFile() {
		// Codes 8 to 12 are the temporary forms FT, CT, CDT, DT and IT.
		return ((8 == type) || (11 == type) || (12 == type)
				|| (9 == type) || (10 == type));
	}

	/**
	 * For Linux sym link file, entries existing after all jobs are not listed
	 *
	 * @return false if the exist after value is the exist-all flag
	 */
	public boolean shouldBeListed() {
		// Compares existAfter with the exist-all value; a null existAfter is listed.
		return !"9999-01-01-00-00-00".equals(getExistAfter());
	}

	/** Support Linux LDA file only **/
	public boolean isLinkFileExt() {
		// Needs a resolvable file, like getExtension.
		return ".lda".equals(getExtension());
	}

	/** Support Linux LCH file only **/
	public boolean isLinkChksumFileExt() {
		return ".lch"
				.equals(getExtension());
	}

	public ArrayList <TimestampedCounter> getChunks() {
		// Returns the live list, so changes made by callers are serialized by write.
		return chunks;
	}
	public void setChunks(ArrayList <TimestampedCounter> chunks) {
		// Stores the given list itself; no copy is made.
		this.chunks = chunks;
	}
	public int getBlockSeq() {
		return this.blockSeq;
	}
	public void setBlockSeq(int blockSeq) {
		this.blockSeq = blockSeq;
	}
	public int getBlockStart() {
		return this.blockStart;
	}
	public void setBlockStart(int blockStart) {
		this.blockStart = blockStart;
	}
	public int getBlockLength() {
		return this.blockLength;
	}
	public void setBlockLength(int blockLength) {
		this.blockLength = blockLength;
	}

	public ArrayList <FlaggedCount> getBackupBlockInfos() {
		return backupBlockInfos;
	}

	public void setBackupBlockInfos(ArrayList <FlaggedCount> backupBlockInfos) {
		this.backupBlockInfos = backupBlockInfos;
	}

	public boolean isBlockCatalog() {
		// A client path starting with "$" marks a block catalog entry.
		return this.fullPath.startsWith("$");
	}
	public boolean isBlockData() {
		// The default blockSeq of -1 means the entry is not block data.
		return this.blockSeq >= 0;
	}
	public boolean isSharedBlock() {
		// A shared block needs a block length other than -1 in addition to being block data.
		return this.blockLength != -1 && isBlockData();
	}

	/**
	 * The block flagged for deletion.
	 * @param count the block to delete.
	 * @param expired the flag is expired or not.
	 */
	public void setBackupBlockDelete(int count, boolean expired) {
		// Binary search by count over the whole list, which must be sorted ascending by count. A
		// missing count changes nothing. A hit sets the flag and increments deletedSharedBlocks
		// even if the block was already flagged, so repeated calls for one count are counted
		// twice.
		FlaggedCount search = new FlaggedCount(count);
		int position = BackupFileList.binarySearch(search, backupBlockInfos, 0,
				backupBlockInfos.size() - 1, blockInfoComparator);
		if (position < 0)
			return;
		FlaggedCount value = (FlaggedCount) backupBlockInfos.get(position);
		value.setFlag(expired);
		deletedSharedBlocks += 1;
	}

	/**
	 * @return true: no more shared block in the list.false: shared block exists.
	 */
	public boolean isSharedBlocksEmpty() {
		// True once deletedSharedBlocks reaches the list size; an empty list with no deletions
		// also counts as empty.
		if (deletedSharedBlocks == backupBlockInfos.size())
			return true;
		return false;
	}

	/** Rethrows any throwable, checked or not, without declaring it. */
	@SuppressWarnings("unchecked")
	private static <X extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws X {
		// The generic cast is erased at run time, so the original throwable is thrown unchanged;
		// the declared return type lets callers write "throw sneakyThrow(t)".
		throw (X) thrown;
	}

}
