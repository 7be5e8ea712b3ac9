package com.ixdaria.afc.microsoft;

/**
 * Marks a manager of Hyper-V virtual machine resources.
 */
public interface MSVMResource
{
}
