/*
 * Shows a receipt or an invoice built from shop response beans in a scrollable Swing panel, and
 * can print it. The constructor calls initComponents to build one fixed component tree, then
 * updateLabels to put localized texts on it. setReceipt and setInvoice set the shared isReceipt
 * flag, which picks the titles and the print job name. They then fill the header fields and turn
 * nested ResponseItem trees into GridBag rows through addItemRows, createItemPanel and
 * createItemGrid, which call one another recursively. Finally they pass the sorted offerRows to
 * receiptList. print pages contentPanel through ComponentPrinter and switches receiptList into
 * print mode only while the job runs.
 */
package com.ixdaria.AlreRo.ui.buy;

import com.ixdaria.AlreRo.uicomponent.JBoldTextLabel;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.AlreRo.ui.ComponentPrinter;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.shop.bean.ResponseClientContact;
import com.ixdaria.afc.shop.bean.ResponseCompany;
import com.ixdaria.afc.shop.bean.ResponseCreditCard;
import com.ixdaria.afc.shop.bean.ResponseInvoice;
import com.ixdaria.afc.shop.bean.ResponseItem;
import com.ixdaria.afc.shop.bean.ResponseItemRow;
import com.ixdaria.afc.shop.bean.ResponseOffer;
import com.ixdaria.afc.shop.bean.ResponsePaymentInstruction;
import com.ixdaria.afc.shop.bean.ResponseReceipt;
import com.ixdaria.afc.shop.bean.ResponseReceiptDetail;
import com.ixdaria.afc.uicomponent.IxdariaTheme;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.alrero.backup.AppResources;
import com.alrero.backup.LicenseManager2;
import com.alrero.backup.OfferListItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Panel for displaying a receipt or an invoice.
 */
public class JBuyInappReceiptPanel extends JPanel implements UIConstants, IxdariaTheme
{
	/**
	 * Mode flag: true selects the receipt texts and false the invoice texts. updateTitles and
	 * print read it, and it is set only through setReceiptMode.
	 */
	private boolean isReceipt = true;

	/**
	 * Rebuilt on every setReceipt or setInvoice call: cleared first, then filled with one
	 * OfferListItem per non-null offer, sorted, and handed to receiptList.
	 */
	private ArrayList<OfferListItem> offerRows = new ArrayList();

