/*
 * Builds a Swing form for creating or editing one pre- or post-backup command line tool of a
 * backup set (name, working directory, command) and wraps it in a popup whose OK, Cancel, Delete
 * and Help actions call back into the outer panel. The constructor lays out nested BorderLayout
 * panels inside a scroll pane, then fills the fields from an existing Command or with a generated
 * unique default name. On OK, save runs on a new thread: it validates the fields in order, may
 * require Windows user authentication for UNC working directories, writes the values into the
 * Command and notifies the EventMulticaster. Name uniqueness is checked against the shared
 * commandList, skipping the edited command by id.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;
import com.ixdaria.AlreRo.uicomponent.JFilePathItem;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSectionPopupBasePanel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.Command;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.EventMulticaster;
import com.alrero.backup.Keyed;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JBSetCommandLineToolItemPanel extends JPanel implements UIConstants
{
	/**
	 * "pre" selects pre-backup titles and default names; any other value, including the empty
	 * string, is handled as post-backup.
	 */
	private String prePostType;
	/**
	 * Null while creating a new tool; it decides the title, whether the delete link is shown,
	 * which event save fires and whether refresh notifies at all.
	 */
	private Command command;
	/**
	 * Existing commands searched by isDuplicateName; when null, no name ever counts as a
	 * duplicate.
	 */
	private ArrayList<Command> commandList = null;
	/**
	 * May be null, in which case save and refresh skip notification entirely.
	 */
	private EventMulticaster commandListener;
	private ComponentController owner;
	private BackupSet backupSet;

	private JPanel jCommandLineConfigPanel;
	private JPanel jCommandPanel;
	private JIxdariaTextField commandField;
	private JIxdariaTextLabel commandLabel;
	private JFixedWidthPanel fixedWidthPanel;
	private JPanel jNamePanel;
	private JIxdariaTextField nameField;
	private JIxdariaTextLabel nameLabel;
	private JPanel jPrePostCommandPanel;
	private JIxdariaScrollPane scrollPane;
	private JIxdariaScrollablePanel scrollablePanel;
	private JSubTitleLabel subTitleLabel;
	private JFilePathItem workingDirField;
	private JPanel jWorkingDirPanel;
	private JIxdariaTextLabel workingDirLabel;

	/**
	 * Inner, non-static class: it reads the outer command and calls the outer save, refresh and
	 * onInit, so it must be created from a JBSetCommandLineToolItemPanel instance.
	 */
	public class JBSetCommandLineToolItemPopupPanel extends JSectionPopupBasePanel implements Keyed
	{
		public JBSetCommandLineToolItemPopupPanel(ComponentController listener, JPanel commandPanel)
		{
			super(listener);

			// overwrite the default section color
			try
			{
				setSectionColor(BACKUP_SETS_SECTION_COLOR);

				deleteLink.setText2(UIResources.resources.getMessage("DELETE_THIS_COMMAND_LINE_TOOL"));
				// The delete link is only visible when an existing command is being edited.
				deleteLink.setVisible(JBSetCommandLineToolItemPanel.this.command != null);

			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}

			// Placed after the try block so the content panel is still set if the color or link
			// setup throws.
			setContentPanel(commandPanel);
		}

		/**
		 * Load external html file into viewer base on current panel
		 */
		protected final void onHelp()
		{
			if (listener == null)
			{
				return;
			}
			listener.setStatus(getKey());
		}

		public final String getKey()
		{
			return "BS_CommandLineTool.html";
		}

		protected final void onOk()
		{
			// save runs on a separate thread; the popup closes through super.onOk only when save
			// returns true, so a refused Windows authentication leaves it open, and a validation
			// exception's message is shown through showMessage instead.
			Thread t = new Thread()
			{
				public void run()
				{
					try
					{
						if (JBSetCommandLineToolItemPanel.this.save())
						{
							// Qualified super call reaches the popup's inherited onOk from inside
							// the anonymous Thread.
							JBSetCommandLineToolItemPopupPanel.super.onOk();
						}
						else
						{
							return;
						}
					}
					catch (Exception ex)
					{
						JBackupSetDetailsPanel.showMessage(listener, 0, ex.getMessage());
					}
				}
			};
			t.start();
		}

		protected final void onCancel()
		{
			// Notifies the listener for an existing command before the base cancel handling runs.
			JBSetCommandLineToolItemPanel.this.refresh();
			super.onCancel();
		}

		/**
		 * Asks for confirmation before deleting this command line tool.
		 */
		protected final void onDelete()
		{
			// Deletion is not done here; the confirmation panel's onOk performs it.
			ConfirmDeleteCommandPanel deleteConfirmPanel = new ConfirmDeleteCommandPanel(listener);
			deleteConfirmPanel.initQuestion();
		}

		public class ConfirmDeleteCommandPanel extends JBasicConfirmPanel
		{
			public ConfirmDeleteCommandPanel(ComponentController listener)
			{
				super(listener);

				// overwrite the default section color
				setSectionColor(BACKUP_SETS_SECTION_COLOR);
			}

			public final void initQuestion()
			{
				reportError(3, UIResources.resources.getMessage("CONFIRM_DELETE_THIS_COMMAND_LINE_TOOL_QUESTION"));
			}

			private void removeCommand()
			{
				// Calls the outer onInit hook first, then notifies the popup's listener; with the
				// default empty onInit, the listener notification is the only effect.
				JBSetCommandLineToolItemPanel.this.onInit();
				JBSetCommandLineToolItemPopupPanel.this.notifyListener();
			}

			protected final void onOk()
			{
				// The command is removed before the confirmation panel's own OK handling runs.
				removeCommand();
				super.onOk();
			}
		}
	}

	/**
	 * Creates the panel for a new pre / post command line tool of the given type.
	 */
	public JBSetCommandLineToolItemPanel(ComponentController owner, BackupSet backupSet, EventMulticaster commandListener, ArrayList<Command> commandList, String prePostType)
	{
		// A null command marks the panel as creating a new tool of the given type.
		this(owner, backupSet, commandListener, commandList, null, prePostType);
	}

	public JBSetCommandLineToolItemPanel(ComponentController owner, BackupSet backupSet, EventMulticaster commandListener, ArrayList<Command> commandList, Command command)
	{
		// The type is taken from the command; with a null command it becomes "", so titles and
		// default names fall back to post-backup.
		this(owner, backupSet, commandListener, commandList, command, command != null ? command.getType() : "");
	}

	private JBSetCommandLineToolItemPanel(ComponentController owner, BackupSet backupSet, EventMulticaster commandListener, ArrayList<Command> commandList, Command command, String prePostType)
	{
		this.owner = owner;
		this.prePostType = prePostType;
		this.command = command;
		this.commandList = commandList;
		this.commandListener = commandListener;
		this.backupSet = backupSet;

		// An exception during layout is only printed; construction continues and the fields are
		// still filled below.
		try
		{
			scrollPane = new JIxdariaScrollPane();
			scrollablePanel = new JIxdariaScrollablePanel();
			fixedWidthPanel = new JFixedWidthPanel();
			jPrePostCommandPanel = new JPanel();
			subTitleLabel = new JSubTitleLabel();
			jCommandLineConfigPanel = new JPanel();
			jNamePanel = new JPanel();
			nameLabel = new JIxdariaTextLabel();
			nameField = new JIxdariaTextField();
			jWorkingDirPanel = new JPanel();
			workingDirField = new JFilePathItem();
			workingDirLabel = new JIxdariaTextLabel();
			jCommandPanel = new JPanel();
			commandLabel = new JIxdariaTextLabel();
			commandField = new JIxdariaTextField();

			this.setOpaque(false);
			this.setLayout(new BorderLayout());

			scrollablePanel.setLayout(new GridBagLayout());

			// Start - panel for run pre / post commands
			fixedWidthPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 50, 0));
			fixedWidthPanel.setLayout(new BorderLayout());

			jPrePostCommandPanel.setOpaque(false);
			jPrePostCommandPanel.setLayout(new BorderLayout());

			subTitleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
			// This literal text, like the Name, Working directory and Command texts below, is
			// replaced after layout by localized messages.
			subTitleLabel.setText("New Pre-Backup Command Line Tool");
			jPrePostCommandPanel.add(subTitleLabel, BorderLayout.PAGE_START);

			jCommandLineConfigPanel.setOpaque(false);
			jCommandLineConfigPanel.setLayout(new BorderLayout());

			jNamePanel.setOpaque(false);
			jNamePanel.setLayout(new BorderLayout());

			nameLabel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
			nameLabel.setText("Name");
			jNamePanel.add(nameLabel, BorderLayout.NORTH);

			nameField.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
			jNamePanel.add(nameField, BorderLayout.CENTER);

			jCommandLineConfigPanel.add(jNamePanel, BorderLayout.NORTH);

			jWorkingDirPanel.setOpaque(false);
			jWorkingDirPanel.setLayout(new BorderLayout());

			workingDirField.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
			jWorkingDirPanel.add(workingDirField, BorderLayout.CENTER);

			workingDirLabel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
			workingDirLabel.setText("Working directory");
			jWorkingDirPanel.add(workingDirLabel, BorderLayout.NORTH);

			jCommandLineConfigPanel.add(jWorkingDirPanel, BorderLayout.CENTER);

			jCommandPanel.setOpaque(false);
			jCommandPanel.setLayout(new BorderLayout());

			commandLabel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
			commandLabel.setText("Command");
			jCommandPanel.add(commandLabel, BorderLayout.NORTH);

			commandField.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
			jCommandPanel.add(commandField, BorderLayout.SOUTH);

			jCommandLineConfigPanel.add(jCommandPanel, BorderLayout.SOUTH);

			jPrePostCommandPanel.add(jCommandLineConfigPanel, BorderLayout.CENTER);

			fixedWidthPanel.add(jPrePostCommandPanel, BorderLayout.PAGE_START);

			// Weights of 1.0 with vertical fill keep the fixed-width panel at its preferred width,
			// centered horizontally in the scrollable panel, while it stretches vertically.
			GridBagConstraints c = new java.awt.GridBagConstraints();
			c.fill = GridBagConstraints.VERTICAL;
			c.weightx = 1.0;
			c.weighty = 1.0;
			scrollablePanel.add(fixedWidthPanel, c);

			scrollPane.setViewportView(scrollablePanel);

			this.add(scrollPane, BorderLayout.CENTER);

			String labelTitle;
			// Four titles are possible: new or existing command, crossed with pre or post type.
			if (this.command == null)
			{
				// New Pre / Post Command Line Tool
				labelTitle = "pre".equals(this.prePostType) ? UIResources.resources.getMessage("NEW_PRE_BACKUP_COMMAND_LINE_TOOL") : UIResources.resources.getMessage("NEW_POST_BACKUP_COMMAND_LINE_TOOL");
			}
			else
			{
				// Pre / Post Command Line Tool
				labelTitle = "pre".equals(this.prePostType) ? UIResources.resources.getMessage("PRE_BACKUP_COMMAND_LINE_TOOL") : UIResources.resources.getMessage("POST_BACKUP_COMMAND_LINE_TOOL");
			}


			subTitleLabel.setText(labelTitle);
			nameLabel.setText(UIResources.resources.getMessage("NAME"));
			workingDirLabel.setText(UIResources.resources.getMessage("WORKING_DIRECTORY"));
			commandLabel.setText(UIResources.resources.getMessage("COMMAND"));

			workingDirField.setTitle(UIResources.resources.getMessage("FILE_CHOOSER_TITLE", UIResources.resources.getMessage("WORKING_DIRECTORY")));
			workingDirField.setBrowseText(UIResources.resources.getMessage("CHANGE"));


		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Runs outside the try block, so the fields are filled even when layout failed part way.
		if (this.command == null)
		{
			nameField.setText(this.generateDefaultName());
		}
		else
		{
			nameField.setText(this.command.getName());
			commandField.setText(command != null ? command.getCommand() : "");
			workingDirField.setPath(command != null ? command.getWorkingDir() : "");
		}
	}

	/**
	 * Hook for subclasses; empty by default. Called when the command line tool is deleted.
	 */
	protected void onInit()
	{

	}

	/**
	 * Validates the values of the fields and stores them in the command.
	 * 
	 * @return <code>true</code> if the values are saved, <code>false</code> if the Windows user authentication for a network working directory is not given.
	 * @throws Exception with the error message if a value is invalid.
	 */
	protected final boolean save() throws Exception
	{
		// For a new tool a blank Command of the current type is built only to supply an id for the
		// duplicate check and to receive the values.
		Command c = command != null ? command : new Command("", "", "", prePostType);

		String newName = nameField.getText();
		String newWorkingDir = workingDirField.getPath();
		String newCommand = commandField.getText();

		if (newName == null || "".equals(newName))
		{
			throw new Exception(UIResources.resources.getMessage("NAME_CANNOT_BE_LEFT_BLANK"));
		}
		else if (isDuplicateName(c.getId(), newName))
		{
			throw new Exception(UIResources.resources.getMessage("THE_NAME_ALREADY_IN_USE") + " - \"" + newName + "\"");
		}
		else if ("".equals(newWorkingDir.trim()))
		{
			throw new Exception(UIResources.resources.getMessage("WORKING_DIR_CANNOT_BE_LEFT_BLANK"));
		}
		else
		{
			// Existence is checked with File.exists on the machine running this UI, before the
			// command text is checked.
			File fWorkingDir = new File(newWorkingDir);

			if (!fWorkingDir.exists())
			{
				throw new Exception(UIResources.resources.getMessage("WORKING_DIR_DOES_NOT_EXIST") + " - " + newWorkingDir);
			}
			else if ("".equals(newCommand.trim()))
			{
				throw new Exception(UIResources.resources.getMessage("COMMAND_CANNOT_BE_LEFT_BLANK"));
			}
			else
			{
				// check and verify Windows User Authentication for network path
				if (!BackupSetActions.isUiBackupSet(this.backupSet) && BackupSet.isUNCPath(newWorkingDir))
				{
					if (!BackupSetActions.checkWindowsUserAuth(owner, this.backupSet))
					{
						return false;
					}
				}

				// Values are written only after every check passes, so a failed save leaves an
				// existing command unchanged.
				c.setName(newName);
				c.setWorkingDir(newWorkingDir);
				c.setCommand(newCommand);

				// A new command is handed over through fireValueChanged; an edited one, already
				// changed in place, only triggers fireStarted.
				if (commandListener != null)
				{
					if (command == null)
					{
						commandListener.fireValueChanged(c);
					}
					else
					{
						commandListener.fireStarted();
					}
				}
				return true;
			}
		}
	}

	/**
	 * Notifies the listener when editing an existing command line tool is cancelled.
	 */
	protected final void refresh()
	{
		// Only an existing command triggers notification on cancel; a new one was never handed to
		// the listener.
		if (commandListener != null && command != null)
		{
			commandListener.fireStarted();
		}
	}

	/**
	 * Return a default name for a new Pre / Post Command Line Tool.<br>
	 * <br>
	 * <b>Note:</b><br>
	 * This method will make sure the name returned will not be duplicated with the existing Pre / Post Command Line Tool names.<br>
	 * <br>
	 * 
	 * @return The default name for the new Pre / Post Command Line Tool.
	 */
	private String generateDefaultName()
	{
		boolean isPre = "pre".equals(this.prePostType);
		String newName;
		// Postfixes start at 1 and increase until a free name is found: if the names built for 1
		// and 2 are in use, the name for 3 is returned.
		int postfix = 1;;
		do
		{
			newName = BackupSetActions.buildCommandName(isPre, postfix++);
		}
		while (isDuplicateName(null, newName));

		return newName;
	}

	/**
	 * Check if the "newName" is a duplicate name compare to the existing names in the commandList.<br>
	 * <br>
	 * 
	 * @param id
	 * @param newName
	 * @return <code>true</code> if the "newName" is a duplicate name compare to the existing names in the commandList, <code>false</code> otherwise.
	 */
	private boolean isDuplicateName(String id, String newName)
	{
		// Check if the name is the same as any name in the commandList
		Command found = null;
		// A null list, null name or whitespace-only name is never reported as a duplicate.
		if (commandList != null && newName != null && !"".equals(newName.trim()))
		{
			for (Iterator<Command> i = commandList.iterator(); i.hasNext();)
			{
				Command c = (Command)i.next();
				// Comparison is exact and case-sensitive, and only the first matching entry is
				// considered.
				if (newName.equals(c.getName()))
				{
					found = c;
					break;
				}
			}
		}

		// A match is a duplicate unless it has the given id: editing a command named "A" and
		// keeping "A" finds that same command and returns false.
		return (found != null && (id == null || !id.equals(found.getId())));
	}

	public final void showPopup()
	{
		// This panel becomes the popup's content; the popup is created fresh on each call.
		JBSetCommandLineToolItemPopupPanel popupPanel = new JBSetCommandLineToolItemPopupPanel(owner, this);
		popupPanel.requestClose();
	}
}
