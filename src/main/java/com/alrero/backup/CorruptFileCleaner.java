/*
 * Verifies cloud backup file checksums and removes corrupted entries together with everything that
 * depends on them. Thin public wrappers pass index operations of CloudBackupFileOps through:
 * listing jobs and files, opening streams, close and commit, and the rebuild steps prepareRebuild,
 * rebuildIndexes, completeRebuild. verifyFileCrc marks a bad entry by setting its checksum to -2,
 * saves it, and calls deleteCorruptedFile. That method lists every completed entry under the same
 * parent folder across all jobs. It uses movePhysicalFiles and collectChainFiles to follow delta
 * and link chains back toward a full backup and find entries whose chain contains the corrupted
 * one, then deletes those, the paired checksum entry and the entry itself.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.BfsException;
import com.ixdaria.afc.bfs.Link;
import com.ixdaria.afc.bfs.NameFilter;
import com.ixdaria.afc.bfs.cloud.BackupFileType;
import com.ixdaria.afc.bfs.cloud.CbfsException;
import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.bfs.cloud.Dest2Cloud;
import com.ixdaria.afc.bfs.cloud.FileSummaryCalculator;
import com.ixdaria.afc.event.CorruptedIndexEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Shares the base class's index and generalEvent, which the delete helpers use for their info
 * messages.
 */
public final class CorruptFileCleaner extends CloudBackupFileOps {
	private static ObcRes resource = ProjectInfo.getResource();

	public CorruptFileCleaner(String project, String cloudType, File root, String backupSetID,
	                          GeneralEvent event, Dest2Cloud d, CorruptedIndexEvent corruptedIndexEvent)
		throws CbfsException {
		super(project, cloudType, root, backupSetID, event, d, null);
	}

	/** Closes the index before its files are rebuilt. */
	public final void prepareRebuild() throws IOException {
		// Closes the index with true, so the rebuild works on closed index files.
		closeIndex(true);
	}

	public static void rebuildIndexes() {
		// Static; runs initialize without touching any instance's open index.
		initialize();
	}

	/** Opens the rebuilt index again. */
	public final void completeRebuild() throws IOException {
		// Run after the rebuild so this instance can use the index again.
		reopenIndex();
	}

	public final void close(boolean commit) {
		closeIndex(commit);
	}

	public final void commit() {
		flushIndex();
	}

	public final ArrayList<String> getBackupJobs() {
		return listBackupJobs();
	}

	public final BackupFileIterator getAllFiles() {
		return getFileIndex();
	}

	public final BackupFileIterator<BackupFile> iterateFiles(String inJob, String dirPath, NameFilter filter) {
		return listDirectFilesFiltered(inJob, dirPath, filter);
	}

	/** All files of a job. */
	public final BackupFileIterator<BackupFile> iterateFiles(String job) {
		return listJobFiles(job);
	}

	public final BackupFileIterator<BackupFile> getBackupFiles(String inJob, String dirPath) {
		return listDirectFiles(inJob, dirPath);
	}

	public final boolean isEmpty(String inJob, String dirPath) throws CbfsException {
		return isDirEmpty(inJob, dirPath);
	}

	public final BackupFileIterator<BackupFile> listAll(String job, NameFilter filter) throws CbfsException {
		return listFiles(job, filter);
	}

	public final InputStream openInputStream(String inJob, String dirPath, String type, String backupJob) throws CbfsException {
		return getInputStreamByKey(inJob, dirPath, type, backupJob);
	}

	/** Folder of a job's blocks at the destination. */
	public final String getJobPath(String job) {
		String root = getBackupRoot();
		char sep = FileUtil.getSeparator(root);
		// A separator is added only when the root lacks one at the end: root "/r/" gives "/r/job",
		// root "/r" with separator '/' also gives "/r/job".
		return root.charAt(root.length() - 1) == sep ? root + job : root + sep + job;
	}

