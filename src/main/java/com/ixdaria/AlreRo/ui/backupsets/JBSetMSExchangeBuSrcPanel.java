/*
 * Source page for Exchange backup sets: a bordered, non-scrolling panel holding a tree explorer.
 * The explorer is created on the first load with a set and dropped when the set is cleared. save
 * rejects an empty selection only after the explorer exists and returns a backup manager.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.alrero.backup.AppResources;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.uicomponent.explorer.JMSExchangeTreeExplorer;
import com.alrero.backup.Keyed;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import lombok.SneakyThrows;

public class JBSetMSExchangeBuSrcPanel extends JBSetSourcePanel implements Keyed {

	private JMSExchangeTreeExplorer exchangeExplorer = null;
	private JPanel jMSExchangeBuSrcPanel;

	public JBSetMSExchangeBuSrcPanel(ComponentController parentController) {
		super(parentController);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getKey() {
		return "BS_Source_MSExchange.html";
	}

	protected void loadSourceContent() throws Exception {
		if(backupSet == null) {
			// Clearing the set removes the explorer and forgets it, so the next set gets a new
			// explorer.
			if (exchangeExplorer != null) {
				jMSExchangeBuSrcPanel.remove(exchangeExplorer);
			}
			exchangeExplorer = null;
			return;
		}

		// The explorer is built only when absent, so later loads keep the existing one.
		if(exchangeExplorer == null) {
			exchangeExplorer = new JMSExchangeTreeExplorer(parentFrame);
			exchangeExplorer.setBackupSet(backupSet);
			jMSExchangeBuSrcPanel.add(exchangeExplorer, BorderLayout.CENTER);
		}
	}

	protected void setControlsEnabled(boolean b) {
		if (exchangeExplorer != null) {
			exchangeExplorer.setEnabled(b);
		}
	}

	// save data to object
	@SneakyThrows
	public boolean save() {
		// With no set there is nothing to save, and that is reported as false rather than as an
		// error.
		if(backupSet == null) {
			return false;
		}

		if(exchangeExplorer != null) { 
			// Both conditions must hold. With no explorer or a null backup manager, an empty
			// selection still saves as true.
			if(exchangeExplorer.getBackupManager() != null && backupSet.isNoSrcSelected()) {
				throw new Exception(AppResources.messages.getMessage("SELECT_DATABASE_MSG"));
			}
		}

		return true;
	}

	private void jbInit() throws Exception {
		jMSExchangeBuSrcPanel = new JPanel();

		// The line border uses the inherited borderColor; the Lotus and mail panels set no border.
		jMSExchangeBuSrcPanel.setBorder(BorderFactory.createLineBorder(borderColor));
		jMSExchangeBuSrcPanel.setOpaque(false);
		jMSExchangeBuSrcPanel.setLayout(new BorderLayout());

		this.setSourceContent(jMSExchangeBuSrcPanel);
		showScrollable(false);
	}
}
