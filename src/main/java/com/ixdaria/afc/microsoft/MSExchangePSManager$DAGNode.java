/*
 * Tree node for a database availability group that holds the local server name plus memberServers
 * and witnessServer strings and reports ACTIVE, PASSIVE or UNKNOWN from them; the storage-group
 * and database nodes extend it and reuse these fields.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.vssdatabase.IVSSBasic$Node;

public class MSExchangePSManager$DAGNode extends IVSSBasic$Node
   {
      private String memberServers = "";
      private String witnessServer = "";
      protected String currentServer = "";

      public MSExchangePSManager$DAGNode(String currentServer, String name, String servers, String activeServer)
      {
         this(currentServer, name, "DAG_TYPE", servers, activeServer);
      }

      public MSExchangePSManager$DAGNode(String currentServer, String name, String type, String servers, String activeServer)
      {
         super(type, name);
         this.currentServer = currentServer;
         memberServers = servers;
         // The activeServer argument is stored as witnessServer; StorageGroupNode reads it back
         // through getActiveServer.
         witnessServer = activeServer;
      }

      public String getMemberServers()
      {
         return memberServers;
      }

      public String getWitnessServer()
      {
         return witnessServer;
      }
      
      @Override
      public String getStatus()
      {
         // Case-insensitive substring test: members "EX01,EX02" with current server "ex02" gives
         // ACTIVE. An empty or null member string gives UNKNOWN before currentServer is read;
         // otherwise currentServer must not be null.
         String status;
         String server = getMemberServers();
         if (server == null || "".equals(server))
            status = "UNKNOWN";
         else if (server.toUpperCase().contains(currentServer.toUpperCase()))
            status = "ACTIVE";
         else
            status = "PASSIVE";

         return status;
      }

   }
