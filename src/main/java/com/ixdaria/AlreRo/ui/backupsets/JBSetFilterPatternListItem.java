/*
 * Shows one editable row in a filter's pattern list: a pattern icon on the left, then a text field
 * with a cancel button to its right. Every edit to the field calls the onPatternChanged hook, and
 * the cancel button calls onCancel; both are empty here and are overridden by subclasses.
 * getPattern turns the current field text into a Pattern object on demand.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.uicomponent.JCancelButton;
import com.ixdaria.AlreRo.uicomponent.JIconTextItem;
import com.ixdaria.afc.uicomponent.IxdariaTheme;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.obx.cxp.cloud.Pattern;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class JBSetFilterPatternListItem
    extends JIconTextItem
    implements IxdariaTheme
{

    private Pattern pattern = null;

    private JCancelButton cancelButton;

    private JPanel jItemPanel1;

    private JPanel jItemPanel2;

    private JIxdariaTextField patternField;

    public JBSetFilterPatternListItem()
    {
        super();
        jItemPanel1 = new JPanel();
        jItemPanel2 = new JPanel();
        patternField = new JIxdariaTextField();
        cancelButton = new JCancelButton()
        {
            protected final void onButtonClicked(ActionEvent event)
            {
                onCancel();
            }
        };

        jItemPanel1.setOpaque(false);
        jItemPanel1.setLayout(new GridBagLayout());

        jItemPanel2.setOpaque(false);
        jItemPanel2.setLayout(new BorderLayout());

        jItemPanel2.add(patternField, BorderLayout.CENTER);
        cancelButton.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        jItemPanel2.add(cancelButton, BorderLayout.EAST);

        GridBagConstraints itemPanel2Constraint = new GridBagConstraints();
        itemPanel2Constraint.gridx = 0;
        itemPanel2Constraint.gridy = 0;
        itemPanel2Constraint.anchor = GridBagConstraints.LINE_START;
        itemPanel2Constraint.fill = GridBagConstraints.HORIZONTAL;
        itemPanel2Constraint.weightx = 1.0f;
        jItemPanel1.add(jItemPanel2, itemPanel2Constraint);
        this.add(jItemPanel1, BorderLayout.CENTER);
        // iconLabel comes from JIconTextItem; adding it at WEST puts the icon before the field
        // row.
        this.add(this.iconLabel, BorderLayout.WEST);

        // set minimumSize
        int minHeight = patternField.getMinimumSize().height;
        // The row's minimum height follows the text field's minimum height.
        this.minHeight = minHeight;
        this.setIconGap(10);

        this.setIcon(item_PatternIcon);

        // add listeners
        patternField.addDocumentListener(new DocumentListener()
        {
            public final void insertUpdate(DocumentEvent e)
            {
                onPatternChanged();
            }

            public final void removeUpdate(DocumentEvent e)
            {
                onPatternChanged();
            }

            public final void changedUpdate(DocumentEvent e)
            {
                onPatternChanged();
            }
        });
    }

    /**
     * Only the text of the given pattern is copied, not the object itself, so getPattern later
     * builds a new Pattern. Setting the text fires the document listener, so onPatternChanged
     * already runs during construction.
     */
    public JBSetFilterPatternListItem(Pattern pattern)
    {
        this();

        if (pattern != null)
        {
            // set properties
            String patternText = pattern.getPattern();
            this.patternField.setText(patternText);
        }
    }

    /**
     * Overridden to do nothing, so calls through this method leave the row's font as it is.
     */
    public final void setItemFont(Font font)
    {
        // do nothing
    }

    /**
     * Also does nothing, so setName calls leave the component's name unchanged.
     */
    public void setName(String name)
    {
        // do nothing
    }

    public final String getPatternText()
    {
        return this.patternField.getText();
    }

    /**
     * Creates the Pattern on the first call and reuses it afterwards, copying the field text in
     * each time, so repeated calls return the same object holding the latest text.
     */
    public final Pattern getPattern()
    {
        if (pattern == null)
        {
            pattern = new Pattern();
        }
        pattern.setPattern(this.patternField.getText());
        return pattern;
    }

    protected final void setCancelEnabled(boolean enabled)
    {
        this.cancelButton.setEnabled(enabled);
    }

    public void onCancel()
    {
    }

    public void onPatternChanged()
    {
    }

    /**
     * Loaded once, when the class initializes, from the images folder at the classpath root.
     */
    public static Icon item_PatternIcon = new ImageIcon(JBSetFilterPatternListItem.class
                                            .getResource("/images/item_pattern_32.png"));
}
