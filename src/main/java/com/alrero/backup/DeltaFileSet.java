/*
 * Tracks one backed-up entry (a source config, a root, or an extended path) together with two
 * parallel sets of bookkeeping, selected by a boolean flag: a last file, a done flag, a list of
 * accepted files and a list of pending deltas. Callers queue pending deltas, then call
 * generateDiskFileFor, which builds a VDDK disk entry and tries to base it on the sorted pending
 * deltas. Any pending delta that is not used as the base is moved into the accepted files list.
 * Errors and size or count thresholds make it fall back to the first entry it built. resolveFile
 * and createLocalFile turn the source or path into a BackupFileLocal through LocalFileFactory, and
 * copy gives an independent instance with fresh lists.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.vmware.vddk.VddkConfig;
import com.ixdaria.afc.vmware.vddk.VddkException2;
import com.ixdaria.afc.vmware.vddk.VddkFailure;
import com.ixdaria.afc.vmware.vddk.VddkFileEntry;
import com.ixdaria.afc.vmware.vddk.VddkInputStream;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Local class encapsulating a full file, all its deltas and its pending deltas
 */
public final class DeltaFileSet
{
	/**
	 * Used for the root path in isQuotaExceeded and handed unchanged to every copy.
	 */
	final private LocalFileFactory factory;

	/**
	 * Set to "root", "normal" or "extend" by the chosen constructor; getPath, matchesSet and
	 * resolveFile branch on it.
	 */
	private String type;
	/**
	 * Only the "normal" constructor sets this; root and extend instances keep it null unless
	 * setSource is called.
	 */
	private ManagedEntityConfig source;
	/**
	 * Read only for "extend" instances; the other constructors leave it as "".
	 */
	private String path;
	/**
	 * When false, every builder here passes "" in place of the source data string.
	 */
	private boolean includeId;
	private boolean ready;
	private VMHostVCenter backupJob;

	/**
	 * Used when the flag is false; lastFileNew through pendingNew are the same state for a true
	 * flag.
	 */
	private BackupFileLocal lastFile;
	private boolean done;
	private ArrayList<BackupFileLocal> deltas;
	private ArrayList<BackupFileLocal> pendingDeltas;
	private boolean dirty;

	private BackupFileLocal lastFileNew;
	private boolean doneNew;
	private ArrayList<BackupFileLocal> deltasNew;
	private ArrayList<BackupFileLocal> pendingNew;

	/**
	 * Builds a "root" instance with no source and an empty path.
	 */
	DeltaFileSet(LocalFileFactory ilff, VMHostVCenter jd, byte marker)
	{
		this.factory = ilff;
		this.path = "";
		this.includeId = true;
		this.ready = false;
		this.done = false;
		this.deltas = new ArrayList<BackupFileLocal>();
		this.pendingDeltas = new ArrayList<BackupFileLocal>();
		this.dirty = false;
		this.doneNew = false;
		this.deltasNew = new ArrayList<BackupFileLocal>();
		this.pendingNew = new ArrayList<BackupFileLocal>();
		this.type = "root";
		this.backupJob = jd;
	}

	/**
	 * Builds a "normal" instance whose path and title come from the given source.
	 */
	DeltaFileSet(LocalFileFactory ilff, VMHostVCenter jd, ManagedEntityConfig src, byte marker)
	{
		this.factory = ilff;
		this.path = "";
		this.includeId = true;
		this.ready = false;
		this.done = false;
		this.deltas = new ArrayList<BackupFileLocal>();
		this.pendingDeltas = new ArrayList<BackupFileLocal>();
		this.dirty = false;
		this.doneNew = false;
		this.deltasNew = new ArrayList<BackupFileLocal>();
		this.pendingNew = new ArrayList<BackupFileLocal>();
		this.type = "normal";
		this.source = src;
		this.backupJob = jd;
	}

