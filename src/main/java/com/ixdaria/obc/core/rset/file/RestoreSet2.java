/*
 * A named restore set that collects file names. It keeps the components and writers XML file names
 * apart from the other files, and equality and sorting use only the name.
 */
package com.ixdaria.obc.core.rset.file;

import java.util.ArrayList;
import java.util.Comparator;

public final class RestoreSet2
{
  /**
   * Shared comparator that orders restore sets by name.
   */
  public static Comparator nameComparator = new NameComparator();
  private String name;
  private String componentsXml;//ComponentsXML
  private String writersXml;//WritersXML
  private ArrayList<String> files = new ArrayList();

  public RestoreSet2(String rsName)
  {
    this.name = rsName;
  }

  public final void addFile(String fileName)
  {
    // A name containing "components" and ending in ".xml" replaces any earlier components file.
    // The components test runs first, so a name such as "components_writers.xml" is stored as the
    // components file.
    if ((fileName.indexOf("components") >= 0) && (fileName.endsWith(".xml")))
    {
      this.componentsXml = fileName;
      return;
    }
    else if ((fileName.indexOf("writers") >= 0) && (fileName.endsWith(".xml")))
    {
      this.writersXml = fileName;
      return;
    }

    // Every other name, duplicates included, is appended in the order it was added.
    this.files.add(fileName);
  }

  public final String getName()
  {
    return this.name;
  }

  public final String getComponentsXml()
  {
    return this.componentsXml;
  }

  public final String getWritersXml()
  {
    return this.writersXml;
  }

  public final ArrayList<String> getFiles()
  {
    return this.files;
  }

  public final String toString()
  {
    return this.name;
  }

  public final boolean equals(Object o) {
    // Two sets are equal when their names match, whatever files they hold.
    return ((o instanceof RestoreSet2)) && (toString().equals(o.toString()));
  }
}
