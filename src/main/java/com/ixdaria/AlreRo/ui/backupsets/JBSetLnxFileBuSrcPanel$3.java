/*
 * Text link whose click hands the panel and mouse event to JBSetLnxFileBuSrcPanel.onLinkClicked,
 * which starts the advanced selection on a new thread.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.afc.uicomponent.JIxdariaTextLink;

import java.awt.event.MouseEvent;

class JBSetLnxFileBuSrcPanel$3 extends JIxdariaTextLink {
	private final JBSetLnxFileBuSrcPanel panel;

	JBSetLnxFileBuSrcPanel$3(JBSetLnxFileBuSrcPanel panel) {
		this.panel = panel;
	}

	protected void onClick(MouseEvent event) {
		JBSetLnxFileBuSrcPanel.onLinkClicked(panel, event);
	}
}
