package com.ixdaria.AlreRo.ui.buy;

import com.ixdaria.AlreRo.uicomponent.ErrorReporter;
import com.ixdaria.AlreRo.uicomponent.JBoldTextLabel;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.shop.bean.RequestCreditCard;
import com.ixdaria.afc.shop.bean.ResponseClientContact;
import com.ixdaria.afc.shop.bean.ResponseItem;
import com.ixdaria.afc.shop.bean.ResponseOffer;
import com.ixdaria.afc.shop.bean.ResponseTermsConditions;
import com.ixdaria.afc.uicomponent.IxdariaTheme;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLink;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.alrero.backup.BuyManager;
import com.alrero.backup.OfferListItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * Holds one PurchaseOrder for its whole life, so showing a different order means building a new
 * panel; isDifferentOption lets a caller decide when that is needed.
 */
public class JBuyInappReviewPanel extends JPanel implements UIConstants, IxdariaTheme
{
	/** field(s) */
	private ErrorReporter context;
	/**
	 * Reused on every loadData call: it is cleared first, so repeated loads replace the list
	 * instead of adding to it.
	 */
	private ArrayList<OfferListItem> offerItems = new ArrayList<OfferListItem>();
	/**
	 * Stays null until the first click on the terms link, then is cached here and reused for every
	 * later click.
	 */
	private JBuyInappTermsAndConditionsPanel termsPanel;
	
	private BuyManager buyManager;
	/**
	 * Source of every value loadData shows and of the discounted and submitted flags that control
	 * what is visible.
	 */
	private PurchaseOrder buyOption;
	
	/**
	 * Placed in the last payment column with horizontal weight, so it takes up spare width and
	 * keeps the label and value columns packed to the left.
	 */
	private Box.Filler filler1;
	private JIxdariaTextLabel acceptLabel;
	private JIxdariaCheckBox acceptCheckBox;
	private JPanel jAcceptTermsPanel;
	private JFixedWidthPanel bottomInnerPanel;
	private JBoldTextLabel addressLabel;
	private JIxdariaTextParagraph addressValue;
	private JIxdariaScrollablePanel scrollableContent;
	private JIxdariaScrollPane scrollPane;
	private JBoldTextLabel billingAddressLabel;
	private JIxdariaTextLabel billingAddressValue;
	private JPanel jBottomPanel;
	private JBoldTextLabel cardNumberLabel;
	private JIxdariaTextLabel cardNumberValue;
	private JBoldTextLabel cardTypeLabel;
	private JIxdariaTextLabel cardTypeValue;
	private JPanel jCenterPanel;
	private JBoldTextLabel companyNameLabel;
	private JIxdariaTextLabel companyNameValue;
	private JPanel jContactInfoContentPanel;
	private JPanel jContactInfoPanel;
	private JSubTitleLabel contactInfoTitle;
	private JBoldTextLabel contactPersonLabel;
	private JIxdariaTextLabel contactPersonValue;
	private JFixedWidthPanel itemsPanel;
	private JPanel jDetailPanel;
	private JBoldTextLabel emailLabel;
	private JIxdariaTextLabel emailValue;
	private JBoldTextLabel expiryDateLabel;
	private JIxdariaTextLabel expiryDateValue;
	private JSubTitleLabel itemsTitle;
	private JBoldTextLabel firstNameLabel;
	private JIxdariaTextLabel firstNameValue;
	private JBoldTextLabel lastNameLabel;
	private JIxdariaTextLabel lastNameValue;
	private JIxdariaTextParagraph licenseNoteParagraph;
	private JBoldTextLabel paidByLabel;
	private JIxdariaTextLabel paidByValue;
	private JPanel jPaymentInfoPanel;
	private JPanel jPaymentMethodContentPanel;
	private JSubTitleLabel paymentMethodTitle;
	private JPanel jPaymentMethodPanel;
	private JPanel jPlaceOrderPanel;
	private JSectionTitleLabel orderSummaryLabel;
	private JIxdariaTextLabel acceptSpacerLabel;
	private JBuyInappSelectModuleList moduleList;
	private JBoldTextLabel securityCodeLabel;
	private JIxdariaTextLabel securityCodeValue;
	private JPanel jSummyPanel;
	private JIxdariaTextLink termsLink;
	private JSubTitleLabel totalLabel;
	private JSubTitleLabel totalValue;
	private JPanel jTotalPricePanel;
	private JBoldTextLabel vatNumberLabel;
	private JIxdariaTextLabel vatNumberValue;
	
