/*
 * SAX handler that copies the attributes of an lfs element into the given LfsConfigFile while the
 * LfsConfigFile constructor parses lfs.xml. Other elements and unrecognised attributes are
 * ignored, and endElement does nothing.
 */
package com.ixdaria.afc.io.lfs;

import java.io.File;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class LfsConfigHandler extends DefaultHandler {

    private LfsConfigFile config;

    LfsConfigHandler(LfsConfigFile config) {
        super();
        this.config = config;
    }

    @Override
    public final void startElement(String namespaceURI,
                                   String localName, // local name
                                   String qName, // qualified name
                                   Attributes attrs) {

        // With a parser that is not namespace-aware the local name arrives empty, so the qualified
        // name is used instead.
        String name = localName;
        if ("".equals(name)) {
            name = qName; // namespaceAware = false
        }

        if ("lfs".equals(name)) {
            for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
                String aName = attrs.getQName(i);

                if ("log-dir".equals(aName)) {
                    config.setLogDir(new File(attrs.getValue(i)));
                }
                else if ("dynamic-dir".equals(aName)) {
                    // The sync directory is read from the dynamic-dir attribute; setting it here
                    // stops LfsConfigFile from deriving a sync folder beside the log directory's
                    // parent when asked.
                    config.setSyncDir(new File(attrs.getValue(i)));
                }
                else if ("archive-dir".equals(aName)) {
                    config.setArchiveDir(new File(attrs.getValue(i)));
                }
                else if ("log-seq".equals(aName)) {
                    // A value that is not a valid number throws NumberFormatException, which is
                    // unchecked, so it passes out of the parse and the LfsConfigFile constructor
                    // untouched by its SAXException and IOException handlers.
                    config.logSeq = Long.parseLong(attrs.getValue(i));
                }
                else if ("log-file-seq".equals(aName)) {
                    config.logFileSeq = Short.parseShort(attrs.getValue(i));
                }
                else if ("sync-log-file-seq".equals(aName)) {
                    config.syncLogFileSeq = Short.parseShort(attrs.getValue(i));
                }
                else if ("sync-log-seq".equals(aName)) {
                    config.syncLogSeq = Long.parseLong(attrs.getValue(i));
                }
                else if ("clean-shutdown".equals(aName)) {
                    // Only the exact value Y gives true; N, lowercase y or any other text gives
                    // false.
                    config.cleanShutdown = "Y".equals(attrs.getValue(i));
                }
                else if ("syncing".equals(aName)) {
                    config.syncing = "Y".equals(attrs.getValue(i));
                }
                else if ("logging".equals(aName)) {
                    config.logging = "Y".equals(attrs.getValue(i));
                }
            }
        }
    }

    @Override
    public final void endElement(java.lang.String uri,
                                 java.lang.String localName,
                                 java.lang.String qName) {

    }
}
