package com.alrero.backup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * The patch of an auto update for one OS family ("Windows", "Mac OS" or "NIX"): the operating
 * systems it may be installed on, the users it is offered to and the addresses it is downloaded
 * from. It is read from and written to a "patch" element:
 * <pre>
 *   &lt;patch os="" compatible="name,name" include-user="" exclude-user=""&gt;
 *     &lt;url path=""/&gt;
 *   &lt;/patch&gt;
 * </pre>
 * An empty or "*" include-user list offers the patch to every user.
 */
public final class PlatformPatch {
  private String os = null;
  private ArrayList<String> compatibleOs = new ArrayList<String>();
  private ArrayList<String> includedUsers = new ArrayList<String>();
  private ArrayList<String> excludedUsers = new ArrayList<String>();
  private ArrayList<String> urls = new ArrayList<String>();

  public final String getOs() {
    return os;
  }

  public final ArrayList<String> getCompatibleOs() {
    return compatibleOs;
  }

  public final String[] getUrls() {
    return urls.toArray(new String[urls.size()]);
  }

  public final boolean isUserIncluded(String user) {
    if (includedUsers.isEmpty() || includedUsers.contains("*")) {
      return true;
    }
    return containsIgnoreCase(includedUsers, user);
  }

  public final boolean isUserExcluded(String user) {
    return containsIgnoreCase(excludedUsers, user);
  }

  private static boolean containsIgnoreCase(ArrayList<String> list, String value) {
    for (String s : list) {
      if (s.equalsIgnoreCase(value)) {
        return true;
      }
    }
    return false;
  }

  public final void loadFromElement(Element element) {
    os = element.getAttributeValue("os");
    compatibleOs = split(element.getAttributeValue("compatible"));
    includedUsers = split(element.getAttributeValue("include-user"));
    excludedUsers = split(element.getAttributeValue("exclude-user"));
    urls = new ArrayList<String>();
    for (Iterator it = element.getChildren("url").iterator(); it.hasNext();) {
      String path = ((Element) it.next()).getAttributeValue("path");
      if (path != null && path.trim().length() > 0) {
        urls.add(path.trim());
      }
    }
  }

  public final Element toElement() {
    Element element = new Element("patch");
    if (os != null) {
      element.setAttribute("os", os);
    }
    element.setAttribute("compatible", join(compatibleOs));
    element.setAttribute("include-user", join(includedUsers));
    element.setAttribute("exclude-user", join(excludedUsers));
    for (String url : urls) {
      Element child = new Element("url");
      child.setAttribute("path", url);
      element.addContent(child);
    }
    return element;
  }

  /** Comma separated values, each trimmed; a null or blank text gives an empty list. */
  private static ArrayList<String> split(String text) {
    ArrayList<String> list = new ArrayList<String>();
    if (text != null) {
      StringTokenizer tokens = new StringTokenizer(text, ",");
      while (tokens.hasMoreTokens()) {
        String token = tokens.nextToken().trim();
        if (token.length() > 0) {
          list.add(token);
        }
      }
    }
    return list;
  }

  private static String join(ArrayList<String> list) {
    StringBuilder sb = new StringBuilder();
    for (String s : list) {
      if (sb.length() > 0) {
        sb.append(",");
      }
      sb.append(s);
    }
    return sb.toString();
  }
}
