/*
 * Keeps a fixed table of 32 languages as six parallel arrays that share one index: codes, English
 * names, native names, property keys, Locales and charsets. It also serves ResourceBundle messages
 * for one process-wide locale. Static lookups scan supportedLanguageCodes for an exact match and
 * read the same slot of another array. When nothing matches they fall back to slot 0 (Bulgarian)
 * or to Locale.US. Instance getMessage calls load the bundle named by resourceName or by the
 * runtime class name for currentLocale, optionally formatting it with MessageFormat. currentLocale
 * is static, so setLanguage, setLocale, getLanguage and the Locale constructor change it for every
 * instance at once.
 */
package com.alrero.backup;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizedResources extends ListResourceBundle {

  /**
   * Read once at class initialization; debug output is on only when this system property equals
   * "true" ignoring case, and any other value or an absent property leaves it off.
   */
  private static final String debugProperty = System.getProperty("com.ixdaria.afc.res.Resource.debug");
  private static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);
  /**
   * Each Locale field below fills one slot of supportedLocales, and its position there must match
   * its code's position in supportedLanguageCodes.
   */
  private static Locale defaultLocale = Locale.US;
  private static Locale traditionalChineseLocale = Locale.TRADITIONAL_CHINESE;
  private static Locale simplifiedChineseLocale = Locale.SIMPLIFIED_CHINESE;

  private static Locale frenchLocale = Locale.FRANCE;
  private static Locale dutchLocale = new Locale("nl", "NL");
  private static Locale danishLocale = new Locale("da", "DK");
  private static Locale germanLocale = Locale.GERMAN;
  private static Locale italianLocale = Locale.ITALIAN;
  private static Locale spanishLocale = new Locale("es", "ES");
  /**
   * Locale lowercases the language and uppercases the country, so this yields the same locale as
   * new Locale("is", "IS").
   */
  private static Locale icelandicLocale = new Locale("IS", "is");
  private static Locale romanianLocale = new Locale("ro", "RO");
  private static Locale swedishLocale = new Locale("sv", "SE");
  private static Locale czechLocale = new Locale("cs", "CZ");
  private static Locale norwegianLocale = new Locale("no", "NO");
  private static Locale japaneseLocale = new Locale("ja", "JP");
  private static Locale koreanLocale = new Locale("ko", "KR");

  static {
    // locales that are created but not kept
    new Locale("id", "ID");
    new Locale("ms", "MY");
    new Locale("vi", "VI");
    new Locale("th", "TH", "TH");
    new Locale("ar", "EG");
    new Locale("hi", "IN");
  }

  private static Locale thaiLocale = new Locale("th", "TH");
  private static Locale hebrewLocale = new Locale("iw", "IL");
  private static Locale greekLocale = new Locale("el", "GR");
  private static Locale russianLocale = new Locale("ru", "RU");
  private static Locale turkishLocale = new Locale("tr", "TR");
  private static Locale ukrainianLocale = new Locale("uk", "UA");
  private static Locale slovenianLocale = new Locale("sl", "SL");
  private static Locale finnishLocale = new Locale("fi", "FI");
  private static Locale lithuanianLocale = new Locale("lt", "LT");
  private static Locale portugueseLocale = new Locale("pt", "PT");
  private static Locale brazilianPortugueseLocale = new Locale("pt", "BR");
  private static Locale hungarianLocale = new Locale("hu", "HU");
  private static Locale polishLocale = new Locale("pl", "PL");
  private static Locale catalanLocale = new Locale("ca", "");
  private static Locale basqueLocale = new Locale("eu", "");
  private static Locale bulgarianLocale = new Locale("bg", "BG");

  // every charset is UTF-8 when PlatformFlags.utf8Mode is set
  private static String big5Charset = PlatformFlags.utf8Mode ? "utf-8" : "big5";
  private static String gb2312Charset = PlatformFlags.utf8Mode ? "utf-8" : "gb2312";
  private static String tis620Charset = PlatformFlags.utf8Mode ? "utf-8" : "TIS620";
  private static String koreanCharset = PlatformFlags.utf8Mode ? "utf-8" : "iso-2022-kr";
  private static String japaneseCharset = PlatformFlags.utf8Mode ? "utf-8" : "iso-2022-jp";

  /**
   * These copies are taken during class initialization, after the fields above in textual order,
   * so changing PlatformFlags.utf8Mode later changes neither them nor nativeCharSets.
   */
  private static final String traditionalChineseNativeCharset = big5Charset;
  private static final String simplifiedChineseNativeCharset = gb2312Charset;
  private static final String japaneseNativeCharset = japaneseCharset;
  private static final String koreanNativeCharset = koreanCharset;
  private static final String tis620NativeCharset = tis620Charset;

  /**
   * Shared by all instances. It starts as Locale.ENGLISH, which has no country and so equals none
   * of supportedLocales. Unless a locale was set earlier, getLanguage therefore replaces it with
   * Locale.US on its first call.
   */
  private static Locale currentLocale = Locale.ENGLISH;

  // bundle name; the class name is used when null
  private String resourceName = null;

  /**
   * Master index for the parallel arrays: position j here is described by slot j of languageNames,
   * languageNativeNames, languagePropertyNames, supportedLocales and nativeCharSets, so adding or
   * reordering a language means doing the same in all six arrays. Lookups use String.equals, so
   * matching is exact and case-sensitive: "pt" and "zh" match nothing, and Thai is "th_TH", not
   * "th".
   */
  private static String supportedLanguageCodes[] = new String[] { "bg", "ca", "cs", "da", "de", "el", "en", "es",
          "eu", "fi", "fr", "iw", "hu", "is", "it", "ja", "ko", "lt", "nl", "no", "pl", "pt_BR", "pt_PT", "ro", "ru",
          "sl", "sv", "th_TH", "tr", "uk", "zh_CN", "zh_TW" };

  private static String[] languageNames = new String[] { "Bulgarian", "Catalan", "Czech", "Danish", "German", "Greek Modern", "English",
          "Spanish", "Basque", "Finnish", "French", "Hebrew", "Hungarian", "Icelandic", "Italian", "Japanese", "Korean", "Lithuanian",
          "Dutch", "Norwegian", "Polish", "Portuguese (Brazil)", "Portuguese (Portugal)", "Romanian", "Russian", "Slovenian", "Swedish", "Thai",
          "Turkish", "Ukrainian", "Chinese (Simplified)", "Chinese (Traditional)" };

  private static String[] languageNativeNames = new String[] {
          "\u0431\u044A\u043B\u0433\u0430\u0440\u0441\u043A\u0438" /* "Bulgarian" in Bulgarian */,
          "Catal\u00E0" /* "Catalan" */,
          "\u010Cesky" /* "Czech" in diacritical */,
          "Dansk" /* "Danish" */, "Deutsch" /* "German" */,
          "\u0395\u03BB\u03BB\u03B7\u03BD\u03B9\u03BA\u03AC" /* "Greek Modern" in Greek */,
          "English",
          "Espa\u00F1ol" /* "Spanish" in diacritical */,
          "Euskara" /* "Basque" */, "Suomi" /* "Finnish" */,
          "Fran\u00E7ais" /* "French" in diacritical */,
          "\u05E2\u05D1\u05E8\u05D9\u05EA" /* "Hebrew" in Hebrew */,
          "Magyar" /* "Hungarian" */, "\u00EDslenska" /* "Icelandic" in diacritical */,
          "Italiano" /* "Italian" */, "\u65E5\u672C\u8A9E" /* "Japanese" in Kanji */,
          "\uD55C\uAD6D\uC5B4" /* "Korean" in Korean */, "Lietuvi\u0173" /* "Lithuanian" in diacritical */,
          "Nederlands" /* "Dutch" */, "Norsk" /* "Norwegian" */, "Polski" /* "Polish" */,
          "Portugu\u00EAs (Brasil)" /* "Portuguese (Brazil)" in diacritical */,
          "Portugu\u00EAs (Portugal)" /* "Portuguese (Portugal)" in diacritical */,
          "Rom\u00E2n\u0103" /* "Romanian" in diacritical */,
          "\u043D\u0430 \u0440\u0443\u0441\u0441\u043A\u043E\u043C" /* "Russian" in Russian */,
          "Sloven\u0161\u010Dina" /* "Slovenian" in diacritical */,
          "Svenska" /* "Swedish" */,
          "\u0E20\u0E32\u0E29\u0E32\u0E44\u0E17\u0E22" /* "Thai" in Thai */,
          "T\u00FCrk\u00E7e" /* "Turkish" in diacritical */,
          "\u0423\u043A\u0440\u0430\u0457\u043D\u0441\u044C\u043A\u0430 \u043C\u043E\u0432\u0430" /* "Ukrainian" in Ukrainian */,
          "\u7B80\u4F53\u4E2D\u6587" /* Simple Chinese in Simple Chinese */,
          "\u7E41\u9AD4\u4E2D\u6587" /* Traditional Chinese in Traditional Chinese */ };

  private static String[] languagePropertyNames = new String[] { "GLOBAL.General.Bulgarian", "GLOBAL.General.Catalan",
          "GLOBAL.General.Czech", "GLOBAL.General.Danish", "GLOBAL.General.German", "GLOBAL.General.GreekModern",
          "GLOBAL.General.English", "GLOBAL.General.Spanish", "GLOBAL.General.Euskara", "GLOBAL.General.Finnish",
          "GLOBAL.General.French", "GLOBAL.General.Hebrew", "GLOBAL.General.Hungarian", "GLOBAL.General.Icelandic",
          "GLOBAL.General.Italian", "GLOBAL.General.Japanese", "GLOBAL.General.Korean", "GLOBAL.General.Lithuanian",
          "GLOBAL.General.Dutch", "GLOBAL.General.Norwegian", "GLOBAL.General.Polish", "GLOBAL.General.PortugueseBrazil",
          "GLOBAL.General.PortuguesePortugal", "GLOBAL.General.Romanian", "GLOBAL.General.Russian", "GLOBAL.General.Slovenian",
          "GLOBAL.General.Swedish", "GLOBAL.General.ThaiWesternDigits", "GLOBAL.General.Turkish", "GLOBAL.General.Ukrainian",
          "GLOBAL.General.SimplifiedChinese", "GLOBAL.General.TraditionalChinese" };

  /**
   * Slot order mirrors supportedLanguageCodes; defaultLocale (Locale.US) sits at index 6 beside
   * "en", while slot 0, the fallback getLocale uses for unknown codes, is Bulgarian.
   */
  private static Locale[] supportedLocales = new Locale[] { bulgarianLocale, catalanLocale, czechLocale, danishLocale, germanLocale,
          greekLocale, defaultLocale, spanishLocale, basqueLocale, finnishLocale, frenchLocale, hebrewLocale, hungarianLocale,
          icelandicLocale, italianLocale, japaneseLocale, koreanLocale, lithuanianLocale, dutchLocale, norwegianLocale, polishLocale,
          brazilianPortugueseLocale, portugueseLocale, romanianLocale, russianLocale, slovenianLocale, swedishLocale, thaiLocale, turkishLocale,
          ukrainianLocale, simplifiedChineseLocale, traditionalChineseLocale };

  /**
   * Only the Japanese, Korean, Thai and Chinese slots follow PlatformFlags.utf8Mode; the iso-8859
   * entries stay the same in either mode.
   */
  private static String[] nativeCharSets = new String[] { "iso-8859-5", // "Bulgarian",
          "iso-8859-1", // "Catalan",
          "iso-8859-2", // "Czech",
          "iso-8859-1", // "Danish",
          "iso-8859-1", // "German",
          "iso-8859-7", // "Greek Modern",
          "iso-8859-1", // "English",
          "iso-8859-1", // "Spanish",
          "iso-8859-15", // "Basque",
          "iso-8859-1", // "Finnish",
          "iso-8859-1", // "French",
          "iso-8859-8", // "Hebrew",
          "iso-8859-2", // "Hungarian",
          "iso-8859-1", // "Icelandic",
          "iso-8859-1", // "Italian",
          japaneseNativeCharset, // "Japanese",
          koreanNativeCharset, // "Korean",
          "iso-8859-4", // "Lithuanian",
          "iso-8859-1", // "Dutch",
          "iso-8859-1", // "Norwegian",
          "iso-8859-2", // "Polish",
          "iso-8859-1", // "Portuguese (Brazil)",
          "iso-8859-1", // "Portuguese (Portugal)",
          "iso-8859-2", // "Romanian",
          "iso-8859-5", // "Russian",
          "iso-8859-2", // "Slovenian",
          "iso-8859-1", // "Swedish",
          tis620NativeCharset, // "Thai",
          "iso-8859-9", // "Turkish",
          "iso-8859-5", // "Ukrainian",
          simplifiedChineseNativeCharset, // "Chinese (Simplified)"
          traditionalChineseNativeCharset // "Chinese (Traditional)"

  };

  /**
   * Leaves currentLocale and resourceName untouched; ResourceBundle.getBundle uses this public
   * no-argument constructor when it instantiates the class as a bundle.
   */
  public LocalizedResources() {
  }

  /**
   * Assigns the static currentLocale directly, skipping setLocale's debug output, so constructing
   * one instance switches the locale for all instances.
   */
  public LocalizedResources(Locale locale) {
    currentLocale = locale;
  }

  /**
   * Creates a resource that loads the bundle with the given name.
   */
  public LocalizedResources(String s) {
    resourceName = s;
  }

  /**
   * Returns the internal array itself, so writing into it would change every later lookup; callers
   * must only read it.
   */
  public static String[] getSupportLanguages() {
    return supportedLanguageCodes;
  }

  /**
   * Returns the first language's property name if the index is out of range.
   */
  public static String getLanguagePropertyName(int nIndex) {
    // Negative or too-large indexes fall back to slot 0: -1 or 32 gives
    // "GLOBAL.General.Bulgarian", while 6 gives "GLOBAL.General.English".
    if (nIndex >= languagePropertyNames.length || nIndex < 0) {
      return languagePropertyNames[0];
    } else {
      return languagePropertyNames[nIndex];
    }
  }

  public static String getLanguagePropertyName(String strLanguageCode) {
    // Linear search over the codes, e.g. "zh_TW" returns "GLOBAL.General.TraditionalChinese"; an
    // unmatched or null code ends the loop and yields the Bulgarian key, since equals(null) is
    // false.
    for (int j = 0; j < supportedLanguageCodes.length; j++) {
      if (supportedLanguageCodes[j].equals(strLanguageCode)) {
        return languagePropertyNames[j];
      }
    }
    return languagePropertyNames[0];
  }

  public static String getLanguageName(int nIndex) {
    // Same range rule as the int overload above: out-of-range indexes give "Bulgarian".
    if (nIndex >= languageNames.length || nIndex < 0) {
      return languageNames[0];
    } else {
      return languageNames[nIndex];
    }
  }

  public static String getLanguageName(String strLanguageCode) {
    // Exact-code search: "fr" gives "French", while an unknown code such as "fr_FR" gives
    // "Bulgarian".
    for (int j = 0; j < supportedLanguageCodes.length; j++) {
      if (supportedLanguageCodes[j].equals(strLanguageCode)) {
        return languageNames[j];
      }
    }
    return languageNames[0];
  }

  /**
   * Returns the first language's native name if the index is out of range.
   */
  public static String getLanguageNativeName(int nIndex) {
    if (nIndex >= languageNativeNames.length || nIndex < 0) {
      return languageNativeNames[0];
    } else {
      return languageNativeNames[nIndex];
    }
  }

  /**
   * Same exact-match rule; an unmatched code returns the Bulgarian native name from slot 0.
   */
  public static String getLanguageNativeName(String strLanguageCode) {
    for (int j = 0; j < supportedLanguageCodes.length; j++) {
      if (supportedLanguageCodes[j].equals(strLanguageCode)) {
        return languageNativeNames[j];
      }
    }

    return languageNativeNames[0];
  }

  public static Locale[] getSupportLocales() {
    return supportedLocales;
  }

  /**
   * Returns the Locale in the matched code's slot; for an unknown code the fallback is
   * bulgarianLocale, whereas setLanguage falls back to Locale.US.
   */
  public static Locale getLocale(String strLanguageCode) {
    for (int j = 0; j < supportedLanguageCodes.length; j++) {
      if (supportedLanguageCodes[j].equals(strLanguageCode)) {
        return supportedLocales[j];
      }
    }

    return supportedLocales[0];
  }

  /**
   * Delegates unchanged, so a locale code is accepted only if it is one of the language codes,
   * e.g. "pt_BR" but not "en_US".
   */
  public static boolean isLocaleSupported(String strLocaleCode) {
    return isLanguageSupported(strLocaleCode);
  }

  public static boolean isLanguageSupported(String strLanguageCode) {
    for (int j = 0; j < supportedLanguageCodes.length; j++) {
      if (supportedLanguageCodes[j].equals(strLanguageCode)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Will set the language to default language if it is not in the supported language
   */
  public static void setLanguage(String strLanguageCode) {
    // Switches the shared locale through setLocale: "de" selects Locale.GERMAN, and an unknown or
    // null code selects defaultLocale (Locale.US) rather than slot 0.
    for (int j = 0; j < supportedLanguageCodes.length; j++) {
      if (supportedLanguageCodes[j].equals(strLanguageCode)) {
        setLocale(supportedLocales[j]);
        return;
      }
    }
    setLocale(defaultLocale);
  }

  public static String getLanguage() {
    // Locale.equals compares language, country and variant. With Locale.ENGLISH ("en" without a
    // country) nothing matches, so the method resets the shared locale to Locale.US as a side
    // effect and returns "en".
    for (int j = 0; j < supportedLocales.length; j++) {
      if (supportedLocales[j].equals(currentLocale)) {
        return supportedLanguageCodes[j];
      }
    }
    setLocale(defaultLocale);
    return "en";
  }

  public static boolean isNativeCharSetSupported(String strCharSet) {
    // Exact, case-sensitive match against the charset table: "iso-8859-1" is found but
    // "ISO-8859-1" is not, and "utf-8" is found only when PlatformFlags.utf8Mode turned the Asian
    // slots into "utf-8".
    for (int j = 0; j < nativeCharSets.length; j++) {
      if (nativeCharSets[j].equals(strCharSet)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param strLanguageCode
   *                a supported language code such as 'zh_TW'
   * @return nativeCharset is returned if strLanguageCode is supported; otherwise, 'utf-8' is returned
   */
  public static String getNativeCharSet(String strLanguageCode) {
    // Examples: "zh_CN" gives "gb2312", or "utf-8" in UTF-8 mode, and "ru" gives "iso-8859-5".
    for (int j = 0; j < supportedLanguageCodes.length; j++) {
      if (supportedLanguageCodes[j].equals(strLanguageCode)) {
        if (debugEnabled) {
          System.out.println("[Resource.getNativeCharSet] Native charset for '"
                  + strLanguageCode + "' is '" + nativeCharSets[j] + "'");
        }
        return nativeCharSets[j];
      }
    }
    if (debugEnabled) {
      System.out.println("[Resource.getNativeCharSet] Native charset for '"
              + strLanguageCode + "' is '" + "utf-8"
              + "' (no supported languages matched)");
    }
    return "utf-8";
  }

  /**
   * Supplies no entries, so this class as a bundle has no keys of its own; getMessage finds
   * strings only in the locale-specific bundles that ResourceBundle.getBundle resolves.
   */
  @Override
  public Object[][] getContents() {
    Object[][] ao = new Object[0][];
    return ao;
  }

  public String getMessage(String s) {
    // The bundle is looked up again on every call (ResourceBundle.getBundle caches loaded
    // bundles), using the shared currentLocale as it is at call time.
    String s1 = getResourceName();
    if (debugEnabled) {
      System.out.println("[Resource.getMessage] sResName=" + s1 + " Locale="
              + currentLocale.toString() + " sMsgName=" + s);
    }
    try {
      ResourceBundle resourcebundle = ResourceBundle.getBundle(s1, currentLocale);
      if (resourcebundle == null) {
        String s2 = "[Resource.getMessage] Resourse '" + s1 + " ' for "
                + currentLocale.toString() + " not found.";
        if (debugEnabled) {
          System.out.println(s2);
        }

        return s2;
      }
      // ResourceBundle.getBundle throws MissingResourceException when no bundle is found, and
      // getString throws it when no bundle in the locale chain has the key. The catch below turns
      // either case into returning the key itself: getMessage("Title") with no such key returns
      // "Title".
      String s3 = resourcebundle.getString(s);
      if (debugEnabled) {
        System.out.println("[Resource.getMessage] return " + s3);
      }
      return s3;
    } catch (MissingResourceException _ex) {
      if (debugEnabled)
        System.out.println("[Resource.getMessage][MissingResourceException] Error=" + _ex.getMessage());
    }
    // Only MissingResourceException is caught; other exceptions, such as ClassCastException for a
    // non-string value, reach the caller.
    return s;
  }

  public String getMessage(String s, Object aobj[]) {
    String s1 = getResourceName();
    if (debugEnabled) {
      System.out.println("[Resource.getMessage] sResName=" + s1 + " Locale="
              + currentLocale.toString() + " sMsgName=" + s);
    }
    try {
      ResourceBundle resourcebundle = ResourceBundle.getBundle(s1, currentLocale);
      if (resourcebundle == null) {
        String s3 = "[Resource.getMessage] Resourse '" + s1 + " ' for "
                + currentLocale.toString() + " not found.";
        if (debugEnabled) {
          System.out.println(s3);
        }

        return s3;
      }
      String s2 = resourcebundle.getString(s);
      // MessageFormat.format fills {0}, {1} and so on from aobj in order, formatting numbers and
      // dates with the JVM default locale rather than currentLocale. For example, "Copied {0} of
      // {1}" with {3, 10} gives "Copied 3 of 10". A single quote in a pattern starts quoting, so a
      // literal apostrophe must be written as two quotes.
      s2 = MessageFormat.format(s2, aobj);
      if (debugEnabled) {
        System.out.println("[Resource.getMessage] return " + s2);
      }
      return s2;
    } catch (MissingResourceException _ex) {
      if (debugEnabled) {
        System.out.println("[Resource.getMessage][MissingResourceException] Error=" + _ex.getMessage());
      }
    }
    // The fallback is the raw key, returned unformatted, with the arguments dropped.
    return s;
  }

  /**
   * Wraps the single argument in an array; a caller passing an Object[] or String[] value binds to
   * getMessage(String, Object[]) instead, because that overload is more specific.
   */
  public String getMessage(String s, Object obj) {
    return getMessage(s, new Object[] { obj });
  }

  public String getMessage(String s, Object obj, Object obj1) {
    return getMessage(s, new Object[] { obj, obj1 });
  }

  public String getMessage(String s, Object obj, Object obj1, Object obj2) {
    return getMessage(s, new Object[] { obj, obj1, obj2 });
  }

  public String getMessage(String s, Object obj, Object obj1, Object obj2,
                           Object obj3) {
    return getMessage(s, new Object[] { obj, obj1, obj2, obj3 });
  }

  public String getMessage(String s, Object obj, Object obj1, Object obj2,
                           Object obj3, Object obj4) {
    return getMessage(s, new Object[] { obj, obj1, obj2, obj3, obj4 });
  }

  public String getMessage(String s, Object obj, Object obj1, Object obj2,
                           Object obj3, Object obj4, Object obj5) {
    return getMessage(s, new Object[] { obj, obj1, obj2, obj3, obj4, obj5 });
  }

  public String getMessage(String s, Object obj, Object obj1, Object obj2,
                           Object obj3, Object obj4, Object obj5, Object obj6) {
    return getMessage(s, new Object[] { obj, obj1, obj2, obj3, obj4, obj5, obj6 });
  }

  public String getMessage(String s, Object obj, Object obj1, Object obj2,
                           Object obj3, Object obj4, Object obj5, Object obj6,
                           Object obj7) {
    return getMessage(s, new Object[] { obj, obj1, obj2, obj3, obj4, obj5, obj6, obj7 });
  }

  public String getMessage(String s, Object obj, Object obj1, Object obj2,
                           Object obj3, Object obj4, Object obj5, Object obj6,
                           Object obj7, Object obj8) {
    return getMessage(s, new Object[] { obj, obj1, obj2, obj3, obj4, obj5, obj6, obj7, obj8 });
  }

  public String getMessage(String s, Object obj, Object obj1, Object obj2,
                           Object obj3, Object obj4, Object obj5, Object obj6,
                           Object obj7, Object obj8, Object obj9) {
    return getMessage(s, new Object[] {
            obj, obj1, obj2, obj3, obj4, obj5, obj6, obj7, obj8, obj9 });
  }

  /**
   * Synchronized on the class, so concurrent callers each get a distinct value. It returns the
   * count before incrementing, giving "0", "1", "2" and so on, and wraps to negative values after
   * Integer.MAX_VALUE.
   */
  protected static synchronized String nextSeq() {
    return Integer.toString(sequenceCounter++);
  }

  /**
   * Changes the locale for every instance. A null locale fails here only when debug output is on;
   * otherwise it fails later, when getMessage passes it to ResourceBundle.getBundle.
   */
  protected static void setLocale(Locale locale) {
    if (debugEnabled) {
      System.out.println("[Resource.setLocale] Setting locale to '"
              + locale.toString() + "'");
    }
    currentLocale = locale;
  }

  private final String getResourceName() {
    // getClass() gives the runtime class, so a subclass instance with no explicit name loads a
    // bundle named after the subclass, and a plain instance uses
    // com.alrero.backup.LocalizedResources.
    if (resourceName != null) {
      return resourceName;
    } else {
      return getClass().getName();
    }
  }

  /**
   * Set the name of the resource bundle to load. If not set, the value obtained from 'getClass().getName()'
   * will be used.
   */
  public void setResourceName(String s) {
    resourceName = s;
  }

  /**
   * Diagnostic entry point: prints the locales DateFormat supports on this JVM, then each entry of
   * supportedLocales with its display name in the default locale.
   */
  public static void main(String[] args) {
    Locale[] al = DateFormat.getAvailableLocales();
    System.out.println("======System available locales:======== ");
    for (int i = 0; i < al.length; i++) {
      System.out.println(al[i].toString() + "\t" + al[i].getDisplayName());
    }
    for (int i = 0; i < supportedLocales.length; i++) {
      System.out.println(supportedLocales[i]);
      System.out.println(supportedLocales[i].getDisplayName());
    }
  }

  /**
   * Declared after the methods but initialized with the other statics during class initialization,
   * which finishes before nextSeq can run.
   */
  private static int sequenceCounter = 0;

}
