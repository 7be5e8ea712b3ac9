package com.ixdaria.afc.jcom;

/**
 * Per-thread COM initialization.
 */
public interface IJCom
{
    void initialize();

    /**
     * @param dwCoInit int
     *            the COM threading model; ignored if this thread is already initialized
     */
    void initialize(int dwCoInit);
    
    void uninitialize();

    boolean good();

}
