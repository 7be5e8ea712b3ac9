/*
 * Three binary bandwidth units, each pairing the display label returned by toString with a
 * multiplier of 1024, 1024² or 1024³.
 */
package com.ixdaria.AlreRo.ui.backupsets;

public enum BandwidthUnit
{
	Kbps("Kibit/s", 1024),
	Mbps("Mibit/s", 1048576),
	Gbps("Gibit/s", 1073741824);
	
	private final long multiplier;
	private String label;
	
	private BandwidthUnit(String label, long multiplier)
	{
		this.label = label;
		this.multiplier = multiplier;
	}
	
	public final void setLabel(String label)
	{
		this.label = label;
	}
	
	public final long getMultiplier()
	{
		return this.multiplier;
	}
	
	public final String toString()
	{
		return this.label;
	}
}
