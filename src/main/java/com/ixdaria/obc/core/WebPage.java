/*
 * Fixed site pages, each with the path appended to the site base URL when WebUrlBuilder builds the
 * page's address.
 */
package com.ixdaria.obc.core;

public enum WebPage
{
  FACEBOOK("/social/facebook.html"), 
  


  GOOGLE_PLUS("/social/google+.html"), 
  


  LINKED_IN("/social/linkedin.html"), 
  


  TWITTER("/social/twitter.html"), 
  


  YOU_TUBE("/social/youtube.html"), 
  


  VERSION_DOWNLOAD("/download.jsp"), 
  


  PRICING_WEBPAGE("/buy.jsp");
  
  private String path;
  
  private WebPage(String path)
  {
    this.path = path;
  }
  
  /**
   * This accessor is package-private, so only classes in this package can read a page's path.
   */
  static String getPath(WebPage page) {
    return page.path;
  }
}
