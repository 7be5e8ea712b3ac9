package com.alrero.backup;

import org.jdom.Element;

/**
 * The product section of the update configuration: the name of the product that is updated.
 */
public final class ProductInfo {
  private String name = "";

  public ProductInfo() {
  }

  public ProductInfo(String name) {
    this.name = name;
  }

  public final String getName() {
    return name;
  }

  /** Reads the name attribute of the product element; a missing one leaves the name empty. */
  public final void loadFromElement(Element element) {
    String value = element.getAttributeValue("name");
    this.name = value != null ? value.trim() : "";
  }
}
