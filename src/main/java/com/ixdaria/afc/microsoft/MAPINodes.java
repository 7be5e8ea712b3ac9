package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Vector;

/**
 * The children of one level of the MS Exchange mail tree (server, store types, users, folders and
 * mails). The native listing fills it; with a BlockDB the listing also records the mail
 * properties there.
 */
public class MAPINodes extends Vector<MAPINodes.MAPINode>
{
	private MAPIExMessageBackupManager manager;
	private BlockDB bdb;
	private MAPIExMessageBackupManager$BackupSetting setting;

	public MAPINodes(MAPIExMessageBackupManager manager)
	{
		this(null, null, manager);
	}

	public MAPINodes(BlockDB bdb, MAPIExMessageBackupManager$BackupSetting setting, MAPIExMessageBackupManager manager)
	{
		this.bdb = bdb;
		this.setting = setting;
		this.manager = manager;
	}

	public boolean isContainBDB()
	{
		return bdb != null;
	}

	public void addMAPINode(MAPINode node)
	{
		add(node);
	}

	public void addMAPINode(String name, String path, String type, String entryId, boolean isDir)
	{
		add(new MAPINode(name, path, entryId, isDir, type));
	}

	public void addMAPIUserNode(MAPIUserNode node)
	{
		add(node);
	}

	/**
	 * Adds the two stores of a server: the users' mailboxes and the public folders.
	 */
	public void addMAPITypeNode(String server, boolean isDir)
	{
		add(new MAPINode("Mailbox Store", server + "\\Mailbox Store", "Mailbox Store", isDir, "PRIVATE_STORE_TYPE"));
		add(new MAPINode("Public Folder Store", server + "\\Public Folder Store", "Public Folder Store", isDir, "PUBLIC_STORE_TYPE"));
	}

	/**
	 * The name a user is shown under: the last CN of its distinguished name, for example "TESTUSER"
	 * for "/O=ORG/OU=GROUP/CN=RECIPIENTS/CN=TESTUSER".
	 */
	public static String getUserDisplayName(String userDN)
	{
		if (userDN == null)
			return "";
		int i = userDN.toUpperCase().lastIndexOf("/CN=");
		return i < 0 ? userDN : userDN.substring(i + 4);
	}

	public static String getDisplayPath(String path)
	{
		return getDisplayPath(path, null, "", null);
	}

	public static String getDisplayPath(String path, String version, MAPIExMessageBackupManager manager)
	{
		return getDisplayPath(path, null, version, manager);
	}

	/**
	 * The path as a user reads it: the encoded mailbox user is replaced by its display name and,
	 * when a subject is given, the last element (the mail's entry) by the subject.
	 */
	public static String getDisplayPath(String path, String subject, String version, MAPIExMessageBackupManager manager)
	{
		if (path == null)
			return null;
		String[] elements = StringUtil.split(path, "\\");
		int storeIndex = MAPIExMessageBackupManager.getStoreFolderIndex(version);
		int userIndex = MAPIExMessageBackupManager.getUserIndex(version);
		boolean isPublic = elements.length > storeIndex
				&& MAPIExMessageBackupManager.getPublicFolderStoreName(version).equals(elements[storeIndex]);
		if (!isPublic && elements.length > userIndex)
		{
			elements[userIndex] = MAPIExMessageBackupManager.getDisplayName(elements[userIndex], manager);
		}
		if (subject != null && subject.length() > 0 && elements.length > 0)
		{
			elements[elements.length - 1] = subject;
		}
		return StringUtil.join(elements, "\\", 0);
	}

	/**
	 * One entry of the tree.
	 */
	public static class MAPINode
	{
		protected String name;
		protected String path;
		protected String entryId;
		protected boolean isDir;
		protected String type;
		protected String serverName;
		protected String activeServer;

		public MAPINode(String name, String path, String entryId, boolean isDir, String type)
		{
			this.name = name;
			this.path = path;
			this.entryId = entryId;
			this.isDir = isDir;
			this.type = type;
		}

		public MAPINode(String serverName, String path, String type, boolean isDir, String name, String activeServer)
		{
			this(name, path, null, isDir, type);
			this.serverName = serverName;
			this.activeServer = activeServer;
		}

		public String getName()
		{
			return name;
		}

		public String getPath()
		{
			return path;
		}

		public String getEntryID()
		{
			return entryId;
		}

		public boolean isDir()
		{
			return isDir;
		}

		public String getType()
		{
			return type;
		}

