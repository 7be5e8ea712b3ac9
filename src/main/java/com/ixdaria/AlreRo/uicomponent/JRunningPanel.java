/*
 * Builds a waiting view: a spinner icon above a message, centred in a column fixed at 700 pixels
 * wide. The view sits inside a mask panel that paints maskColor over its whole area.
 * showWithMessage sets the message and hands the mask to the controller's removeComponent, while
 * hideMask hands it to addComponent; both do nothing without a controller. showWait uses the
 * localized wait message that updateText loads.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.afc.uicomponent.IxdariaTheme;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class JRunningPanel extends JPanel implements UIConstants, IxdariaTheme
{
    private JPanel jMaskPanel;

    private ComponentController parentPanel;

    private String waitMessage = "Please wait";

    /**
     * Loaded once for the class; the constructor sets it on the icon label after buildUi has
     * already tried to load the same image for this instance.
     */
    private static final Icon runningIcon = new ImageIcon(JRunningPanel.class.getResource("/images/bullet_running_48_white.gif"));

    /**
     * Create the panel.
     */
    public JRunningPanel(ComponentController parent)
    {
        this.parentPanel = parent;

        try
        {
            buildUi();

            jRunningIconLabel.setIcon(runningIcon);

            jMaskPanel = new JPanel()
            {
                protected void paintComponent(Graphics g)
                {
                    // Fills the whole mask with maskColor, then restores the previous colour
                    // before super.paintComponent runs. The mask is non-opaque, so this fill is
                    // the only background it paints.
                    Color oldColor = g.getColor();
                    Dimension size = this.getSize();
                    g.setColor(maskColor);
                    g.fillRect(0, 0, size.width, size.height);
                    g.setColor(oldColor);
                    super.paintComponent(g);
                }
            };
            // Swallows mouse events so components under the mask stay inactive
            jMaskPanel.addMouseListener(new MouseAdapter()
            {
            });
            GridBagLayout gbl_jMaskPanel = new GridBagLayout();
            jMaskPanel.setLayout(gbl_jMaskPanel);
            jMaskPanel.setOpaque(false);

            GridBagConstraints gbc_jMainPanel = new GridBagConstraints();
            gbc_jMainPanel.fill = GridBagConstraints.HORIZONTAL;
            gbc_jMainPanel.weightx = 1.0;
            // This panel spans the mask's full width, with weightx 1.0 and horizontal fill, and is
            // centred vertically by the GridBag.
            jMaskPanel.add(this, gbc_jMainPanel);

            updateText();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    public final void updateText()
    {
        waitMessage = com.ixdaria.AlreRo.ui.UIResources.resources.getMessage("PLEASE_WAIT_MSG");
    }

    public final void setMessage(String message)
    {
        // Appends an ellipsis, so "Please wait" becomes "Please wait...".
        messageParagraph.setParagraphText(message + "...", 1);
    }

    public final void showWithMessage(String message)
    {
        if (parentPanel == null)
        {
            return;
        }

        setMessage(message);

        parentPanel.removeComponent(jMaskPanel);
        // Revalidates the mask so its layout picks up the new message.
        jMaskPanel.revalidate();
    }

    public final void showWait()
    {
        showWithMessage(waitMessage);
    }

    public final void hideMask()
    {
        if (parentPanel != null) parentPanel.addComponent(jMaskPanel);
    }

    private JPanel jWidth700ContentPanel;

    private JPanel jAlignTopContentPanel;

    private JLabel jRunningIconLabel;

    private JIxdariaTextParagraph messageParagraph;

    private void buildUi()
    {
        // Forces both preferred and minimum width to 700, while heights still come from the
        // content.
        jWidth700ContentPanel = new JPanel()
        {
            public Dimension getPreferredSize()
            {
                Dimension d = super.getPreferredSize();
                d.width = 700;
                return d;
            }

            public Dimension getMinimumSize()
            {
                Dimension d = super.getMinimumSize();
                d.width = 700;
                return d;
            }
        };
        jAlignTopContentPanel = new JPanel();
        jRunningIconLabel = new JLabel();
        messageParagraph = new JIxdariaTextParagraph();

        setOpaque(false);
        setLayout(new GridBagLayout());

        // The 70-pixel bottom border lifts the icon and message above the vertical centre.
        jWidth700ContentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 70, 0));
        jWidth700ContentPanel.setOpaque(false);
        jWidth700ContentPanel.setLayout(new BorderLayout());

        jAlignTopContentPanel.setOpaque(false);
        jAlignTopContentPanel.setLayout(new BorderLayout());

        jRunningIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // A missing or unloadable image is ignored here, leaving the label without an icon.
        try
        {
            jRunningIconLabel.setIcon(new ImageIcon(this.getClass().getResource("/images/bullet_running_48_white.gif")));
        }
        catch (Throwable t)
        {
        }
        jAlignTopContentPanel.add(jRunningIconLabel, BorderLayout.NORTH);

        // A 40-pixel top border spaces the message below the icon.
        messageParagraph.setBorder(BorderFactory.createEmptyBorder(40, 0, 0, 0));
        messageParagraph.setFont(messageTextFont);
        messageParagraph.setForeground(messageTextColor);
        // Placeholder text shown until setMessage is called.
        messageParagraph.setText("Please wait ...");
        jAlignTopContentPanel.add(messageParagraph, BorderLayout.CENTER);

        jWidth700ContentPanel.add(jAlignTopContentPanel, BorderLayout.NORTH);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // The content column fills vertically but keeps its 700-pixel width, and the GridBag
        // centres it horizontally.
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(jWidth700ContentPanel, gridBagConstraints);
    }
}