	/**
	 * Default Constructor
	 */
	public JBuyInappReceiptPanel()
	{
		// Any Throwable while building is printed and swallowed, so the constructor itself never
		// throws.
		try
		{
			// For generated GUI components
			initComponents();

			// Replaces the icon that initComponents tried to load from the classpath, so the
			// AppResources logo is the one shown.
			logoLabel.setIcon(AppResources.getLogoIcon());
			scrollPane.getViewport().setBackground(Color.WHITE);
			// A weight of 0.5 shares extra width equally between the receipt info on the left and
			// the contact info on the right.
			jReceiptSplitPane.setResizeWeight(0.5);
			// Installs a UI whose divider ignores every setBorder call, so the one-pixel divider
			// set in initComponents is drawn without a border.
			jReceiptSplitPane.setUI(new BasicSplitPaneUI()
			{
				public BasicSplitPaneDivider createDefaultDivider()
				{
					BasicSplitPaneDivider divider = new BasicSplitPaneDivider(this)
					{
						@Override
						public void setBorder(Border border)
						{
						}
					};
					return divider;
				}
			});
			// Cleared again after setUI, because installing a Swing UI sets a default border on a
			// component whose border is null.
			jReceiptSplitPane.setBorder(null);

			// update the label texts
			updateLabels();
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Set the text of labels with reference of UIResources
	 */
	public final void updateLabels()
	{
		// Runs first, because the title texts depend on isReceipt rather than on a fixed message
		// key.
		updateTitles();

		// Each field label gets its message followed by " :". The payment instruction title below
		// is the only text set here without that suffix.
		licenseKeyLabel.setText(UIResources.resources.getMessage("LICENSE_KEY") + " :");
		paymentMethodLabel.setText(UIResources.resources.getMessage("PAYMENT_METHOD") + " :");
		cardTypeLabel.setText(UIResources.resources.getMessage("CARD_TYPE") + " :");
		cardNumberLabel.setText(UIResources.resources.getMessage("CARD_NUMBER") + " :");
		contactPersonLabel.setText(UIResources.resources.getMessage("TITLE_CONTACT_PERSON") + " :");
		emailLabel.setText(UIResources.resources.getMessage("TITLE_EMAIL") + " :");
		companyNameLabel.setText(UIResources.resources.getMessage("TITLE_COMPANY_NAME") + " :");
		addressLabel.setText(UIResources.resources.getMessage("ADDRESS") + " :");
		vatNumberLabel.setText(UIResources.resources.getMessage("TITLE_VAT_NUMBER") + " :");
		paymentInstructionTitle.setText(UIResources.resources.getMessage("PAYMENT_INSTRUCTION"));

		// receiptList keeps its own texts, so localization is passed on to it.
		receiptList.updateLabels();
	}

	/**
	 * Picks four texts by mode: section title, official title, number label and date label. For
	 * example, in invoice mode they become INVOICE, OFFICIAL_INVOICE, "INVOICE_NUMBER :" and
	 * "DUE_DATE :", so paidDateLabel also serves as the due-date label.
	 */
	private void updateTitles()
	{
		// set section title
		String title = (isReceipt? UIResources.resources.getMessage("RECEIPT"): UIResources.resources.getMessage("INVOICE"));
		sectionTitleLabel.setText(title);
		title = (isReceipt? UIResources.resources.getMessage("OFFICIAL_RECEIPT"): UIResources.resources.getMessage("OFFICIAL_INVOICE"));
		officialTitleLabel.setText(title);

		// label for receipt id
		title = (isReceipt? UIResources.resources.getMessage("RECEIPT_NUMBER") + " :": UIResources.resources.getMessage("INVOICE_NUMBER") + " :");
		receiptNumberLabel.setText(title);
		title = (isReceipt? UIResources.resources.getMessage("PAID_DATE") + " :": UIResources.resources.getMessage("DUE_DATE") + " :");
		paidDateLabel.setText(title);
	}

	/**
	 * Always returns a transparent BorderLayout panel, never null. For a null or empty string the
	 * panel stays empty, with no border and no paragraph, so callers can add the result without
	 * checking.
	 */
	private static JPanel createTextPanel(String str, boolean useTopPadding, boolean bullet)
	{
		JPanel j = new JPanel();
		j.setOpaque(false);
		j.setLayout(new BorderLayout());

		if(str == null || "".equals(str))
		{
			return j;
		}

		// A top padding of 15 pixels separates a title from the row above it.
		if(useTopPadding)
		{
			j.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
		}

		if(bullet)
		{
			str = "\u2022" + str;
		}

		JIxdariaTextParagraph jp = new JIxdariaTextParagraph();
		j.add(jp, BorderLayout.CENTER);
		jp.setParagraphText(str, 3);

		return j;
	}

	
	/**
	 * Lays out each ResponseItemRow of the item as one GridBag row y, and each cell in that row as
	 * column x. For example, a row with three cells puts a label at (0,y) and text panels at (1,y)
	 * and (2,y). A shorter row simply leaves its later columns empty.
	 */
	private JPanel createItemGrid(ResponseItem itemGrid)
	{
		JPanel item = new JPanel();
		item.setLayout(new GridBagLayout());
		item.setOpaque(false);
		item.setLayout(new GridBagLayout());

		Collection<ResponseItemRow> itemRows = itemGrid.getItemRows();

		int y = 0;
		JPanel rightPanel;
		GridBagConstraints gbc;

		for (Object object : itemRows)
		{
			// The elements are cast from Object, so every entry in getItemRows must be a
			// ResponseItemRow or the cast throws.
			ResponseItemRow row = (ResponseItemRow)object;
			Collection<ResponseItem> cells = row.getItems();

			int x = 0;
			for (Object cellObj : cells)
			{
				ResponseItem cell = (ResponseItem) cellObj;
				gbc = new GridBagConstraints();
				gbc.gridx = x;
				gbc.gridy = y;
				gbc.anchor = GridBagConstraints.LINE_START;

				// Column 0 is held at 200 by 25 pixels, so the labels line up across rows whatever
				// their text.
				if(x == 0)
				{
					// first column has a fixed size
					JIxdariaTextLabel farPanelCell = new JIxdariaTextLabel();
					farPanelCell.setMinimumSize(new Dimension(200, 25));
					farPanelCell.setPreferredSize(new Dimension(200, 25));
					farPanelCell.setText(cell.getText());
					item.add(farPanelCell, gbc);
				}
				else
				{
					// Later columns stretch with weightx 1 and share the remaining width. An empty
					// cell text still adds an empty panel in its cell.
					rightPanel = createTextPanel(cell.getText(), false, false);
					gbc.fill = GridBagConstraints.HORIZONTAL;
					gbc.weightx = 1;
					item.add(rightPanel, gbc);
				}

				x++;
			}

			y++;
		}

		return item;

	}
	/**
	 * Shows the given receipt.
	 */
	public final void setReceipt(ResponseReceipt receipt)
	{
		// Switches the mode first, so the titles already read "receipt" before any field is
		// filled.
		setReceiptMode(true);

		// Without this, offers from the previously shown document would stay in the list and be
		// sent to receiptList again.
		offerRows.clear();

		// For a null receipt, every value falls back to an empty collection or "". The helpers
		// below then blank their fields and hide the optional labels, leaving an empty receipt on
		// screen.
		Collection<ResponseCompany> companies = (receipt != null ? receipt.getCompanies() : new ArrayList<ResponseCompany>());
		Collection<ResponseReceiptDetail> receiptDetails = (receipt != null ? receipt.getReceiptDetails() : new ArrayList<ResponseReceiptDetail>());
		String licenseKey = (receipt != null ? receipt.getUuid() : "");
		String receiptId = (receipt != null ? receipt.getReceiptId() : "");

		String paidDate = (receipt != null ? receipt.getPaidDate() : "");
		String PaymentMethod = (receipt != null ? receipt.getPaymentMethod() : "");
		Collection<ResponseCreditCard> cards = (receipt != null ? receipt.getCreditCards() : new ArrayList<ResponseCreditCard>());
		Collection<ResponseClientContact> contactInfos = (receipt != null ? receipt.getClientContacts() : new ArrayList<ResponseClientContact>());
		String vatNumber = (receipt != null ? receipt.getVat() : "");

		updateCompanyInfo(companies);
		// Only receipts have details. They are rendered into jThankYouPanel, replacing its
		// previous rows.
		updateReceiptDetails(receiptDetails);
		setLicenseKey(licenseKey);
		setReceiptNumber(receiptId);

		setPaidDate(paidDate);
		setPaymentMethod(PaymentMethod);
		updateCardInfo(cards);
		updateContactInfo(contactInfos);
		setVatNumber(vatNumber);

		// A receipt shows the details panel and hides the payment instructions. setInvoice does
		// the reverse.
		jPaymentInstructionPanel.setVisible(false);
		jThankYouPanel.setVisible(true);

		// stop here if receipt is null
		if (receipt == null)
		{
			return;
		}

		// update list items next to the receipt info
		ArrayList<ResponseOffer> listResponseOffer = PurchaseOrder.toOfferList(receipt.getOffers());
		if (listResponseOffer != null && !listResponseOffer.isEmpty())
		{
			for (ResponseOffer newOffer : listResponseOffer)
			{
				addOffer(newOffer);
			}

			// Sorts by OfferListItem's natural ordering, and only after all offers are added, so
			// receiptList receives them already in order.
			Collections.sort(offerRows);

			receiptList.setOffers(offerRows, receipt);

			// Scrolls back to the header, so a newly shown receipt does not open at the scroll
			// position of the previous one.
			scrollPane.scrollToTop();
		}
	}

	/**
	 * Shows the given invoice.
	 */
	public final void setInvoice(ResponseInvoice invoice)
	{
		// Invoice mode changes the titles and date label before the fields are filled, as in
		// setReceipt.
		setReceiptMode(false);

		offerRows.clear();

		Collection<ResponseCompany> companies = (invoice != null ? invoice.getCompanies() : new ArrayList<ResponseCompany>());
		String licenseKey = (invoice != null ? invoice.getUuid() : "");
		// The invoice id goes into the same receiptNumberValue field that a receipt uses for its
		// receipt id.
		String receiptId = (invoice != null ? invoice.getInvoiceId() : "");

		// The expiration date is shown through setPaidDate. In invoice mode that field's label
		// reads as the due date.
		String expirationDate = (invoice != null ? invoice.getExpirationDate() : "");
		String PaymentMethod = (invoice != null ? invoice.getPaymentMethod() : "");
		Collection<ResponseCreditCard> cards = (invoice != null ? invoice.getCreditCards() : new ArrayList<ResponseCreditCard>());
		Collection<ResponseClientContact> contactInfos = (invoice != null ? invoice.getClientContacts() : new ArrayList<ResponseClientContact>());
		String vatNumber = (invoice != null ? invoice.getVat() : "");

		// Only invoices carry payment instructions. For a null invoice an empty list is used, so
		// the instruction panel is simply cleared.
		Collection<ResponsePaymentInstruction> paymentInstructions = (invoice != null ? invoice.getPaymentInstructions() : new ArrayList<ResponsePaymentInstruction>());
				
		updateCompanyInfo(companies);
		setLicenseKey(licenseKey);
		setReceiptNumber(receiptId);
		setPaidDate(expirationDate);
		setPaymentMethod(PaymentMethod);
		updateCardInfo(cards);
		updateContactInfo(contactInfos);
		setVatNumber(vatNumber);

		// Rebuilds jPaymentContentPanel from scratch. jThankYouPanel is not rebuilt here but
		// hidden just below.
		updatePaymentInstructions(paymentInstructions);

		jPaymentInstructionPanel.setVisible(true);
		jThankYouPanel.setVisible(false);

		// stop here if invoice is null
		if (invoice == null)
		{
			return;
		}

		// update list items next to the invoice info
		ArrayList<ResponseOffer> listResponseOffer = PurchaseOrder.toOfferList(invoice.getOffers());
		if (listResponseOffer != null && !listResponseOffer.isEmpty())
		{
			for (ResponseOffer newOffer : listResponseOffer)
			{
				addOffer(newOffer);
			}

			Collections.sort(offerRows);

			receiptList.setOffers(offerRows, invoice);

			scrollPane.scrollToTop();
		}
	}

	/**
	 * The only place isReceipt changes, and it reapplies the mode-dependent titles at once.
	 */
	private void setReceiptMode(boolean isReceipt)
	{
		this.isReceipt = isReceipt;
		updateTitles();
	}

	/**
	 * Uses only the first element that is a ResponseCreditCard and ignores the rest. With a null
	 * or empty collection both values stay "", the value labels are blanked and both caption
	 * labels are hidden.
	 */
	private void updateCardInfo(Collection<ResponseCreditCard> cards)
	{
		String cardType = "";
		String cardNumber = "";

		if(cards != null && cards.size() > 0)
		{
			for(Object cardObj: cards)
			{
				if(cardObj instanceof ResponseCreditCard)
				{
					ResponseCreditCard responseCreditCard = (ResponseCreditCard) cardObj;
					cardType = responseCreditCard.getCardType();
					cardNumber = responseCreditCard.getCardNumber();
					break;
				}
			}
		}

		cardTypeValue.setText(cardType);
		cardNumberValue.setText(cardNumber);

		// Only the captions are hidden. A null type or number from the bean is not equal to "", so
		// its caption stays visible.
		cardTypeLabel.setVisible(!"".equals(cardType));
		cardNumberLabel.setVisible(!"".equals(cardNumber));

	}

	/**
	 * Null offers are dropped here, so offerRows never holds an item for a missing offer.
	 */
	private void addOffer(ResponseOffer offer)
	{
		if(offer == null)
		{
			return;
		}

		OfferListItem offerItem = new OfferListItem(offer);

		offerRows.add(offerItem);
	}

	/**
	 * Uses only the first ResponseCompany and joins five fields with newlines, the phone last with
	 * no trailing newline. For example, name A, address B, city C, country D and phone E give
	 * "A\nB\nC\nD\nE". A null getter shows up as the text "null" through string concatenation.
	 */
	private void updateCompanyInfo(Collection<ResponseCompany> companies)
	{
		String value = "";
		if(companies != null && companies.size() > 0)
		{
			for(Object companyObj: companies)
			{
				if(companyObj instanceof ResponseCompany)
				{
					ResponseCompany reponseCompany = (ResponseCompany) companyObj;
					
					value += reponseCompany.getCompanyName() + "\n";
					value += reponseCompany.getCompanyAddress() + "\n";
					value += reponseCompany.getCompanyCity() + "\n";
					value += reponseCompany.getCompanyCountry() + "\n";
					value += reponseCompany.getCompanyPhone();

					break; // we only need the first item
				}
			}
		}

		// With no company the text becomes "", replacing the sample text set in initComponents.
		companyInfoText.setText(value);
	}

	/**
	 * Clears jThankYouPanel, then passes rowNumber through each addItemRows call, so successive
	 * details stack in consecutive GridBag rows. For example, a first detail with 3 items fills
	 * rows 0 to 2 and the second detail starts at row 3. Elements that are not
	 * ResponseReceiptDetail are skipped.
	 */
	private void updateReceiptDetails(Collection<ResponseReceiptDetail> receiptDetails)
	{
		jThankYouPanel.removeAll();
		int rowNumber = 0;
		for(Object detailObj: receiptDetails)
		{
			if(detailObj instanceof ResponseReceiptDetail)
			{
				ResponseReceiptDetail detail = (ResponseReceiptDetail) detailObj;
				Collection<ResponseItem> items = detail.getItems();

				rowNumber = addItemRows(jThankYouPanel, items, rowNumber, false);
			}
		}
	}

	/**
	 * When a space appears after position 0, the text before the first space is masked by
	 * LicenseManager2.getMaskedUUID and the rest, space included, is appended unchanged. For
	 * example, "KEY rest" becomes getMaskedUUID("KEY") + " rest". A key with no space, or one that
	 * starts with a space, is shown as given, and "" also takes that path.
	 */
	private void setLicenseKey(String licenseKey)
	{
		int index = 0;
		if((index = licenseKey.indexOf(" ")) > 0)
		{
			licenseKey = LicenseManager2.getMaskedUUID(licenseKey.substring(0, index)) + licenseKey.substring(index);
		}

		licenseKeyValue.setText(licenseKey);
	}

	private void setReceiptNumber(String receiptNumber)
	{
		receiptNumberValue.setText(receiptNumber);
	}

	private void setPaidDate(String PaidDate)
	{
		paidDateValue.setText(PaidDate);
	}

	private void setPaymentMethod(String PaymentMethod)
	{
		paymentMethodValue.setText(PaymentMethod);
	}

	/**
	 * Takes every field from the first ResponseClientContact only. Only the company name caption
	 * is hidden when its value is ""; the other captions always stay visible.
	 */
	private void updateContactInfo(Collection<ResponseClientContact> contactInfos)
	{
		String contactPerson = "";
		String email = "";
		String companyName = "";
		String address = "";

		if(contactInfos != null && contactInfos.size() > 0)
		{
			for(Object contactInfoObj: contactInfos)
			{
				if(contactInfoObj instanceof ResponseClientContact)
				{
					ResponseClientContact responseClientContact = (ResponseClientContact) contactInfoObj;
					contactPerson = responseClientContact.getContactName();
					email = responseClientContact.getEmail();
					companyName = responseClientContact.getCompanyName();
					address = responseClientContact.getAddress();
					break;
				}
			}
		}

		contactPersonValue.setText(contactPerson);
		emailValue.setText(email);
		companyNameValue.setText(companyName);
		addressValue.setText(address);

		companyNameLabel.setVisible(!"".equals(companyName));
	}

	/**
	 * The value is set in every case, but the caption is shown only for a non-empty VAT number.
	 */
	private void setVatNumber(String vatNumber)
	{
		vatNumberValue.setText(vatNumber);
		vatNumberLabel.setVisible(!"".equals(vatNumber));
	}


	/**
	 * Works like updateReceiptDetails, but targets jPaymentContentPanel: it clears the panel, then
	 * stacks each instruction's items in consecutive rows by carrying rowNumber forward.
	 */
	private void updatePaymentInstructions(Collection<ResponsePaymentInstruction> paymentInstructions)
	{
		jPaymentContentPanel.removeAll();
		int rowNumber = 0;
		for(Object paymentInstructionObject: paymentInstructions)
		{
			if(paymentInstructionObject instanceof ResponsePaymentInstruction)
			{
				ResponsePaymentInstruction paymentInstruction = (ResponsePaymentInstruction) paymentInstructionObject;
				Collection<ResponseItem> items = paymentInstruction.getItems();

				rowNumber = addItemRows(jPaymentContentPanel, items, rowNumber, false);
			}
		}
	}

	/**
	 * Adds the given items as rows into the panel, starting at the given row number.
	 * 
	 * @return the row number after the last added row
	 */
	private int addItemRows(JPanel jPanel, Collection<ResponseItem> items, int rowNumber, boolean indent)
	{
		// Each item becomes one full-width row in column 0 of jPanel, which must use
		// GridBagLayout. Types 0 and 1 go through createItemPanel, type 2 builds its own numbered
		// panel, and both call this method again for child items. The indent flag affects only
		// non-bold titles, which then get a bullet.
		GridBagConstraints gridBagConstraints;

		ResponseItem item;
		JPanel newPanel;
		for(Object obj: items)
		{
			newPanel = null;

			// Each element is cast directly, so a collection that holds anything other than
			// ResponseItem throws here.
			item = (ResponseItem) obj;

			// A bold title is a JBoldTextLabel with a 5-pixel top gap. Any other style goes
			// through createTextPanel with 15-pixel top padding and a bullet when indent is set.
			if(item.getItemType() == 0) // title
			{
				JPanel titlePanel;
				if(item.getStyle() == 1) // bold
	            {    
	                String txt = item.getText();
	                titlePanel= new JPanel() ;
	                titlePanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
	                titlePanel.setOpaque(false);
	                titlePanel.setLayout(new BorderLayout());
	                JBoldTextLabel lbl = new JBoldTextLabel() ;
	                titlePanel.add(lbl, BorderLayout.CENTER);
	                lbl.setText(txt);                
	            }
	            else
	            {
		            titlePanel = createTextPanel(item.getText(), true, indent);
	            }
                // Wraps the title together with its child items. The children are laid out without
                // indent, so their titles get no bullet.
                newPanel = createItemPanel(item, titlePanel, false);
			}
			else if(item.getItemType() == 1) // text
			{
				// A text item has no title of its own; its children are laid out with indent, so
				// their non-bold titles get bullets. With no children, createItemPanel returns
				// null and nothing is added for this item.
				newPanel = createItemPanel(item, null, true);
			}
			else if(item.getItemType() == 2) // numbered list
			{
				// Each child takes row itemIndex - 1, with a bold "n." number in column 0 and a
				// content panel in column 1. For example, three children give rows 0, 1 and 2,
				// numbered "1.", "2." and "3.".
				int itemIndex = 1;
				JPanel tempJPanel, jContent;
				JBoldTextLabel jIndex;
				GridBagConstraints gbc;
				newPanel = new JPanel();
				newPanel.setLayout(new GridBagLayout());
				newPanel.setOpaque(false);


				for(Object giObj: item.getItems())
				{
					ResponseItem gi = (ResponseItem) giObj;

					tempJPanel = newPanel;
					gbc = new GridBagConstraints();
					gbc.gridx = 0;
					gbc.gridy = itemIndex - 1;
					gbc.anchor = GridBagConstraints.FIRST_LINE_START;
					jIndex = new JBoldTextLabel();
					// The 15-pixel top gap matches the content panel's top border, so each number
					// lines up with the first line of its entry.
					jIndex.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 10));

					jIndex.setText(itemIndex + ".");
					tempJPanel.add(jIndex, gbc);

					jContent = new JPanel();
					jContent.setOpaque(false);
					jContent.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
					jContent.setLayout(new GridBagLayout());
					gbc = new GridBagConstraints();
					gbc.gridx = 1;
					gbc.gridy = itemIndex - 1;
					gbc.fill = GridBagConstraints.HORIZONTAL;
					gbc.weightx = 1;
					gbc.anchor = GridBagConstraints.FIRST_LINE_START;
					tempJPanel.add(jContent, gbc);

					// The child's own text goes in row 0 of its content panel, as a bold label
					// spanning the width.
					JBoldTextLabel jLabel = new JBoldTextLabel() ;
					gbc = new GridBagConstraints();
					jLabel.setText(gi.getText());
					gbc.gridx = 0;
					gbc.gridy = 0;
					gbc.fill = GridBagConstraints.HORIZONTAL;
					gbc.weightx = 1;
					gbc.anchor = GridBagConstraints.FIRST_LINE_START;
					jContent.add(jLabel, gbc);
					// Nested items start at row 1, below the label in row 0. The returned row
					// count is not needed here.
					addItemRows(jContent, gi.getItems(), 1, false);

					itemIndex++;
				}
			}
			else if(item.getItemType() == 3) // grid
			{
				newPanel = createItemGrid(item); 
			}
			
			// A type with no panel, or a null result from createItemPanel, adds nothing, but
			// rowNumber still advances below, leaving that GridBag row empty.
			if(newPanel != null)
			{
				gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.gridx = 0;
				gridBagConstraints.gridy = rowNumber;
				gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
				gridBagConstraints.weightx = 1;
				gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
				jPanel.add(newPanel, gridBagConstraints);
			}

			rowNumber++;
		}

		return rowNumber;
	}