		public String getServerName()
		{
			return serverName;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	/**
	 * A mailbox user.
	 */
	public static class MAPIUserNode extends MAPINode
	{
		private String userDN;
		private String displayName;
		private String emailAddress;
		private String ownerDatabase;

		public MAPIUserNode(String serverName, String path, String type, String userDN, String displayName, String emailAddress, String ownerDatabase)
		{
			super(displayName, path, userDN, true, type);
			this.serverName = serverName;
			this.userDN = userDN;
			this.displayName = displayName;
			this.emailAddress = emailAddress;
			this.ownerDatabase = ownerDatabase;
		}

		public String getUserDN()
		{
			return userDN;
		}

		public String getDisplayName()
		{
			return displayName;
		}

		public String getEmailAddress()
		{
			return emailAddress;
		}

		public String getOwnerDatabase()
		{
			return ownerDatabase;
		}
	}

	/**
	 * A public folder with the databases that hold its replicas and its security descriptor, which
	 * a backup keeps in the properties string.
	 */
	public static class PublicFolderNode extends MAPINode
	{
		private String displayName;
		private long size;
		private int count;
		private String ownerDatabase;
		private ArrayList<String> replicaDatabases = new ArrayList<String>();
		private PT_BINARY securityDescriptor = new PT_BINARY("");

		public PublicFolderNode(String serverName, String path, String type, String entryId, long size, String displayName, int count, String ownerDatabase)
		{
			super(displayName, path, entryId, true, type);
			this.serverName = serverName;
			this.size = size;
			this.displayName = displayName;
			this.count = count;
			this.ownerDatabase = ownerDatabase;
		}

		public String getDisplayName()
		{
			return displayName;
		}

		public long getSize()
		{
			return size;
		}

		public int getCount()
		{
			return count;
		}

		public String getOwnerDatabase()
		{
			return ownerDatabase;
		}

		public ArrayList<String> getReplicaDatabase()
		{
			return replicaDatabases;
		}

		public void addReplicaDatabase(String database)
		{
			if (!replicaDatabases.contains(database))
				replicaDatabases.add(database);
		}

		/** The replica databases separated by ";". */
		public String getReplicaDatabasesString()
		{
			return StringUtil.join(replicaDatabases.toArray(new String[0]), ";", 0);
		}

		public PT_BINARY getSecurityDescriptor()
		{
			return securityDescriptor;
		}

		/**
		 * Reads the properties string a backup stored: the security descriptor (PT_BINARY text),
		 * then the replica databases, separated by a line feed.
		 */
		public void parsePropertiesString(String properties)
		{
			if (properties == null || properties.length() == 0)
				return;
			int i = properties.indexOf('\n');
			securityDescriptor = new PT_BINARY(i < 0 ? properties : properties.substring(0, i));
			if (i >= 0)
			{
				for (String database : StringUtil.split(properties.substring(i + 1), ";"))
				{
					if (database.length() > 0)
						addReplicaDatabase(database);
				}
			}
		}

		public String getNodeProperties()
		{
			return securityDescriptor.toString() + "\n" + getReplicaDatabasesString();
		}
	}

	/**
	 * A mail with its MAPI properties and attachments. The properties string is the Base64 text of
	 * the property count, the properties, the attachment count and the attachments, as
	 * MAPIProperty and Attachment write them.
	 */
	public static class MAPIMailNode extends MAPINode
	{
		private String userDN;
		private String subject;
		private String from;
		private String to;
		private String cc;
		private String bcc;
		private long sendDate;
		private long recDate;
		private long lastModified;
		private ArrayList<MAPIProperty> properties = new ArrayList<MAPIProperty>();
		private ArrayList<Attachment> attachments = new ArrayList<Attachment>();

		public MAPIMailNode()
		{
			super("", "", "", false, "");
		}

		public String getUserDN()
		{
			return userDN;
		}

		public String getSubject()
		{
			return subject;
		}

		public String getFrom()
		{
			return from;
		}

		public String getTo()
		{
			return to;
		}

		public String getCC()
		{
			return cc;
		}

		public String getBCC()
		{
			return bcc;
		}

		public long getSendDate()
		{
			return sendDate;
		}

		public long getRecDate()
		{
			return recDate;
		}

		public long getLastModified()
		{
			return lastModified;
		}

		public ArrayList<MAPIProperty> getProperties()
		{
			return properties;
		}

		public ArrayList<Attachment> getAttachmentProperties()
		{
			return attachments;
		}

		public void parsePropertiesString(String text) throws IOException
		{
			properties = new ArrayList<MAPIProperty>();
			attachments = new ArrayList<Attachment>();
			if (text == null || text.length() == 0)
				return;
			byte[] bytes = Base64.getDecoder().decode(text);
			int idx = 0;
			int count = NumberUtil.readInt(bytes, idx, true);
			idx += 4;
			for (int i = 0; i < count; i++)
			{
				MAPIProperty property = new MAPIProperty();
				idx = property.parseBytes(bytes, idx, bytes.length - idx);
				properties.add(property);
			}
			count = NumberUtil.readInt(bytes, idx, true);
			idx += 4;
			for (int i = 0; i < count; i++)
			{
				Attachment attachment = new Attachment();
				idx = attachment.parseBytes(bytes, idx, bytes.length - idx);
				attachments.add(attachment);
			}
		}

		public String getNodeProperties()
		{
			int size = 8;
			for (MAPIProperty property : properties)
				size += sizeOf(property);
			for (Attachment attachment : attachments)
			{
				size += 8;
				for (MAPIProperty property : attachment.getProperties())
					size += sizeOf(property);
			}
			byte[] bytes = new byte[size];
			int idx = NumberUtil.writeInt(properties.size(), bytes, 0, true);
			for (MAPIProperty property : properties)
				idx = property.write(bytes, idx, size);
			idx = NumberUtil.writeInt(attachments.size(), bytes, idx, true);
			for (Attachment attachment : attachments)
				idx = attachment.write(bytes, idx, size);
			byte[] used = new byte[idx];
			System.arraycopy(bytes, 0, used, 0, idx);
			return Base64.getEncoder().encodeToString(used);
		}

		/** An upper bound of the bytes MAPIProperty.write takes for a property. */
		private static int sizeOf(MAPIProperty property)
		{
			int size = 8 + 4 + 8 + stringSize(property.getTagGUID()) + stringSize(property.getValueType());
			for (String value : property.getValues())
				size += stringSize(value);
			return size;
		}

		private static int stringSize(String s)
		{
			return 8 + (s == null ? 0 : s.length() * 4);
		}
	}
}
