/*
 * Lets the user choose restore destinations for an Oracle database: one database-area directory,
 * online redo log destinations, and a name and directory pair per file for control files,
 * datafiles with tempfiles, and redo log groups. populate reads the mappings from the
 * OracleDbRestoreOption held by the RestoreOption and rebuilds the rows only when the alternate
 * connection's name or path changed since the last rebuild. For each mapped key, the name field,
 * directory item, key and extension sit in parallel arrays at one shared index, which
 * validateInput and applyChanges walk later. applyChanges writes edited paths back into the very
 * lists and maps populate fetched, so it depends on the arrays from the most recent populate. Keys
 * with an OMF placeholder get hidden rows that are never written back.
 */
package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.ErrorReporter;
import com.ixdaria.AlreRo.uicomponent.JFilePathItem;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.rset.file.OracleDbRestoreOption;
import com.alrero.backup.OracleManager;
import com.alrero.backup.OracleCloneConfig;
import com.alrero.backup.PathMapping;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * Implements UIConstants for RESTORE_SECTION_COLOR, which jbInit uses on every title. The
 * component tree is built once in the constructor, and populate later refills only the row panels.
 */
public class JRestoreOracleDBFileLocationPanel extends JPanel implements UIConstants {
	private ErrorReporter messageHandler; // externally provided.

	private RestoreOption restoreLocation; // externally provided.

	/**
	 * Online log destinations from the restore config. applyChanges updates their targets in
	 * place, with entry i matched to redoLogFileItems[i].
	 */
	private ArrayList<PathMapping> redoLogFiles;
	/**
	 * One path item per redoLogFiles entry, at the same index. A slot stays null where the list
	 * entry is null, and the array is replaced only when a non-empty list arrives.
	 */
	private JFilePathItem[] redoLogFileItems;
	/**
	 * Control file mappings from roi.getDataFiles(true). Slot i of the next four arrays refers to
	 * the i-th key in this map's iteration order.
	 */
	private Map<String, String> controlFileMap;
	private String[] controlFileKeys;
	private JIxdariaTextField[] controlFileNameFields;
	private JFilePathItem[] controlFileDirItems;
	private String[] controlFileExtensions;
	/**
	 * Datafile mappings from roi.getArchiveLogs(true). In the parallel arrays below, the slots of
	 * keys listed by getSelectedFiles stay null, and checkRequiredField and isInputVisible both
	 * accept that.
	 */
	private Map<String, String> datafileMap;
	private String[] datafileKeys;
	private JIxdariaTextField[] datafileNameFields;
	private JFilePathItem[] datafileDirItems;
	private String[] datafileExtensions;
	/**
	 * Tempfile mappings from the restore config. Their rows are placed in the datafile panels,
	 * after every datafile slot.
	 */
	private Map<String, String> tempFileMap;
	private String[] tempFileKeys;
	private JIxdariaTextField[] tempFileNameFields;
	private JFilePathItem[] tempFileDirItems;
	private String[] tempFileExtensions;
	/**
	 * Redo log group mappings from roi.getControlFiles(true), held in the same four-array layout
	 * as the control files.
	 */
	private Map<String, String> redoLogGroupMap;
	private String[] redoLogGroupKeys;
	private JIxdariaTextField[] redoLogGroupNameFields;
	private JFilePathItem[] redoLogGroupDirItems;
	private String[] redoLogGroupExtensions;
	/**
	 * Connection name and path at the last rebuild, which populate compares against. Both start
	 * empty, so a source whose name and path are both empty never triggers a rebuild.
	 */
	private String lastSourceName = "";
	private String lastSourcePath = "";

