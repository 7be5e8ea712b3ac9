package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.BdbException;
import com.alrero.backup.BackupFileList;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Iterator;

/**
 * Configuration of a journaled blocks database, kept as an XML file: the table and its key and
 * value classes, and the files the table is stored in. Paths may hold "${table-name}", which the
 * users of the entries replace by the table name.
 * <p>
 * <u>Format:</u><code><pre>
 * &lt;block-db table-name="..." key-class="..." value-class="..." table-file-extension=".bdb"
 *           data-file-suffix=".bdb" max-data-file-bit-size="30" max-free-node-list-file-bit-size="24"
 *           journal-size-shift="24"&gt;
 *   &lt;data-file index="0" path="..."/&gt;
 *   &lt;journal node-index="0" index="0" path="..."/&gt;
 *   &lt;free-node snapshot="0" node-index="0" index="0" path="..."/&gt;
 *   &lt;auto-extend path="..." size-limit-gb="..."/&gt;
 *   &lt;index-comparator index="0" class="..."/&gt;
 * &lt;/block-db&gt;
 * </pre></code>
 */
public class BlockDBConfig
{
	/**
	 * File a table's blocks are kept in; data file n holds the offsets from n times the largest
	 * data file size on.
	 */
	public static final class DataFileConfigEntry implements Comparable
	{
		private int index;

		private String path;

		public DataFileConfigEntry(int index, String path)
		{
			this.index = index;
			this.path = path;
		}

		public final int getIndex()
		{
			return index;
		}

		public final String getPath()
		{
			return path;
		}

		public final void setPath(String path)
		{
			this.path = path;
		}

		public final int compareTo(Object o)
		{
			return Integer.compare(index, ((DataFileConfigEntry)o).index);
		}
	}

	/**
	 * Journal file; journals are numbered by index within their node index.
	 */
	public static final class JournalConfigEntry implements Comparable
	{
		private byte nodeIndex;

		private int index;

		private String path;

		public JournalConfigEntry(byte nodeIndex, int index, String path)
		{
			this.nodeIndex = nodeIndex;
			this.index = index;
			this.path = path;
		}

		public final byte getNodeIndex()
		{
			return nodeIndex;
		}

		public final void setNodeIndex(byte nodeIndex)
		{
			this.nodeIndex = nodeIndex;
		}

		public final int getIndex()
		{
			return index;
		}

		public final String getPath()
		{
			return path;
		}

		public final void setPath(String path)
		{
			this.path = path;
		}

		public final int compareTo(Object o)
		{
			JournalConfigEntry other = (JournalConfigEntry)o;
			return nodeIndex != other.nodeIndex ? Integer.compare(nodeIndex, other.nodeIndex) : Integer.compare(index, other.index);
		}
	}

	/**
	 * File listing the free nodes of a snapshot and node index.
	 */
	public static final class FreeNodeConfigEntry implements Comparable
	{
		private byte snapshotNum;

		private byte nodeIndex;

		private int index;

		private String path;

		public FreeNodeConfigEntry(byte snapshotNum, byte nodeIndex, int index, String path)
		{
			this.snapshotNum = snapshotNum;
			this.nodeIndex = nodeIndex;
			this.index = index;
			this.path = path;
		}

		public final byte getSnapshotNum()
		{
			return snapshotNum;
		}

		public final byte getNodeIndex()
		{
			return nodeIndex;
		}

		public final int getIndex()
		{
			return index;
		}

		public final String getPath()
		{
			return path;
		}

		public final void setPath(String path)
		{
			this.path = path;
		}

		public final int compareTo(Object o)
		{
			FreeNodeConfigEntry other = (FreeNodeConfigEntry)o;
			if (snapshotNum != other.snapshotNum)
			{
				return Integer.compare(snapshotNum, other.snapshotNum);
			}
			if (nodeIndex != other.nodeIndex)
			{
				return Integer.compare(nodeIndex, other.nodeIndex);
			}
			return Integer.compare(index, other.index);
		}
	}

	/**
	 * Folder new data and free node files may be put in, up to a total size in GiB.
	 */
	public static final class AutoExtendConfigEntry implements Comparable
	{
		private String path;

		private long sizeLimitGb;

		public AutoExtendConfigEntry(String path, long sizeLimitGb)
		{
			this.path = path;
			this.sizeLimitGb = sizeLimitGb;
		}

		public final String getPath()
		{
			return path;
		}

		public final void setPath(String path)
		{
			this.path = path;
		}

		public final long getSizeLimitGb()
		{
			return sizeLimitGb;
		}

		/**
		 * Kept in the order they are listed in.
		 */
		public final int compareTo(Object o)
		{
			return 0;
		}
	}

