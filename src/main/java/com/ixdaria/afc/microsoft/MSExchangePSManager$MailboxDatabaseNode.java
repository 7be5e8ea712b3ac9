/*
 * Database node that adds a group name and a mounted flag to the storage-group fields and can
 * render itself as an XML COMPONENT element. That element has one FILE_DESCRIPTOR child for the
 * database file and one for the log folder. generateXML calls generateFileXML for each path, and
 * both build their attributes through getAttrib, which escapes values.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;

public class MSExchangePSManager$MailboxDatabaseNode extends MSExchangePSManager$StorageGroupNode
   {
      private String group = "";
      private boolean mounted;
      /**
       * Element and attribute names written by generateXML and generateFileXML; they are static
       * and shared by every node.
       */
      private static String fileDescriptorTag = "FILE_DESCRIPTOR";
      private static String componentTag = "COMPONENT";
      private static String nameTag = "NAME";
      private static String backupTimestampTag = "BACKUP_TIMESTAMP";
      private static String pathTag = "PATH";
      private static String fileSpecTag = "FILE_SPEC";
      private static String ownerServersTag = "OWNER_SERVERS";   
      
      public MSExchangePSManager$MailboxDatabaseNode(String currentServer, String name, String status, String passive)
      {
         // Short form: mounted true, empty guid, paths and group, circular logging off.
         this(currentServer,name, status, passive, true, "","", "", "", false);
      }

      public MSExchangePSManager$MailboxDatabaseNode(String currentServer, String name, String status, String passive, boolean mounted, String guid, String edbFilePath, String logFolderPath,   String group, boolean circularLoggingEnabled)
      {
         this(currentServer, name,  "MAILBOX_DATABASE_TYPE", status, passive, mounted, guid, edbFilePath, logFolderPath, group, circularLoggingEnabled);
      }

      public MSExchangePSManager$MailboxDatabaseNode(String currentServer,String name, String type, String status, String passive,    boolean mounted, String guid, String edbFilePath, String logFolderPath, String group, boolean circularLoggingEnabled)
      {
          // The name goes through FileUtil.getFileName first, so a path-like name is stored in
          // that shortened form, and the XML NAME attribute and upload paths use it.
          super(currentServer,FileUtil.getFileName(name), type, status, passive, guid, edbFilePath, logFolderPath, circularLoggingEnabled);
          this.group = group;
          this.mounted = mounted;
      }   
      
      public String getGroup()
      {
          return group;
      }
      
      public boolean isMounted()
      {
          return mounted;
      }
      
      @Override
      public String generateXML()
      {
           // With name DB1 and current server EX01 the opening tag is <COMPONENT NAME="DB1"
           // BACKUP_TIMESTAMP="" OWNER_SERVERS="EX01">. The timestamp is always empty, and the
           // owner is the local server, not the member list.
           String componentXMLFiles = "";
           componentXMLFiles += "<";
           componentXMLFiles += componentTag;
           componentXMLFiles += getAttrib(nameTag, this.getName());
           componentXMLFiles += getAttrib(backupTimestampTag, "");
           componentXMLFiles += getAttrib(ownerServersTag, this.currentServer);
           componentXMLFiles += ">";
           
           // edbFilePath and logFolderPath are the protected fields of StorageGroupNode. With the
           // short constructors they are empty strings, yet each still yields a FILE_DESCRIPTOR
           // element.
           componentXMLFiles += generateFileXML(edbFilePath);
           componentXMLFiles += generateFileXML(logFolderPath);
           
           componentXMLFiles += "</" + componentTag + ">";

           return componentXMLFiles;            
      }
      
      /**
       * Builds a self-closing element whose PATH is FileUtil's parent path of filePath and whose
       * FILE_SPEC is FileUtil's last name of it.
       */
      public String generateFileXML(String filePath)
      {
           String fileDescriptorXMLFiles = "";
           
           fileDescriptorXMLFiles += "<";
           fileDescriptorXMLFiles += fileDescriptorTag;     
           fileDescriptorXMLFiles += getAttrib(pathTag, FileUtil.getParentPath(filePath));
           fileDescriptorXMLFiles += getAttrib(fileSpecTag, FileUtil.getFileName(filePath)); 
           fileDescriptorXMLFiles += "/>";
           
           return fileDescriptorXMLFiles;               
      }
      
      /**
       * Returns the attribute with a leading space so results concatenate straight after a tag
       * name: ("NAME", "DB1") gives  NAME="DB1". A null attribute name drops the attribute
       * entirely, and a null value gives NAME="". Only the value is escaped, not the name.
       */
      public static String getAttrib(Object argAttribute, Object argAttributeValue)
      {
         if (argAttribute == null) 
            return "";
         StringBuffer strBufObjInfo = new StringBuffer(100);
         strBufObjInfo.append(" ");
         strBufObjInfo.append(argAttribute.toString());
         strBufObjInfo.append("="); 
         strBufObjInfo.append("\"");
         if (argAttributeValue != null) {
               strBufObjInfo.append(StringUtil.escapeXml(argAttributeValue.toString()));
         }
         strBufObjInfo.append("\"");
         return strBufObjInfo.toString();
      }
   }
