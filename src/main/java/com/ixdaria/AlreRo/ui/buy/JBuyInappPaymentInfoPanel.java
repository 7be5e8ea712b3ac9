/*
 * Builds the payment step of an in-app purchase as a Swing panel. It asks the BuyManager for
 * payment methods and countries once, during construction, and turns them into the "paid by" and
 * country lists. Choosing a payment method switches between a card-and-billing-address form and a
 * notice panel filled from that method's items. Choosing a country decides whether the state is
 * typed or picked from a list, and whether a postal code is required and checked against a
 * pattern. paymentItems and countries are kept in the same order as their combo boxes, so a
 * combo's selected index finds the matching server record; the country combo is shifted by one for
 * its placeholder entry. getPaidBy, getCreditCard and getBillingAddress read the controls and
 * throw an Exception with a localized message at the first value that fails its check.
 */
package com.ixdaria.AlreRo.ui.buy;

import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JIconComboBox;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.shop.bean.RequestCreditCard;
import com.ixdaria.afc.shop.bean.ResponseCountry;
import com.ixdaria.afc.shop.bean.ResponseItem;
import com.ixdaria.afc.shop.bean.ResponsePaymentMethod;
import com.ixdaria.afc.shop.bean.ResponsePaymentMethodItem;
import com.ixdaria.afc.shop.bean.ResponseState;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.afc.util.LogUtil;
import com.alrero.backup.BuyManager;
import com.alrero.backup.DayRange;
import com.alrero.backup.ListItem;
import com.alrero.backup.NamePair;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * Implements UIConstants so that constants such as BUY_SECTION_COLOR, used for the section titles,
 * can be named without qualification.
 */
public class JBuyInappPaymentInfoPanel extends JPanel implements UIConstants
{
	/**
	 * The card icons are loaded from the classpath once, when the class is initialized, and shared
	 * by every instance; each is shown beside its name in the card type combo.
	 */
	public static final Icon cardtype_visaIcon   = new ImageIcon(JBuyInappPaymentInfoPanel.class.getResource("/images/cc_VISA_40x24.png"));
	public static final Icon cardtype_masterIcon = new ImageIcon(JBuyInappPaymentInfoPanel.class.getResource("/images/cc_MasterCard_40x24.png"));
	public static final Icon cardtype_JCBIcon    = new ImageIcon(JBuyInappPaymentInfoPanel.class.getResource("/images/cc_JCB_40x24.png"));

	/**
	 * Fixed list of selectable card types. The title of the selected entry is what getCreditCard
	 * sends as the card type, so these display names are also the submitted values.
	 */
	private static ListItem[] cardTypes =
	{
		new ListItem("VISA",        cardtype_visaIcon),
		new ListItem("Master Card", cardtype_masterIcon),
		new ListItem("JCB",         cardtype_JCBIcon)
	};

	/**
	 * Source of payment methods and countries. It is required: the constructor throws when it is
	 * null.
	 */
	private BuyManager buyManager;
	/**
	 * True while no country is chosen or the chosen country reports no states. It drives the
	 * optional suffix in updateLabel and whether getBillingAddress demands a state. It starts
	 * true, matching the placeholder country.
	 */
	private boolean stateOptional = true;
	/**
	 * True while the selected country has no postal code pattern. When false, getBillingAddress
	 * requires a postal code that fully matches the pattern.
	 */
	private boolean postalOptional = true;
	/**
	 * Payment methods in the same order as the entries of paidByCombo, so
	 * paidByCombo.getSelectedIndex() indexes this list directly.
	 */
	private ArrayList<ResponsePaymentMethodItem> paymentItems;
	/**
	 * Countries sorted by label, in the same order as countryCombo without its placeholder at
	 * index 0; combo index i maps to countries.get(i - 1).
	 */
	private ArrayList<ResponseCountry> countries;
	/**
	 * Orders countries by display label using String.compareTo, so the order is case-sensitive and
	 * not locale-aware: for example "Zambia" sorts before "argentina".
	 */
	private static Comparator<ResponseCountry> countryComparator =new Comparator()
	{
        public final int compare(Object obj1, Object obj2)
        {
        	ResponseCountry first = (ResponseCountry)obj1;
        	ResponseCountry second = (ResponseCountry)obj2;

            // A null first entry sorts ahead of a non-null one and ties with another null;
            // otherwise the two labels decide.
            return first == null ? (second != null ? -1 : 0 ) : (first).getCountryLabel().compareTo(second.getCountryLabel());
        }
    };

