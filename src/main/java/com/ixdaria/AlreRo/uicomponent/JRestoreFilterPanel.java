/*
 * Builds a filter bar for restore browsing: a pattern field on the left and, on the right, a Type
 * label above a row holding a type combo, a match-case check box and an Apply button. A document
 * listener enables Apply only while the trimmed pattern is non-empty, and it recomputes this on
 * each text change; typing, changing the type or toggling match case also enable Apply directly.
 * Clicking Apply, or hiding the panel while the pattern holds non-blank text, fires the shared
 * broadcaster. getFilter then turns the pattern, type and case setting into a SimpleUserProfile,
 * and updateLabels swaps the built-in English texts for localized ones.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obc.core.profile.SimpleUserProfile;
import com.alrero.backup.NamePair;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class JRestoreFilterPanel extends JPanel
{
    private JPanel jFilterOptPanel;

    private JPanel jFilterOptionPanel;

    private JIxdariaTextLabel filterPatternLabel;

    private JPanel jFilterPatternPanel;

    private JIxdariaTextLabel typeLabel;

    private JPanel jFilterTypePanel;

    private JIxdariaCheckBox matchCaseCheckBox;

    private JIxdariaComboBox typeComboBox;

    private JIxdariaTextField patternField;

    private JIxdariaButton applyButton;

    /**
     * Broadcaster shared by applyFilter and setVisible, with handlers added through
     * setFilterListener; fireEvent carries no arguments, so handlers must read the filter details
     * from this panel, for example through getFilter.
     */
    private SimpleBroadcaster filterLogic = new SimpleBroadcaster();

    /**
     * Combo entries: the first string of each pair is the key that getFilter reads through
     * getName, and the second is the label text that updateLabels replaces; updateLabels relabels
     * by index, so this order must stay contains, exact, startWith, endWith.
     */
    private NamePair[] filterTypes = new NamePair[] { new NamePair("contains", "Contains"), new NamePair("exact", "Exact"), new NamePair("startWith", "Start With"),
            new NamePair("endWith", "End With") };

    /**
     * Create the panel.
     */
    public JRestoreFilterPanel()
    {
        // An exception during construction is only printed, leaving the panel partly built: fields
        // created before the failure exist and later ones stay null.
        try
        {

            jFilterPatternPanel = new JPanel();
            filterPatternLabel = new JIxdariaTextLabel();
            patternField = new JIxdariaTextField(true);
            jFilterOptionPanel = new JPanel();
            jFilterTypePanel = new JPanel();
            typeLabel = new JIxdariaTextLabel();
            jFilterOptPanel = new JPanel();
            typeComboBox = new JIxdariaComboBox();
            matchCaseCheckBox = new JIxdariaCheckBox();
            // The Apply click is handled in this onClick override, which fires the filter event
            // through applyFilter.
            applyButton = new JIxdariaButton()
            {
                protected final void onClick(MouseEvent event)
                {
                    applyFilter();
                }
            };

            setOpaque(false);
            GridBagLayout gridBagLayout = new GridBagLayout();
            // Three columns: the pattern panel in column 0, a 5-pixel gap in column 1 and the
            // options panel in column 2.
            gridBagLayout.columnWidths = new int[] { 0, 5, 0 };
            gridBagLayout.rowHeights = new int[] { 0 };
            setLayout(gridBagLayout);

            jFilterPatternPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            jFilterPatternPanel.setOpaque(false);
            jFilterPatternPanel.setLayout(new BorderLayout());

            filterPatternLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
            filterPatternLabel.setText("Filter Pattern");
            jFilterPatternPanel.add(filterPatternLabel, BorderLayout.NORTH);

            patternField.addFocusListener(new FocusAdapter()
            {
                @Override
                public void focusLost(FocusEvent e)
                {
                }
            });
            // A typed key enables Apply at once, even if the text stays blank; the document
            // listener added at the end of the constructor applies the non-blank rule whenever the
            // text changes.
            patternField.addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyTyped(KeyEvent e)
                {
                    onPatternKeyTyped(JRestoreFilterPanel.this, e);
                }
            });
            jFilterPatternPanel.add(patternField, BorderLayout.CENTER);

            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.anchor = GridBagConstraints.LINE_START;
            // weightx 1.0 gives all extra width to the pattern column, so the field grows with the
            // panel while the options keep their preferred size at the right.
            gridBagConstraints.weightx = 1.0;
            add(jFilterPatternPanel, gridBagConstraints);

            jFilterOptionPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            jFilterOptionPanel.setOpaque(false);
            jFilterOptionPanel.setLayout(new BorderLayout());

            jFilterTypePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            jFilterTypePanel.setOpaque(false);
            jFilterTypePanel.setLayout(new BorderLayout());

            typeLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
            typeLabel.setText("Type");
            jFilterTypePanel.add(typeLabel, BorderLayout.NORTH);

            // The Type label sits in the centre of the option panel and the control row is added
            // at PAGE_END, so the label appears above the combo, check box and button.
            jFilterOptionPanel.add(jFilterTypePanel, BorderLayout.CENTER);

            jFilterOptPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            jFilterOptPanel.setOpaque(false);
            GridBagLayout gbl_jFilterOptPanel = new GridBagLayout();
            // Five columns alternate controls and 15-pixel gaps: combo at 0, check box at 2, Apply
            // at 4.
            gbl_jFilterOptPanel.columnWidths = new int[] { 0, 15, 0, 15, 0 };
            gbl_jFilterOptPanel.rowHeights = new int[] { 0 };
            jFilterOptPanel.setLayout(gbl_jFilterOptPanel);

            typeComboBox.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    onTypeChanged(JRestoreFilterPanel.this, e);
                }
            });
            GridBagConstraints gbc_typeCombo = new GridBagConstraints();
            gbc_typeCombo.gridx = 0;
            gbc_typeCombo.gridy = 0;
            gbc_typeCombo.anchor = GridBagConstraints.LINE_START;
            jFilterOptPanel.add(typeComboBox, gbc_typeCombo);

            matchCaseCheckBox.setText("Match cases");
            matchCaseCheckBox.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    onMatchCaseChanged(JRestoreFilterPanel.this, e);
                }
            });
            GridBagConstraints gbc_matchCaseCheck = new GridBagConstraints();
            gbc_matchCaseCheck.gridx = 2;
            gbc_matchCaseCheck.gridy = 0;
            gbc_matchCaseCheck.anchor = GridBagConstraints.LINE_START;
            jFilterOptPanel.add(matchCaseCheckBox, gbc_matchCaseCheck);

            applyButton.setButtonText("Apply");
            applyButton.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    // Clicks are handled by the button's onClick
                }
            });
            GridBagConstraints gbc_applyBtn = new GridBagConstraints();
            gbc_applyBtn.gridx = 4;
            gbc_applyBtn.gridy = 0;
            gbc_applyBtn.anchor = GridBagConstraints.LINE_START;
            jFilterOptPanel.add(applyButton, gbc_applyBtn);

            jFilterOptionPanel.add(jFilterOptPanel, BorderLayout.PAGE_END);

            GridBagConstraints gridBagConstraints_1 = new GridBagConstraints();
            gridBagConstraints_1.gridx = 2;
            gridBagConstraints_1.gridy = 0;
            gridBagConstraints_1.anchor = GridBagConstraints.LINE_END;
            add(jFilterOptionPanel, gridBagConstraints_1);
            // DefaultComboBoxModel keeps references to these same NamePair objects, so
            // updateLabels can relabel the entries without rebuilding the model.
            typeComboBox.setModel(new DefaultComboBoxModel(filterTypes));
            // Apply starts disabled because the field starts empty; this runs after setModel, so
            // an item event raised while the model is installed cannot leave Apply enabled.
            setApplyEnabled(false);
            patternField.addDocumentListener(new DocumentListener()
                {

                    public void insertUpdate(DocumentEvent e)
                    {
                        updateApplyState();
                    }

                    public void removeUpdate(DocumentEvent e)
                    {
                        updateApplyState();
                    }

                    public void changedUpdate(DocumentEvent e)
                    {
                        updateApplyState();
                    }
                });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Replaces the hard-coded English texts with localized messages. getFilter reads each entry
     * through getName and not through the relabelled value, so the type strings it produces are
     * not affected.
     */
    public final void updateLabels()
    {
        filterPatternLabel.setText(com.ixdaria.AlreRo.ui.UIResources.resources.getMessage("FILTER_PATTERN"));

        typeLabel.setText(com.ixdaria.AlreRo.ui.UIResources.resources.getMessage("TYPE"));
        matchCaseCheckBox.setText(com.ixdaria.AlreRo.ui.UIResources.resources.getMessage("MATCH_CASES"));
        applyButton.setButtonText(com.ixdaria.AlreRo.ui.UIResources.resources.getMessage("APPLY"));

        // filterTypes is private, never reassigned and built with four pairs, so this guard always
        // passes and indexes 0 to 3 map to contains, exact, startWith and endWith.
        if (filterTypes != null && filterTypes.length >= 4)
        {
            filterTypes[0].setValue(com.ixdaria.AlreRo.ui.UIResources.resources.getMessage("CONTAINS"));
            filterTypes[1].setValue(com.ixdaria.AlreRo.ui.UIResources.resources.getMessage("EXACT"));
            filterTypes[2].setValue(com.ixdaria.AlreRo.ui.UIResources.resources.getMessage("STARTS_WITH"));
            filterTypes[3].setValue(com.ixdaria.AlreRo.ui.UIResources.resources.getMessage("ENDS_WITH"));
        }
    }

    /**
     * Enables Apply only when the pattern has a non-whitespace character: for example, "  " trims
     * to an empty string and disables it, while " a" enables it.
     */
    protected final void updateApplyState()
    {
        if (patternField.getText().trim().length() > 0)
        {
            setApplyEnabled(true);
        }
        else
        {
            setApplyEnabled(false);
        }
    }

    public final void setFilterListener(SimpleListener handler)
    {
        filterLogic.addListener(handler);
    }

    protected final void applyFilter()
    {
        filterLogic.fireEvent();
    }

    /**
     * Builds a new profile on each call from the current control state; the profile receives the
     * untrimmed pattern, the match mode and the fixed third argument "toFile".
     */
    public final SimpleUserProfile getFilter()
    {
        String pattern = patternField.getText();
        String filterType = "contains";

        Object obj = typeComboBox.getSelectedItem();
        // A null or non-NamePair selection keeps the default "contains".
        if (obj instanceof NamePair)
        {
            filterType = ((NamePair) obj).getName();
        }
        String fullName = "";
        // With match case on, the type gains a MatchCase suffix, for example startWith becomes
        // startWithMatchCase. Any type other than exact, startWith or endWith, including contains,
        // maps to containsMatchCase; with match case off, the plain key is used.
        if (matchCaseCheckBox.isSelected())
        {
            if (filterType.equals("exact"))
            {
                fullName = "exactMatchCase";
            }
            else if (filterType.equals("startWith"))
            {
                fullName = "startWithMatchCase";
            }
            else if (filterType.equals("endWith"))
            {
                fullName = "endWithMatchCase";
            }
            else
            {
                fullName = "containsMatchCase";
            }
        }
        else fullName = filterType;

        SimpleUserProfile filter = new SimpleUserProfile(pattern, fullName, "toFile");

        return filter;
    }

    /**
     * The match mode of getFilter, e.g. "startWithMatchCase".
     */
    public final String getFilterType()
    {
        // Builds a complete new filter just to read its mode.
        return getFilter().getMatchMode();
    }

    public final void setApplyEnabled(boolean isEnabled)
    {
        applyButton.setEnabled(isEnabled);
    }

    /**
     * Hiding a panel with a non-blank pattern clears the field and notifies listeners so they can
     * react to the empty pattern; clearing also triggers the document listener, which disables
     * Apply. Showing the panel, or hiding it with a blank pattern, fires nothing.
     */
    public void setVisible(boolean aFlag)
    {
        super.setVisible(aFlag);

        if (!aFlag)
        {
            if (!"".equals(patternField.getText().trim()))
            {
                patternField.setText("");

                filterLogic.fireEvent();
            }
        }
    }

    /**
     * These static handlers receive the panel explicitly, and each of the three enables Apply
     * without checking the pattern.
     */
    static void onPatternKeyTyped(JRestoreFilterPanel parent, KeyEvent e)
    {
        parent.setApplyEnabled(true);
    }

    static void onTypeChanged(JRestoreFilterPanel parent, ItemEvent e)
    {
        parent.setApplyEnabled(true);
    }

    static void onMatchCaseChanged(JRestoreFilterPanel parent, ItemEvent e)
    {
        parent.setApplyEnabled(true);
    }
}
