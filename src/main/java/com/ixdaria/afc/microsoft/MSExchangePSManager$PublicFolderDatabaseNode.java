/*
 * Public folder database node: a mailbox-database node typed PUBLIC_FOLDER_DATABASE_TYPE, which
 * MSExchangePSManager.loadAllDatabase detects by instanceof to sort into the public folder lists.
 */
package com.ixdaria.afc.microsoft;

public class MSExchangePSManager$PublicFolderDatabaseNode extends MSExchangePSManager$MailboxDatabaseNode
   {
       public MSExchangePSManager$PublicFolderDatabaseNode(String currentServer, String name, String status, boolean loggingFileEnable)
       {
           // The status argument fills both the status and passive slots, so the server string
           // StorageGroupNode.getStatus compares is status itself. Mounted is true; guid, paths
           // and group are empty.
           super(currentServer,name, "PUBLIC_FOLDER_DATABASE_TYPE", status, status, true, "","","","", loggingFileEnable);
       }
       
       public MSExchangePSManager$PublicFolderDatabaseNode (String currentServer, String name, String status, boolean mounted, String guid, String edbFilePath, String logFolderPath, String group, boolean circularLoggingEnabled)
       {
           super(currentServer,name, "PUBLIC_FOLDER_DATABASE_TYPE", status, status,mounted, guid, edbFilePath, logFolderPath, group, circularLoggingEnabled);
       } 
   }