    /**
     * Builds the controls, fills the fixed lists, installs the key filters, then loads payment
     * methods and countries. Only a null buyManager escapes as an exception; any other exception
     * during setup is printed, and the panel is still returned, possibly with empty lists.
     */
    public JBuyInappPaymentInfoPanel(ComponentController controller, BuyManager buyManager)
    {
    	new ListenerSet();
    	this.buyManager = buyManager;
    	// Fails before any control is built, since fetchPaymentMethod would otherwise call through
    	// a null manager.
    	if (buyManager == null)
    	{
    		throw new RuntimeException("[JBuyInappReviewPanel] Buy Manager cannot be null.");
    	}
        try
        {
			// Must run first, because every control field used below is null until initComponents
			// creates it.
			initComponents();

			// The fields are laid out at their own width, which an empty field lacks: the address
			// fields as wide as the country list.
			cardNumberField.setColumns(250);
			securityCodeField.setColumns(80);
			firstNameField.setColumns(195);
			lastNameField.setColumns(195);
			for (JIxdariaTextField field : new JIxdariaTextField[] { streetLine1Field, streetLine2Field, cityField, stateField, postalCodeField })
				field.setColumns(400);

			// A DefaultComboBoxModel built from a non-empty array selects its first entry, so VISA
			// is preselected and getCreditCard normally finds a card type.
			cardTypeCombo.setModel(new DefaultComboBoxModel(cardTypes));

			// Supplies the current date, used to preselect the expiry month and to start the year
			// list.
			Calendar calendar = LogUtil.getCalendar();
			// Calendar.MONTH counts from zero, so it serves directly as an index into a month list
			// that begins with 1. In March the value is 2, and the third entry, month 3, is
			// selected.
			int monthIdx = calendar.get(Calendar.MONTH);
			int yearIdx = calendar.get(Calendar.YEAR);

			// Populate expiry date values
			DayRange monthRange[] = DayRange.range(1, 12);
			expiryMonthCombo.setModel(new DefaultComboBoxModel<DayRange>(monthRange));
			expiryMonthCombo.setSelectedIndex(monthIdx);
			// The year list is built from the current year up to ten years on. No selection is
			// set, so the model's default, its first entry, is used.
			DayRange yearRange[] = DayRange.range(yearIdx, yearIdx + 10);
			expiryYearCombo.setModel(new DefaultComboBoxModel<DayRange>(yearRange));

			// Both lists exist before any populate method runs; the getters test them for null and
			// empty before indexing.
			paymentItems = new ArrayList<ResponsePaymentMethodItem>();
			countries = new ArrayList<ResponseCountry>();

			// Hide the state combo box and TT notice initially.
			stateCombo.setVisible(false);
			// With the combo hidden, the typed state field is the control shown, which matches
			// stateOptional starting true. The notice panel stays hidden until
			// updatePaymentSections finds a selected method that is not a card payment; the card
			// form is visible by default.
			jTTPanel.setVisible(false);

			// initLabels replaces the English designer texts with localized ones. updateLabel then
			// sets the state and postal labels, both marked optional because both flags start
			// true.
			initLabels();
			updateLabel();

	        // Restrict card number field to digit.
	        cardNumberField.addFieldKeyListener(new KeyAdapter()
	        {
	            @Override
	            public void keyTyped(KeyEvent event)
	            {
	            	Component c = null;
	                char key = event.getKeyChar();
	                
	                // Control keys pass through untouched, so the user can still erase text or
	                // leave the field even when it is full.
	                if (key == KeyEvent.VK_BACK_SPACE || key == KeyEvent.VK_ESCAPE || key == KeyEvent.VK_DELETE || key == KeyEvent.VK_TAB)
	                {
                		// exit handling for backspace, esc, delete, or tab key
                		return;
	                }

	                // Consuming the event drops the character before it reaches the field's text.
	                if (!Character.isDigit(key))
	                {
	                	// not a valid input
	                    event.consume();
	                }

	                // Restrict to 16 digits
	                if ((c = event.getComponent()) instanceof JTextField && (((JTextField) c).getText()).length() == 16)
	                {
	                    // The length is read before the typed key is inserted, so a field already
	                    // holding 16 characters rejects the 17th key, even one that passed the
	                    // digit test.
	                    event.consume();
	                }
	            }
	        });
	        
	        // Restrict security code field to digit.
	        securityCodeField.addFieldKeyListener(new KeyAdapter()
	        {
	            @Override
	            public void keyTyped(KeyEvent event)
	            {
	            	Component c = null;
	                char key = event.getKeyChar();
	                
	                // Same filter as the card number field, but with a four-character limit.
	                if (key == KeyEvent.VK_BACK_SPACE || key == KeyEvent.VK_ESCAPE || key == KeyEvent.VK_DELETE || key == KeyEvent.VK_TAB)
	                {
               		// exit handling for backspace, esc, delete, or tab key
               		return;
	                }

	                if (!Character.isDigit(key))
	                {
	                	// not a valid input
	                    event.consume();
	                }

	                // Restrict to 4 digits
	                if ((c = event.getComponent()) instanceof JTextField && (((JTextField) c).getText()).length() == 4)
	                {
	                    // With four characters already present, the next digit is consumed, so at
	                    // most four digits can be typed.
	                    event.consume();
	                }
	            }
	        });

	        // Fetch payment methods
        	ResponsePaymentMethod response = fetchPaymentMethod();
	        // A null response means the fetch failed. Both combos then stay empty,
	        // getPaymentMethodId returns an empty string and isCreditCardPayment returns true.
	        if (response != null)
	        {
	        	// Populate payment list
	        	populatePaymentItems(response.getPaymentMethodItems());

	        	// Populate countries list
	        	populateCountries(response.getCountries());
	        }
        }
        catch (Exception e)
        {
        	// Setup errors are only printed, so a caller cannot tell from construction alone
        	// whether the lists were loaded.
        	e.printStackTrace();
        }
    }

	/**
	 * Rebuilds the state and postal labels from resource texts, adding the localized optional
	 * suffix while the matching flag is true. Callers must set stateOptional or postalOptional
	 * first. These labels also name the fields in getBillingAddress's error messages.
	 */
	private void updateLabel()
	{
		String stateLbl = UIResources.resources.getMessage("STATE") + " / " + UIResources.resources.getMessage("PROVINCE") + " / " + UIResources.resources.getMessage("TERRITORY");
		String postalLbl = UIResources.resources.getMessage("POSTAL_OR_ZIP_CODE");

		if (stateOptional)
		{
			stateLbl += " (" + UIResources.resources.getMessage("OPTIONAL") + ")";
		}
		stateLabel.setText(stateLbl);
		if (postalOptional)
		{
			postalLbl += " (" + UIResources.resources.getMessage("OPTIONAL") + ")";
		}
		postalCodeLabel.setText(postalLbl);
	}

	/**
	 * Asks the BuyManager for the payment method list and turns any exception into a null result.
	 * The exception's message is printed only when JBuyInappWizardPanel.DEBUG_ENABLED is set.
	 */
	private ResponsePaymentMethod fetchPaymentMethod()
	{
		ResponsePaymentMethod response = null;

		try
		{
			if (JBuyInappWizardPanel.DEBUG_ENABLED)
			{
				System.out.println("[JBuyInappPaymentInfoPanel.getPaymentMethods] Start getting payment methods");
			}
			response = buyManager.getPaymentMethods();
		}
		catch (Exception e)
		{
			if (JBuyInappWizardPanel.DEBUG_ENABLED)
			{
				System.out.println("[JBuyInappPaymentInfoPanel.getPaymentMethods] " + e.getMessage());
			}
		}

		return response;
	}