	/**
	 * Constructor to setup the GUI components and event handlers
	 */
	public JBuyInappReviewPanel(ErrorReporter context, BuyManager buyManager, PurchaseOrder buyOption)
	{
		// The context is stored before the null checks because it is not required; only the
		// manager and the option are checked.
		this.context = context;
		
		this.buyManager = buyManager;
		// Fails at construction, so no instance exists whose later calls would hit a null manager.
		if (buyManager == null)
		{
			throw new RuntimeException("[JBuyInappReviewPanel] Buy Manager cannot be null.");
		}
		
		this.buyOption = buyOption;
		// The option is dereferenced by loadData, showItemDescriptions, isDifferentOption and the
		// terms fetch, so a null is rejected here.
		if (buyOption == null)
		{
			throw new RuntimeException("[JBuyInappReviewPanel] Buy Option cannot be null.");
		}
		
		// A failure while building components is printed and then ignored, so the panel is still
		// returned, possibly with some fields left null that later calls will use.
		try
		{
			initComoponents();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Load data to the fields
	 */
	public final void loadData()
	{
		// Clears the list before rebuilding it from the current offers, so a reload does not keep
		// stale items.
		offerItems.clear();
		
		ArrayList<ResponseOffer> offers = buyOption.getOffers();
		// When there are no offers, the module list is not updated and keeps whatever it showed
		// before.
		if (offers != null && !offers.isEmpty())
		{
			for (ResponseOffer offer : offers)
			{
				// Null entries in the offer list are skipped rather than wrapped.
				if (offer != null)
				{
					offerItems.add(new OfferListItem(offer));
				}
			}
			
			// Sorts by the natural order that OfferListItem defines, so the displayed order does
			// not depend on the order the offers arrive in.
			Collections.sort(offerItems);
			
			// Passes the order's identity together with the sorted items, so the list receives the
			// items and that identity in one call.
			moduleList.setItems(offerItems, buyOption.getIdentity(), true);
			
			// Scrolls back to the top so a reload does not leave the view partway down a previous,
			// longer list.
			scrollPane.scrollToTop();
		}

		// Total price text
		String countryCode = buyOption.getCountryCode();
		// Replaces the "HK$0" placeholder set in initComoponents with the order's country code.
		totalValue.setText(countryCode);

		// Contact Information
		ResponseClientContact clientContact = buyOption.getClientContact();
		// Without a contact, all four fields become empty strings, which clears the placeholder
		// texts.
		final String name       = (clientContact != null ? clientContact.getContactName()       : "");
		final String email      = (clientContact != null ? clientContact.getEmail()      : "");
		final String company    = (clientContact != null ? clientContact.getCompanyName(): "");
		final String address    = (clientContact != null ? clientContact.getAddress()    : "");
		
		contactPersonValue.setText(name);
		emailValue.setText(email);
		companyNameValue.setText(company);
		addressValue.setText(address);
		// Only the company label is hidden when the company is empty; the value label keeps its
		// empty text.
		companyNameLabel.setVisible(!"".equals(company));

		// The VAT row shows the order's promo code; a null code is not equal to "", so the label
		// stays visible in that case.
		final String vatNumber = buyOption.getPromoCode();
		vatNumberValue.setText(vatNumber);
		vatNumberLabel.setVisible(!"".equals(vatNumber));
		
		// Payment Method
		if (buyOption.isDiscounted())
		{
			// A discounted order hides the whole payment section, including the paid-by row and
			// all card rows.
			jPaymentMethodPanel.setVisible(false);
		}
		else
		{
			// Show payment method info
			jPaymentMethodPanel.setVisible(true);
			
			// The paid-by row shows the order's referral code and is visible whenever the order is
			// not discounted, even when the card rows are hidden.
			String paidBy = buyOption.getReferralCode();
			paidByValue.setText(paidBy);

			RequestCreditCard card = buyOption.getCreditCard();
			// Card rows are filled and shown only once the order is submitted and actually carries
			// a card; in every other case they are hidden and keep their old text.
			if (buyOption.isSubmitted() && card != null)
			{
				final String cardType = card.getCardType();
				final String cardNo = card.getCardNumber();
				final String securityCode = card.getSecurityCode();
				final String firstName = card.getCardFirstName();
				final String lastName = card.getCardLastName();
				final String billingAddressString = buyOption.getBillingAddressText();
				String expiryDate = card.getExpirationDate();
				// Splits after the first two characters, so "0427" becomes "04/27"; the date must
				// have at least two characters, or substring throws.
				expiryDate = expiryDate.substring(0, 2) + "/" + expiryDate.substring(2);// insert '/' after the month

				cardTypeValue.setText(cardType);
				cardNumberValue.setText(cardNo);
				securityCodeValue.setText(securityCode);
				firstNameValue.setText(firstName);
				lastNameValue.setText(lastName);
				
				billingAddressValue.setText(billingAddressString);
				expiryDateValue.setText(expiryDate);
				
				// Visibility is switched through one helper so that the fourteen card labels and
				// values always change together.
				this.setCardFieldsVisible(true);
			}
			else
			{
				this.setCardFieldsVisible(false);
			}
		}
		
	}
	
	/**
	 * Initialize the GUI components
	 */
	private void initComoponents()
	{
		// Every component is created before any of them is configured, because later steps nest
		// components into containers created further down.
		orderSummaryLabel = new JSectionTitleLabel();
		jPlaceOrderPanel = new JPanel();
		jCenterPanel = new JPanel();
		scrollPane = new JIxdariaScrollPane();
		scrollableContent = new JIxdariaScrollablePanel();
		itemsPanel = new JFixedWidthPanel();
		itemsTitle = new JSubTitleLabel();
		moduleList = new JBuyInappSelectModuleList(context);
		jDetailPanel = new JPanel();
		jSummyPanel = new JPanel();
		jTotalPricePanel = new JPanel();
		totalLabel = new JSubTitleLabel();
		totalValue = new JSubTitleLabel();
		jPaymentInfoPanel = new JPanel();
		jContactInfoPanel = new JPanel();
		contactInfoTitle = new JSubTitleLabel();
		jContactInfoContentPanel = new JPanel();
		contactPersonLabel = new JBoldTextLabel();
		contactPersonValue = new JIxdariaTextLabel();
		emailLabel = new JBoldTextLabel();
		emailValue = new JIxdariaTextLabel();
		companyNameLabel = new JBoldTextLabel();
		companyNameValue = new JIxdariaTextLabel();
		addressLabel = new JBoldTextLabel();
		addressValue = new JIxdariaTextParagraph();
		vatNumberLabel = new JBoldTextLabel();
		vatNumberValue = new JIxdariaTextLabel();
		jPaymentMethodPanel = new JPanel();
		paymentMethodTitle = new JSubTitleLabel();
		jPaymentMethodContentPanel = new JPanel();
		paidByLabel = new JBoldTextLabel();
		paidByValue = new JIxdariaTextLabel();
		cardTypeLabel = new JBoldTextLabel();
		cardTypeValue = new JIxdariaTextLabel();
		cardNumberLabel = new JBoldTextLabel();
		cardNumberValue = new JIxdariaTextLabel();
		securityCodeLabel = new JBoldTextLabel();
		securityCodeValue = new JIxdariaTextLabel();
		firstNameLabel = new JBoldTextLabel();
		firstNameValue = new JIxdariaTextLabel();
		lastNameLabel = new JBoldTextLabel();
		lastNameValue = new JIxdariaTextLabel();
		expiryDateLabel = new JBoldTextLabel();
		expiryDateValue = new JIxdariaTextLabel();
		billingAddressLabel = new JBoldTextLabel();
		billingAddressValue = new JIxdariaTextLabel();
		// Minimum and preferred size are zero and maximum width is 32767, so the filler can grow
		// horizontally without adding height.
		filler1 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
		jBottomPanel = new JPanel();
		bottomInnerPanel = new JFixedWidthPanel();
		licenseNoteParagraph = new JIxdariaTextParagraph();
		jAcceptTermsPanel = new JPanel();
		acceptCheckBox = new JIxdariaCheckBox();
		acceptLabel = new JIxdariaTextLabel();
		// An anonymous subclass overrides the link's click hook and passes this outer panel to the
		// static terms method, which reads its manager, option and cached terms panel.
		termsLink = new JIxdariaTextLink()
			{
				@Override
				protected final void mouseClicked(MouseEvent e)
				{
					JBuyInappReviewPanel.showTermsAndConditions(JBuyInappReviewPanel.this);
				}
			};
		acceptSpacerLabel = new JIxdariaTextLabel();
		
		setOpaque(false);
		setLayout(new BorderLayout());
		
		orderSummaryLabel.setForeground(BUY_SECTION_COLOR);
		orderSummaryLabel.setHorizontalAlignment(SwingConstants.CENTER);
		orderSummaryLabel.setText("Order Summary");
		add(orderSummaryLabel, BorderLayout.NORTH);
		
		jPlaceOrderPanel.setOpaque(false);
		jPlaceOrderPanel.setLayout(new BorderLayout());
		
		jCenterPanel.setOpaque(false);
		jCenterPanel.setLayout(new BorderLayout());
		
		// The 41-pixel top border leaves space between the title and the scrolled content.
		scrollPane.setBorder(BorderFactory.createEmptyBorder(41, 0, 0, 0));
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		scrollableContent.setLayout(new GridBagLayout());
		
		itemsPanel.setLayout(new BorderLayout());
		
		itemsTitle.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
		itemsTitle.setForeground(BUY_SECTION_COLOR);
		itemsTitle.setText("Items");
		itemsPanel.add(itemsTitle, BorderLayout.NORTH);
		itemsPanel.add(moduleList, BorderLayout.CENTER);
		
		jDetailPanel.setOpaque(false);
		jDetailPanel.setLayout(new BorderLayout());
		
		// The -1 top border and the -5 vertical gap pull the summary rows slightly closer together
		// than the default layout would place them.
		jSummyPanel.setBorder(BorderFactory.createEmptyBorder(-1, 0, 0, 0));
		jSummyPanel.setOpaque(false);
		jSummyPanel.setLayout(new BorderLayout(0, -5));
		
		jTotalPricePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 11, 0));
		jTotalPricePanel.setOpaque(false);
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Columns 1 and 3 are fixed 5-pixel gaps, so the label at gridx 0 and the value at gridx 2
		// are 5 pixels apart.
		gridBagLayout.columnWidths = new int[] {0, 5, 0, 5, 0};
		// Row 1 is a 2-pixel spacer.
		gridBagLayout.rowHeights = new int[] {0, 2, 0};
		jTotalPricePanel.setLayout(gridBagLayout);
		
		totalLabel.setText("Total :");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		// With weightx 1, the label column takes up spare width, and the LINE_END anchor pushes
		// both total label and value to the right edge.
		gridBagConstraints.weightx = 1.0;
		jTotalPricePanel.add(totalLabel, gridBagConstraints);
		
		// Placeholder text only; loadData overwrites it with the order's country code.
		totalValue.setText("HK$0");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		jTotalPricePanel.add(totalValue, gridBagConstraints);
		
		jSummyPanel.add(jTotalPricePanel, BorderLayout.CENTER);
		
		jDetailPanel.add(jSummyPanel, BorderLayout.NORTH);
		
		jPaymentInfoPanel.setOpaque(false);
		jPaymentInfoPanel.setLayout(new BorderLayout());
		
		jContactInfoPanel.setOpaque(false);
		jContactInfoPanel.setLayout(new BorderLayout());
		
		contactInfoTitle.setForeground(BUY_SECTION_COLOR);
		contactInfoTitle.setText("Contact Information");
		jContactInfoPanel.add(contactInfoTitle, BorderLayout.PAGE_START);
		
		jContactInfoContentPanel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
		jContactInfoContentPanel.setOpaque(false);
		gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {0, 10, 0};
		// Odd rows are 5-pixel spacers, so the five contact rows go in even rows 0, 2, 4, 6 and 8;
		// column 1 is a 10-pixel gap between labels and values.
		gridBagLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0};
		jContactInfoContentPanel.setLayout(gridBagLayout);
		
