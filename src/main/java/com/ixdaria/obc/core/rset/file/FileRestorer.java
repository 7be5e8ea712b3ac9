/*
 * Downloads one backed-up file from the server into a temp file, or straight into the source's own
 * stream, then checks it and puts it in place. run calls restoreWithRetry. That method opens the
 * server stream with openDownloadStream, wraps it with the file's crypto settings, and copies it
 * through writeStream into the stream from createOutputStream. It loops on I/O failures until a
 * deadline, and on key failures it cycles through the keys held in context.progressInfo or asks
 * the user for one. postRestore then compares the CRC gathered during the download with the stored
 * checksum, applies fork size, timestamp and SQL Server handling, and moves the temp file over the
 * target. The key, the retry delay and the deadline fields keep their values from one loop pass to
 * the next.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.io.CryptoConfig;
import com.ixdaria.afc.io.EfsOutputStream;
import com.ixdaria.afc.io.RestoreOutputStream;
import com.ixdaria.afc.microsoft.MSSQLBackupManager;
import com.ixdaria.afc.util.ConflictAwareTask;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.afc.util.MacDiskUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;
import com.ixdaria.ani.util.UtilException;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileException;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.CloudRestoreListUtil;
import com.alrero.backup.ConfigNode;
import com.alrero.backup.FileOption;
import com.alrero.backup.RestoreException;
import com.alrero.backup.RestoreFailedException;
import com.alrero.backup.RetryingRequestSender;
import com.alrero.backup.ServerRequest;
import com.alrero.backup.SettingKeys;
import com.alrero.cb.SQLServerVSSBackup;
import java.util.zip.ZipException;
import com.alrero.backup.SystemStateBackupHandler;
import com.alrero.backup.XmlParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

/**
 * <b>Restorer</b> restores a single file from the backup server.<br>
 * The file is downloaded into a temporary file, which is moved to the target file
 * once the download has finished.<br>
 * A restorer conflicts with the restorers of the parent folders of its path, so that
 * they do not run at the same time.
 */
public class FileRestorer extends ServerRequest implements ConflictAwareTask, RestoreFileConstants
{
   // for debugging delay retry purposed
   private static String debugProperty = (String)System.getProperty("com.ixdaria.obc.core.rpc.SendRequestHandler.debug");
   /**
    * True only when the system property read above equals "true", ignoring case; it shortens the
    * I/O retry window in restoreWithRetry from ten minutes to one.
    */
   private static boolean debugEnabled4 = "true".equalsIgnoreCase(debugProperty);
   
   protected final RestoreOption context;
   
   /**
    * Base URL that openDownloadStream puts in front of "restoreFile.do", read from the project
    * constants in the constructor.
    */
   private String serverUrl;// url of the active server
   
   private SignalGate stopLock = new SignalGate();
   protected WindowsRegistryUtil windowsUtil = null;
   /**
    * Time in milliseconds after which I/O failures are no longer retried; -1 means no I/O failure
    * has been seen yet in the current restoreWithRetry call, which resets it on entry.
    */
   private long retryDeadline;
   private boolean stopped = false;
   private String pendingMessage = null;
   
   private RestoreFile restoreFile;
   protected RestoreFileSet source;
   private String path;
   private boolean mergeDelta;
   private String jobName;
   /**
    * Key for the current download attempt; null means the next pass takes the first entry of
    * context.progressInfo, and if that is also null no key is set on the crypto config.
    */
   private String encryptKey = null;
   /**
    * Set once the user picks skip-all in the key prompt; after that, running out of stored keys
    * fails the file without asking again.
    */
   private boolean skipAllKeys;
   private File tempFile;
   private boolean keepTimestamp;
   private File targetFile;
   private Throwable lastError;
   private DownloadFileSet fileSet;
   /**
    * Key type last chosen in the prompt, handed back to handleEncryptKey the next time a key is
    * needed.
    */
   private String lastKeyType = "";

   // pause between retries
   private SignalGate retryPause = new SignalGate();
   /**
    * Wait before the next I/O retry; it doubles after each wait and stops at 30 seconds, so the
    * waits run 5, 10, 20, 30, 30 seconds.
    */
   private long retryDelay = 5 * 1000L;// 5 seconds
   
   // track the actual checkSum
   private long actualCheckSum = 0L;