	/**
	 * Rebuilds paymentItems and paidByCombo together from the server items, keeping them
	 * index-aligned. For items [card, transfer], the combo gets two entries, and index 1 maps to
	 * the transfer record.
	 */
	private void populatePaymentItems(Collection items)
	{
		ResponsePaymentMethodItem paymentMethodItem = null;
		ArrayList itemList = new ArrayList();

		paymentItems.clear();
		// Entries that are not ResponsePaymentMethodItem are skipped in both lists, so the
		// alignment holds even for mixed collections.
		for (Object temp : items)
		{
			if (temp instanceof ResponsePaymentMethodItem)
			{
				paymentMethodItem = (ResponsePaymentMethodItem)temp;
				paymentItems.add(paymentMethodItem);
				// Each entry pairs an empty string with the method's name; getPaidBy later returns
				// this pair's value.
				itemList.add(new NamePair("", paymentMethodItem.getName()));
			}
		}
		Object nameList[] = itemList.toArray(new NamePair[itemList.size()]);
		// The new model selects its first entry, so the first method is active at once.
		paidByCombo.setModel(new DefaultComboBoxModel(nameList));

		// Called directly so the visible section matches the first method selected by the new
		// model.
		updatePaymentSections();
	}

	/**
	 * Copies the ResponseCountry entries, sorts them by label, and mirrors them into countryCombo
	 * behind a "please select" placeholder. The placeholder is a DayRange rather than a NamePair,
	 * which is how getBillingAddress tells that no country has been chosen.
	 */
	private void populateCountries(Collection items)
	{
		ResponseCountry country = null;
		ArrayList itemList = new ArrayList();

		countries.clear();
		for (Object countryObj : items)
		{
			if (countryObj instanceof ResponseCountry)
			{
				countries.add((ResponseCountry)countryObj);
			}
		}
		// The list itself is sorted, not only the combo, so countries.get(i - 1) stays aligned
		// with combo index i.
		Collections.sort(countries, countryComparator);

		for (Object temp : countries)
		{
			country = (ResponseCountry)temp;
			// Each combo entry pairs the country's getCompanyCountry() value with its label;
			// getBillingAddress passes the selected pair on as the country.
			itemList.add(new NamePair(country.getCompanyCountry(), country.getCountryLabel()));
		}
		
		Object nameList[] = itemList.toArray(new NamePair[itemList.size()]);
		countryCombo.setModel(new DefaultComboBoxModel(nameList));
		String defaultLabel = UIResources.resources.getMessage("PLEASE_SELECT");
		DayRange dr = new DayRange(-1, defaultLabel);
		// Index 0 is reserved for this placeholder, and every lookup into countries subtracts one
		// from the combo index.
		countryCombo.insertItemAt(dr, 0);
		countryCombo.setSelectedIndex(0);

		// Run directly as well, so the state control, the labels and the postal requirement
		// reflect the placeholder selection.
		updateStateSection();
	}

	/**
	 * Returns the sub-items of the method selected in paidByCombo, relying on paymentItems sharing
	 * the combo's order. With no methods loaded it returns a new empty list.
	 */
	public final Collection getPaymentMethodItems()
	{
		if (paymentItems != null && !paymentItems.isEmpty())
		{
			return paymentItems.get(paidByCombo.getSelectedIndex()).getItems();
		}

		return new ArrayList();
	}

	/**
	 * Returns the value of the selected NamePair. An empty combo gives a null selection, which
	 * fails the instanceof test and throws INVALID_PAID_BY_MSG.
	 */
	public final String getPaidBy() throws Exception
	{
		// Get payment information
		Object obj = paidByCombo.getSelectedItem();
		if (!(obj instanceof NamePair))
		{
			throw new Exception(UIResources.resources.getMessage("INVALID_PAID_BY_MSG"));
		}

		NamePair paidBy = (NamePair) obj;
		return paidBy.getValue();
	}

	/**
	 * Collects the trimmed card fields and returns them as a RequestCreditCard. Checks run in a
	 * fixed order: card type, number, security code, first name, last name, expiry. The first
	 * empty value throws a localized message naming the field by its current label text, so
	 * reordering the checks changes which error the user sees first.
	 */
	public final RequestCreditCard getCreditCard() throws Exception
	{
		// Get payment information
		String firstName = firstNameField.getText().trim();
		String lastName = lastNameField.getText().trim();
		String cardNumber = cardNumberField.getText().trim();
		String securityCode = securityCodeField.getText().trim();
		// Stays empty unless a ListItem is selected; the card type check below turns that into
		// INVALID_CARD_TYPE_MSG.
		String cardType = "";
		Object obj = cardTypeCombo.getSelectedItem();
		if(obj instanceof ListItem)
		{
			ListItem item = (ListItem) obj;
			cardType = item.getTitle();
		}
		String expiryDate = "";
		// Both combos must hold DayRange selections; otherwise expiryDate stays empty and
		// INVALID_EXPIRY_DATE_MSG is thrown.
		if(expiryMonthCombo.getSelectedItem() instanceof DayRange && expiryYearCombo.getSelectedItem() instanceof DayRange)
		{
			String expiryMonth = expiryMonthCombo.getSelectedItem().toString();
			String expiryYear = expiryYearCombo.getSelectedItem().toString();
			// The expiry is the month's text followed directly by the year's, with no separator,
			// each as produced by the DayRange's toString().
			expiryDate = expiryMonth + expiryYear;
		}

		if("".equals(cardType))
		{
			throw new Exception(UIResources.resources.getMessage("INVALID_CARD_TYPE_MSG"));
		}
		if("".equals(cardNumber))
		{
			throw new Exception(UIResources.resources.getMessage("CANNOT_BE_LEFT_BLANK_MSG", cardNumberLabel.getText()));
		}
		if("".equals(securityCode))
		{
			throw new Exception(UIResources.resources.getMessage("CANNOT_BE_LEFT_BLANK_MSG", securityCodeLabel.getText()));
		}
		if("".equals(firstName))
		{
			throw new Exception(UIResources.resources.getMessage("CANNOT_BE_LEFT_BLANK_MSG", firstNameLabel.getText()));
		}
		if("".equals(lastName))
		{
			throw new Exception(UIResources.resources.getMessage("CANNOT_BE_LEFT_BLANK_MSG", lastNameLabel.getText()));
		}
		if("".equals(expiryDate))
		{
			throw new Exception(UIResources.resources.getMessage("INVALID_EXPIRY_DATE_MSG"));
		}

		return new RequestCreditCard(firstName, lastName, cardNumber, securityCode, cardType, expiryDate);
	}

