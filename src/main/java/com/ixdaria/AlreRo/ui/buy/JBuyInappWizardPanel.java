/*
 * Runs a five-step in-app purchase wizard: choose offers, enter payment details, enter contact
 * details, review and confirm, then show a receipt or invoice. execute starts a worker thread that
 * reads the OK button's action command and then advances the step, applies a coupon or prints.
 * advanceStep copies the current panel's input into the shared PurchaseOrder and then moves the
 * step counter. It skips the payment step for discounted orders and the contact step when an email
 * is already known, and goBackStep undoes those skips in reverse. close() reloads the managers and
 * discards every cached panel, so the next run starts again at step 1.
 */
package com.ixdaria.AlreRo.ui.buy;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;
import com.ixdaria.AlreRo.uicomponent.JMessagePanel;
import com.ixdaria.AlreRo.uicomponent.JRunningPanel;
import com.ixdaria.AlreRo.uicomponent.JWizardBasePanel;
import com.ixdaria.afc.lic.bean.ResponseLicenseInfo;
import com.ixdaria.afc.shop.bean.RequestCreditCard;
import com.ixdaria.afc.shop.bean.ResponseClientContact;
import com.ixdaria.afc.shop.bean.ResponseInvoice;
import com.ixdaria.afc.shop.bean.ResponseOffer;
import com.ixdaria.afc.shop.bean.ResponsePayment;
import com.ixdaria.afc.shop.bean.ResponseReceipt;
import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;
import com.ixdaria.afc.uicomponent.JIxdariaTextLink;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.WebUrlBuilder;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BuyManager;
import com.alrero.backup.BuyStatusException;
import com.alrero.backup.LicenseException;
import com.alrero.backup.LicenseManager2;
import com.alrero.backup.PendingPaymentException;
import com.alrero.backup.ReportScheduler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class JBuyInappWizardPanel extends JWizardBasePanel
{
	/**
	 * Read once at class load. Only the property value "true", in any letter case, turns on the
	 * console trace in the payment, receipt and invoice calls.
	 */
	public static final boolean DEBUG_ENABLED = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.alrero.ui.buy.debug"));

	// Panels
	protected int step = 1;
	/**
	 * Cached step panels. Each is built on first use by showStep or showModulePanel and reused
	 * until close() sets them all back to null.
	 */
	protected JBuyInappSelectModulePanel selectModulePanel;
	private JBuyInappContactInfoPanel contactInfoPanel;
	private JBuyInappPaymentInfoPanel paymentInfoPanel;
	private JBuyInappReviewPanel reviewPanel;
	protected JBuyInappReceiptPanel receiptPanel;

	/**
	 * Wait mask that the worker thread in execute shows while a step runs and hides in its finally
	 * block.
	 */
	protected JRunningPanel runningPanel;

	// Link
	private JIxdariaTextLink modifyLink;

	/**
	 * Registered only on the module selection panel. When that panel fires onClose,
	 * updateButtonStates recomputes the OK button's label and enabled state.
	 */
	private CloseEventListener wizardListener = new CloseEventListener()
	{
		@Override
		public final void onClose()
		{
			JBuyInappWizardPanel.updateButtonStates(JBuyInappWizardPanel.this);
		}
	};

	// Managers
	private BuyManager buyManager;
	/**
	 * Both managers and systemLogger are filled only by initManager, which close() calls.
	 * buyManager is handed to each panel built for steps 1 to 4.
	 */
	private LicenseManager2 licenseManager;

	// General
	private boolean modifyMode;
	/**
	 * Stays as advanceStep's step 1 sets it until close() clears it, and decides whether step 3 is
	 * skipped in both directions.
	 */
	private boolean hasContactEmail;
	/**
	 * Order built by the module panel at step 1 and filled in by steps 2 and 3; step 4, step 5 and
	 * onCancel read it.
	 */
	private PurchaseOrder buyOrder;
	/**
	 * Step 4 fills receiptResponse and postPurchaseTask for discounted or card-submitted orders,
	 * otherwise invoiceResponse with a null task. Step 5 repeats that test, and onCancel tells the
	 * two paths apart by whether the task is null.
	 */
	private ResponseReceipt receiptResponse;
	private ResponseInvoice invoiceResponse;
	private DeliverStatusTask postPurchaseTask;
	private ReportScheduler systemLogger;

	public JBuyInappWizardPanel(ComponentController aParentController)
	{
		super(aParentController);

		setSectionColor(BUY_SECTION_COLOR);

		// A failure while building the modify link is only printed, so the panel is still
		// constructed.
		try
		{
			initComponents();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void initComponents()
	{
		runningPanel = new JRunningPanel(listener);

		// Clicking the link reopens module selection in modify mode. Any failure is shown as an
		// error message instead of leaving the event handler.
		modifyLink = new JIxdariaTextLink()
		{
			@Override
			protected final void onClick(MouseEvent e)
			{
				try
				{
					showModulePanel();
				}
				catch(Exception ex)
				{
					showMessage(JOptionPane.ERROR_MESSAGE, ex.getMessage(), false);
				}
			}
		};
		modifyLink.setTextColor(Color.WHITE);
		// The link takes the centre of the navigation bar, and the help button is dropped from
		// this wizard.
		jNavigationPanel.add(modifyLink, BorderLayout.CENTER);
		jNavigationButtonPanel.remove(helpButton);

		modifyLink.setText2(UIResources.resources.getMessage("MODIFY_QUANTITIES"));
	}

	/**
	 * Maps the OK button's current action command to its localized label. The command must be
	 * stored first, which setOKButtonText does, and any command other than the four known ones
	 * throws.
	 */
	@Override
	protected final void resetNextButton()
	{
		String nextButtonText = "";
		String actionCommand = okButton.getButtonAction();
		if ("Next".equals(actionCommand))
		{
			nextButtonText = UIResources.resources.getMessage("NEXT");
		}
		else if ("UpdateTotal".equals(actionCommand))
		{
			nextButtonText = UIResources.resources.getMessage("UPDATE_TOTAL");
		}
		else if ("Confirm".equals(actionCommand))
		{
			nextButtonText = UIResources.resources.getMessage("CONFIRM");
		}
		else if ("Print".equals(actionCommand))
		{
			nextButtonText = UIResources.resources.getMessage("PRINT");
		}
		else
		{
			throw new RuntimeException("[JBuyInappWizardPanel.updateOKButtonText] Action command of OK button is invalid.");
		}
		okButton.setButtonText(nextButtonText);
	}

	/**
	 * Turns on modify mode, which only close() turns off again. While it is on, showStep and
	 * updateButtons keep the modify link hidden. loadPanel runs on every call, even when the panel
	 * already exists.
	 */
	public final void showModulePanel() throws Exception
	{
		modifyMode = true;
		modifyLink.setVisible(false);
		if (selectModulePanel == null)
		{
			selectModulePanel = new JBuyInappSelectModulePanel(this, buyManager, licenseManager);
			selectModulePanel.addListener(wizardListener);
		}

		selectModulePanel.loadPanel(modifyMode);

		showPanel(selectModulePanel);
	}

	/**
	 * Copies the current step's input into buyOrder, then picks the next step. The counter moves
	 * only after the switch, so any exception, such as unaccepted terms or a failed payment,
	 * leaves the wizard on the same step. Example: a discounted order whose contact already has an
	 * email goes from 1 to 2, skips to 3 because of the discount, then to 4 because of the email,
	 * and lands on the review.
	 */
	protected synchronized final void advanceStep() throws Exception
	{
		switch (step)
		{
		case 1:
			buyOrder = selectModulePanel.createPurchase();
			ResponseClientContact clientContactResponse = buyOrder.getClientContact();
			// The contact step is forced only when there is no contact or the email is an empty
			// string.
			hasContactEmail = !(clientContactResponse == null || "".equals(clientContactResponse.getEmail()));
			// For free order
			if (selectModulePanel.isFreeOrder())
			{
				buyOrder.setDiscountCode("DIS");
			}
			break;
		case 2:
			buyOrder.setReferralCode(paymentInfoPanel.getPaidBy());
			buyOrder.setDiscountCode(paymentInfoPanel.getPaymentMethodId());
			boolean isCreditCardPayment = paymentInfoPanel.isCreditCardPayment();
			// The submitted flag marks a card payment. Together with isDiscounted, it later
			// decides between receipt and invoice in step 4 and step 5.
			buyOrder.setSubmitted(isCreditCardPayment);
			if (isCreditCardPayment)
			{
				// Only card payments attach card and billing details to the order.
				RequestCreditCard card = paymentInfoPanel.getCreditCard();
				buyOrder.setCreditCard(card);

				BillingAddress billingAddress = paymentInfoPanel.getBillingAddress();
				buyOrder.setBillingAddress(billingAddress);
			}
			break;
		case 3:
			// Step 3 replaces the contact taken from step 1. It also stores the VAT number as the
			// order's promo code, which sendPayment passes to buyManager.
			ResponseClientContact clientContactResponse2 = contactInfoPanel.getContactInfo();
			buyOrder.setClientContact(clientContactResponse2);
			buyOrder.setPromoCode(contactInfoPanel.getVatNumber());
			break;
		case 4:
			// Throws before any payment is sent; execute shows the message and the step does not
			// change.
			if (!reviewPanel.isTermsAccepted())
			{
				throw new Exception(UIResources.resources.getMessage("PLEASE_ACCEPT_PURCHASE_AGREEMENTS_FIRST_MSG"));
			}

			runningPanel.setMessage(UIResources.resources.getMessage("PROCESSING_THE_PAYMENT_MSG"));

			// Send payment
			ResponsePayment paymentResponse = sendPayment();

			// Get receipt
			if (buyOrder.isDiscounted() || buyOrder.isSubmitted())
			{
				// A PENDING status ends the wizard: execute answers PendingPaymentException with a
				// warning and onCancel. An ERROR status raises BuyStatusException, which opens the
				// retry or change-card dialog. Any other status goes on to fetch the receipt.
				if ("PENDING".equals(paymentResponse.getStatus()))
				{
					throw new PendingPaymentException(UIResources.resources.getMessage("YOUR_CREDIT_CARD_PAYMENT_PROCESSING_AND_LICENSE_KEY_WILL_BE_UPDATED_MSG"));
				}
				else if ("ERROR".equals(paymentResponse.getStatus()))
				{
					throw new BuyStatusException(paymentResponse.getMessage());
				}

				receiptResponse = getReceipt();

				ResponseLicenseInfo licenseInfo = null;
				// Only the first license info is passed to the delivery task; an empty list gives
				// null.
				Iterator iterator = paymentResponse.getLicenseInfos().iterator();
				if (iterator.hasNext())
				{
					licenseInfo = (ResponseLicenseInfo) iterator.next();
				}

				postPurchaseTask = new DeliverStatusTask(this, receiptResponse.getReceiptId(), licenseInfo);
			}
			else
			{
				// Orders that are neither discounted nor card-submitted get an invoice, and the
				// null task makes onCancel show a thank-you message instead of running a delivery.
				invoiceResponse = getInvoice();
				postPurchaseTask = null;
			}
			break;
		default:
			break;
		}

		step++;
		if (step == 2 && buyOrder != null)
		{
			if (buyOrder.isDiscounted())
			{
				step++;
			}
		}
		// Skip contact information panel.
		if (step == 3)
		{
			if (hasContactEmail)
			{
				step++;
			}
		}
		// The counter never passes 5, the receipt step.
		if (step > 5)
			step = 5;

		showStep(step);
		updateButtons(step);
	}

	/**
	 * Applies advanceStep's skips in reverse: first the contact step 3, then the payment step 2,
	 * and never below 1. Example: from review step 4 of a discounted order with an email, 4 drops
	 * to 3, then to 2, then to 1.
	 */
	private synchronized void goBackStep() throws Exception
	{
		step--;
		// Skip contact information panel.
		if (step == 3)
		{
			if (hasContactEmail)
			{
				step--;
			}
		}
		if (step == 2)
		{
			if (buyOrder != null)
			{
				if (buyOrder.isDiscounted())
				{
					step--;
				}
			}
		}
		if (step <= 0)
			step = 1;

		showStep(step);
		updateButtons(step);
	}

	/**
	 * Shows the panel for a step, building it on first use. Steps 3 and 4 rebuild their panel when
	 * its options no longer match buyOrder, and refresh or reload it on every visit.
	 */
	private void showStep(int stepIndex) throws Exception
	{
		switch (stepIndex)
		{
		case 1:
			modifyLink.setVisible(!modifyMode);
			if (selectModulePanel == null)
			{
				selectModulePanel = new JBuyInappSelectModulePanel(this, buyManager, licenseManager);
				selectModulePanel.addListener(wizardListener);
				selectModulePanel.loadPanel(modifyMode);

				// A newly built module panel with no preselected offers sends the user straight
				// into modify mode instead.
				if (selectModulePanel.getSelectedOffers().isEmpty())
				{
					showModulePanel();
					break;
				}
			}
			showPanel(selectModulePanel);
			break;
		case 2:
			modifyLink.setVisible(false);
			if (paymentInfoPanel == null)
			{
				paymentInfoPanel = new JBuyInappPaymentInfoPanel(listener, buyManager);
			}
			showPanel(paymentInfoPanel);
			break;
		case 3:
			if (contactInfoPanel != null)
			{
				if (contactInfoPanel.isOptionChanged(buyOrder))
				{
					contactInfoPanel = null;
				}
			}
			if (contactInfoPanel == null)
			{
				contactInfoPanel = new JBuyInappContactInfoPanel(listener, buyManager, buyOrder);
			}
			contactInfoPanel.refresh();
			showPanel(contactInfoPanel);
			break;
		case 4:
			if (reviewPanel != null)
			{
				if (reviewPanel.isDifferentOption(buyOrder))
				{
					reviewPanel = null;
				}
			}
			if (reviewPanel == null)
			{
				reviewPanel = new JBuyInappReviewPanel(this, buyManager, buyOrder);
			}
			reviewPanel.loadData();
			// The payment panel can be null here, for example when step 2 was skipped for a
			// discounted order; the review then gets null item descriptions.
			Collection itemDescriptions = null;
			if (paymentInfoPanel != null)
			{
				itemDescriptions = paymentInfoPanel.getPaymentMethodItems();
			}
			reviewPanel.showItemDescriptions(itemDescriptions);

			showPanel(reviewPanel);
			break;
		case 5:
			// Uses the same test as step 4 of advanceStep, so it shows the receipt fetched there
			// or else the invoice. A single receipt panel serves both cases.
			if (buyOrder.isDiscounted() || buyOrder.isSubmitted())
			{
				if (receiptPanel == null)
				{
					receiptPanel = new JBuyInappReceiptPanel();
				}
				receiptPanel.setReceipt(receiptResponse);
				showPanel(receiptPanel);
			}
			else
			{
				if (receiptPanel == null)
				{
					receiptPanel = new JBuyInappReceiptPanel();
				}
				receiptPanel.setInvoice(invoiceResponse);
				showPanel(receiptPanel);
			}
			break;
		}
	}

	/**
	 * Sets button visibility and actions for each step. Back is hidden on steps 1 and 5, and OK
	 * reads Confirm on step 4 and Print on step 5. Step 5 alone passes Close instead of Cancel to
	 * showMessage, which is the action onCancel checks for.
	 */
	private void updateButtons(int stepIndex)
	{
		switch (stepIndex)
		{
		case 1:
			if (!modifyMode)
			{
				modifyLink.setVisible(true);
			}
			previousButton.setVisible(false);
			okButton.setVisible(true);
			cancelButton.setVisible(true);

			setOKButtonText("Next");
			showMessage("Cancel");
			break;
		case 2:
			modifyLink.setVisible(false);
			previousButton.setVisible(true);
			okButton.setVisible(true);
			cancelButton.setVisible(true);

			setOKButtonText("Next");
			showMessage("Cancel");
			break;
		case 3:
			modifyLink.setVisible(false);
			previousButton.setVisible(true);
			okButton.setVisible(true);
			cancelButton.setVisible(true);

			setOKButtonText("Next");
			showMessage("Cancel");
			break;
		case 4:
			modifyLink.setVisible(false);
			previousButton.setVisible(true);
			okButton.setVisible(true);
			cancelButton.setVisible(true);

			setOKButtonText("Confirm");
			showMessage("Cancel");
			break;
		case 5:
			modifyLink.setVisible(false);
			previousButton.setVisible(false);
			okButton.setVisible(true);
			cancelButton.setVisible(true);

			setOKButtonText("Print");
			showMessage("Close");
			break;
		}
	}

	/**
	 * At step 1, OK also needs a module panel with at least one selected offer; Back and Cancel
	 * follow the flag alone.
	 */
	protected final void setButtonsEnabled(boolean enabled)
	{
		boolean okButtonEnabled = enabled;

		if (step == 1)
		{
			okButtonEnabled = enabled && selectModulePanel != null && !selectModulePanel.getSelectedOffers().isEmpty();
		}

		previousButton.setEnabled(enabled);
		okButton.setEnabled(okButtonEnabled);
		cancelButton.setEnabled(enabled);
	}

	private void showPanel(JPanel panel)
	{
		// Each panel gets a 34-pixel empty top border before it becomes the content panel, and the
		// border is set again on every show.
		int heightOfStepDesc = 34;
		panel.setBorder(BorderFactory.createEmptyBorder(heightOfStepDesc, 0, 0, 0));

		this.setContentPanel(panel);
	}

	/**
	 * Logs a summary of the order, then submits it through buyManager. A null contact or a null
	 * response becomes an exception, and every failure is traced when debugging is on and then
	 * rethrown.
	 */
	private ResponsePayment sendPayment() throws Exception
	{
		ResponsePayment paymentResponse;

		try
		{
			if (DEBUG_ENABLED)
			{
				System.out.println("[JBuyInappWizardPanel.sendPayment] Start sending payment");
			}

			String offerDetail = "";
			ArrayList<ResponseOffer> sortedOffers = buyOrder.getOffers();

			// Builds a comma-separated summary from offers with a positive quantity. For example,
			// quantities 2, 0 and 1 for offers A, B and C give "2 A, 1 C". i counts appended
			// entries, so the separator goes only between them.
			int i = 0;
			for (ResponseOffer offer : sortedOffers)
			{
				int buyQuantity = offer.getBuyQuantity();

				if (buyQuantity > 0)
				{
					if (i > 0)
					{
						offerDetail += ", ";
					}

					String offerName = offer.getOfferName();
					offerDetail += buyQuantity + " " + offerName;
					i++;
				}
			}

			systemLogger.logInfo("JBuyInappWizardPanel.logPaymentDetail", "Buy", UIResources.resources.getMessage("BUY_PAYMENT_DETAIL", buyOrder.getCountryCode(), offerDetail));

			ResponseClientContact contactInfo = buyOrder.getClientContact();
			if (null == contactInfo)
			{
				throw new RuntimeException("[JBuyInappWizardPanel.sendPayment] The contact information cannot be null.");
			}

			// The fourth argument is always an empty string. The promo code passed near the end
			// holds the VAT number set in step 3.
			paymentResponse = buyManager.sendPayment(contactInfo.getEmail(), buyOrder.getAccountName(), buyOrder.getDiscountCode(), "", buyOrder.getCreditCard(), contactInfo.getContactName(), contactInfo.getCompanyName(), contactInfo.getAddress(), buyOrder.getPromoCode(), buyOrder.getBillingAddress());

			if (null == paymentResponse)
			{
				throw new Exception(UIResources.resources.getMessage("PAYMENT_FAIL_MSG"));
			}
		}
		catch (Exception ex)
		{
			if (DEBUG_ENABLED)
			{
				System.out.println("[JBuyInappWizardPanel.sendPayment] " + ex.getMessage());
			}
			throw ex;
		}
		return paymentResponse;
	}

	/**
	 * Fetches the receipt by the order's account name and turns a null result into an exception
	 * with a localized message.
	 */
	private ResponseReceipt getReceipt() throws Exception
	{
		ResponseReceipt response;

		try
		{
			if (DEBUG_ENABLED)
			{
				System.out.println("[JBuyInappWizardPanel.getReceipt] Start getting receipt");
			}

			response = buyManager.getReceipt(buyOrder.getAccountName());
			if (null == response)
			{
				throw new Exception(UIResources.resources.getMessage("GENERATE_RECEIPT_FAIL_MSG"));
			}
		}
		catch (Exception ex)
		{
			if (DEBUG_ENABLED)
			{
				System.out.println("[JBuyInappWizardPanel.getReceipt] " + ex.getMessage());
			}
			throw ex;
		}
		return response;
	}

	/**
	 * Same pattern as getReceipt, for the invoice of an unpaid order.
	 */
	private ResponseInvoice getInvoice() throws Exception
	{
		ResponseInvoice response;

		try
		{
			if (DEBUG_ENABLED)
			{
				System.out.println("[JBuyInappWizardPanel.getInvoice] Start getting invoice");
			}

			response = buyManager.getInvoice(buyOrder.getAccountName());
			if (null == response)
			{
				throw new Exception(UIResources.resources.getMessage("GENERATE_INVOICE_FAIL_MSG"));
			}
		}
		catch (Exception ex)
		{
			if (DEBUG_ENABLED)
			{
				System.out.println("[JBuyInappWizardPanel.getInvoice] " + ex.getMessage());
			}
			throw ex;
		}
		return response;
	}

	/**
	 * Does nothing on step 1. Otherwise it steps back with the buttons disabled and re-enables
	 * them even when goBackStep fails; unlike execute, it runs on the calling thread.
	 */
	@Override
	protected final void onPrevious()
	{
		switch (step)
		{
		case 1:
			break;
		default:
			setButtonsEnabled(false);
			try
			{
				goBackStep();
			}
			catch (Throwable t)
			{
				showMessage(JOptionPane.ERROR_MESSAGE,t.getMessage(), false);
			}
			finally
			{
				setButtonsEnabled(true);
			}
			break;
		}
	}

	/**
	 * Runs the OK action on a new thread and masks the panel while it runs. The finally block
	 * always lifts the mask and re-enables the buttons. The action command it reads is whatever
	 * setOKButtonText last stored.
	 */
	@Override
	protected final void execute()
	{
		new Thread()
		{
			@Override
			public final void run()
			{
				setButtonsEnabled(false);
				runningPanel.showWait();
				try
				{
					String actionCommand = okButton.getButtonAction();
					if ("Next".equals(actionCommand) || "Confirm".equals(actionCommand))
					{
						// At step 5, Next or Confirm does nothing; only Print acts there.
						if (step != 5)
						{
							advanceStep();
						}
					}
					else if ("UpdateTotal".equals(actionCommand))
					{
						if (selectModulePanel != null)
						{
							selectModulePanel.applyCoupon();
						}
					}
					else if ("Print".equals(actionCommand))
					{
						if (receiptPanel != null)
						{
							receiptPanel.print();
						}
					}
					else
					{
						throw new RuntimeException("[JBuyInappWizardPanel.doNext] Action command of OK button is invalid.");
					}
				}
				catch(PendingPaymentException ex)
				{
					showMessage(JOptionPane.WARNING_MESSAGE, ex.getMessage(), true);
					onCancel();
				}
				catch(BuyStatusException ex)
				{
					// The step stays at 4 because advanceStep threw before moving the counter, so
					// a retry repeats the Confirm action.
					ChooseCreditCardPaymentMethodPanel confirmPanel = new ChooseCreditCardPaymentMethodPanel(listener);

					confirmPanel.showMessage(3, UIResources.resources.getMessage("CHOOSE_CREDIT_CARD_PAYMENT_METHOD_QUESTION", ex.getMessage(), licenseManager.getCustomerName()), false);
				}
				catch (Throwable t)
				{
					showMessage(JOptionPane.ERROR_MESSAGE, t.getMessage(), false);
				}
				finally
				{
					runningPanel.hideMask();
					setButtonsEnabled(true);
				}
			}
		}.start();
	}

	/**
	 * Resets the wizard for its next use. It reloads the managers, forgets modify mode, the email
	 * flag and every cached panel, and then rebuilds step 1. Buttons are disabled while step 1 is
	 * built and re-enabled even if that fails. Any failure, including a missing manager, is shown
	 * as an error message and super.close() is then skipped.
	 */
	@Override
	public final void close()
	{
		try
		{
			// Initialize manager
			initManager();

			modifyMode = false;
			hasContactEmail = false;

			selectModulePanel = null;
			contactInfoPanel = null;
			paymentInfoPanel = null;
			reviewPanel = null;
			receiptPanel = null;

			// Back to step 1 first and show panel
			step = 1;
			setButtonsEnabled(false);
			try
			{
				showStep(step);
			}
			finally
			{
				setButtonsEnabled(true);
			}
			updateButtons(step);
			super.close();
		}
		catch (Throwable t)
		{
			showMessage(JOptionPane.ERROR_MESSAGE, t.getMessage(), false);
		}
	}

	/**
	 * Each of the three services must be present. A null project info or a null service throws,
	 * and close() reports it.
	 */
	private void initManager()
	{
		ProjectInfo projectInfo = ProjectHolder.getProjectInfo();

		try
		{
			buyManager = projectInfo != null? projectInfo.getBuyManager() : null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// An exception above is only printed; the null check then reports the failure.
		if (null == buyManager)
		{
			throw new RuntimeException("[JBuyInappWizardPanel.initManager] Cannot retrieve buy manager.");
		}

		try
		{
			licenseManager = projectInfo != null? projectInfo.getLicenseManager() : null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		if (null == licenseManager)
		{
			throw new RuntimeException("[JBuyInappWizardPanel.initManager] Cannot retrieve license manager.");
		}

		systemLogger = projectInfo != null? projectInfo.getSystemLogger() : null;

		if (null == systemLogger)
		{
			throw new RuntimeException("[JBuyInappWizardPanel.initManager] Cannot retrieve logger.");
		}
	}

	/**
	 * Order matters: the action must be stored before resetNextButton reads it to pick the label.
	 */
	private void setOKButtonText(String buttonAction)
	{
		okButton.setButtonAction(buttonAction);
		resetNextButton();
	}

	/**
	 * When the cancel action is Close, as set for step 5, an invoice order gets a thank-you
	 * message with the contact email and a receipt order runs its delivery task. Every path then
	 * cancels through the base class.
	 */
	@Override
	protected final void onCancel()
	{
		if ("Close".equals(cancelButton.getButtonAction()))
		{
			if (postPurchaseTask == null)
			{
				showMessage(JOptionPane.INFORMATION_MESSAGE, UIResources.resources.getMessage("THANKS_FOR_YOUR_PURCHASE_AND_WILL_SEND_EMAIL_TO_YOU_AFTER_YOU_PAID_MSG", buyOrder.getClientContact().getEmail()), false);
			}
			else
			{
				postPurchaseTask.execute();
			}
		}

		super.onCancel();
	}
 
	/**
	 * Dialog shown after a payment returns ERROR. OK opens the sales enquiry page, Retry resends
	 * from step 4, Try another card goes back toward the payment step, and Cancel also cancels the
	 * wizard.
	 */
	public class ChooseCreditCardPaymentMethodPanel extends JBasicConfirmPanel
	{
		private JIxdariaBorderButton retryButton;
		private JIxdariaBorderButton tryAnotherButton;

		public ChooseCreditCardPaymentMethodPanel(ComponentController controller)
		{
			super(controller);

			setSectionColor(BUY_SECTION_COLOR);
			setOKButtonText(UIResources.resources.getMessage("CONTACT_OUR_SALES"));
			setCancelText(UIResources.resources.getMessage("CANCEL"));

			retryButton = new JIxdariaBorderButton()
			{
				@Override
				protected final void onClick(MouseEvent evt)
				{
					onRetry();
				}
			};
			tryAnotherButton = new JIxdariaBorderButton()
			{
				@Override
				protected final void onClick(MouseEvent evt)
				{
					onTryAnotherCard();
				}
			};

			retryButton.setButtonText(UIResources.resources.getMessage("RETRY"));
			retryButton.setButtonColor(BUY_SECTION_COLOR);
			// Retry and Try another card are inserted at positions 0 and 1, ahead of the buttons
			// the base panel already placed.
			jNavigationButtonPanel.add(retryButton, 0);

			tryAnotherButton.setButtonText(UIResources.resources.getMessage("TRY_ANOTHER_CARD"));
			tryAnotherButton.setButtonColor(BUY_SECTION_COLOR);
			jNavigationButtonPanel.add(tryAnotherButton, 1);
		}

		/**
		 * The OK action is still Confirm at step 4, so execute repeats the payment on a new thread
		 * before handing over to the base onOk.
		 */
		protected final void onRetry()
		{
			try
			{
				JBuyInappWizardPanel.this.execute();
				super.onOk();
			}
			catch(Throwable t)
			{
				JBuyInappWizardPanel.this.showMessage(JOptionPane.ERROR_MESSAGE,t.getMessage(), false);
			}
		}

		/**
		 * Setting step to 3 makes onPrevious land on 2, the payment panel. A discounted order
		 * falls through to step 1 instead.
		 */
		protected final void onTryAnotherCard()
		{
			JBuyInappWizardPanel.this.step = 3;
			JBuyInappWizardPanel.this.onPrevious();
			super.onOk();
		}

		@Override
		protected final void onOk()
		{
			// Builds the sales enquiry address from the domain that ProjectInfo's web constant
			// provides.
			WebUrlBuilder webConstant = ProjectInfo.getWebConstant();
			BackupSetActions.openUrl("http://" + "www" + "." + webConstant.getDomain() + "/form/sales-enquiry.jsp");

			super.onOk();
		}

		@Override
		protected final void onCancel()
		{
			JBuyInappWizardPanel.this.onCancel();
			super.onCancel();
		}
	}

	/**
	 * Message panel in the buy colour whose text and OK button state can be changed through its
	 * public methods.
	 */
	public class DeliverStatusMessagePanel extends JMessagePanel
	{
		public DeliverStatusMessagePanel(ComponentController controller)
		{
			super(controller);

			setSectionColor(BUY_SECTION_COLOR);
		}

		public final void setStatusText(String text)
		{
			messageLabel.setText(text);
		}

		public final void disableOKButton()
		{
			okButton.setEnabled(false);
		}

		public final void enableOKButton()
		{
			okButton.setEnabled(true);
		}
	}

	/**
	 * Accessors for the delivery status task, which runs beside the wizard.
	 */
	static BuyManager getBuyManager(JBuyInappWizardPanel panel)
	{
		return panel.buyManager;
	}

	static LicenseManager2 getLicenseManager(JBuyInappWizardPanel panel)
	{
		return panel.licenseManager;
	}

	static ProgressListenerList getListenerList(JBuyInappWizardPanel panel)
	{
		return panel.listenerList;
	}

	/**
	 * Both frame accessors return the same listener field.
	 */
	static ComponentController getOwnerFrame(JBuyInappWizardPanel panel)
	{
		return panel.listener;
	}

	static ComponentController getWindowFrame(JBuyInappWizardPanel panel)
	{
		return panel.listener;
	}

	static ReportScheduler getSystemLogger(JBuyInappWizardPanel panel)
	{
		return panel.systemLogger;
	}

	/**
	 * Keeps the registered {@link ProgressEventListener}s.
	 */
	private ProgressListenerList listenerList = new ProgressListenerList();

	/**
	 * Adds a {@link ProgressEventListener}.
	 *
	 * @param listener
	 *            {@link ProgressEventListener} to be added to the list of listeners
	 */
	public final void addListener(ProgressEventListener listener)
	{
		// Listeners are kept in listenerList, which the delivery task can reach through
		// getListenerList.
		listenerList.addListener(listener);
	}

	/**
	 * Recomputes the OK button from the module panel. It reads Update Total when a coupon code
	 * sits on a non-empty selection or when allAvailable is false, and Next otherwise. OK is
	 * enabled when the selection is non-empty or allAvailable is false. Example: a coupon with an
	 * empty selection and everything available gives Next with OK disabled, the same as when there
	 * is no module panel.
	 */
	static void updateButtonStates(JBuyInappWizardPanel buyPanel)
	{
		boolean hasCouponCode = false;
		boolean isCheckBoxSelected = true;
		boolean isSelectionEmpty = true;
		if (buyPanel.selectModulePanel != null)
		{
			hasCouponCode = buyPanel.selectModulePanel.hasCouponCode();
			isCheckBoxSelected = buyPanel.selectModulePanel.allAvailable();
			isSelectionEmpty = buyPanel.selectModulePanel.isSelectionEmpty();
		}

		boolean showUpdateTotal = (hasCouponCode && !isSelectionEmpty) || !isCheckBoxSelected;
		buyPanel.setOKButtonText(showUpdateTotal? "UpdateTotal" : "Next");
		buyPanel.okButton.setEnabled(!isCheckBoxSelected || !isSelectionEmpty);
	}

}
