/*
 * SAX handler that copies options from a server configuration XML into a CustomInfo while the
 * document is parsed. Each start tag is matched by element name. For init and backup-server
 * elements, known attributes are read but stored nowhere. For a GUI element, force-impersonation
 * and most hide-language attributes go to the matching CustomInfo setters. endElement does
 * nothing, so text content and nesting play no part; only start-tag attributes matter.
 */
package com.ixdaria.obc.core;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class ServerConfigHandler
  extends DefaultHandler
{
  /**
   * This target is filled in place during parsing; one handler writes into the one CustomInfo
   * given at construction.
   */
  private final CustomInfo settings;
  
  public ServerConfigHandler(CustomInfo settings)
  {
    this.settings = settings;
  }
  





  // Some attributes are only read; their values are not stored.
  public final void startElement(String uri, String localName, String sName, Attributes attrs)
  {
    // A parser that is not namespace-aware passes an empty localName, so the qualified name is
    // used instead.
    String elementName = localName;
    if ("".equals(elementName)) { elementName = sName;
    }
    
    // Element names are compared case-sensitively, and any other element is ignored. A GUI element
    // is matched wherever it appears, so a second one overwrites the settings the first one set.
    if ("init".equals(elementName)) {
      // The null check sits in the loop condition, so a missing attribute list simply skips the
      // loop.
      for (int i = 0; (attrs != null) && (i < attrs.getLength()); i++) {
        String attName = attrs.getQName(i);
        



        if ("default-language".equals(attName)) {
          attrs.getValue(i);
        }
      }
      
    }
    else if ("backup-server".equals(elementName)) {
      for (int i = 0; (attrs != null) && (i < attrs.getLength()); i++) {
        String attName = attrs.getQName(i);
        
        if ("protocol".equals(attName)) {
          attrs.getValue(i);
        }
        else if ("hostname".equals(attName)) {
          attrs.getValue(i);
        }
        else if ("port".equals(attName)) {
          attrs.getValue(i);
        }
      }
      
    }
    else if ("GUI".equals(elementName)) {
      // Attributes are matched by their qualified name, so a prefixed attribute name would not
      // match.
      for (int i = 0; (attrs != null) && (i < attrs.getLength()); i++) {
        String attName = attrs.getQName(i);
        
        // The value must be exactly lower-case "true" to set true, so "TRUE", "yes" or "1" set
        // false. An absent attribute leaves the setting untouched.
        if ("force-impersonation".equals(attName)) {
          String value = attrs.getValue(i);
          
          // For example, force-impersonation="true" calls setForceImpersonation(true), and "false"
          // or "True" calls it with false.
          settings.setForceImpersonation("true".equals(value));
        }
        else if ("enable-logon-domain".equals(attName)) {
          attrs.getValue(i);
        }
        else if ("hide-server-url".equals(attName)) {
          attrs.getValue(i);
        }
        else if ("display-in-uncompressed-size".equals(attName)) {
          attrs.getValue(i);
        }
        else if ("hide-select-language-list".equals(attName)) {
          attrs.getValue(i);
        }
        else if ("hide-language-en".equals(attName)) {
          // Each hide-language attribute has its own setter, named after the language part of the
          // attribute name.
          String value = attrs.getValue(i);
          
          settings.setHideLanguageEn("true".equals(value));
        }
        else if ("hide-language-ar".equals(attName)) {
          attrs.getValue(i);
        }
        else if ("hide-language-bg".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageBg("true".equals(value));
        }
        else if ("hide-language-ca".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageCa("true".equals(value));
        }
        else if ("hide-language-cs".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageCs("true".equals(value));
        }
        else if ("hide-language-da".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageDa("true".equals(value));
        }
        else if ("hide-language-de".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageDe("true".equals(value));
        }
        else if ("hide-language-el".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageEl("true".equals(value));
        }
        else if ("hide-language-es".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageEs("true".equals(value));
        }
        else if ("hide-language-eu".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageEu("true".equals(value));
        }
        else if ("hide-language-fi".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageFi("true".equals(value));
        }
        else if ("hide-language-fr".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageFr("true".equals(value));
        }
        else if ("hide-language-he".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageHe("true".equals(value));
        }
        else if ("hide-language-hi".equals(attName)) {
          attrs.getValue(i);
        }
        else if ("hide-language-hu".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageHu("true".equals(value));
        }
        else if ("hide-language-nl".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageNl("true".equals(value));
        }
        else if ("hide-language-id".equals(attName)) {
          attrs.getValue(i);
        }
        else if ("hide-language-is".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageIs("true".equals(value));
        }
        else if ("hide-language-it".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageIt("true".equals(value));
        }
        else if ("hide-language-iw".equals(attName)) {
          // Hebrew has two attributes, "he" and "iw" (Java's legacy code for Hebrew), and each
          // sets its own flag.
          String value = attrs.getValue(i);
          
          settings.setHideLanguageIw("true".equals(value));
        }
        else if ("hide-language-ja".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageJa("true".equals(value));
        }
        else if ("hide-language-ko".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageKo("true".equals(value));
        }
        else if ("hide-language-lt".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageLt("true".equals(value));
        }
        else if ("hide-language-ms".equals(attName)) {
          attrs.getValue(i);
        }
        else if ("hide-language-no".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageNo("true".equals(value));
        }
        else if ("hide-language-pl".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguagePl("true".equals(value));
        }
        else if ("hide-language-pt_PT".equals(attName)) {
          // Portuguese is split by region, and pt_PT and pt_BR each set a separate flag.
          String value = attrs.getValue(i);
          
          settings.setHideLanguagePtPt("true".equals(value));
        }
        else if ("hide-language-pt_BR".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguagePtBr("true".equals(value));
        }
        else if ("hide-language-ro".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageRo("true".equals(value));
        }
        else if ("hide-language-ru".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageRu("true".equals(value));
        }
        else if ("hide-language-sl".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageSl("true".equals(value));
        }
        else if ("hide-language-sv".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageSv("true".equals(value));
        }
        else if ("hide-language-th".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageTh("true".equals(value));
        }
        else if ("hide-language-th_th".equals(attName)) {
          // "th" and "th_th" are separate attributes with separate setters, so hiding one does not
          // hide the other.
          String value = attrs.getValue(i);
          
          settings.setHideLanguageThTh("true".equals(value));
        }
        else if ("hide-language-tr".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageTr("true".equals(value));
        }
        else if ("hide-language-uk".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageUk("true".equals(value));
        }
        else if ("hide-language-vi".equals(attName)) {
          attrs.getValue(i);
        }
        else if ("hide-language-zh_tw".equals(attName)) {
          // These attribute names use lower-case region codes; "hide-language-zh_TW" would not
          // match because the comparison is case-sensitive.
          String value = attrs.getValue(i);
          
          settings.setHideLanguageZhTw("true".equals(value));
        }
        else if ("hide-language-zh_cn".equals(attName)) {
          String value = attrs.getValue(i);
          
          settings.setHideLanguageZhCn("true".equals(value));
        }
      }
    }
  }
  






  /**
   * All work happens on start tags, so closing tags need no handling.
   */
  public final void endElement(String uri, String localName, String sName) {}
}