	/**
	 * Comparator class ordering the keys of the tree of an index.
	 */
	public static final class IndexComparatorConfigEntry implements Comparable
	{
		private int index;

		private String className;

		public IndexComparatorConfigEntry(int index, String className)
		{
			this.index = index;
			this.className = className;
		}

		public final int getIndex()
		{
			return index;
		}

		public final String getClassName()
		{
			return className;
		}

		public final int compareTo(Object o)
		{
			return Integer.compare(index, ((IndexComparatorConfigEntry)o).index);
		}
	}

	private String configFilePath;

	private String tableName;

	private String keyClassName;

	private String valueClassName;

	private String tableFileExtension;

	private String dataFileSuffix;

	private int maxDataFileBitSize;

	private int maxFreeNodeListFileBitSize;

	private int journalSizeShift;

	private BackupFileList<DataFileConfigEntry> dataFileEntries = new BackupFileList<DataFileConfigEntry>((java.util.Comparator)null);

	private BackupFileList<JournalConfigEntry> journalEntries = new BackupFileList<JournalConfigEntry>((java.util.Comparator)null);

	private BackupFileList<FreeNodeConfigEntry> freeNodeEntries = new BackupFileList<FreeNodeConfigEntry>((java.util.Comparator)null);

	private BackupFileList<AutoExtendConfigEntry> autoExtendEntries = new BackupFileList<AutoExtendConfigEntry>((java.util.Comparator)null);

	private BackupFileList<IndexComparatorConfigEntry> indexComparators = new BackupFileList<IndexComparatorConfigEntry>((java.util.Comparator)null);

	/**
	 * Reads the configuration file.
	 */
	public BlockDBConfig(String configFilePath) throws BdbException
	{
		this.configFilePath = configFilePath;
		try
		{
			parse(new SAXBuilder().build(new File(configFilePath)));
		}
		catch (JDOMException e)
		{
			throw new BdbException("[BlockDBConfig.init] Invalid configuration '" + configFilePath + "'", e);
		}
		catch (IOException e)
		{
			throw new BdbException("[BlockDBConfig.init] Cannot read configuration '" + configFilePath + "'", e);
		}
	}

	/**
	 * Takes the configuration from xml and saves it as the configuration file.
	 */
	public BlockDBConfig(String configFilePath, String xml) throws BdbException
	{
		this.configFilePath = configFilePath;
		try
		{
			parse(new SAXBuilder().build(new StringReader(xml)));
		}
		catch (JDOMException e)
		{
			throw new BdbException("[BlockDBConfig.init] Invalid configuration for '" + configFilePath + "'", e);
		}
		catch (IOException e)
		{
			throw new BdbException("[BlockDBConfig.init] Cannot read configuration for '" + configFilePath + "'", e);
		}
		save();
	}

	private void parse(Document doc) throws BdbException
	{
		Element root = doc.getRootElement();
		tableName = root.getAttributeValue("table-name");
		keyClassName = root.getAttributeValue("key-class");
		valueClassName = root.getAttributeValue("value-class");
		tableFileExtension = root.getAttributeValue("table-file-extension", ".bdb");
		dataFileSuffix = root.getAttributeValue("data-file-suffix", ".bdb");
		maxDataFileBitSize = intOf(root, "max-data-file-bit-size", "30");
		maxFreeNodeListFileBitSize = intOf(root, "max-free-node-list-file-bit-size", "24");
		journalSizeShift = intOf(root, "journal-size-shift", "24");
		for (Iterator it = root.getChildren("data-file").iterator(); it.hasNext();)
		{
			Element e = (Element)it.next();
			dataFileEntries.add(new DataFileConfigEntry(intOf(e, "index", null), e.getAttributeValue("path")));
		}
		for (Iterator it = root.getChildren("journal").iterator(); it.hasNext();)
		{
			Element e = (Element)it.next();
			journalEntries.add(new JournalConfigEntry((byte)intOf(e, "node-index", "0"), intOf(e, "index", null), e.getAttributeValue("path")));
		}
		for (Iterator it = root.getChildren("free-node").iterator(); it.hasNext();)
		{
			Element e = (Element)it.next();
			freeNodeEntries.add(new FreeNodeConfigEntry((byte)intOf(e, "snapshot", "0"), (byte)intOf(e, "node-index", "0"), intOf(e, "index", null), e.getAttributeValue("path")));
		}
		for (Iterator it = root.getChildren("auto-extend").iterator(); it.hasNext();)
		{
			Element e = (Element)it.next();
			autoExtendEntries.append(new AutoExtendConfigEntry(e.getAttributeValue("path"), intOf(e, "size-limit-gb", null)));
		}
		for (Iterator it = root.getChildren("index-comparator").iterator(); it.hasNext();)
		{
			Element e = (Element)it.next();
			indexComparators.add(new IndexComparatorConfigEntry(intOf(e, "index", null), e.getAttributeValue("class")));
		}
		if (tableName == null || keyClassName == null || valueClassName == null || dataFileEntries.isEmpty() || journalEntries.isEmpty())
		{
			throw new BdbException("[BlockDBConfig.parse] Table name, key and value classes, a data file and a journal are required in '" + configFilePath + "'");
		}
	}