	/**
	 * Returns the name of the selected payment method, found by the same index alignment, or an
	 * empty string when no methods were loaded.
	 */
	public final String getPaymentMethodId()
	{
		if (paymentItems != null && !paymentItems.isEmpty())
		{
			return paymentItems.get(paidByCombo.getSelectedIndex()).getName();
		}

		return "";
	}

	/**
	 * Reports whether the selected method is a card payment. With no methods it defaults to true,
	 * matching the card form being visible by default.
	 */
	public final boolean isCreditCardPayment()
	{
		if (paymentItems != null && !paymentItems.isEmpty())
		{
			return paymentItems.get(paidByCombo.getSelectedIndex()).isCreditCardPayment();
		}

		return true;
	}

	public final BillingAddress getBillingAddress() throws Exception
	{
		String street1 = streetLine1Field.getText().trim();
		String street2 = streetLine2Field.getText().trim();
		String city = cityField.getText().trim();
		NamePair state = null;
		if (stateField.isVisible())
		{
			String stateName = stateField.getText().trim();
			// The typed text fills both parts of the pair. Even an empty field gives a non-null
			// state, so the required-state check only takes effect when the combo is showing.
			state = new NamePair(stateName, stateName);
		}
		else if (stateCombo.isVisible())
		{
			Object obj = stateCombo.getSelectedItem();
			// The combo's placeholder is a DayRange, so leaving it selected keeps state null.
			if (obj instanceof NamePair)
			{
				state = (NamePair) obj;
			}
		}
		String postalCode = postalCodeField.getText().trim();
		NamePair country = null;
		Object obj = countryCombo.getSelectedItem();
		// The country placeholder is also a DayRange. While it is selected, country stays null and
		// the final check throws PLEASE_SELECT_A_COUNTRY_MSG.
		if(obj instanceof NamePair)
		{
			country = (NamePair) obj;
		}

		if ("".equals(street1))
		{
			throw new Exception(UIResources.resources.getMessage("CANNOT_BE_LEFT_BLANK_MSG", streetLine1Label.getText()));
		}
		if ("".equals(city))
		{
			throw new Exception(UIResources.resources.getMessage("CANNOT_BE_LEFT_BLANK_MSG", cityLabel.getText()));
		}
		if (!stateOptional && state == null)
		{
			throw new Exception(UIResources.resources.getMessage("PLEASE_SELECT_A_STATE_PROVINCE_OR_TERRITORY_MSG", stateLabel.getText()));
		}
		// postalOptional is false only when the selected country has a non-empty postal pattern,
		// so the code must be present and match that pattern.
		if (!postalOptional)
		{
			if ("".equals(postalCode))
			{
				throw new Exception(UIResources.resources.getMessage("CANNOT_BE_LEFT_BLANK_MSG", postalCodeLabel.getText()));
			}

			// Read again from the currently selected country rather than cached.
			String regex = getPostalCodePattern();
			boolean matched = false;
			if (postalCode != null && !"".equals(postalCode))
			{
		        Pattern pattern = Pattern.compile(regex);
		        Matcher matcher = pattern.matcher(postalCode);

		        // matches() needs the whole code to fit the pattern: with a format such as \d{5},
		        // 12345 passes while 1234 and 12345-6789 fail.
		        matched = matcher.matches();
			}

			if (!matched)
			{
				throw new Exception(UIResources.resources.getMessage("INVALID_POSTAL_OR_ZIP_CODE"));
			}
		}
		if(country == null)
		{
			throw new Exception(UIResources.resources.getMessage("PLEASE_SELECT_A_COUNTRY_MSG"));
		}

		return new BillingAddress(street1, street2, city, state, postalCode, country);
	}

	/**
	 * Looks up the postal code format of the country selected in countryCombo. It returns an empty
	 * string when no countries are loaded, when the placeholder (index 0) is selected, or when
	 * nothing is selected (index -1).
	 */
	private String getPostalCodePattern()
	{
		if (countries != null && !countries.isEmpty())
		{
			int idx = countryCombo.getSelectedIndex();
			if (idx <= 0)
			{
				return "";
			}

			ResponseCountry country = countries.get(idx - 1);		// idx 0 is a dummy record
			return country.getPostalCodeFormat();
		}

		return "";
	}

	/**
	 * Shows either the card-and-address form or the notice panel for the method selected in
	 * paidByCombo. Nothing changes when no methods are loaded.
	 */
	private void updatePaymentSections()
	{
		if (paymentItems != null && !paymentItems.isEmpty())
		{
			ResponsePaymentMethodItem paymentItem = paymentItems.get(paidByCombo.getSelectedIndex());

			if (paymentItem.isCreditCardPayment())
			{
				jCreditCardPaymentPanel.setVisible(true);
				jTTPanel.setVisible(false);
			}
			else
			{
				// For a non-card method, the first item's text goes to the notice label and the
				// second to the paragraph. Later items are ignored, and with fewer than two items
				// the cleared text stays blank. Each item is cast to ResponseItem.
				int idx = 0;

				ttNoticeLabel.setText("");
				ttNoticeParagraph.setText("");
				for (Object temp : paymentItem.getItems())
				{
					ResponseItem noticeItem = (ResponseItem)temp;
					if (idx == 0)
					{
						ttNoticeLabel.setText(noticeItem.getText());
					}
					else if (idx == 1)
					{
						ttNoticeParagraph.setText(noticeItem.getText());
					}
					idx++;
				}
				// Hiding the card form also hides the billing address, which sits inside
				// jCreditCardPaymentPanel.
				jCreditCardPaymentPanel.setVisible(false);
				jTTPanel.setVisible(true);
			}
		}
	}

