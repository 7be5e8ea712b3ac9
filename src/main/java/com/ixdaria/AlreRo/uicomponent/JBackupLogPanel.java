/*
 * Builds a popup panel for browsing backup logs. The user picks a backup set, one of its log files
 * by timestamp, a destination, a log level, a page size and a page, and the matching rows fill a
 * three-column table. Each choice feeds a fixed chain: the backup set rebuilds the log list, the
 * chosen log creates a BackupLogLoader, the loader supplies the destination list, and the
 * destination drives the query that fills the page list and the table rows. The shared updating
 * flag gates every combo listener, so the item events fired while a refresh routine rewrites
 * combos in code do not start nested refreshes. restoreSelection enters the chain at the top with
 * preset values; log type, log date and destination fall back to the first combo item when the
 * wanted value is absent.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.table.LogTableCellRenderer;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.table.ArrayTableModel;
import com.ixdaria.afc.uicomponent.table.JIxdariaTable;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backup.AppResources;
import com.alrero.backup.BackupLogLoader;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.DayRange;
import com.alrero.backup.NamePair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.TransferHandler;

public class JBackupLogPanel extends JWizardPopupBasePanel
{
   /**
    * Gray given as the hex string CECECE, the same value as the scroll pane border's 206, 206, 206
    * (0xCE is 206).
    */
   protected Color separatorColor = BackupSetActions.parseColor("CECECE");
   
   // ------------------------------------------------------------
   // Declaration of fields
   // ------------------------------------------------------------
   private String columnNames[] = { UIResources.resources.getMessage("TYPE"),
                                    UIResources.resources.getMessage("LOG"),
                                    UIResources.resources.getMessage("TIME") };
   /**
    * Page size choices; each DayRange carries a row count that getLogsPerPage reads through
    * getDays, so the default page holds 50 rows.
    */
   private DayRange pageSizes[] = { new DayRange(50),
                                    new DayRange(100),
                                    new DayRange(200),
                                    new DayRange(500),
                                    new DayRange(1000) };
   /**
    * Log level filter choices; the getName key of the selected pair is passed to the loader query,
    * and the empty key of the All entry is also what getSelectedLogType returns when nothing
    * usable is selected.
    */
   private NamePair logTypes[] = { new NamePair("", UIResources.resources.getMessage("ALL")),
                                   new NamePair("info",  UIResources.resources.getMessage("INFORMATION")),
                                   new NamePair("warn",  UIResources.resources.getMessage("WARNING")),
                                   new NamePair("erro",  UIResources.resources.getMessage("ERROR")) };

   /**
    * Single model behind the table; setRows replaces every row at once, and this class empties the
    * table by passing null.
    */
   private ArrayTableModel tableModel = new ArrayTableModel(columnNames);
   private LogTableCellRenderer cellRenderer = new LogTableCellRenderer();

   /**
    * Filled by initialize with one pair per backup set; stays null when no backup set exists.
    */
   private NamePair[] backupSetItems = null;

   /**
    * While true, the combo listeners react to selections; refresh routines set it false while they
    * rewrite combos in code, then set it back.
    */
   private boolean updating = true;
   /**
    * Loader for the chosen backup set and log timestamp; null when either is missing, no project
    * is loaded, or creation failed, and callers check for null before querying it.
    */
   private BackupLogLoader logLoader = null;
   
   // ------------------------------------------------------------
   // Declaration of Swing components
   // ------------------------------------------------------------
   private JIxdariaComboBox backupSetCombo;
   private JPanel jBSetCtrlPanel;
   private JIxdariaTextLabel backupSetLabel;
   private JPanel jControlPanel;
   private JIxdariaComboBox destinationCombo;
   private JPanel jDestCtrlPanel;
   private JIxdariaTextLabel destinationLabel;
   private JPanel jLogCtrlPanel;
   private JIxdariaComboBox logCombo;
   private JIxdariaTextLabel logLabel;
   private JPanel jLogDatePanel;
   private JIxdariaComboBox logsPerPageCombo;
   private JIxdariaTextLabel logsPerPageLabel;
   private JPanel jLogNumPanel;
   private JPanel jLogPanel;
   private JIxdariaScrollPane scrollPane;
   private JIxdariaTable table;
   private JIxdariaComboBox logTypeCombo;
   private JIxdariaTextLabel logTypeLabel;
   private JPanel jLogTypePanel;
   private JIxdariaComboBox pageCombo;
   private JPanel jPageCtrlPanel;
   private JIxdariaTextLabel pageLabel;
   private JPanel jPagePanel;
   private JPanel jTopPanel;

   /**
    * Constructor
    */
   public JBackupLogPanel(ComponentController uiController, Color sectionColor)
   {
      // The base panel must exist first, because initialize uses its okButton, cancelButton,
      // deleteLink and helpButton.
      super(uiController);
      try
      {
         jTopPanel = new JPanel();
         jControlPanel = new JPanel();
         jBSetCtrlPanel = new JPanel();
         backupSetLabel = new JIxdariaTextLabel();
         backupSetCombo = new JIxdariaComboBox();
         jDestCtrlPanel = new JPanel();
         destinationLabel = new JIxdariaTextLabel();
         destinationCombo = new JIxdariaComboBox();
         jLogPanel = new JPanel();
         jLogCtrlPanel = new JPanel();
         jLogDatePanel = new JPanel();
         logLabel = new JIxdariaTextLabel();
         logCombo = new JIxdariaComboBox();
         jLogTypePanel = new JPanel();
         logTypeLabel = new JIxdariaTextLabel();
         logTypeCombo = new JIxdariaComboBox();
         scrollPane = new JIxdariaScrollPane();
         table = new JIxdariaTable();
         jPageCtrlPanel = new JPanel();
         jPagePanel = new JPanel();
         pageLabel = new JIxdariaTextLabel();
         pageCombo = new JIxdariaComboBox();
         jLogNumPanel = new JPanel();
         logsPerPageLabel = new JIxdariaTextLabel();
         logsPerPageCombo = new JIxdariaComboBox();

         //======== jTopPanel ========
         {
            // The top panel stacks the set and destination choices to the north, the log table in
            // the center and the paging controls to the south.
            jTopPanel.setBorder(BorderFactory.createEmptyBorder(40, 50, 15, 50));
            jTopPanel.setOpaque(false);
            jTopPanel.setLayout(new BorderLayout());

            //======== jControlPanel ========
            {
               jControlPanel.setOpaque(false);
               jControlPanel.setLayout(new BorderLayout());

               //======== jBSetCtrlPanel ========
               {
                  // The negative side insets cancel the 8 pixel edge gap that the FlowLayout adds,
                  // so the label lines up with the table edge.
                  jBSetCtrlPanel.setBorder(BorderFactory.createEmptyBorder(0, -8, 5, -8));
                  jBSetCtrlPanel.setOpaque(false);
                  jBSetCtrlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 8, 0));

                  //---- backupSetLabel ----
                  backupSetLabel.setText("Backup Set :");
                  jBSetCtrlPanel.add(backupSetLabel);
                  
                  //---- backupSetCombo ----
                  backupSetCombo.addItemListener(new ItemListener() {
                     // Each combo listener forwards to a static handler with this panel, and each
                     // handler checks the updating flag itself.
                     public void itemStateChanged(ItemEvent e) {
                        onBackupSetChanged(JBackupLogPanel.this, e);
                     }
                  });
                  jBSetCtrlPanel.add(backupSetCombo);
               }
               jControlPanel.add(jBSetCtrlPanel, BorderLayout.WEST);

               //======== jDestCtrlPanel ========
               {
                  jDestCtrlPanel.setBorder(BorderFactory.createEmptyBorder(0, -8, 5, -8));
                  jDestCtrlPanel.setOpaque(false);
                  jDestCtrlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 8, 0));

                  //---- destinationLabel ----
                  destinationLabel.setText("Destination :");
                  jDestCtrlPanel.add(destinationLabel);

                  //---- destinationCombo ----
                  destinationCombo.addItemListener(new ItemListener() {
                     public void itemStateChanged(ItemEvent e) {
                        onDestinationChanged(JBackupLogPanel.this, e);
                     }
                  });
                  jDestCtrlPanel.add(destinationCombo);
               }
               jControlPanel.add(jDestCtrlPanel, BorderLayout.EAST);
            }
            jTopPanel.add(jControlPanel, BorderLayout.NORTH);

            //======== jLogPanel ========
            {
               jLogPanel.setOpaque(false);
               jLogPanel.setLayout(new BorderLayout(0, 5));

               //======== jLogCtrlPanel ========
               {
                  jLogCtrlPanel.setOpaque(false);
                  jLogCtrlPanel.setLayout(new BorderLayout());

                  //======== jLogDatePanel ========
                  {
                     jLogDatePanel.setBorder(BorderFactory.createEmptyBorder(0, -8, 0, -8));
                     jLogDatePanel.setOpaque(false);
                     jLogDatePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 8, 0));

                     //---- logLabel ----
                     logLabel.setText("Log :");
                     jLogDatePanel.add(logLabel);

                     //---- logCombo ----
                     logCombo.addItemListener(new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                           onLogDateChanged(JBackupLogPanel.this, e);
                        }
                     });
                     jLogDatePanel.add(logCombo);

                  }
                  jLogCtrlPanel.add(jLogDatePanel, BorderLayout.WEST);

                  //======== jLogTypePanel ========
                  {
                     jLogTypePanel.setBorder(BorderFactory.createEmptyBorder(0, -8, 0, -8));
                     jLogTypePanel.setOpaque(false);
                     jLogTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 8, 0));

                     //---- logTypeLabel ----
                     logTypeLabel.setText("Show :");
                     jLogTypePanel.add(logTypeLabel);

                     //---- logTypeCombo ----
                     logTypeCombo.addItemListener(new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                           onLogTypeChanged(JBackupLogPanel.this, e);
                        }
                     });
                     jLogTypePanel.add(logTypeCombo);

                  }
                  jLogCtrlPanel.add(jLogTypePanel, BorderLayout.EAST);

               }
               jLogPanel.add(jLogCtrlPanel, BorderLayout.NORTH);

               //======== scrollPane ========
               {
                  // The border uses the same gray as separatorColor.
                  scrollPane.setBorder(BorderFactory.createLineBorder(new Color(206, 206, 206)));
                  // With no horizontal scrolling, the log column shrinks to the viewport width,
                  // while the type and time columns keep the fixed widths set in initialize.
                  scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

                  //---- table ----
                  table.setModel(tableModel);
                  scrollPane.setViewportView(table);
               }
               jLogPanel.add(scrollPane, BorderLayout.CENTER);
            }
            jTopPanel.add(jLogPanel, BorderLayout.CENTER);

            //======== jPageCtrlPanel ========
            {
               jPageCtrlPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
               jPageCtrlPanel.setOpaque(false);
               jPageCtrlPanel.setLayout(new BorderLayout());

               //======== jPagePanel ========
               {
                  jPagePanel.setBorder(BorderFactory.createEmptyBorder(0, -8, 0, -8));
                  jPagePanel.setOpaque(false);
                  jPagePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 8, 0));

                  //---- pageLabel ----
                  pageLabel.setText("Page :");
                  jPagePanel.add(pageLabel);

                  //---- pageCombo ----
                  pageCombo.addItemListener(new ItemListener() {
                     public void itemStateChanged(ItemEvent e) {
                        onPageChanged(JBackupLogPanel.this, e);
                     }
                  });
                  jPagePanel.add(pageCombo);

               }
               jPageCtrlPanel.add(jPagePanel, BorderLayout.EAST);

               //======== jLogNumPanel ========
               {
                  jLogNumPanel.setBorder(BorderFactory.createEmptyBorder(0, -8, 0, -8));
                  jLogNumPanel.setOpaque(false);
                  jLogNumPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 8, 0));

                  //---- logsPerPageLabel ----
                  logsPerPageLabel.setText("Logs per page :");
                  jLogNumPanel.add(logsPerPageLabel);

                  //---- logsPerPageCombo ----
                  logsPerPageCombo.addItemListener(new ItemListener() {
                     public void itemStateChanged(ItemEvent e) {
                        onLogsPerPageChanged(JBackupLogPanel.this, e);
                     }
                  });
                  jLogNumPanel.add(logsPerPageCombo);

               }
               jPageCtrlPanel.add(jLogNumPanel, BorderLayout.WEST);

            }
            jTopPanel.add(jPageCtrlPanel, BorderLayout.SOUTH);

         }

         // initialize custom components
         initialize();

         // Explicitly set the button labels for a panel
         cancelButton.setButtonText(UIResources.resources.getMessage("CLOSE"));
         
         // Set the localized labels
         backupSetLabel.setText(UIResources.resources.getMessage("BACKUP_SET"));
         destinationLabel.setText(UIResources.resources.getMessage("DESTINATION"));
         logLabel.setText(UIResources.resources.getMessage("LOG"));
         logTypeLabel.setText(UIResources.resources.getMessage("SHOW"));
         pageLabel.setText(UIResources.resources.getMessage("PAGE"));
         logsPerPageLabel.setText(UIResources.resources.getMessage("LOGS_PER_PAGE"));
      }
      catch(Exception e)
      {
         // A failure here leaves the panel partly built; construction still goes on to apply the
         // section color.
         e.printStackTrace();
      }
      
      setSectionColor(sectionColor);
   }
   
   /**
    * Constructor
    */
   public JBackupLogPanel(ComponentController uiController, Color sectionColor, String backupSetId, String logName, String destId, String logType)
   {
      this(uiController, sectionColor);
      // Runs after full construction, replacing the empty initial backup set selection with the
      // given set, log, destination and type.
      restoreSelection(backupSetId, logName, destId, logType);
   }
   
   /**
    * initialize this component
    */
   private void initialize()
   {
      // Hide OK, delete and help buttons
      okButton.setVisible(false);
      deleteLink.setVisible(false);
      helpButton.setVisible(false);
      
      // Set the button labels
      cancelButton.setButtonText(UIResources.resources.getMessage("CLOSE"));

      // Set the top panel
      setContentPanel(jTopPanel);
      
      // Set the component background
      scrollPane.getViewport().setBackground(Color.white);

      // The model wraps the pageSizes array, so the combo items are those same DayRange objects.
      logsPerPageCombo.setModel(new DefaultComboBoxModel<>(pageSizes));
      logsPerPageCombo.setSelectedIndex(0);
      
      logTypeCombo.setModel(new DefaultComboBoxModel<>(logTypes));
      logTypeCombo.setSelectedIndex(0);
      
      // Format of the table
      table.getColumnModel().getColumn(0).setMaxWidth(40);
      table.getColumnModel().getColumn(0).setMinWidth(40);
      table.getColumnModel().getColumn(0).setPreferredWidth(40);
      table.getColumnModel().getColumn(2).setMaxWidth(160);
      table.getColumnModel().getColumn(2).setMinWidth(160);
      table.getColumnModel().getColumn(2).setPreferredWidth(160);
      table.setCellRenderer(cellRenderer);
      table.setFont(AppResources.defaultFont);
      table.getTableHeader().setResizingAllowed(false);
      
      // Add custom transfer handler for table
      table.setTransferHandler(new BackupLogTransferHandler(JBackupLogPanel.this));
      
      // to handle copy action
      table.getActionMap().put(TransferHandler.getCopyAction().getValue(Action.NAME), TransferHandler.getCopyAction());
      table.getInputMap().put(KeyStroke.getKeyStroke("ctrl C"), TransferHandler.getCopyAction().getValue(Action.NAME));
      table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.CTRL_MASK), TransferHandler.getCopyAction().getValue(Action.NAME));
      
      // Get the backup set list
      ArrayList backupSets = BackupSetActions.getBackupSets();
      
      // Enumerate the available backup set
      if (backupSets != null && backupSets.size() > 0)
      {
         // Each pair takes the backup set ID as its key and the set's name as its display text.
         backupSetItems = new NamePair[backupSets.size()];
         for (int i = 0; i < backupSets.size(); i++)
         {
            BackupSet backupSet = (BackupSet)backupSets.get(i);
            backupSetItems[i] = new NamePair(backupSet.getID(), backupSet.getName());
         }
         
         backupSetCombo.setModel(new DefaultComboBoxModel<>(backupSetItems));
      }
      // Otherwise no backup set is found
      else
         backupSetCombo.addItem(new NamePair("", UIResources.resources.getMessage("NO_BACKUP_SET_FOUND")));
      
      // Starting with no selection means no log list or loader is built until the user picks a set
      // or restoreSelection selects one.
      backupSetCombo.setSelectedIndex(-1);
   }

   /**
    * It returns the index of the given backup set ID
    * @return The index or -1 if not found
    */
   private int indexOfBackupSet(String backupSetId)
   {
      // A null or empty ID never matches, not even the placeholder item whose key is empty.
      if (backupSetId == null || "".equals(backupSetId))
         return -1;
      
      // First check the available backup set of the combo box
      ComboBoxModel model = backupSetCombo.getModel();
      if (model == null)
         return -1;
      
      for (int i = 0, size = model.getSize(); i < size; i ++)
      {
         Object element = model.getElementAt(i);
         // Skips items that are not NamePair entries, since they carry no ID to compare.
         if (!(element instanceof NamePair))
            continue;
         
         // Compare the backup set id
         if (backupSetId.equals(((NamePair)element).getName()))
            return i;
      }
      return -1;
   }

   /**
    * Retrieves the selected backup set ID from the combo
    * box.
    */
   private String getSelectedBackupSetId()
   {
      Object selectedItem = backupSetCombo.getSelectedItem();
      // The "no backup set found" placeholder yields an empty string, which every caller checks
      // together with null.
      return (selectedItem instanceof NamePair) ? ((NamePair)selectedItem).getName() : null;
   }

   /**
    * This method retrieves the logs by the log start position,
    * log type and page size from the data source.
    */
   protected int queryLogs(ArrayList logs, int logStart, int pageSize, String logType)
   {
      // Without a destination this returns 0 and leaves the list untouched; when the All item is
      // selected, its empty key is passed through unchanged as destId.
      String destId = getSelectedDestinationId();
      if (destId == null)
         return 0;
      // refreshLogTable reads the return value as the total number of matching logs, not as the
      // row count of this page; getLogLoader must be non-null here, which every caller checks
      // first.
      return getLogLoader().query(logs, logStart, pageSize, destId, logType);
   }

   /**
    * Retrieves the log loader
    */
   protected BackupLogLoader getLogLoader()
   {
      // May return null; see logLoader.
      return logLoader;
   }

    /**
     * Creates a log loader for the given backup set
     * and log timestamp
     */
    protected void createLogLoader(String backupSetId, String logTimestamp)
    {
      ProjectInfo projectInfo = ProjectHolder.getProjectInfo();
      // A missing ID, timestamp or project clears the loader, so the destination list and table
      // fall back to their "-" placeholders.
      if (backupSetId == null || "".equals(backupSetId) ||
          logTimestamp == null || "".equals(logTimestamp) ||
          projectInfo == null)
      {
         logLoader = null;
         return;
      }
      
      try
      {
         logLoader = new BackupLogLoader(backupSetId, logTimestamp, projectInfo);
      }
      catch (Throwable t)
      {
         // Any error or exception while opening the log likewise leaves no loader rather than
         // failing the panel.
         logLoader = null;
      }
    }

   /**
    * Retrieves the selected log timestamp from the combo box
    */
   private String getSelectedLogName()
   {
      Object selectedItem = logCombo.getSelectedItem();
      // The key of each log item is the raw timestamp string; only the display text is formatted.
      return (selectedItem instanceof NamePair) ? ((NamePair)selectedItem).getName() : null;
   }
   
   /**
    * Retrieves the destination Id of the selected destination combo item
    */
   protected String getSelectedDestinationId()
   {
      Object selectedItem = destinationCombo.getSelectedItem();
      return (selectedItem instanceof NamePair) ? ((NamePair)selectedItem).getName() : null;
   }

   /**
    * Retrieves the selected log type from the combo box
    */
   private String getSelectedLogType()
   {
      Object selectedItem = logTypeCombo.getSelectedItem();
      // Falls back to the empty key, which is the same as choosing All.
      return (selectedItem instanceof NamePair) ? ((NamePair)selectedItem).getName() : "";
   }

   /**
    * Retrieves the selected number of log per page from
    * the combo box.
    */
   private int getLogsPerPage()
   {
      Object selectedItem = logsPerPageCombo.getSelectedItem();
      // Falls back to the first page size, 50 rows.
      return (selectedItem instanceof DayRange) ? ((DayRange)selectedItem).getDays() : pageSizes[0].getDays();
   }
   
   /**
    * Lists the log timestamps of the given backup set ID.
    *
    * @param backupSetId The backup set ID
    *
    * @return A list of log timestamps
    */
   protected List listLogTimestamps(String backupSetId)
   {
      ProjectInfo projectInfo = ProjectHolder.getProjectInfo();
      // Returns null for a missing ID or project; refreshLogDates treats null the same as an empty
      // list.
      if (backupSetId == null || "".equals(backupSetId) || projectInfo == null)
         return null;
      return BackupLogLoader.listTimestamps(backupSetId, projectInfo);
   }
   
   /**
    * It hides the backup set controls
    */
   public final void hideBackupSetControls(boolean hide)
   {
      jBSetCtrlPanel.setVisible(false);
   }
   
   /**
    * It hides the log date controls
    */
   public final void hideLogDateControls(boolean hide)
   {
      jLogDatePanel.setVisible(false);
   }
   
   /**
    * It hides the destination controls
    */
   public final void hideDestinationControls(boolean hide)
   {
      jDestCtrlPanel.setVisible(false);
   }
   
   /**
    * Shows or hides the choice of the log type.
    */
   public final void setFilterVisible(boolean visible)
   {
      // The log type panel sits at the right end of the row above the table.
      jLogTypePanel.setVisible(visible);
   }

   /**
    * Shows or hides the choice of the log by its date.
    */
   public final void setSearchVisible(boolean visible)
   {
      // jLogDatePanel is the same panel that hideLogDateControls hides.
      jLogDatePanel.setVisible(visible);
   }

   /**
    * It enables or disables all the components on the top
    * of the log table.
    */
   private void setControlsEnabled(boolean enabled)
   {
      // Disables the user choices while a refresh rewrites them, so a click cannot land in a
      // half-built combo.
      backupSetCombo.setEnabled(enabled);
      logCombo.setEnabled(enabled);
      logTypeCombo.setEnabled(enabled);
      logsPerPageCombo.setEnabled(enabled);
      pageCombo.setEnabled(enabled);
      okButton.setEnabled(enabled);
   }

   /**
    * This method refreshes the content of the table.
    */
   private void refreshLogTable()
   {
      // undo is true only for the outermost refresh; a nested call finds updating already false
      // and leaves the flag and the controls for its caller to restore.
      boolean undo = updating;
      if (undo)
      {
         setControlsEnabled(false);
         updating = false;
      }

      // With no loader or no destination, the table is emptied and the page combo shows a single
      // "-" entry.
      if (getLogLoader() == null || getSelectedDestinationId() == null)
      {
         pageCombo.removeAllItems();
         // A negative page number marks that there is no page
         pageCombo.addItem(new DayRange(-1, "-"));
         pageCombo.setSelectedIndex(0);
         tableModel.setRows(null);
         if (undo)
         {
            updating = true;
            setControlsEnabled(true);
         }
         return;
      }

      String logType = getSelectedLogType();
      int pageSize = getLogsPerPage();
      try
      {
         ArrayList rows = new ArrayList();
         // Fetches page one starting at row 0 and gets back the total count used to size the page
         // list.
         int count = queryLogs(rows, 0, pageSize, logType);
         pageCombo.removeAllItems();
         if (count > 0)
         {
            // Rounds up: 250 logs at 100 per page gives 2 full pages plus a remainder of 50, so 3
            // pages.
            int numberOfPage = count / pageSize;
            if (count % pageSize > 0) numberOfPage ++;

            // Every page label shares the total as suffix, giving "1 / 3", "2 / 3" and "3 / 3" in
            // that example.
            String suffix = Integer.toString(numberOfPage);
            for (int i = 1; i <= numberOfPage; i++)
               pageCombo.addItem(new DayRange(i, new StringBuffer().append(Integer.toString(i)).append(" / ").append(suffix).toString()));
         }
         else
         {
            // A negative page number marks that there is no page
            pageCombo.addItem(new DayRange(-1, "-"));
         }
         // The rows already hold page one, so selecting page one below needs no second query.
         tableModel.setRows(rows);
      }
      catch (Exception e)
      {
         // A failed query only empties the table.
         tableModel.setRows(null);
      }
      finally
      {
         // Page one is selected while updating is false, so onPageChanged does not query page one
         // again.
         if (pageCombo.getItemCount() > 0)
            pageCombo.setSelectedIndex(0);
         if (undo)
         {
            updating = true;
            setControlsEnabled(true);
         }
      }
   }

   /**
    * It selects the given backup set, log, destination and
    * log type option.
    */
   protected final void restoreSelection(String backupSetId, String logTimestamp, String destId, String logType)
   {
      // Same outermost-call guard as in refreshLogTable, so the programmatic selections below fire
      // no handler work.
      boolean undo = updating;
      if (undo)
      {
         setControlsEnabled(false);
         updating = false;
      }

      // Find the backup set item from the combo box 
      int index = indexOfBackupSet(backupSetId);
      // A set ID absent from the combo is appended as a pair built from the ID alone, so its logs
      // can still be loaded and shown.
      if (index == -1 && backupSetId != null && !"".equals(backupSetId))
      {
         ComboBoxModel model = backupSetCombo.getModel();
         // addElement needs a DefaultComboBoxModel, so any other model is replaced by an empty one
         // first.
         if (!(model instanceof DefaultComboBoxModel))
         {
            model = new DefaultComboBoxModel();
            backupSetCombo.setModel(model);
         }

         // Load the current backup set ID into the model
         ((DefaultComboBoxModel)model).addElement(new NamePair(backupSetId));
         index = indexOfBackupSet(backupSetId);
      }

      // Select the backup set from the combo box
      backupSetCombo.setSelectedIndex(index);

      // Find the log type position from the combo box
      index = NamePair.findByName(logTypes, logType);
      // An unknown or null log type falls back to All.
      if (index == -1) index = 0;
      // Select the log type from the combo box
      logTypeCombo.setSelectedIndex(index);

      // The wanted timestamp and destination are matched further down the chain, in
      // refreshLogDates and refreshDestinations.
      refreshLogDates(logTimestamp, destId);

      if (undo)
      {
         setControlsEnabled(true);
         updating = true;
      }
   }

   /**
    * Refreshes the log combo box with the given backup set ID.
    */
   private void refreshLogDates(String logTimestamp, String destId)
   {
      boolean undo = updating;
      if (undo)
      {
         setControlsEnabled(false);
         updating = false;
      }
      
      // Clearing happens with updating false, so onLogDateChanged does not react to the removals.
      logCombo.removeAllItems();
      
      String backupSetId = null;
      List logTimestamps = null;
      // The assignment inside the condition keeps backupSetId for createLogLoader below, even when
      // no timestamps are listed.
      if ((backupSetId = getSelectedBackupSetId()) != null && !"".equals(backupSetId))
         logTimestamps = listLogTimestamps(backupSetId);
      
      ArrayList logItems = new ArrayList();
      if (logTimestamps != null && logTimestamps.size() > 0)
      {
         // Sorting ascending and then walking backwards lists the newest log first; for
         // yyyy-MM-dd-HH-mm-ss strings, text order matches time order.
         Collections.sort(logTimestamps);
         for (int i = logTimestamps.size() - 1; i >= 0; i --)
         {
            String logName = logTimestamps.get(i).toString();

            Date logDate = null;
            // Full timestamps are shown in the application's date-time format.
            if ((logDate = LogUtil.parseDate(logName, "yyyy-MM-dd-HH-mm-ss")) != null)
            {
               String displayName = LogUtil.formatDate(logDate, AppResources.getDateTimeFormat());
               logItems.add(new NamePair(logName, displayName));
            }
            else if ((logDate = LogUtil.parseDate(logName, "yyyy-MM-dd")) != null)
            {
               // Date-only names are shown in the date format with " (CDP)" appended; names that
               // fit neither pattern are dropped.
               String displayName = LogUtil.formatDate(logDate, AppResources.getDateFormat());
               logItems.add(new NamePair(logName, new StringBuffer().append(displayName).append(" (CDP)").toString()));
            }
            // Skip the invalid log timestamp
         }
      }
      // Set the log combo box with the retrieved list
      if (logItems.size() > 0)
      {
         NamePair[] items = new NamePair[logItems.size()];
         for (int i = 0; i < logItems.size(); i ++)
            items[i] = (NamePair)logItems.get(i);

         logCombo.setModel(new DefaultComboBoxModel<>(items));
         // Selects the wanted timestamp if it is listed, otherwise the first item, which is the
         // newest log.
         int index = NamePair.findByName(items, logTimestamp);
         if (index == -1) index = 0;
         logCombo.setSelectedIndex(index);
         // Load the log file associated with this backup set ID and timestamp
         createLogLoader(backupSetId, getSelectedLogName());
      }
      else
      {
         // The placeholder's empty key would also be rejected by createLogLoader; the loader is
         // cleared explicitly anyway.
         logCombo.addItem(new NamePair("", UIResources.resources.getMessage("NO_LOG_FOUND")));
         logCombo.setSelectedIndex(0);
         // Clear the log loader since the selection is invalid
         createLogLoader(null, null);
      }
      // refreshDestinations reads the destination IDs from the loader created just above, and the
      // table query then needs the destination it selects.
      refreshDestinations(destId);  // Select log item before the destination is selected
      refreshLogTable();    // refresh log table after the destination is selected

      if (undo)
      {
         setControlsEnabled(true);
         updating = true;
      }
   }

   /**
    * This method refreshes the destination combo box.
    */
   protected void refreshDestinations(String destId)
   {
      // Without a loader this shows a DayRange placeholder; because it is not a NamePair,
      // getSelectedDestinationId returns null, and refreshLogTable treats that as having no
      // destination.
      if (getLogLoader() == null)
      {
         destinationCombo.removeAllItems();
         destinationCombo.addItem(new DayRange(-1, "-"));
         destinationCombo.setSelectedIndex(0);
         return;
      }

      // The guard is taken only after the early return, so the placeholder path above does not
      // touch the flag or the controls.
      boolean undo = updating;
      if (undo)
      {
         setControlsEnabled(false);
         updating = false;
      }

      destinationCombo.removeAllItems();

      try
      {
         ArrayList destIds = getLogLoader().getDestinationIds();
         // An empty ID list jumps to the catch block, which shows the "no destination found"
         // placeholder.
         if (destIds.isEmpty())
            throw new Exception(UIResources.resources.getMessage("NO_DESTINATION_FOUND"));

         ArrayList items = new ArrayList();
         // With two or more destinations, an All item with an empty key leads the list; a single
         // destination appears alone.
         if (destIds.size() > 1)
            // Add "All" as the first item of the combo if there are more than one item
            items.add(new NamePair("", UIResources.resources.getMessage("ALL")));

         for (int i = 0; i < destIds.size(); i ++)
         {
            String dest_Id = (String)destIds.get(i);
            String backupSetId;
            // The backup set is looked up again for each ID to resolve its display name.
            BackupSet backupSet = BackupSetActions.getBackupSetById(backupSetId = getSelectedBackupSetId());
            String name = null;
            AbstractDestination destination = backupSet.getDestinationSettings().findDestinationById(dest_Id);
            // An ID not found in the set's destination settings is shown as the raw ID.
            name = (destination == null) ? dest_Id : destination.getName();
            items.add(new NamePair(dest_Id, name));
         }
         NamePair itemArray[] = (NamePair[])items.toArray(new NamePair[items.size()]);
         destinationCombo.setModel(new DefaultComboBoxModel<>(itemArray));
         // Selects the wanted destination if present, otherwise the first item, which is All
         // whenever it exists.
         int index = NamePair.findByName(itemArray, destId);
         if (index == -1) index = 0;
         destinationCombo.setSelectedIndex(index);
      }
      catch (Exception e)
      {
         // Any failure in the lookups above ends in this placeholder, which also reads back as a
         // null destination ID.
         destinationCombo.addItem(new DayRange(-1, UIResources.resources.getMessage("NO_DESTINATION_FOUND")));
         destinationCombo.setSelectedIndex(0);
      }
      finally
      {
         if (undo)
         {
            updating = true;
            setControlsEnabled(true);
         }
      }
   }

   /**
    * Handlers act only on SELECTED, because the combo also fires DESELECTED for the previous item,
    * and only while updating is true, so events caused by code-driven rewrites are ignored.
    */
   static void onBackupSetChanged(JBackupLogPanel panel, ItemEvent e)
   {
      if (e.getStateChange() == ItemEvent.SELECTED && panel.updating)
     {
         // A new backup set has no preferred log or destination, so the newest log and the first
         // destination are chosen.
         panel.refreshLogDates(null, null);
     }
   }
   
   static void onDestinationChanged(JBackupLogPanel panel, ItemEvent e)
   {
      if (e.getStateChange() == ItemEvent.SELECTED && panel.updating)
      {
           // A destination change needs only a new query; the loader stays the same.
           panel.refreshLogTable();
      }
   }
   
   static void onLogDateChanged(JBackupLogPanel panel, ItemEvent e)
   {
      if (e.getStateChange() == ItemEvent.SELECTED && panel.updating)
      {
         // A new log needs a new loader, then a destination list rebuilt from it, and only then
         // the query.
         panel.createLogLoader(panel.getSelectedBackupSetId(), panel.getSelectedLogName());
         // Passing the current destination ID keeps that destination selected if the new log still
         // has it.
         panel.refreshDestinations(panel.getSelectedDestinationId());
         panel.refreshLogTable();
      }
   }
   
   static void onLogTypeChanged(JBackupLogPanel panel, ItemEvent e)
   {
      if (e.getStateChange() == ItemEvent.SELECTED && panel.updating)
           panel.refreshLogTable();
   }
   
   static void onPageChanged(JBackupLogPanel panel, ItemEvent e)
   {
      if (e.getStateChange() == ItemEvent.SELECTED && panel.updating)
      {
         // Get the selected page number
         Object selectedItem = panel.pageCombo.getSelectedItem();
         // Page items are DayRange entries numbered from 1; the "-" placeholder carries -1 and
         // anything else reads as -1.
         int pageNumber = (selectedItem instanceof DayRange) ? ((DayRange)selectedItem).getDays() : -1;
         // A missing loader, a missing destination or no real page resets the paging to "-" and
         // clears the table.
         if (panel.getLogLoader() == null || panel.getSelectedDestinationId() == null || pageNumber <= 0)
         {
            panel.pageCombo.removeAllItems();
            // A negative page number marks that there is no page
            panel.pageCombo.addItem(new DayRange(-1, "-"));
            panel.pageCombo.setSelectedIndex(0);
            panel.tableModel.setRows(null);
            return;
         }
         
         String logType = panel.getSelectedLogType();
         int pageSize = panel.getLogsPerPage();
         // Converts the page to a row offset: page 3 at 100 logs per page starts at row 200.
         int logStart = (pageNumber - 1) * pageSize;
         boolean undo = panel.updating;
         if (undo)
         {
            panel.setControlsEnabled(false);
            panel.updating = false;
         }
         try
         {
            ArrayList rows = new ArrayList();
            // The returned total is ignored here; the page list built by refreshLogTable stays as
            // it is.
            panel.queryLogs(rows, logStart, pageSize, logType);
            panel.tableModel.setRows(rows);
         }
         catch (Exception e1)
         {
            panel.tableModel.setRows(null);
         }
         finally
         {
            if (undo)
            {
               panel.updating = true;
               panel.setControlsEnabled(true);
            }
         }
      }
   }
   
   static void onLogsPerPageChanged(JBackupLogPanel panel, ItemEvent e)
   {
      if (e.getStateChange() == ItemEvent.SELECTED && panel.updating)
      {
         // A new page size changes the page count, so the page list is rebuilt from page one.
         panel.refreshLogTable();
      }
   }

   /**
    * Returns the log table model of the given panel
    */
   static ArrayTableModel getTableModel(JBackupLogPanel panel)
   {
      // Lets package code that holds only a panel reference reach the rows currently shown.
      return panel.tableModel;
   }
}