	/**
	 * To verify CRC of a file.
	 */
	public final void verifyFileCrc(BackupFile file, long fileCRC, boolean crcReplaced,
	                                String outdatedJobID, FileSummaryCalculator summary,
	                                long nextCrcCheckDate, String remoteKey, GeneralEvent eventSrc,
	                                boolean isDontSizeBadFile, boolean isCorrectFileSize,
	                                boolean ignoreCrcCheckDateUpdate) {
		// Link, link-checksum and file-system entries are left alone; only data entries are
		// checked.
		if (!file.isLinkFile() && !file.isLinkChecksumFile()
			&& !file.isFileSystemObject()) {
			try {
				// Taken before any change, so the current-job rule below can tell whether the
				// entry was already marked on an earlier run.
				long previousFileCrcCode = file.getCheckSum();
				// The first matching case wins: a wrong size marks the entry; else, when the flag
				// is true, only the last CRC check date is set; else the checksum is treated as
				// wrong and the entry is marked.
				if (!isCorrectFileSize) {
					file.setCheckSum(-2L);
					String msg = resource.getMessage("CFS_FILE_SIZE_INCORRECT",
					                                 remoteKey, outdatedJobID, file.getFullPath(),
					                                 getChunkPath(file, 0), Long.toString(file.getFileSize()));
					eventSrc.fireInfoEvent(msg);

				} else if (ignoreCrcCheckDateUpdate) {
					file.setLastCrcCheck(nextCrcCheckDate);
				} else {
					file.setCheckSum(-2L);
					String msg = resource.getMessage("CFS_CHECKSUM_INCORRECT",
					                                 remoteKey, outdatedJobID, file.getFullPath(),
					                                 getChunkPath(file, 0));
					// A current-job entry gets an extra note that it will be uploaded in the next
					// job.
					if ("Current".equals(file.getInBackupJob())) {
						msg += resource.getMessage("CFS_UPLOAD_IN_NEXT_JOB");
					}
					eventSrc.fireInfoEvent(msg);
				}
				// Saved in all three cases before the delete decision, so the new mark or date is
				// stored even if the delete fails.
				updateFile(file);

				/* a file of a previous job is deleted once it is marked corrupted */
				if (!"Current".equals(file.getInBackupJob())) {
					if (file.getCheckSum() == -2L) {
						deleteCorruptedFile(file, summary);
					}
				} else {
					/* a current job file is deleted only if it was already marked corrupted before */
					if (previousFileCrcCode == -2L
						&& file.getCheckSum() == -2L) {
						deleteCorruptedFile(file, summary);
					}
				}
			} catch (Throwable t) {
				String errorMsg = resource.getMessage("CFS_VERIFY_CRC_FAILED",
				                                      remoteKey, outdatedJobID, file.getFullPath(),
				                                      getChunkPath(file, 0));
				eventSrc.fireErrorEvent(errorMsg);
			}
		}
	}

