package com.alrero.backup;

import org.jdom.Element;

/**
 * A plain update of the live update index, read from and written to an "Update" element:
 * version, compatible versions, download url, crc, last-modified and size.
 */
public final class UpdateEntry extends UpdateInfo {
  private String url = "";
  private String crc = "";
  private String lastModified = "";
  private String size = "";

  public UpdateEntry(String name, String value) {
    setName(name);
    setValue(value);
  }

  /** Absent attributes are read as empty strings, so save can write every entry back. */
  public final void loadFromElement(Element element) {
    setSpec(element.getAttributeValue("version"));
    setValue(attribute(element, "compatible"));
    url = attribute(element, "url");
    crc = attribute(element, "crc");
    lastModified = attribute(element, "last-modified");
    size = attribute(element, "size");
  }

  private static String attribute(Element element, String name) {
    String value = element.getAttributeValue(name);
    return value == null ? "" : value;
  }

  public final String getUrl() {
    return url;
  }

  public final String getCrc() {
    return crc;
  }

  public final String getLastModified() {
    return lastModified;
  }

  public final String getSize() {
    return size;
  }
}
