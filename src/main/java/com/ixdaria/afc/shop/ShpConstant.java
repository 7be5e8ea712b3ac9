package com.ixdaria.afc.shop;

/**
 * Names shared by the shop's request and response pages.
 */
public interface ShpConstant
{
}
