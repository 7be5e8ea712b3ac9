/*
 * Shows a license-usage table of modules with allowed, total-used and this-computer counts, plus a
 * remark that appears only when a module has exceeded its quota. The constructor builds the header
 * labels and remark panel once, and populateModuleList rebuilds the grid from a list of
 * ResponseModuleUsage on each call. It sorts the list with the shared moduleComparator, filters it
 * by edition, buffers each row's values in parallel arrays, then re-adds the header cells and one
 * row of labels per kept module. Header components are fields so they can be re-added after each
 * removeAll.
 */
package com.ixdaria.AlreRo.ui.settings;

import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBoldTextLabel;
import com.ixdaria.afc.lic.LicModuleConstant;
import com.ixdaria.afc.lic.LicModuleConstant.Module;
import com.ixdaria.afc.lic.bean.ResponseModuleUsage;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** Panel displays list of module and its usage details. */
public class JLicenseModuleList extends JPanel {

  /**
   * Holds the module grid at NORTH and the exceeded remark at CENTER.
   */
  private JPanel jLicenseModulePanel;
  /**
   * Grid cleared and refilled on every populateModuleList call; header cells sit on row 0 and data
   * rows start at row 2.
   */
  private JPanel jLicenseModuleListPanel;
  /**
   * Header components are created once and reused, because removeAll in populateModuleList
   * detaches them and they are added back each time.
   */
  private JBoldTextLabel jItemLabel;
  private JBoldTextLabel jAllowedLabel;
  private JPanel jTotalUsedPanel;
  private JBoldTextLabel jUsedTotalLabel;
  private JBoldTextLabel jTotalLabel;
  private JPanel jUsedOnThisComputerPanel;
  private JBoldTextLabel jUsedThisComputerLabel;
  private JBoldTextLabel jThisComputerLabel;
  /**
   * Hidden at the start of each populate and shown only when at least one displayed module is
   * exceeded.
   */
  private JPanel jExceededRemarkPanel;
  private JIxdariaTextLabel jRemarkLabel;
  private JIxdariaTextParagraph jExceededRemarkText;

  /** Sorts the module usages by module name. */
  public static Comparator<ResponseModuleUsage> moduleComparator = new JLicenseModuleList$1();