   /**
    * Takes the following params to restore a file from the server:<br>
    * <ul>
    *   <li><code>{@link RestoreOption}context</code></li>
    *   <li><code>{@link RestoreFile}restoreFile</code></li>
    *   <li><code>{@link RestoreFileSet}source</code></li>
    *   <li><code>{@link File}tempFile</code></li> 
    *   <li><code>{@link File}targetFile</code></li>
    *   <li><code>{@link String}jobName</code></li>
    *   <li><code>boolean keepTimestamp</code></li> 
    * </ul> 
    * <br>
    */
   public FileRestorer(RestoreOption context, RestoreFile restoreFile, RestoreFileSet source, File tempFile, File targetFile, String jobName,
                     boolean keepTimestamp)
   {
      super(context.getProjectInfo());
      this.context = context;
      this.restoreFile = restoreFile;
      this.source      = source;
      // The selected name is the key that conflictsWith compares and getKey2 returns.
      this.path        = source.getSelectedName();
      this.fileSet     = source.getFileSet();
      if (fileSet != null)
      {
         // mergeDelta stays false when the file set is null, so no merge-delta parameters are sent
         // to the server.
         this.mergeDelta = fileSet.isMergeDelta();
      }
      this.tempFile    = tempFile;
      this.targetFile  = targetFile;
      this.keepTimestamp = keepTimestamp;
      this.jobName = jobName;
      this.windowsUtil = (projectInfo != null ? projectInfo.getWindowsUtil() : null);
      this.serverUrl = projectInfo.getConstant().getServerUrl();
      stopped = false;
      // init is an empty hook called last in this constructor; a subclass override runs before
      // that subclass's own field initializers and constructor body.
      init();
   }

   /**
    * Two restorers conflict only when the other's path is a strict ancestor folder of this one;
    * the same path or a descendant does not count. The walk up the parent paths stops early once
    * an ancestor no longer starts with the other path or is shorter than it. With this path /a/b/c
    * and the other /a, /a/b passes the prefix test and /a then matches, giving true; with the
    * other /x, /a/b fails the prefix test and the loop ends with false.
    */
   public boolean conflictsWith(JobDescriptor task)
   {
      if (!(task instanceof FileRestorer))
      {
         return false;
      }
      FileRestorer  restorer = (FileRestorer)task;
      
      String keyA = path;
      String keyB = restorer.path;

      // conflicts when the other path is one of the parent folders of this path
      for(String key = FileUtil.getParentPath(keyA); key != null; key = FileUtil.getParentPath(key))
      {
          if (key.equals(keyB))
          {
              return true;
          }
          if ((!key.startsWith(keyB)) || (key.length() < keyB.length()))
          {
              break;
          }
      }
      return false;
   }

   /**
    * Clears the status line and signals stopLock.
    */
   public final void getServerHost()
   {
       context.statusListener.setStatus(null);
       stopLock.signal();
   }
   
   /**
    * A RestoreException from either step ends the task quietly; any other failure is logged with
    * the path and kept in lastError. postRestore runs only when restoreWithRetry returns normally,
    * which includes its early return on interruption.
    */
   public void run()
   {
      try
      {
         restoreWithRetry();
         postRestore();
      }
      catch (RestoreException e)
      {
         return;
      }
      catch (Throwable t)
      {
         String s = FileException.getTraceString(t);
         s = new StringBuffer("[Restorer.run] Path=").append(path).append(" Throwable= ").append(s).toString();
         context.statusListener.logError(s);
         lastError = t;
         return;
      }
   }
   
