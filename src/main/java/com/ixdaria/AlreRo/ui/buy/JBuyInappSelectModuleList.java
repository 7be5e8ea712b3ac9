package com.ixdaria.AlreRo.ui.buy;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.ErrorReporter;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.alrero.backup.OfferListItem;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The modules on offer, one row each with its icon, name, unit price and the quantity to buy;
 * the quantity can be changed unless the list only reviews an order. A changed quantity is
 * reported to the action listeners.
 */
public class JBuyInappSelectModuleList extends JPanel
{
	/** The quantity field of each offer shown by any list. */
	private static final Map<OfferListItem, JSpinner> countFields = new WeakHashMap<OfferListItem, JSpinner>();

	private final ErrorReporter errorHandler;
	private final ActionListenerList listeners = new ActionListenerList();
	private final JPanel jRowsPanel = new JPanel(new GridLayout(0, 1, 0, 6));
	private final JIxdariaTextLabel discountLabel = new JIxdariaTextLabel();
	private JBuyInappSelectModulePanel parentPanel = null;
	private ArrayList<OfferListItem> offers = new ArrayList<OfferListItem>();
	private boolean catalogueMode = false;
	private boolean readOnly = false;

	public JBuyInappSelectModuleList(ErrorReporter errorHandler)
	{
		super(new BorderLayout());
		this.errorHandler = errorHandler;
		setOpaque(false);
		jRowsPanel.setOpaque(false);
		add(jRowsPanel, BorderLayout.CENTER);
		add(discountLabel, BorderLayout.SOUTH);
	}

	/**
	 * Copies the quantities entered in the lists into the offers.
	 */
	public static void syncOfferItems(ArrayList<OfferListItem> items)
	{
		if (items == null)
			return;
		for (OfferListItem item : items)
		{
			JSpinner field = countFields.get(item);
			if (field != null)
				item.setCount(((Number) field.getValue()).intValue());
		}
	}

	public final void setParentPanel(JBuyInappSelectModulePanel panel)
	{
		this.parentPanel = panel;
	}

	public final void setCatalogueMode(boolean catalogueMode)
	{
		this.catalogueMode = catalogueMode;
	}

	public final void addActionEventListener(ActionEventListener listener)
	{
		listeners.addListener(listener);
	}

	public final void setupLanguage()
	{
		refreshRows();
	}

	public final void initialize()
	{
		refreshRows();
	}

	public final void loadOffers(ArrayList<OfferListItem> offers, NamedPair discount, boolean readOnly)
	{
		this.offers = (offers != null ? offers : new ArrayList<OfferListItem>());
		this.readOnly = readOnly;
		setDiscount(discount);
		refreshRows();
	}

	/**
	 * The offers of a review: shown, not edited.
	 */
	public final void setItems(ArrayList<OfferListItem> offers, NamedPair discount, boolean readOnly)
	{
		loadOffers(offers, discount, readOnly);
	}

	/**
	 * Takes the quantities of the offers in the response into the rows shown.
	 */
	public final void updateOffers(Collection responseOffers)
	{
		if (responseOffers == null)
			return;
		for (Object o : responseOffers)
		{
			if (!(o instanceof com.ixdaria.afc.shop.bean.ResponseOffer))
				continue;
			com.ixdaria.afc.shop.bean.ResponseOffer offer = (com.ixdaria.afc.shop.bean.ResponseOffer) o;
			for (OfferListItem item : offers)
			{
				if (item.getOffer().getOfferId().equals(offer.getOfferId()))
				{
					item.setCount(offer.getBuyQuantity());
					JSpinner field = countFields.get(item);
					if (field != null)
						field.setValue(Integer.valueOf(offer.getBuyQuantity()));
				}
			}
		}
	}

	public final void setDiscount(NamedPair discount)
	{
		discountLabel.setText(discount != null ? UIResources.resources.getMessage("DISCOUNT") + ": " + discount.key + " " + discount.value : "");
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		for (OfferListItem item : offers)
		{
			JSpinner field = countFields.get(item);
			if (field != null)
				field.setEnabled(enabled && !readOnly);
		}
	}

	private void refreshRows()
	{
		jRowsPanel.removeAll();
		for (final OfferListItem item : offers)
		{
			JPanel row = new JPanel(new BorderLayout(10, 0));
			row.setOpaque(false);
			row.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
			JIxdariaTextLabel name = new JIxdariaTextLabel(item.getOffer().getOfferName(), item.getIcon());
			JIxdariaTextLabel price = new JIxdariaTextLabel(UIResources.resources.getMessage("UNIT_PRICE") + ": " + item.getOffer().getUnitPrice(), null);
			final JSpinner count = new JSpinner(new SpinnerNumberModel(item.getCount(), 0, 9999, 1));
			count.setEnabled(isEnabled() && !readOnly);
			count.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					item.setCount(((Number) count.getValue()).intValue());
					listeners.fireAction();
				}
			});
			countFields.put(item, count);
			row.add(name, BorderLayout.CENTER);
			row.add(price, BorderLayout.SOUTH);
			row.add(count, BorderLayout.EAST);
			jRowsPanel.add(row);
		}
		jRowsPanel.revalidate();
		jRowsPanel.repaint();
	}
}