	/**
	 * Delete the inputFile from the server and also its related files (incremental files, checksum file).
	 *
	 * @param inputFile the file is to be deleted
	 * @param fileStats FileSummaryCalculator
	 */
	private void deleteCorruptedFile(BackupFile inputFile, FileSummaryCalculator fileStats)
		throws BfsException {
		// Does nothing unless the entry carries the -2 mark.
		if (inputFile.getCheckSum() == -2L) {
			/* delete the later files whose delta chain depends on the input file */
			FileSummaryCalculator summary = fileStats;
			// Completed, non-checksum entries of the parent folder across all jobs, sorted; it
			// includes the input entry itself.
			Collection fileList = listFilesInPath(FileUtil.getParentPath(inputFile.getFullPath()),
			                                      new NameFilter());
			BackupFile tmpFile = inputFile;
			for (Iterator itr = fileList.iterator(); itr.hasNext(); ) {
				BackupFile file2 = (BackupFile) itr.next();
				// Current-job entries depending on the corrupted one are only marked and saved
				// here, not deleted.
				if ("Current".equals(file2.getInBackupJob())) {
					if (movePhysicalFiles(file2, tmpFile)) {
						file2.setCheckSum(-2L);
						updateFile(file2);
					}
				} else if (!file2.isChecksumPairFile()
					&& !file2.isLinkChecksumFile()
					&& file2.getBackupJob().compareTo(tmpFile.getBackupJob()) >= 0) {
					// A full backup is the base of every later delta, so each completed entry
					// whose chain reaches it is deleted.
					if (tmpFile.isFullBackupFile()) {
						if (movePhysicalFiles(file2, tmpFile)) {
							boolean deleted = false;
							if (file2.isCompleted()) {
								deleted = deleteCorruptedEntry(file2.getInBackupJob(),
								                               file2.getFullPath(),
								                               BackupFileType
									                               .fromCode(file2.getType()),
								                               summary, file2.getBackupJob());
							}
							if (deleted) {
								StringBuffer sb = new StringBuffer();
								sb.append("[BackupSetCFS.deleteCorruptedFileHelper]");
								sb.append(resource
									          .getMessage("CFS_DELETE_CORRUPTED_DELTA_CHAIN",
									                      file2.getInBackupJob(), file2
										                      .getBackupJob(),
									                      file2.getFullPath(), file2
										                      .getType()));
								generalEvent.fireInfoEvent(sb.toString());
							}
						}

					} else if ((file2.isIncDeltaFile()
						|| file2.isLink2IncDelta())
						&& (movePhysicalFiles(file2, tmpFile)
						|| file2.equals(tmpFile))) {
						boolean deleted = false;
						if (file2.isCompleted()) {
							deleted = deleteCorruptedEntry(file2.getInBackupJob(),
							                               file2.getFullPath(),
							                               BackupFileType.fromCode(file2
								                                                       .getType()),
							                               summary, file2.getBackupJob());
						}
						if (deleted) {
							String msg = resource.getMessage("CFS_DELETE_CORRUPTED_DELTA_CHAIN",
							                                 file2.getInBackupJob(), file2
								                                 .getBackupJob(),
							                                 file2.getFullPath(), file2.getType());
							generalEvent.fireInfoEvent(msg);
						}
					}

				}
			}
			// For an incomplete input, a new summary is used from here on, so deleting its
			// checksum entry and the entry itself adds nothing to the caller's summary.
			if (!inputFile.isCompleted()) {
				summary = new FileSummaryCalculator();
			}

			/* delete the checksum file paired with the input file */
			if (BackupFileType.FILE.matchesCode(inputFile.getType())) {
				BackupFile checkSumFile = findFileByJob(inputFile.getInBackupJob(),
				                                   inputFile.getFullPath(),
				                                   BackupFileType.CHECKSUM,
				                                   inputFile.getBackupJob());
				if (checkSumFile != null) {
					deleteFile(checkSumFile, summary, false);
				}
			} else if (BackupFileType.DELTA_INC.matchesCode(inputFile.getType())
				|| BackupFileType.DELTA_DIFF.matchesCode(inputFile.getType())) {
				BackupFile deltaFile = findFileByJob(inputFile.getInBackupJob(),
				                                inputFile.getFullPath(),
				                                BackupFileType.CHECKSUM_DELTA,
				                                inputFile.getBackupJob());
				if (deltaFile != null) {
					deleteFile(deltaFile, summary, false);
				}
			} else if (BackupFileType.LINK.matchesCode(inputFile.getType())) {
				BackupFile deltaFile = findFileByJob(inputFile.getInBackupJob(),
				                                inputFile.getFullPath(),
				                                BackupFileType.LINK_CHECKSUM,
				                                inputFile.getBackupJob());
				if (deltaFile != null) {
					deleteFile(deltaFile, summary, false);
				}
			}
			// The corrupted entry is deleted after its dependants and its checksum pair.
			deleteFile(inputFile, summary, false);

			StringBuffer sb = new StringBuffer();
			sb.append("[BackupSetCFS.deleteCorruptedFile]");
			sb.append(resource.getMessage("CFS_DELETE_CORRUPTED_FILE",
			                              inputFile.getInBackupJob(),
			                              inputFile.getBackupJob(),
			                              inputFile.getFullPath(),
			                              inputFile.getType()));
			generalEvent.fireInfoEvent(sb.toString());
		}
	}

