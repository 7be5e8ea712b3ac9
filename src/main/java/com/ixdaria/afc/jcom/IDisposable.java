package com.ixdaria.afc.jcom;

/**
 * A control holding native resources that must be released explicitly.
 */
public interface IDisposable
{
	public void dispose();
}