	/**
	 * Brings the state control and the postal requirement in line with the country in
	 * countryCombo. A country whose hasState() is true gets a sorted combo of its states;
	 * otherwise a cleared free-text field is shown. The postal code becomes required when the
	 * country has a non-null, non-empty pattern.
	 */
	private void updateStateSection()
	{
		boolean isOptional = true;

		if (countries != null && !countries.isEmpty())
		{
			int idx = countryCombo.getSelectedIndex();
			if (idx <= 0)
			{
				// idx 0 is dummy
				isOptional = true;
			}
			else
			{
				ResponseCountry country = countries.get(idx - 1);		// idx 0 is a dummy record
				isOptional = !country.hasState();
			}
		}

		// Rebuilds when the optional flag changes, and also every time states are required. Moving
		// from one country with states to another, stateOptional is false, the second test holds,
		// and the combo is refilled. Between two countries without states both tests fail, and the
		// typed text is kept.
		if (stateOptional != isOptional || !stateOptional)
		{
			stateOptional = isOptional;
			updateLabel();

			if (isOptional)
			{
				// Text typed for a country without states is only cleared when switching from a
				// country that required a state.
				stateField.setText("");
				stateField.setVisible(true);
				stateCombo.setVisible(false);
			}
			else
			{
				// Only reached with isOptional false, which needs a real country at combo index 1
				// or above, so the minus-one lookup stays in range.
				ResponseCountry country = countries.get(countryCombo.getSelectedIndex() - 1);		// idx 0 is a dummy record
				Collection col = country.getStates();
				ArrayList itemList = new ArrayList();
				for (Object temp : col)
				{
					if (temp instanceof ResponseState)
					{
						ResponseState state = (ResponseState) temp;
						itemList.add(new NamePair(state.getState(), state.getState()));
					}
				}
				// States are sorted by NamePair's own ordering before the placeholder is put in
				// front.
				Collections.sort(itemList);
				Object nameList[] = itemList.toArray(new NamePair[itemList.size()]);
				stateCombo.setModel(new DefaultComboBoxModel(nameList));
				String defaultLabel = UIResources.resources.getMessage("PLEASE_SELECT");
				DayRange dr = new DayRange(-1, defaultLabel);
				stateCombo.insertItemAt(dr, 0);
				// Selecting the placeholder makes a required state start unchosen, so
				// getBillingAddress rejects the address until the user picks one.
				stateCombo.setSelectedIndex(0);

				stateField.setVisible(false);
				stateCombo.setVisible(true);
			}
		}

		// The postal requirement is worked out separately on every call, since a country can have
		// a postal pattern with or without states.
		isOptional = true;
		String pattern = getPostalCodePattern();
		if (pattern != null && !"".equals(pattern))
		{
			isOptional = false;
		}
		// The label is rebuilt only when the postal flag actually flips.
		if (postalOptional != isOptional)
		{
			postalOptional = isOptional;
			updateLabel();
		}
	}

	//region GUI Code
    private void initComponents() {
        // region GUI Initialization Code
        titleLabel = new JSectionTitleLabel();
        // Every control is created before any layout, so the nested blocks below can refer to each
        // other. The English texts set below are replaced by initLabels and updateLabel once
        // construction continues.
        scrollPane = new JIxdariaScrollPane();
        contentPanel = new JIxdariaScrollablePanel();
        fixedWidthPanel = new JFixedWidthPanel();
        jPaidByPanel = new JPanel();
        paidByLabel = new JIxdariaTextLabel();
        paidByCombo = new JIxdariaComboBox();
        jCreditCardPaymentPanel = new JPanel();
        jCreditCardPanel = new JPanel();
        cardInfoTitle = new JSubTitleLabel();
        jCreditCardInfoPanel = new JPanel();
        jCardTypePanel = new JPanel();
        cardTypeLabel = new JIxdariaTextLabel();
        cardTypeCombo = new JIconComboBox();
        jCardDetailPanel = new JPanel();
        cardNumberLabel = new JIxdariaTextLabel();
        cardNumberField = new JIxdariaTextField();
        securityCodeLabel = new JIxdariaTextLabel();
        securityCodeField = new JIxdariaTextField();
        firstNameLabel = new JIxdariaTextLabel();
        firstNameField = new JIxdariaTextField();
        lastNameLabel = new JIxdariaTextLabel();
        lastNameField = new JIxdariaTextField();
        jExpiryDatePanel = new JPanel();
        expiryDateLabel = new JIxdariaTextLabel();
        jExpiryDateCtrlPanel = new JPanel();
        expiryMonthCombo = new JIxdariaComboBox();
        expiryYearCombo = new JIxdariaComboBox();
        jBillingAddressPanel = new JPanel();
        billingAddressTitle = new JSubTitleLabel();
        jBillingAddressDetailPanel = new JPanel();
        streetLine1Label = new JIxdariaTextLabel();
        streetLine1Field = new JIxdariaTextField();
        streetLine2Label = new JIxdariaTextLabel();
        streetLine2Field = new JIxdariaTextField();
        cityLabel = new JIxdariaTextLabel();
        cityField = new JIxdariaTextField();
        stateLabel = new JIxdariaTextLabel();
        jStateValuePanel = new JPanel();
        stateField = new JIxdariaTextField();
        stateCombo = new JIxdariaComboBox();
        postalCodeLabel = new JIxdariaTextLabel();
        postalCodeField = new JIxdariaTextField();
        countryLabel = new JIxdariaTextLabel();
        countryCombo = new JIxdariaComboBox();
        jTTPanel = new JPanel();
        ttNoticeLabel = new JIxdariaTextLabel();
        ttNoticeParagraph = new JIxdariaTextParagraph();

        //======== this ========
        setOpaque(false);
        setLayout(new BorderLayout());

        //---- titleLabel ----
        titleLabel.setForeground(BUY_SECTION_COLOR);
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        titleLabel.setText("Payment Information");
        add(titleLabel, BorderLayout.NORTH);

        //======== scrollPane ========
        {
            // The top border leaves room under the title in the NORTH slot. Horizontal scrolling
            // is turned off, so content has to fit the width.
            scrollPane.setBorder(BorderFactory.createEmptyBorder(41, 0, 0, 0));
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

            //======== contentPanel ========
            {
                contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 50, 0));
                contentPanel.setLayout(new GridBagLayout());

                //======== fixedWidthPanel ========
                {
                    fixedWidthPanel.setLayout(new BorderLayout());

                    //======== jPaidByPanel ========
                    {
                        jPaidByPanel.setOpaque(false);
                        jPaidByPanel.setLayout(new GridBagLayout());
                        ((GridBagLayout)jPaidByPanel.getLayout()).columnWidths = new int[] {0};
                        ((GridBagLayout)jPaidByPanel.getLayout()).rowHeights = new int[] {0, 3, 0};

                        //---- paidByLabel ----
                        paidByLabel.setText("Paid by");
                        // Rows 0 and 2 hold the label and the combo; row 1, 3 pixels high, is a
                        // spacer. The panels below repeat this pattern.
                        jPaidByPanel.add(paidByLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                            GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                            new Insets(0, 0, 0, 0), 0, 0));

                        //---- paidByCombo ----
                        paidByCombo.addItemListener(e -> onPaidByChanged(e));
                        // The item listener added just above sends selection changes to
                        // onPaidByChanged, which switches the visible section.
                        jPaidByPanel.add(paidByCombo, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                            GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                            new Insets(0, 0, 0, 0), 0, 0));
                    }
                    fixedWidthPanel.add(jPaidByPanel, BorderLayout.NORTH);

