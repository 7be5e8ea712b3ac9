/*
 * Reads an index XML stream into lists of AutoUpdate and UpdateEntry objects and writes those
 * lists back to a file. load builds a JDOM document with SAXBuilder. It hands each AutoUpdate
 * child to AutoUpdate.load and each Update child to UpdateEntry.loadFromElement. save builds a
 * LiveUpdate root from both lists and writes it pretty-printed in ISO-8859-1.
 */
package com.alrero.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The live update index: the list of auto updates and updates read from and written to the index XML file.
 */
public final class LiveUpdateIndex {
  private ArrayList<AutoUpdate> autoUpdates = new ArrayList();
  private ArrayList<UpdateEntry> updates = new ArrayList();

  public final ArrayList<AutoUpdate> getAutoUpdates() {
    return this.autoUpdates;
  }

  public final void load(InputStream paramInputStream) {
    try {
      SAXBuilder localSAXBuilder = new SAXBuilder();
      // With external entities and external DTD loading switched off, entity references and DTDs
      // outside the stream are not fetched.
      localSAXBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      localSAXBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      localSAXBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Document localDocument = localSAXBuilder.build(paramInputStream);
      Element localElement = localDocument.getRootElement();
      // The root's name is not checked; only its direct AutoUpdate and Update children are read.
      Iterator localIterator = localElement.getChildren("AutoUpdate").iterator();
      // Each list is replaced just before it is refilled. A failure while reading Update children
      // therefore leaves the new auto update list in place and the update list partly filled.
      this.autoUpdates = new ArrayList();
      while (localIterator.hasNext()) {
        Element localElement1 = (Element)localIterator.next();
        AutoUpdate localAutoUpdate = new AutoUpdate();
        localAutoUpdate.load(localElement1);
        this.autoUpdates.add(localAutoUpdate);
      }
      localIterator = localElement.getChildren("Update").iterator();
      this.updates = new ArrayList();
      while (localIterator.hasNext()) {
        Element localElement2 = (Element)localIterator.next();
        UpdateEntry localUpdateEntry = new UpdateEntry("", "");
        localUpdateEntry.loadFromElement(localElement2);
        this.updates.add(localUpdateEntry);
      }
    } catch (Throwable localThrowable) {
      throw sneakyThrow(localThrowable);
    }
  }

  public final void save(String paramString) {
    try {
      // A null path writes index.xml relative to the working directory.
      if (paramString == null) {
        paramString = "index.xml";
      }
      File localFile = new File(paramString);
      FileOutputStream localFileOutputStream = new FileOutputStream(localFile);
      try {
        if (localFile.createNewFile()) {
          localFileOutputStream.flush();
        }
        Element localElement1 = new Element("LiveUpdate");
        Object localObject2;
        Object localObject3;
        // The loop's update clause adds each element after the body fetches it, so AutoUpdate
        // elements come first, in list order, followed by Update elements.
        for (localObject2 = this.autoUpdates.iterator(); ((Iterator)localObject2).hasNext(); localElement1.addContent(((AutoUpdate)localObject3).toElement(true))) {
          localObject3 = (AutoUpdate) ((Iterator) localObject2).next();
        }
        for (Iterator localIterator = this.updates.iterator(); localIterator.hasNext();)
        {
          localObject2 = (UpdateEntry)localIterator.next();
          // Each Update element carries version, compatible, url, crc, last-modified and size from
          // the entry.
          localObject3 = new Element("Update");
          ((Element)localObject3).setAttribute("version", ((UpdateEntry) localObject2).getResolved(true));
          ((Element)localObject3).setAttribute("compatible", ((UpdateEntry) localObject2).getValue());
          ((Element)localObject3).setAttribute("url", ((UpdateEntry) localObject2).getUrl());
          ((Element)localObject3).setAttribute("crc", ((UpdateEntry) localObject2).getCrc());
          ((Element)localObject3).setAttribute("last-modified", ((UpdateEntry) localObject2).getLastModified());
          ((Element)localObject3).setAttribute("size", ((UpdateEntry) localObject2).getSize());
          localElement1.addContent((Content)localObject3);
        }
        Document localDocument = new Document(localElement1);
        Format localFormat = Format.getPrettyFormat();
        localFormat.setEncoding("ISO-8859-1");
        XMLOutputter localXMLOutputter = new XMLOutputter(localFormat);
        localXMLOutputter.output(localDocument, localFileOutputStream);
      } catch (IOException localIOException) {
        // Any IOException in this block, including one raised while writing, is reported with this
        // message and the file's absolute path.
        throw new Exception("Unable to open " + localFile.getAbsolutePath() + "\nPlease check again the setting file");
      } finally {
        // The stream is closed whether writing succeeds or fails.
        localFileOutputStream.close();
      }
    } catch (Throwable localThrowable) {
      throw sneakyThrow(localThrowable);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable paramThrowable) throws T {
    throw (T) paramThrowable;
  }
}
