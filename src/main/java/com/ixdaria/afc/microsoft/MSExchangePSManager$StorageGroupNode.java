/*
 * Storage group node that adds a GUID, database file path, log folder path, circular-logging flag
 * and an upload path to the DAG node; the database node classes extend it. Its constructors pass
 * status on as the inherited memberServers string and passive as the inherited witnessServer
 * string. getActiveServer returns that second string and getStatus compares it.
 */
package com.ixdaria.afc.microsoft;

public class MSExchangePSManager$StorageGroupNode extends MSExchangePSManager$DAGNode
   {

         /**
          * Null until set; MSExchangePSManager.loadAllDatabase sets it to the tree path that later
          * serves as the lookup key for selections and server names.
          */
         private String uploadPath;
         private String guid;
         /**
          * Protected so MailboxDatabaseNode.generateXML can read them directly.
          */
         protected String edbFilePath;
         protected String logFolderPath;
         private boolean circularLoggingEnabled = false;
         
         public MSExchangePSManager$StorageGroupNode(String currentServer, String name, String status, String passive)
         {
             // Short form with empty guid and paths and circular logging off.
             this(currentServer,name, status, passive, "", "", "", false);
         }

         public MSExchangePSManager$StorageGroupNode(String currentServer, String name, String status, String passive, String guid, String edbFilePath, String logFolderPath, boolean circularLoggingEnabled)
         {
            this(currentServer, name,  "STORAGE_GROUP_TYPE", status, passive, guid, edbFilePath, logFolderPath, circularLoggingEnabled);            
         }

         public MSExchangePSManager$StorageGroupNode(String currentServer, String name, String type, String status, String passive, String guid, String edbFilePath, String logFolderPath, boolean circularLoggingEnabled)
         {
            super(currentServer, name, type, status, passive);
            this.guid = guid;
            this.edbFilePath = edbFilePath;
            this.logFolderPath = logFolderPath;
            this.circularLoggingEnabled = circularLoggingEnabled;
         }

         public String getServers()
         {
            return getMemberServers();
         }

         public String getActiveServer()
         {
            return getWitnessServer();
         }

         public String getUploadPath()
         {
            return uploadPath;
         }

         public void setUploadPath(String uploadPath)
         {
            this.uploadPath = uploadPath;
         }
         
         @Override
         public String getStatus()
         {
            // Exact, case-insensitive comparison, unlike the substring test in DAGNode. "EX01"
            // with current "ex01" gives ACTIVE, while "EX01" with current "EX011" gives PASSIVE.
            // equalsIgnoreCase returns false for a null currentServer, which also yields PASSIVE.
            String status;
            String server = getActiveServer();
            if (server == null || "".equals(server))
               status = "UNKNOWN";
            else if (server.equalsIgnoreCase(currentServer))
               status = "ACTIVE";
            else
               status = "PASSIVE";

            return status;
         }
         
         public String getGuid()
         {
             return guid;
         }
         
         public void setGuid(String guid)
         {
           this.guid = guid;
         }
         
         public String getEdbFilePath()
         {
             return edbFilePath;
         }
         
         public String getLogFolderPath()
         {
             return logFolderPath;
         }
         
         public boolean isCircularLoggingEnabled()
         {
             return circularLoggingEnabled;
         }         
     }