	/**
	 * Builds an "extend" instance; the empty path set first is replaced by the given one.
	 */
	DeltaFileSet(LocalFileFactory ilff, VMHostVCenter jd, String path, byte marker)
	{
		this.factory = ilff;
		this.path = "";
		this.includeId = true;
		this.ready = false;
		this.done = false;
		this.deltas = new ArrayList<BackupFileLocal>();
		this.pendingDeltas = new ArrayList<BackupFileLocal>();
		this.dirty = false;
		this.doneNew = false;
		this.deltasNew = new ArrayList<BackupFileLocal>();
		this.pendingNew = new ArrayList<BackupFileLocal>();
		this.type = "extend";
		this.path = path;
		this.backupJob = jd;
	}

	public final String getType()
	{
		return this.type;
	}

	public final ManagedEntityConfig getSource()
	{
		return this.source;
	}

	public final void setSource(ManagedEntityConfig mec)
	{
		this.source = mec;
	}

	public final void setIncludeId(boolean value)
	{
		this.includeId = value;
	}

	/**
	 * Root instances, and normal ones without a source, both return "".
	 */
	public final String getPath()
	{
		if (this.type.equals("extend")) 
		{
			return this.path;
		}
		else 
		{
			if (this.type.equals("normal")) 
			{
				if (this.source != null) 
				{
					return this.source.getPath();
				}
			}

			return "";
		}
	}

	/**
	 * Gives "" when there is no source, so root and extend instances have an empty title unless
	 * setSource was used.
	 */
	public final String getTitle()
	{
		if (this.source != null)
		{
			return this.source.getFullPath();
		}

		return "";
	}

	public final boolean isConfigFile()
	{
		return this.source instanceof ConfigFile;
	}

	public final boolean isVmConfig()
	{
		return this.source instanceof VmConfig;
	}

	public final boolean isVddkDiskFile()
	{
		return this.source instanceof VddkDiskFile;
	}

	/**
	 * Any source that is not a VmConfig, including null, counts as not a template.
	 */
	public final boolean isVmTemplate()
	{
		if (!(this.source instanceof VmConfig))
		{
			return false;
		}
		else 
		{
			VmConfig vc = (VmConfig)this.source;
			if (vc.isTemplateVm())
			{
				return true;
			}

			return false;
		}
	}

