package com.ixdaria.afc.io.lfs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import com.ixdaria.afc.util.FileUtil;

/**
 * Reads and writes the settings of the LoggedFileSystem kept in lfs.xml.
 */
final class LfsConfigFile implements LfsFileAttributes {
    /** Path of the xml configuration file */
    private File configFile;

    /** Sequence number of the log records */
    long logSeq;

    /** Log file sequence number */
    short logFileSeq;

    /** Sync log file sequence number */
    short syncLogFileSeq;

    /** Sync log sequence number */
    long syncLogSeq;

    /** Whether the last shutdown was clean */
    boolean cleanShutdown;

    /** Directory to store active log files */
    private File logDir;

    /** Directory to store sync log files */
    private File syncDir;

    /** Directory to store archived log files */
    private File archiveDir;

    /**
     * True if sync processing is in effect
     */
    boolean syncing;

    /**
     * True if log file is being written to
     */
    boolean logging;

    /**
     * @param configFile
     *            the lfs.xml file to read the settings from, or null
     * @param lfs
     *            the owning LoggedFileSystem (not used)
     * @param logDir
     *            directory of the log files, or null
     */
    public LfsConfigFile(File configFile, LoggedFileSystem lfs, File logDir) throws LfsException {
        // With a null config file no settings are read, and commit() writes nothing.
        this.configFile = configFile;
        // Read the settings from the config file if one is given

        if (this.configFile != null) {
            try {
                FileReader reader = new FileReader(configFile);
                InputSource source = new InputSource(reader);
                LfsConfigHandler handler = new LfsConfigHandler(this);
                SAXParserFactory factory;
                factory = SAXParserFactory.newInstance();
                // External entities are turned off, so parsing lfs.xml never loads outside files.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser;
                parser = factory.newSAXParser();
                // Any attribute the handler does not set keeps its field default, for example 0 or
                // false.
                parser.parse(source, handler);
            }
            catch (ParserConfigurationException e1) {
                throw new LfsException(e1.getMessage());
            }
            catch (SAXException e1) {
                throw new LfsException(e1.getMessage());
            }
            catch (IOException e1) {
                throw new LfsException(e1.getMessage());
            }
        }
        // The archive directory always follows a logDir given here and overrides any archive-dir
        // read from the file.
        if (logDir != null) {
            this.logDir = logDir;
            archiveDir = new File(logDir, "archive");
        }
    }

    /**
     * Writes out the current configuration to the lfs.xml file
     */
    public final void commit() throws IOException {
        if (configFile != null) {
            // Creates the parent directory on first write, so the temporary file beside it can be
            // opened.
            if(!configFile.exists()) {
                File dir = configFile.getParentFile(); 
                if(dir != null) {
                    dir.mkdirs();
                }
            }
            
            // Writes to a ".tmp" file first and puts it in place only after the whole document has
            // been written and closed.
            File tempFile = new File(configFile.getPath() + ".tmp");
            FileOutputStream fos = new FileOutputStream(tempFile.getPath(), false);
            Writer out = new BufferedWriter(new OutputStreamWriter(fos, "UTF8"));
            try {
                LfsConfigFile lfs = this;

                try {
                    StreamResult streamResult = new StreamResult(out);
                    SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
                    // SAX2.0 ContentHandler.
                    TransformerHandler hd = tf.newTransformerHandler();
                    Transformer serializer = hd.getTransformer();
                    serializer.setOutputProperty(OutputKeys.ENCODING, "UTF8");
                    hd.setResult(streamResult);
                    hd.startDocument();
                    // Attributes
                    AttributesImpl atts = new AttributesImpl();
                    // logDir and archiveDir must be set by now or this throws a
                    // NullPointerException; the sync directory is not written.
                    atts.addAttribute("", "", "log-dir", "CDATA", lfs.logDir.getPath());
                    atts.addAttribute("", "", "archive-dir", "CDATA", lfs.archiveDir.getPath());
                    atts.addAttribute("", "", "log-seq", "CDATA", Long.toString(lfs.logSeq));
                    atts.addAttribute("", "", "log-file-seq", "CDATA", Short.toString(lfs.logFileSeq));
                    atts.addAttribute("", "", "sync-log-file-seq", "CDATA", Short.toString(lfs.syncLogFileSeq));
                    atts.addAttribute("", "", "sync-log-seq", "CDATA", Long.toString(lfs.syncLogSeq));
                    atts.addAttribute("", "", "clean-shutdown", "CDATA", lfs.cleanShutdown ? "Y" : "N");
                    atts.addAttribute("", "", "syncing", "CDATA", lfs.syncing ? "Y" : "N");
                    atts.addAttribute("", "", "logging", "CDATA", lfs.logging ? "Y" : "N");

                    // Root element
                    hd.startElement("", "", "lfs", atts);

                    hd.endElement("", "", "lfs");
                    hd.endDocument();
                }
                catch (TransformerConfigurationException e1) {
                    throw new LfsException(e1.getMessage());
                }
                catch (org.xml.sax.SAXException e1) {
                    throw new LfsException(e1.getMessage());
                }

            }
            finally {
                // Closed even when serialising fails, so the temporary file handle is not left
                // open.
                out.close();
            }

            // The old file is deleted before the rename; if the rename fails, only the ".tmp" file
            // remains on disk.
            FileUtil.deleteFile(configFile, 10);
            tempFile.renameTo(configFile);
        }
    }