  /**
   * Any Throwable while building is printed and swallowed, so components after the failing step
   * stay unconfigured but the panel still constructs.
   */
  public JLicenseModuleList() {
    try {
      jLicenseModulePanel = new JPanel();
      jLicenseModuleListPanel = new JPanel();
      jItemLabel = new JBoldTextLabel();
      jAllowedLabel = new JBoldTextLabel();
      jTotalUsedPanel = new JPanel();
      jUsedTotalLabel = new JBoldTextLabel();
      jTotalLabel = new JBoldTextLabel();
      jUsedOnThisComputerPanel = new JPanel();
      jUsedThisComputerLabel = new JBoldTextLabel();
      jThisComputerLabel = new JBoldTextLabel();
      jExceededRemarkPanel = new JPanel();
      jRemarkLabel = new JIxdariaTextLabel();
      jExceededRemarkText = new JIxdariaTextParagraph();

      //======== this ========
      setOpaque(false);
      setLayout(new BorderLayout());

      //======== jLicenseModulePanel ========
      {
        jLicenseModulePanel.setOpaque(false);
        jLicenseModulePanel.setLayout(new BorderLayout());

        //======== jLicenseModuleListPanel ========
        {
          jLicenseModuleListPanel.setOpaque(false);
          GridBagLayout jLicenseModuleListPanelLayout = new GridBagLayout();
          // Content occupies only the even columns 2, 4, 6 and 8 and the even rows; rowHeights
          // gives rows 1 and 3 a minimum height of 2 as spacing.
          jLicenseModuleListPanelLayout.columnWidths = new int[] {0, 0, 0, 0, 0,
              0, 0, 0, 0};
          jLicenseModuleListPanelLayout.rowHeights = new int[] {0, 2, 0, 2, 0};
          jLicenseModuleListPanel.setLayout(jLicenseModuleListPanelLayout);

          //---- jItemLabel ----
          jItemLabel.setText("Item");
          {
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 2;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.FIRST_LINE_START;
            jLicenseModuleListPanel.add(jItemLabel, c);
          }

          //---- jAllowedLabel ----
          jAllowedLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
          jAllowedLabel.setText("Allowed");
          {
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 4;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.PAGE_START;
            jLicenseModuleListPanel.add(jAllowedLabel, c);
          }

          //======== jTotalUsedPanel ========
          {
            // The 10-pixel left border matches jAllowedLabel and jUsedOnThisComputerPanel so the
            // count columns keep a gap from their neighbours.
            jTotalUsedPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
            jTotalUsedPanel.setOpaque(false);
            jTotalUsedPanel.setLayout(new BorderLayout());

            //---- jUsedTotalLabel ----
            jUsedTotalLabel.setHorizontalAlignment(SwingConstants.CENTER);
            jUsedTotalLabel.setText("Used");
            jTotalUsedPanel.add(jUsedTotalLabel, BorderLayout.NORTH);

            //---- jTotalLabel ----
            jTotalLabel.setText("(Total)");
            jTotalUsedPanel.add(jTotalLabel, BorderLayout.CENTER);
          }
          {
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 6;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.PAGE_START;
            jLicenseModuleListPanel.add(jTotalUsedPanel, c);
          }

          //======== jUsedOnThisComputerPanel ========
          {
            jUsedOnThisComputerPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
            jUsedOnThisComputerPanel.setOpaque(false);
            jUsedOnThisComputerPanel.setLayout(new BorderLayout());

            //---- jUsedThisComputerLabel ----
            jUsedThisComputerLabel.setHorizontalAlignment(SwingConstants.CENTER);
            jUsedThisComputerLabel.setText("Used");
            jUsedOnThisComputerPanel.add(jUsedThisComputerLabel, BorderLayout.NORTH);

            //---- jThisComputerLabel ----
            jThisComputerLabel.setHorizontalAlignment(SwingConstants.CENTER);
            jThisComputerLabel.setText("(This computer)");
            jUsedOnThisComputerPanel.add(jThisComputerLabel, BorderLayout.CENTER);
          }
          {
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 8;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.PAGE_START;
            jLicenseModuleListPanel.add(jUsedOnThisComputerPanel, c);
          }
        }
        // These header cells mirror the ones added again in populateModuleList; positions should
        // stay in sync with those constraints.
        jLicenseModulePanel.add(jLicenseModuleListPanel, BorderLayout.NORTH);

        //======== jExceededRemarkPanel ========
        {
          jExceededRemarkPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
          jExceededRemarkPanel.setOpaque(false);
          jExceededRemarkPanel.setLayout(new BorderLayout());

          //---- jRemarkLabel ----
          jRemarkLabel.setText("Remark:");
          jExceededRemarkPanel.add(jRemarkLabel, BorderLayout.NORTH);

          //---- jExceededRemarkText ----
          jExceededRemarkText.setText("The usage exceeded software/module is highlighted in red");
          jExceededRemarkPanel.add(jExceededRemarkText, BorderLayout.CENTER);
        }
        jLicenseModulePanel.add(jExceededRemarkPanel, BorderLayout.CENTER);
      }
      add(jLicenseModulePanel, BorderLayout.NORTH);

      //---- lang tag ----
      jItemLabel.setText(UIResources.resources.getMessage("ITEM")); // ITEM
      // Localized texts replace the literal defaults set above; the parentheses around TOTAL and
      // THIS_COMPUTER are added here, not taken from the resource.
      jAllowedLabel.setText(UIResources.resources.getMessage("ALLOWED")); // ALLOWED
      jUsedTotalLabel.setText(UIResources.resources.getMessage("USED")); // USED
      jTotalLabel.setText("(" + UIResources.resources.getMessage("TOTAL") + ")"); // TOTAL
      jUsedThisComputerLabel.setText(UIResources.resources.getMessage("USED")); // USED
      jThisComputerLabel.setText(
          "(" + UIResources.resources.getMessage("THIS_COMPUTER") + ")"); // THIS_COMPUTER
      jRemarkLabel.setText(UIResources.resources.getMessage("REMARK") + ":"); // REMARK
      jExceededRemarkText.setText(
          UIResources.resources.getMessage("THE_USAGE_EXCEEDED_MODULE_IS_HIGHLIGHTED_IN_RED"));
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Populates the license module list with the provided module usage data.
   *
   * <p>Displays a table with four columns:
   *
   * <ul>
   *   <li>Module name (formatted description)
   *   <li>Allowed (maximum allowed usage)
   *   <li>Total used (only shown when the basic module is used more than once)
   *   <li>Used on this computer
   * </ul>
   *
   * <p>Modules with exceeded usage are displayed in red.
   *
   * @param moduleUsageList List of module usage data. If null or empty, clears the list display.
   */
  public final void populateModuleList(ArrayList<ResponseModuleUsage> moduleUsageList) {
    // removeAll also drops the header labels, so the method re-adds them below; the remark is
    // hidden until a kept entry is found to be exceeded.
    jLicenseModuleListPanel.removeAll();
    jExceededRemarkPanel.setVisible(false);
    if (moduleUsageList == null || moduleUsageList.isEmpty()) {
      // On a null or empty list the grid is left with no cells at all, not even the header, and
      // updateUI is not called on this path.
      return;
    }

    // Data rows use even gridy values 2, 4, 6 and so on, skipping the odd spacer rows.
    int row = 2;
    // The arrays are sized to the whole list, but only the first index slots are filled because
    // entries can be filtered out; e.g. 5 usages with 3 core modules outside the CBP edition give
    // index 3.
    String[] moduleName = new String[moduleUsageList.size()];
    boolean[] exceededFlag = new boolean[moduleUsageList.size()];
    String[] allowed = new String[moduleUsageList.size()];
    String[] used = new String[moduleUsageList.size()];
    String[] usedOnThisComputer = new String[moduleUsageList.size()];
    int index = 0;

    boolean showUsed = false; // true only when the basic module is used more than once
    boolean showExceededRemark = false; // false: no module has exceeded its quota
    boolean isCbpEdition = ProjectHolder.isCbpEdition();
    String projectName = ProjectHolder.getProjectName();

    // Sorts the caller's list in place by module name, so the filtered rows below come out in
    // alphabetical order.
    Collections.sort(moduleUsageList, moduleComparator);

    for (ResponseModuleUsage moduleUsage : moduleUsageList) {
      // In the CBP edition every module is listed; otherwise only modules LicModuleConstant
      // reports as core.
      if (isCbpEdition || LicModuleConstant.isCoreModule(moduleUsage.getModuleId())) {
        // Module Name
        LicModuleConstant.Module module = LicModuleConstant.fromId(moduleUsage.getModuleId());
        if (module != null) {
          moduleName[index] = module.formatDescription(projectName);
        } else {
          // Unknown IDs fall back to the numeric ID as text, the same fallback the comparator uses
          // when ordering.
          moduleName[index] = "" + moduleUsage.getModuleId();
        }

        // Used
        int usedCount = moduleUsage.getUsed();
        // Only the BASIC entry decides whether the whole Used (Total) column is shown; if BASIC is
        // absent or filtered out, showUsed stays false and the column is omitted for every row.
        if (moduleUsage.getModuleId() == LicModuleConstant.Module.BASIC.getId()) {
          showUsed = usedCount > 1;
        }

        // Exceeded indicator
        boolean isExceeded = moduleUsage.getExceeded() > 0;
        // A single exceeded module is enough to show the remark panel at the end.
        if (isExceeded) {
          // Remark with note of the usage is exceeded quota
          showExceededRemark = true;
        }
        exceededFlag[index] = isExceeded;

        // Counts are converted to strings now so the rendering loop only places labels.
        allowed[index] = "" + moduleUsage.getAllowed();
        used[index] = "" + usedCount;
        usedOnThisComputer[index] = "" + moduleUsage.getUsedOnThisComputer();

        index++;
      }
    }

    // Add header
    // Item
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 2;
    c.gridy = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.FIRST_LINE_START;
    jLicenseModuleListPanel.add(jItemLabel, c);

    // Allowed
    c = new GridBagConstraints();
    c.gridx = 4;
    c.gridy = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.PAGE_START;
    jLicenseModuleListPanel.add(jAllowedLabel, c);

    // Total Used
    if (showUsed) {
      c = new GridBagConstraints();
      c.gridx = 6;
      c.gridy = 0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.PAGE_START;
      jLicenseModuleListPanel.add(jTotalUsedPanel, c);
    }

    // Used on this computer
    c = new GridBagConstraints();
    c.gridx = 8;
    c.gridy = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.PAGE_START;
    jLicenseModuleListPanel.add(jUsedOnThisComputerPanel, c);

    // Add item row
    for (int i = 0; i < index; i++) {
      boolean isExceeded = exceededFlag[i];
      String name = moduleName[i];
      String allocaed = allowed[i];
      String usedCount = used[i];
      String usedOnThisCompuer = usedOnThisComputer[i];

      // Item
      c = new GridBagConstraints();
      JIxdariaTextLabel itemLabel = new JIxdariaTextLabel();
      c.gridx = 2;
      c.gridy = row;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.LINE_START;
      // The name column takes all extra horizontal space, pushing the count columns to the right;
      // the count cells get no weight and stay centred.
      c.weightx = 1.0;
      // Every cell of an exceeded row is coloured red, which the remark text explains to the user.
      if (isExceeded) {
        itemLabel.setForeground(Color.RED);
      }
      itemLabel.setText(name);
      jLicenseModuleListPanel.add(itemLabel, c);

      // Allowed
      JIxdariaTextLabel allowedLb = new JIxdariaTextLabel();
      c = new GridBagConstraints();
      c.gridx = 4;
      c.gridy = row;
      c.anchor = GridBagConstraints.CENTER;
      if (isExceeded) {
        allowedLb.setForeground(Color.RED);
      }
      allowedLb.setText(allocaed);
      jLicenseModuleListPanel.add(allowedLb, c);

      // total used
      if (showUsed) {
        JIxdariaTextLabel usedLb = new JIxdariaTextLabel();
        c = new GridBagConstraints();
        c.gridx = 6;
        c.gridy = row;
        c.anchor = GridBagConstraints.CENTER;
        if (isExceeded) {
          usedLb.setForeground(Color.RED);
        }
        usedLb.setText(usedCount);
        jLicenseModuleListPanel.add(usedLb, c);
      }

      // Used on this computer
      JIxdariaTextLabel usedThisComputerLbl = new JIxdariaTextLabel();
      c = new GridBagConstraints();
      c.gridx = 8;
      c.gridy = row;
      c.anchor = GridBagConstraints.CENTER;
      if (isExceeded) {
        usedThisComputerLbl.setForeground(Color.RED);
      }
      usedThisComputerLbl.setText(usedOnThisCompuer);
      jLicenseModuleListPanel.add(usedThisComputerLbl, c);

      // Advances by two so each row is followed by an empty odd row; e.g. three modules land on
      // rows 2, 4 and 6.
      row += 2;
    }

    jExceededRemarkPanel.setVisible(showExceededRemark);

    // updateUI reinstalls the UI delegate, which revalidates and repaints the panel so the rebuilt
    // grid is laid out.
    this.updateUI();
  }
}