	/**
	 * Picks the pending list for the flag. Builds a base disk entry, then tries to build a delta
	 * entry on top of the sorted pending deltas, and moves every pending file it does not reuse
	 * into the files list. Returns a local file for the chosen entry, or null when the source is
	 * not a VDDK disk, access mode is off, the entry is invalid, or an exception occurs.
	 */
	private BackupFileLocal generateDisk(VMHostVCenter job, String fname, String cur, boolean isEs, boolean vddkAccessMode, String vddkTransport, long vddkDeltaSuitableSize, int vddkDeltaMaxThreshold, int vddkDeltaMaxThrRatio, BackupSetEvent event, ObcRes res)
	{
		VddkDiskFile vf = null;
		BackupFile2 df1 = null;

		boolean es = isEs;

		ArrayList<BackupFileLocal> pd = es ? this.pendingNew : this.pendingDeltas;

		if ((this.source instanceof VddkDiskFile))
		{
			vf = (VddkDiskFile)this.source;
		}

		// Without a VDDK disk source or access mode, all pending deltas become ordinary files and
		// nothing is generated.
		if ((vf == null) || (!vddkAccessMode))
		{
			Iterator<BackupFileLocal> it = pd.iterator();
			while (it.hasNext())
			{
				BackupFileLocal df = it.next();
				addFile(df, es);
			}

			return null;
		}

		// Used only to name the device in error logs.
		String deviceId = FileUtil.getBaseName(this.source.getFullPath());

		// transfer mode is "I" unless "F" or "D" is requested
		String xferMode = "I";
		if ("F".equals(vddkTransport)) 
		{
			xferMode = "F";
		}
		else 
		{
			if ("D".equals(vddkTransport)) 
			{
				xferMode = "D";
			}
		}

		try 
		{
			BackupFile2 result;
			// The base entry uses a null track id and an empty delta path; every failure or
			// threshold branch below falls back to it.
			if ((result = vf.createDiskEntry(job.getVddkLibrary(), job.getVddkConnection(), null, fname, "", xferMode, cur)) == null) 
			{
				throw new VddkException2("VDDK not support (VM virtual device) [Reason: Fail to generate full disk config]");
			}

			// Reuse is attempted only with pending deltas and a transfer mode other than "F";
			// otherwise the else branch moves all of them to the files list.
			if ((pd != null) && (pd.size() != 0) && (!"F".equals(xferMode))) 
			{
				BackupFileLocal[] reuseFiles = null;
				int midx = 0;
				try 
				{
					if (pd.size() == 0) 
					{	
						throw new VddkException2("Delta is broken");
					}

					ArrayList vfes = new ArrayList();
					Iterator<BackupFileLocal> iter = pd.iterator();
					while (iter.hasNext()) 
					{
						BackupFileLocal pdf = iter.next();
						VddkFileEntry vfe;
						// Pending files that VddkFileEntry.parse rejects are left out here but are
						// not in reuseFiles, so remainingFiles later moves them to the files list.
						if ((vfe = VddkFileEntry.parse(pdf.getExMailId(), pdf)) != null) 
						{
							vfes.add(vfe);
						}
					}

					Object[] opfiles;
					// A null or empty sort result jumps to the catch below, which falls back to
					// the base entry.
					if ((opfiles = VMwareQuotaReporter.sortDeltas(vfes)) == null || opfiles.length == 0) 
					{
						throw new VddkException2("Delta is broken");
					}

					reuseFiles = new BackupFileLocal[opfiles.length];
					for (int i=0; i<reuseFiles.length; i++)
					{
						reuseFiles[i] = (BackupFileLocal)opfiles[i];
						job.logVddk(reuseFiles[i].getExMailId());
					}

					BackupFileLocal[] nof;
					if ((nof = remainingFiles(pd, reuseFiles)) != null)
					{
						for (BackupFileLocal f : nof) 
						{
							addFile(f, es);
						}
					}

					// Outside "D" mode the last sorted delta becomes the base; with 3 reused files
					// midx is 2, the entry is built from reuseFiles[2], and midx ends at 3.
					if (!"D".equals(xferMode))
					{
						midx = reuseFiles.length - 1;
					}
					else if (reuseFiles.length > 1)
					{
						try
						{
							// In "D" mode the second sorted delta is tried first. If its entry is
							// valid, midx resets to 0 so the block below rebuilds from the first
							// delta. If it is not valid, the entry is kept and deltas after index
							// 1 are moved to the files list.
							midx = 1;
							BackupFileLocal f = reuseFiles[midx++];
							if ((df1 = vf.createDiskEntry(job.getVddkLibrary(), job.getVddkConnection(), VMwareQuotaReporter.trackIdOf(f), fname, VMwareQuotaReporter.getDeltaPath(f), xferMode, cur)).isValid()) 
							{
								midx = 0;
								df1 = null;
							}
							else 
							{
								for (int j = midx; j < reuseFiles.length; j++) 
								{
									BackupFileLocal f1 = reuseFiles[j];
									addFile(f1, es);
								}
							}
						}
						catch (VddkException2 e)
						{
							midx = 0;
							df1 = null;
						}
					}

					// Builds from reuseFiles[midx], then moves the deltas after it to the files
					// list; midx ends as the count of deltas consumed.
					if (df1 == null)
					{
						try
						{
							BackupFileLocal f = reuseFiles[midx++];
							df1 = vf.createDiskEntry(job.getVddkLibrary(), job.getVddkConnection(), VMwareQuotaReporter.trackIdOf(f), fname, VMwareQuotaReporter.getDeltaPath(f), xferMode, cur);
							for (int j = midx; j < reuseFiles.length; j++) 
							{
								BackupFileLocal f1 = reuseFiles[j];
								addFile(f1, es);
							}
						}
						catch (VddkFailure e)
						{
							for (BackupFileLocal f3 : reuseFiles) 
							{
								addFile(f3, es);
							}
							logDeltaError(event, res, null, deviceId);
							df1 = result;
						}
					}
				}
				catch (VddkException2 dmjde)
				{
					logDeltaError(event, res, null, deviceId);

					BackupFileLocal[] nof;
					if ((nof = (reuseFiles != null) ? reuseFiles : remainingFiles(pd, null)) != null)
					{
						for (BackupFileLocal f : nof) 
						{
							addFile(f, es);
						}
					}
					df1 = result;
					dmjde.printStackTrace();
				}

				// These checks run only for a delta entry whose delta type is not "F". filesNum is
				// the number of sorted deltas consumed. With threshold 2 and filesNum 3, 2 < 3, so
				// those 3 deltas are moved to the files list and the base entry is used; -1
				// disables the check.
				if ((df1 != null) && (!"F".equals(df1.getDeltaType()))) 
				{
					int filesNum = midx;

					if ((vddkDeltaMaxThreshold != -1) && (vddkDeltaMaxThreshold < filesNum))
					{
						for (midx = 0; midx < filesNum; midx++) 
						{
							addFile(reuseFiles[midx], es);
						}

						df1 = result;
						String rue = res.getMessage("VMWARE_VDDK_DELTA_BLOCK_EXCEEDED_MAX_DELTA", new Object[] { df1.getFullPath(), Integer.toString(vddkDeltaMaxThreshold) });

						event.fireLogInfoEvent(rue);
						event.fireLogServerInfoEvent(rue);
					}
					else 
					{
						long blocks;
						// A base size of zero or less skips both remaining checks. The message
						// shows sizes shifted right by 20, so 3145728 becomes 3.
						if ((blocks = result.getSize()) > 0L) 
						{
							if (blocks < vddkDeltaSuitableSize) 
							{
								for (midx = 0; midx < filesNum; midx++) 
								{
									addFile(reuseFiles[midx], es);
								}

								df1 = result;
								String err = res.getMessage("VMWARE_VDDK_SMALL_DELTA_SIZE", new Object[] { df1.getFullPath(), Long.toString(vddkDeltaSuitableSize >> 20), Long.toString(blocks >> 20) });

								event.fireLogInfoEvent(err);
								event.fireLogServerInfoEvent(err);
							}
							else 
							{
								long deltaSize;
								long ratio;
								if ((vddkDeltaMaxThrRatio != -1) && ((deltaSize = df1.getSize()) > 0L))
								{
									// Integer percentage of delta size over base size. A delta of
									// 30 against a base of 200 gives 15, which exceeds a ratio of
									// 10, so the base entry is used; -1 disables this check.
									if ((ratio = deltaSize * 100L / blocks) > vddkDeltaMaxThrRatio)
									{
										for (midx = 0; midx < filesNum; midx++) 
										{
											addFile(reuseFiles[midx], es);
										}

										df1 = result;
										String err = res.getMessage("VMWARE_VDDK_OVER_DELTA_RATIO", new Object[] { df1.getFullPath(), Integer.toString(vddkDeltaMaxThrRatio), Long.toString(ratio) });

										event.fireLogInfoEvent(err);
										event.fireLogServerInfoEvent(err);
									}
								}
							}
						}
					}
				}
			}
			else 
			{
				if ((pd != null) && (pd.size() > 0)) 
				{
					Iterator<BackupFileLocal> it = pd.iterator();
					while (it.hasNext()) 
					{
						BackupFileLocal df = it.next();
						addFile(df, es);
					}
				}

				df1 = result;
			}

			if (df1 == null) 
			{
				throw new VddkException2("VDDK not support (VM virtual device) [Reason: Fail to generate disk config]");
			}

			// A valid entry is either downloaded directly or wrapped in a read stream. The stream
			// is registered with the job, and its total size becomes the entry's size.
			if (df1.isValid()) 
			{
				if (VddkConfig.directMode)
				{
					df1.download(job.getVddkLibrary(), job.getVddkConnection());
				}
				else 
				{
					VddkInputStream vf2 = new VddkInputStream(job.getVddkLibrary(), job.getVddkConnection(), df1.getDisk(), BackupFile2.getVersion(), LineCommandUtil.formatValue(df1.getData()).getBytes(), df1.getLocalFilePath());

					df1.setSize(vf2.getTotalSize());

					job.addReadStream(vf2);
				}

				BackupFileLocal df2 = createLocalFileFrom(df1);

				// The filter is passed as "" when the entry's delta type is "F".
				VMwareQuotaReporter.setVddkParams(df2, df1.getDeltaPath(), df1.getIndex(), df1.getUuid(), df1.getDeltaType(), df1.getUuid(), "F".equals(df1.getDeltaType()) ? "" : df1.getDisk().getFilter());

				return df2;
			}

			// An invalid entry is only logged, and the method returns null.
			job.logVddk("Same VDDK delta info");
		}
		catch (Exception e)
		{
			logDeltaError(event, res, e.getMessage(), deviceId);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Copies pd and removes each reused file by equals, first match only. Returns null rather than
	 * an empty array when nothing is left, so callers must check for null.
	 */
	private static BackupFileLocal[] remainingFiles(ArrayList<BackupFileLocal> pd, BackupFileLocal[] reusedFiles)
	{
		ArrayList remainingFiles = new ArrayList();
		Iterator<BackupFileLocal> iter = pd.iterator();
		while (iter.hasNext()) 
		{
			BackupFileLocal pdf = iter.next();
			remainingFiles.add(pdf);
		}

		if ((reusedFiles != null) && (reusedFiles.length > 0)) 
		{
			for (BackupFileLocal rf : reusedFiles) 
			{
				remainingFiles.remove(rf);
			}
		}

		if (remainingFiles.size() > 0) 
		{
			BackupFileLocal[] files = new BackupFileLocal[remainingFiles.size()];
			Object[] oobj = remainingFiles.toArray(files);
			return (BackupFileLocal[])oobj;
		}

		return null;
	}

	/**
	 * Does nothing unless both event and res are present. A message produces error events naming
	 * the device and the reason; a null message produces two info events instead.
	 */
	private static void logDeltaError(BackupSetEvent event, ObcRes res, String message, String fileName)
	{
		if ((event == null) || (res == null)) 
		{
			return;
		}

		if (message != null) 
		{
			String errorMessage = new StringBuffer().append(res.getMessage("VMWARE_VDDK_DELTA_ERROR")).append(" ").append(res.getMessage("VIRTUAL_MACHINE")).append(" = \"").append(fileName).append("\" ").append(res.getMessage("REASON")).append(" = \"").append(message).append("\"").toString();

			event.fireLogErrorEvent(errorMessage);
			event.fireLogLocalErrorEvent(errorMessage);
		}
		else 
		{
			String errorMessage = res.getMessage("BROKEN_LINK_DELTA_TPLATE");
			event.fireLogInfoEvent(errorMessage);
			event.fireLogLocalInfoEvent(errorMessage);

			errorMessage = res.getMessage("VMWARE_VDDK_DELTA_ERROR_IDXNEW", fileName);

			event.fireLogInfoEvent(errorMessage);
			event.fireLogLocalInfoEvent(errorMessage);
		}
	}

	/**
	 * Without a source, the display path is the root folder name when fname ends with it,
	 * otherwise the text after the last "/". For example, "a/b/c" gives "c", and a name with no
	 * "/" is kept whole. If this lookup throws, fname is kept. With a source, these values are
	 * replaced by the source's own.
	 */
	private BackupFileLocal createLocalFile(ManagedEntityConfig src, String fname)
	{
		String i = "";
		String mailId = "";
		String dpath = fname;
		String source = "";
		String parent_source = "";
		try {
			if (fname.endsWith(this.backupJob.rootFolderName()))
				dpath = this.backupJob.rootFolderName();
			else
				dpath = fname.substring(fname.lastIndexOf("/") + 1);
		}
		catch (Exception e) {/* keep the name as given */}

		if (src != null)
		{
			mailId = src.getEntityId();
			dpath = src.getDisplayName();
			source = String.valueOf(src.getChecksum());
			parent_source = src.getParentName();
			// When includeId is off, an empty config is passed instead of the source config.
			i = this.includeId ? src.getDataString() : "";
		}
		return LocalFileFactory.buildBackupFile(null, fname, null, mailId, dpath, source, parent_source, i);
	}

	/**
	 * Builds from the config file's own name, override path and metadata, honouring includeId for
	 * the data string.
	 */
	private BackupFileLocal createLocalFileFrom(ConfigFile cf)
	{
		return LocalFileFactory.buildBackupFile(cf, cf.getFileName(), cf.getOverridePath(), cf.getEntityId(), cf.getDisplayName(), String.valueOf(cf.getChecksum()), cf.getParentName(), this.includeId ? cf.getDataString() : "");
	}

	/**
	 * Only a "normal" instance with a source can reject a set, by asking the source whether to
	 * apply given pbs.isRelated on its path; root and extend instances always match.
	 */
	public final boolean matchesSet(BackupSet pbs)
	{
		if (this.type.equals("normal"))
		{
			if (this.source != null)
			{
				if (!this.source.shouldApply(pbs.isRelated(getPath())))
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Instances without a source are never special.
	 */
	public final boolean isSpecial()
	{
		if (this.source != null)
		{
			return this.source.isHidden();
		}

		return false;
	}

	public final BackupFileLocal getLastFile(boolean es)
	{
		if (es)
		{
			return this.lastFileNew;
		}
		return this.lastFile;
	}

	/**
	 * The es flag picks lastFileNew, otherwise lastFile is set.
	 */
	public final void setLastFile(BackupFileLocal blf, boolean es)
	{
		if (es)
		{
			this.lastFileNew = blf;
		}
		else
		{
			this.lastFile = blf;
		}
	}

	public final void addFile(BackupFileLocal blf, boolean es)
	{
		if (es)
		{
			this.deltasNew.add(blf);
		}
		else
		{
			this.deltas.add(blf);
		}
	}

	/**
	 * Returns the live list, so changes a caller makes to it change this instance.
	 */
	public final ArrayList<BackupFileLocal> getFiles(boolean es)
	{
		if (es)
		{
			return this.deltasNew;
		}
		return this.deltas;
	}

	/**
	 * The es flag picks pendingNew, otherwise pending deltas go to pendingDeltas.
	 */
	public final void addPendingDelta(BackupFileLocal blf, boolean es)
	{
		if (es)
		{
			this.pendingNew.add(blf);
		}
		else
		{
			this.pendingDeltas.add(blf);
		}
	}

	public final boolean isDone(boolean es)
	{
		if (es)
		{
			return this.doneNew;
		}
		return this.done;
	}

	public final void setDone()
	{
		this.done = true;
	}

	public final boolean isReady(boolean es)
	{
		return this.ready;
	}

	/**
	 * True when the files of the source need more room than the spool area has free.
	 */
	public final boolean isQuotaExceeded(boolean es)
	{
		long need = 0L;
		ArrayList<ConfigFile> files = (this.source != null) ? this.source.getFileEntries() : null;
		for (int i = 0; (files != null) && (i < files.size()); i++)
			need += files.get(i).getSize();
		return need > new java.io.File(this.factory.getRootPath()).getUsableSpace();
	}

	/**
	 * The copy shares factory, job and source. Each entry of deltas and pendingDeltas is cloned,
	 * while deltasNew and pendingNew get new lists holding the same entries. Adding to the copy's
	 * lists never changes this instance's lists.
	 */
	public final DeltaFileSet copy()
	{
		// Starts from the root constructor; type and the other fields are overwritten right after.
		DeltaFileSet dfs = new DeltaFileSet(this.factory, this.backupJob, (byte) 0);
		dfs.type = this.type;
		dfs.backupJob = this.backupJob;
		dfs.source = this.source;
		dfs.path = this.path;
		dfs.includeId = this.includeId;
		dfs.ready = this.ready;
		dfs.lastFile = this.lastFile;
		dfs.done = this.done;
		for (BackupFileLocal blf : this.deltas) 
		{
			dfs.deltas.add((BackupFileLocal)blf.clone());
		}

		for (BackupFileLocal blf : this.pendingDeltas) 
		{
			dfs.pendingDeltas.add((BackupFileLocal)blf.clone());
		}

		dfs.dirty = this.dirty;
		dfs.lastFileNew = this.lastFileNew;
		dfs.doneNew = this.doneNew;
		for (BackupFileLocal blf : this.deltasNew) 
		{
			dfs.deltasNew.add(blf);
		}

		for (BackupFileLocal blf : this.pendingNew) 
		{
			dfs.pendingNew.add(blf);
		}

		return dfs;
	}

	public final Object clone()
	{
		return copy();
	}

	/**
	 * Reports the job's isInterrupted value.
	 */
	static boolean isJobReady(DeltaFileSet dfs)
	{
		return dfs.backupJob.isInterrupted();
	}

	/**
	 * Prefers the source's child entries; with no source, lists all VMs from the job; with
	 * neither, returns null.
	 */
	static Collection getItems(DeltaFileSet dfs)
	{
		if (dfs.source != null)
		{
			return dfs.source.getChildEntries();
		}
		else if (dfs.backupJob != null)
		{
			return dfs.backupJob.listAllVms();
		}
		else
		{
			return null;
		}
	}

	/**
	 * For a ConfigFile source, the flag's last file supplies the last-modified time before the
	 * local file is built. A "normal" instance builds from the source's Name2, or returns null
	 * without one. Root and extend instances build from their stored path.
	 */
	static BackupFileLocal resolveFile(DeltaFileSet dfs, boolean es)
	{
		if ((dfs.source instanceof ConfigFile))
		{
			BackupFileLocal lfile = dfs.getLastFile(es);
			if (lfile != null)
			{
				((ConfigFile)dfs.source).setLastModified(lfile.getLongLastModified());
			}
			return dfs.createLocalFileFrom((ConfigFile)dfs.source);
		}

		BackupFileLocal local;
		if ("normal".equals(dfs.type))
		{
			ManagedEntityConfig source = dfs.source;
			if ((source != null) && (source.getName2() != null))
			{
				return LocalFileFactory.buildBackupFile(null, source.getName2(), source.getOverridePath(), source.getEntityId(), source.getDisplayName(), String.valueOf(source.getChecksum()), source.getParentName(), dfs.includeId ? source.getDataString() : "");
			}
			local = null;
		}
		else
		{
			local = dfs.createLocalFile(dfs.source, dfs.path);
		}
		return local;
	}

	/**
	 * Thin static entry point to generateDisk, passing every argument through in order.
	 */
	static BackupFileLocal generateDiskFileFor(DeltaFileSet dfs, VMHostVCenter job, String filePath, String bid, boolean es, boolean vddkUT, String vddkTransport, long vddkDeltaSuitableSize, int vddkDeltaMaxThreshold, int vddkDeltaMaxThrRatio, BackupSetEvent e, ObcRes r)
	{
		return dfs.generateDisk(job, filePath, bid, es, vddkUT, vddkTransport, vddkDeltaSuitableSize, vddkDeltaMaxThreshold, vddkDeltaMaxThrRatio, e, r);
	}

	/**
	 * Only VDDK disk sources are checked, and canAccess can throw VddkException2 to the caller;
	 * other sources return without any call.
	 */
	static void prepareDisk(DeltaFileSet dfs) throws VddkException2
	{
		if (!(dfs.source instanceof VddkDiskFile))
		{}
		else
		{
			((VddkDiskFile)dfs.source).canAccess(dfs.backupJob.getVddkLibrary(), dfs.backupJob.getVddkConnection());
		}
	}
}
