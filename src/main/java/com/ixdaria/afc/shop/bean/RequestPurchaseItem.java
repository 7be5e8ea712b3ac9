/*
 * One order line: an offer id and a quantity stored as named Key values, for nesting under an
 * order through RequestOrder.addItem. preWrite clears and writes both entries, and postRead reads
 * the quantity back as an integer.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.ShpConstant;

public class RequestPurchaseItem extends Key implements ShpConstant
{
    private String offerId;
    /**
     * Remains 0 with the no-argument constructor until postRead runs; no check rejects zero or
     * negative quantities.
     */
    private int buyQuantity;

    public RequestPurchaseItem()
    {
        super("com.ixdaria.afc.shop.bean.RequestPurchaseItem");
    }

    public RequestPurchaseItem(String offerId, int quantity)
    {
        super("com.ixdaria.afc.shop.bean.RequestPurchaseItem");
        this.offerId = offerId;
        buyQuantity = quantity;
    }

    @Override
    protected void preWrite()
    {
        // For example, new RequestPurchaseItem("X", 3) yields exactly two entries after clearing:
        // "offer-id" as "X" and "buy-quantity" as 3.
        clearValues();
        updateValue("offer-id", offerId);
        updateValue("buy-quantity", buyQuantity);
    }

    @Override
    protected void postRead() throws SettingException.InvalidValueTypeExpt
    {
        offerId = getStringValue("offer-id");
        // The quantity is the only value in these beans read with getIntegerValue, so its stored
        // type must stay an integer.
        buyQuantity = getIntegerValue("buy-quantity");
    }

    @Override
    public void validate() throws SettingException
    {
        String ns;

        if ( !(ns = getKeyName()).equals("com.ixdaria.afc.shop.bean.RequestPurchaseItem"))
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.RequestPurchaseItem");
    }

    public final String getOfferId()
    {
        return offerId;
    }
}
