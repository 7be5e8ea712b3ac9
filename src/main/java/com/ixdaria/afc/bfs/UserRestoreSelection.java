package com.ixdaria.afc.bfs;

import com.ixdaria.afc.bfs.cloud.BackupFileType;
import com.ixdaria.afc.util.FileUtil;

import java.util.ArrayList;

/**
 * <b>UserRestoreSelection</b>
 * <p>
 * 
 * Data class for restoring. It holds the selected and deselected user choices.
 */
final public class UserRestoreSelection implements BackupFileConstants, BfsConfig
{

	private ArrayList<SelectionEntry> includeList;

	private ArrayList<SelectionEntry> excludeList;

	private ScopeType mode;

	private NameFilter fileFilter;

	private boolean followLink;

	private boolean mergeDelta;

	/**
	 * Constructor
	 * 
	 * @param alSelectUserChoices
	 *            list of selected {@link SelectionEntry}s
	 * @param alDeselectUserChoices
	 *            list of deselected {@link SelectionEntry}s
	 * @param rv
	 *            Result View type to indicate what objects to select
	 * @param fileFilter
	 *            Filter object
	 * @param bFollowLink
	 *            indicate whether link be followed
	 * @param bMergeDelta
	 *            ignored; delta merging is always off
	 */
	public UserRestoreSelection(ArrayList<SelectionEntry> alSelectUserChoices, ArrayList<SelectionEntry> alDeselectUserChoices, ScopeType rv, NameFilter fileFilter, boolean bFollowLink, boolean bMergeDelta)
	{
		includeList = alSelectUserChoices;
		excludeList = alDeselectUserChoices;
		mode = rv;
		this.fileFilter = fileFilter;
		followLink = bFollowLink;
		// The bMergeDelta argument is ignored; delta merging is always off.
		mergeDelta = false;
	}

	public final ScopeType getMode()
	{
		return mode;
	}

	public final NameFilter getFileFilter()
	{
		return fileFilter;
	}

	public final boolean isFollowLink()
	{
		return followLink;
	}

	public final boolean isMergeDelta()
	{
		return mergeDelta;
	}

	/**
	 * Validate if file shall be restored.
	 * 
	 * @param file
	 *            The file being validated.
	 * @param scope
	 *            The scope of validation.
	 * 
	 * @return ValidationFlags object indicating what to restore.
	 */
	public final ValidationFlags resolveSelection(BackupFile file, String scope)
	{
		String includePath = "";
		String scopePath = "";
		boolean bIncluded = false;
		boolean bEqualIncludePath = false;
		boolean bEqualScopePath = false;
		String path = file.getFullPath();
		int pathLen = path.length();
		String tt = file.getType();
		BackupFileType et = BackupFileType.fromCode(tt);
		String bj = file.getBackupJob();
		String ibj = file.getInBackupJob();
		String backupJob;
		// Passing a null scope throws here; an empty scope skips all scope checks.
		int scopeLen = scope.length();

		for (SelectionEntry uc : includeList)
		{
			String candidate = uc.getPath();
			int candidateLen = candidate.length();
			// An empty include path selects everything and ends the check at once.
			if ("".equals(candidate))
			{
				// select all
				return ALL_FLAGS;
			}

			if (path.equals(candidate))
			{
				// exact match
				BackupFileType ft = uc.getType();
				// In ALL mode an exact match on a non-directory choice must also match type,
				// in-backup job and backup job; a link and a file or delta of the same path count
				// as the same type.
				if (mode == ScopeType.ALL && ft != BackupFileType.DIR)
				{
					boolean selected = false;
					if (et == ft)
					{
						selected = true;
					}
					else
					{
						if ((et == BackupFileType.LINK) && (ft == BackupFileType.FILE || ft == BackupFileType.DELTA_DIFF || ft == BackupFileType.DELTA_INC))
						{
							// selecting file version but deleted link
							selected = true;
						}
						else if ((ft == BackupFileType.LINK) && (et == BackupFileType.FILE || et == BackupFileType.DELTA_DIFF || et == BackupFileType.DELTA_INC))
						{
							// deleted file version but selecting link
							selected = true;
						}
					}
					if (!selected)
					{
						// file type mismatch; skip
						continue;
					}
					if (!ibj.equals(uc.getInBackupJob()))
					{
						// in-backup job mismatch; skip
						continue;
					}

					backupJob = uc.getBackupJob();
					if (!bj.equals(backupJob))
					{
						// backup job mismatch; skip
						continue;
					}
				}

				includePath = candidate;
				bIncluded = true;
				bEqualIncludePath = true;
				continue;
			}

			// Only a longer candidate than the best match so far can replace it, so the deepest
			// enclosing choice wins.
			if (pathLen >= candidateLen && includePath.length() < candidateLen)
			{
				if (path.startsWith(candidate))
				{
					// matches an include path
					String ipTemp = path;
					// The walk up parent paths makes sure the prefix ends on a path boundary, so
					// "/a/b" does not match "/a/bc".
					while (ipTemp != null)
					{
						if (ipTemp.equals(candidate))
						{
							includePath = candidate;
							bIncluded = true;
							bEqualIncludePath = true;
							break;
						}
						ipTemp = FileUtil.getParentPath(ipTemp);
					}
				}
			}

			if (scopeLen == 0)
			{
				continue;
			}

			if (scopeLen >= candidateLen && scopePath.length() < candidateLen)
			{
				// check if the include path is a prefix of the scope
				if (scope.startsWith(candidate))
				{
					// see whether we should select current dir and its content
					String spTemp = scope;
					while (spTemp != null)
					{
						if (spTemp.equals(candidate))
						{
							scopePath = candidate;
							bIncluded = true;
							bEqualScopePath = true;
							break;
						}
						spTemp = FileUtil.getParentPath(spTemp);
					}
				}
			}
		}

		if (bIncluded == false)
		{
			// no selection made
			return DEFAULT_FLAGS;
		}

		for (SelectionEntry uc : excludeList)
		{
			String candidate = uc.getPath();
			int candidateLen = candidate.length();
			if (path.equals(candidate))
			{
				// exact match
				BackupFileType ft = uc.getType();
				if (mode == ScopeType.ALL && ft != BackupFileType.DIR)
				{
					// Exclusion on an exact match needs an identical type, without the link and
					// file equivalence allowed for inclusion.
					if (et != ft || !ibj.equals(uc.getInBackupJob()))
					{
						continue;
					}
					backupJob = uc.getBackupJob();
					if (!bj.equals(backupJob))
					{
						continue;
					}
				}

				includePath = candidate;
				bIncluded = false;
				bEqualIncludePath = false;
				continue;
			}

			if (pathLen >= candidateLen && includePath.length() < candidateLen)
			{
				if (path.startsWith(candidate))
				{
					// matches an exclude path
					String ipTemp = path;
					while (ipTemp != null)
					{
						if (ipTemp.equals(candidate))
						{
							includePath = candidate;
							bIncluded = false;
							bEqualIncludePath = false;
							break;
						}
						ipTemp = FileUtil.getParentPath(ipTemp);
					}
				}
			}

			if (scopeLen == 0)
			{
				continue;
			}

			if (scopeLen >= candidateLen && scopePath.length() < candidateLen)
			{
				// check if the exclude path is a prefix of the scope
				if (scope.startsWith(candidate))
				{
					// see whether we should deselect current dir and its content
					String spTemp = scope;
					while (spTemp != null)
					{
						if (spTemp.equals(candidate))
						{
							scopePath = candidate;
							bIncluded = false;
							bEqualScopePath = false;
							break;
						}
						spTemp = FileUtil.getParentPath(spTemp);
					}
				}
			}
		}

		return new ValidationFlags(bIncluded, bEqualScopePath, bEqualIncludePath);
	}