	/**
	 * Rejects any restore type other than OracleDbRestoreOption, because populate and applyChanges
	 * cast to it without checking. A failure inside jbInit is only printed, which leaves a partly
	 * built panel.
	 */
	public JRestoreOracleDBFileLocationPanel(ErrorReporter messageHandler, RestoreOption restoreLocation) {
		this.messageHandler = messageHandler;
		if (!(restoreLocation.getRestoreType() instanceof OracleDbRestoreOption))
			throw new RuntimeException("[JRestoreOracleDBFileLocationPanel] RestoreLocation.Oracle is required for Oracle.");
		this.restoreLocation = restoreLocation;
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds every section from the current restore option only when the connection name or path
	 * differs from the last rebuild. Otherwise the user's edits stay in place and only updateUI
	 * runs. Any exception is printed and rethrown as a new Exception that carries only the
	 * message.
	 */
	protected final void populate() throws Exception {
		OracleDbRestoreOption roi = (OracleDbRestoreOption) restoreLocation.getRestoreType();
		try {
			String srcName = roi.getAlternateConnection().getName();
			String srcPath = roi.getAlternateConnection().getPath();
			// Not to reset the view if the parameter is unchanged
			if (!this.lastSourceName.equals(srcName) || !this.lastSourcePath.equals(srcPath)) {
				{ // Database area destination
					String dest = null;
					// Only a non-empty primary target replaces the path, so an empty or null
					// target keeps whatever the field already shows.
					if ((dest = roi.getPrimaryTarget().getTarget()) != null && !"".equals(dest)) {
						dbLocationItem.setPath(dest);
					}
				}

				boolean visible = false;
				{ // Redo Log files from alternate online destination of alternate client
					OracleCloneConfig cc = null;
					if ((cc = roi.getRestoreConfig()) != null) {
						// Runs on the config on every rebuild, before the online log destinations
						// are read from it.
						cc.applyCreateDestinations();
						this.redoLogFiles = cc.getOnlineLogDests();
					} else {
						this.redoLogFiles = null;
					}
					// Old rows are removed first so that a rebuild does not stack new items under
					// the previous ones.
					this.jRedoLogsAndCtrlFilesPanel.removeAll(); // Remove all old entities from the panel
					if (this.redoLogFiles != null && !this.redoLogFiles.isEmpty()) { // Has "multiplexLogs" elements
						// The array is sized to the whole list, so a null entry leaves a null slot
						// that validateInput and applyChanges step over.
						redoLogFileItems = new JFilePathItem[this.redoLogFiles.size()];
						for (int index = 0; index < this.redoLogFiles.size(); index++) {
							if (this.redoLogFiles.get(index) != null) {
								this.redoLogFileItems[index] = new JFilePathItem();
								this.redoLogFileItems[index].resetTitle();
								this.redoLogFileItems[index].setPath(this.redoLogFiles.get(index).getTarget());
								this.redoLogFileItems[index].setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));

								GridBagConstraints c = new GridBagConstraints();
								c.gridx = 0;
								// The list index is used as the grid row, so a null entry leaves
								// an unused row number, which takes no space.
								c.gridy = index;
								c.weightx = 1.0;
								c.fill = GridBagConstraints.HORIZONTAL;
								this.jRedoLogsAndCtrlFilesPanel.add(this.redoLogFileItems[index], c);
								// Set only once at least one row has been added, so a list holding
								// nothing but nulls keeps the section hidden.
								visible = true;
							}
						}
					}

					// This panel is hidden when no destination row was added, and shown again when
					// a later source has online log destinations.
					this.jDBRedoLogPanel.setVisible(visible);
				}

				{ // Controlfile panel
					// Counts rows the user will see. The section is shown only if at least one key
					// has no OMF placeholder.
					int length = 0;
					this.controlFileMap = roi.getDataFiles(true);
					// Both column panels are cleared because name fields and directory items live
					// in separate panels.
					this.jControlfileFileNamePanel.removeAll();
					this.jControlfileFileDirPanel.removeAll();
					if (this.controlFileMap != null && !this.controlFileMap.isEmpty()) {
						this.controlFileKeys = new String[this.controlFileMap.size()];
						this.controlFileNameFields = new JIxdariaTextField[this.controlFileMap.size()];
						this.controlFileDirItems = new JFilePathItem[this.controlFileMap.size()];
						this.controlFileExtensions = new String[this.controlFileMap.size()];
						int index = 0;
						String value;
						for (String key : this.controlFileMap.keySet()) {
							// A non-empty placeholder becomes the source of the hidden row's name,
							// and the row is excluded from the visible count. applyChanges skips
							// such rows because both of their components are invisible.
							if ((value = OracleManager.getOmfPlaceholder(key)) != null && !"".equals(value)) {
								visible = false;
							} else {
								value = this.controlFileMap.get(key); // No placeholder: use the mapped path
								visible = true;
								length++;
							}

							{
								// The name comes from value, which is either the placeholder or
								// the mapped path. The directory always comes from the mapped
								// path.
								String tmp = FileUtil.getFileName(value);
								String tmpDir = FileUtil.getParentPath(this.controlFileMap.get(key));
								this.controlFileKeys[index] = key;
								this.controlFileNameFields[index] = new JIxdariaTextField();
								this.controlFileNameFields[index].setText(tmp);
								this.controlFileNameFields[index].setPreferredSize(new Dimension(200, 32));
								this.controlFileDirItems[index] = new JFilePathItem();
								this.controlFileDirItems[index].resetTitle();
								this.controlFileDirItems[index].setPath(tmpDir);
								// Extension is the text from the last dot onward: users01.dbf
								// gives .dbf and a.tar.gz gives .gz. With no dot the slot stays
								// null and validateExtension skips the check.
								if (tmp.contains(".")) { // Remember the file extension
									this.controlFileExtensions[index] = tmp.substring(tmp.lastIndexOf("."));
								}

								// The row number equals the key's slot, so row i in the name panel
								// lines up with row i in the directory panel.
								addFileRow(this.jControlfileFileNamePanel, this.jControlfileFileDirPanel,
										this.controlFileNameFields[index], this.controlFileDirItems[index], index, visible);
							}
							index++;
						}

						// Hidden when every key had a placeholder, even though hidden rows for
						// those keys still exist in the arrays.
						jControlfilePanel.setVisible(length != 0);
					} else {
						jControlfilePanel.setVisible(false);
					}
				}

				{ // Datafile panel
					// Keys in this list get no row, and their slots in all four datafile arrays
					// stay null.
					java.util.ArrayList<String> selectedKeys = roi.getSelectedFiles();
					this.datafileMap = roi.getArchiveLogs(true);
					this.jDatafileFileNamePanel.removeAll();
					this.jDatafileFileDirPanel.removeAll();
					if (this.datafileMap != null && !this.datafileMap.isEmpty()) {
						this.datafileKeys = new String[this.datafileMap.size()];
						this.datafileNameFields = new JIxdariaTextField[this.datafileMap.size()];
						this.datafileDirItems = new JFilePathItem[this.datafileMap.size()];
						this.datafileExtensions = new String[this.datafileMap.size()];
						int index = 0;
						int length = 0;
						String value;
						for (String key : this.datafileMap.keySet()) {
							// A selected key also leaves its grid row number unused, which
							// GridBagLayout collapses.
							if (selectedKeys.contains(key)) {
								index++; // Keep the index aligned for skipped files
								continue;
							}

							// Same placeholder rule as the control files: a placeholder means a
							// hidden row that is not counted in length.
							if ((value = OracleManager.getOmfPlaceholder(key)) != null && !"".equals(value)) {
								visible = false;
							} else {
								value = this.datafileMap.get(key); // No placeholder: use the mapped path
								visible = true;
								length++;
							}

							{
								String tmp = FileUtil.getFileName(value);
								String tmpDir = FileUtil.getParentPath(this.datafileMap.get(key));
								this.datafileKeys[index] = key;
								this.datafileNameFields[index] = new JIxdariaTextField();
								this.datafileNameFields[index].setText(tmp);
								this.datafileNameFields[index].setPreferredSize(new Dimension(200, 32));
								this.datafileDirItems[index] = new JFilePathItem();
								this.datafileDirItems[index].resetTitle();
								this.datafileDirItems[index].setPath(tmpDir);
								if (tmp.contains(".")) { // Remember the file extension
									this.datafileExtensions[index] = tmp.substring(tmp.lastIndexOf("."));
								}
								// The row equals the slot, so skipped keys leave gaps in the row
								// numbers rather than shifting later rows.
								addFileRow(this.jDatafileFileNamePanel, this.jDatafileFileDirPanel,
										this.datafileNameFields[index], this.datafileDirItems[index], index, visible);
							}

							index++;
						}

						// Tempfiles are read only while the datafile map is non-empty. With no
						// datafiles, the tempfile arrays from an earlier rebuild are left as they
						// were.
						OracleCloneConfig cc = null; // Restore tempfile
						if ((cc = roi.getRestoreConfig()) != null) {
							// Runs on the config before its temp file map is read.
							cc.absolutizeTempFiles();
							this.tempFileMap = cc.getTempFiles();
						} else {
							this.tempFileMap = null;
						}
						if (this.tempFileMap != null && !this.tempFileMap.isEmpty()) {
							this.tempFileKeys = new String[this.tempFileMap.size()];
							this.tempFileNameFields = new JIxdariaTextField[this.tempFileMap.size()];
							this.tempFileDirItems = new JFilePathItem[this.tempFileMap.size()];
							this.tempFileExtensions = new String[this.tempFileMap.size()];
							// tempIndex counts only tempfiles, and rows use tempIndex + index,
							// where index now equals the total number of datafile slots including
							// skipped keys. For example, three datafiles and two tempfiles put the
							// tempfiles on rows 3 and 4.
							int tempIndex = 0;
							for (String key : this.tempFileMap.keySet()) {
								if ((value = OracleManager.getOmfPlaceholder(key)) != null && !"".equals(value)) {
									visible = false;
								} else {
									value = this.tempFileMap.get(key); // No placeholder: use the mapped path
									visible = true;
									// length is shared with the datafiles, so the Datafiles
									// section shows if either kind has a visible row.
									length++;
								}

								{
									String tmp = FileUtil.getFileName(value);
									String tmpDir = FileUtil.getParentPath(this.tempFileMap.get(key));
									this.tempFileKeys[tempIndex] = key;
									this.tempFileNameFields[tempIndex] = new JIxdariaTextField();
									this.tempFileNameFields[tempIndex].setText(tmp);
									this.tempFileNameFields[tempIndex].setPreferredSize(new Dimension(200, 32));
									this.tempFileDirItems[tempIndex] = new JFilePathItem();
									this.tempFileDirItems[tempIndex].resetTitle();
									this.tempFileDirItems[tempIndex].setPath(tmpDir);
									if (tmp.contains(".")) { // Remember the file extension
										this.tempFileExtensions[tempIndex] = tmp.substring(tmp.lastIndexOf("."));
									}

									// Tempfile rows follow the datafile rows
									addFileRow(this.jDatafileFileNamePanel, this.jDatafileFileDirPanel,
											this.tempFileNameFields[tempIndex], this.tempFileDirItems[tempIndex],
											tempIndex + index, visible);
								}
								tempIndex++;
							}
						}

						// Hidden only when neither datafiles nor tempfiles produced a visible row.
						this.jDatafilesPanel.setVisible(length != 0);
					} else {
						this.jDatafilesPanel.setVisible(false);
					}
				}

				{ // RedoLogGp panel
					this.redoLogGroupMap = roi.getControlFiles(true);
					this.jRedoLogGpFileNamePanel.removeAll();
					this.jRedoLogGpFileDirPanel.removeAll();
					// Declared outside the branch, but it is only read and written inside the
					// loop.
					String value;
					if (this.redoLogGroupMap != null && !this.redoLogGroupMap.isEmpty()) {
						this.redoLogGroupKeys = new String[this.redoLogGroupMap.size()];
						this.redoLogGroupNameFields = new JIxdariaTextField[this.redoLogGroupMap.size()];
						this.redoLogGroupDirItems = new JFilePathItem[this.redoLogGroupMap.size()];
						this.redoLogGroupExtensions = new String[this.redoLogGroupMap.size()];
						int index = 0;
						int length = 0;
						for (String key : this.redoLogGroupMap.keySet()) {
							if ((value = OracleManager.getOmfPlaceholder(key)) != null && !"".equals(value)) {
								visible = false;
							} else {
								value = this.redoLogGroupMap.get(key); // No placeholder: use the mapped path
								visible = true;
								length++;
							}

							{
								String tmp = FileUtil.getFileName(value);
								String tmpDir = FileUtil.getParentPath(this.redoLogGroupMap.get(key));
								this.redoLogGroupKeys[index] = key;
								this.redoLogGroupNameFields[index] = new JIxdariaTextField();
								this.redoLogGroupNameFields[index].setText(tmp);
								this.redoLogGroupNameFields[index].setPreferredSize(new Dimension(200, 32));
								this.redoLogGroupDirItems[index] = new JFilePathItem();
								this.redoLogGroupDirItems[index].resetTitle();
								this.redoLogGroupDirItems[index].setPath(tmpDir);
								if (tmp.contains(".")) { // Remember the file extension
									this.redoLogGroupExtensions[index] = tmp.substring(tmp.lastIndexOf("."));
								}

								// index++ passes the current slot as the row and then advances it,
								// doing the job of the separate increment used in the other
								// sections.
								addFileRow(this.jRedoLogGpFileNamePanel, this.jRedoLogGpFileDirPanel,
										this.redoLogGroupNameFields[index], this.redoLogGroupDirItems[index], index++,
										visible);
							}
						}

						// Shown only if at least one redo log group key has no placeholder.
						this.jRedoLogGpPanel.setVisible(length != 0);
					} else {
						this.jRedoLogGpPanel.setVisible(false);
					}
				}

				// Recorded only after every section rebuilt without error, so a failed rebuild is
				// attempted again on the next populate.
				this.lastSourceName = srcName;
				this.lastSourcePath = srcPath;
			}

			// Runs whether or not a rebuild happened, so the panel is always revalidated and
			// repainted.
			updateUI();
		} catch (Exception e) {
			e.printStackTrace();
			// Only the message is kept; the stack trace was printed on the line above.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Verify the input of the panel
	 * 
	 * @return validation status of input
	 */
	public final boolean validateInput() {
		// Stops at the first failing check: the thrown message goes to messageHandler with code 0
		// and false is returned. Rows hidden for OMF placeholders are checked as well, because
		// none of these checks look at visibility.
		try {
			// Trimmed, so a path made only of spaces counts as empty and reports
			// ALL_FIELDS_ARE_REQUIRED.
			if ("".equals(dbLocationItem.getPath().trim())) {
				throw (new Exception(UIResources.resources.getMessage("ALL_FIELDS_ARE_REQUIRED")));
			}

			// May contain null slots for null list entries; checkRequiredField returns early for
			// those.
			if (this.redoLogFileItems != null) { // Check each of the multiplex redo log files
				for (JFilePathItem item : this.redoLogFileItems) {
					checkRequiredField(item);
				}
			}

			if (this.controlFileNameFields != null) { // Control files
				JIxdariaTextField field;
				for (int index = 0; index < this.controlFileNameFields.length; index++) {
					// The name is checked before its extension, so an empty name reports
					// ALL_FIELDS_ARE_REQUIRED rather than an extension message.
					checkRequiredField(field = this.controlFileNameFields[index]);
					validateExtension(field, this.controlFileExtensions[index]);
				}
			}

			if (this.controlFileDirItems != null) { // Control file directories
				for (JFilePathItem item : this.controlFileDirItems) {
					checkRequiredField(item);
				}
			}

			if (this.datafileNameFields != null) { // Datafiles
				JIxdariaTextField field;
				// Skipped datafile slots have a null field and a null extension, so both checks
				// let them through.
				for (int index = 0; index < this.datafileNameFields.length; index++) {
					checkRequiredField(field = this.datafileNameFields[index]);
					validateExtension(field, this.datafileExtensions[index]);
				}
			}

			if (this.datafileDirItems != null) { // Data file directories
				for (JFilePathItem item : this.datafileDirItems) {
					checkRequiredField(item);
				}
			}

			// Holds whatever the most recent non-empty tempfile map produced, since populate
			// rebuilds these arrays only when that map has entries.
			if (this.tempFileNameFields != null) { // Tempfiles
				JIxdariaTextField field;
				for (int index = 0; index < this.tempFileNameFields.length; index++) {
					checkRequiredField(field = this.tempFileNameFields[index]);
					validateExtension(field, this.tempFileExtensions[index]);
				}
			}
			if (this.tempFileDirItems != null) { // Temp file directories
				for (JFilePathItem item : this.tempFileDirItems) {
					checkRequiredField(item);
				}
			}

			if (this.redoLogGroupNameFields != null) { // RedoLogGroup file names
				JIxdariaTextField field;
				for (int index = 0; index < this.redoLogGroupNameFields.length; index++) {
					// Same name-then-extension order as the control files and datafiles.
					checkRequiredField(field = this.redoLogGroupNameFields[index]);
					validateExtension(field, this.redoLogGroupExtensions[index]);
				}
			}
			if (this.redoLogGroupDirItems != null) { // RedoLogGroup dest path
				for (JFilePathItem item : this.redoLogGroupDirItems) {
					checkRequiredField(item);
				}
			}
		} catch (Exception e) {
			messageHandler.reportError(0, e.getMessage());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Checks whether the given {@code JIxdariaTextField} reference contains a required file extension.
	 * 
	 * @param field the input reference where file name entries are made in the GUI
	 * @param extension the required file extension for the given field
	 * @throws Exception Error will be thrown if the extension is not empty and the file name is too short or
	 *             does not have the correct file extension
	 */
	private static final void validateExtension(JIxdariaTextField field, String extension) throws Exception {
		// "".contains(extension) is true only for an empty extension, so the check runs for any
		// non-null, non-empty extension.
		if (extension != null && !"".contains(extension)) {
			String path = null;
			// The name must be longer than its extension: with .dbf (four characters), the text
			// .dbf alone fails here and a.dbf passes. The text is not trimmed and endsWith is
			// case-sensitive, so a.DBF, or a.dbf followed by a space, fails the next test.
			if ((path = field.getText()).length() <= extension.length()) {
				throw (new Exception(UIResources.resources.getMessage("FILENAME_ERROR_MSG")));
			} else if (!path.endsWith(extension)) {
				throw (new Exception(UIResources.resources.getMessage("FILENAME_EXTENSION_ERROR_MSG")));
			}
		}
	}

	/**
	 * Verify if the given reference has empty value, it will throw error, otherwise nothing would happen
	 * 
	 * @param obj This can either be a {@code JIxdariaTextField} or {@code JFilePathItem} reference that is expected to
	 *            contain a non-null, non-empty string on the GUI
	 * @throws Exception Error will be thrown if the given reference has an empty value
	 */
	private static final void checkRequiredField(Object obj) throws Exception {
		// Null is allowed because skipped datafile slots and null redo log entries leave null
		// components in the arrays.
		if (obj == null) {
			return;
		}

		String filePath = null;
		if (obj instanceof JIxdariaTextField) {
			filePath = ((JIxdariaTextField) obj).getText().trim();
		} else if (obj instanceof JFilePathItem) {
			filePath = ((JFilePathItem) obj).getPath().trim();
		} else {
			// Any other component type is reported with its class name rather than silently
			// passed.
			throw new Exception("Unknown Obj error: " + obj.getClass());
		}

		// Now let's check if the filePath is null or empty
		if (filePath == null || "".equals(filePath)) {
			throw (new Exception(UIResources.resources.getMessage("ALL_FIELDS_ARE_REQUIRED")));
		}
	}

	/**
	 * Copies the user's choices back. The database area path goes into the primary target, trimmed
	 * redo log paths go into the destination objects, and each visible name and directory pair
	 * becomes an absolute path in its map. Sections whose panel is hidden, and rows hidden for
	 * placeholders, are left untouched. Nothing is validated here; the checks live in
	 * validateInput.
	 */
	public final void applyChanges() {
		OracleDbRestoreOption roi = (OracleDbRestoreOption) restoreLocation.getRestoreType();
		// Stored untrimmed, unlike the redo log targets below.
		roi.getPrimaryTarget().setTarget(dbLocationItem.getPath());

		if (jDBRedoLogPanel.isVisible() && this.redoLogFiles != null && this.redoLogFileItems != null) { // multiplexLog
			// Walks the list's size and uses the same index into redoLogFileItems, relying on
			// populate having sized that array from this same list.
			for (int index = 0; index < this.redoLogFiles.size(); index++) {
				if (this.redoLogFileItems[index] != null && this.redoLogFileItems[index].isVisible()) { // Panel also could be hidden
					this.redoLogFiles.get(index).setTarget(this.redoLogFileItems[index].getPath().trim());
				}
			}
		}

		// Reused by every section below; each loop assigns it before reading it.
		boolean isVisible = false;
		if (jControlfilePanel.isVisible() && this.controlFileMap != null && this.controlFileNameFields != null
				&& this.controlFileDirItems != null) { // Controlfile
			int index = 0;
			File dest;
			for (String key : this.controlFileKeys) {
				// Rows hidden in addFileRow for placeholder keys report as not visible, so they
				// keep their mapped value.
				isVisible = isInputVisible(this.controlFileNameFields[index], this.controlFileDirItems[index]); // Not
																												// omf
																												// file
				if (isVisible) {
					// File joins the directory and the name, and getAbsolutePath resolves a
					// relative directory against the working directory. For example, directory
					// /u01/data with name c1.ctl gives /u01/data/c1.ctl.
					dest = new File(this.controlFileDirItems[index].getPath(), this.controlFileNameFields[index].getText());
					// Update the mapping with the destination target
					this.controlFileMap.remove(key);
					this.controlFileMap.put(key, dest.getAbsolutePath());
				}
				index++;
			}
		}

		if (jDatafilesPanel.isVisible() && this.datafileMap != null && this.datafileNameFields != null
				&& this.datafileDirItems != null) { // Datafiles panel
			int index = 0;
			File dest;
			// datafileKeys holds null at skipped slots. Their null field makes isInputVisible
			// false, so a null key is never written.
			for (String key : this.datafileKeys) {
				isVisible = isInputVisible(this.datafileNameFields[index], this.datafileDirItems[index]); // Not omf file
				if (isVisible) {
					dest = new File(this.datafileDirItems[index].getPath(), this.datafileNameFields[index].getText());
					// Update the mapping with the destination target
					this.datafileMap.remove(key);
					this.datafileMap.put(key, dest.getAbsolutePath());
				}
				index++;
			}
		}

		// Tempfile rows sit inside the Datafiles section, so that section's visibility gates them
		// too.
		if (jDatafilesPanel.isVisible() && this.tempFileMap != null && this.tempFileNameFields != null
				&& this.tempFileDirItems != null) { // Tempfiles panel
			int index = 0;
			File dest;
			// Tempfile slot i matches tempFileKeys[i], independent of the datafile row offset used
			// for layout.
			for (String key : this.tempFileKeys) {
				isVisible = isInputVisible(this.tempFileNameFields[index], this.tempFileDirItems[index]); // Not omf file
				if (isVisible) {
					dest = new File(this.tempFileDirItems[index].getPath(), this.tempFileNameFields[index].getText());
					// Update the mapping with the destination target
					this.tempFileMap.remove(key);
					this.tempFileMap.put(key, dest.getAbsolutePath());
				}
				index++;
			}
		}

		if (jRedoLogGpPanel.isVisible() && this.redoLogGroupMap != null
				&& this.redoLogGroupNameFields != null && this.redoLogGroupDirItems != null) { // RedoLogGp panel
			int index = 0;
			File dest;
			// Same remove-and-put update as the other sections, keyed by the redo log group key.
			for (String key : this.redoLogGroupKeys) {
				isVisible = isInputVisible(this.redoLogGroupNameFields[index], this.redoLogGroupDirItems[index]); // Not
																													// omf
																													// file
				if (isVisible) {
					dest = new File(this.redoLogGroupDirItems[index].getPath(), this.redoLogGroupNameFields[index].getText());
					// Update the mapping with the destination target
					this.redoLogGroupMap.remove(key);
					this.redoLogGroupMap.put(key, dest.getAbsolutePath());
				}
				index++;
			}
		}
	}

	/**
	 * Uses each component's own visible flag as set by addFileRow, not whether it is actually on
	 * screen. A null component counts as hidden.
	 */
	private static final boolean isInputVisible(JIxdariaTextField field, JFilePathItem path) {
		return (field != null && path != null && field.isVisible() && path.isVisible());
	}

	/**
	 * Put the input components to the correct cell region of the panel
	 * 
	 * @param namePanel panel holding the file name inputs
	 * @param dirPanel panel holding the file directory inputs
	 * @param field File name input where file name entries are made in the GUI
	 * @param path file path input where directory entries are made in the GUI
	 * @param row Row that it is supposed to display on
	 * @param visible The visibility of the following two fields
	 */
	private final static void addFileRow(JPanel namePanel, JPanel dirPanel, JIxdariaTextField field, JFilePathItem path,
			int row, boolean visible) {
		// One Insets object serves both constraints. GridBagLayout stores a clone of the
		// constraints, insets included, when a component is added, so changing it after the name
		// field is added does not affect that field.
		Insets insets = new Insets(4, 0, 0, 4);
		GridBagConstraints c = new GridBagConstraints();
		c.insets = insets;
		c.gridx = 0;
		// Name and directory go into separate panels but share one row number, which keeps each
		// pair aligned across the two panels.
		c.gridy = row;
		c.anchor = GridBagConstraints.WEST;
		namePanel.add(field, c);
		// A hidden row keeps its grid row, but GridBagLayout lays out only visible components, so
		// it takes no space.
		field.setVisible(visible);

		// Add JFilePathItem items here
		c = new GridBagConstraints();
		// The directory item drops the 4-pixel right gap that the name field has.
		insets.set(4, 0, 0, 0);
		c.insets = insets;
		c.gridx = 1;
		c.gridy = row;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		// The chooser title uses the file name as it is when the row is created. It is not updated
		// when the user edits the name.
		path.setTitle(UIResources.resources.getMessage("FILE_CHOOSER_TITLE", field.getText()));
		dirPanel.add(path, c);
		path.setVisible(visible);
	}

	/**
	 * Component initialization.
	 * 
	 * @throws Exception
	 */
	private void jbInit() throws Exception {
		// Every component is created first; the steps below only configure and nest them. The
		// English literals set along the way are replaced by resource strings at the end.
		sectionTitleLabel = new JSectionTitleLabel();
		scrollPane = new JIxdariaScrollPane();
		scrollContentPanel = new JIxdariaScrollablePanel();
		fixedWidthPanel = new JFixedWidthPanel();
		jDBAreaPanel = new JPanel();
		dbAreaTitleLabel = new JSubTitleLabel();
		jDBLocationPanel = new JPanel();
		dbLocationParagraph = new JIxdariaTextParagraph();
		dbLocationItem = new JFilePathItem();
		jDBRedoLogPanel = new JPanel();
		jDBRedoLogTextPanel = new JPanel();
		redoLogTitleLabel = new JSubTitleLabel();
		redoLogParagraph = new JIxdariaTextParagraph();
		jRedoLogsAndCtrlFilesPanel = new JPanel();
		jDBCustPathPanel = new JPanel();
		jControlfilePanel = new JPanel();
		jControlfileTitlePanel = new JPanel();
		controlFileTitleLabel = new JSubTitleLabel();
		jControlfileContentPanel = new JPanel();
		controlFileNameLabel = new JIxdariaTextParagraph();
		controlFileDirLabel = new JIxdariaTextParagraph();
		jControlfileFileNamePanel = new JPanel();
		jControlfileFileDirPanel = new JPanel();
		jDatafilesPanel = new JPanel();
		jDatafileTitlePanel = new JPanel();
		datafileTitleLabel = new JSubTitleLabel();
		jDatafileContentPanel = new JPanel();
		datafileNameLabel = new JIxdariaTextParagraph();
		datafileDirLabel = new JIxdariaTextParagraph();
		jDatafileFileNamePanel = new JPanel();
		jDatafileFileDirPanel = new JPanel();
		jRedoLogGpPanel = new JPanel();
		jRedoLogGpTitlePanel = new JPanel();
		redoLogGroupTitleLabel = new JSubTitleLabel();
		jRedoLogGpContentPanel = new JPanel();
		redoLogGroupNameLabel = new JIxdariaTextParagraph();
		redoLogGroupDirLabel = new JIxdariaTextParagraph();
		jRedoLogGpFileNamePanel = new JPanel();
		jRedoLogGpFileDirPanel = new JPanel();

		// Panel
		this.setOpaque(false);
		// The section title goes at NORTH and the scroll pane fills CENTER.
		this.setLayout(new BorderLayout());

		// sectionTitleLabel
		sectionTitleLabel.setForeground(RESTORE_SECTION_COLOR);
		sectionTitleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		sectionTitleLabel.setText("Database File Locations");

		this.add(sectionTitleLabel, BorderLayout.NORTH);

		// scrollPane
		scrollPane.setBorder(BorderFactory.createEmptyBorder(49, 0, 0, 0));
		// Only vertical scrolling is offered; the horizontal bar is never shown.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		// scrollContentPanel
		scrollContentPanel.setLayout(new GridBagLayout());

		// fixedWidthPanel
		fixedWidthPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 15, 0));
		fixedWidthPanel.setLayout(new BorderLayout());

		// Database Area
		// jDBAreaPanel
		jDBAreaPanel.setBorder(BorderFactory.createEmptyBorder(-8, 0, 0, 0));
		jDBAreaPanel.setOpaque(false);
		jDBAreaPanel.setLayout(new BorderLayout());

		// dbAreaTitleLabel
		dbAreaTitleLabel.setForeground(RESTORE_SECTION_COLOR);
		dbAreaTitleLabel.setText("Database Area");

		jDBAreaPanel.add(dbAreaTitleLabel, BorderLayout.NORTH);

		// jDBLocationPanel
		jDBLocationPanel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
		jDBLocationPanel.setOpaque(false);
		jDBLocationPanel.setLayout(new BorderLayout());

		dbLocationParagraph.setText("Specify locations for the database files to be restored");

		jDBLocationPanel.add(dbLocationParagraph, BorderLayout.CENTER);

		// dbLocationItem
		dbLocationItem.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		jDBLocationPanel.add(dbLocationItem, BorderLayout.SOUTH);

		jDBAreaPanel.add(jDBLocationPanel, BorderLayout.CENTER);

		// fixedWidthPanel stacks the Database Area at NORTH, the redo log section at CENTER and
		// the per-file sections at SOUTH.
		fixedWidthPanel.add(jDBAreaPanel, BorderLayout.NORTH);

		// jDBRedoLogPanel
		jDBRedoLogPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
		jDBRedoLogPanel.setOpaque(false);
		jDBRedoLogPanel.setLayout(new BorderLayout());

		// jDBRedoLogTextPanel
		jDBRedoLogTextPanel.setOpaque(false);
		jDBRedoLogTextPanel.setLayout(new BorderLayout());

		// redoLogTitleLabel
		redoLogTitleLabel.setForeground(RESTORE_SECTION_COLOR);
		redoLogTitleLabel.setText("Multiplex Redo Logs and Control Files");

		jDBRedoLogTextPanel.add(redoLogTitleLabel, BorderLayout.NORTH);

		// redoLogParagraph
		redoLogParagraph.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
		redoLogParagraph
				.setText("It is recommended that online redo logs and control files be written to multiple locations spread across different disks to provide greater fault tolerance.");

		jDBRedoLogTextPanel.add(redoLogParagraph, BorderLayout.CENTER);

		jDBRedoLogPanel.add(jDBRedoLogTextPanel, BorderLayout.NORTH);

		// jRedoLogsAndCtrlFilesPanel
		jRedoLogsAndCtrlFilesPanel.setOpaque(false);
		// Receives one path item per online log destination, one per grid row, added by populate.
		jRedoLogsAndCtrlFilesPanel.setLayout(new GridBagLayout());

		jDBRedoLogPanel.add(jRedoLogsAndCtrlFilesPanel, BorderLayout.CENTER);

		fixedWidthPanel.add(jDBRedoLogPanel, BorderLayout.CENTER);

		// jDBCustPathPanel
		jDBCustPathPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jDBCustPathPanel.setOpaque(false);
		// Holds Controlfile at NORTH, Datafiles at CENTER and Redo Log Groups at SOUTH.
		jDBCustPathPanel.setLayout(new BorderLayout());

		// jControlfilePanel
		jControlfilePanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
		jControlfilePanel.setOpaque(false);
		jControlfilePanel.setLayout(new BorderLayout());

		// jControlfileTitlePanel
		jControlfileTitlePanel.setOpaque(false);
		jControlfileTitlePanel.setLayout(new BorderLayout());

		// controlFileTitleLabel
		controlFileTitleLabel.setForeground(RESTORE_SECTION_COLOR);
		controlFileTitleLabel.setText("Controlfile");

		jControlfileTitlePanel.add(controlFileTitleLabel, BorderLayout.NORTH);

		jControlfilePanel.add(jControlfileTitlePanel, BorderLayout.NORTH);

		// jControlfileContentPanel
		jControlfileContentPanel.setOpaque(false);
		jControlfileContentPanel.setLayout(new GridBagLayout());

		// controlFileNameLabel
		controlFileNameLabel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
		controlFileNameLabel.setText("File Name");

		// Header labels sit on row 0, above row 1, where the name panel takes column 0 and the
		// directory panel takes column 1.
		GridBagConstraints cfnl_c = new GridBagConstraints();
		cfnl_c.gridx = 0;
		cfnl_c.gridy = 0;
		cfnl_c.anchor = GridBagConstraints.WEST;
		jControlfileContentPanel.add(controlFileNameLabel, cfnl_c);

		// controlFileDirLabel
		controlFileDirLabel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
		controlFileDirLabel.setText("File Directory");

		GridBagConstraints cfdl_c = new GridBagConstraints();
		cfdl_c.gridx = 1;
		cfdl_c.gridy = 0;
		cfdl_c.fill = GridBagConstraints.HORIZONTAL;
		cfdl_c.anchor = GridBagConstraints.FIRST_LINE_START;
		cfdl_c.weightx = 1.0;
		jControlfileContentPanel.add(controlFileDirLabel, cfdl_c);

		// jControlfileFileNamePanel
		jControlfileFileNamePanel.setOpaque(false);
		jControlfileFileNamePanel.setLayout(new GridBagLayout());
		GridBagConstraints cffnp_c = new GridBagConstraints();
		cffnp_c.gridx = 0;
		cffnp_c.gridy = 1;
		cffnp_c.anchor = GridBagConstraints.WEST;
		// The name column keeps its preferred width and is anchored to the left.
		jControlfileContentPanel.add(jControlfileFileNamePanel, cffnp_c);

		// jControlfileFileDirPanel
		jControlfileFileDirPanel.setOpaque(false);
		jControlfileFileDirPanel.setLayout(new GridBagLayout());
		GridBagConstraints cffdp_c = new GridBagConstraints();
		cffdp_c.gridx = 1;
		cffdp_c.gridy = 1;
		cffdp_c.fill = GridBagConstraints.HORIZONTAL;
		cffdp_c.anchor = GridBagConstraints.WEST;
		cffdp_c.weightx = 1.0;
		// weightx 1.0 gives all spare width to the directory column.
		jControlfileContentPanel.add(jControlfileFileDirPanel, cffdp_c);

		jControlfilePanel.add(jControlfileContentPanel, BorderLayout.CENTER);

		jDBCustPathPanel.add(jControlfilePanel, BorderLayout.NORTH);

		// jDatafilesPanel
		jDatafilesPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
		jDatafilesPanel.setOpaque(false);
		jDatafilesPanel.setLayout(new BorderLayout());

		// jDatafileTitlePanel
		jDatafileTitlePanel.setOpaque(false);
		jDatafileTitlePanel.setLayout(new BorderLayout());

		// datafileTitleLabel
		datafileTitleLabel.setForeground(RESTORE_SECTION_COLOR);
		datafileTitleLabel.setText("Datafiles");

		jDatafileTitlePanel.add(datafileTitleLabel, BorderLayout.NORTH);

		jDatafilesPanel.add(jDatafileTitlePanel, BorderLayout.NORTH);

		// jDatafileContentPanel
		jDatafileContentPanel.setOpaque(false);
		jDatafileContentPanel.setLayout(new GridBagLayout());

		// datafileNameLabel
		datafileNameLabel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
		datafileNameLabel.setText("File Name");

		GridBagConstraints dfnl_c = new GridBagConstraints();
		dfnl_c.gridx = 0;
		dfnl_c.gridy = 0;
		dfnl_c.anchor = GridBagConstraints.WEST;
		// Same two-column layout as the control file section, here shared by datafile and tempfile
		// rows.
		jDatafileContentPanel.add(datafileNameLabel, dfnl_c);

		// datafileDirLabel
		datafileDirLabel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
		datafileDirLabel.setText("File Directory");

		GridBagConstraints dfdl_c = new GridBagConstraints();
		dfdl_c.gridx = 1;
		dfdl_c.gridy = 0;
		dfdl_c.fill = GridBagConstraints.HORIZONTAL;
		dfdl_c.anchor = GridBagConstraints.FIRST_LINE_START;
		dfdl_c.weightx = 1.0;
		jDatafileContentPanel.add(datafileDirLabel, dfdl_c);

		// jDatafileFileNamePanel
		jDatafileFileNamePanel.setOpaque(false);
		jDatafileFileNamePanel.setLayout(new GridBagLayout());
		GridBagConstraints dffnp_c = new GridBagConstraints();
		dffnp_c.gridx = 0;
		dffnp_c.gridy = 1;
		dffnp_c.anchor = GridBagConstraints.WEST;
		jDatafileContentPanel.add(jDatafileFileNamePanel, dffnp_c);

		// jDatafileFileDirPanel
		jDatafileFileDirPanel.setOpaque(false);
		jDatafileFileDirPanel.setLayout(new GridBagLayout());
		GridBagConstraints dffdp_c = new GridBagConstraints();
		dffdp_c.gridx = 1;
		dffdp_c.gridy = 1;
		dffdp_c.fill = GridBagConstraints.HORIZONTAL;
		dffdp_c.anchor = GridBagConstraints.FIRST_LINE_START;
		dffdp_c.weightx = 1.0;
		// The directory panel stretches horizontally; it has the same constraints as its header
		// label apart from the row.
		jDatafileContentPanel.add(jDatafileFileDirPanel, dffdp_c);

		jDatafilesPanel.add(jDatafileContentPanel, BorderLayout.CENTER);

		jDBCustPathPanel.add(jDatafilesPanel, BorderLayout.CENTER);

		// jRedoLogGpPanel
		jRedoLogGpPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
		jRedoLogGpPanel.setOpaque(false);
		jRedoLogGpPanel.setLayout(new BorderLayout());

		// jRedoLogGpTitlePanel
		jRedoLogGpTitlePanel.setOpaque(false);
		jRedoLogGpTitlePanel.setLayout(new BorderLayout());

		// redoLogGroupTitleLabel
		redoLogGroupTitleLabel.setForeground(RESTORE_SECTION_COLOR);
		redoLogGroupTitleLabel.setText("Redo Log Groups");

		jRedoLogGpTitlePanel.add(redoLogGroupTitleLabel, BorderLayout.NORTH);

		jRedoLogGpPanel.add(jRedoLogGpTitlePanel, BorderLayout.NORTH);

		// jRedoLogGpContentPanel
		jRedoLogGpContentPanel.setOpaque(false);
		jRedoLogGpContentPanel.setLayout(new GridBagLayout());

		// redoLogGroupNameLabel
		redoLogGroupNameLabel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
		redoLogGroupNameLabel.setText("File Name");

		GridBagConstraints gnl_c = new GridBagConstraints();
		gnl_c.gridx = 0;
		gnl_c.gridy = 0;
		gnl_c.anchor = GridBagConstraints.WEST;
		// Same two-column layout again, for the redo log groups.
		jRedoLogGpContentPanel.add(redoLogGroupNameLabel, gnl_c);

		// redoLogGroupDirLabel
		redoLogGroupDirLabel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
		redoLogGroupDirLabel.setText("File Directory");

		GridBagConstraints gdl_c = new GridBagConstraints();
		gdl_c.gridx = 1;
		gdl_c.gridy = 0;
		gdl_c.fill = GridBagConstraints.HORIZONTAL;
		gdl_c.anchor = GridBagConstraints.FIRST_LINE_START;
		gdl_c.weightx = 1.0;
		jRedoLogGpContentPanel.add(redoLogGroupDirLabel, gdl_c);

		// jRedoLogGpFileNamePanel
		jRedoLogGpFileNamePanel.setOpaque(false);
		jRedoLogGpFileNamePanel.setLayout(new GridBagLayout());
		GridBagConstraints rlgfnp_c = new GridBagConstraints();
		rlgfnp_c.gridx = 0;
		rlgfnp_c.gridy = 1;
		rlgfnp_c.anchor = GridBagConstraints.WEST;
		jRedoLogGpContentPanel.add(jRedoLogGpFileNamePanel, rlgfnp_c);

		// jRedoLogGpFileDirPanel
		jRedoLogGpFileDirPanel.setOpaque(false);
		jRedoLogGpFileDirPanel.setLayout(new GridBagLayout());
		GridBagConstraints rlgfdp_c = new GridBagConstraints();
		rlgfdp_c.gridx = 1;
		rlgfdp_c.gridy = 1;
		rlgfdp_c.fill = GridBagConstraints.HORIZONTAL;
		rlgfdp_c.anchor = GridBagConstraints.FIRST_LINE_START;
		rlgfdp_c.weightx = 1.0;
		// The directory column takes spare width, like the other sections.
		jRedoLogGpContentPanel.add(jRedoLogGpFileDirPanel, rlgfdp_c);

		jRedoLogGpPanel.add(jRedoLogGpContentPanel, BorderLayout.CENTER);

		jDBCustPathPanel.add(jRedoLogGpPanel, BorderLayout.SOUTH);

		fixedWidthPanel.add(jDBCustPathPanel, BorderLayout.SOUTH);

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		// fixedWidthPanel fills the scroll content in both directions.
		scrollContentPanel.add(fixedWidthPanel, c);

		scrollPane.setViewportView(scrollContentPanel);

		this.add(scrollPane, BorderLayout.CENTER);

		// Others
		scrollPane.getViewport().setBackground(Color.WHITE);
		// These resource lookups replace the literal texts set earlier in this method.
		sectionTitleLabel.setText(UIResources.resources.getMessage("DATABASE_FILE_LOCATIONS"));
		dbAreaTitleLabel.setText(UIResources.resources.getMessage("DATABASE_AREA"));
		dbLocationParagraph.setText(UIResources.resources.getMessage("SPECIFY_RESTORE_LOCATION_FOR_DB_FILES_MSG"));
		redoLogTitleLabel.setText(UIResources.resources.getMessage("MULTIPLEX_REDO_LOGS_AND_CONTROL_FILES"));
		redoLogParagraph
				.setText(UIResources.resources.getMessage("REDO_LOGS_AND_CONTROL_FILES_WRITTEN_TO_MULTIPLE_LOCATIONS_MSG"));
		controlFileTitleLabel.setText(UIResources.resources.getMessage("CONTROL_FILE"));
		controlFileNameLabel.setText(UIResources.resources.getMessage("FILENAME"));
		controlFileDirLabel.setText(UIResources.resources.getMessage("FILE_DIRECTORY"));
		datafileTitleLabel.setText(UIResources.resources.getMessage("DATA_FILES"));
		datafileNameLabel.setText(UIResources.resources.getMessage("FILENAME"));
		datafileDirLabel.setText(UIResources.resources.getMessage("FILE_DIRECTORY"));
		redoLogGroupTitleLabel.setText(UIResources.resources.getMessage("REDO_LOG_GROUPS"));
		redoLogGroupNameLabel.setText(UIResources.resources.getMessage("FILENAME"));
		redoLogGroupDirLabel.setText(UIResources.resources.getMessage("FILE_DIRECTORY"));
		// The database area item's title is reset here, just as populate resets it for every row
		// item it creates.
		dbLocationItem.resetTitle();
	}

	/**
	 * Components built in jbInit. populate clears and refills only the name and directory panels
	 * and jRedoLogsAndCtrlFilesPanel.
	 */
	private JSectionTitleLabel sectionTitleLabel;
	private JIxdariaScrollPane scrollPane;
	private JIxdariaScrollablePanel scrollContentPanel;
	private JFixedWidthPanel fixedWidthPanel;
	private JPanel jDBAreaPanel;
	private JSubTitleLabel dbAreaTitleLabel;
	private JPanel jDBLocationPanel;
	private JIxdariaTextParagraph dbLocationParagraph;
	private JFilePathItem dbLocationItem;
	private JSubTitleLabel redoLogTitleLabel;
	/**
	 * populate shows this section only when at least one destination row was added.
	 */
	private JPanel jDBRedoLogPanel;
	private JIxdariaTextParagraph redoLogParagraph;
	private JPanel jDBRedoLogTextPanel;
	private JPanel jControlfileContentPanel;
	private JIxdariaTextParagraph controlFileDirLabel;
	private JPanel jControlfileFileDirPanel;
	private JIxdariaTextParagraph controlFileNameLabel;
	private JPanel jControlfileFileNamePanel;
	/**
	 * Shown when at least one control file key has no OMF placeholder; applyChanges checks this
	 * before writing.
	 */
	private JPanel jControlfilePanel;
	private JPanel jControlfileTitlePanel;
	private JSubTitleLabel controlFileTitleLabel;
	private JPanel jDBCustPathPanel;
	/**
	 * Holds both datafile and tempfile rows, and applyChanges skips both kinds when it is hidden.
	 */
	private JPanel jDatafilesPanel;
	private JPanel jDatafileTitlePanel;
	private JSubTitleLabel datafileTitleLabel;
	private JPanel jDatafileContentPanel;
	private JIxdariaTextParagraph datafileDirLabel;
	private JPanel jDatafileFileDirPanel;
	private JIxdariaTextParagraph datafileNameLabel;
	private JPanel jDatafileFileNamePanel;
	/**
	 * Shown when at least one redo log group key has no OMF placeholder.
	 */
	private JPanel jRedoLogGpPanel;
	private JPanel jRedoLogGpTitlePanel;
	private JSubTitleLabel redoLogGroupTitleLabel;
	private JPanel jRedoLogGpContentPanel;
	private JIxdariaTextParagraph redoLogGroupDirLabel;
	private JPanel jRedoLogGpFileDirPanel;
	private JIxdariaTextParagraph redoLogGroupNameLabel;
	private JPanel jRedoLogGpFileNamePanel;
	/**
	 * Cleared and refilled by populate with one path item per non-null online log destination.
	 */
	private JPanel jRedoLogsAndCtrlFilesPanel;
}