                    //======== jCreditCardPaymentPanel ========
                    {
                        jCreditCardPaymentPanel.setOpaque(false);
                        jCreditCardPaymentPanel.setLayout(new BorderLayout());

                        //======== jCreditCardPanel ========
                        {
                            jCreditCardPanel.setBorder(BorderFactory.createEmptyBorder(17, 0, 0, 0));
                            jCreditCardPanel.setOpaque(false);
                            jCreditCardPanel.setLayout(new BorderLayout());

                            //---- cardInfoTitle ----
                            cardInfoTitle.setForeground(BUY_SECTION_COLOR);
                            cardInfoTitle.setText("Card Information");
                            jCreditCardPanel.add(cardInfoTitle, BorderLayout.NORTH);

                            //======== jCreditCardInfoPanel ========
                            {
                                jCreditCardInfoPanel.setBorder(BorderFactory.createEmptyBorder(13, 0, 0, 0));
                                jCreditCardInfoPanel.setOpaque(false);
                                jCreditCardInfoPanel.setLayout(new BorderLayout());

                                //======== jCardTypePanel ========
                                {
                                    jCardTypePanel.setOpaque(false);
                                    jCardTypePanel.setLayout(new GridBagLayout());
                                    ((GridBagLayout)jCardTypePanel.getLayout()).columnWidths = new int[] {0};
                                    ((GridBagLayout)jCardTypePanel.getLayout()).rowHeights = new int[] {0, 3, 0};

                                    //---- cardTypeLabel ----
                                    cardTypeLabel.setText("Card type");
                                    jCardTypePanel.add(cardTypeLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));

                                    //---- cardTypeCombo ----
                                    jCardTypePanel.add(cardTypeCombo, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
                                }
                                jCreditCardInfoPanel.add(jCardTypePanel, BorderLayout.NORTH);

                                //======== jCardDetailPanel ========
                                {
                                    jCardDetailPanel.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
                                    jCardDetailPanel.setOpaque(false);
                                    // Columns 0, 2 and 4 hold the fields, with 5-pixel spacer
                                    // columns 1 and 3. Rows 0, 2, 4 and 6 hold labels and fields,
                                    // with 3-pixel spacer rows between them.
                                    jCardDetailPanel.setLayout(new GridBagLayout());
                                    ((GridBagLayout)jCardDetailPanel.getLayout()).columnWidths = new int[] {0, 5, 0, 5, 0};
                                    ((GridBagLayout)jCardDetailPanel.getLayout()).rowHeights = new int[] {0, 3, 0, 3, 0, 3, 0};

                                    //---- cardNumberLabel ----
                                    cardNumberLabel.setText("Card number");
                                    // The card number spans columns 0 to 2, so it lines up above
                                    // the first and last name fields, with the security code
                                    // beside it in column 4.
                                    jCardDetailPanel.add(cardNumberLabel, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,
                                        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

                                    //---- cardNumberField ----
                                    jCardDetailPanel.add(cardNumberField, new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0,
                                        GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));

                                    //---- securityCodeLabel ----
                                    securityCodeLabel.setText("Security code");
                                    jCardDetailPanel.add(securityCodeLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

                                    //---- securityCodeField ----
                                    securityCodeField.setMaxLength(50);
                                    // Weight 1.0 on column 4 gives it the spare width, keeping the
                                    // other columns at their natural width.
                                    jCardDetailPanel.add(securityCodeField, new GridBagConstraints(4, 2, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));

                                    //---- firstNameLabel ----
                                    firstNameLabel.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
                                    firstNameLabel.setText("First name");
                                    jCardDetailPanel.add(firstNameLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

                                    //---- firstNameField ----
                                    firstNameField.setMaxLength(195);
                                    jCardDetailPanel.add(firstNameField, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));

                                    //---- lastNameLabel ----
                                    lastNameLabel.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
                                    lastNameLabel.setText("Last name");
                                    jCardDetailPanel.add(lastNameLabel, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

                                    //---- lastNameField ----
                                    lastNameField.setMaxLength(200);
                                    jCardDetailPanel.add(lastNameField, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
                                }
                                jCreditCardInfoPanel.add(jCardDetailPanel, BorderLayout.CENTER);

                                //======== jExpiryDatePanel ========
                                {
                                    jExpiryDatePanel.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
                                    jExpiryDatePanel.setOpaque(false);
                                    jExpiryDatePanel.setLayout(new BorderLayout());

                                    //---- expiryDateLabel ----
                                    expiryDateLabel.setText("Expiry date");
                                    jExpiryDatePanel.add(expiryDateLabel, BorderLayout.NORTH);

                                    //======== jExpiryDateCtrlPanel ========
                                    {
                                        jExpiryDateCtrlPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
                                        jExpiryDateCtrlPanel.setOpaque(false);
                                        jExpiryDateCtrlPanel.setLayout(new GridBagLayout());
                                        ((GridBagLayout)jExpiryDateCtrlPanel.getLayout()).columnWidths = new int[] {0, 5, 0};
                                        ((GridBagLayout)jExpiryDateCtrlPanel.getLayout()).rowHeights = new int[] {0};
                                        jExpiryDateCtrlPanel.add(expiryMonthCombo, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
                                        jExpiryDateCtrlPanel.add(expiryYearCombo, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
                                    }
                                    jExpiryDatePanel.add(jExpiryDateCtrlPanel, BorderLayout.CENTER);
                                }
                                jCreditCardInfoPanel.add(jExpiryDatePanel, BorderLayout.SOUTH);
                            }
                            jCreditCardPanel.add(jCreditCardInfoPanel, BorderLayout.CENTER);
                        }
                        jCreditCardPaymentPanel.add(jCreditCardPanel, BorderLayout.CENTER);

                        //======== jBillingAddressPanel ========
                        {
                            jBillingAddressPanel.setBorder(BorderFactory.createEmptyBorder(17, 0, 0, 0));
                            jBillingAddressPanel.setOpaque(false);
                            jBillingAddressPanel.setLayout(new BorderLayout());

                            //---- billingAddressTitle ----
                            billingAddressTitle.setForeground(BUY_SECTION_COLOR);
                            billingAddressTitle.setText("Billing Address");
                            jBillingAddressPanel.add(billingAddressTitle, BorderLayout.NORTH);

                            //======== jBillingAddressDetailPanel ========
                            {
                                jBillingAddressDetailPanel.setBorder(BorderFactory.createEmptyBorder(13, 0, 0, 0));
                                jBillingAddressDetailPanel.setOpaque(false);
                                jBillingAddressDetailPanel.setLayout(new GridBagLayout());
                                ((GridBagLayout)jBillingAddressDetailPanel.getLayout()).columnWidths = new int[] {0};
                                ((GridBagLayout)jBillingAddressDetailPanel.getLayout()).rowHeights = new int[] {0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0};

                                //---- streetLine1Label ----
                                streetLine1Label.setText("Street line 1");
                                // Labels and fields use the even grid rows 0 to 22, with 3-pixel
                                // spacer rows between them, matching the rowHeights array above.
                                jBillingAddressDetailPanel.add(streetLine1Label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 0, 0, 0), 0, 0));

                                //---- streetLine1Field ----
                                jBillingAddressDetailPanel.add(streetLine1Field, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                                    GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                                    new Insets(0, 0, 0, 0), 0, 0));

                                //---- streetLine2Label ----
                                streetLine2Label.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
                                streetLine2Label.setText("Street line 2");
                                jBillingAddressDetailPanel.add(streetLine2Label, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 0, 0, 0), 0, 0));

                                //---- streetLine2Field ----
                                jBillingAddressDetailPanel.add(streetLine2Field, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                                    new Insets(0, 0, 0, 0), 0, 0));

                                //---- cityLabel ----
                                cityLabel.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
                                cityLabel.setText("City");
                                jBillingAddressDetailPanel.add(cityLabel, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 0, 0, 0), 0, 0));