	private int intOf(Element e, String name, String defaultValue) throws BdbException
	{
		String s = e.getAttributeValue(name, defaultValue);
		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException ex)
		{
			throw new BdbException("[BlockDBConfig.parse] Attribute '" + name + "' of <" + e.getName() + "> is not a number in '" + configFilePath + "'", ex);
		}
	}

	/**
	 * Writes the configuration file.
	 */
	public final synchronized void save() throws BdbException
	{
		Element root = new Element("block-db");
		root.setAttribute("table-name", tableName);
		root.setAttribute("key-class", keyClassName);
		root.setAttribute("value-class", valueClassName);
		root.setAttribute("table-file-extension", tableFileExtension);
		root.setAttribute("data-file-suffix", dataFileSuffix);
		root.setAttribute("max-data-file-bit-size", Integer.toString(maxDataFileBitSize));
		root.setAttribute("max-free-node-list-file-bit-size", Integer.toString(maxFreeNodeListFileBitSize));
		root.setAttribute("journal-size-shift", Integer.toString(journalSizeShift));
		for (DataFileConfigEntry d : dataFileEntries)
		{
			root.addContent(new Element("data-file").setAttribute("index", Integer.toString(d.index)).setAttribute("path", d.path));
		}
		for (JournalConfigEntry j : journalEntries)
		{
			root.addContent(new Element("journal").setAttribute("node-index", Integer.toString(j.nodeIndex)).setAttribute("index", Integer.toString(j.index)).setAttribute("path", j.path));
		}
		for (FreeNodeConfigEntry f : freeNodeEntries)
		{
			root.addContent(new Element("free-node").setAttribute("snapshot", Integer.toString(f.snapshotNum)).setAttribute("node-index", Integer.toString(f.nodeIndex)).setAttribute("index", Integer.toString(f.index)).setAttribute("path", f.path));
		}
		for (AutoExtendConfigEntry a : autoExtendEntries)
		{
			root.addContent(new Element("auto-extend").setAttribute("path", a.path).setAttribute("size-limit-gb", Long.toString(a.sizeLimitGb)));
		}
		for (IndexComparatorConfigEntry c : indexComparators)
		{
			root.addContent(new Element("index-comparator").setAttribute("index", Integer.toString(c.index)).setAttribute("class", c.className));
		}
		try
		{
			OutputStream out = new FileOutputStream(configFilePath);
			try
			{
				new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			throw new BdbException("[BlockDBConfig.save] Cannot write configuration '" + configFilePath + "'", e);
		}
	}

	public final String getConfigFilePath()
	{
		return configFilePath;
	}

	public final String getTableName()
	{
		return tableName;
	}

	public final String getKeyClassName()
	{
		return keyClassName;
	}

	public final String getValueClassName()
	{
		return valueClassName;
	}

	public final String getTableFileExtension()
	{
		return tableFileExtension;
	}

	public final String getDataFileSuffix()
	{
		return dataFileSuffix;
	}

	public final int getMaxDataFileBitSize()
	{
		return maxDataFileBitSize;
	}

	public final int getMaxFreeNodeListFileBitSize()
	{
		return maxFreeNodeListFileBitSize;
	}

	/**
	 * A journal file is switched once it would pass 1 &lt;&lt; journalSizeShift bytes.
	 */
	public final int getJournalSizeShift()
	{
		return journalSizeShift;
	}

	public final BackupFileList<DataFileConfigEntry> getDataFileEntries()
	{
		return dataFileEntries;
	}

	public final BackupFileList<JournalConfigEntry> getJournalEntries()
	{
		return journalEntries;
	}

	public final BackupFileList<FreeNodeConfigEntry> getFreeNodeEntries()
	{
		return freeNodeEntries;
	}

	public final BackupFileList<AutoExtendConfigEntry> getAutoExtendEntries()
	{
		return autoExtendEntries;
	}

	public final BackupFileList<IndexComparatorConfigEntry> getIndexComparators()
	{
		return indexComparators;
	}
}
