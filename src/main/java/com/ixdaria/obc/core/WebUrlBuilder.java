/*
 * Builds site URLs and host names for a region code. setRegionCode decides from the code which of
 * two domains getDomain returns, and the sub-domain getters prefix that domain. Page URLs and path
 * URLs both go through buildUrl, which rejects a null or blank path and places an optional suffix
 * before the path.
 */
package com.ixdaria.obc.core;

import com.ixdaria.afc.util.CodeLookup;

public final class WebUrlBuilder
{
  private int regionCode;
  private boolean useHkDomain;
  
  public WebUrlBuilder(int regionCode)
  {
    setRegionCode(regionCode);
  }
  




  public final int getRegionCode()
  {
    return regionCode;
  }
  



  public final void setRegionCode(int code)
  {
    regionCode = code;
    
    // The choice is recomputed on every set, so getDomain always follows the current code.
    useHkDomain = CodeLookup.isDefaultCode(code);
  }
  



  public final String getPageUrl(WebPage webpage)
  {
    return getPageUrl(webpage, null);
  }
  






  public final String getPageUrl(WebPage webpage, String suffix)
  {
    if (webpage == null) throw new IllegalArgumentException("[WebConstant.getUrl] WebPage cannot be null.");
    return buildUrl(WebPage.getPath(webpage), suffix);
  }
  




  public final String buildUrl(String sPath, String suffix)
  {
    // The path is trimmed, and the trimmed value is the one appended below.
    if ((sPath == null) || ("".equals(sPath = sPath.trim()))) { throw new IllegalArgumentException("[WebConstant.getUrl] WebPage cannot be null.");
    }
    StringBuffer url = new StringBuffer("http://vendor.example");
    // The suffix goes before the path. For example, suffix "en" with path "/buy.jsp" gives the
    // base followed by "/en/buy.jsp"; a null or empty suffix adds nothing.
    if ((suffix != null) && (!"".equals(suffix))) url.append("/").append(suffix);
    url.append(sPath);
    
    return url.toString();
  }
  
  public final String getDomain() {
    if (useHkDomain) { return "vendor-hk.example";
    }
    return "vendor.example";
  }
  
  public final String getShopDomain()
  {
    // For example, this gives "shop." followed by whichever domain getDomain picks for the current
    // region.
    return new StringBuffer("shop.").append(getDomain()).toString();
  }
  
  public final String getLicDomain()
  {
    return new StringBuffer("lic.").append(getDomain()).toString();
  }
  
  public final String getLicSystemDomain()
  {
    return new StringBuffer("lic-system.").append(getDomain()).toString();
  }
  
  public final String getCdnDomain()
  {
    return new StringBuffer("cdn.").append(getDomain()).toString();
  }
}
