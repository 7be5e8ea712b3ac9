/*
 * Swing panel that loads purchasable offers from a BuyManager, shows them in a
 * JBuyInappSelectModuleList with a coupon field and a total, and turns the chosen offers into a
 * PurchaseOrder. loadPanel either requests a catalogue built from module usage (when not in
 * catalogue mode) or an order built from the current selections. Both routes end in populate,
 * which rebuilds offerItems, the discount and the total label. Coupon entry goes through
 * applyCoupon and verifyCouponCode, which check the code and then call refresh to request the
 * order again. The idle flag is cleared during loads and refreshes, so change events the list
 * raises while it is being filled are not passed on to the registered close listeners.
 */
package com.ixdaria.AlreRo.ui.buy;

import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.ErrorReporter;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.lic.bean.RequestModule;
import com.ixdaria.afc.lic.bean.ResponseModuleUsage;
import com.ixdaria.afc.shop.bean.RequestPurchaseItem;
import com.ixdaria.afc.shop.bean.ResponseCatalogue;
import com.ixdaria.afc.shop.bean.ResponseClientContact;
import com.ixdaria.afc.shop.bean.ResponseCouponStatus;
import com.ixdaria.afc.shop.bean.ResponseOffer;
import com.ixdaria.afc.shop.bean.ResponseOrder;
import com.ixdaria.afc.shop.bean.ResponseReceiptInfo;
import com.ixdaria.afc.uicomponent.IxdariaTheme;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.alrero.backup.ActionException;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BuyManager;
import com.alrero.backup.BuyStatusException;
import com.alrero.backup.LicenseManager2;
import com.alrero.backup.OfferListItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class JBuyInappSelectModulePanel extends JPanel implements UIConstants, IxdariaTheme
{
	/**
	 * Set by loadPanel. When true the list shows every offer; when false it shows only offers with
	 * a positive count.
	 */
	private boolean catalogueMode = false;
	/**
	 * Taken from the last order's skip-payment flag, and stays false until an order has been
	 * loaded.
	 */
	private boolean freeOrder = false;
	/**
	 * Display string from the last catalogue or order response, passed unchanged into
	 * PurchaseOrder.
	 */
	private String totalAmount = "0";
	/**
	 * Invoice id of the last catalogue or order response. verifyCouponCode treats null or empty as
	 * "no order requested yet".
	 */
	private String clientId = "";
	private String couponCode = "";
	private String contactInfo = "";
	/**
	 * Built by populate only when the response carries a discount type; null means no discount.
	 */
	private NamedPair discount = null;
	private ResponseClientContact clientContact = null;
	/**
	 * Sorted items from the last populate. getSelectedOffers reads them and keeps those with a
	 * count above zero.
	 */
	private ArrayList<OfferListItem> offerItems = new ArrayList<>();
	private CloseListenerList listeners = new CloseListenerList();
	private ErrorReporter errorHandler;
	private BuyManager buyManager;
	private LicenseManager2 licenseManager;
	/**
	 * False while loadPanel or refresh runs; changeListener drops list events while it is false.
	 */
	private boolean idle = true;

	/**
	 * Forwards list changes to close listeners only when idle, so updates caused by populate
	 * during a load do not fire them.
	 */
	private ActionEventListener changeListener = new ActionEventListener()
	{
		public void onAction()
		{
			if(isIdle())
			{
				notifyChanged();
			}
		}
	};

	/**
	 * Both managers are required and are checked before any GUI is built. Exceptions from building
	 * the GUI are only printed, so the panel can come back partly built.
	 */
	public JBuyInappSelectModulePanel(ErrorReporter pErrorHandler, BuyManager pBuyManager, LicenseManager2 pLicenseManager)
	{
		errorHandler = pErrorHandler;

		buyManager = pBuyManager;
		if (buyManager == null)
		{
			throw new RuntimeException("[JBuyInappSelectModulePanel] Buy Manager cannot be null.");
		}

		licenseManager = pLicenseManager;
		if (licenseManager == null)
		{
			throw new RuntimeException("[JBuyInappSelectModulePanel] License Manager cannot be null.");
		}

		try
		{
			jInit();
			initGui();
			registerGuiListener();
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}

	/**
	 * With pCatalogueMode false, it takes the month's coupon code, fetches a catalogue and keeps
	 * its first ResponseClientContact and its VAT string. With true, it requests an order from the
	 * current selections instead. idle is restored in finally so a failed load does not leave list
	 * events suppressed, and fetch exceptions propagate to the caller.
	 */
	public final void loadPanel(boolean pCatalogueMode) throws Exception
	{
		catalogueMode = pCatalogueMode;
		jModuleList.setCatalogueMode(catalogueMode);
		
		idle = false;
		try
		{
			if(!catalogueMode)
			{
				// Set before getCatalogue, which sends it, and before populate, which stores it in
				// the discount pair.
				couponCode = BackupSetActions.getCodeForMonth();
				ResponseCatalogue responseCatalogue = getCatalogue();
				populate(responseCatalogue.getInvoiceId(), responseCatalogue.getOffers(), responseCatalogue.getCouponNote(), responseCatalogue.getTotalDiscount(), responseCatalogue.getTotalAmount(), true);

				// Only the first element that is a ResponseClientContact is kept; if there is
				// none, clientContact keeps its previous value.
				for(Object tmpContact : responseCatalogue.getClientContacts())
				{
					if(tmpContact instanceof ResponseClientContact)
					{
						clientContact = (ResponseClientContact)tmpContact;
						break;
					}
				}

				contactInfo = responseCatalogue.getVat();
			}
			else
			{
				loadOrder(true);
			}
		}
		finally
		{
			idle = true;
		}
	}
	
	/**
	 * Sends the selected offers to getOrder and repopulates from the response. freeOrder is
	 * updated only after populate returns.
	 */
	private void loadOrder(boolean pChooseMode) throws Exception
	{
		ResponseOrder responseOrder = getOrder();
		populate(responseOrder.getInvoiceId(), responseOrder.getOffers(), responseOrder.getCouponNote(), responseOrder.getTotalDiscount(), responseOrder.getTotalAmount(), pChooseMode);
		freeOrder = responseOrder.isSkipPayment();
	}

	/**
	 * pClientId becomes clientId, and the discount pair uses the current couponCode, so callers
	 * set couponCode first. In choose mode the list is reloaded from the sorted items; outside
	 * catalogue mode these are filtered to positive counts, so items with counts 2, 0 and 1 leave
	 * two rows. Outside choose mode the list receives the raw offers and the new discount. A null
	 * pOffers leaves offerItems empty and the list untouched, but the total is still replaced.
	 */
	private void populate(String pClientId, Collection pOffers, String pDiscountType, String pDiscountTotal, String pTotalAmount, boolean pChooseMode)
	{
		clientId = pClientId;

		NamedPair tmpDiscount = null;
		if (pDiscountType != null && !"".equals(pDiscountType))
		{
			tmpDiscount = new NamedPair(couponCode, pDiscountType, pDiscountTotal);
		}
		discount = tmpDiscount;

		// Cleared even when pOffers is null, so selections from the previous response are dropped.
		offerItems.clear();

		if (pOffers != null)
		{
			for(Object tmpOffItem : pOffers)
			{
				// Elements that are not ResponseOffer are skipped.
				if(tmpOffItem instanceof ResponseOffer)
				{
					ResponseOffer tmpOffer = (ResponseOffer)tmpOffItem;
					offerItems.add(new OfferListItem(tmpOffer));
				}
			}

			// Sorted by OfferListItem's natural ordering before filtering, so the list order does
			// not follow the response order.
			Collections.sort(offerItems);

			if(pChooseMode)
			{
				ArrayList<OfferListItem> tmpOffList = new ArrayList<>();
				if (offerItems != null && !offerItems.isEmpty())
				{
					for (OfferListItem tmpOffList_offItem : offerItems)
					{
						if (catalogueMode || tmpOffList_offItem.getCount() > 0)
						{
							tmpOffList.add(tmpOffList_offItem);
						}
					}
				}

				jModuleList.loadOffers(tmpOffList, discount, false);
			}
			else
			{
				jModuleList.updateOffers(pOffers);
				jModuleList.setDiscount(discount);
			}
		}

		jModuleScrollPane.scrollToTop();

		totalAmount = pTotalAmount;
		jTotalAmountLabel.setText(totalAmount);
	}

	/**
	 * Requests modules from the cached module usage, each with its exceeded flag, and falls back
	 * to modules derived from the backup sets when the cache gives none. Any failure, including a
	 * null response, is rethrown with one generic message, so the cause shows only in debug
	 * output.
	 */
	private ResponseCatalogue getCatalogue() throws Exception
	{
		try
		{
			if (JBuyInappWizardPanel.DEBUG_ENABLED)
			{
				System.out.println("[JBuyInappSelectModulePanel.getCatalogue] Start getting catalogue");
			}

			ArrayList<RequestModule> tmpRequestModules = new ArrayList<>();
			for (ResponseModuleUsage tmpUsage : licenseManager.getCachedModuleUsage())
			{
				tmpRequestModules.add(new RequestModule(tmpUsage.getModuleId(), tmpUsage.getExceeded()));
			}

			if (tmpRequestModules.isEmpty())
			{
				ArrayList<RequestModule> tmpModuleList = licenseManager.getRequestModules(BackupSetActions.getBackupSets());
				if (!tmpModuleList.isEmpty())
				{
					tmpRequestModules.addAll(tmpModuleList);
				}
			}

			ResponseCatalogue responseCatalogue = buyManager.getCatalogue("", "1.9.2.22", tmpRequestModules, couponCode);
			if (responseCatalogue == null)
			{
				throw new Exception(UIResources.resources.getMessage("FAIL_TO_GET_CATALOGUE_MSG"));
			}

			return responseCatalogue;
		}
		catch(Exception e)
		{
			if (JBuyInappWizardPanel.DEBUG_ENABLED)
			{
				System.out.println("[JBuyInappSelectModulePanel.getCatalogue] " + e.getMessage());
			}

			throw new Exception(UIResources.resources.getMessage("FAIL_TO_GET_PURCHASE_ORDER_FROM_SMS_MSG"));
		}
	}

	/**
	 * Clears the coupon and discount, then reloads the order in choose mode. Clearing the field
	 * also fires the document listener, so close listeners are notified. Failures are reported to
	 * the error handler with code 0 rather than thrown.
	 */
	public final void reset()
	{
		couponCode = "";
		discount = null;

		jCouponCodeField.setText("");
		try
		{
			refresh(true);
			jModuleScrollPane.scrollToTop();
		}
		catch (Throwable tmpThrowable)
		{
			errorHandler.reportError(0, tmpThrowable.getMessage());
		}
	}

	/**
	 * Builds one purchase item per offer with a positive count, from the offer id and its buy
	 * quantity, and sends them with the current clientId and couponCode. Unlike getCatalogue, it
	 * rethrows the original exception.
	 */
	private ResponseOrder getOrder() throws Exception
	{
		try
		{
			if (JBuyInappWizardPanel.DEBUG_ENABLED)
			{
				System.out.println("[JBuyInappSelectModulePanel.getOrder] Start getting order");
			}

			ArrayList<RequestPurchaseItem> tmpRequestPurchaseItems = new ArrayList<>();

			for (ResponseOffer tmpOffer : getSelectedOffers())
			{
				tmpRequestPurchaseItems.add(new RequestPurchaseItem(tmpOffer.getOfferId(), tmpOffer.getBuyQuantity()));
			}

			ResponseOrder responseOrder = buyManager.getOrder(clientId, "", couponCode, "1.9.2.22", tmpRequestPurchaseItems);

			if (responseOrder == null)
			{
				throw new Exception(UIResources.resources.getMessage("FAIL_TO_GET_ORDER_MSG"));
			}

			return responseOrder;
		}
		catch(Exception e)
		{
			if (JBuyInappWizardPanel.DEBUG_ENABLED)
			{
				System.out.println("[JBuyInappSelectModulePanel.getOrder] " + e.getMessage());
			}

			throw e;
		}
	}

	/**
	 * Synchronized on this panel. verifyCouponCode already refreshes when it handles a code, so
	 * the refresh here runs only when the field is empty, reloading the order with whatever
	 * couponCode is already held.
	 */
	public final synchronized void applyCoupon() throws Exception
	{
		if (verifyCouponCode())
		{
			return;
		}
		refresh(true);
	}

	/**
	 * Disables the panel, suppresses list events and syncs offerItems with the list before
	 * loadOrder builds the request from them, then notifies close listeners once. finally
	 * re-enables the panel and restores idle even when the request fails; in that case no
	 * notification is sent.
	 */
	private void refresh(boolean pChooseMode) throws Exception
	{
		setEnabled(false);
		idle = false;
		try
		{
			JBuyInappSelectModuleList.syncOfferItems(offerItems);

			loadOrder(pChooseMode);

			this.listeners.fireClose();
		}
		finally
		{
			idle = true;
			setEnabled(true);
		}
	}

	/**
	 * Returns false without side effects when the field is empty. Otherwise it first loads an
	 * order if there is no clientId, because the coupon check sends one. A code rejected with
	 * BuyStatusException clears couponCode, still refreshes and clears the field, then throws an
	 * ActionException naming the code. Other failures clear couponCode and propagate at once,
	 * skipping the refresh and leaving the field text. On success the code is kept, the order is
	 * refreshed with it and true is returned.
	 */
	private boolean verifyCouponCode() throws Exception
	{
		String inputCouponCode = getCouponCode();
		if ("".equals(inputCouponCode))
		{
			return false;
		}

		if (clientId == null || "".equals(clientId))
		{
			refresh(false);
		}

		// Holds the rejection so the refresh below still runs before it is thrown.
		ActionException error = null;
		try
		{
			try
			{
				if (JBuyInappWizardPanel.DEBUG_ENABLED)
				{
					System.out.println("[JBuyInappSelectModulePanel.verifyCouponCode] Start getting discount");
				}

				ResponseCouponStatus tmpCoupon = buyManager.getCouponStatus(inputCouponCode, clientId);
				if (tmpCoupon == null)
				{
					throw new Exception(UIResources.resources.getMessage("FAIL_TO_GET_DISCOUNT_MSG"));
				}

				couponCode = inputCouponCode;
			}
			catch(BuyStatusException tmpError)
			{
				couponCode = "";
				if (JBuyInappWizardPanel.DEBUG_ENABLED)
				{
					System.out.println("[JBuyInappSelectModulePanel.verifyCouponCode] " + tmpError.getMessage());
				}

				// Thrown from a catch block, so the sibling catch(Exception) does not see it; the
				// outer catch does.
				throw new ActionException(UIResources.resources.getMessage("INVALID_COUPON_CODE_MSG") + " - \"" + inputCouponCode + "\"");
			}
			catch(Exception tmpError)
			{
				couponCode = "";
				if (JBuyInappWizardPanel.DEBUG_ENABLED)
				{
					System.out.println("[JBuyInappSelectModulePanel.verifyCouponCode] " + tmpError.getMessage());
				}
				throw tmpError;
			}
		}
		catch(ActionException tmpError)
		{
			error = tmpError;
		}

		// Runs after both acceptance and rejection, with couponCode set or cleared to match.
		refresh(true);

		jCouponCodeField.setText("");
		if(error != null)
		{
			throw error;
		}

		return true;
	}

	/**
	 * Trimmed, so surrounding whitespace does not count; null field text counts as empty.
	 */
	private String getCouponCode()
	{
		String tmpCode = jCouponCodeField.getText();
		if (tmpCode != null)
		{
			return tmpCode.trim();
		}
		return "";
	}

	/**
	 * Builds a new list on each call, keeping only items with a count above zero, in offerItems'
	 * sorted order.
	 */
	public final ArrayList<ResponseOffer> getSelectedOffers()
	{
		ArrayList<ResponseOffer> tmpResponseOffer = new ArrayList<>();

		for (OfferListItem offItem : offerItems)
		{
			if (offItem.getCount() > 0)
			{
				tmpResponseOffer.add(offItem.getOffer());
			}
		}

		return tmpResponseOffer;
	}

	/**
	 * Refuses an empty selection. The offers are read now, while the total and discount come from
	 * the last populate.
	 */
	public final PurchaseOrder createPurchase() throws Exception
	{
		ArrayList<ResponseOffer> tmpSelectedOffer = getSelectedOffers();
		if (tmpSelectedOffer.isEmpty())
		{
			throw new Exception(UIResources.resources.getMessage("PLEASE_SELECT_AT_LEAST_ONE_MODULE_MSG"));
		}

		return new PurchaseOrder(clientId, tmpSelectedOffer, discount, totalAmount, clientContact, contactInfo);
	}

	public final boolean isFreeOrder()
	{
		return freeOrder;
	}

	public final boolean hasCouponCode()
	{
		String inputCouponCode = getCouponCode();
		if ("".equals(inputCouponCode))
		{
			return false;
		}

		return true;
	}

	/**
	 * True for an empty list; false as soon as any item reports a changed count.
	 */
	public final boolean allAvailable()
	{
		if (offerItems.isEmpty())
		{
			return true;
		}

		for (OfferListItem offItem : offerItems)
		{
			if (offItem.isCountChanged())
			{
				return false;
			}
		}

		return true;
	}

	public final boolean isSelectionEmpty()
	{
		return getSelectedOffers().isEmpty();
	}

	/**
	 * Overridden so that disabling the panel during refresh also blocks the list and the coupon
	 * field.
	 */
	public void setEnabled(boolean pFlag)
	{
		super.setEnabled(pFlag);
		jModuleList.setEnabled(pFlag);
		jCouponCodeField.setEnabled(pFlag);
	}

	public final void addListener(CloseEventListener pListener)
	{
		listeners.addListener(pListener);
	}

	private boolean isIdle()
	{
	return idle;
	}

	private void notifyChanged()
	{
		this.listeners.fireClose();
	}

	/**
	 * Fires on every text change, with no idle check.
	 */
	private void notifyCouponChanged()
	{
		this.listeners.fireClose();
	}

	/**
	 * Order title on top, then the scrollable module list, with the coupon field and the total
	 * beneath it.
	 */
	private JPanel jSelectPanel = new JPanel();
	private JPanel jModuleItemPanel = new JPanel();
	private JIxdariaScrollablePanel jScrollablePanel = new JIxdariaScrollablePanel();
	private JPanel jBottomPanel = new JPanel();
	private JFixedWidthPanel jModuleListPanel = new JFixedWidthPanel();
	private JFixedWidthPanel jSummaryPanel = new JFixedWidthPanel();
	private JPanel jCouponCodePanel = new JPanel();
	private JIxdariaTextLabel jCouponCodeLabel = new JIxdariaTextLabel();
	private JIxdariaTextField jCouponCodeField = new JIxdariaTextField();
	private JBuyInappSelectModuleList jModuleList;
	private JPanel jTotalPanel = new JPanel();
	private JSubTitleLabel jTotalLabel = new JSubTitleLabel();
	private JSubTitleLabel jTotalAmountLabel = new JSubTitleLabel();
	private JIxdariaScrollPane jModuleScrollPane = new JIxdariaScrollPane();
	private JSectionTitleLabel jOrderDetailsLabel = new JSectionTitleLabel();

	/**
	 * Builds the component tree with English placeholder texts, which registerGuiListener later
	 * replaces with localized ones.
	 */
	private void jInit() throws Exception
	{
		// created here so that the list receives the error handler set in the constructor
		jModuleList = new JBuyInappSelectModuleList(errorHandler);
		this.setOpaque(false);
		this.setLayout(new BorderLayout());
		jOrderDetailsLabel.setForeground(BUY_SECTION_COLOR);
		jOrderDetailsLabel.setHorizontalAlignment(SwingConstants.CENTER);
		jOrderDetailsLabel.setText("Order Details");
		this.add(jOrderDetailsLabel, BorderLayout.NORTH);
		jSelectPanel.setBorder(BorderFactory.createEmptyBorder(49, 0, 0, 0));
		jSelectPanel.setOpaque(false);
		jSelectPanel.setLayout(new BorderLayout());
		jModuleItemPanel.setOpaque(false);
		jModuleItemPanel.setLayout(new BorderLayout());
		jModuleScrollPane.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
		jModuleScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		jScrollablePanel.setLayout(new GridBagLayout());
		jModuleListPanel.setLayout(new BorderLayout());
		jModuleListPanel.add(jModuleList, BorderLayout.CENTER);
		GridBagConstraints tmpCons = new GridBagConstraints();
		tmpCons.fill = GridBagConstraints.VERTICAL;
		// VERTICAL fill with weightx 1 keeps the fixed-width list centred horizontally while it
		// stretches to the viewport height.
		tmpCons.weightx = 1;
		tmpCons.weighty = 1;
		jScrollablePanel.add(jModuleListPanel, tmpCons);
		jModuleScrollPane.setViewportView(jScrollablePanel);
		jModuleItemPanel.add(jModuleScrollPane, BorderLayout.CENTER);
		jBottomPanel.setOpaque(false);
		jBottomPanel.setLayout(new GridBagLayout());
		jSummaryPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 35, 0));
		jSummaryPanel.setLayout(new BorderLayout());
		jCouponCodePanel.setOpaque(false);
		GridBagLayout gbl_jCouponCodePanel = new GridBagLayout();
		// The middle column is a fixed 5-pixel gap between the label in column 0 and the field in
		// column 2.
		gbl_jCouponCodePanel.columnWidths = new int[]{0, 5, 0};
		gbl_jCouponCodePanel.rowHeights = new int[]{0};
		jCouponCodePanel.setLayout(gbl_jCouponCodePanel);
		jCouponCodeLabel.setText("Coupon code");
		GridBagConstraints gbc_jCouponCodeLabel = new GridBagConstraints();
		gbc_jCouponCodeLabel.gridx = 0;
		gbc_jCouponCodeLabel.gridy = 0;
		gbc_jCouponCodeLabel.anchor = GridBagConstraints.LINE_START;
		jCouponCodePanel.add(jCouponCodeLabel, gbc_jCouponCodeLabel);
		jCouponCodeField.setColumns(100);
		GridBagConstraints gbc_jCouponCodeField = new GridBagConstraints();
		gbc_jCouponCodeField.gridx = 2;
		gbc_jCouponCodeField.gridy = 0;
		gbc_jCouponCodeField.anchor = GridBagConstraints.LINE_START;
		gbc_jCouponCodeField.weightx = 1;
		jCouponCodePanel.add(jCouponCodeField, gbc_jCouponCodeField);
		jSummaryPanel.add(jCouponCodePanel, BorderLayout.CENTER);
		jTotalPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		jTotalPanel.setOpaque(false);
		GridBagLayout gbl_jTotalPanel = new GridBagLayout();
		gbl_jTotalPanel.columnWidths = new int[]{0, 5, 0};
		gbl_jTotalPanel.rowHeights = new int[]{0};
		jTotalPanel.setLayout(gbl_jTotalPanel);
		jTotalLabel.setText("Total :");
		GridBagConstraints gbc_jTotalLabel = new GridBagConstraints();
		gbc_jTotalLabel.gridx = 0;
		gbc_jTotalLabel.gridy = 0;
		gbc_jTotalLabel.anchor = GridBagConstraints.LINE_END;
		gbc_jTotalLabel.weightx = 1;
		jTotalPanel.add(jTotalLabel, gbc_jTotalLabel);
		// Placeholder until populate writes the response's total string.
		jTotalAmountLabel.setText("HK$0");
		GridBagConstraints gbc_jTotalAmountLabel = new GridBagConstraints();
		gbc_jTotalAmountLabel.gridx = 2;
		gbc_jTotalAmountLabel.gridy = 0;
		gbc_jTotalAmountLabel.anchor = GridBagConstraints.LINE_END;
		jTotalPanel.add(jTotalAmountLabel, gbc_jTotalAmountLabel);
		jSummaryPanel.add(jTotalPanel, BorderLayout.EAST);
		GridBagConstraints gbc_jSummaryPanel = new GridBagConstraints();
		gbc_jSummaryPanel.gridx = 0;
		gbc_jSummaryPanel.gridy = 1;
		gbc_jSummaryPanel.fill = GridBagConstraints.VERTICAL;
		gbc_jSummaryPanel.weightx = 1;
		gbc_jSummaryPanel.weighty = 1;
		jBottomPanel.add(jSummaryPanel, gbc_jSummaryPanel);
		jModuleItemPanel.add(jBottomPanel, BorderLayout.SOUTH);
		jSelectPanel.add(jModuleItemPanel, BorderLayout.CENTER);
		this.add(jSelectPanel, BorderLayout.CENTER);
	}

	/**
	 * Gives the list a back-reference to this panel.
	 */
	private void initGui() throws Exception
	{
		jModuleScrollPane.getViewport().setBackground(Color.WHITE);
		jModuleList.setParentPanel(this);
	}

	/**
	 * Replaces the placeholder texts with localized ones before wiring the listeners.
	 */
	private void registerGuiListener()
	{
		jOrderDetailsLabel.setText(UIResources.resources.getMessage("ORDER_DETAILS"));
		jCouponCodeLabel.setText(UIResources.resources.getMessage("COUPON_CODE"));
		jTotalLabel.setText(UIResources.resources.getMessage("TOTAL") + " :");
		jModuleList.setupLanguage();
		// On each viewport resize, pads the bottom panel on the right by the vertical scrollbar's
		// width, keeping the summary aligned with the list above it.
		jModuleScrollPane.getViewport().addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				Border tmpEmptyBorder = BorderFactory.createEmptyBorder(0, 0, 0, getScrollPane().getVerticalScrollBar().getWidth());
				getBottomPanel().setBorder(tmpEmptyBorder);
				JBuyInappSelectModulePanel.this.updateUI();
			}
		});

		jModuleList.addActionEventListener(changeListener);
		// Typed spaces are consumed, so they cannot be keyed into the coupon field.
		jCouponCodeField.addFieldKeyListener(new KeyAdapter()
		{
			public void keyTyped(KeyEvent e)
			{
				char tmpC = e.getKeyChar();
				if (tmpC == ' ')
				{
					e.consume();
				}
			}
		});

		// Any insertion or removal notifies close listeners; attribute changes are ignored.
		jCouponCodeField.addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent pEvent)
			{
				notifyCouponChanged();
			}

			public void removeUpdate(DocumentEvent pEvent)
			{
				notifyCouponChanged();
			}

			public void changedUpdate(DocumentEvent pEvent)
			{

			}
		});
	}

	private JIxdariaScrollPane getScrollPane()
	{
		return jModuleScrollPane;
	}

	private JPanel getBottomPanel()
	{
		return jBottomPanel;
	}

	/**
	 * Orders receipts by paid date with the later date first, because the second argument's date
	 * is compared to the first's. If receipt A was paid before B, compare(A, B) is positive, so B
	 * sorts first. A null first argument sorts after a non-null second one, and two nulls compare
	 * equal.
	 */
	public static Comparator<ResponseReceiptInfo> RECEIPT_COMPARATOR = new Comparator()
	{
		public int compare(Object pObject1, Object pObject2)
		{
			ResponseReceiptInfo tmpRecepitInfo1 = (ResponseReceiptInfo)pObject1;
			ResponseReceiptInfo tmpRecepitInfo2 = (ResponseReceiptInfo)pObject2;
			if (tmpRecepitInfo1 == null)
			{
				return (tmpRecepitInfo2 != null) ? 1 : 0;
			}
			else
			{
				return tmpRecepitInfo2.getPaidDate().compareTo(tmpRecepitInfo1.getPaidDate());
			}
		}
	};
}
