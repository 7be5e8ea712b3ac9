/*
 * A SAX handler that scans a bookmark document and fills the caller's map with vmx paths mapped to
 * bookmark titles. startElement and endElement keep flags for the bookmark, title, info and
 * metadata elements that are currently open, and characters gathers the title text. A mime-type
 * element whose type marks a virtual machine, seen inside bookmark, info and metadata, records the
 * current href and title.
 */
package com.alrero.backup;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class VmxCatalogHandler extends DefaultHandler {
    private Map<String, String> bookmarks;
    private boolean inBookmark;
    private boolean inTitle;
    private boolean inInfo;
    private boolean inMetadata;
    private String  currentHref;
    private String  currentTitle;

    public VmxCatalogHandler(Map<String, String> bookmarks) {
        inBookmark = false;
        inTitle = false;
        inInfo = false;
        inMetadata = false;
        currentHref = null;
        currentTitle = null;
        this.bookmarks = bookmarks;
    }

    public final void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = "";
        // The local name is used when present, otherwise the qualified name; endElement uses only
        // the qualified name.
        name = localName;
        if ("".equals(name))
            name = qName;
        if ("bookmark".equals(name)) {
            inBookmark = true;
            for (int i = 0; attributes != null && i < attributes.getLength(); i++)
                if ("href".equals(attributes.getQName(i))) {
                    String href = attributes.getValue(i);
                    if (href.toLowerCase().endsWith(".vmx")) {
                        if (href.startsWith("file://"))
                            href = href.substring(7);
                        currentHref = href;
                    }
                }

        } else if ("title".equals(name)) {
            inTitle = true;
        } else if ("info".equals(name)) {
            inInfo = true;
        } else if ("metadata".equals(name)) {
            inMetadata = true;
        } else if ("mime:mime-type".equals(name)) {
            // This prefixed name is seen only when the parser reports no local name and the
            // qualified name was taken above.
            for (int i = 0; attributes != null && i < attributes.getLength(); i++)
                if ("type".equals(attributes.getQName(i))) {
                    String type = attributes.getValue(i);
                    // The title must be read before this element to be stored with the href; a
                    // title that comes later is not recorded.
                    if (type.toLowerCase().equals("application/x-vmware-vm")
                        && inBookmark
                        && inInfo
                        && inMetadata)
                        bookmarks.put(currentHref, currentTitle);
                }
        }
    }

    public final void characters(char ch[], int start, int length) {
        if (inBookmark && inTitle) {
            // SAX may deliver the text in several chunks, so the chunks are joined until the
            // bookmark ends.
            if (currentTitle == null)
                currentTitle = new String(ch, start, length);
            else
                currentTitle += new String(ch, start, length);
        }
    }

    public final void endElement(String uri, String localName, String qName) {
        if ("bookmark".equals(qName)) {
            inBookmark = false;
            // Clearing the title keeps the text of one bookmark out of the next.
            currentTitle = null;
        } else if ("title".equals(qName)) {
            inTitle = false;
        } else if ("info".equals(qName)) {
            inInfo = false;
        } else if ("metadata".equals(qName))
            inMetadata = false;
    }
}
