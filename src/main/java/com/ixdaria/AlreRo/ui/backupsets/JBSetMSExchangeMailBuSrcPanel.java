/*
 * Source page for Exchange mail backup sets, showing a mail explorer in a non-scrolling panel. The
 * explorer is built on the first load, after the set's backup file index is cast to
 * MAPIMailBackupFileHandler and its getManager is called, and it is dropped when the set is
 * cleared. save rejects an empty selection once the explorer exists.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.alrero.backup.AppResources;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.uicomponent.explorer.JMSExchangeMailExplorer;
import com.alrero.backup.Keyed;
import com.alrero.backup.MAPIMailBackupFileHandler;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import lombok.SneakyThrows;

public class JBSetMSExchangeMailBuSrcPanel extends JBSetSourcePanel implements Keyed {

	private JMSExchangeMailExplorer mailExplorer = null;
	private JPanel jMSExchangeMailBuSrcPanel;

	public JBSetMSExchangeMailBuSrcPanel(ComponentController parentController) {
		super(parentController);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getKey() {
		return "BS_Source_MSExchangeMail.html";
	}

	protected void loadSourceContent() throws Exception {
		if(backupSet == null) {
			// Clearing the set removes the explorer and forgets it, so the next set gets a new
			// explorer.
			if (mailExplorer != null) {
				jMSExchangeMailBuSrcPanel.remove(mailExplorer);
			}
			mailExplorer = null;
			return;
		}

		if (mailExplorer == null) {
			// The cast requires the index for this set to be a MAPIMailBackupFileHandler; any
			// other type throws ClassCastException out of loadSourceContent.
			MAPIMailBackupFileHandler mapiMgr = (MAPIMailBackupFileHandler) AppResources.getBackupFileIndex(backupSet);
			// The result is discarded. Because the call runs before the explorer is built, an
			// exception from it stops the load with mailExplorer still null.
			mapiMgr.getManager();
			mailExplorer = new JMSExchangeMailExplorer(parentFrame);
			mailExplorer.setBackupSet(backupSet);
			jMSExchangeMailBuSrcPanel.add(mailExplorer, BorderLayout.CENTER);
		}
	}

	protected void setControlsEnabled(boolean b) {
		if(mailExplorer != null) {
			mailExplorer.setEnabled(b);
		}
	}

	@SneakyThrows
	public boolean save() {
		// With no set there is nothing to save, and that is reported as false rather than as an
		// error.
		if(backupSet == null) {
			return false;
		}

		if (mailExplorer != null) {
			// The empty-selection check applies only once the explorer exists; before the first
			// load, save returns true.
			if(backupSet.isNoSrcSelected()) { 
				throw new Exception(AppResources.messages.getMessage("SELECT_EMAIL_MSG"));
			}
		}

		return true;
	}

	private void jbInit() throws Exception {
		jMSExchangeMailBuSrcPanel = new JPanel();

		jMSExchangeMailBuSrcPanel.setOpaque(false);
		jMSExchangeMailBuSrcPanel.setLayout(new BorderLayout());

		this.setSourceContent(jMSExchangeMailBuSrcPanel);
		showScrollable(false);
	}
}