	/**
	 * When the item has no child items, the title panel is returned as is, which is null for text
	 * items. Otherwise the method returns a new GridBag container with the title in row 0, if
	 * there is one, and the children from row 1 on. Without a title, row 0 stays empty and the
	 * children still start at row 1.
	 */
	private JPanel createItemPanel(ResponseItem item, JPanel titlePanelParam, boolean indent)
	{
		JPanel titlePanel = titlePanelParam;
		boolean hasTitle = (titlePanel != null);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;

		Collection<ResponseItem> textItems = item.getItems();

		// getItems must not return null, since its size is read directly.
		if(textItems.size() > 0)
		{
			titlePanel = new JPanel();
			titlePanel.setOpaque(false);
			titlePanel.setLayout(new GridBagLayout());

			if(hasTitle)
			{
				titlePanel.add(titlePanelParam, gridBagConstraints);
			}

			addItemRows(titlePanel, item.getItems(), 1, indent);
		}

		return titlePanel;
	}

	/**
	 * Drops the section title and the scroll pane and puts contentPanel straight into this panel.
	 * Adding it here also takes it out of scrollContent, because a Swing component has only one
	 * parent.
	 */
	public final void showContentPanel()
	{
		this.removeAll();
		this.add(contentPanel, BorderLayout.CENTER);
	}

