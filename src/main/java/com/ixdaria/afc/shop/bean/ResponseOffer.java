/*
 * Holds one offer line of a shop response as a keyed record and maps its fields to and from named
 * string, integer and boolean values. Both constructors set the key name to the fully qualified
 * class name. preWrite copies every field into the value set under a hyphenated name, and postRead
 * copies each one back with the typed getter that matches its field. validate rejects any record
 * whose key name differs from that class name. Apart from postRead, only buyQuantity can change
 * after construction, through setBuyQuantity.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.shop.ShpConstant;

public class ResponseOffer extends Key implements ShpConstant
{
    private String offerId;
    private String offerName;
    private String description;
    private String iconFile;
    private String dependOn;
    private String unitPrice;
    private String localUnitPrice;
    private int buyQuantity;
    private String totalPrice;
    private String localTotalPrice;
    private String pushName;
    private String pushNotes;
    private String purchasedQuantity;
    /**
     * Starts as true under the no-argument constructor, but postRead replaces it with the stored
     * one-per-computer value, so the default only lasts until a read.
     */
    private boolean onePerComputer = true;

    /**
     * Every field except onePerComputer stays null or zero until postRead fills it.
     */
    public ResponseOffer()
    {
        super("com.ixdaria.afc.shop.bean.ResponseOffer");
    }

    /**
     * Prices are kept as strings exactly as given, so nothing here checks that totalPrice equals
     * unitPrice times buyQuantity.
     */
    public ResponseOffer(String offerId, String offerName, String description, String iconFile, String dependOn,
                         String unitPrice, String localUnitPrice, int buyQuantity, String totalPrice,
                         String localTotalPrice, String pushName, String pushNotes,
                         String purchasedQuantity, boolean onePerComputer)
    {
        super("com.ixdaria.afc.shop.bean.ResponseOffer");
        this.offerId = offerId;
        this.offerName = offerName;
        this.description = description;
        this.iconFile = iconFile;
        this.dependOn = dependOn;
        this.unitPrice = unitPrice;
        this.localUnitPrice = localUnitPrice;
        this.buyQuantity = buyQuantity;
        this.totalPrice = totalPrice;
        this.localTotalPrice = localTotalPrice;
        this.pushName = pushName;
        this.pushNotes = pushNotes;
        this.purchasedQuantity = purchasedQuantity;
        this.onePerComputer = onePerComputer;
    }

    public final String getOfferId()
    {
        return offerId;
    }

    public final String getOfferName()
    {
        return offerName;
    }

    public final String getDescription()
    {
        return description;
    }

    public final String getIconFile()
    {
        return iconFile;
    }

    public final String getDependOn()
    {
        return dependOn;
    }

    public final String getUnitPrice()
    {
        return unitPrice;
    }

    public final int getBuyQuantity()
    {
       return buyQuantity;
    }

    /**
     * The change reaches the value set only on the next preWrite, which writes buy-quantity from
     * this field.
     */
    public final void setBuyQuantity(int quantity)
    {
        buyQuantity = quantity;
    }

    public final String getTotalPrice()
    {
        return totalPrice;
    }

    public final String getPurchasedQuantity()
    {
        return purchasedQuantity;
    }

    public final boolean isOnePerComputer()
    {
        return onePerComputer;
    }

    @Override
    protected void preWrite()
    {
        // clearValues runs before any updateValue call, so the value set is rebuilt from the
        // current fields on each write.
        clearValues();

        updateValue("offer-id", offerId);
        updateValue("offer-name", offerName);
        updateValue("description", description);
        updateValue("icon-file", iconFile);
        updateValue("depend-on", dependOn);
        updateValue("unit-price", unitPrice);
        updateValue("local-unit-price", localUnitPrice);
        // buyQuantity and onePerComputer go through the int and boolean overloads of updateValue,
        // so postRead must read them back with getIntegerValue and getBooleanValue under the same
        // names.
        updateValue("buy-quantity", buyQuantity);
        updateValue("total-price", totalPrice);
        updateValue("local-total-price", localTotalPrice);
        updateValue("push-name", pushName);
        updateValue("push-notes", pushNotes);
        updateValue("purchased-quantity", purchasedQuantity);
        updateValue("one-per-computer", onePerComputer);
    }

    @Override
    protected void postRead() throws SettingException.InvalidValueTypeExpt
    {
        // Each name here must match the one used in preWrite; a different spelling would read a
        // different entry than the one written.
        offerId = getStringValue("offer-id");
        offerName = getStringValue("offer-name");
        description = getStringValue("description");
        iconFile = getStringValue("icon-file");
        dependOn = getStringValue("depend-on");
        unitPrice = getStringValue("unit-price");
        localUnitPrice = getStringValue("local-unit-price");
        // getIntegerValue and getBooleanValue can throw InvalidValueTypeExpt when the stored value
        // has another type; fields assigned before that point keep their newly read values.
        buyQuantity = getIntegerValue("buy-quantity");
        totalPrice = getStringValue("total-price");
        localTotalPrice = getStringValue("local-total-price");
        pushName = getStringValue("push-name");
        pushNotes = getStringValue("push-notes");
        purchasedQuantity = getStringValue("purchased-quantity");
        onePerComputer = getBooleanValue("one-per-computer");
    }

    @Override
    public void validate() throws SettingException
    {
        // The key name must equal the string both constructors pass to super; for example, a
        // record named com.ixdaria.afc.shop.bean.ResponseItem fails with SettingException.
        String s = getKeyName();

        if(!s.equals("com.ixdaria.afc.shop.bean.ResponseOffer"))
        {
            throw new SettingException("Namespace must be com.ixdaria.afc.shop.bean.ResponseOffer");
        }
    }
}
