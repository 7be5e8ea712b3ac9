/*
 * Represents one auto update entry, read from an XML element, and decides whether it applies to
 * the running product, version, host, OS and user. load fills the host list, a map of
 * PlatformPatch objects keyed by each patch's OS value, and the feature texts, and toElement
 * writes the same data back. isApplicable runs a chain of checks that each return false on
 * failure. On success it records the chosen patch, so getPatch returns null until a call succeeds.
 */
package com.alrero.backup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import com.ixdaria.afc.util.StringUtil;
import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * An auto update entry with its host list, per-OS-family patches and feature texts.
 */
public final class AutoUpdate extends UpdateInfo {
  private ArrayList<String> hostNames;
  private boolean allHosts = false;
  private HashMap<String, PlatformPatch> osPatches;
  private PlatformPatch matchedPatch;
  private String summary;
  private String size = "";
  private ArrayList<String> features = new ArrayList();

  public final PlatformPatch getPatch() {
    return this.matchedPatch;
  }

  private boolean expandIndexRange(String paramString) {
    return super.matchesAny(paramString);
  }

  private boolean isHostIncluded(String paramString) {
    if (this.allHosts) {
      return true;
    }
    if ((paramString == null) || ("".equals(paramString.trim())))
      return false;
    Iterator localIterator = this.hostNames.iterator();
    while (localIterator.hasNext()) {
      String str = (String)localIterator.next();
      if (paramString.equalsIgnoreCase(str)) {
        return true;
      }
    }
    return false;
  }

  private static void logMessage(Logger paramLogger, String paramString) {
    if (paramLogger != null)
      paramLogger.debug(paramString);
  }

  /**
   * The four strings are product name, current version, host name and user name. Checks run in
   * this order and the first failure returns false: patches loaded, non-null name and version,
   * name equal to getName(), matchesSpec, matchesAny, host, OS family, exact OS name, user.
   */
  public final boolean isApplicable(String paramString1, String paramString2, String paramString3, String paramString4, Logger paramLogger) {
    Object localObject;
    if ((this.osPatches == null) || (this.osPatches.isEmpty())) {
      logMessage(null, "No patch for any platform found");
      return false;
    }
    if (paramString1 == null) {
      logMessage(null, "Product Name is NULL");
      return false;
    }
    if (paramString2 == null) {
      logMessage(null, "Current Version is NULL");
      return false;
    }
    if (!(paramString1.equals(super.getName()))) {
      logMessage(null, "Product Name NOT matched (" + super.getName() + " != " + paramString1 + ")");
      return false;
    }
    String str1 = super.getResolved(true);
    // The log text reads a false matchesSpec as the current version already being at or above
    // str1.
    if (!(super.matchesSpec(paramString2))) {
      logMessage(null, "Current version is up-to-date (" + paramString2 + " >= " + str1 + ")");
      return false;
    }
    if (!(expandIndexRange(paramString2))) {
      logMessage(null, "Current version (" + paramString2 + ") NOT matched with compatible version (" + super.getValue() + ")");
      return false;
    }
    localObject = StringUtil.join((String[])this.hostNames.toArray(new String[this.hostNames.size()]), ", ");
    logMessage(null, "Host Name List: " + (String)localObject);
    if (!(isHostIncluded(paramString3))) {
      logMessage(null, "Host Name NOT included (" + paramString3 + ")");
      return false;
    }
    logMessage(null, "Host Name included (" + paramString3 + ")");
    // On Windows the display name replaces the OS name, and this full string is later matched
    // against the patch's compatible list.
    Object localObject2 = SystemInfo.isWindows ? SystemInfo.windowsDisplayName : SystemInfo.osName;
    Object localObject3 = localObject2;
    Object localObject4 = null;
    // The family key comes from the name's prefix: "Windows 10" gives "Windows", "Mac OS X" gives
    // "Mac OS", and Linux, SunOS, Solaris, OpenBSD and FreeBSD give "NIX".
    if ((localObject2 == null) || ("".equals(((String)localObject3).trim()))) {
      localObject4 = null;
    }
    else if (((String)localObject3).startsWith("Windows")) {
      localObject4 = "Windows";
    }
    else if (((String)localObject3).startsWith("Mac OS")) {
      localObject4 = "Mac OS";
    }
    else if ((((String)localObject3).startsWith("Linux")) || (((String)localObject3).startsWith("SunOS")) || (((String)localObject3).startsWith("Solaris")) || (((String)localObject3).startsWith("OpenBSD")) || (((String)localObject3).startsWith("FreeBSD")))
    {
      localObject4 = "NIX";
    }
    // A blank or unlisted OS name leaves the key null, which passes only if some patch was stored
    // with a null OS, since HashMap allows a null key.
    if (!(this.osPatches.containsKey(localObject4))) {
      logMessage(null, "OS Family NOT found (" + (String)localObject4 + ")");
      return false;
    }
    PlatformPatch localPatch = (PlatformPatch)this.osPatches.get(localObject4);
    // Matching the family is not enough: the exact OS name must also appear in that patch's
    // compatible list.
    if (!(localPatch.getCompatibleOs().contains(localObject3))) {
      logMessage(null, "OS NOT supported (" + (String)localObject2 + ")");
      return false;
    }
    // A null user name skips the user check; otherwise the user must be included and not excluded
    // by the patch.
    if (paramString4 != null) {
      if (!(localPatch.isUserIncluded(paramString4) && !localPatch.isUserExcluded(paramString4))) {
        logMessage(null, "Username NOT included (" + paramString4 + ")");
        return false;
      }
    }
    this.matchedPatch = localPatch;
    return true;
  }

