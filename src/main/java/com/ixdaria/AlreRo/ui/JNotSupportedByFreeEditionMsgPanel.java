/*
 * Swing panel telling the user that a feature isn't available in the free edition. It shows a
 * heading, a warning icon, a red localized message naming the project and both paid editions, and
 * a button that opens the vendor's download page for the current language. The constructor builds
 * the component tree first and then replaces the placeholder English texts with localized ones.
 * setTitle sets the heading, and getContentPanel exposes the inner panel that holds the message
 * and the button.
 */
package com.ixdaria.AlreRo.ui;

import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.obc.core.LiteEdition;
import com.ixdaria.obc.core.ProEdition;
import com.alrero.backup.BackupSetActions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class JNotSupportedByFreeEditionMsgPanel extends JPanel
{
    private JIxdariaScrollPane scrollPane;
    private JIxdariaScrollablePanel scrollablePanel;
    private JIxdariaButton buyButton;
    private JPanel jContentPanel;
    private JPanel jMsgPanel;
    private JIxdariaTextParagraph messageParagraph;
    private JSubTitleLabel titleLabel;
    private JIxdariaTextLabel iconLabel;

    public JNotSupportedByFreeEditionMsgPanel()
    {
        // initComponents must run first because setMessages writes into the labels it creates; any
        // failure is only printed, which can leave the panel partly built.
        try
        {
            initComponents();
            setMessages();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    public JNotSupportedByFreeEditionMsgPanel(Color logoColor)
    {
        // The heading color is applied only after the no-argument constructor has built
        // titleLabel.
        this();
        titleLabel.setForeground(logoColor);
    }

    /**
     * The message is formatted with the project name, the Pro name and the Lite name in that
     * order, and the button text joins the two edition names with a slash.
     */
    public final void setMessages()
    {
        messageParagraph.setText(UIResources.resources.getMessage("FEATURE_NOT_SUPPORTED_MSG",
                ProjectHolder.getProjectName(),
                ProEdition.getProLocalizedName(),
                LiteEdition.getLiteLocalizedName()));
        buyButton.setButtonText(UIResources.resources.getMessage("DOWNLOAD_ITEM", ProEdition.getProLocalizedName() + "/" +
                                                     LiteEdition.getLiteLocalizedName()));
    }

    public final void setTitle(String title)
    {
        titleLabel.setText(title);
    }

    /**
     * Holds the message panel in its centre and the button at its south edge, so callers can add
     * to or rearrange the body under the heading.
     */
    public final JPanel getContentPanel()
    {
        return jContentPanel;
    }

    /**
     * The URL is the vendor base address plus the current language code and a download path
     * segment, opened through BackupSetActions.
     */
    private void openDownloadPage()
    {
        StringBuffer urlBuf = new StringBuffer("http://www.vendor.example/");
        urlBuf.append(BackupSetActions.getCurrentLanguage());
        urlBuf.append("/download/");
        BackupSetActions.openUrl(urlBuf.toString());
    }

    /**
     * Builds the tree: a scroll pane wraps a scrollable panel that holds the heading at north and
     * the content panel at centre; the content panel holds the icon-and-message panel at centre
     * and the button at south.
     */
    private void initComponents()
    {
        setOpaque(false);
        setLayout(new BorderLayout());

        scrollPane = new JIxdariaScrollPane();
        // Horizontal scrolling is switched off, so only vertical scrolling is offered when the
        // text is taller than the view.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        scrollablePanel = new JIxdariaScrollablePanel();
        scrollablePanel.setBorder(BorderFactory.createEmptyBorder(0, 50, 40, 50));
        scrollablePanel.setLayout(new BorderLayout());

        titleLabel = new JSubTitleLabel();
        titleLabel.setBorder(BorderFactory.createEmptyBorder(32, 0, 14, 0));
        // Placeholder heading until setTitle is called.
        titleLabel.setText("Subtitle");
        scrollablePanel.add(titleLabel, BorderLayout.NORTH);

        jContentPanel = new JPanel();
        jContentPanel.setOpaque(false);
        jContentPanel.setLayout(new BorderLayout());

        jMsgPanel = new JPanel();
        jMsgPanel.setOpaque(false);
        jMsgPanel.setLayout(new BorderLayout());

        iconLabel = new JIxdariaTextLabel();
        // If the warning icon can't be loaded, the label simply stays without an icon.
        try
        {
            iconLabel.setIcon(new ImageIcon(getClass().getResource("/images/msgtype_warn_48.png")));
        }
        catch (Throwable e)
        {
        }

        // Pins the icon to the top so it stays level with the first line as the message grows
        // taller.
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        jMsgPanel.add(iconLabel, BorderLayout.WEST);

        messageParagraph = new JIxdariaTextParagraph();
        messageParagraph.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        messageParagraph.setForeground(new Color(255, 0, 0));
        messageParagraph.setText("This feature is not supported by ExampleBackup Free. If you need this feature, click [Buy] button to buy full version.");
        jMsgPanel.add(messageParagraph, BorderLayout.CENTER);

        jContentPanel.add(jMsgPanel, BorderLayout.CENTER);

        buyButton = new JIxdariaButton()
        {
            // super.onClick runs first so the button's base click handling is kept before the
            // download page opens.
            protected final void onClick(MouseEvent e)
            {
                super.onClick(e);
                openDownloadPage();
            }
        };
        // The empty top border puts 15 pixels between the message and the button.
        buyButton.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
        buyButton.setButtonText("Buy");
        jContentPanel.add(buyButton, BorderLayout.SOUTH);

        scrollablePanel.add(jContentPanel, BorderLayout.CENTER);

        scrollPane.setViewportView(scrollablePanel);

        add(scrollPane, BorderLayout.CENTER);
    }
}