	/**
	 * Returns true when path or scope is an ancestor of some include or exclude choice; a
	 * select-all choice returns false at once.
	 */
	public final boolean isPathSelected(String path, String scope)
	{
		int pathLen = path == null ? 0 : path.length();
		int scopeLen = scope == null ? 0 : scope.length();
		for (SelectionEntry uc : includeList)
		{
			String candidate = uc.getPath();

			if ("".equals(candidate))
			{
				// select all
				return false;
			}

			int candidateLen = candidate.length();
			if (path != null && candidateLen > pathLen)
			{
				if (candidate.startsWith(path))
				{
					String temp = candidate;
					while (temp != null)
					{
						if (temp.equals(path))
						{
							return true;
						}
						temp = FileUtil.getParentPath(temp);
					}
				}
			}

			if (scope == null)
			{
				// continue to test rest of include and exclude user choices
				continue;
			}

			if (candidateLen > scopeLen && candidate.startsWith(scope))
			{
				// see whether we should select current dir and its content
				String spTemp = candidate;
				while (spTemp != null)
				{
					if (spTemp.equals(scope))
					{
						return true;
					}
					spTemp = FileUtil.getParentPath(spTemp);
				}
			}
		}

		for (SelectionEntry uc : excludeList)
		{
			String candidate = uc.getPath();
			int candidateLen = candidate.length();

			if (path != null && candidateLen > pathLen)
			{
				if (candidate.startsWith(path))
				{
					String temp = candidate;
					while (temp != null)
					{
						if (temp.equals(path))
						{
							return true;
						}
						temp = FileUtil.getParentPath(temp);
					}
				}
			}

			if (scope == null)
			{
				continue;
			}

			if (candidateLen > scopeLen && candidate.startsWith(scope))
			{
				// see whether we should select current dir and its content
				String spTemp = candidate;
				while (spTemp != null)
				{
					if (spTemp.equals(scope))
					{
						return true;
					}
					spTemp = FileUtil.getParentPath(spTemp);
				}
			}
		}

		return false;
	}

	@Override
	public final String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("UserRestoreSelection{").append("alSelectUserChoices=").append(this.includeList).append(", alDeselectUserChoices=").append(this.excludeList).append(", rv=").append(this.mode).append(", ff=").append(this.fileFilter).append(", bFollowLink=").append(this.followLink).append(", bMergeDelta=").append(this.mergeDelta).append('}');

		return sb.toString();
	}
}
