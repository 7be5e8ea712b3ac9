/*
 * Base for handlers that walk a backup set through setup steps: a subclass supplies each step's
 * item messages and the work for each item, and showItems drives them behind a running panel.
 * createHandler picks the subclass from the set's type string, loadFileBackupSet fetches the file
 * index, and getErrorReason pulls the REASON property out of an XML error reply.
 */
package com.alrero.backup;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.uicomponent.JRunningPanel;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;

import java.awt.Color;
import java.io.StringReader;
import java.util.ArrayList;

public abstract class BackupSetHandler {
	protected BackupSet backupSet = null;
	protected ObcRes resource = ProjectInfo.getResource();

	public BackupSetHandler(BackupSet backupSet) {
		this.backupSet = backupSet;
	}

	public abstract ArrayList<String> listItems(SetupStep step);

	public abstract void processItem(ComponentController controller, Color color, SetupStep step, int currentNum, Object object) throws Exception;

	/**
	 * Calls listItems once, then for each message shows it on the panel (opening the panel on the
	 * first one) before processItem runs with that index. A null or empty list returns before any
	 * panel exists, and the finally hides the mask even when processItem throws.
	 */
	public final void showItems(ComponentController controller, Color color, SetupStep step, Object object) throws Exception {
		ArrayList al = listItems(step);
		if ((al == null) || (al.isEmpty())) {
			return;
		}
		JRunningPanel runPanel = new JRunningPanel(controller);
		try {
			for (int i = 0; i < al.size(); i++) {
				if (i == 0) {
					runPanel.showWithMessage((String) al.get(i));
				} else {
					runPanel.setMessage((String) al.get(i));
				}
				processItem(controller, color, step, i, object);
			}
		} finally {
			runPanel.hideMask();
		}
	}

	/**
	 * Matches the type by exact, case-sensitive string, and both Lotus types share one handler. A
	 * null set returns null, as does any type not listed, including "FILE".
	 */
	public static BackupSetHandler createHandler(BackupSet backupSet) {
		if (backupSet == null) {
			return null;
		}
		String setType = backupSet.getType();
		if ("Microsoft Exchange Server".equals(setType)) {
			return new SystemBackupVerifyManager(backupSet);
		}
		if (("Microsoft Exchange Mail".equals(setType)) || ("Microsoft Exchange Mail (MAPI)".equals(setType))) {
			return new MAPIMailVerifyManager(backupSet);
		}
		if ("Microsoft SQL Server".equals(setType)) {
			return new SqlServerHandler(backupSet);
		}
		if ("Oracle Database Server".equals(setType)) {
			return new OracleVerifyManager(backupSet);
		}
		if ("MySQL".equals(setType)) {
			return new MySqlHandler(backupSet);
		}
		if ("Lotus Domino".equals(setType)) {
			return new DefaultBackupCmd(backupSet);
		}
		if ("Lotus Notes".equals(setType)) {
			return new DefaultBackupCmd(backupSet);
		}
		if ("Microsoft Windows Virtualization".equals(setType)) {
			return new VerifyManager(backupSet);
		}
		if ("VMware Virtualization".equals(setType)) {
			return new VMwareVerifyManager(backupSet);
		}
		if ("System State".equals(setType)) {
			return new SystemStateVerifyManager(backupSet);
		}
		if ("Microsoft Windows System Backup".equals(setType)) {
			return new WindowsVerifyManager(backupSet);
		}
		if ("FILE".equals(setType));
		return null;
	}

	public static BackupFileIndex loadFileBackupSet(BackupSet backupSet) throws Exception {
		if (backupSet == null) {
			return null;
		}
		BackupFileIndex bfi = AppResources.getBackupFileIndex(backupSet);
		return bfi;
	}

	/**
	 * Expects the document's first element to be ROOT and that element's first child to be ERROR;
	 * any parse failure or wrong tag gives an empty string instead of an exception.
	 */
	public static String getErrorReason(String sMessage) {
		StringReader stringreader = new StringReader(sMessage);
		new XmlParser();
		try {
			ConfigNode document = XmlParser.parse(stringreader);
			ConfigNode root = XmlParser.firstChild(document);
			XmlParser.checkTagName(root, "ROOT");
			ConfigNode node = XmlParser.firstChild(root);
			XmlParser.checkTagName(node, "ERROR");
			return node.getProperty("REASON");
		} catch (Exception e) {
			return "";
		}
	}
}