   /**
    * Downloads the file. I/O errors are retried until the retry deadline has passed,
    * and another encrypting key is asked for when the current one does not fit.
    */
   public final void restoreWithRetry() throws Exception
   {
      // Each call starts a fresh retry window; the actual deadline is only set on the first I/O
      // failure.
      retryDeadline = -1L;
      // retry loop
      retry: do
      {
         try
         {
            // Checked at the top of every pass, so a stop request ends the loop before another
            // download is opened; the RestoreException is caught below and the method returns
            // normally.
            if (context.isStopRequested())
            {
               throw new RestoreException(context.resource.getMessage("USER_INTERRUPTED"));
            }
            long checkSum = 0L;
            Date lastModTime = new Date(Long.parseLong(restoreFile.getLastModified()));
            long fileSize = restoreFile.getFileSize();
            context.statusListener.updateProgress(jobName, source.getSourceName(), -1);

            if (encryptKey == null)
            {
               // With no key yet, nextAfter(null) supplies the first stored key, which may be
               // null.
               encryptKey = context.progressInfo.nextAfter(null);
            }

            ChecksumInputStream in = null;
            try
            {
               in = openDownloadStream(context.optionName, restoreFile, mergeDelta, encryptKey);
               // CRC is switched on for the raw server stream only after openDownloadStream has
               // read the two status bytes, and before the CryptoConfig wrapper is built over it.
               in.enableCrc();
               CryptoConfig cc = new CryptoConfig();
               cc.applyFlags(restoreFile.getCrypto());
               if (encryptKey != null)
               {
                  cc.setKey(encryptKey);
               }
               final InputStream cin = cc.wrapInputStream(in, 65536);
               try
               {
                  // writeStream reads the wrapped stream cin but takes its byte counts for
                  // progress from the raw stream in.
                  writeStream(cin, source.getSourceName(), jobName, in, fileSize);
                  // read the rest of the stream so that the checksum covers all of it
                  byte[] buffer = new byte[64];
                  while (in.read(buffer) != -1);
                  // Once the raw stream is drained, its CRC is kept in actualCheckSum for
                  // postRestore to compare.
                  checkSum = in.getCrcValue();
                  actualCheckSum = checkSum;
               }
               finally
               {
                  cin.close();
               }
            }
            finally
            {
               if (in != null)
               {
                  in.close();
               }
            }
            // A completed download leaves the loop; every other path returns, throws, or falls
            // through to another pass.
            break retry;
         }
         catch (RestoreException e)
         {
            // A stop request, from this pass or from writeStream, ends the download without error;
            // run then calls postRestore, which raises the interruption again.
            return;
         }
         catch (Exception x)
         {
            // Format and key failures are recognised either by exception type or by text in the
            // message; they move on to the next stored key instead of using the I/O retry window.
            if ((x instanceof UtilException.NotInGZIPFormatException)
                  || ((x instanceof IOException) && (((x.getMessage() != null) && ((x.getMessage().indexOf("NotInGZipFormat") != -1) || (x.getMessage().toLowerCase().indexOf("Not in GZIP format".toLowerCase()) != -1) || (x.getMessage().indexOf("IncorrectKey") != -1))))))
            {
               // When another stored key exists, the loop simply retries with it; the user is
               // asked only when the stored keys run out.
               encryptKey = context.progressInfo.nextAfter(encryptKey);
               if (encryptKey == null)
               {
                  if (skipAllKeys)
                  {
                     throw new RestoreFailedException("");
                  }
                  String message = "";
                  // A NeedMoreKeyException carries the backup-job message built in
                  // openDownloadStream, and that message is shown in the prompt.
                  if (x instanceof UtilException.NeedMoreKeyException)
                  {
                     message = x.getMessage();
                  }
                  String pathName = source.getSourceName();
                  String promptKeyType = lastKeyType;

                  if (skipAllKeys)
                  {
                     promptKeyType = "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE";
                  }
                  // no dialog to ask for the key
                  else if (context.ENCRYPT_DIALOG == null)
                  {
                     // With no dialog available, the case is handled like a skip and the file
                     // fails.
                     context.statusListener.logInfo("No Input Dialog Show");
                     promptKeyType = "EncryptingKeyRequestDialogController.SKIP_TYPE";
                  }
                  // show the encrypt dialog
                  else
                  {
                     // handleEncryptKey shows the prompt; the chosen option and the key are then
                     // read back from the context.
                     context.handleEncryptKey(pathName, message, promptKeyType);
                     FileOption result = context.getEncryptingKeyRequestOption();
                     if (result == FileOption.OK)
                     {
                        // On OK, promptKeyType holds the key the user typed, not one of the type
                        // constants.
                        promptKeyType = context.getEncryptingKey();
                     }
                     else if (result == FileOption.SKIP)
                     {
                        promptKeyType = "EncryptingKeyRequestDialogController.SKIP_TYPE";
                     }
                     else if (result == FileOption.SKIP_ALL)
                     {
                        promptKeyType = "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE";
                     }
                     else
                     {
                        promptKeyType = "EncryptingKeyRequestDialogController.CANCEL_TYPE";
                     }
                  }

                  // Skip fails only this file. Cancel throws a format exception, which leaves
                  // restoreWithRetry because it is raised inside the catch block. Skip-all also
                  // sets skipAllKeys for later passes.
                  if ("EncryptingKeyRequestDialogController.SKIP_TYPE".equals(promptKeyType))
                  {
                     throw new RestoreFailedException("");
                  }
                  else if ("EncryptingKeyRequestDialogController.CANCEL_TYPE".equals(promptKeyType))
                  {
                     throw new UtilException.NotInGZIPFormatException(context.incorrectKeyMessage);
                  }
                  else if ("EncryptingKeyRequestDialogController.SKIP_ALL_TYPE".equals(promptKeyType))
                  {
                     skipAllKeys = true;
                     throw new RestoreFailedException("");
                  }

                  // store userInputKey
                  if (!context.progressInfo.containsEntry(promptKeyType))
                  {
                     // A new key is stored and used on the next pass. A key that is already stored
                     // is not assigned here, so encryptKey stays null and the next pass starts
                     // again from the first stored key.
                     context.progressInfo.addEntry(promptKeyType);
                     encryptKey = promptKeyType;
                  }
                  lastKeyType = promptKeyType;
               }
            }
            else if (x instanceof WriteFailedException)
            {
               // Local write failures are rethrown at once instead of being retried like download
               // failures.
               throw x;
            }
            else if (x instanceof IOException)
            {
               // handled retry/resume from previous failure
               if (retryDeadline == -1L)
               {
                  // A first failure at time T allows retries until T plus 600000 ms, or T plus
                  // 60000 ms when the debug property is on.
                  retryDeadline = System.currentTimeMillis()
                        + (debugEnabled4 ? 60 * 1000L : 10 * 60 * 1000L);
               }
               // createHttpClient only compares the clock with retryDeadline; once the deadline
               // has passed, or on a stop request, the IOException leaves the method.
               if (!context.isStopRequested() && createHttpClient())
               {
                  String pendingMessage = context.resource.getMessage(x.getMessage());
                  context.statusListener.logInfo(x.getMessage());
                  context.statusListener.updateProgress(pendingMessage, "", -1);

                  //pause for a time period before retry
                  String blockMessage = context.resource.getMessage("BS_RETRY_BLOCK", new Long(retryDelay / 1000L));
                  context.statusListener.updateProgress(blockMessage, "", -1);

                  // Waits on retryPause for retryDelay milliseconds before the next pass.
                  retryPause.await(retryDelay);

                  // Doubling from 5 seconds gives 10, then 20, then 40, which is capped to 30;
                  // once the delay is 30 seconds, this test skips any further change.
                  if (retryDelay != 30 * 1000L)
                  {
                     retryDelay = retryDelay << 1;
                     if (retryDelay > 30 * 1000L)
                     {
                        retryDelay = 30 * 1000L;
                     }
                  }
               }
               else
               {
                  throw x;
               }
            }
            else
            {
               // Any other exception, such as a runtime error or a server error reply, ends the
               // download.
               throw x;
            }
         }
      } while (true);
   }