                                //---- cityField ----
                                jBillingAddressDetailPanel.add(cityField, new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                                    new Insets(0, 0, 0, 0), 0, 0));

                                //---- stateLabel ----
                                stateLabel.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
                                stateLabel.setText("State / Province");
                                jBillingAddressDetailPanel.add(stateLabel, new GridBagConstraints(0, 12, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 0, 0, 0), 0, 0));

                                //======== jStateValuePanel ========
                                {
                                    jStateValuePanel.setOpaque(false);
                                    jStateValuePanel.setLayout(new BorderLayout());
                                    // stateField and stateCombo share this panel.
                                    // updateStateSection keeps one visible and the other hidden,
                                    // and getBillingAddress reads whichever is shown.
                                    jStateValuePanel.add(stateField, BorderLayout.NORTH);

                                    //---- stateCombo ----
                                    stateCombo.setMinimumSize(new Dimension(400, 32));
                                    stateCombo.setPreferredSize(new Dimension(400, 32));
                                    jStateValuePanel.add(stateCombo, BorderLayout.CENTER);
                                }
                                jBillingAddressDetailPanel.add(jStateValuePanel, new GridBagConstraints(0, 14, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                                    new Insets(0, 0, 0, 0), 0, 0));

                                //---- postalCodeLabel ----
                                postalCodeLabel.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
                                postalCodeLabel.setText("Postal / Zip code");
                                jBillingAddressDetailPanel.add(postalCodeLabel, new GridBagConstraints(0, 16, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 0, 0, 0), 0, 0));

                                //---- postalCodeField ----
                                postalCodeField.setMaxLength(100);
                                jBillingAddressDetailPanel.add(postalCodeField, new GridBagConstraints(0, 18, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                                    new Insets(0, 0, 0, 0), 0, 0));

                                //---- countryLabel ----
                                countryLabel.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
                                countryLabel.setText("Country");
                                jBillingAddressDetailPanel.add(countryLabel, new GridBagConstraints(0, 20, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 0, 0, 0), 0, 0));

                                //---- countryCombo ----
                                countryCombo.setMinimumSize(new Dimension(400, 32));
                                countryCombo.setPreferredSize(new Dimension(400, 32));
                                // Selecting a country goes to onCountryChanged, which reruns
                                // updateStateSection.
                                countryCombo.addItemListener(e -> onCountryChanged(e));
                                jBillingAddressDetailPanel.add(countryCombo, new GridBagConstraints(0, 22, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                                    new Insets(0, 0, 0, 0), 0, 0));
                            }
                            jBillingAddressPanel.add(jBillingAddressDetailPanel, BorderLayout.CENTER);
                        }
                        jCreditCardPaymentPanel.add(jBillingAddressPanel, BorderLayout.SOUTH);
                    }
                    fixedWidthPanel.add(jCreditCardPaymentPanel, BorderLayout.CENTER);

                    //======== jTTPanel ========
                    {
                        // Notice panel for payment methods that are not card payments. Both of its
                        // texts are overwritten by updatePaymentSections when such a method is
                        // selected.
                        jTTPanel.setBorder(BorderFactory.createEmptyBorder(25, 0, 0, 0));
                        jTTPanel.setOpaque(false);
                        jTTPanel.setLayout(new BorderLayout());

                        //---- ttNoticeLabel ----
                        ttNoticeLabel.setText("The License Key will be useable in 2 working days after receiving your payment.");
                        jTTPanel.add(ttNoticeLabel, BorderLayout.NORTH);

                        //---- ttNoticeParagraph ----
                        ttNoticeParagraph.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
                        ttNoticeParagraph.setText("You are repsonsible for all bank and finance charges. Examplesoft shall receive no less than the invoice amount in Hong Kong Dollar (HK$) or US Dollar (US$) through this payment method");
                        jTTPanel.add(ttNoticeParagraph, BorderLayout.PAGE_END);
                    }
                    fixedWidthPanel.add(jTTPanel, BorderLayout.SOUTH);
                }
                // The fixed-width panel sits in grid row 1 and fills the scroll content in both
                // directions.
                contentPanel.add(fixedWidthPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            scrollPane.setViewportView(contentPanel);
        }
        add(scrollPane, BorderLayout.CENTER);
        // endregion
    }

	/**
	 * A selection change delivers a DESELECTED event for the old item and a SELECTED event for the
	 * new one. Reacting only to SELECTED updates the sections once per change.
	 */
	private void onPaidByChanged(ItemEvent e)
	{
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			updatePaymentSections();
		}
	}

	/**
	 * Uses the same SELECTED-only filter, so the state list is rebuilt once per country change.
	 */
	private void onCountryChanged(ItemEvent e)
	{
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			updateStateSection();
		}
	}

    // region Variables

	private void initLabels()
	{
		// Puts localized texts on the fixed labels. The state and postal labels are left to
		// updateLabel, because their optional suffix depends on the selected country.
		titleLabel.setText(UIResources.resources.getMessage("PAYMENT_INFOMATION"));
		paidByLabel.setText(UIResources.resources.getMessage("PAID_BY"));
		cardInfoTitle.setText(UIResources.resources.getMessage("CARD_INFORMATION"));
		cardTypeLabel.setText(UIResources.resources.getMessage("CARD_TYPE"));
		cardNumberLabel.setText(UIResources.resources.getMessage("CARD_NUMBER"));
		securityCodeLabel.setText(UIResources.resources.getMessage("SECURITY_CODE"));
		firstNameLabel.setText(UIResources.resources.getMessage("FIRST_NAME"));
		lastNameLabel.setText(UIResources.resources.getMessage("LAST_NAME"));
		expiryDateLabel.setText(UIResources.resources.getMessage("EXPIRY_DATE"));
		billingAddressTitle.setText(UIResources.resources.getMessage("TITLE_BILLING_ADDRESS"));
		streetLine1Label.setText(UIResources.resources.getMessage("STREET_LINE_1"));
		streetLine2Label.setText(UIResources.resources.getMessage("STREET_LINE_2") + " (" + UIResources.resources.getMessage("OPTIONAL") + ")");
		cityLabel.setText(UIResources.resources.getMessage("CITY"));
		countryLabel.setText(UIResources.resources.getMessage("COUNTRY"));

	}

	/**
	 * Control fields are assigned in initComponents and are null until it runs.
	 */
	private JSectionTitleLabel titleLabel;
	private JIxdariaScrollPane scrollPane;
	private JIxdariaScrollablePanel contentPanel;
	private JFixedWidthPanel fixedWidthPanel;
	private JPanel jPaidByPanel;
	private JIxdariaTextLabel paidByLabel;
	/**
	 * Its selected index is the key into paymentItems.
	 */
	private JIxdariaComboBox paidByCombo;
	/**
	 * Holds the card fields and the billing address, which are shown or hidden together.
	 */
	private JPanel jCreditCardPaymentPanel;
	private JPanel jCreditCardPanel;
	private JSubTitleLabel cardInfoTitle;
	private JPanel jCreditCardInfoPanel;
	private JPanel jCardTypePanel;
	private JIxdariaTextLabel cardTypeLabel;
	private JIconComboBox cardTypeCombo;
	private JPanel jCardDetailPanel;
	private JIxdariaTextLabel cardNumberLabel;
	private JIxdariaTextField cardNumberField;
	private JIxdariaTextLabel securityCodeLabel;
	private JIxdariaTextField securityCodeField;
	private JIxdariaTextLabel firstNameLabel;
	private JIxdariaTextField firstNameField;
	private JIxdariaTextLabel lastNameLabel;
	private JIxdariaTextField lastNameField;
	private JPanel jExpiryDatePanel;
	private JIxdariaTextLabel expiryDateLabel;
	private JPanel jExpiryDateCtrlPanel;
	private JIxdariaComboBox expiryMonthCombo;
	private JIxdariaComboBox expiryYearCombo;
	private JPanel jBillingAddressPanel;
	private JSubTitleLabel billingAddressTitle;
	private JPanel jBillingAddressDetailPanel;
	private JIxdariaTextLabel streetLine1Label;
	private JIxdariaTextField streetLine1Field;
	private JIxdariaTextLabel streetLine2Label;
	private JIxdariaTextField streetLine2Field;
	private JIxdariaTextLabel cityLabel;
	private JIxdariaTextField cityField;
	private JIxdariaTextLabel stateLabel;
	private JPanel jStateValuePanel;
	/**
	 * Shown for countries without a state list; its text is taken as the state.
	 */
	private JIxdariaTextField stateField;
	/**
	 * Shown for countries with states; its first entry is a placeholder.
	 */
	private JIxdariaComboBox stateCombo;
	private JIxdariaTextLabel postalCodeLabel;
	private JIxdariaTextField postalCodeField;
	private JIxdariaTextLabel countryLabel;
	/**
	 * Index 0 is the placeholder; index i maps to countries.get(i - 1).
	 */
	private JIxdariaComboBox countryCombo;
	private JPanel jTTPanel;
	private JIxdariaTextLabel ttNoticeLabel;
	private JIxdariaTextParagraph ttNoticeParagraph;
	// endregion
    // endregion

}
