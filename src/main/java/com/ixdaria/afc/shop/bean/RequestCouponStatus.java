/*
 * Builds the "VerifyCoupon" request, which carries a coupon code and an invoice id on top of the
 * base request fields. The two extra values are written under "coupon-code" and "invoice-id" after
 * the base hook writes. They are read back under the same names after the base hook reads.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.AbstractShopReqApi;

public class RequestCouponStatus extends AbstractShopReqApi
{
    private String couponCode, invoiceId;

    /**
     * Only the key name is set; couponCode and invoiceId stay null until postRead assigns them.
     */
    public RequestCouponStatus()
    {
        super("com.ixdaria.afc.shop.bean.RequestCouponStatus");
    }

    public RequestCouponStatus(String softwareId, String machineId, String resellerId,
        String licenseKey, String locale, byte[] thirdPtyUserId, long requestDate,
        long timeStamp, String couponCode, String invoiceId)
    {
        super("com.ixdaria.afc.shop.bean.RequestCouponStatus", "VerifyCoupon", softwareId,
            machineId, resellerId, licenseKey, locale, thirdPtyUserId, requestDate, timeStamp);
        this.couponCode = couponCode;
        this.invoiceId = invoiceId;
    }

    @Override
    protected void preWrite()
    {
        // super.preWrite() must stay first so the base entries are handled before these two are
        // added, matching the order in postRead.
        super.preWrite();
        updateValue("coupon-code", couponCode);
        updateValue("invoice-id", invoiceId);
    }

    @Override
    protected void postRead() throws SettingException.InvalidValueTypeExpt
    {
        super.postRead();
        couponCode = getStringValue("coupon-code");
        invoiceId = getStringValue("invoice-id");
    }

    @Override
    public void validate() throws SettingException
    {
        String ns;

        // Checks only that the key name equals this class's qualified name; couponCode and
        // invoiceId are not examined.
        if ( !(ns = getKeyName()).equals("com.ixdaria.afc.shop.bean.RequestCouponStatus"))
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.RequestCouponStatus");
    }
}
