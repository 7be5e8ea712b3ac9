/*
 * Swing panel that collects purchase contact details: contact person, receipt email, optional
 * company, address and an optional VAT number. The address can mirror the billing address of the
 * PurchaseOrder, but only after that order reports it is submitted. The constructor builds the
 * layout and initial state, the checkbox handler and refresh keep the address in step with the
 * order, and getContactInfo and getVatNumber read the entered values when the purchase goes ahead.
 * All state lives in the panel's fields and the shared order object.
 */
package com.ixdaria.AlreRo.ui.buy;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.afc.shop.bean.ResponseClientContact;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BuyManager;
import com.alrero.backup.LicenseManager2;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class JBuyInappContactInfoPanel extends JPanel implements UIConstants
{
	private BuyManager buyManager;
	/**
	 * The order whose submitted flag and billing address text drive the address section; it is
	 * never null after construction.
	 */
	private PurchaseOrder buyOption;

	/**
	 * Submitted state last seen; refresh compares against it so that the checkbox is only reset
	 * when that state actually changes.
	 */
	private boolean billingOptionEnabled;

	private JFixedWidthPanel contentPanel;
	private JIxdariaCheckBox sameAsBillingCheckBox;
	private JIxdariaScrollablePanel contactScrollablePanel;
	private JIxdariaScrollPane contactScrollPane;
	private JIxdariaTextField addressField;
	private JIxdariaTextField companyNameField;
	private JIxdariaTextField contactPersonField;
	private JIxdariaTextField emailField;
	private JIxdariaTextField vatField;
	private JIxdariaTextLabel addressLabel;
	private JIxdariaTextLabel companyNameLabel;
	private JIxdariaTextLabel contactPersonLabel;
	private JIxdariaTextLabel emailLabel;
	private JIxdariaTextLabel vatLabel;
	private JPanel jAddressPanel;
	private JPanel jCompanyNamePanel;
	private JPanel jContactInfoPanel;
	private JPanel jContactPersonPanel;
	private JPanel jEmailPanel;
	private JPanel jOtherContactInfoPanel;
	private JPanel jVATPanel;
	private JSectionTitleLabel titleLabel;

	public JBuyInappContactInfoPanel(ComponentController controller, BuyManager buyManager, PurchaseOrder buyOption)
	{
		super();

		this.buyManager = buyManager;
		// The null checks run before the try block below, so these exceptions leave the
		// constructor and no panel is created.
		if(buyManager == null)
		{
			throw new RuntimeException("[JBuyInappContactInfoPanel] Buy Manager cannot be null.");
		}

		this.buyOption = buyOption;
		if(buyOption == null)
		{
			throw new RuntimeException("[JBuyInappContactInfoPanel] Buy Option cannot be null.");
		}		

		// Captured once here; later changes to the order are picked up only when refresh is
		// called.
		billingOptionEnabled = buyOption.isSubmitted();

		// All components are created first and then laid out, so every field is non-null before
		// any layout step can fail.
		try
		{
			titleLabel = new JSectionTitleLabel();
			contactScrollPane = new JIxdariaScrollPane();
			contactScrollablePanel = new JIxdariaScrollablePanel();
			contentPanel = new JFixedWidthPanel();
			jContactInfoPanel = new JPanel();
			jContactPersonPanel = new JPanel();
			contactPersonLabel = new JIxdariaTextLabel();
			contactPersonField = new JIxdariaTextField();
			jEmailPanel = new JPanel();
			emailLabel = new JIxdariaTextLabel();
			emailField = new JIxdariaTextField();
			jOtherContactInfoPanel = new JPanel();
			jCompanyNamePanel = new JPanel();
			companyNameLabel = new JIxdariaTextLabel();
			companyNameField = new JIxdariaTextField();
			jAddressPanel = new JPanel();
			addressLabel = new JIxdariaTextLabel();
			addressField = new JIxdariaTextField();
			sameAsBillingCheckBox = new JIxdariaCheckBox();
			jVATPanel = new JPanel();
			vatLabel = new JIxdariaTextLabel();
			vatField = new JIxdariaTextField();

			this.setOpaque(false);
			this.setLayout(new BorderLayout());

			titleLabel.setForeground(BUY_SECTION_COLOR);
			titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
			titleLabel.setText("Contact Information");
			this.add(titleLabel, BorderLayout.NORTH);

			// Top inset of 41 pixels between the title and the scrolling content.
			contactScrollPane.setBorder(BorderFactory.createEmptyBorder(41, 0, 0, 0));
			contactScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

			contactScrollablePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 50, 0));
			contactScrollablePanel.setLayout(new GridBagLayout());

			contentPanel.setLayout(new BorderLayout());

			jContactInfoPanel.setOpaque(false);
			jContactInfoPanel.setLayout(new BorderLayout());

			jContactPersonPanel.setOpaque(false);
			jContactPersonPanel.setLayout(new BorderLayout(0, 3));

			contactPersonLabel.setText("Contact person");
			jContactPersonPanel.add(contactPersonLabel, BorderLayout.NORTH);

			jContactPersonPanel.add(contactPersonField, BorderLayout.CENTER);

			jContactInfoPanel.add(jContactPersonPanel, BorderLayout.NORTH);

			jEmailPanel.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
			jEmailPanel.setOpaque(false);
			jEmailPanel.setLayout(new BorderLayout(0, 3));

			emailLabel.setText("Email for receiving receipt");
			jEmailPanel.add(emailLabel, BorderLayout.NORTH);

			jEmailPanel.add(emailField, BorderLayout.CENTER);

			jContactInfoPanel.add(jEmailPanel, BorderLayout.CENTER);

			contentPanel.add(jContactInfoPanel, BorderLayout.NORTH);

			jOtherContactInfoPanel.setOpaque(false);
			jOtherContactInfoPanel.setLayout(new BorderLayout());

			jCompanyNamePanel.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
			jCompanyNamePanel.setOpaque(false);
			jCompanyNamePanel.setLayout(new BorderLayout(0, 3));

			companyNameLabel.setText("Company name (optional)");
			jCompanyNamePanel.add(companyNameLabel, BorderLayout.NORTH);

			jCompanyNamePanel.add(companyNameField, BorderLayout.CENTER);

			jOtherContactInfoPanel.add(jCompanyNamePanel, BorderLayout.NORTH);

			jAddressPanel.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
			jAddressPanel.setOpaque(false);
			jAddressPanel.setLayout(new BorderLayout());

			addressLabel.setText("Address");
			jAddressPanel.add(addressLabel, BorderLayout.NORTH);

			addressField.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
			jAddressPanel.add(addressField, BorderLayout.CENTER);

			sameAsBillingCheckBox.setBorder(BorderFactory.createEmptyBorder(16, 1, 1, 1));
			sameAsBillingCheckBox.setText("Same as billing address");
			sameAsBillingCheckBox.addItemListener(new ItemListener()
			{
				public final void itemStateChanged(ItemEvent evt)
				{
					// Delegates to the static handler with the enclosing panel, so the same logic
					// could also be called from outside the listener.
					JBuyInappContactInfoPanel.onSameAsBillingChanged(
							JBuyInappContactInfoPanel.this, evt);
				}
			});

			jAddressPanel.add(sameAsBillingCheckBox, BorderLayout.SOUTH);

			jOtherContactInfoPanel.add(jAddressPanel, BorderLayout.CENTER);

			jVATPanel.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
			jVATPanel.setOpaque(false);
			jVATPanel.setLayout(new BorderLayout(0, 3));

			vatLabel.setText("VAT number (optional)");
			jVATPanel.add(vatLabel, BorderLayout.NORTH);

			jVATPanel.add(vatField, BorderLayout.CENTER);

			jOtherContactInfoPanel.add(jVATPanel, BorderLayout.SOUTH);

			contentPanel.add(jOtherContactInfoPanel, BorderLayout.CENTER);

			// With fill VERTICAL and both weights 1, the fixed-width content panel stretches
			// vertically but keeps its own width, centred horizontally in the scrollable panel.
			GridBagConstraints gbc = new GridBagConstraints();

			gbc.fill = GridBagConstraints.VERTICAL;
			gbc.weightx = 1;
			gbc.weighty = 1;
			contactScrollablePanel.add(contentPanel, gbc);
			contactScrollPane.setViewportView(contactScrollablePanel);
			add(contactScrollPane, BorderLayout.CENTER);

			////////////////////////////////////////////////////////////////////////////////////////// set default value

			titleLabel.setText(UIResources.resources.getMessage("CONTACT_INFORMATION"));
			// Localised messages replace the English placeholder texts set above; optional fields
			// get the localised word for optional appended in parentheses.
			contactPersonLabel.setText(UIResources.resources.getMessage("CONTACT_PERSON"));
			emailLabel.setText(UIResources.resources.getMessage("EMAIL_FOR_RECEIVING_RECEIPT"));
			companyNameLabel.setText(UIResources.resources.getMessage("COMPANY_NAME")
					+ " (" + UIResources.resources.getMessage("OPTIONAL") + ")");
			addressLabel.setText(UIResources.resources.getMessage("ADDRESS"));
			sameAsBillingCheckBox.setText(UIResources.resources.getMessage("SAME_AS_BILLING_ADDRESS"));
			vatLabel.setText(UIResources.resources.getMessage("VAT_NUMBER") + " (" + UIResources.resources.getMessage("OPTIONAL") + ")");

			// The checkbox is shown and ticked only for a submitted order, so such an order starts
			// with the address copied from its billing address.
			sameAsBillingCheckBox.setVisible(billingOptionEnabled);

			sameAsBillingCheckBox.setSelected(billingOptionEnabled);

			String address = "";
			if(billingOptionEnabled)
			{
				address = buyOption.getBillingAddressText();
			}

			addressField.setText(address);
			// The field is read-only while the checkbox is ticked; for an unsubmitted order it
			// stays editable and starts empty.
			addressField.setEditable(!sameAsBillingCheckBox.isSelected());

			boolean showVATField = LicenseManager2.isValidKeyFormat(buyManager.getUserName());
			// the VAT field is hidden when the user name has a valid key format
			jVATPanel.setVisible(!showVATField);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Ticking copies the order's current billing address into the field and locks it; unticking
	 * unlocks the field but keeps the copied text for the user to edit.
	 */
	static void onSameAsBillingChanged(JBuyInappContactInfoPanel panel, ItemEvent evt)
	{
		boolean enableEdit = !panel.sameAsBillingCheckBox.isSelected();

		if(!enableEdit)
		{
			panel.addressField.setText(panel.buyOption.getBillingAddressText());
		}

		panel.addressField.setEditable(enableEdit);
	}

	/**
	 * Call this after the order changes: it syncs the checkbox with the submitted flag and, while
	 * the box is ticked, copies the billing address again so later edits to it show here.
	 */
	public final void refresh()
	{
		boolean optionEnabled = buyOption.isSubmitted();

		// When the flag turns false, the checkbox is hidden and unticked; when it turns true, it
		// is shown and ticked.
		if(billingOptionEnabled != optionEnabled)
		{
			billingOptionEnabled = optionEnabled;

			sameAsBillingCheckBox.setVisible(optionEnabled);
			sameAsBillingCheckBox.setSelected(optionEnabled);
		}

		if(sameAsBillingCheckBox.isSelected())
		{
			addressField.setText(buyOption.getBillingAddressText());
		}
	}

	/**
	 * Returns true when the given order is not equal to the stored one by the order's own equals,
	 * for example when a different PurchaseOrder instance is passed in.
	 */
	public final boolean isOptionChanged(PurchaseOrder option)
	{
		if(!buyOption.equals(option))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Checks in a fixed order and throws at the first failure with a localised message: blank
	 * name, blank email, invalid email, then blank address. A name of only spaces trims to "" and
	 * fails first. Company may be empty. The result takes the values in the order name, company,
	 * address, email.
	 */
	public final ResponseClientContact getContactInfo() throws Exception
	{
		String name = contactPersonField.getText().trim();
		if("".equals(name))
		{
			throw new Exception(UIResources.resources.getMessage(
					"CANNOT_BE_LEFT_BLANK_MSG", contactPersonLabel.getText()));
		}

		String email = emailField.getText().trim();
		if("".equals(email))
		{
			throw new Exception(UIResources.resources.getMessage(
					"CANNOT_BE_LEFT_BLANK_MSG", UIResources.resources.getMessage("TITLE_EMAIL")));
		}
		if(!BackupSetActions.isValidEmail(email))
		{
			throw new Exception(UIResources.resources.getMessage("THE_EMAIL_ADDRESS_ENTERED_IS_INVALID_MSG"));
		}

		String company = companyNameField.getText().trim();

		String address = addressField.getText().trim();
		if("".equals(address))
		{
			throw new Exception(UIResources.resources.getMessage(
					"CANNOT_BE_LEFT_BLANK_MSG", addressLabel.getText()));
		}

		return new ResponseClientContact(name, company, address, email);
	}

	/**
	 * Returns the trimmed VAT text only while its row is visible; when the user name has a valid
	 * key format the row is hidden and the result is "" even if text was typed.
	 */
	public final String getVatNumber()
	{
		return jVATPanel.isVisible() ? vatField.getText().trim() : "";
	}

}
