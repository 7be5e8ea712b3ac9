package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

/**
 * <p>Representation of the bandwidth control setting item.</p>
 */
public class BandwidthControl extends Key
{
    /**
     * Construct a BandwidthControl with default attribute values.
     */
    public BandwidthControl()
    {
        // The default ID is the current time in milliseconds, so two instances created within the
        // same millisecond share an ID, and BandwidthControlSettings would then treat them as one
        // entry.
        this(Long.toString(System.currentTimeMillis()), "", 0, 0, 0, 0, 0, 0, 0l);
    }

    /**
     * Construct a BandwidthControl with the given attribute values.
     */
    public BandwidthControl(String id, String name, int startDay, int startHour, int startMinute, int endDay, int endHour, int endMinute,
                            long maxTransferRateInBps)
    {
        super("com.ixdaria.obx.cxp.cloud.BandwidthControl");
        // Multiple instances may sit side by side under one parent, so a settings key can hold a
        // list of bandwidth controls.
        this.setAllowMultiple(true);

        this.id = id;
        this.name = name;
        this.startDay = startDay;
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endDay = endDay;
        this.endHour = endHour;
        this.endMinute = endMinute;
        this.maxTransferRateInBps = maxTransferRateInBps;
    }

    /**
     * Return the ID of the bandwidth control.
     *
     * @return <code>String</code> representation of the ID.
     */
    public final String getId()
    {
        return id;
    }

    /**
     * Return the name of the current bandwidth control.
     *
     * @return <code>String</code> representation of the name.
     */
    public final String getName()
    {
        return name;
    }

    /**
     * Set the name of the current bandwidth control.
     */
    public final void setName(String name)
    {
        this.name = name;
    }

    /**
     * Return time period start day at which (together with time period, end day) the bandwidth control should be enabled.
     *
     * @return <code>int</code> of start day.
     */
    public final int getStartDay()
    {
        return startDay;
    }

    /**
     * Set time period start day at which (together with time period, end day) the bandwidth control should be enabled.
     *
     * @param startDay the start day.
     */
    public final void setStartDay(int startDay)
    {
        this.startDay = startDay;
    }

    /**
     * Return time period start hour at which (together with time period, end hour) the bandwidth control should be enabled.
     *
     * @return <code>int</code> of start hour.
     */
    public final int getStartHour()
    {
        return startHour;
    }

    /**
     * Set time period start hour at which (together with time period, end hour) the bandwidth control should be enabled.
     *
     * @param startHour the start hour.
     */
    public final void setStartHour(int startHour)
    {
        this.startHour = startHour;
    }

    /**
     * Return time period start minute at which (together with time period, end minute) the bandwidth control should be enabled.
     *
     * @return <code>int</code> of start minute.
     */
    public final int getStartMinute()
    {
        return startMinute;
    }

    /**
     * Set time period start minute at which (together with time period, end minute) the bandwidth control should be enabled.
     *
     * @param startMinute the start minute.
     */
    public final void setStartMinute(int startMinute)
    {
        this.startMinute = startMinute;
    }

    /**
     * Return time period end day at which (together with time period, start day) the bandwidth control should be disabled.
     *
     * @return <code>int</code> of end day.
     */
    public final int getEndDay()
    {
        return endDay;
    }

    /**
     * Set time period end day at which (together with time period, start day) the bandwidth control should be disabled.
     *
     * @param endDay the end day.
     */
    public final void setEndDay(int endDay)
    {
        this.endDay = endDay;
    }

    /**
     * Return time period end hour at which (together with time period, start hour) the bandwidth control should be disabled.
     *
     * @return <code>int</code> of end hour.
     */
    public final int getEndHour()
    {
        return endHour;
    }

    /**
     * Set time period end minute at which (together with time period, start minute) the bandwidth control should be disabled.
     *
     * @param endMinute the end minute.
     */
    public final void setEndMinute(int endMinute)
    {
        this.endMinute = endMinute;
    }

    /**
     * Return time period end minute at which (together with time period, start minute) the bandwidth control should be disabled.
     *
     * @return <code>int</code> of end minute.
     */
    public final int getEndMinute()
    {
        return endMinute;
    }

    /**
     * Set time period end hour at which (together with time period, start hour) the bandwidth control should be disabled.
     *
     * @param endHour the end hour.
     */
    public final void setEndHour(int endHour)
    {
        this.endHour = endHour;
    }

    /**
     * Return the maximum number of bit per second of transfer rate.
     */
    public final long getMaxTransferRateInBps()
    {
        return maxTransferRateInBps;
    }