		contactPersonLabel.setText("Contact person");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jContactInfoContentPanel.add(contactPersonLabel, gridBagConstraints);
		
		// The "... Value" texts are placeholders that loadData replaces with the order's contact
		// data.
		contactPersonValue.setText("Contact person Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jContactInfoContentPanel.add(contactPersonValue, gridBagConstraints);
		
		emailLabel.setText("Email");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jContactInfoContentPanel.add(emailLabel, gridBagConstraints);
		
		emailValue.setText("Email Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jContactInfoContentPanel.add(emailValue, gridBagConstraints);
		
		companyNameLabel.setText("Company name");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jContactInfoContentPanel.add(companyNameLabel, gridBagConstraints);
		
		companyNameValue.setText("Company name Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jContactInfoContentPanel.add(companyNameValue, gridBagConstraints);
		
		addressLabel.setText("Address");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		// FIRST_LINE_START keeps the address label at the top of its cell when the paragraph
		// beside it wraps onto several lines.
		gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
		jContactInfoContentPanel.add(addressLabel, gridBagConstraints);
		
		addressValue.setText("Address Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		// The address value is the only contact cell with horizontal weight, so it takes up spare
		// width and gives the paragraph room to wrap.
		gridBagConstraints.weightx = 1.0;
		jContactInfoContentPanel.add(addressValue, gridBagConstraints);
		
		vatNumberLabel.setText("VAT number");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jContactInfoContentPanel.add(vatNumberLabel, gridBagConstraints);
		
		vatNumberValue.setText("VAT number Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jContactInfoContentPanel.add(vatNumberValue, gridBagConstraints);
		
		jContactInfoPanel.add(jContactInfoContentPanel, BorderLayout.CENTER);
		
		jPaymentInfoPanel.add(jContactInfoPanel, BorderLayout.PAGE_START);
		
		jPaymentMethodPanel.setBorder(BorderFactory.createEmptyBorder(16, 0, 0, 0));
		jPaymentMethodPanel.setOpaque(false);
		jPaymentMethodPanel.setLayout(new BorderLayout());
		
		paymentMethodTitle.setForeground(BUY_SECTION_COLOR);
		paymentMethodTitle.setText("Payment Method");
		jPaymentMethodPanel.add(paymentMethodTitle, BorderLayout.NORTH);
		
		jPaymentMethodContentPanel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
		jPaymentMethodContentPanel.setOpaque(false);
		gridBagLayout = new GridBagLayout();
		// Seven columns: labels at gridx 0, values at 2, and a second label/value pair at 4 and 6,
		// with 10-pixel gaps in the odd columns.
		gridBagLayout.columnWidths = new int[] {0, 10, 0, 10, 0, 10, 0};
		// Thirteen rows: items in even rows 0 to 12, with 5-pixel spacers between them; row 10
		// holds the billing address and row 12 holds the expiry date.
		gridBagLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0};
		jPaymentMethodContentPanel.setLayout(gridBagLayout);
		
		paidByLabel.setText("Paid by");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jPaymentMethodContentPanel.add(paidByLabel, gridBagConstraints);
		
		paidByValue.setText("Paid by Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jPaymentMethodContentPanel.add(paidByValue, gridBagConstraints);
		
		cardTypeLabel.setText("Card type");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jPaymentMethodContentPanel.add(cardTypeLabel, gridBagConstraints);
		
		cardTypeValue.setText("Card type Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jPaymentMethodContentPanel.add(cardTypeValue, gridBagConstraints);
		
		cardNumberLabel.setText("Card number");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jPaymentMethodContentPanel.add(cardNumberLabel, gridBagConstraints);
		
		cardNumberValue.setText("Card number Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jPaymentMethodContentPanel.add(cardNumberValue, gridBagConstraints);
		
		securityCodeLabel.setText("Security Code");
		gridBagConstraints = new GridBagConstraints();
		// Security code shares row 4 with the card number, using the second label/value column
		// pair.
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jPaymentMethodContentPanel.add(securityCodeLabel, gridBagConstraints);
		
		securityCodeValue.setText("Security Code Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 6;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		jPaymentMethodContentPanel.add(securityCodeValue, gridBagConstraints);
		
		firstNameLabel.setText("First name");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jPaymentMethodContentPanel.add(firstNameLabel, gridBagConstraints);
		
		firstNameValue.setText("First name Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jPaymentMethodContentPanel.add(firstNameValue, gridBagConstraints);
		
		lastNameLabel.setText("Last name");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jPaymentMethodContentPanel.add(lastNameLabel, gridBagConstraints);
		
		lastNameValue.setText("Last name Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jPaymentMethodContentPanel.add(lastNameValue, gridBagConstraints);
		
		expiryDateLabel.setText("Expiry date");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		// Expiry date is added here but placed in row 12, so it appears below the billing address
		// in row 10.
		gridBagConstraints.gridy = 12;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jPaymentMethodContentPanel.add(expiryDateLabel, gridBagConstraints);
		
		expiryDateValue.setText("Expiry date Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 12;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jPaymentMethodContentPanel.add(expiryDateValue, gridBagConstraints);
		
		billingAddressLabel.setText("Billing address");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jPaymentMethodContentPanel.add(billingAddressLabel, gridBagConstraints);
		
		billingAddressValue.setText("Billing address Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 10;
		// Spans five columns, from gridx 2 through 6, so a long billing address can use the whole
		// width of the payment section.
		gridBagConstraints.gridwidth = 5;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jPaymentMethodContentPanel.add(billingAddressValue, gridBagConstraints);
		
		// The filler goes in row 0, column 6, which no other row 0 component uses, so it only
		// widens the last column.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 6;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		jPaymentMethodContentPanel.add(filler1, gridBagConstraints);
		
		jPaymentMethodPanel.add(jPaymentMethodContentPanel, BorderLayout.CENTER);
		
		jPaymentInfoPanel.add(jPaymentMethodPanel, BorderLayout.CENTER);
		
		jDetailPanel.add(jPaymentInfoPanel, BorderLayout.CENTER);
		
		itemsPanel.add(jDetailPanel, BorderLayout.SOUTH);
		
		// Vertical fill only: the items panel keeps its own width and, with weightx 1 and the
		// default center anchor, is centered in any extra width.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		scrollableContent.add(itemsPanel, gridBagConstraints);
		
		// The scrollable panel becomes the viewport view, so item list, total, contact and payment
		// sections all scroll together while the bottom panel stays fixed.
		scrollPane.setViewportView(scrollableContent);
		
		jCenterPanel.add(scrollPane, BorderLayout.CENTER);
		
		jPlaceOrderPanel.add(jCenterPanel, BorderLayout.CENTER);
		
		jBottomPanel.setOpaque(false);
		jBottomPanel.setLayout(new GridBagLayout());
		
		bottomInnerPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
		bottomInnerPanel.setLayout(new BorderLayout());
		
		licenseNoteParagraph.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
		// Placeholder note; showItemDescriptions replaces this text or hides the paragraph.
		licenseNoteParagraph.setText("The License Key will be useable in 2 working days after your payment is cleared.\n\nYou are responsible for all bank and finance charges. Example Vendor Inc. shall receive no less than the invoice amount in Hong Kong Dollar (HK$) through this payment method. The Reference Currency is for indicative purpose only.");
		licenseNoteParagraph.setAlignment(3);
		bottomInnerPanel.add(licenseNoteParagraph, BorderLayout.CENTER);
		
		jAcceptTermsPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 19, 0));
		jAcceptTermsPanel.setOpaque(false);
		gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {0, 5, 0, 5, 0, 5, 0};
		gridBagLayout.rowHeights = new int[] {0};
		jAcceptTermsPanel.setLayout(gridBagLayout);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jAcceptTermsPanel.add(acceptCheckBox, gridBagConstraints);
		
		acceptLabel.setText("I accept the");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jAcceptTermsPanel.add(acceptLabel, gridBagConstraints);
		
		termsLink.setForeground(BUY_SECTION_COLOR);
		termsLink.setText2("terms and conditions of the purchase agreements.");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		jAcceptTermsPanel.add(termsLink, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 6;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		// The spacer label takes up all spare width, so the checkbox, label and link stay packed
		// to the left.
		gridBagConstraints.weightx = 1.0;
		jAcceptTermsPanel.add(acceptSpacerLabel, gridBagConstraints);
		
		bottomInnerPanel.add(jAcceptTermsPanel, BorderLayout.SOUTH);
		
		// Uses the same constraints as the scroll content, so the bottom panel is centered the
		// same way as the items panel above it.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		jBottomPanel.add(bottomInnerPanel, gridBagConstraints);
		
		jPlaceOrderPanel.add(jBottomPanel, BorderLayout.SOUTH);
		
		add(jPlaceOrderPanel, BorderLayout.CENTER);
		
		// *************************************************************************************
		// Localized texts
		// *************************************************************************************
		scrollPane.getViewport().setBackground(Color.WHITE);
		// The localized texts overwrite the English literals set above, so those literals only
		// matter if these calls are removed.
		orderSummaryLabel.setText(UIResources.resources.getMessage("ORDER_SUMMARY"));
		itemsTitle.setText(UIResources.resources.getMessage("ITEMS"));
		totalLabel.setText(UIResources.resources.getMessage("TOTAL") + " :");
		contactInfoTitle.setText(UIResources.resources.getMessage("CONTACT_INFORMATION"));
		contactPersonLabel.setText(UIResources.resources.getMessage("CONTACT_PERSON"));
		emailLabel.setText(UIResources.resources.getMessage("TITLE_EMAIL"));
		companyNameLabel.setText(UIResources.resources.getMessage("COMPANY_NAME"));
		addressLabel.setText(UIResources.resources.getMessage("ADDRESS"));
		vatNumberLabel.setText(UIResources.resources.getMessage("VAT_NUMBER"));
		paymentMethodTitle.setText(UIResources.resources.getMessage("PAYMENT_METHOD"));
		paidByLabel.setText(UIResources.resources.getMessage("PAID_BY"));
		cardTypeLabel.setText(UIResources.resources.getMessage("CARD_TYPE"));
		cardNumberLabel.setText(UIResources.resources.getMessage("CARD_NUMBER"));
		securityCodeLabel.setText(UIResources.resources.getMessage("SECURITY_CODE"));
		firstNameLabel.setText(UIResources.resources.getMessage("FIRST_NAME"));
		lastNameLabel.setText(UIResources.resources.getMessage("LAST_NAME"));
		billingAddressLabel.setText(UIResources.resources.getMessage("BILLING_ADDRESS"));
		expiryDateLabel.setText(UIResources.resources.getMessage("EXPIRY_DATE"));

		acceptLabel.setText(UIResources.resources.getMessage("I_ACCEPT_THE"));
		termsLink.setText2(UIResources.resources.getMessage("TERMS_AND_CONDITIONS_MSG"));
		
		// Called last, after the module list has been added to its container.
		moduleList.initialize();
		
		// Pad the bottom panel by the vertical scroll bar's width while the scroll bar is shown
		scrollPane.getViewport().addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				// While the vertical scroll bar is shown, it takes width from the scrolled
				// content, so the bottom panel gets a right border of the same width to keep its
				// centered column lined up with the content above.
				if (scrollPane.getVerticalScrollBar().isVisible())
				{
					int scrollBarWidth = scrollPane.getVerticalScrollBar().getWidth();
					jBottomPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, scrollBarWidth));
				}
				else
				{
					// When the scroll bar is hidden, the padding is removed only if the scroll
					// pane has a visible area; a zero-size resize event leaves the last border in
					// place.
					Rectangle visibleRect = scrollPane.getVisibleRect();
					
					// Skip while the scroll pane has no visible area
					if (visibleRect.width != 0 && visibleRect.height != 0)
						jBottomPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
				}
				
				// Runs after every resize, whichever branch was taken, so the panel is refreshed
				// with the new border.
				updateUI();
			}
		});		
	}
	
	/**
	 * Show the descriptions of the given items
	 * @param data the items to describe
	 */
	public final void showItemDescriptions(Collection data)
	{
		// Stays empty unless the order is neither discounted nor submitted, so in those states the
		// note paragraph ends up hidden.
		String descriptions = "";
		
		if (!buyOption.isDiscounted() && !buyOption.isSubmitted())
		{
			if (data != null && !data.isEmpty())
			{
				Iterator iterator = data.iterator();
				while (iterator.hasNext())
				{
					Object object = iterator.next();
					// Elements that are not ResponseItem instances are skipped without error.
					if (object instanceof ResponseItem)
					{
						ResponseItem item = (ResponseItem)object;
						
						// Texts are joined with one blank line between them, so items "A" and "B"
						// give "A\n\nB"; while the text so far is still empty, no separator is
						// added.
						descriptions += (descriptions.length() <= 0 ? 
								item.getText() :
								("\n\n" + item.getText()));
					}
				}
			}
		}

		licenseNoteParagraph.setText(descriptions);
		// The paragraph is hidden whenever the text is empty, which also happens for a null or
		// empty collection.
		licenseNoteParagraph.setVisible(!"".equals(descriptions));
	}

	// Set card related components visibility to given value.
	private void setCardFieldsVisible(boolean visible)
	{
		// Hides or shows each label together with its value, so a row never shows a label without
		// its value.
		cardTypeLabel.setVisible(visible);
		cardTypeValue.setVisible(visible);
		cardNumberLabel.setVisible(visible);
		cardNumberValue.setVisible(visible);
		securityCodeLabel.setVisible(visible);
		securityCodeValue.setVisible(visible);
		firstNameLabel.setVisible(visible);
		firstNameValue.setVisible(visible);
		lastNameLabel.setVisible(visible);
		lastNameValue.setVisible(visible);
		billingAddressLabel.setVisible(visible);
		billingAddressValue.setVisible(visible);
		expiryDateLabel.setVisible(visible);
		expiryDateValue.setVisible(visible);
	}

	/**
	 * Check if terms and conditions have been accepted
	 * @return true if accepted, false otherwise
	 */
	final public boolean isTermsAccepted()
	{
		// Reads the checkbox live each time; nothing else in this class sets or clears it.
		return acceptCheckBox.isSelected();
	}
	
	/**
	 * Check if the given option differs from the current one
	 * @return true if it is different, false otherwise
	 */
	final public boolean isDifferentOption(PurchaseOrder anotherOption)
	{
		// Uses PurchaseOrder.equals; by the equals contract, a null argument compares as unequal,
		// so null gives true.
		if (!this.buyOption.equals(anotherOption))
		{
			return true;
		}
		return false;
	}

	/**
	 * Show the Terms and Conditions retrieved from the server
	 */
	static void showTermsAndConditions(JBuyInappReviewPanel caller)
	{
		try
		{
			// The fetch runs only when no terms panel exists yet; after that, clicks reuse the
			// cached panel without contacting the manager again.
			if (caller.termsPanel == null)
			{
				// Assigned before the fetch, so even if the fetch returns nothing or throws, this
				// panel stays cached for later clicks.
				caller.termsPanel = new JBuyInappTermsAndConditionsPanel(caller.context);

				String userName = caller.buyOption.getAccountName();
				
				if (JBuyInappWizardPanel.DEBUG_ENABLED)
				{
					System.out.println("[JBuyInappReviewPanel.doShowTermsAndConditions] Start getting terms and conditions");
				}
				// The terms are requested for the order's account name.
				ResponseTermsConditions termsConditions = caller.buyManager.getTermsConditions(userName);
				if (termsConditions != null)
				{
					String termsText = termsConditions.getTermsConditions();
					// The text is trimmed before the check and before display, so whitespace-only
					// text counts as no terms.
					if (termsText != null && !"".equals(termsText.trim()))
					{
						try
						{
							caller.termsPanel.setTermsText(termsText.trim());
						}
						catch (Throwable ex)
						{
							ex.printStackTrace();
						}
					}
					else
					{
						// Returns without showing a popup when the terms text is missing or blank;
						// a null response instead falls through and shows the panel without text.
						return;
					}
				}
			}
			
			// Runs on every click once the panel exists, including the first click after a
			// successful fetch.
			caller.termsPanel.showPopup();
		}
		catch (Exception ex)
		{
			// Any exception from creating the panel, fetching the terms or showing the popup ends
			// the click quietly; its message is printed only when debug output is enabled.
			if (JBuyInappWizardPanel.DEBUG_ENABLED)
			{
				System.out.println("[JBuyInappReviewPanel.doShowTermsAndConditions] " + ex.getMessage());
			}
		}
	}
	
}
