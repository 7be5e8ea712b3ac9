package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.ErrorReporter;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obc.core.rset.file.GenericRestoreLocation;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The Lotus data folder the selected databases are restored to, the label of the restore and
 * whether existing databases are overwritten.
 */
public class JRestoreLotusAlternateDBPanel extends JPanel implements UIConstants
{
	private final ErrorReporter owner;
	private final RestoreOption restoreOption;
	private final ArrayList<RestoreFile> selectedFiles;
	private final JIxdariaTextField pathField = new JIxdariaTextField();
	private final JIxdariaTextField labelField = new JIxdariaTextField();
	private final JIxdariaCheckBox overwriteCheckBox = new JIxdariaCheckBox();

	public JRestoreLotusAlternateDBPanel(ErrorReporter owner, RestoreOption restoreOption, ArrayList<RestoreFile> selectedFiles)
	{
		this.owner = owner;
		this.restoreOption = restoreOption;
		this.selectedFiles = selectedFiles;
		setOpaque(false);
		setLayout(new BorderLayout());
	}

	/**
	 * Builds the form, filled from the restore location where it already holds values.
	 */
	public final void init()
	{
		removeAll();
		JSectionTitleLabel title = new JSectionTitleLabel();
		title.setForeground(RESTORE_SECTION_COLOR);
		title.setText(UIResources.resources.getMessage("ALTERNATE_LOCATION"));
		add(title, BorderLayout.NORTH);
		if (restoreOption.getRestoreType() instanceof GenericRestoreLocation)
		{
			GenericRestoreLocation location = (GenericRestoreLocation) restoreOption.getRestoreType();
			pathField.setText(location.getPath());
			labelField.setText(location.getLabel());
		}
		overwriteCheckBox.setText(UIResources.resources.getMessage("OVERWRITE_EXISTING_DATABASES"));
		JPanel form = new JPanel(new GridLayout(0, 1, 0, 4));
		form.setOpaque(false);
		form.setBorder(BorderFactory.createEmptyBorder(30, 0, 0, 0));
		form.add(new JIxdariaTextLabel(UIResources.resources.getMessage("RESTORE_TO", ""), null));
		form.add(pathField);
		form.add(new JIxdariaTextLabel(UIResources.resources.getMessage("LABEL"), null));
		form.add(labelField);
		form.add(overwriteCheckBox);
		form.add(new JIxdariaTextLabel(UIResources.resources.getMessage("NUMBER_OF_SELECTED_DATABASES", String.valueOf(selectedFiles != null ? selectedFiles.size() : 0)), null));
		add(form, BorderLayout.CENTER);
		revalidate();
	}

	public final String getPath()
	{
		return pathField.getText().trim();
	}

	public final String getLabel()
	{
		return labelField.getText().trim();
	}

	/**
	 * The options of the restore, by name.
	 */
	public final Map<String, String> getOptions()
	{
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("OVERWRITE", String.valueOf(overwriteCheckBox.isSelected()));
		return options;
	}
}
