/*
 * Per-thread Integer state that starts at 0 in each thread until set.
 */
package com.ixdaria.afc.jcom;

class IJCom$Impl$COMImplThreadLocal extends ThreadLocal
{
    private IJCom$Impl$COMImplThreadLocal()
    {
    }

    protected Object initialValue()
    {
        return new Integer(0);
    }

    IJCom$Impl$COMImplThreadLocal(byte b)
    {
        this();
    }
}
