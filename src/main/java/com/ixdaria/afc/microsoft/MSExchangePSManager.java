/*
 * Java side of a native bridge that reads and changes Exchange database layout on the local
 * computer; every native call receives that computer's name and the requested version. It shapes
 * what the natives report into a path tree of root name, then DAG or a "Public Folder" branch,
 * then database, which list serves one level at a time. loadAllDatabase walks that tree once,
 * stamps each database node with its path and sorts it into five status lists, which the
 * selection, server-name and replica lookups read lazily. getInstance hands out a single instance,
 * reset drops all cached state, and loadDLL must succeed before any native call.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.afc.vssdatabase.IVSSBasic$Node;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt.ModuleNotInstalled;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt.UnableToLoadLibrary;
import com.alrero.backup.Environment;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;

public class MSExchangePSManager
{
   public static int rootLevel = 1;
   public static int dagLevel = 2;
   public static int databaseLevel = 3;

   /**
    * Read once when the class initializes, so later changes to either flag do not switch this
    * class's logging; list alone reads MSExchangeBackupManager.debug directly.
    */
   private static boolean debugEnabled = MSExchangeBackupManager.debug || MAPIConstants.DEBUG;
   /**
    * Static, so one successful load covers every instance. It is set only after loading returns,
    * so a failed load is tried again on the next call.
    */
   private static boolean dllLoaded = false;
   /**
    * Selection path, without its leading backslash, mapped to the upload path it resolved to; only
    * successful lookups are stored, and reset empties it.
    */
   private HashMap<String, String> selectionPathCache = new HashMap<String, String>();
   /**
    * Upload path of each listed database mapped to that node's getActiveServer value; filled by
    * loadAllDatabase and read by getComponentServerName.
    */
   private HashMap<String, String> componentServerNames = new HashMap<String, String>();

   /**
    * Created on the first getInstance call and reused afterwards.
    */
   private static MSExchangePSManager instance = null;

   private String serverName;
   private String version;
   /**
    * Status buckets filled together by loadAllDatabase; null means not loaded yet. Public folder
    * databases of unknown status go into nonActivePublicFolderDatabases, not
    * unknownStatusDatabases.
    */
   private ArrayList<MSExchangePSManager$MailboxDatabaseNode> activeDatabases = null;
   private ArrayList<MSExchangePSManager$MailboxDatabaseNode> activePublicFolderDatabases = null;
   private ArrayList<MSExchangePSManager$MailboxDatabaseNode> nonActiveDatabases = null;
   private ArrayList<MSExchangePSManager$MailboxDatabaseNode> unknownStatusDatabases = null;
   private ArrayList<MSExchangePSManager$MailboxDatabaseNode> nonActivePublicFolderDatabases = null;
   private String rootName;

   /**
    * The list-style natives fill the caller's ArrayList rather than return one, which is why each
    * wrapper creates an empty list, passes it in and returns it.
    */
   private native void listDAG(ArrayList<IVSSBasic$Node> alMailBoxDatabase, String pServerName, String pDAGName);

   private native void listMailboxDatabases(ArrayList<MSExchangePSManager$MailboxDatabaseNode> alMailBoxDatabase, String pServerName, String pDAGName, String pSelectionDir);
   
   private native void listPublicFolderDatabases(ArrayList<MSExchangePSManager$PublicFolderDatabaseNode> alMailBoxDatabase, String pServerName, String pDAGName, String pSelectionDir);

   private native void loadMailbox(MAPIExMessageBackupManager backupManager, String pServerName, String selectionPath, String pVersion);
   
   private native void suspendDatabase(String pServerName, String databaseName, String pVersion);

   private native void resumeDatabase(String pServerName, String databaseName, String pVersion);

   private native void updateDatabase(String pServerName, String databaseName, boolean isDismounted, String pVersion);

   private native void dismountDatabase(String pServerName, String databaseName, boolean isAll, String pVersion);

   private native void mountDatabase(String pServerName, String databaseName, String pVersion);

   private native MAPINodes.MAPIUserNode getUserMailBox(String pServerName, String userEmailAddress, String pVersion);

   private native void loadPublicFolder(MAPINodes.PublicFolderNode publicFolderPath, String name, String selectionDir, String pServerName);
   
   private native void createPublicFolder(String databaseName, String publicFolderName, ArrayList<String> replicaDatabase,  int replicaSize, String pServerName);

   private native void NewMailboxDataBase(String pServerName, String pVersion, String dataBaseName, String storageGroupName, String edbFilePath, String logFolderPath, boolean mounted);

   private native void NewPublicFolderDatabase(String pServerName, String pVersion, String dataBaseName, String storageGroupName, String edbFilePath, String logFolderPath);

   private native void NewStorageGroup(String pServerName, String pVersion, String storageGroupName, String edbFilePath, String logFolderPath, boolean circularEnabled);

   private native void listStorageGroup(ArrayList<MSExchangePSManager$StorageGroupNode> alStorageGroupNode, String serverName, String selectionDir);

   private native void moveDatabasePath(String pServerName, String pVersion, String dataBaseName, String edbFilePath, String logFolderPath);

   private native void moveStorageGroupPath(String pServerName, String pVersion, String storageGroupName, String edbFilePath, String logFolderPath);
   
   private native void renameMailboxDatabase(String pServerName, String pVersion, String databaseName, String newName);
   
   private native void renamePublicFolderDatabase(String pServerName, String pVersion, String databaseName, String newName);
   
   private native void renameStorageGroup(String pServerName, String pVersion, String storageGroupName, String newName);
   
   /**
    * Private, so instances come only from getInstance. The two checks run first and throw before
    * any field is set, so a failed check leaves no instance behind.
    */
   private MSExchangePSManager(String rootName,String version) throws MSExchangeExpt.DotNetFrameworkNotInstalledException, MSExchangeExpt.PowerShellNotCompatibleException
   {

      checkDotNetFrameworkInstalled();
      checkPowerShellInstalled();
      // Leaves all five status lists null, so the first lookup triggers a full load.
      reset();
      // The local computer name is the server argument of every native call made by this class.
      this.serverName = Environment.getComputerName();
      this.version = version;
      this.rootName = rootName;
      if (debugEnabled)
      {
         StringBuffer sbLog = new StringBuffer(300);
         sbLog.append(LogUtil.getTimestamp());
         sbLog.append(" [MSExchangePSManager.init] ");
         sbLog.append("Server ='");
         sbLog.append(serverName);
         sbLog.append("' Version =");
         sbLog.append(version);
         System.out.println(sbLog.toString());
      }
   }
   
   /**
    * Queries the native side on each call; nothing is cached. Same as listDAG().
    */
   public ArrayList<IVSSBasic$Node> getDAG()
   {
	  
      ArrayList<IVSSBasic$Node> alDAG = new ArrayList<IVSSBasic$Node>();
      listDAG(alDAG, serverName, version);
      return alDAG;
   }
   
   /**
    * Lists one DAG's mailbox databases straight from the native side on each call; unlike
    * getActiveDatabase this is not cached and sets no upload paths.
    */
   public ArrayList<MSExchangePSManager$MailboxDatabaseNode> getMailBoxDatabase(String pDAGName)
   {
      ArrayList<MSExchangePSManager$MailboxDatabaseNode> alDatabaseNode = new ArrayList<MSExchangePSManager$MailboxDatabaseNode>();
      if (debugEnabled)
      {
          StringBuffer sbLog = new StringBuffer(100);
          sbLog.append(LogUtil.getTimestamp());
          sbLog.append(" [MSExchangePSManager][getMailBoxDatabase] ");
          sbLog.append("DAG =");
          sbLog.append(pDAGName);
          sbLog.append(" Current Server =");
          sbLog.append(serverName);
          System.out.println(sbLog.toString());         
      }
      listMailboxDatabases(alDatabaseNode, serverName, pDAGName, version);
     
      return alDatabaseNode;
   }
   
   /**
    * list calls this with an empty DAG name for the "Public Folder" branch; the result is not
    * cached.
    */
   public ArrayList<MSExchangePSManager$PublicFolderDatabaseNode> getPublicFolderDatabase(String pDAGName)
   {
      if (debugEnabled)
      {
          StringBuffer sbLog = new StringBuffer(100);
          sbLog.append(LogUtil.getTimestamp());
          sbLog.append(" [MSExchangePSManager][getPublicFolderDatabase] ");
          sbLog.append("DAG = ");
          sbLog.append(pDAGName);
          sbLog.append(" Current Server =");
          sbLog.append(serverName);
          System.out.println(sbLog.toString());
      }
      ArrayList<MSExchangePSManager$PublicFolderDatabaseNode> alDatabaseNode = new ArrayList<MSExchangePSManager$PublicFolderDatabaseNode>();
      listPublicFolderDatabases(alDatabaseNode, serverName, pDAGName, version);    
      return alDatabaseNode;
   }
   
   /**
    * Not synchronized. The first call builds the instance and runs the .NET and PowerShell checks.
    * Later calls skip those checks and go through renew, which adopts the new root and version and
    * always resets. Lists handed out by earlier calls are emptied by that reset.
    */
   protected static MSExchangePSManager getInstance(String pRoot,String pVersion) throws MSExchangeExpt.DotNetFrameworkNotInstalledException, MSExchangeExpt.PowerShellNotCompatibleException
   {
      if (instance == null)
      {
         instance = new MSExchangePSManager(pRoot,pVersion);
      }
      else
      {
         instance.renew(pRoot,pVersion);
      }
      return instance;
   }
   
   /**
    * Picks MSExchangePS64 or MSExchangePS32 by the JVM's bitness; System.loadLibrary maps the bare
    * name to a .dll on Windows and searches java.library.path. A SecurityException becomes
    * UnableToLoadLibrary and an UnsatisfiedLinkError becomes ModuleNotInstalled; in both cases
    * dllLoaded stays false.
    */
   public void loadDLL() throws VSSDatabaseExpt.ModuleNotInstalled, VSSDatabaseExpt.UnableToLoadLibrary
   {
     if (dllLoaded) return;
     String libraryName = Environment.is64Bit ? "MSExchangePS64" : "MSExchangePS32";
     try
     {
        if (Environment.isWindows)
        {
           if(debugEnabled)
           {
               System.out.println(LogUtil.getTimestamp() + " [MSExchangePSManager.loadDLL] Loading " + libraryName + ".dll");
           } 
           System.loadLibrary(libraryName);
        }
     }
     catch(SecurityException e)
     {
         String errorMessage = e.getMessage();
         if (debugEnabled)
         {
             System.out.println(LogUtil.getTimestamp() + " [MSExchangePSManager.loadDLL][SecurityException] " + errorMessage);
             e.printStackTrace();
         }
         throw new VSSDatabaseExpt.UnableToLoadLibrary("MSExchangePSManager");
     }
     catch(java.lang.UnsatisfiedLinkError e)
     {
         String errorMessage = e.getMessage();
         if (debugEnabled)
         {
             System.out.println(LogUtil.getTimestamp() + " [MSExchangePSManager.loadDLL][SecurityException] " + errorMessage);
             e.printStackTrace();
         }
         throw new VSSDatabaseExpt.ModuleNotInstalled(".NET Framework 2.0 does not install on this computer");
     }
     dllLoaded = true;
     
     if(debugEnabled)
     {
         System.out.println(LogUtil.getTimestamp() + " [MSExchangePSManager.loadDLL] Loaded " + libraryName + ".dll successfully");
     }
   }

   /**
    * Returns the children of one backslash-separated tree path. With root name "Microsoft
    * Exchange": "" gives the single root node; "Microsoft Exchange" gives the DAG nodes plus a
    * "Public Folder" node; "Microsoft Exchange\DAG1" gives DAG1's mailbox databases; "Microsoft
    * Exchange\Public Folder" gives the public folder databases. Deeper paths give an empty list,
    * which ends the recursion in loadAllDatabase(String). Only the segment count and the second
    * segment are read, so the first segment need not equal the root name.
    */
   public Collection list(String fullPath)
   {
   
      if (MSExchangeBackupManager.debug)
      {
          StringBuffer sbLog = new StringBuffer(100);
          sbLog.append(LogUtil.getTimestamp());
          sbLog.append(" [MSExchangePSManager.list (DAG)] ");
          sbLog.append("Server='");
          sbLog.append(serverName);
          sbLog.append("'  Path='");
          sbLog.append(fullPath);
          sbLog.append("'");
          System.out.println(sbLog.toString());       
      }
      
      // The empty path is handled before splitting, so the root node is produced without a native
      // call.
      if("".equals(fullPath))
      {
          ArrayList<IVSSBasic$Node> alLevel = new ArrayList<IVSSBasic$Node>();
          alLevel.add(getRootNode());
          return alLevel;            
      }
      
      // The separator passed is a single backslash; the number of segments picks the level.
      String[] sArray = StringUtil.split(fullPath, "\\");
      // list the root level    
      if(sArray.length == 1)
      {
          // getDAG returns a fresh list, so appending the "Public Folder" branch touches no shared
          // list.
          ArrayList<IVSSBasic$Node> alLevel = getDAG();
          alLevel.add(new IVSSBasic$Node("PUBLIC_FOLDER_DIR_TYPE","Public Folder"));          
         
          return alLevel;
      }

      // list sub level  
      if(sArray.length == 2)
      {
          // Exact, case-sensitive match on the second segment selects the public folder branch;
          // any other name is taken as a DAG name for the native query.
          if("Public Folder".equals(sArray[1]))
          {       
              return getPublicFolderDatabase("");
          }
          return getMailBoxDatabase(sArray[1]);
      }
      return new ArrayList<IVSSBasic$Node>();    
   }

   /**
    * Maps a user selection to the upload path of the database it names. One leading backslash is
    * dropped so the key matches upload paths, which loadAllDatabase builds without one. The cache
    * is checked first. Otherwise the buckets are searched in a fixed order: active mailbox, active
    * public folder, passive mailbox, unknown mailbox, non-active public folder. The first match
    * wins and is cached. selectionPath must not be null.
    */
   public String getSelectionPath(String selectionPath)
   {
      if(selectionPath.startsWith("\\"))
      {
          selectionPath = selectionPath.substring(1);
      }   
      
      if (debugEnabled)
      {
          StringBuffer sbLog = new StringBuffer(200);
          sbLog.append(LogUtil.getTimestamp());
          sbLog.append(" [MSExchangePSManager.getSelectionPath] ");
          sbLog.append("FullPath ='");
          sbLog.append(selectionPath);
          sbLog.append("'");
          System.out.println(sbLog.toString());          
      }
    
      // A cached answer stands until reset clears the map, even if the buckets are reloaded in the
      // meantime.
      if (selectionPathCache.containsKey(selectionPath))
      {
          if (debugEnabled)
          {
              StringBuffer sbLog = new StringBuffer(200);
              sbLog.append(LogUtil.getTimestamp());
              sbLog.append(" [MSExchangePSManager.getSelectionPath] ");
              sbLog.append("hmComponentUploadDir found return");
              System.out.println(sbLog.toString());           
          }
          return (String) selectionPathCache.get(selectionPath);
      }  
      
      // The first bucket getter triggers loadAllDatabase if nothing is loaded, which fills all
      // five lists at once.
      ArrayList<MSExchangePSManager$MailboxDatabaseNode> alDatabaseNode = getActiveDatabase();

      for (MSExchangePSManager$MailboxDatabaseNode dbNode : alDatabaseNode)
      {
         // Set by loadAllDatabase before the node entered any bucket, so it is never null here.
         String uploadPath = dbNode.getUploadPath();
         if (debugEnabled)
         {
            StringBuffer sbLog = new StringBuffer(200);
            sbLog.append(LogUtil.getTimestamp());
            sbLog.append(" [MSExchangePSManager.getSelectionPath] ");
            sbLog.append("check Path =");
            sbLog.append(selectionPath);
            sbLog.append(" get From Active path =");
            sbLog.append(uploadPath);
            System.out.println(sbLog.toString());            
         }   
         
         // The database file name must match the whole last segment of the selection.
         if(isSelectionOfDatabase(selectionPath, uploadPath))
         {             
             if (debugEnabled)
             {
                StringBuffer sbLog = new StringBuffer(200);
                sbLog.append(LogUtil.getTimestamp());
                sbLog.append(" [MSExchangePSManager.getSelectionPath] ");
                sbLog.append("add hmComponentUploadDir Key =");
                sbLog.append(selectionPath);
                sbLog.append(" Value=");
                sbLog.append(uploadPath);
                System.out.println(sbLog.toString());                
             }
             selectionPathCache.put(selectionPath, uploadPath);
             return uploadPath;
         }   
      }
      // Active public folder databases are searched before passive mailbox databases, so a name
      // held by both resolves to the public folder one.
      ArrayList<MSExchangePSManager$MailboxDatabaseNode> alPublicFolderDatabaseNode = getActivePublicFolderDatabase();
      for (MSExchangePSManager$MailboxDatabaseNode dbNode : alPublicFolderDatabaseNode)
      {
          String uploadPath = dbNode.getUploadPath();
          if (debugEnabled)
          {
             StringBuffer sbLog = new StringBuffer(200);
             sbLog.append(LogUtil.getTimestamp());
             sbLog.append(" [MSExchangePSManager.getSelectionPath] ");
             sbLog.append("check Path =");
             sbLog.append(selectionPath);
             sbLog.append(" get From Active PublicFolder path =");
             sbLog.append(uploadPath);
             System.out.println(sbLog.toString());            
          }   
          
          if(isSelectionOfDatabase(selectionPath, uploadPath))
          {             
              if (debugEnabled)
              {
                 StringBuffer sbLog = new StringBuffer(200);
                 sbLog.append(LogUtil.getTimestamp());
                 sbLog.append(" [MSExchangePSManager.getSelectionPath] ");
                 sbLog.append("add hmComponentUploadDir Key =");
                 sbLog.append(selectionPath);
                 sbLog.append(" Value=");
                 sbLog.append(uploadPath);
                 System.out.println(sbLog.toString());                
              }
              selectionPathCache.put(selectionPath, uploadPath);
              return uploadPath;
          }   
       }      
      

      // Passive mailbox databases are tried only after both active buckets.
      ArrayList<MSExchangePSManager$MailboxDatabaseNode> alNonActiveDatabaseNode = getNonActiveDatabase();      

      for (MSExchangePSManager$MailboxDatabaseNode dbNode : alNonActiveDatabaseNode)
      {      
         String uploadPath = dbNode.getUploadPath();
         if (debugEnabled)
         {
            StringBuffer sbLog = new StringBuffer(200);
            sbLog.append(LogUtil.getTimestamp());
            sbLog.append(" [MSExchangePSManager.getSelectionPath] ");
            sbLog.append("check Path =");
            sbLog.append(selectionPath);
            sbLog.append(" get From Non-Active path =");
            sbLog.append(uploadPath);
            System.out.println(sbLog.toString());            
         }   
         
         if(isSelectionOfDatabase(selectionPath, uploadPath))
         {             
             if (debugEnabled)
             {
                StringBuffer sbLog = new StringBuffer(200);
                sbLog.append(LogUtil.getTimestamp());
                sbLog.append(" [MSExchangePSManager.getSelectionPath] ");
                sbLog.append("add hmComponentUploadDir Key =");
                sbLog.append(selectionPath);
                sbLog.append(" Value=");
                sbLog.append(uploadPath);
                System.out.println(sbLog.toString());                
             }
             selectionPathCache.put(selectionPath, uploadPath);
             return uploadPath;
         }   
      }
      
      
      // Unknown-status mailbox databases come after the passive ones.
      ArrayList<MSExchangePSManager$MailboxDatabaseNode> alUnknownDatabaseNode = getUnknownStatusDatabase();
      

      for (MSExchangePSManager$MailboxDatabaseNode dbNode : alUnknownDatabaseNode)
      {      
         String uploadPath = dbNode.getUploadPath();
         if (debugEnabled)
         {
            StringBuffer sbLog = new StringBuffer(200);
            sbLog.append(LogUtil.getTimestamp());
            sbLog.append(" [MSExchangePSManager.getSelectionPath] ");
            sbLog.append("check Path =");
            sbLog.append(selectionPath);
            sbLog.append(" get From Non-Active path =");
            sbLog.append(uploadPath);
            System.out.println(sbLog.toString());            
         }   
         
         if(isSelectionOfDatabase(selectionPath, uploadPath))
         {             
             if (debugEnabled)
             {
                StringBuffer sbLog = new StringBuffer(200);
                sbLog.append(LogUtil.getTimestamp());
                sbLog.append(" [MSExchangePSManager.getSelectionPath] ");
                sbLog.append("add hmComponentUploadDir Key =");
                sbLog.append(selectionPath);
                sbLog.append(" Value=");
                sbLog.append(uploadPath);
                System.out.println(sbLog.toString());                
             }
             selectionPathCache.put(selectionPath, uploadPath);
             return uploadPath;
         }   
      }      
      
      // Last resort: non-active public folder databases, including those of unknown status.
      ArrayList<MSExchangePSManager$MailboxDatabaseNode> alNonActivePublicFolderDatabaseNode = getNonActivePublicFolderDatabases();
      for (MSExchangePSManager$MailboxDatabaseNode dbNode : alNonActivePublicFolderDatabaseNode)
      {
          String uploadPath = dbNode.getUploadPath();
          if (debugEnabled)
          {
             StringBuffer sbLog = new StringBuffer(200);
             sbLog.append(LogUtil.getTimestamp());
             sbLog.append(" [MSExchangePSManager.getSelectionPath] ");
             sbLog.append("check Path =");
             sbLog.append(selectionPath);
             sbLog.append(" get From Active PublicFolder path =");
             sbLog.append(uploadPath);
             System.out.println(sbLog.toString());            
          }   
          
          if(isSelectionOfDatabase(selectionPath, uploadPath))
          {             
              if (debugEnabled)
              {
                 StringBuffer sbLog = new StringBuffer(200);
                 sbLog.append(LogUtil.getTimestamp());
                 sbLog.append(" [MSExchangePSManager.getSelectionPath] ");
                 sbLog.append("add hmComponentUploadDir Key =");
                 sbLog.append(selectionPath);
                 sbLog.append(" Value=");
                 sbLog.append(uploadPath);
                 System.out.println(sbLog.toString());                
              }
              selectionPathCache.put(selectionPath, uploadPath);
              return uploadPath;
          }   
       } 
      
      // No database matched, so the stripped selection itself is returned and not cached; the next
      // call with it searches every bucket again. Example: "\Other\X" returns "Other\X".
      return selectionPath;
   }
   
   /**
    * Static and independent of loaded state: classifies a path by its segment count, matching the
    * levels list serves. "Microsoft Exchange" gives ROOT_TYPE, and "Microsoft Exchange\DAG1" gives
    * DAG_TYPE. "Microsoft Exchange/Public Folder/PF1" has no backslash, is split on "/" and gives
    * PUBLIC_FOLDER_DATABASE_TYPE. Four or more segments give an empty type.
    */
   public static String getUploadType(String selectionPath, boolean isExchangeVersionCompatible)
   {
       // An incompatible Exchange version returns an empty type before the path is read at all.
       if (!isExchangeVersionCompatible) return "";
       String[] sArray  = StringUtil.split(selectionPath, "\\");
       if (debugEnabled)
       {
          StringBuffer sbLog = new StringBuffer(200);
          sbLog.append(LogUtil.getTimestamp());
          sbLog.append(" [MSExchangePSManager.getUploadType][start] ");
          sbLog.append("UploadPath =");
          sbLog.append(selectionPath);
          sbLog.append(" array size =");
          sbLog.append(sArray.length);
          System.out.println(sbLog.toString());          
       }   

       String type = "";
       // A path without "\\" is split again with "/" as separator.
       if (sArray.length == 1)
       {
          sArray = StringUtil.split(selectionPath, "/");

          if (sArray.length == -1)
          {
             return type;
          }
       }

       switch (sArray.length)
       {
       case 1:
         type = "ROOT_TYPE";
         break;
       // Only the second segment is compared, exactly and case-sensitively, so the root segment's
       // text does not matter.
       case 2:
         if("Public Folder".equals(sArray[1]))
         {
             type = "PUBLIC_FOLDER_DIR_TYPE";
         }
         else
         {
             type = "DAG_TYPE";
         }
         break;
       case 3:
           if("Public Folder".equals(sArray[1]))
           {
               type = "PUBLIC_FOLDER_DATABASE_TYPE";
           }
           else
           {
               type = "MAILBOX_DATABASE_TYPE";
           }              
         break;
       default:
         type = "";
       }
       
       if (debugEnabled)
       {
          StringBuffer sbLog = new StringBuffer(200);
          sbLog.append(LogUtil.getTimestamp());
          sbLog.append(" [MSExchangePSManager.getUploadType][end] ");
          sbLog.append("Type =");
          sbLog.append(type);
          System.out.println(sbLog.toString());             
       }   
      
      return type;      
   }
   
   /**
    * Clearing before nulling empties the very lists earlier getters handed out, so callers must
    * not keep those lists across a reset. The next getter call reloads everything, and both maps
    * are recomputed on demand.
    */
   public void reset()
   {
      if (this.activeDatabases != null)
      {
         activeDatabases.clear();
         activeDatabases = null;
      }
      
      if (this.activePublicFolderDatabases != null)
      {
         activePublicFolderDatabases.clear();
         activePublicFolderDatabases = null;
      }
      
      if (this.nonActiveDatabases != null)
      {
         nonActiveDatabases.clear();
         nonActiveDatabases = null;
      }
      
      if (this.unknownStatusDatabases != null)
      {
         unknownStatusDatabases.clear();
         unknownStatusDatabases = null;
      }
      
      if (this.nonActivePublicFolderDatabases != null)
      {
        nonActivePublicFolderDatabases.clear();
        nonActivePublicFolderDatabases = null;
      }    
      
      selectionPathCache.clear();
      componentServerNames.clear();      
   }
   
   public boolean isDAGType()
   {
       return isDAGType(version);       
   }
   
   /**
    * A null or empty version counts as non-DAG without consulting
    * MSExchangeBackupManager.isDAGVersion.
    */
   public static boolean isDAGType(String tVersion)
   {
       boolean isDAG = false;
       if (tVersion != null && !"".equals(tVersion))
       {
           if (debugEnabled)
           {
               StringBuffer sbLog = new StringBuffer(100);
               sbLog.append(LogUtil.getTimestamp());
               sbLog.append(" [MSExchangePSManager.isDAGType] ");
               sbLog.append("Require version ="); 
               sbLog.append("DAG or version =");
               sbLog.append("DAG13");
               sbLog.append(" Version =");
               sbLog.append(tVersion);
               System.out.println(sbLog.toString());  
           }

           isDAG = MSExchangeBackupManager.isDAGVersion(tVersion);
       }
       return isDAG;
   }
   

   
   /**
    * Each bucket getter loads lazily: a null bucket triggers the no-argument loadAllDatabase,
    * which replaces all five lists, so buckets from one load are read together. The returned list
    * is the live cached object.
    */
   public ArrayList<MSExchangePSManager$MailboxDatabaseNode> getNonActiveDatabase()
   {
      if (nonActiveDatabases == null)
      {
         loadAllDatabase();
      }
      return nonActiveDatabases;
   }
   
   public ArrayList<MSExchangePSManager$MailboxDatabaseNode> getActiveDatabase()
   {
      if (activeDatabases == null)
      {
         loadAllDatabase();
      }
      return activeDatabases;
   }
   
   public ArrayList<MSExchangePSManager$MailboxDatabaseNode> getActivePublicFolderDatabase()
   {
      if (activePublicFolderDatabases == null)
      {
         loadAllDatabase();
      }
      return activePublicFolderDatabases;
   }
   
   public ArrayList<MSExchangePSManager$MailboxDatabaseNode> getUnknownStatusDatabase()
   {
      if (unknownStatusDatabases == null)
      {
         loadAllDatabase();
      }
      return unknownStatusDatabases;
   }
      
   public ArrayList<MSExchangePSManager$MailboxDatabaseNode> getNonActivePublicFolderDatabases()
   {
      if (nonActivePublicFolderDatabases == null)
      {
         loadAllDatabase();
      }
      return nonActivePublicFolderDatabases;
   }
   
   /**
    * Full rebuild: fresh lists are created before the walk because loadAllDatabase(String) only
    * appends. componentServerNames is not cleared here; its entries are overwritten per upload
    * path.
    */
   public void loadAllDatabase()
   {
      activeDatabases = new ArrayList<MSExchangePSManager$MailboxDatabaseNode>();
      activePublicFolderDatabases = new ArrayList<MSExchangePSManager$MailboxDatabaseNode>();
      nonActiveDatabases = new ArrayList<MSExchangePSManager$MailboxDatabaseNode>();
      unknownStatusDatabases = new ArrayList<MSExchangePSManager$MailboxDatabaseNode>();
      nonActivePublicFolderDatabases = new ArrayList<MSExchangePSManager$MailboxDatabaseNode>();
      loadAllDatabase("");
   }
   
   /**
    * Walks the tree below dagPath through list, which queries the native side afresh at each
    * level. The five bucket lists must already exist, as the no-argument overload ensures;
    * otherwise the first database node reached meets a null list.
    */
   public void loadAllDatabase(String dagPath)
   {
      if (debugEnabled)
      {
          StringBuffer sbLog = new StringBuffer(200);
          sbLog.append(LogUtil.getTimestamp());
          sbLog.append(" [MSExchangePSManager.loadAllDatabase] ");
          sbLog.append("List Path = ");
          sbLog.append(dagPath);
          System.out.println(sbLog.toString());          
      }

      Collection enumDatabase = list(dagPath);
      for (IVSSBasic$Node node : (Collection<IVSSBasic$Node>) enumDatabase)
      {
         // Database nodes are leaves; root, DAG and "Public Folder" branch nodes are descended
         // into.
         if ("MAILBOX_DATABASE_TYPE".equals(node.getType()) || "PUBLIC_FOLDER_DATABASE_TYPE".equals(node.getType()))
         {
            // The cast relies on database-typed nodes being MailboxDatabaseNode instances, which
            // covers PublicFolderDatabaseNode as its subclass.
            MSExchangePSManager$MailboxDatabaseNode databaseNode = (MSExchangePSManager$MailboxDatabaseNode) node;
            // Example: dagPath "Microsoft Exchange\DAG1" and name "DB1" give "Microsoft
            // Exchange\DAG1\DB1".
            String uploadPath = dagPath + "\\" + databaseNode.getName();
            databaseNode.setUploadPath(uploadPath);
            // Each database lands in exactly one bucket: active, else passive, else unknown. In
            // every branch, public folder databases are split off by instanceof.
            if (databaseNode.isActive())
            {
               if (debugEnabled)
               {
                  StringBuffer sbLog = new StringBuffer(200);
                  sbLog.append(LogUtil.getTimestamp());
                  sbLog.append(" [MSExchangePSManager.loadAllDatabase]");
                  sbLog.append(uploadPath);
                  sbLog.append(" is Active");
                  System.out.println(sbLog.toString());                  
               }
               if(databaseNode instanceof MSExchangePSManager$PublicFolderDatabaseNode)
               {
                   activePublicFolderDatabases.add(databaseNode);
               }
               else
               {
                   activeDatabases.add(databaseNode);   
               }
            }
            else if (databaseNode.isPassive())
            {
               if (debugEnabled)
               {
                  StringBuffer sbLog = new StringBuffer(200);
                  sbLog.append(LogUtil.getTimestamp());
                  sbLog.append(" [MSExchangePSManager.loadAllDatabase]");
                  sbLog.append(uploadPath);
                  sbLog.append(" is Passive");
                  System.out.println(sbLog.toString());                  
               }
               if(databaseNode instanceof MSExchangePSManager$PublicFolderDatabaseNode)
               {
                   nonActivePublicFolderDatabases.add(databaseNode);
               }
               else
               {
                   nonActiveDatabases.add(databaseNode);   
               }               
            }
            else
            {
               if (debugEnabled)              
               {
                  StringBuffer sbLog = new StringBuffer(200);
                  sbLog.append(LogUtil.getTimestamp());
                  sbLog.append(" [MSExchangePSManager.loadAllDatabase]");
                  sbLog.append(uploadPath);
                  sbLog.append(" is Unknown");
                  System.out.println(sbLog.toString());                  
               }
               // Unknown-status public folder databases share the non-active public folder list,
               // so they still count in isPublicFolderDatabaseAvailable and loadReplicaDatabases.
               if(databaseNode instanceof MSExchangePSManager$PublicFolderDatabaseNode)
               {
                   nonActivePublicFolderDatabases.add(databaseNode);
               }
               else
               {
                   unknownStatusDatabases.add(databaseNode);
               }
            }
            if (debugEnabled)
            {
                StringBuffer sbLog = new StringBuffer(200);
                sbLog.append(LogUtil.getTimestamp());
                sbLog.append(" [MSExchangePSManager.loadAllDatabase] ");
                sbLog.append("List Path = ");
                sbLog.append(dagPath);
                sbLog.append(" Database upload path= ");
                sbLog.append(uploadPath);
                System.out.println(sbLog.toString());              
            }
            // Records the node's getActiveServer value under its upload path for
            // getComponentServerName.
            componentServerNames.put(uploadPath, databaseNode.getActiveServer());
         }
         else
         {
            String dagName = node.getName();
            String parentPath = dagPath;
            // At the top level the parent path is just the node name, so no path starts with a
            // backslash; deeper levels join with one.
            if ("".equals(parentPath))
            {
               parentPath = dagName;
            }
            else
            {
               parentPath = parentPath + "\\" + dagName;
            }
            // The recursion ends because list returns no children more than two segments deep.
            loadAllDatabase(parentPath);
         }

      }
   }
   
   public static void main(String[] args)
   {
      try
      {
          MSExchangePSManager psManager = getInstance("Microsoft Exchange Server","DAG");
          Collection enumDAG = psManager.list("");
          for (Iterator iter = enumDAG.iterator(); iter.hasNext();)
          {

             MSExchangePSManager$DAGNode dagNode = (MSExchangePSManager$DAGNode) iter.next();
             System.out.println("DAG Name= " + dagNode.getName());
             Collection enumMailbox = psManager.list(dagNode.getName());
             for (Iterator iterMailbox = enumMailbox.iterator(); iterMailbox.hasNext();)
             {
                MSExchangePSManager$MailboxDatabaseNode databaseNode = (MSExchangePSManager$MailboxDatabaseNode) iterMailbox.next();
                System.out.println("Database Name= " + databaseNode.getName());
             }
          }
      }
      catch (Throwable T)
      {
          T.printStackTrace();
      }
        
   }

   /**
    * Same native query as getDAG, without caching.
    */
   public ArrayList<IVSSBasic$Node> listDAG()
   {
      ArrayList<IVSSBasic$Node> alDAG = new ArrayList<IVSSBasic$Node>();
      listDAG(alDAG,serverName,version);
      return alDAG;
   }
   
   /**
    * Same as getMailBoxDatabase, minus the logging.
    */
   public ArrayList<MSExchangePSManager$MailboxDatabaseNode> listMailboxDatabases(String dagName)
   {
       ArrayList<MSExchangePSManager$MailboxDatabaseNode> alDatabaseNode = new ArrayList<MSExchangePSManager$MailboxDatabaseNode>();
       listMailboxDatabases(alDatabaseNode, serverName, dagName, version);
       return alDatabaseNode;
   }
   
   /**
    * This name becomes the first segment of every path that list builds and loadAllDatabase
    * stores. Upload paths cached under another version therefore would not match, and renew's
    * reset drops them.
    */
   public String getRootName()
   {
       if(isDAGType())
       {
           return "Microsoft Exchange";
       }
       return "Microsoft Exchange Server";
   }
   
   /**
    * Always ends in reset, even when root and version are unchanged, so every getInstance call
    * after the first starts from empty caches.
    */
   public void renew(String pRoot,String pVersion)
   {
       if (!this.rootName.equals(pRoot) || !this.version.equals(pVersion))
       {
           this.rootName = pRoot;
           this.version = pVersion;
       }
       reset();
   }
   
   /**
    * Loads lazily when the map is empty and returns null for an unknown path. If no databases are
    * found, the map stays empty and each call lists everything again. Example: "Microsoft
    * Exchange\DAG1\DB1" returns the server string DB1's node reported.
    */
   public String getComponentServerName(String uploadPath)
   {
       if (componentServerNames.isEmpty())
       {
           loadAllDatabase();
       }       
       return componentServerNames.get(uploadPath);
   }
   
   /**
    * This and the following wrappers supply the local server name and version to their native
    * counterparts; nothing is cached or checked here.
    */
   public void loadMailbox(MAPIExMessageBackupManager ebManager, String selectionPath)
   {
       loadMailbox(ebManager, serverName, selectionPath, version);
   }   
   
   public MAPINodes.MAPIUserNode getUserMailBox(String userEmailAddress)
   {
       return getUserMailBox(serverName, userEmailAddress, version);
   }
   
   public IVSSBasic$Node getRootNode()
   {
       return new IVSSBasic$Node("ROOT_TYPE", getRootName());
   }
   
   public void suspendDatabase(String databaseName)
   {
       suspendDatabase(serverName, databaseName, version);
   }
   
   public void resumeDatabase(String databaseName)
   {
       resumeDatabase(serverName, databaseName, version);
   }
   
   /**
    * The event fires before the native update, so listeners are notified even if the update then
    * fails; updateSLV reaches the native as its dismount flag.
    */
   public void updateDatabase(String databaseName, boolean updateSLV, VSSDatabaseEvent vssDatabaseEvent)
   {
      vssDatabaseEvent.fireUpdateDatabaseEvent(databaseName);
      updateDatabase(serverName, databaseName, updateSLV, version);
   }
   
   public void dismountDatabase(String databaseName, boolean updateSLV)
   {
       dismountDatabase(serverName, databaseName, updateSLV, version);
   }  
   
   public void mountDatabase(String databaseName)
   {
        mountDatabase(serverName, databaseName, version);
   } 

   /**
    * Exact, case-sensitive comparison against the active mailbox bucket only; passive, unknown and
    * public folder databases give false.
    */
   public boolean isMailBoxDatabaseActive(String databaseName)
   {
       ArrayList<MSExchangePSManager$MailboxDatabaseNode> alNode = getActiveDatabase();
       for(MSExchangePSManager$MailboxDatabaseNode node : alNode)
       {
           if(node.getName().equals(databaseName))
           {
               return true;
           }
       }
       return false;
   }
   
   public void loadPublicFolder(MAPINodes.PublicFolderNode pNode)
   {
       loadPublicFolder(pNode, pNode.getDisplayName(), serverName, version);
   }
   
   /**
    * Same test against active public folder databases; isPublicFolderDatabaseNotActive checks the
    * other public folder bucket, which also holds those of unknown status.
    */
   public boolean isPublicFolderDatabaseActive(String databaseName)
   {
       ArrayList<MSExchangePSManager$MailboxDatabaseNode> alNode = getActivePublicFolderDatabase();
       for(MSExchangePSManager$MailboxDatabaseNode node : alNode)
       {
           if(node.getName().equals(databaseName))
           {
               return true;
           }
       }
       return false;
   }   
   
   public boolean isPublicFolderDatabaseNotActive(String databaseName)
   {
       ArrayList<MSExchangePSManager$MailboxDatabaseNode> alNode = getNonActivePublicFolderDatabases();
       for(MSExchangePSManager$MailboxDatabaseNode node : alNode)
       {
           if(node.getName().equals(databaseName))
           {
               return true;
           }
       }
       return false;
   }
   
   @SneakyThrows
   public void createPublicFolder(MAPINodes.PublicFolderNode folderNode)
   {
       String publicFolderServerName= folderNode.getServerName();
       if(serverName.equals(publicFolderServerName))
       {        
           ArrayList<String> replicaDatabases = new  ArrayList<String>(); // check all database
           ArrayList<String> databases = folderNode.getReplicaDatabase();
           for(String db : databases)
           {
               if(isPublicFolderDatabaseAvailable(db))
               {
                   replicaDatabases.add(db);
               }
           }
           createPublicFolder(folderNode.getDisplayName(), serverName, replicaDatabases, replicaDatabases.size(),version);
       }
       else
       {
           // A folder owned by another server is reported with its owner database name.
           throw new MSExMessageExpt.PublicFolderNotActiveExpt(folderNode.getOwnerDatabase());
       }     
   }

   /**
    * Matches known public folder database names as whole names within the folder's replica string,
    * active ones first. Each match is cut out so it cannot match twice. Example: "DB1;DB2" with
    * active DB2 leaves "DB1;" for the non-active pass.
    */
   public void loadReplicaDatabases(MAPINodes.PublicFolderNode folderNode)
   {
      // Works on a local copy of the string; the node changes only through addReplicaDatabase.
      String replicaDatabases= folderNode.getReplicaDatabasesString();

      ArrayList<MSExchangePSManager$MailboxDatabaseNode> alNode = getActivePublicFolderDatabase();

      for(MSExchangePSManager$MailboxDatabaseNode publicFolderDB : alNode)
      {       
          // Stops once every name has been consumed, as when a single-name string is emptied by
          // its first match; leftover separators keep the string non-empty.
          if("".equals(replicaDatabases))
          {
              break;
          }
          
          String dbName = publicFolderDB.getName();
          int index = indexOfReplicaName(replicaDatabases, dbName);
          if(index >= 0)
          {
             folderNode.addReplicaDatabase(dbName);

             // remove the matched database name from the remaining list
             int begin = index;
             int end = begin + dbName.length();

             // Cutting from the middle leaves a doubled separator: removing B from "A;B;C" gives
             // "A;;C". indexOfReplicaName still finds A and C because a ';' or a string end still
             // borders each of them.
             String before = replicaDatabases.substring(0,begin);
             String after = replicaDatabases.substring(end);
             replicaDatabases = before + after;
             // trim removes only whitespace, not leftover semicolons.
             replicaDatabases = replicaDatabases.trim();
          }
      }
      
      // Non-active public folder databases, including unknown-status ones, are matched only
      // against names no active one claimed.
      ArrayList<MSExchangePSManager$MailboxDatabaseNode> inActiveNode = getNonActivePublicFolderDatabases();
      for(MSExchangePSManager$MailboxDatabaseNode publicFolderDB : inActiveNode)
      {        
          if("".equals(replicaDatabases))
          {
              break;
          }
          
          String dbName = publicFolderDB.getName();
          
          int index = indexOfReplicaName(replicaDatabases, dbName);
          if(index >= 0)
          {
              folderNode.addReplicaDatabase(dbName);

              int begin = index;
              int end = begin + dbName.length();

              String before = replicaDatabases.substring(0,begin);
              String after = replicaDatabases.substring(end);
              replicaDatabases = before + after;
              replicaDatabases = replicaDatabases.trim();
          }
      }

   }

   /**
    * Whole-name match on the last segment of the upload path. If FileUtil.getFileName gives "DB1",
    * the selections "DB1" and "X\DB1" match, while "X\DB10" and "DB10" do not.
    */
   private static boolean isSelectionOfDatabase(String selectionPath, String uploadPath)
   {
       String dbName = FileUtil.getFileName(uploadPath);
       return selectionPath.equals(dbName) || selectionPath.endsWith("\\" + dbName);
   }

   // The names in the replica string are separated by ";" (MAPINodes.PublicFolderNode).
   private static int indexOfReplicaName(String replicaDatabases, String dbName)
   {
       // Example: seeking "DB1" in "DB10;DB1", the hit at 0 ends at 3 where '0' follows, so the
       // search resumes at 1, finds 5, which ends at the string end, and returns 5. -1 means no
       // whole-name occurrence.
       int index = replicaDatabases.indexOf(dbName);
       while (index >= 0)
       {
           int end = index + dbName.length();
           // A hit counts only when bordered by ';' or a string end on both sides.
           if ((index == 0 || replicaDatabases.charAt(index - 1) == ';')
               && (end == replicaDatabases.length() || replicaDatabases.charAt(end) == ';'))
           {
               return index;
           }
           index = replicaDatabases.indexOf(dbName, index + 1);
       }
       return -1;
   }

   /**
    * True when the name is in either public folder bucket, the active one checked first.
    */
   public boolean isPublicFolderDatabaseAvailable(String databaseName)
   {
       if(!isPublicFolderDatabaseActive(databaseName))
       {
           return isPublicFolderDatabaseNotActive(databaseName);
       }
       return true;
   }
   
   /**
    * The active bucket is searched first, so an active node wins over a same-named non-active one;
    * null when neither holds the name.
    */
   public MSExchangePSManager$MailboxDatabaseNode getPublicFolderDatabaseNode(String databaseName)
   {
       ArrayList<MSExchangePSManager$MailboxDatabaseNode> alNode = getActivePublicFolderDatabase();
       for(MSExchangePSManager$MailboxDatabaseNode node : alNode)
       {
           if(node.getName().equals(databaseName))
           {
               return node;
           }
       }
       
       ArrayList<MSExchangePSManager$MailboxDatabaseNode> alNotActiveNode = getNonActivePublicFolderDatabases();
       for(MSExchangePSManager$MailboxDatabaseNode node : alNotActiveNode)
       {
           if(node.getName().equals(databaseName))
           {
               return node;
           }
       }       
       
       return null;
   }

   /**
    * Creation goes straight to the native side; the cached buckets are not invalidated, so they
    * keep the old layout until reset.
    */
   public void NewMailboxDataBase(String dataBaseName, String storageGroupName, String edbFilePath, String logFolderPath, boolean mounted)
   {
       NewMailboxDataBase(serverName, version, dataBaseName,storageGroupName,edbFilePath, logFolderPath,mounted);
   } 
   
   public void NewPublicFolderDataBase(String dataBaseName, String storageGroupName, String edbFilePath, String logFolderPath)
   {
       NewPublicFolderDatabase(serverName, version, dataBaseName,storageGroupName,edbFilePath, logFolderPath);
   } 
   
   public void NewStorageGroup(String storageGroupName, String edbFilePath, String logFolderPath, boolean circularLoggingEnabled)
   {
       NewStorageGroup(serverName,version,storageGroupName,edbFilePath,logFolderPath,circularLoggingEnabled);
   }
   
   /**
    * Native query on each call, not cached; the nodes returned get no upload path.
    */
   public ArrayList<MSExchangePSManager$StorageGroupNode> getStorageGroup()
   {
       ArrayList<MSExchangePSManager$StorageGroupNode> alStorageGroupNode = new ArrayList<MSExchangePSManager$StorageGroupNode>();
       if (debugEnabled)
       {
          StringBuffer sbLog = new StringBuffer(100);
          sbLog.append(LogUtil.getTimestamp());
          sbLog.append(" [MSExchangePSManager][getStorageGroup] ");
          sbLog.append("Current Server =");
          sbLog.append(serverName);
          System.out.println(sbLog.toString());         
       }
       listStorageGroup(alStorageGroupNode, serverName,this.version);
       return alStorageGroupNode;
   }
   
   /**
    * Moving or renaming, here and below, leaves cached buckets and upload paths untouched until
    * reset.
    */
   public void moveDatabasePath(String dataBaseName, String edbFilePath, String logFolderPath)
   {
       moveDatabasePath(this.serverName,this.version,dataBaseName, edbFilePath, logFolderPath);
   }   
   
   public void moveStorageGroupPath(String storageGroupName, String edbFilePath, String logFolderPath)
   {
       moveStorageGroupPath(this.serverName,this.version,storageGroupName, edbFilePath, logFolderPath);
   }
   
   /**
    *  check DotNet Framework installation status
    *  (.NET Framework 2.0, 3.0 or 3.5)
    * @throws MSExchangeExpt.DotNetFrameworkNotInstalledException
    */
   public static void checkDotNetFrameworkInstalled() throws MSExchangeExpt.DotNetFrameworkNotInstalledException
   {
       // check .NET 2.0 or newer
       WindowsRegistryUtil util = new WindowsRegistryUtil();
       // All three DWORD values are read. The check passes when any one equals 1; any other value,
       // whatever the helper returns for a missing value, counts as absent.
       long eMSExchangeNET20 = util.getRegistryDWORD("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\NET Framework Setup\\NDP\\v3.5\\Install");
       long eMSExchangeNET30 = util.getRegistryDWORD("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\NET Framework Setup\\NDP\\v3.0\\Setup\\InstallSuccess");
       long eMSExchangeNET35 = util.getRegistryDWORD("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\NET Framework Setup\\NDP\\v2.0.50727\\Install");
       
       if (eMSExchangeNET20 != 1 && eMSExchangeNET30 != 1 && eMSExchangeNET35 != 1)
       {
            throw new MSExchangeExpt.DotNetFrameworkNotInstalledException();
       }
   }
   
   public static void checkPowerShellInstalled() throws MSExchangeExpt.PowerShellNotCompatibleException
   {
      WindowsRegistryUtil util = new WindowsRegistryUtil();
      // The engine version under the "3" key is tried first, then the "1" key; an empty string
      // from both means not installed.
      String version = util.getRegistryString("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\PowerShell\\3\\PowerShellEngine\\PowerShellVersion");
      if ("".equals(version))
          version = util.getRegistryString("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\PowerShell\\1\\PowerShellEngine\\PowerShellVersion");
      if ("".equals(version))
      {
          throw new MSExchangeExpt.PowerShellNotCompatibleException("PowerShell not installed.");
      }
      try 
      {
          // Parsed as a float and compared with 2.0: "2.0" and "5.1" pass, "1.0" fails with the
          // must-be-2.0 message, and a string that is not a plain decimal number fails as unknown.
          float f = Float.parseFloat(version);
          if (f < 2.0f)
            throw new MSExchangeExpt.PowerShellNotCompatibleException("PowerShell must be 2.0 or higher.");
      }
      catch (NumberFormatException e)
      {
          throw new MSExchangeExpt.PowerShellNotCompatibleException("Unknown PowerShell version: " + version);          
      }         
   } 
   
   public void renameMailboxDatabase(String oldName, String newName)
   {
       renameMailboxDatabase(serverName,version,oldName, newName);
   }
   
   public void renamePublicFolderDatabase(String oldName, String newName)
   {
       renamePublicFolderDatabase(serverName,version,oldName, newName);
   }
   
   public void renameStorageGroup(String oldName, String newName)
   {
       renameStorageGroup(serverName,version,oldName, newName);
   }   
}
