/*
 * Holds one advertisement entry. AdXmlHandler fills the name, display time, target and date
 * bounds. parseBanners adds the file name and loader once the matching image resource is found,
 * and AdRotator reads them all.
 */
package com.ixdaria.afc.ad;

/**
 * This class is used to set and get the detail information of banners.
 */
final class Banner
{
	private String name = "";
	private String fileName = "";
	private String displayTime = "10";
	private String target = "";
	/**
	 * from and to are epoch milliseconds. -1 means there is no bound on that side, and AdRotator
	 * treats such a side as always inside the range.
	 */
	private long   from = -1L;
	private long   to = -1L;
	private BannerLoader loader = null;
	
	Banner( AdXmlHandler handler)
	{
	}
	
	public final String getName()
	{
		return name;
	}
	
	protected final void setName( final String n)
	{
		name = n;
	}
	
	public final String getFileName()
	{
		return fileName;
	}
	
	protected final void setFileName( final String f)
	{
		fileName = f;
	}
	
	public final String getDisplayTime()
	{
		return displayTime;
	}
	
	protected final void setDisplayTime( final String t)
	{
		displayTime = t;
	}
	
	public final String getTarget()
	{
		return target;
	}
	
	protected final void setTarget( final String t)
	{
		target = t;
	}
	
	public final long getFrom()
	{
		return from;
	}
	
	protected final void setFrom( final long f)
	{
		from = f;
	}
	
	public final long getTo()
	{
		return to;
	}
	
	protected final void setTo( final long t)
	{
		to = t;
	}
	
	public final BannerLoader getLoader()
	{
		return loader;
	}
	
	protected final void setLoader( final BannerLoader l)
	{
		loader = l;
	}
}