    /**
     * Returns path of lfs log directory
     * 
     * @return logDir
     */
    public final File getBackupFile() {
        return logDir;
    }

    /**
     * @param logDir
     *            File
     */
    public final void setLogDir(File logDir) {
        this.logDir = logDir;
    }

    /**
     * Returns path for sync directory
     * 
     * @return syncDir
     */
    public final File getFile() {
        // By default the sync directory is a sibling of logDir named "sync"; logDir must be set
        // when this is first called.
        if (syncDir == null) {
            syncDir = new File(logDir.getParentFile(), "sync");
        }
        return syncDir;
    }

    /**
     * set the syncDir for configuration
     * 
     * @param syncDir
     *            directory
     */
    public final void setSyncDir(File syncDir) {
        this.syncDir = syncDir;
    }

    /**
     * returns the archiveDir of the lfs.xml
     * 
     * @return archiveDir
     */
    public final File getTempFile() {
        return archiveDir;
    }

    /**
     * set the archiveDir for lfs.xml
     * 
     * @param archiveDir
     *            File , location for the archive directory
     */
    public final void setArchiveDir(File archiveDir) {
        this.archiveDir = archiveDir;
    }

    /**
     * Returns the next log record sequence number and increments it
     * 
     * @return logSeq, masked to be non-negative
     */
    public final synchronized long getSize() {
        // Post-increment under the lock, so each caller gets a distinct value. The mask clears the
        // sign bit, so after Long.MAX_VALUE the next value is 0, not negative.
        return logSeq++ & Long.MAX_VALUE;
    }

    /**
     * Returns the log file sequence number
     * 
     * @return logFileSeq
     */
    public final synchronized short getFlags() {
        return logFileSeq;
    }

    public final synchronized void setFlags(short logFileSeq) {
        this.logFileSeq = logFileSeq;
    }

    public final synchronized void setMode(short syncLogFileSeq) {
        this.syncLogFileSeq = syncLogFileSeq;
    }

    /**
     * Resets the sync log sequence to -1; the argument is ignored
     * 
     * @param logSeq
     *            long
     */
    public final void setSize(long logSeq) {
        // Always stores -1, whatever is passed in.
        this.syncLogSeq = -1;
    }

    /**
     * get the status for cleanShutdown
     * 
     * @return boolean, true if is cleanshutdown
     */
    public final boolean isReadOnly() {
        return cleanShutdown;
    }

    /**
     * set the clean shutdown status for lfs.xml
     * 
     * @param cleanShutdown
     *            boolean
     */
    public final void setReadOnly(boolean cleanShutdown) {
        this.cleanShutdown = cleanShutdown;
    }

    /**
     * get the status for lfs.xml's syncing status
     * 
     * @return Status of whether syncing is currently taking place.
     */
    public final synchronized boolean isHidden() {
        return syncing;
    }

    /**
     * @param syncing
     *            is true if it is in syncing
     */
    public final synchronized void setHidden(boolean syncing) {
        this.syncing = syncing;
    }

    public final synchronized boolean isDeleted() {
        return logging;
    }

    public final synchronized void setDeleted(boolean logging) {
        this.logging = logging;
    }

    /** The last sync time expressed in file sequence no. */
    private long lastSeq = 0;

    /**
     * Sets the last sync time, expressed in sequence no.
     * 
     * @param lastSeq
     *            long
     */
    public final void setTime(long lastSeq) {
        this.lastSeq = lastSeq;

    }

    /**
     * get the last sync time
     * 
     * @return long, last time , expressed in sequence no.
     */
    public final long getTime() {
        return lastSeq;
    }

}