	/**
	 * Delete the file and its related checksum file from server.
	 *
	 * @param currentJobId
	 * @param fullPath
	 * @param type
	 * @param summary
	 * @param backupjobId
	 */
	private boolean deleteCorruptedEntry(final String currentJobId, final String fullPath,
	                                     final BackupFileType type,
	                                     final FileSummaryCalculator summary, final String backupjobId)
		throws CbfsException {
		// The paired checksum entry is deleted first and its result is ignored; the returned flag
		// reports only the delete of the main entry.
		if (BackupFileType.FILE == type) {
			delete(currentJobId, fullPath, backupjobId,
			            BackupFileType.CHECKSUM, summary);
		} else if (BackupFileType.DELTA_DIFF == type
			|| BackupFileType.DELTA_INC == type) {
			delete(currentJobId, fullPath, backupjobId,
			            BackupFileType.CHECKSUM_DELTA,
			            summary);
		}
		return delete(currentJobId, fullPath, backupjobId,
		                   type, summary);
	}

	private Collection listFilesInPath(String fullPath, NameFilter filter) {
		// Files are kept once per job. A non-file entry is kept only for the first job in JOB_SORT
		// order that has it, keyed by name, or by full path when the name is empty.
		HashSet dirNames = new HashSet(64);
		Collection list = new Vector(100, 100);
		Collection jobIDs = listBackupJobs();
		// Jobs are walked in JOB_SORT order; the final list is sorted again below with
		// BackupFile.sharedHelper.
		Collections.sort((List) jobIDs, JOB_SORT);
		for (Iterator itr = jobIDs.iterator(); itr.hasNext(); ) {
			String jobID = (String) itr.next();
			BackupFileIterator fileListIter = listDirectFilesFiltered(jobID, fullPath, filter);
			while (fileListIter.hasNext()) {
				BackupFile file = fileListIter.nextFile();

				// Skip listing checksum file and link checksum file.
				if (file.isChecksumPairFile() || file.isLinkChecksumFile()) {
					continue;
				}

				// Skip listing notcompleted files
				if (!file.isCompleted()) {
					continue;
				}

				if (file.isFile()) {
					list.add(file);
				} else {
					String name = file.getName();
					if ("".equals(name)) {
						name = file.getFullPath();
					}
					if (!dirNames.contains(name)) {
						list.add(file);
						dirNames.add(name);
					}
				}
			}
		}
		Collections.sort((List) list, BackupFile.sharedHelper);
		return list;
	}

