package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JAddNewList;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.AlreRo.uicomponent.LifecycleListener;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obx.cxp.cloud.Command;
import com.alrero.backup.CommandListItem;
import com.alrero.backup.EventMulticaster;
import com.alrero.backup.Keyed;
import com.alrero.backup.ListItem;
import com.alrero.backup.ListenerAdapter;
import com.alrero.backup.ValueChangedEvent;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * This class instantiates a JBSetCommandLineToolPanel object,
 * which is a panel for viewing and editing the command-line 
 * tool settings of a backup set.
 * <br><br>
 * The backup set view and edit functions include viewing the 
 * selected pre-backup and post-backup commands as well as editing
 * these commands.
 */
public class JBSetCommandLineToolPanel extends JBSetBasicPanel implements UIConstants, Keyed
{
	/**
	 * Each list has its own multicaster, so a command saved from the pre-backup dialog only ever
	 * reaches the pre list, and the same holds for post.
	 */
	private EventMulticaster preCommandDispatcher, postCommandDispatcher;

	// Controller of the main class used to perform entity tasks
	private ComponentController uiContext;

	private JPanel jCommandLineToolPanel;
	private JIxdariaScrollPane scrollPane;
	private JIxdariaScrollablePanel scrollablePanel;
	private JIxdariaTextLabel postBackupDescLabel;
	private JIxdariaTextLabel preBackupDescLabel;
	private JAddNewList postCommandList;
	private JPanel jPostBackupPanel;
	private JSubTitleLabel postBackupTitleLabel;
	private JAddNewList preCommandList;
	private JPanel jPreBackupPanel;
	private JSubTitleLabel preBackupTitleLabel;

