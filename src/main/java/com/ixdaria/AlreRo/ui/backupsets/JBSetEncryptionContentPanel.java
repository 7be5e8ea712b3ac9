/*
 * Shows a backup set's encryption settings as a titled block with rows for key, algorithm, mode
 * and key length, or shows a single no-encryption line instead. The constructor builds the
 * components with fixed English text, and refreshTexts then swaps in localized messages.
 * setEncryptionInfo later fills the values from a CryptoConfig and chooses which of the two blocks
 * is visible. The key is kept in a field and reaches the screen only through updateKeyDisplay,
 * which writes either the mask text or the key, depending on the masked flag. Clicking the unmask
 * link flips that flag through toggleMask, and each setEncryptionInfo call masks the key again.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.uicomponent.JBoldTextLabel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.io.CryptoConfig;
import com.ixdaria.afc.uicomponent.JIxdariaPasswordField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLink;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JBSetEncryptionContentPanel
    extends JPanel
    implements UIConstants
{

    /**
     * Key text shown while unmasked; every setEncryptionInfo call overwrites it.
     */
    private String encryptingKey = "abcdefg";

    /**
     * True while the key row shows the mask text; updateKeyDisplay also sets the link label from
     * this flag.
     */
    private boolean masked = true;

    private JBoldTextLabel algorithmLabel;

    private JIxdariaTextLabel algorithmValue;

    private JBoldTextLabel encryptingKeyLabel;

    private JIxdariaTextLabel encryptingKeyValue;

    private JPanel jEncryptionInfoPanel;

    private JSubTitleLabel titleLabel;

    private JBoldTextLabel keyLengthLabel;

    private JIxdariaTextLabel keyLengthValue;

    private JBoldTextLabel methodLabel;

    private JIxdariaTextLabel methodValue;

    private JIxdariaTextLabel noEncryptionLabel;

    private JIxdariaTextLink unmaskLink;

    /**
     * Any failure while building or localizing is printed and swallowed, so the panel can be left
     * partly built rather than throwing to the caller.
     */
    public JBSetEncryptionContentPanel()
    {
        try
        {
            initComponents();
            refreshTexts();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    private void initComponents()
        throws Throwable
    {

        BorderLayout thisLayout = new BorderLayout();

        titleLabel = new JSubTitleLabel();
        jEncryptionInfoPanel = new JPanel();
        encryptingKeyLabel = new JBoldTextLabel();
        encryptingKeyValue = new JIxdariaTextLabel();
        algorithmLabel = new JBoldTextLabel();
        algorithmValue = new JIxdariaTextLabel();
        methodLabel = new JBoldTextLabel();
        methodValue = new JIxdariaTextLabel();
        keyLengthLabel = new JBoldTextLabel();
        keyLengthValue = new JIxdariaTextLabel();
        // The anonymous subclass sends clicks on the link to toggleMask, so each click switches
        // between the masked and unmasked key.
        unmaskLink = new JIxdariaTextLink()
        {

            protected final void onMouseClicked(MouseEvent e)
            {
                toggleMask(JBSetEncryptionContentPanel.this);
            }
        };
        noEncryptionLabel = new JIxdariaTextLabel();

        this.setOpaque(false);
        this.setLayout(thisLayout);

        titleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
        titleLabel.setText("Encryption");
        this.add(titleLabel, BorderLayout.NORTH);

        jEncryptionInfoPanel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
        jEncryptionInfoPanel.setOpaque(false);
        GridBagLayout jEncryptionInfoPanelLayout = new GridBagLayout();
        // Column 1 is an empty 30-pixel gap between the label column 0 and the value column 2.
        jEncryptionInfoPanelLayout.columnWidths = new int[]
                        {0, 30, 0};
        // Rows 0, 2, 4, 6 and 8 hold the key, the unmask link, the algorithm, the method and the
        // key length. Rows 3, 5 and 7 are 9-pixel spacers, while row 1 has height 0, so the link
        // sits right under the key row.
        jEncryptionInfoPanelLayout.rowHeights = new int[]
                        {0, 0, 0, 9, 0, 9, 0, 9, 0};
        jEncryptionInfoPanel.setLayout(jEncryptionInfoPanelLayout);

        encryptingKeyLabel.setText("Encrypting key");
        GridBagConstraints encryptingKeyLabelLayout = new GridBagConstraints();
        encryptingKeyLabelLayout.gridx = 0;
        encryptingKeyLabelLayout.gridy = 0;
        encryptingKeyLabelLayout.fill = GridBagConstraints.BOTH;
        jEncryptionInfoPanel.add(encryptingKeyLabel, encryptingKeyLabelLayout);

        // Masked text until setEncryptionInfo runs updateKeyDisplay.
        encryptingKeyValue.setText("******");
        GridBagConstraints encryptingKeyValueLayout = new GridBagConstraints();
        encryptingKeyValueLayout.gridx = 2;
        encryptingKeyValueLayout.gridy = 0;
        encryptingKeyValueLayout.anchor = GridBagConstraints.LINE_START;
        jEncryptionInfoPanel.add(encryptingKeyValue, encryptingKeyValueLayout);

        algorithmLabel.setText("Algorithm");
        GridBagConstraints algorithmLabelLayout = new GridBagConstraints();
        algorithmLabelLayout.gridx = 0;
        algorithmLabelLayout.gridy = 4;
        algorithmLabelLayout.fill = GridBagConstraints.BOTH;
        jEncryptionInfoPanel.add(algorithmLabel, algorithmLabelLayout);

        algorithmValue.setText("Two Fish");
        GridBagConstraints algorithmValueLayout = new GridBagConstraints();
        algorithmValueLayout.gridx = 2;
        algorithmValueLayout.gridy = 4;
        algorithmValueLayout.anchor = GridBagConstraints.LINE_START;
        jEncryptionInfoPanel.add(algorithmValue, algorithmValueLayout);

        methodLabel.setText("Method");
        GridBagConstraints methodLabelLayout = new GridBagConstraints();
        methodLabelLayout.gridx = 0;
        methodLabelLayout.gridy = 6;
        methodLabelLayout.fill = GridBagConstraints.BOTH;
        jEncryptionInfoPanel.add(methodLabel, methodLabelLayout);

        methodValue.setText("ECB");
        GridBagConstraints methodValueLayout = new GridBagConstraints();
        methodValueLayout.gridx = 2;
        methodValueLayout.gridy = 6;
        methodValueLayout.anchor = GridBagConstraints.LINE_START;
        jEncryptionInfoPanel.add(methodValue, methodValueLayout);

        keyLengthLabel.setText("Key length");
        GridBagConstraints keyLengthLabelLayout = new GridBagConstraints();
        keyLengthLabelLayout.gridx = 0;
        keyLengthLabelLayout.gridy = 8;
        keyLengthLabelLayout.fill = GridBagConstraints.BOTH;
        jEncryptionInfoPanel.add(keyLengthLabel, keyLengthLabelLayout);

        keyLengthValue.setText("256-bit");
        GridBagConstraints keyLengthValueLayout = new GridBagConstraints();
        keyLengthValueLayout.gridx = 2;
        keyLengthValueLayout.gridy = 8;
        keyLengthValueLayout.anchor = GridBagConstraints.FIRST_LINE_START;
        // Only this cell has horizontal weight, so extra width goes to the value column and the
        // left-anchored values stay next to their labels.
        keyLengthValueLayout.weightx = 1.0;
        jEncryptionInfoPanel.add(keyLengthValue, keyLengthValueLayout);

        unmaskLink.setText2("Unmask encrypting key");
        unmaskLink.setTextColor(BACKUP_SETS_SECTION_COLOR);
        GridBagConstraints unmaskLinkLayout = new GridBagConstraints();
        unmaskLinkLayout.gridx = 0;
        unmaskLinkLayout.gridy = 2;
        // Spans all three columns so the link's width does not stretch the label column.
        unmaskLinkLayout.gridwidth = 3;
        unmaskLinkLayout.anchor = GridBagConstraints.LINE_START;
        jEncryptionInfoPanel.add(unmaskLink, unmaskLinkLayout);

        this.add(jEncryptionInfoPanel, BorderLayout.CENTER);

        // Sits in SOUTH while the info panel is in CENTER; setEncryptionInfo makes exactly one of
        // the two visible.
        noEncryptionLabel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
        noEncryptionLabel.setText("Do not use encryption");
        this.add(noEncryptionLabel, BorderLayout.SOUTH);

    }

    /**
     * Replaces the built-in English texts with localized messages; value labels are left alone
     * because setEncryptionInfo supplies them.
     */
    public final void refreshTexts()
    {
        titleLabel.setText(UIResources.resources.getMessage("ENCRYPTION"));
        encryptingKeyLabel.setText(UIResources.resources.getMessage("ENCRYPTING_KEY"));
        algorithmLabel.setText(UIResources.resources.getMessage("ALGORITHM"));
        methodLabel.setText(UIResources.resources.getMessage("METHOD"));
        keyLengthLabel.setText(UIResources.resources.getMessage("KEY_LENGTH"));
        unmaskLink.setText2(UIResources.resources.getMessage("UNMASK_ENCRYPTING_KEY"));

        noEncryptionLabel.setText(UIResources.resources.getMessage("DO_NOT_USE_ENCRYPTION"));
    }

    public final void setEncryptionInfo(CryptoConfig cryptoConfig)
    {
        // A null config turns every field into an empty string, which clears the stored key and
        // sends control to the no-encryption branch below.
        String encryptionAlgorithm = cryptoConfig != null ? cryptoConfig.getCipherName() : "";
        String encryptionMethod = cryptoConfig != null ? cryptoConfig.getMode() : "";
        // The key length text is getKeySizeText, a space, then the UNIT_BITS message; for example
        // "256" and "bits" give "256 bits".
        String encryptionKeyLength = cryptoConfig != null ? cryptoConfig.getKeySizeText() + " "
            + UIResources.resources.getMessage("UNIT_BITS") : "";
        String encryptionKey = cryptoConfig != null ? cryptoConfig.getKey() : "";

        // A newly loaded key always starts masked, even if the previous key was left unmasked.
        if (!masked)
        {
            this.masked = true;
        }
        this.encryptingKey = encryptionKey;
        updateKeyDisplay();

        // A null or empty cipher name counts as no encryption: the info panel is hidden and its
        // value labels keep their previous text.
        if (encryptionAlgorithm != null && !"".equals(encryptionAlgorithm))
        {
            noEncryptionLabel.setVisible(false);
            this.jEncryptionInfoPanel.setVisible(true);
            this.algorithmValue.setText(encryptionAlgorithm);
            this.methodValue.setText(encryptionMethod);
            this.keyLengthValue.setText(encryptionKeyLength);
        }
        else
        {
            noEncryptionLabel.setVisible(true);
            this.jEncryptionInfoPanel.setVisible(false);
        }
    }

    /**
     * The mask state sets both the key text and the link label, so the link always offers the
     * opposite action.
     */
    private void updateKeyDisplay()
    {
        if (masked)
        {
            encryptingKeyValue.setText(JIxdariaPasswordField.MASK_TEXT);
            unmaskLink.setText2(UIResources.resources.getMessage("UNMASK_ENCRYPTING_KEY"));
        }
        else
        {
            encryptingKeyValue.setText(encryptingKey);
            unmaskLink.setText2(UIResources.resources.getMessage("MASK_ENCRYPTING_KEY"));
        }
    }

    /**
     * Static helper that takes the panel explicitly; the link's click handler calls it with the
     * enclosing instance.
     */
    static void toggleMask(JBSetEncryptionContentPanel caller)
    {
        caller.masked = !caller.masked;
        caller.updateKeyDisplay();
    }

    /**
     * JPanel.setEnabled does not pass down to child components, so the link, the only clickable
     * child, is enabled or disabled explicitly.
     */
    public void setEnabled(boolean b)
    {
        super.setEnabled(b);
        unmaskLink.setEnabled(b);
    }
}
