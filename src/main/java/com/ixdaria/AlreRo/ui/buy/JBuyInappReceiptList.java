package com.ixdaria.AlreRo.ui.buy;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.shop.bean.ResponseInvoice;
import com.ixdaria.afc.shop.bean.ResponseReceipt;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.alrero.backup.OfferListItem;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * The lines of a receipt or an invoice: module, quantity, unit price and line total, then the
 * discount and the total amount. In print mode it is drawn on white for printing.
 */
public class JBuyInappReceiptList extends JPanel
{
	private final JIxdariaTextLabel headerLabel = new JIxdariaTextLabel();
	private final JPanel jLinesPanel = new JPanel(new GridLayout(0, 1, 0, 4));
	private ArrayList<OfferListItem> offers = new ArrayList<OfferListItem>();
	private String totalDiscount = "";
	private String totalAmount = "";

	public JBuyInappReceiptList()
	{
		super(new GridLayout(0, 1));
		setOpaque(false);
		jLinesPanel.setOpaque(false);
		add(headerLabel);
		add(jLinesPanel);
		updateLabels();
	}

	public final void updateLabels()
	{
		headerLabel.setText(UIResources.resources.getMessage("MODULE") + " / " + UIResources.resources.getMessage("QUANTITY") + " / "
			+ UIResources.resources.getMessage("UNIT_PRICE") + " / " + UIResources.resources.getMessage("TOTAL"));
		refreshLines();
	}

	public final void setOffers(ArrayList<OfferListItem> offers, ResponseReceipt receipt)
	{
		setOffers(offers, receipt != null ? receipt.getTotalDiscount() : "", receipt != null ? receipt.getTotalAmount() : "");
	}

	public final void setOffers(ArrayList<OfferListItem> offers, ResponseInvoice invoice)
	{
		setOffers(offers, invoice != null ? invoice.getTotalDiscount() : "", invoice != null ? invoice.getTotalAmount() : "");
	}

	private void setOffers(ArrayList<OfferListItem> offers, String totalDiscount, String totalAmount)
	{
		this.offers = (offers != null ? offers : new ArrayList<OfferListItem>());
		this.totalDiscount = totalDiscount;
		this.totalAmount = totalAmount;
		refreshLines();
	}

	public final void setPrintMode(boolean printMode)
	{
		setOpaque(printMode);
		setBackground(Color.WHITE);
		repaint();
	}

	private void refreshLines()
	{
		jLinesPanel.removeAll();
		for (OfferListItem item : offers)
		{
			jLinesPanel.add(new JIxdariaTextLabel(item.getOffer().getOfferName() + "   x" + item.getCount() + "   "
				+ item.getOffer().getUnitPrice() + "   " + item.getOffer().getTotalPrice(), null));
		}
		if (!"".equals(totalDiscount))
		{
			jLinesPanel.add(new JIxdariaTextLabel(UIResources.resources.getMessage("DISCOUNT") + ": " + totalDiscount, null));
		}
		jLinesPanel.add(new JIxdariaTextLabel(UIResources.resources.getMessage("TOTAL") + ": " + totalAmount, null));
		jLinesPanel.revalidate();
	}
}