	/**
	 * Instantiates a backup set "Command Line Tool" panel.
	 * 
	 * @param uiContext Controller of the main class used to access entity tasks
	 */
	public JBSetCommandLineToolPanel(ComponentController uiContext)
	{
		// The dispatchers are created before the try block, so setupEventListeners can use them
		// even if building a component below throws.
		preCommandDispatcher = new EventMulticaster();
		postCommandDispatcher = new EventMulticaster();

		this.uiContext = uiContext;
		try
		{
			scrollPane = new JIxdariaScrollPane();
			scrollablePanel = new JIxdariaScrollablePanel();
			jCommandLineToolPanel = new JPanel();
			jPreBackupPanel = new JPanel();
			preBackupTitleLabel = new JSubTitleLabel();
			preBackupDescLabel = new JIxdariaTextLabel();
			preCommandList = new JAddNewList();
			jPostBackupPanel = new JPanel();
			postBackupTitleLabel = new JSubTitleLabel();
			postBackupDescLabel = new JIxdariaTextLabel();
			postCommandList = new JAddNewList();

			setOpaque(false);
			setLayout(new BorderLayout());

			scrollablePanel.setBorder(BorderFactory.createEmptyBorder(0, 50, 40, 50));
			scrollablePanel.setLayout(new BorderLayout());

			jCommandLineToolPanel.setOpaque(false);
			jCommandLineToolPanel.setLayout(new BorderLayout());

			jPreBackupPanel.setOpaque(false);
			jPreBackupPanel.setLayout(new BorderLayout());

			preBackupTitleLabel.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
			preBackupTitleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
			// These literal texts are replaced further down by the localized resource messages;
			// they only show if that later step is never reached.
			preBackupTitleLabel.setText("Pre-Backup Command Line Tool");
			jPreBackupPanel.add(preBackupTitleLabel, BorderLayout.NORTH);

			preBackupDescLabel.setBorder(BorderFactory.createEmptyBorder(19, 0, 0, 0));
			preBackupDescLabel.setText("Existing custom commands to run before backup");
			jPreBackupPanel.add(preBackupDescLabel, BorderLayout.CENTER);

			preCommandList.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
			preCommandList.setTitle("Add new pre-backup command line tool");
			jPreBackupPanel.add(preCommandList, BorderLayout.SOUTH);

			jCommandLineToolPanel.add(jPreBackupPanel, BorderLayout.NORTH);

			jPostBackupPanel.setOpaque(false);
			jPostBackupPanel.setLayout(new BorderLayout());

			postBackupTitleLabel.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
			postBackupTitleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
			postBackupTitleLabel.setText("Post-Backup Command Line Tool");
			jPostBackupPanel.add(postBackupTitleLabel, BorderLayout.NORTH);

			postBackupDescLabel.setBorder(BorderFactory.createEmptyBorder(19, 0, 0, 0));
			postBackupDescLabel.setText("Existing custom commands to run after backup");
			jPostBackupPanel.add(postBackupDescLabel, BorderLayout.CENTER);

			postCommandList.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
			postCommandList.setTitle("Add new post-backup command line tool");
			jPostBackupPanel.add(postCommandList, BorderLayout.SOUTH);

			jCommandLineToolPanel.add(jPostBackupPanel, BorderLayout.CENTER);

			scrollablePanel.add(jCommandLineToolPanel, BorderLayout.NORTH);

			scrollPane.setViewportView(scrollablePanel);
			add(scrollPane, BorderLayout.CENTER);

			// Localized texts are applied after the layout is built and overwrite the English
			// defaults set above.
			preBackupTitleLabel.setText(UIResources.resources.getMessage("PRE_BACKUP_COMMAND_LINE_TOOL"));
			preBackupDescLabel.setText(UIResources.resources.getMessage("EXISTING_CUSTOM_COMMANDS_TO_RUN_BEFORE_BACKUP"));
			preCommandList.setTitle(UIResources.resources.getMessage("ADD_NEW_PRE_BACKUP_COMMAND_LINE_TOOL"));

			postBackupTitleLabel.setText(UIResources.resources.getMessage("POST_BACKUP_COMMAND_LINE_TOOL"));
			postBackupDescLabel.setText(UIResources.resources.getMessage("EXISTING_CUSTOM_COMMANDS_TO_RUN_AFTER_BACKUP"));
			postCommandList.setTitle(UIResources.resources.getMessage("ADD_NEW_POST_BACKUP_COMMAND_LINE_TOOL"));
			
			// Called after setTitle, since the add-button text is set only once the localized
			// titles are in place.
			preCommandList.setAddButtonText();
			postCommandList.setAddButtonText();
			
			setupEventListeners();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Event listener initialisation operations.
	 */
	private void setupEventListeners()
	{
		// Clearing first means that if the listeners are set up again, each saved command is still
		// added only once, not once per registered listener.
		preCommandDispatcher.clearListeners(); // Clear existing listeners
		
		preCommandDispatcher.addListener(new ListenerAdapter()
		{
			public final void onValueChanged(ValueChangedEvent event)
			{
				Object value;

				// Anything other than a Command, including null, is ignored, so an empty or
				// cancelled dialog adds nothing.
				if((value = event.getValue()) instanceof Command)
					addCommand(preCommandList, (Command)value, getPreCommands());
			}

			public final void onStarted()
			{
				// Clear selections on start
				preCommandList.clearSelection();
			}
		});

		preCommandList.addItem(new LifecycleListener()
		{
			public final void onStart()
			{
				// Open the pre-backup tool dialog with fresh data (no initial command)
				new JBSetCommandLineToolItemPanel(uiContext, backupSet, preCommandDispatcher, getPreCommands(), "pre").showPopup();
			}

			public final void onStop()
			{
				ListItem item;

				// Open the pre-backup tool dialog with preloaded data from the selected tool
				if((item = preCommandList.getSelectedItem()) instanceof CommandListItem)
				{
					Command command = ((CommandListItem)item).getCommand();

					// Edit panel for the selected command
					JBSetCommandLineToolItemPanel itemPanel = new JBSetCommandLineToolItemPanel(uiContext, backupSet, preCommandDispatcher, getPreCommands(), command)
					{
						// An edit works as remove-then-add: the old entry is removed when the
						// dialog initialises, and the saved command comes back through the
						// dispatcher and is appended at the end of the list.
						public final void onInit()
						{
							// Remove selected command from list
							removeCommand(preCommandList, preCommandList.getSelectedIndex(), getPreCommands());
						}
					};

					itemPanel.showPopup();
				}
			}
		});

		postCommandDispatcher.clearListeners(); // Clear existing listeners
		
		postCommandDispatcher.addListener(new ListenerAdapter()
		{
			public final void onValueChanged(ValueChangedEvent event)
			{
				Object value;

				if((value = event.getValue()) instanceof Command)
					addCommand(postCommandList, (Command)value, getPostCommands());
			}

			public final void onStarted()
			{
				// Clear selections on start
				postCommandList.clearSelection();
			}
		});

		postCommandList.addItem(new LifecycleListener()
		{
			public final void onStart()
			{
				// Open the post-backup tool dialog with fresh data (no initial command)
				new JBSetCommandLineToolItemPanel(uiContext, backupSet, postCommandDispatcher, getPostCommands(), "post").showPopup();
			}

			public final void onStop()
			{
				Command command = null;
				ListItem item;

				// Open the post-backup tool dialog with preloaded data from the selected tool
				if((item = postCommandList.getSelectedItem()) instanceof CommandListItem)
				{
					command = ((CommandListItem)item).getCommand();
				}

				// With no CommandListItem selected, there is nothing to edit, so no dialog opens.
				if(command == null) return; // Abort if command is null

				// Edit panel for the selected command
				JBSetCommandLineToolItemPanel itemPanel = new JBSetCommandLineToolItemPanel(uiContext, backupSet, postCommandDispatcher, getPostCommands(), command)
				{
					public final void onInit()
					{
						// Remove selected command from list
						removeCommand(postCommandList, postCommandList.getSelectedIndex(), getPostCommands());
					}
				};

				itemPanel.showPopup();
			}
		});
	}

	public final String getKey()
	{
		return "BS_CommandLineTool.html";
	}
	
	/**
	 * Retrieves the pre-backup command list from the backup set settings.
	 * 
	 * @return <code>ArrayList<Command></code> containing commands.
	 */
	private ArrayList<Command> getPreCommands()
	{
		ArrayList<Command> list = null;
		
		// When there is no backup set, null is returned. A missing command list is created and
		// stored on the backup set, so later adds change the settings instead of a throwaway list.
		if (backupSet != null && (list = backupSet.getPreCommandList()) == null)
		{
			list = new ArrayList<Command>();
			
			backupSet.setPreCommandList(list);
		}
		
		return list;
	}

	/**
	 * Retrieves the post-backup command list from the backup set settings.
	 * 
	 * @return <code>ArrayList<Command></code> containing commands.
	 */
	private ArrayList<Command> getPostCommands()
	{
		ArrayList<Command> list = null;
		
		// Same rule as getPreCommands: null without a backup set, otherwise a list that is stored
		// on the backup set.
		if (backupSet != null && (list = backupSet.getPostCommandList()) == null)
		{
			list = new ArrayList<Command>();
			
			backupSet.setPostCommandList(list);
		}
		
		return list;
	}

	@Override
	protected final void setControlsEnabled(boolean enabled)
	{
		preCommandList.setEnabled(enabled);
		postCommandList.setEnabled(enabled);
	}

	/**
	 * Loads existing commands into the given JAddNewList.
	 * 
	 * @param list GUI list component.
	 * @param commands <code>ArrayList<Command></code> containing commands.
	 */
	private void loadCommands(JAddNewList list, ArrayList<Command> commands)
	{
		// A null or empty list leaves the UI list unchanged. reloadSettings clears it beforehand.
		if(commands == null || commands.isEmpty()) return;

		for(Command command: commands)
		{
			// Passing null for the command list adds to the display only, so loaded commands are
			// not appended to the settings list a second time.
			addCommand(list, command, null);
		}
	}

	/**
	 * Adds a command into the GUI list component, with optional command object
	 * list support (for settings storage). The command object list will be
	 * updated if specified.
	 * 
	 * @param list GUI list component.
	 * @param command Command to add.
	 * @param commands List of command objects.
	 */
	protected static void addCommand(JAddNewList list, Command command, ArrayList<Command> commands)
	{
		// A null command is dropped silently, and neither list changes.
		if(list == null || command == null) return;

		list.addItem(new CommandListItem(command));

		if(commands != null) commands.add(command);
	}

	/**
	 * Removes a command from a specific index in the GUI list component, with
	 * optional command object list support (for settings storage). The command
	 * object list will be updated if specified.
	 * 
	 * @param list GUI list component.
	 * @param index List index to be removed.
	 * @param commands List of command objects.
	 */
	protected static void removeCommand(JAddNewList list, int index, ArrayList<Command> commands)
	{
		// An out-of-range index, such as -1 when nothing is selected, is ignored, so neither list
		// changes.
		if(list == null || index < 0 || index >= list.getItemCount()) return;

		list.removeItem(list.getItemAt(index));

		// This removes by position and only stays correct while the settings list mirrors the UI
		// list; the int argument selects List.remove(int), not remove(Object).
		if(commands != null) commands.remove(index);
	}

	protected final void reloadSettings()
	{
		if(backupSet == null) return;

		// Fetching both lists first makes sure they exist on the backup set before the UI lists
		// are rebuilt from them.
		ArrayList<Command> preCommands = getPreCommands();
		ArrayList<Command> postCommands = getPostCommands();

		// The UI list is cleared before reloading, because loadCommands appends and would
		// otherwise duplicate entries on every reload.
		preCommandList.clear();
		loadCommands(preCommandList, preCommands);

		postCommandList.clear();
		loadCommands(postCommandList, postCommands);
	}
}
