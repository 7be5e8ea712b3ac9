package com.ixdaria.afc.lotus;

/**
 * Thrown when a Lotus Domino / Notes backup or restore step fails.
 */
public class LotusExpt extends RuntimeException
{
	public LotusExpt(String sMsg)
	{
		super(sMsg);
	}
}