    /**
     * Copies the decoded stream in, in 64 KB chunks, into the stream from createOutputStream, and
     * reports progress from the raw byte count of cis against fileSize; path labels the progress
     * updates.
     */
    private void writeStream(InputStream in, String path, String jobName, ChecksumInputStream cis, long fileSize) throws UtilException, RestoreException, IOException
    {
       try
       {
          // A stop request at this point fails fast, before any output is opened.
          if (context.isStopRequested())
          {
              throw new RestoreException(context.resource.getMessage("USER_INTERRUPTED"));
          }
          
          boolean firstRead = true;
          byte buffer[] = new byte[65536];
          CRC32 crc32 = new CRC32();
          crc32.update(path.getBytes());

          context.statusListener.updateProgress(jobName, path, -1);
          long bytes = 0;

          // Opened before the loop and closed in the finally below on every exit; a failure to
          // close becomes a WriteFailedException.
          OutputStream out = createOutputStream();
          try
          {
             for(;;)
             {
                if (context.isStopRequested())
                {
                   // On a stop request, tar sources are told to stop first. If the request has
                   // cleared by the time of the recheck, a plain IOException is thrown, so
                   // restoreWithRetry treats it as a retryable failure.
                   if (source instanceof TarRestoreFile)
                       ((TarRestoreFile)source).restoreByType();
                   if (source instanceof TarRestoreFileSet)
                       ((TarRestoreFileSet) source).stopExtraction();
                   if (context.isStopRequested()) {
                        throw new RestoreException(context.resource.getMessage("USER_INTERRUPTED"));
                   } else {
                       throw new IOException((String) null);
                   }
                }

                try
                {
                   int len = in.read(buffer, 0, buffer.length);
                   // Set only after the read returns, so a ZipException thrown by the very first
                   // read still sees firstRead as true.
                   firstRead = false;
                   
                   if (len == -1)
                   {
                       // Reaching the end of the stream calls markFailed before leaving the loop.
                       markFailed();
                       break;
                   }
                   
                   long nBytes = cis.getBytesRead();
                   // The first argument is the number of raw bytes read since the previous chunk;
                   // the second is the decoded length of this chunk.
                   context.recordProgress(nBytes - bytes, len);
                   bytes = nBytes;
                   try
                   {
                       out.write(buffer, 0, len);
                   }
                   catch (IOException e)
                   {                
                       // Output errors are wrapped so that the retry loop rethrows them instead of
                       // retrying.
                       throw new WriteFailedException(e.getMessage());
                   }
                   // The percentage uses raw bytes against fileSize: 3000000 of 12000000 gives 25.
                   long percentage = (bytes * 100L) / fileSize;
                   context.statusListener.updateProgress(jobName, path, (int)percentage);
                }
                catch (Exception e)
                {
                   // Any failure inside a chunk deletes the partial temp file before rethrowing,
                   // so a retry writes a new file.
                   if (tempFile != null && tempFile.exists())
                   {
                       tempFile.delete();
                   }

                   // A ZipException on the first read means the data could not be decoded at all,
                   // so it becomes a format exception and leads to the key handling.
                   if (firstRead && e instanceof ZipException)
                   {
                       throw new UtilException.NotInGZIPFormatException(e.getMessage());
                   }
                   if (DebugLog.debugEnabled)
                   {
                       DebugLog.debugFiltered("Restorer", "saveFile RestoreOutputStream", e.getMessage());
                   }
                   throw e;
                }
             }
          }// end try writing to the output stream 
          finally
          {             
              try
              {
                  out.close();
              }
              catch (IOException e)
              {
                  throw new WriteFailedException(e.getMessage());
              }             
          }
       }
       catch(IOException e)
       {
          // I/O failures, including WriteFailedException, delete the temp file; an exception whose
          // message is exactly "NotInGZipFormat" is turned into the typed format exception.
          if (tempFile != null && tempFile.exists())
          {
              tempFile.delete();
          }
          if ("NotInGZipFormat".equals(e.getMessage()))
          {
              
              throw new UtilException.NotInGZIPFormatException();
          }
          else
          {
              throw e;
          }
       }
    }


