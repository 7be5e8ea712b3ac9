/*
 * One summary line of a receipt list: paid date, invoice id and delivery status, all strings.
 * preWrite clears the value set and writes the three fields under hyphenated names, and postRead
 * reads them back under the same names. validate rejects any key name other than this class's
 * fully qualified name.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.ShpConstant;

public class ResponseReceiptInfo extends Key implements ShpConstant
{
    private String paidDate;
    private String invoiceId;
    private String deliveryStatus;

    public ResponseReceiptInfo()
    {
        super("com.ixdaria.afc.shop.bean.ResponseReceiptInfo");
    }

    /**
     * Values are stored as given; the date is kept as a string, so no format is checked here.
     */
    public ResponseReceiptInfo(String paidDate, String invoiceId, String deliveryStatus)
    {
        super("com.ixdaria.afc.shop.bean.ResponseReceiptInfo");
        this.paidDate = paidDate;
        this.invoiceId = invoiceId;
        this.deliveryStatus = deliveryStatus;
    }

    public final String getPaidDate()
    {
        return paidDate;
    }

    public final String getInvoiceId()
    {
        return invoiceId;
    }

    public final String getDeliveryStatus()
    {
        return deliveryStatus;
    }

    @Override
    protected void preWrite()
    {
        // Clearing comes before the three updates, so the value set holds only what the current
        // fields supply.
        clearValues();
        updateValue("paid-date", paidDate);
        updateValue("invoice-id", invoiceId);
        updateValue("delivery-status", deliveryStatus);
    }

    @Override
    protected void postRead() throws SettingException.InvalidValueTypeExpt
    {
        // Names mirror those written in preWrite; a renamed entry on either side would break the
        // round trip.
        paidDate = getStringValue("paid-date");
        invoiceId = getStringValue("invoice-id");
        deliveryStatus = getStringValue("delivery-status");
    }

    @Override
    public void validate() throws SettingException
    {
        // The key name must match the string both constructors pass to super.
        String s = getKeyName();

        if(!s.equals("com.ixdaria.afc.shop.bean.ResponseReceiptInfo"))
        {
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponseReceiptInfo");
        }
    }
}