	public final void print()
	{
		PrinterJob printerJob = PrinterJob.getPrinterJob();
		// The job name follows the current mode, so it matches the document last shown.
		String title = (this.isReceipt ? UIResources.resources.getMessage("RECEIPT") : UIResources.resources.getMessage("INVOICE"));
		printerJob.setJobName(title);

		// If the user cancels the page dialog, PrinterJob returns the default format unchanged,
		// and printing can still go on with it.
		PageFormat pageFormat = printerJob.pageDialog(ComponentPrinter.createDefaultPageFormat());

		// Pages only contentPanel, so the section title and the scroll pane borders are left out
		// of the printout.
		printerJob.setPageable(new ComponentPrinter(contentPanel, pageFormat));

		// A cancelled print dialog ends the method without touching receiptList.
		if(printerJob.printDialog())
		{
			try
			{
				// Print mode is switched on only for the job. The finally block restores normal
				// mode whether printing succeeds, throws a PrinterException that is ignored, or
				// throws anything else, which still propagates.
				receiptList.setPrintMode(true);
				printerJob.print();
			}
			catch (PrinterException e)
			{
				// just ignore error here.
			}
			finally
			{
				receiptList.setPrintMode(false);
			}
		}
	}

	/**
	 * Builds the whole tree. This panel holds sectionTitleLabel at the top and, below it,
	 * scrollPane, whose scrollContent centres contentPanel. contentPanel holds the header panel
	 * (company info, details, license box, and a split pane of receipt info and contact info),
	 * then receiptList, then the payment instruction footer. All components are created before any
	 * of them is configured, so every later add refers to a non-null field. The English texts set
	 * here are defaults, replaced later by updateLabels and by the setters.
	 */
	private void initComponents()
	{

		this.sectionTitleLabel = new JSectionTitleLabel();
		this.jReceiptPanel = new JPanel();
		this.scrollPane = new JIxdariaScrollPane();
		this.scrollContent = new JIxdariaScrollablePanel();
		this.contentPanel = new JFixedWidthPanel();
		this.jHeaderPanel = new JPanel();
		this.jHeaderContentPanel = new JPanel();
		this.jCompanyInfoPanel = new JPanel();
		this.logoLabel = new JIxdariaTextLabel();
		this.companyInfoText = new JIxdariaTextParagraph();
		this.officialTitleLabel = new JSubTitleLabel();
		this.jThankYouPanel = new JPanel();
		this.jHeaderInfoPanel = new JPanel();
		this.jLicenseKeyPanel = new JPanel();
		this.jLicenseKeyInfoPanel = new JPanel();
		this.licenseKeyLabel = new JIxdariaTextLabel();
		this.licenseKeyValue = new JIxdariaTextLabel();
		this.jReceiptHeaderInfoPanel = new JPanel();
		this.jReceiptSplitPane = new JSplitPane();
		this.jReceiptNoBorderPanel = new JPanel();
		this.jReceiptBorderLinePanel = new JPanel();
		this.jReciptInfoPanel = new JPanel();
		this.receiptNumberLabel = new JIxdariaTextLabel();
		this.receiptNumberValue = new JIxdariaTextLabel();
		this.paidDateLabel = new JIxdariaTextLabel();
		this.paidDateValue = new JIxdariaTextLabel();
		this.paymentMethodLabel = new JIxdariaTextLabel();
		this.paymentMethodValue = new JIxdariaTextLabel();
		this.cardTypeLabel = new JIxdariaTextLabel();
		this.cardTypeValue = new JIxdariaTextLabel();
		this.cardNumberLabel = new JIxdariaTextLabel();
		this.cardNumberValue = new JIxdariaTextLabel();
		this.jContactInfoNoBorderPanel = new JPanel();
		this.jContactInfoBorderLinePanel = new JPanel();
		this.jContactInfoPanel = new JPanel();
		this.contactPersonLabel = new JIxdariaTextLabel();
		this.contactPersonValue = new JIxdariaTextLabel();
		this.emailLabel = new JIxdariaTextLabel();
		this.emailValue = new JIxdariaTextLabel();
		this.companyNameLabel = new JIxdariaTextLabel();
		this.companyNameValue = new JIxdariaTextLabel();
		this.addressLabel = new JIxdariaTextLabel();
		this.addressValue = new JIxdariaTextParagraph();
		this.vatNumberLabel = new JIxdariaTextLabel();
		this.vatNumberValue = new JIxdariaTextLabel();
		this.receiptList = new JBuyInappReceiptList();
		this.jFooterPanel = new JPanel();
		this.jPaymentInstructionPanel = new JPanel();
		this.paymentInstructionTitle = new JSubTitleLabel();
		this.jPaymentContentPanel = new JPanel();

		setOpaque(false);
		setLayout(new BorderLayout());

		this.sectionTitleLabel.setForeground(BUY_SECTION_COLOR);
		this.sectionTitleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.sectionTitleLabel.setText("Receipt");
		add(this.sectionTitleLabel, BorderLayout.NORTH);

		this.jReceiptPanel.setOpaque(false);
		this.jReceiptPanel.setLayout(new BorderLayout());

		// The 49-pixel top inset keeps the content below the section title.
		this.scrollPane.setBorder(BorderFactory.createEmptyBorder(49, 0, 0, 0));
		this.scrollPane.setHorizontalScrollBarPolicy(31);

		this.scrollContent.setBorder(BorderFactory.createEmptyBorder(0, 0, 40, 0));
		this.scrollContent.setLayout(new GridBagLayout());


		this.contentPanel.setLayout(new BorderLayout());



		this.jHeaderPanel.setOpaque(false);
		this.jHeaderPanel.setLayout(new BorderLayout());

		this.jHeaderContentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 14, 0));
		this.jHeaderContentPanel.setOpaque(false);
		this.jHeaderContentPanel.setLayout(new BorderLayout());

		this.jCompanyInfoPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 14, 0));
		this.jCompanyInfoPanel.setOpaque(false);
		this.jCompanyInfoPanel.setLayout(new BorderLayout());
		// The resource lookup runs inside try, so a missing image only leaves the label without an
		// icon at this stage.
		try
		{
			logoLabel.setIcon(new ImageIcon(getClass().getResource("/invoice_logo.png")));
		}
		catch(Throwable t)
		{
			// ignored, the logo is set again in the constructor
		}
		this.jCompanyInfoPanel.add(this.logoLabel, BorderLayout.NORTH);

		this.companyInfoText.setBorder(BorderFactory.createEmptyBorder(25, 0, 14, 0));
		this.companyInfoText.setText("Sample Software Co.\n100 Sample Road, 2nd Floor\nSample Town\nSample Country 00000\nTel: +1 555 0100");
		this.jCompanyInfoPanel.add(this.companyInfoText, BorderLayout.CENTER);

		this.officialTitleLabel.setText("OFFICIAL RECEIPT");
		this.jCompanyInfoPanel.add(this.officialTitleLabel, BorderLayout.SOUTH);

		this.jHeaderContentPanel.add(this.jCompanyInfoPanel, BorderLayout.NORTH);

		this.jThankYouPanel.setOpaque(false);
		this.jThankYouPanel.setLayout(new GridBagLayout());
		this.jHeaderContentPanel.add(this.jThankYouPanel, BorderLayout.CENTER);

		this.jHeaderPanel.add(this.jHeaderContentPanel, BorderLayout.NORTH);

		this.jHeaderInfoPanel.setOpaque(false);
		this.jHeaderInfoPanel.setLayout(new BorderLayout(0, 5));

		this.jLicenseKeyPanel.setBorder(BorderFactory.createLineBorder(new Color(230, 230, 230)));
		this.jLicenseKeyPanel.setOpaque(false);
		this.jLicenseKeyPanel.setLayout(new BorderLayout());

		this.jLicenseKeyInfoPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.jLicenseKeyInfoPanel.setOpaque(false);

		GridBagLayout jLicenseKeyInfoPanelLayout = new GridBagLayout();
		// The 10-pixel middle column is a gap: labels sit in column 0 and values in column 2.
		jLicenseKeyInfoPanelLayout.columnWidths = new int[] { 0, 10, 0 };
		jLicenseKeyInfoPanelLayout.rowHeights = new int[] { 0 };
		this.jLicenseKeyInfoPanel.setLayout(jLicenseKeyInfoPanelLayout);

		this.licenseKeyLabel.setText("License Key :");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		this.jLicenseKeyInfoPanel.add(this.licenseKeyLabel, gridBagConstraints);

		this.licenseKeyValue.setText("License Key Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1;
		this.jLicenseKeyInfoPanel.add(this.licenseKeyValue, gridBagConstraints);

		this.jLicenseKeyPanel.add(this.jLicenseKeyInfoPanel, BorderLayout.NORTH);

		this.jHeaderInfoPanel.add(this.jLicenseKeyPanel, BorderLayout.NORTH);

		this.jReceiptHeaderInfoPanel.setOpaque(false);
		this.jReceiptHeaderInfoPanel.setLayout(new BorderLayout());

		this.jReceiptSplitPane.setBorder(null);
		this.jReceiptSplitPane.setDividerSize(1);
		this.jReceiptSplitPane.setResizeWeight(0.5);
		// Disabling the split pane stops the user from dragging the divider, so the halves keep
		// the sizes set by the resize weight.
		this.jReceiptSplitPane.setEnabled(false);
		this.jReceiptSplitPane.setOpaque(false);

		this.jReceiptNoBorderPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 5));
		this.jReceiptNoBorderPanel.setOpaque(false);
		this.jReceiptNoBorderPanel.setLayout(new BorderLayout());

		this.jReceiptBorderLinePanel.setBorder(BorderFactory.createLineBorder(new Color(230, 230, 230)));
		this.jReceiptBorderLinePanel.setOpaque(false);
		this.jReceiptBorderLinePanel.setLayout(new BorderLayout());

		this.jReciptInfoPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.jReciptInfoPanel.setOpaque(false);

		GridBagLayout jReciptInfoPanelLayout = new GridBagLayout();
		jReciptInfoPanelLayout.columnWidths = new int[] { 0, 10, 0 };
		// The 2-pixel rows at odd indices are spacers, which is why the fields use only rows 0, 2,
		// 4, 6 and 8.
		jReciptInfoPanelLayout.rowHeights = new int[] { 0, 2, 0, 2, 0, 2, 0, 2, 0 };
		this.jReciptInfoPanel.setLayout(jReciptInfoPanelLayout);

		this.receiptNumberLabel.setText("Receipt Number :");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		this.jReciptInfoPanel.add(this.receiptNumberLabel, gridBagConstraints);

		this.receiptNumberValue.setText("Receipt Number Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1;
		this.jReciptInfoPanel.add(this.receiptNumberValue, gridBagConstraints);

		this.paidDateLabel.setText("Paid Date :");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		this.jReciptInfoPanel.add(this.paidDateLabel, gridBagConstraints);

		this.paidDateValue.setText("Paid Date Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		this.jReciptInfoPanel.add(this.paidDateValue, gridBagConstraints);

		this.paymentMethodLabel.setText("Payment Method :");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		this.jReciptInfoPanel.add(this.paymentMethodLabel, gridBagConstraints);

		this.paymentMethodValue.setText("Payment Method Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1;
		this.jReciptInfoPanel.add(this.paymentMethodValue, gridBagConstraints);

		this.cardTypeLabel.setText("Card Type :");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		this.jReciptInfoPanel.add(this.cardTypeLabel, gridBagConstraints);

		this.cardTypeValue.setText("Card Type Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		this.jReciptInfoPanel.add(this.cardTypeValue, gridBagConstraints);

		this.cardNumberLabel.setText("Card Number :");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
		// weighty on the last row takes all extra height, and the FIRST_LINE_START anchor keeps
		// the card number at the top of that row.
		gridBagConstraints.weighty = 1;
		this.jReciptInfoPanel.add(this.cardNumberLabel, gridBagConstraints);

		this.cardNumberValue.setText("Card Number Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
		this.jReciptInfoPanel.add(this.cardNumberValue, gridBagConstraints);

		this.jReceiptBorderLinePanel.add(this.jReciptInfoPanel, BorderLayout.NORTH);

		this.jReceiptNoBorderPanel.add(this.jReceiptBorderLinePanel, BorderLayout.CENTER);

		this.jReceiptSplitPane.setLeftComponent(this.jReceiptNoBorderPanel);

		this.jContactInfoNoBorderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
		this.jContactInfoNoBorderPanel.setOpaque(false);
		this.jContactInfoNoBorderPanel.setLayout(new BorderLayout());

		this.jContactInfoBorderLinePanel.setBorder(BorderFactory.createLineBorder(new Color(230, 230, 230)));
		this.jContactInfoBorderLinePanel.setOpaque(false);
		this.jContactInfoBorderLinePanel.setLayout(new BorderLayout());

		this.jContactInfoPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.jContactInfoPanel.setOpaque(false);

		GridBagLayout jContactInfoPanelLayout = new GridBagLayout();
		jContactInfoPanelLayout.columnWidths = new int[] { 0, 10, 0 };
		jContactInfoPanelLayout.rowHeights = new int[] { 0, 2, 0, 2, 0, 2, 0, 2, 0 };
		this.jContactInfoPanel.setLayout(jContactInfoPanelLayout);

		this.contactPersonLabel.setText("Contact Person :");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		this.jContactInfoPanel.add(this.contactPersonLabel, gridBagConstraints);

		this.contactPersonValue.setText("Contact Person Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		this.jContactInfoPanel.add(this.contactPersonValue, gridBagConstraints);

		this.emailLabel.setText("Email :");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		this.jContactInfoPanel.add(this.emailLabel, gridBagConstraints);

		this.emailValue.setText("Email Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1;
		this.jContactInfoPanel.add(this.emailValue, gridBagConstraints);

		this.companyNameLabel.setText("Company Name :");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		this.jContactInfoPanel.add(this.companyNameLabel, gridBagConstraints);

		this.companyNameValue.setText("Company Name Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		this.jContactInfoPanel.add(this.companyNameValue, gridBagConstraints);

		this.addressLabel.setText("Address :");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
		// Both the address row and the VAT row carry weighty 1, so they share the extra height
		// while FIRST_LINE_START keeps their text at the top.
		gridBagConstraints.weighty = 1;
		this.jContactInfoPanel.add(this.addressLabel, gridBagConstraints);

		this.addressValue.setText("Address Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
		this.jContactInfoPanel.add(this.addressValue, gridBagConstraints);

		this.vatNumberLabel.setText("VAT Number:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.weighty = 1;
		this.jContactInfoPanel.add(this.vatNumberLabel, gridBagConstraints);

		this.vatNumberValue.setText("VAT Number Value");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
		this.jContactInfoPanel.add(this.vatNumberValue, gridBagConstraints);

		this.jContactInfoBorderLinePanel.add(this.jContactInfoPanel, BorderLayout.CENTER);

		this.jContactInfoNoBorderPanel.add(this.jContactInfoBorderLinePanel, BorderLayout.CENTER);

		this.jReceiptSplitPane.setRightComponent(this.jContactInfoNoBorderPanel);

		this.jReceiptHeaderInfoPanel.add(this.jReceiptSplitPane, BorderLayout.NORTH);

		this.jHeaderInfoPanel.add(this.jReceiptHeaderInfoPanel, BorderLayout.CENTER);

		this.jHeaderPanel.add(this.jHeaderInfoPanel, BorderLayout.CENTER);

		this.contentPanel.add(this.jHeaderPanel, BorderLayout.NORTH);

		this.receiptList.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
		this.contentPanel.add(this.receiptList, BorderLayout.CENTER);

		this.jFooterPanel.setBorder(BorderFactory.createEmptyBorder(11, 0, 0, 0));
		this.jFooterPanel.setOpaque(false);
		this.jFooterPanel.setLayout(new BorderLayout());

		this.jPaymentInstructionPanel.setOpaque(false);
		this.jPaymentInstructionPanel.setLayout(new BorderLayout());

		this.paymentInstructionTitle.setForeground(BUY_SECTION_COLOR);
		this.paymentInstructionTitle.setText("Payment Instruction");
		this.jPaymentInstructionPanel.add(this.paymentInstructionTitle, BorderLayout.PAGE_START);

		this.jPaymentContentPanel.setOpaque(false);
		this.jPaymentContentPanel.setLayout(new GridBagLayout());
		this.jPaymentInstructionPanel.add(this.jPaymentContentPanel, BorderLayout.CENTER);

		this.jFooterPanel.add(this.jPaymentInstructionPanel, BorderLayout.CENTER);

		this.contentPanel.add(this.jFooterPanel, BorderLayout.SOUTH);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		// Fill is vertical only and the anchor is left at the default centre, so contentPanel
		// keeps its own width and stays horizontally centred in the scroll view.
		this.scrollContent.add(this.contentPanel, gridBagConstraints);

		this.scrollPane.setViewportView(this.scrollContent);

		this.jReceiptPanel.add(this.scrollPane, BorderLayout.CENTER);

		add(this.jReceiptPanel, BorderLayout.CENTER);
	}


	/**
	 * Every component below is created in initComponents. Some are filled later by the mode and
	 * data setters; others, such as the layout wrapper panels, are only set up there.
	 */
	private JSectionTitleLabel sectionTitleLabel;
	private JIxdariaTextLabel logoLabel;
	private JSubTitleLabel officialTitleLabel;
	private JSubTitleLabel paymentInstructionTitle;

	private JPanel jCompanyInfoPanel;
	private JPanel jContactInfoBorderLinePanel;
	private JPanel jContactInfoNoBorderPanel;
	private JPanel jContactInfoPanel;
	private JFixedWidthPanel contentPanel;
	private JPanel jFooterPanel;
	private JPanel jHeaderContentPanel;
	private JPanel jHeaderInfoPanel;
	private JPanel jHeaderPanel;
	private JPanel jLicenseKeyInfoPanel;
	private JPanel jLicenseKeyPanel;
	/**
	 * Rebuilt by updatePaymentInstructions, and shown only in invoice mode through its parent
	 * jPaymentInstructionPanel.
	 */
	private JPanel jPaymentContentPanel;
	private JPanel jPaymentInstructionPanel;
	private JPanel jReceiptBorderLinePanel;
	private JPanel jReceiptHeaderInfoPanel;
	private JPanel jReceiptNoBorderPanel;
	private JPanel jReceiptPanel;
	private JSplitPane jReceiptSplitPane;
	private JPanel jReciptInfoPanel;
	/**
	 * Holds the receipt detail rows rebuilt by updateReceiptDetails, and is visible only in
	 * receipt mode.
	 */
	private JPanel jThankYouPanel;
	/**
	 * Receives the sorted offerRows together with the receipt or invoice, and is switched into
	 * print mode while print runs.
	 */
	private JBuyInappReceiptList receiptList;

	private JIxdariaTextParagraph companyInfoText;
	private JIxdariaTextParagraph addressValue;

	private JIxdariaTextLabel addressLabel;
	private JIxdariaTextLabel cardNumberLabel;
	private JIxdariaTextLabel cardNumberValue;
	private JIxdariaTextLabel companyNameLabel;
	private JIxdariaTextLabel companyNameValue;
	private JIxdariaTextLabel contactPersonLabel;
	private JIxdariaTextLabel contactPersonValue;
	private JIxdariaTextLabel emailLabel;
	private JIxdariaTextLabel emailValue;
	private JIxdariaTextLabel licenseKeyLabel;
	private JIxdariaTextLabel licenseKeyValue;
	private JIxdariaTextLabel paidDateLabel;
	private JIxdariaTextLabel paidDateValue;
	private JIxdariaTextLabel cardTypeLabel;
	private JIxdariaTextLabel cardTypeValue;
	private JIxdariaTextLabel paymentMethodLabel;
	private JIxdariaTextLabel paymentMethodValue;
	private JIxdariaTextLabel receiptNumberLabel;
	private JIxdariaTextLabel receiptNumberValue;
	private JIxdariaTextLabel vatNumberLabel;
	private JIxdariaTextLabel vatNumberValue;
	private JIxdariaScrollablePanel scrollContent;
	private JIxdariaScrollPane scrollPane;
}