  /**
   * Any exception is printed and swallowed, so fields set before the failure keep their new values
   * and the rest stay as they were.
   */
  public final void load(Element paramElement) {
    try {
      String str1 = paramElement.getAttributeValue("product");
      String str2 = paramElement.getAttributeValue("version");
      String str3 = paramElement.getAttributeValue("compatible");
      String str4 = paramElement.getAttributeValue("host");

      this.size = paramElement.getAttributeValue("size");
      this.summary = paramElement.getAttributeValue("summary");
      super.setName(str1);
      setSpec(str2);
      super.setValue(str3);
      this.hostNames = new ArrayList();
      if (str4 == null) {
        this.allHosts = true;
      } else {
        str4 = str4.trim();
        // An empty value, or one made only of asterisks such as "**", also means every host. The
        // value is still tokenized, so "*" lands in the list and toElement writes it back.
        if (("".equals(str4)) || (str4.matches("[\\*]+"))) {
          this.allHosts = true;
        }
        ArrayList localArrayList = this.hostNames;
        StringTokenizer localStringTokenizer = new StringTokenizer(str4, ",");
        while (localStringTokenizer.hasMoreTokens()) {
          String str6 = localStringTokenizer.nextToken().trim();
          localArrayList.add(str6);
        }
        this.hostNames = localArrayList;
      }
      this.osPatches = new HashMap();
      Element localElement2;
      Iterator localIterator = paramElement.getChildren("patch").iterator();
      Object localObject2;
      while (localIterator.hasNext()) {
        localElement2 = (Element) localIterator.next();
        localObject2 = new PlatformPatch();
        ((PlatformPatch) localObject2).loadFromElement(localElement2);
        // Patches are keyed by getOs(); a later patch with the same key replaces the earlier one.
        this.osPatches.put(((PlatformPatch) localObject2).getOs(), (PlatformPatch) localObject2);
      }
      localIterator = paramElement.getChildren("feature").iterator();
      // Features are appended to the list created at construction, so loading the same object
      // twice keeps the earlier texts.
      while (localIterator.hasNext()) {
        localElement2 = (Element) localIterator.next();
        String str7 = localElement2.getAttributeValue("text");
        this.features.add(str7);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final Element toElement(boolean paramBoolean) {
    Element localElement1 = new Element("AutoUpdate");
    localElement1.setAttribute("product", super.getName());
    localElement1.setAttribute("version", super.getResolved(true));
    if ((super.getValue() != null) && (!("".equals(super.getValue()))))
      localElement1.setAttribute("compatible", super.getValue());
    // Joins hosts with commas, then drops the trailing comma: [a, b] builds "a,b," and becomes
    // "a,b". An empty or null list writes host="", which load reads as every host.
    String str = "";
    if ((this.hostNames != null) && (this.hostNames.size() > 0)) {
      for (String str1 : this.hostNames)
        str = str + str1 + ",";
      if (str.lastIndexOf(",", str.length() - 1) > 0)
        str = str.substring(0, str.length() - 1);
    }
    localElement1.setAttribute("host", str);
    if (this.size != null)
      localElement1.setAttribute("size", this.size);
    if (this.summary != null)
      localElement1.setAttribute("summary", this.summary);
    Iterator localIterator;
    Element localElement2;
    if (this.osPatches != null) {
      Object localObject2;
      // Patch children come out in HashMap iteration order, which need not match the order they
      // were loaded in.
      for (localIterator = this.osPatches.values().iterator(); localIterator.hasNext();) {
        localObject2 = (PlatformPatch)localIterator.next();
        Element localElement3 = ((PlatformPatch) localObject2).toElement();
        localElement1.addContent(localElement3);
      }
    }
    if (this.features != null) {
      localIterator = this.features.iterator();
      while (localIterator.hasNext()) {
        String localObject1 = (String)localIterator.next();
        localElement2 = new Element("feature");
        localElement2.setAttribute("text", (String) localObject1);
        localElement1.addContent(localElement2);
      }
    }
    return localElement1;
  }

  public final String getSummary() {
    return this.summary;
  }

  public final String getSize() {
    return this.size;
  }

  public final ArrayList<String> getFeatures() {
    return this.features;
  }
}
