/*
 * A SAX handler that turns each F or D element of a file list into a RestoreFile and adds it to
 * the current download file set. Attributes are gathered in one pass, encoded names are decoded
 * afterwards, and file-system-object fields are derived before the entry is stored. The root set
 * carries the root and last names across elements: a T entry starts a root, and any other entry
 * whose name differs from it rewrites the current set's header as type F. ERROR elements abort the
 * parse and INFO elements show a message through the root set's context; endElement does nothing,
 * so nesting is not tracked.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.alrero.backup.LineCommandUtil;
import com.alrero.backup.RestoreJob;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the elements of a downloaded file list into download file sets.
 */
final class DownloadFileSetXmlHandler extends DefaultHandler
{
    /**
     * Counts start tags so the collection hint below fires once per 1024 elements.
     */
    private int elementCount = 0;

    /**
     * @see DefaultHandler#startElement(String, String, String, Attributes)
     */
    public final void startElement(String namespaceURI, String lName, String qName, Attributes attrs) throws SAXException
    {
        RestoreJob.trace();

        // try GC & finalize every 1024 element
        if ((elementCount++ & 1023) == 0)
        {
            // The post-increment means the first element (count 0) triggers it, then the 1025th,
            // the 2049th and so on.
            System.gc();
            System.runFinalization();
        }

        try
        {
            String eName = lName; // element name

            // Without namespace awareness the local name is empty, so the qualified name is used.
            if ("".equals(eName)) eName = qName; // namespaceAware = false

            if ("ROOT".equals(eName))
            {
            }
            else if ("F".equals(eName) || "D".equals(eName))
            {
                // Every field starts empty or zero, so absent attributes reach the RestoreFile as
                // empty text or 0; S and O must be present, since Long.parseLong("") throws and
                // the element then fails.
                String name = "", backupJob = "", timeString = "", crcString = "", sizeString = "", type = "", offset = "", block = "", ownerString = "", isMirrorString = "", delList = "", isCitc = "";
                long fullBackupSize = 0L;
                String id = "", from = "", to = "", subject = "", receivedDate = "", sentDate = "", fpmit = "", entryType = "";
                long attachmentOnlySize = 0L;
                boolean encrypt = false;
                String fsoType = "", fsoTarget = "", fsoCanonicalTarget = "", fsoTargetType = "";
                boolean mergeDelta = false;
                String cn = "", edn = "";
                boolean eslInfoTarFile = false;
                boolean eslInfoTarZippedFile = false;
                long checksum = 0L;

                int len = attrs.getLength();
                for (int i = 0; i < len; i++)
                {
                    // eName already holds the element name, so reusing qName for attribute names
                    // does not change which branch runs.
                    qName = attrs.getQName(i); // attribute name

                    if ("N".equals(qName))
                    {
                        name = attrs.getValue(i);
                    }
                    else if ("ENCRYPT".equals(qName))
                    {
                        // Only the exact value Y counts as true; MERGE_DELTA, ESLTAR and ESLTARC
                        // follow the same rule.
                        encrypt = "Y".equals(attrs.getValue(i));
                    }
                    else if ("E".equals(qName))
                    {
                        String es = attrs.getValue(i);
                    }
                    else if ("J".equals(qName))
                    {
                        backupJob = attrs.getValue(i);
                    }
                    else if ("S".equals(qName))
                    {
                        sizeString = attrs.getValue(i);
                    }
                    else if ("T".equals(qName))
                    {
                        timeString = attrs.getValue(i);
                    }
                    else if ("C".equals(qName))
                    {
                        crcString = attrs.getValue(i);
                    }
                    else if ("Y".equals(qName))
                    {
                        type = attrs.getValue(i);
                    }
                    else if ("O".equals(qName))
                    {
                        ownerString = attrs.getValue(i);
                    }
                    else if ("D".equals(qName))
                    {
                        isMirrorString = attrs.getValue(i);
                        isMirrorString = (("Y".equals(isMirrorString) ? "Y" : "N"));
                    }
                    else if ("B".equals(qName))
                    {
                        block = attrs.getValue(i);
                    }
                    else if("R".equals(qName))
                    {
                        offset = attrs.getValue(i);
                    }
                    else if ("Z".equals(qName))
                    {
                        String s = attrs.getValue(i);
                        // A missing or empty Z value leaves the full backup size at 0; a
                        // non-numeric value throws and fails the element.
                        fullBackupSize = ((s != null && !"".equals(s)) ? Long.parseLong(s) : 0L);
                    }
                    else if("FT".equals(qName))
                    {
                        isCitc = attrs.getValue(i);
                    }
                    else if ("DJOB".equals(qName))
                    {
                        delList = attrs.getValue(i);
                    }
                    else if ("MID".equals(qName))
                    {
                        id = attrs.getValue(i);
                        // The literal text "null", like an empty value, is stored as an empty
                        // string; the other mail fields, FPMIT and ETYPE follow the same rule.
                        id = (("null".equals(id) || id == null || "".equals(id)) ? "" : attrs.getValue(i));
                    }
                    else if ("MFROM".equals(qName))
                    {
                        from = attrs.getValue(i);
                        from = (("null".equals(from) || from == null || "".equals(from)) ? "" : attrs.getValue(i));
                    }
                    else if ("MTO".equals(qName))
                    {
                        to = attrs.getValue(i);
                        to = (("null".equals(to) || to == null || "".equals(to)) ? "" : attrs.getValue(i));
                    }
                    else if ("MSUB".equals(qName))
                    {
                        subject = attrs.getValue(i);
                        subject = (("null".equals(subject) || subject == null || "".equals(subject)) ? "" : attrs.getValue(i));
                    }
                    else if ("MRDATE".equals(qName))
                    {
                        receivedDate = attrs.getValue(i);
                        receivedDate = (("null".equals(receivedDate) || receivedDate == null || "".equals(receivedDate)) ? "" : attrs.getValue(i));
                    }
                    else if ("MSDATE".equals(qName))
                    {
                        sentDate = attrs.getValue(i);
                        sentDate = (("null".equals(sentDate) || sentDate == null || "".equals(sentDate)) ? "" : attrs.getValue(i));
                    }
                    else if ("FPMIT".equals(qName))
                    {
                        fpmit = attrs.getValue(i);
                        fpmit = (("null".equals(fpmit) || fpmit == null || "".equals(fpmit)) ? "" : attrs.getValue(i));
                    }
                    else if ("ETYPE".equals(qName))
                    {
                        entryType = attrs.getValue(i);
                        entryType = (("null".equals(entryType) || entryType == null || "".equals(entryType)) ? "" : attrs.getValue(i));
                    }
                    else if ("AOSIZE".equals(qName))
                    {
                        String s = attrs.getValue(i);
                        // AOSIZE becomes 0 when empty or "null"; it is later passed to the
                        // RestoreFile as a decimal string.
                        s = (("null".equals(s) || s == null || "".equals(s)) ? "0" : attrs.getValue(i));
                        attachmentOnlySize = Long.parseLong(s);
                    }
                    else if("FILE_SYSTEM_OBJECT_TYPE".equals(qName))
                    {
                        fsoType = attrs.getValue(i);
                    }
                    else if("FILE_SYSTEM_OBJECT_TARGET_PATH".equals(qName))
                    {
                        fsoTarget = attrs.getValue(i);
                    }
                    else if("FILE_SYSTEM_OBJECT_TARGET_TYPE".equals(qName))
                    {
                        fsoTargetType = attrs.getValue(i);
                    }
                    else if("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH".equals(qName))
                    {
                        fsoCanonicalTarget = attrs.getValue(i);
                    }
                    else if("MERGE_DELTA".equals(qName))
                    {
                        mergeDelta = "Y".equals(attrs.getValue(i));
                    }
                    else if ("CN".equals(qName))
                    {
                        cn = attrs.getValue(i);
                    }
                    else if ("EDN".equals(qName))
                    {
                        String encryptedDecryptedName = attrs.getValue(i);
                        // EDN is decoded with LineCommandUtil and read as UTF-8 whenever present,
                        // unlike N, whose decoding depends on ENCRYPT.
                        edn = new String(LineCommandUtil.decode(encryptedDecryptedName), "UTF8");
                    }
                    else if ("ESLTAR".equals(qName))
                    {
                        eslInfoTarFile = "Y".equals(attrs.getValue(i));
                    }
                    else if ("ESLTARC".equals(qName))
                    {
                        eslInfoTarZippedFile = "Y".equals(attrs.getValue(i));
                    }
                    else if ("CHKSUM".equals(qName))
                    {
                        String s = attrs.getValue(i);
                        // CHKSUM follows the same empty-or-"null" rule as AOSIZE, with 0 as
                        // default.
                        checksum = (("null".equals(s) || s == null || "".equals(s)) ? 0L : Long.parseLong(attrs.getValue(i)));
                    }
                }

                // Decoding runs after the loop because ENCRYPT may come after N in attribute
                // order; the name is decoded once whatever that order.
                if (encrypt)
                {
                    name = new String(LineCommandUtil.decode(name), "UTF8");
                }
                
                // ESLTAR decodes the target path and ESLTARC the canonical target path, each on
                // its own.
                if (eslInfoTarFile)
                {
                	fsoTarget = new String(LineCommandUtil.decode(fsoTarget), "UTF8");
                }
                
                if (eslInfoTarZippedFile)
                {
                	fsoCanonicalTarget = new String(LineCommandUtil.decode(fsoCanonicalTarget), "UTF8");
                }

                // Built from the parsed fields plus fixed values; the current time is taken for
                // each element.
                RestoreFile tempRestoreFile = new RestoreFile(
                    type,
                    delList,
                    name,
                    timeString,
                    checksum,
                    crcString,
                    true,
                    "",
                    Long.parseLong(sizeString),
                    Long.parseLong(ownerString),
                    backupJob,
                    0,
                    0,
                    block,
                    id,
                    from,
                    to,
                    subject,
                    receivedDate,
                    sentDate,
                    fpmit,
                    entryType,
                    Long.toString(attachmentOnlySize),
                    "",
                    System.currentTimeMillis(),
                    0l,
                    (-1l),
                    false,
                    -1l,
                    edn);

                // use the given type, else derive it from the file
                byte fsoTypeByte = (fsoType != null && !"".equals(fsoType) ? Byte.parseByte(fsoType) : (byte)-1);

                // With no type given, directories get 0 and everything else 2; a given value such
                // as "3" is used as it stands.
                if(fsoTypeByte == -1)
                {
                    fsoTypeByte = (tempRestoreFile.isDir()
                        ? (byte)0 : (byte)2);
                }

                // An empty FILE_SYSTEM_OBJECT_TARGET_TYPE gives 1; otherwise the value is parsed
                // as a byte, and anything outside -128..127 fails the element.
                byte fsoTargetTypeByte = (fsoTarget != null && !"".equals(fsoTargetType) ? Byte.parseByte(fsoTargetType)
                    : (byte)1);

                tempRestoreFile.setFileSystemObjectType(fsoTypeByte);
                tempRestoreFile.setFileSystemObjectTargetPath(fsoTarget);
                tempRestoreFile.setFileSystemObjectTargetCanonicalPath(fsoCanonicalTarget);
                tempRestoreFile.setFileSystemObjectTargetType(fsoTargetTypeByte);
                tempRestoreFile.setCanonicalPath(cn);
                tempRestoreFile.setFullBackupFileSize(fullBackupSize);
                tempRestoreFile.setFullCrypto(offset);

                // A T entry records its name as the root name and rewrites the current set with
                // type T before adding itself.
                if ("T".equals(type)) // a new root is found
                {
                	DownloadFileSet.setRootName(rootFileSet, name);

                    currentFileSet.set(name, timeString, id, from, to, subject, receivedDate, sentDate, fpmit, entryType, attachmentOnlySize, type, delList, fsoTypeByte, fsoTarget, fsoCanonicalTarget, fsoTargetTypeByte, mergeDelta, cn, edn);
                    currentFileSet.addFile(tempRestoreFile);
                }
                else
                {
                    // An entry named like the current root is added without touching the header;
                    // any other name rewrites the header as type F. Either way the name is then
                    // kept as the last name.
                    if (!(DownloadFileSet.getRootName(rootFileSet) != null && DownloadFileSet.getRootName(rootFileSet).equals(name)))
                    {
                        currentFileSet.set(name, timeString, id, from, to, subject, receivedDate, sentDate, fpmit, entryType, attachmentOnlySize, "F", delList, fsoTypeByte, fsoTarget, fsoCanonicalTarget, fsoTargetTypeByte, mergeDelta, cn, edn);
                    }

                    currentFileSet.addFile(tempRestoreFile);

                    DownloadFileSet.setLastName(rootFileSet, name);
                }
            }
            else if ("ERROR".equals(eName))
            {
                // ERROR and INFO both return early on null attributes; with attributes present,
                // ERROR always throws.
                if (attrs == null) return;

                String fileName = ""; // Name
                String reason = ""; // Reason

                int len = attrs.getLength();

                for (int i = 0; i < len; i++)
                {
                    String s = attrs.getQName(i); // attr name

                    if ("N".equals(s))
                    {
                        fileName = attrs.getValue(i);
                    }
                    else if ("R".equals(s))
                    {
                        reason = attrs.getValue(i);
                    }
                }

                // Thrown here and caught below, so the parse stops with a SAXException carrying
                // this text.
                throw new Exception("Fail to get " + fileName + " Error = " + reason);
            }
            else if ("INFO".equals(eName))
            {
                if (attrs == null) return;

                String reason = "";

                // Only the first R attribute is used; without one an empty message is shown.
                for (int i = 0, len = attrs.getLength(); i < len; i++)
                {
                    if ("R".equals(attrs.getQName(i)))
                    {
                        reason = attrs.getValue(i);
                        break;
                    }
                }

                DownloadFileSet.getContext(rootFileSet).statusListener.showMessage(reason);
            }

        }
        catch (Exception e)
        {
            // Any failure inside the element, number parsing included, leaves as a SAXException
            // that carries only the original message.
            throw new SAXException(e.getMessage());
        }
    }

    public final void endElement(String namespaceURI, String lName, String qName)
    {
    }

    /**
     * setRoot keeps the root and last names across elements; set is the one whose header and file
     * list each element updates.
     */
    public DownloadFileSetXmlHandler(DownloadFileSet setRoot, DownloadFileSet set)
    {
        super();
        rootFileSet = setRoot;
        new ArrayList<Object>();
        currentFileSet = set;

    }
    private final DownloadFileSet rootFileSet;
    private DownloadFileSet currentFileSet;
}