    /***
     * Requests a file from the server
     * @param backupSet
     * @param restoreFile
     * @param mergeDelta
     * @param encryptKey
     * @return  the input stream that can be read from
     * @throws Exception
     */
    protected ChecksumInputStream openDownloadStream(String backupSet, RestoreFile restoreFile, boolean mergeDelta, String encryptKey) throws Exception
    {
        String user = projectInfo.getProfile().getLoginName();
        String password = projectInfo.getProfile().getPassword();

        HashMap params = new HashMap();
        params.put("LOGIN", user);
        params.put("RJOB", backupSet);
        params.put("PWD", password);
        params.put("BSET", context.backupSetInfo.getId());
        params.put("BJOB", restoreFile.getInBackupJob());
        params.put("PATH", restoreFile.getCanonicalPath());
        params.put("TYPE", restoreFile.getType());
        params.put("DJOB", restoreFile.getBackupJob());
        // For merge-delta restores, every stored key is sent as ENCRYPT_KEY0, ENCRYPT_KEY1 and so
        // on, and the current key is also sent as ENCRYPT_KEY.
        if (mergeDelta)
        {
            params.put("MERGE_DELTA", "Y");
            ArrayList pathEntries = context.progressInfo.getEntries();
            for (int i = 0; i < pathEntries.size(); i++)
            {
                PathEntry pathEntry = (PathEntry)pathEntries.get(i);
                params.put(new StringBuffer("ENCRYPT_KEY").append(i).toString(), pathEntry.name());
            }
            if (encryptKey != null)
            {
                params.put("ENCRYPT_KEY", encryptKey);
            }
        }

        DebugLog.debug("Restorer", user);
        
        // Sends the request. The reply starts with a two character status: "00" is followed
        // by the file data, "01" by an XML error description.
        String urlString = new StringBuffer().append(serverUrl).append("restoreFile.do?u=").append(BackupSetActions.urlEncode(user)).toString();
        RetryingRequestSender rrs = new RetryingRequestSender(this, urlString, params);
        DebugLog.debug("Restorer", urlString);

        InputStream rawIn = rrs.sendWithRetry(context);
        ChecksumInputStream in = new ChecksumInputStream(rawIn);

                //Parse the head
                byte[] statusBytes = new byte[2];
                in.read(statusBytes, 0, 2);
                String status = new String(statusBytes, "UTF8");
                
                //Success:
                if ("00".equals(status))
                {
                    // On success the stream is returned positioned just after the two status
                    // bytes.
                    return in;
                }
                //Error: need more encrypt key
                else if ("01".equals(status))
                {
                    // The error body is parsed as XML; its first child must be a Reply element,
                    // and the first child of that element describes the exception.
                    ConfigNode root = XmlParser.parse(in);
                    ConfigNode replyNode = (ConfigNode) root.getChildren().nextElement();
                    XmlParser.checkName(replyNode, "Reply");
                    ConfigNode exceptionNode = (ConfigNode) replyNode.getChildren().nextElement();
                    in.close();
                    
                    String type = exceptionNode.getProperty(SettingKeys.keyType);
                    if ((type != null) && (type.equals("NotInGZipFormat")))
                    {
                        String jobName = exceptionNode.getProperty(SettingKeys.keyJob);
                        boolean isWrongKey = SettingKeys.keyTrue.equals(exceptionNode.getProperty(SettingKeys.keyWrongKey));
                        // A reply flagged as a wrong key removes the current key from the stored
                        // keys.
                        if (isWrongKey)
                        {
                            context.progressInfo.removeEntry(encryptKey);
                        }
                        // With a job name, the error becomes a NeedMoreKeyException naming that
                        // job; without one, it becomes a plain format exception; both lead to the
                        // key handling in restoreWithRetry.
                        if (jobName != null)
                        {   
                            String message = context.resource.getMessage("BS_BACKUPJOB", jobName);
                            throw new UtilException.NeedMoreKeyException(message);
                        }
                        else
                        {
                            throw new UtilException.NotInGZIPFormatException("");
                        }
                    }
                    else
                    {
                        // Other server errors become a plain Exception, which restoreWithRetry
                        // does not retry.
                        String errorMsg = exceptionNode.getValue();
                        throw new Exception((errorMsg == null ? ("[Restorer.getDownloadInputStream] Unable to obtain DownloadInputStream from OBS. sStatus=" + status) : errorMsg));
                    }
                }
                //Error: ("02") or unknow error
                else
                {
                    // Any other status becomes an IOException and so falls under the timed retry.
                    in.close();
                    throw new IOException(new StringBuffer("[Restorer.getDownloadInputStream] Unable to obtain DownloadInputStream from OBS. sStatus=").append(status).toString());
                }
    }