    /**
     * Set the maximum number of bit per second of transfer rate.
     */
    public final void setMaxTransferRateInBps(long maxTransferRateInBps)
    {
        this.maxTransferRateInBps = maxTransferRateInBps;
    }

    /**
     * Before writing, the stored values are cleared and rebuilt from the fields, so any value not
     * listed here is dropped from the written output.
     */
    protected void preWrite()
    {
        this.clearValues();
        this.updateValue("id", this.id);
        this.updateValue("name", this.name);
        this.updateValue("start-day", this.startDay);
        this.updateValue("start-hour", this.startHour);
        this.updateValue("start-minute", this.startMinute);
        this.updateValue("end-day", this.endDay);
        this.updateValue("end-hour", this.endHour);
        this.updateValue("end-minute", this.endMinute);
        this.updateValue("max-transfer-rate-in-bps", this.maxTransferRateInBps);
    }

    /**
     * The value names read here must match those written in preWrite exactly, or a round trip
     * loses that field.
     */
    protected void postRead() throws SettingException.InvalidValueTypeExpt
    {
        id = this.getStringValue("id");
        name = this.getStringValue("name");
        startDay = this.getIntegerValue("start-day");
        startHour = this.getIntegerValue("start-hour");
        startMinute = this.getIntegerValue("start-minute");
        endDay = this.getIntegerValue("end-day");
        endHour = this.getIntegerValue("end-hour");
        endMinute = this.getIntegerValue("end-minute");
        maxTransferRateInBps = this.getLongValue("max-transfer-rate-in-bps");
    }


    /**
     * Only the key name is checked. Day, hour, minute and rate values are not range-checked here.
     */
    public void validate() throws SettingException
    {
        String namespace = this.getKeyName();
        if(!namespace.equals("com.ixdaria.obx.cxp.cloud.BandwidthControl"))
        {
            throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.BandwidthControl");
        }
    }

    /**
     * Equality covers every field, including the ID. Two controls with the same schedule but
     * different IDs are not equal. hashCode is not overridden alongside equals.
     */
    public boolean equals(Object object)
    {
        if(object == null || !(object instanceof BandwidthControl))
        {
            return false;
        }

        BandwidthControl bc = (BandwidthControl)object;
        if(!StringUtil.isEqual(id, bc.id))
        {
            return false;
        }
        if(!StringUtil.isEqual(name, bc.name))
        {
            return false;
        }
        if(startDay != bc.startDay)
        {
            return false;
        }
        if(startHour != bc.startHour)
        {
            return false;
        }
        if(startMinute != bc.startMinute)
        {
            return false;
        }
        if(endDay != bc.endDay)
        {
            return false;
        }
        if(endHour != bc.endHour)
        {
            return false;
        }
        if(endMinute != bc.endMinute)
        {
            return false;
        }
        if(maxTransferRateInBps != bc.maxTransferRateInBps)
        {
            return false;
        }
        return true;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Bandwidth Control: ID = ").append(id);
        sb.append(", Name = ").append(name);
        sb.append(", Start Day = ").append(startDay);
        sb.append(", Start Hour = ").append(startHour);
        sb.append(", Start Minute = ").append(startMinute);
        sb.append(", End Day = ").append(endDay);
        sb.append(", End Hour = ").append(endHour);
        sb.append(", End Minute = ").append(endMinute);
        sb.append(", Max Transfer Rate (bit/s) = ").append(maxTransferRateInBps);
        return sb.toString();
    }

    /**
     * The copy starts from a default instance, then every field is overwritten, including its
     * time-based ID.
     */
    public final BandwidthControl copy()
    {
        BandwidthControl rtn = new BandwidthControl();

        return copyTo(rtn);
    }

    /**
     * Copies all fields into the given instance and returns it. A null target falls back to a
     * fresh copy instead of failing.
     */
    public final BandwidthControl copyTo(BandwidthControl rtn)
    {
        if(rtn == null)
        {
            return copy();
        }

        rtn.setAllowMultiple(this.isAllowMultiple());

        rtn.id = id;
        rtn.name = name;
        rtn.startDay = startDay;
        rtn.startHour = startHour;
        rtn.startMinute = startMinute;
        rtn.endDay = endDay;
        rtn.endHour = endHour;
        rtn.endMinute = endMinute;
        rtn.maxTransferRateInBps = maxTransferRateInBps;

        return rtn;
    }

    public Object clone()
    {
        return copy();
    }

    private String id;
    private String name;
    private int startDay;
    private int startHour;
    private int startMinute;
    private int endDay;
    private int endHour;
    private int endMinute;
    private long maxTransferRateInBps;
}