	private boolean movePhysicalFiles(BackupFile containFile,
	                                  BackupFile targetFile)
		throws BfsException {
		// A full backup, or a link to one, depends on no other entry, so nothing can match.
		if (containFile.isFullBackupFile() || containFile.isLink2Full()) {
			return false;
		}

		String fullPath = containFile.getFullPath();
		ArrayList foundLinkedFile = new ArrayList();
		ArrayList linkedFile = new ArrayList();
		foundLinkedFile.add(containFile);
		// The start entry is the first element; earlier entries of its chain are added after it.
		collectChainFiles(fullPath, getBackupRoot(), foundLinkedFile,
		                  containFile, fullPath, containFile.getBackupJob(), false);
		Iterator itr = foundLinkedFile.iterator();
		if (itr.hasNext()) {
			if ((containFile = (BackupFile) itr.next()).isFullBackupFile() || containFile.isLink2Full()) {
				linkedFile.add(containFile);
			} else if ("D".equals(containFile.getType())
				|| containFile.isLink2DiffDelta()) {
				/* a differential file depends only on the last full file */
				BackupFile lastFullFile = findFullBackupFile(foundLinkedFile);
				if (lastFullFile == null) {
					/* no full file in the chain, nothing to match */
					return false;
				}
				linkedFile.add(containFile);
				linkedFile.add(lastFullFile);
			} else {
				// An incremental chain needs at least one earlier entry. From the chain, the
				// entries whose backup job equals the start entry's full backup job are kept.
				if (itr.hasNext()) {
					linkedFile.add(containFile);
					for (int i = 0; i < foundLinkedFile.size(); i++) {
						BackupFile file = (BackupFile) foundLinkedFile.get(i);
						if (file.getBackupJob().equals(containFile.getFullBackupJob())) {
							linkedFile.add(file);
							containFile = file;
						}
					}
				} else {
					return false;
				}
			}
		}
		// The target matches on in-job, backup job and type; path is not compared, since all
		// entries come from the same path.
		for (int i = 0; i < linkedFile.size(); i++) {
			BackupFile thisFile = (BackupFile) linkedFile.get(i);
			String job = thisFile.getInBackupJob();
			String bkupJob = thisFile.getBackupJob();
			String type = thisFile.getType();
			if (job.equals(targetFile.getInBackupJob())
				&& bkupJob.equals(targetFile.getBackupJob())
				&& type.equals(targetFile.getType())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first full entry or link to full in list order, or null when there is none.
	 */
	private static BackupFile findFullBackupFile(ArrayList fileList) {
		for (int i = 0; i < fileList.size(); i++) {
			BackupFile file = (BackupFile) fileList
				.get(i);
			if (file.isFullBackupFile() || file.isLink2Full()) {
				return file;
			}
		}
		return null;
	}

	private void collectChainFiles(String indev, String subdev,
	                               ArrayList foundLinkedFile,
	                               BackupFile containFile, String fullPath,
	                               String currentJobId,
	                               boolean collectChecksumFile)
		throws BfsException {

		// The folder is listed again on each call, including recursive ones after following a
		// link, so links into other folders are searched there.
		Collection fileList = listFilesInPath(FileUtil.getParentPath(fullPath), new NameFilter());
		boolean isContainFullBackupFile = hasFullBackup(new ArrayList(fileList));

		for (Iterator itr = fileList.iterator(); itr.hasNext(); ) {
			BackupFile serverFile = (BackupFile) itr.next();
			if (fullPath.equals(serverFile.getFullPath())) {
				if (serverFile.isChecksumPairFile()
					|| serverFile.isLinkChecksumFile()) {
					continue;
				}

				/* found the link remote file */
				if (serverFile.isLink2Delta() && !isContainFullBackupFile) {
					String targetFilePath = serverFile.getTarget();
					Link linkInfo = Link.parseLink(targetFilePath);
					BackupFile sourceLinkedFile = getTargetBackupFile(linkInfo);
					collectChainFiles(indev, subdev, foundLinkedFile,
					                  sourceLinkedFile, sourceLinkedFile.getFullPath(),
					                  sourceLinkedFile.getBackupJob(),
					                  collectChecksumFile);
					break;
				}

				// Only entries with the same path and an earlier backup job, by string comparison,
				// can be earlier links in the chain.
				if (currentJobId.compareTo(serverFile.getBackupJob()) > 0) {
					// While only the start entry is collected and it links to an incremental
					// delta, earlier entries outside its full backup job are skipped.
					if (foundLinkedFile.size() == 1
						&& containFile.isLink2IncDelta()
						&& !containFile.getFullBackupJob().equals(serverFile.getBackupJob())) {
						continue;
					}

					// A differential entry pulls in its own full backup from the same listing, and
					// the walk stops once the chain holds any full entry.
					if ("D".equals(serverFile.getType())) {
						if (!containsLinkTo(serverFile, foundLinkedFile)) {
							if (collectChecksumFile) {
								addRelatedChecksum(serverFile, foundLinkedFile);
							}
							if (currentJobId.compareTo(serverFile.getBackupJob()) != 0) {
								foundLinkedFile.add(serverFile);
							}
						}
						String fullBackupJob = serverFile.getFullBackupJob();
						BackupFile fullFile = findFullFile(fullBackupJob, fullPath, fileList);
						if (fullFile != null
							&& !containsLinkTo(fullFile, foundLinkedFile)) {
							if (collectChecksumFile) {
								addRelatedChecksum(fullFile, foundLinkedFile);
							}
							foundLinkedFile.add(fullFile);
						}
						if (hasFullBackup(foundLinkedFile)) {
							break;
						}
					}

					// Reaching a full entry ends the chain.
					if (serverFile.isFullBackupFile() || serverFile.isLink2Full()) {
						if (!containsLinkTo(serverFile, foundLinkedFile)) {
							if (collectChecksumFile) {
								addRelatedChecksum(serverFile, foundLinkedFile);
							}
							if (currentJobId.compareTo(serverFile.getBackupJob()) != 0) {
								foundLinkedFile.add(serverFile);
							}
						}
						break;
					} else if (serverFile.isLink2Delta() && !isContainFullBackupFile) {
						if (!containsLinkTo(serverFile, foundLinkedFile)) {
							if (collectChecksumFile) {
								addRelatedChecksum(serverFile, foundLinkedFile);
							}
							if (currentJobId.compareTo(serverFile.getBackupJob()) != 0) {
								foundLinkedFile.add(serverFile);
							}
						}
						String targetFilePath = serverFile.getTarget();
						Link linkInfo = Link.parseLink(targetFilePath);
						BackupFile sourceLinkedFile = getTargetBackupFile(linkInfo);
						collectChainFiles(indev, subdev, foundLinkedFile,
						                  sourceLinkedFile, sourceLinkedFile.getFullPath(),
						                  sourceLinkedFile.getBackupJob(),
						                  collectChecksumFile);
						break;

					} else {
						// Any other earlier entry, such as an incremental delta, is added and the
						// walk goes on to older entries.
						if (!containsLinkTo(serverFile, foundLinkedFile)) {
							if (collectChecksumFile) {
								addRelatedChecksum(serverFile, foundLinkedFile);
							}
							if (currentJobId.compareTo(serverFile.getBackupJob()) != 0) {
								foundLinkedFile.add(serverFile);
							}
						}
					}
				}
			}
		}
	}

	private static boolean hasFullBackup(ArrayList linkedFileList) {
		boolean hasFull = false;
		for (Iterator itr = linkedFileList.iterator(); itr.hasNext(); ) {
			BackupFile file = (BackupFile) itr.next();
			if (file.isFullBackupFile() || file.isLink2Full()) {
				hasFull = true;
				break;
			}
		}
		return hasFull;
	}

	private static boolean containsLinkTo(BackupFile file,
	                                      ArrayList list)
		throws BfsException {

		for (Iterator itr = list.iterator(); itr.hasNext(); ) {
			BackupFile linkFile = (BackupFile) itr.next();
			// Only link entries in the list are tested, each by parsing its target.
			if (!linkFile.isLinkFile()
				|| "".equals(file.getReverseLink())) {
				continue;
			}

			String target = linkFile.getTarget();
			Link link = Link.parseLink(target);
			String inbackupJob = link.getSetName();
			String backupJob = link.getSourcePath();
			String path = link.getKey();
			String type = link.getTargetPath();
			// Parsed link fields are compared in order: set name with in-job, source path with
			// backup job, key with path, and target path with type.
			if (inbackupJob.equals(file.getInBackupJob())
				&& backupJob.equals(file.getBackupJob())
				&& path.equals(file.getFullPath())
				&& type.equals(file.getType())) {
				return true;
			}

		}
		return false;
	}

	private void addRelatedChecksum(BackupFile file,
	                                ArrayList list) {
		BackupFile checksumFile = null;
		// Type codes map to checksum types as written: 2 to "C", 4 and 5 to "CD", 7 to "LC". With
		// any other code nothing is added.
		if (2 == file.getTypeCode()) {
			checksumFile = findFileByJob(file.getInBackupJob(),
			                        file.getFullPath(),
			                        BackupFileType.fromCode("C"), file.getBackupJob());
		}
		if (4 == file.getTypeCode() || 5 == file.getTypeCode()) {
			checksumFile = findFileByJob(file.getInBackupJob(),
			                        file.getFullPath(),
			                        BackupFileType.fromCode("CD"), file.getBackupJob());
		}
		if (7 == file.getTypeCode()) {
			checksumFile = findFileByJob(file.getInBackupJob(),
			                        file.getFullPath(),
			                        BackupFileType.fromCode("LC"), file.getBackupJob());
		}
		if (checksumFile != null) {
			list.add(checksumFile);
		}

	}

	private static BackupFile findFullFile(String backupJobId,
	                                       String fullPath, Collection list) {
		for (Iterator itr = list.iterator(); itr.hasNext(); ) {
			BackupFile file = (BackupFile) itr.next();
			// Returns the first entry with the same path that is full or links to full and has the
			// given full backup job; otherwise null.
			if (fullPath.equals(file.getFullPath())) {
				if ((file.isFullBackupFile() || file.isLink2Full())
					&& backupJobId.equals(file.getFullBackupJob())) {
					return file;
				}
			}
		}
		return null;
	}
}