    /**
     * Does anything required after restore
     *
     * @throws RestoreException
     */
    protected void postRestore() throws RestoreException
    {
	// A stop request fails here, before any file is touched.
	if (context.isStopRequested())
	{
	    throw new RestoreException(context.resource.getMessage("USER_INTERRUPTED"));
	}
	try
	{
	    // A stored checksum of 0 skips the check; otherwise a mismatch with the CRC gathered
	    // during the download deletes the temp file and fails the restore.
	    if (restoreFile.getCheckSum() != 0L)
	    {
		if (restoreFile.getCheckSum() != actualCheckSum)
		{
		    FileUtil.delete(tempFile);
		    throw new IOException(context.resource.getMessage("RESTORE_FILE_SIZE_INCORRECT", path));
		}
	    }
	    
            // Placing the file needs both files set; when either is null, the work ends after the
            // checksum check.
            if (tempFile != null && targetFile != null)
            {
                // For system state backup files, the target file and its parent folder are deleted
                // instead of being replaced.
                if (SystemStateBackupHandler.isSystemStateBackupFile(context.backupSetInfo.getType(), targetFile))
                {
                    targetFile.delete();
                    targetFile.getParentFile().delete();
                }
                else
                {
                    // Fork files are cut to the file set's actual size. This goes through the Mac
                    // disk helper when forks are supported; otherwise a temp file longer than that
                    // size is truncated.
                    if ("MAC_FORK_FILE".equals(fileSet.getExtType()))
                    {
                        long size = fileSet.getActualSize();
                        MacDiskUtil macUtil = ProjectInfo.getMacUtil();
                        if (macUtil != null && MacDiskUtil.forkSupported)
                        {
                            if (DebugLog.debugEnabled)
                            {
                                DebugLog.debug("RestoreFileBackupSet set Fork", tempFile.getAbsolutePath() + " " + size);
                            }
                            macUtil.setFork(tempFile.getAbsolutePath(), size);
                        }
                        else if (tempFile.length() > size)
                        {
                            RandomAccessFile out = new RandomAccessFile(tempFile, "rw");
                            out.setLength(size);
                            out.close();
                        }
                    }
                    
		    // When keepTimestamp is false, the file set's last-modified time is copied onto the
		    // temp file.
		    if (!keepTimestamp)
		    {
			Date lastModTime = fileSet.getLastModified();
			FileUtil.setLastModified(tempFile, lastModTime.getTime());
	    	    }


                    // Runs before the rename because restoreSqlDatabase replaces tempFile with the
                    // rebuilt file.
                    if ("Microsoft SQL Server".equals(context.backupSetInfo.getType()) && !context.getRestoreLocation().isRaw())
                    {
                        restoreSqlDatabase();
                    }
		    
		    // When no queued merge task takes the file over, any existing target is deleted first
		    // and the temp file is then moved into place; a failed move deletes the temp file and
		    // fails.
		    if (needsRename())
		    {
			if (FileUtil.exists(targetFile))
			{
			    FileUtil.delete(targetFile);
			}
			// Renames the temporary file to the real file
			if (!FileUtil.moveFile(tempFile, targetFile))
			{
			    FileUtil.delete(tempFile);
			    throw new IOException(context.resource.getMessage(context.errorKey, path,
				    context.resource.getMessage("UNABLE_TO_RENAME_FILE") + " from \"" + tempFile.getAbsolutePath()
				    + "\" to " + "\"" + targetFile.getAbsolutePath()));
			}
		    }
		    else
		    {
			// Without a rename here, the temp file itself is reported as the restored file.
			targetFile = tempFile;
		    }
	            
		    context.statusListener.onFileRestored(targetFile.getAbsolutePath());
		    context.statusListener.updateCounters(new Long(-1), new Long(-1), new Long(-1));
		}
	    }
	}// end of try
	catch (Throwable t)
	{
	    // Failures in this step are logged and shown as status but not rethrown, so run ends
	    // normally.
	    if (lastError != null)
	    {
		lastError = t;
	    }
	    t.printStackTrace();
	    String s = new StringBuffer("[Restorer.postRestoreTask.run] Path=").append(path).append(" Throwable= ").append(
		    t.getMessage()).toString();
	    context.statusListener.logError(s);
	    context.statusListener.updateProgress(context.resource.getMessage("FAIL_TO_DELETE_FOR_SYNC"), t.getMessage(), -1);
	}
    }

    /**
     * If there is queued merge delta task, add a renamer to that task instead of doing the renaming here. By doing
     * so, file does not necessarily has to be renamed until the merge delta task has finished with it.
     * @return true if the temporary file still has to be renamed here, else false.
     */
    private boolean needsRename()
    {
	// A temp file that is already the target needs no rename. Otherwise the first queued
	// merge-delta task whose target is this temp file is given the real target through
	// setOriginalFile, and the rename is left to it.
	if (targetFile.equals(tempFile))
	{
	    return false;
	}
	
	List taskQueue = context.taskQueue.getTasks();
	Iterator iterator = taskQueue.iterator();
	while (iterator.hasNext())
	{
	    JobDescriptor job = (JobDescriptor) iterator.next();
	    if (job instanceof MergeDeltaTask)
	    {
		MergeDeltaTask mergeTask = (MergeDeltaTask) job;
		if (tempFile.equals(mergeTask.getTargetFile()))
		{
		    mergeTask.setOriginalFile(targetFile);
		    return false;
		}
	    }
	}
	return true;
    }
    
    /**
     * Acts only on targets ending in the database file extension. It takes the first .mdf file,
     * matched without regard to case, listed in the same backup folder. That file is copied from
     * the local folder, or restored there when absent, into targetFile plus ".tmp".
     * SQLServerVSSBackup then combines it with the downloaded temp file.
     */
    private void restoreSqlDatabase() throws VSSDatabaseExpt, IOException
    {
        String targetPath = targetFile.getAbsolutePath();
        if (targetPath.endsWith(MSSQLBackupManager.DATABASE_FILE_EXT))
        {
            File tempEncodedFile = new File(targetFile + ".tmp");
            
            try
            {
                String decodedPath;
                decodedPath = FileUtil.getParentPath(targetPath);
                File mdfFile = null;
                
                CloudRestoreListUtil crlUtil = context.restoreSet.getCloudRestoreListUtil();
                Collection files = crlUtil.listFiles(context.restoreSet, restoreFile.getParent(), "", "", "");
                for (Iterator iter = files.iterator(); iter.hasNext();)
                {
                    RestoreFile rFile = (RestoreFile) iter.next();
                    if (rFile.getFullPath().toUpperCase().endsWith(".mdf".toUpperCase()))
                    {
                        mdfFile = new File(decodedPath, rFile.getName());
                        if (FileUtil.exists(mdfFile))
                        {
                            FileUtil.copy(mdfFile, tempEncodedFile);
                        }
                        else
                        {
                            DownloadFileSet fileset = new DownloadFileSet();
                            fileset.set(rFile);
                            fileset.addFile(rFile);
                            CloudFileSet cloudFileSet = new CloudFileSet(context, fileset, mdfFile, "", null, null);
                            cloudFileSet.restore();
                            FileUtil.moveFile(mdfFile, tempEncodedFile);
                        }
                        break;
                    }
                }
  
                SQLServerVSSBackup handler = new SQLServerVSSBackup(context.restoreSet, context.getLocalLocation(), context.restoreSet.getWorkingDir(), "", new VSSDatabaseEvent());
                handler.copyToRestoreFile(decodedPath, tempFile.getAbsolutePath(), tempEncodedFile);
            }
            finally
            {
                // The downloaded temp file is deleted even when the rebuild fails; on success,
                // tempFile then points at the .tmp file, which postRestore renames.
                FileUtil.delete(tempFile);
            }
            tempFile = tempEncodedFile;
            
        }
    }

    /**
     * @return Returns the path.
     */
    public final String getKey2()
    {
	return path;
    }

    /**
     * @return The source name of the file set this restorer restores.
     */
    public final String getSourceName()
    {
	return source.getSourceName();
    }
    
    /**
     * Create output stream of the restoring file.
     * @return Returns the output stream.
     * @throws UtilException
     * @throws IOException
     */
    public OutputStream createOutputStream() throws UtilException, IOException
    {
       // offset is the original file size, passed on to RestoreOutputStream. The EFS case is
       // tested first and also writes to tempFile; otherwise a null tempFile writes into the
       // source's own stream. Any failure is rethrown as a UtilException carrying only the
       // message.
       long offset = restoreFile.getOriginalFileSize();
       try
       {
          OutputStream out = null;
          if (BackupFileLocal.isEFSFile(restoreFile.getFileSystemObjectType()))
          {
              out = EfsOutputStream.open(tempFile.getAbsolutePath());
          }
          else if (tempFile == null)
          {
              out = this.source.openOutputStream();
          }
          else
          {
              out = RestoreOutputStream.open(tempFile.getPath(), 167772160, false, 64 * 1024, offset);
          }
          return out;
       }
       catch (Exception e)
       {
          throw new UtilException(e.getMessage());
       }
    }
    
    /**
     * Makes no client: it returns true while the clock is at or before retryDeadline, and
     * restoreWithRetry uses that as its retry test.
     */
    protected boolean createHttpClient()
    {
       // in the Restorer, we assume that the retry will be successful if we are still below the
       // retryDeadline
        if (System.currentTimeMillis() <= retryDeadline)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Called from writeStream at the end of the stream; it records the file as processed only when
     * a target file is set.
     */
    protected void markFailed()
    {
       if (targetFile != null)
        {
            context.addProcessed(true, true, 0, 0);
        }
    }
    
    public String getStubURI()
    {
        return null;
    }
    
    protected void init()
    {
    }
        
}
