/*
 * Schedules and sends a monthly usage report. The report holds counts of recently active backup
 * sets by type and of their destinations by type, and it is posted as XML to a web endpoint on
 * port 443. The next due time lives in nextStart and is stored in a small file so it survives
 * restarts. readLogFile reloads it only when the file's modification time has changed, and
 * setNextStart writes it back. getNextStart gives the wait until the due time, and
 * runStatisticsUpdate sends only when that wait is 0, then moves the due time a month ahead on
 * success or a day ahead on failure.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.ComputerInfo;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.PooledDestination;
import com.ixdaria.obx.cxp.cloud.ProxySettings;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * The router to do survey statistics collection. It collects the usage information
 * of the following source
 * <BR>1. The number of backup set by different backup type
 * <BR>2. The number of destination by the destination type
 */
public final class SurveyJob{
    /**
     * -1 means no time is scheduled yet; otherwise it holds an epoch-millisecond due time.
     */
    private long nextStart = -1; 

    private ReportScheduler logger;
    private ReportManager repository = null;
    /**
     * Passed to LicenseManager2.getWebUrl to choose the upload URL.
     */
    private boolean secure = false;
        
    private File logFile = null; // The file to store the scheduled upload Calendar
    /**
     * Stays -1 for a file that already exists, which forces readLogFile to load the stored value
     * on first use.
     */
    private long lastModified = -1; // The last modified date of logFile
    
    /**
     * Uses RoutineJob under the system folder of logFolder and creates the folder and an empty
     * StatisticsUpdate.log if they are missing. For a new file, lastModified takes the file's
     * time, so the first readLogFile skips it and nextStart stays -1. Failures are swallowed and
     * logged only when survey debugging is on.
     */
    public SurveyJob(ReportScheduler logger, File logFolder, ReportManager repository, boolean secure)
    {
        this.logger = logger;
        this.repository = repository;
        this.secure = secure;
        
        File tmpLogFolder = new File(BackupSetActions.resolveChildFile(logFolder, "system"), "RoutineJob");
        logFile = new File(tmpLogFolder, "StatisticsUpdate.log");
        
        try
        {
            if(!FileUtil.exists(tmpLogFolder))
            {
                FileUtil.makeDirectory(tmpLogFolder);
            }            

            if (!logFile.exists())
            {
                logFile.createNewFile();
                lastModified = logFile.lastModified();
            }
        } 
        catch (Throwable t)
        {
            if(DebugFlags.surveyDebug)
            {
                logger.logInfo("SurveyJob", "Survey", "Failed to initialize the logFile \"" + logFile.getPath() + "\", error = " + BackupTask.describeThrowable(t));
            }
        }
        
        //Remove the unused cinfo.bdb
        File obsoleteLogFile = new File(tmpLogFolder, "cinfo.bdb");
        
        try
        {
            if(obsoleteLogFile.exists())
            {
                obsoleteLogFile.delete();
            }      
        } 
        catch (Throwable t)
        {
            if(DebugFlags.surveyDebug)
            {
                logger.logInfo("SurveyJob", "Survey", "Failed to delete the obsoleteLogFile \"" + obsoleteLogFile.getPath() + "\", error = " + BackupTask.describeThrowable(t));
            }
        }
        
    }

    /**
     * @return The duration between the next survey job and now. 
     * If it is not the time to do the survey job, it will return 0
     */
    public final long getNextStart()
    {
    	if(DebugFlags.surveyDebug)
        {
            logger.logInfo("SurveyJob.getNextStart", "Survey", "Start to get next start time.");
        }
        try
        {
            // Reloads nextStart first, so a value written to the file since the last read is the
            // one used.
            readLogFile();
            Calendar today = LogUtil.getCalendar();
            long nowDate = today.getTimeInMillis();

            // No next start yet: pick a random time in this or next month for the first survey job
            if(nextStart == -1 )
            {
            	Calendar cal = LogUtil.getCalendar();
            	long firstStart =cal.getTimeInMillis();
            	Random random = new Random();
            	// Day 1..28 exists in every month; hour ranges 0..23 and minute and second 0..59,
            	// while milliseconds stay as in the current time.
            	int day = random.nextInt(28) + 1;
            	int hour = random.nextInt(24);
            	int minute = random.nextInt(60);
            	int second = random.nextInt(60);
            	cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), day, hour, minute, second);
            	// If the picked time has already passed this month, for example day 5 when today
            	// is the 20th, the first run moves to the same day next month.
            	if(firstStart > cal.getTimeInMillis())
            			cal.add(Calendar.MONTH, 1);
            	
            	long nextStart = cal.getTimeInMillis();

                // Stored so later calls, and later processes reading the file, reuse this time
                // instead of picking a new random one.
                setNextStart(nextStart);
                
                return nextStart - nowDate;        		
            }
        
            today.add(Calendar.MONTH, 1); // Next month
            long nextDate = today.getTimeInMillis();

            // Returns the remaining milliseconds only when nextStart lies strictly between now and
            // one month from now. A due time that has passed, or one at least a month ahead,
            // yields 0, which runStatisticsUpdate treats as due.
            if ((nextStart > nowDate) && (nextStart < nextDate))
            {
                return nextStart - nowDate;
            }
            
            return 0;
        }
        finally
        {
            if(DebugFlags.surveyDebug)
            {
                logger.logInfo("SurveyJob.getNextStart", "Survey", "Finished to get next start time.");
            }
        }
    }

    /**
     * Sends the statistics report when the survey job is due.
     */
    public final void runStatisticsUpdate(String user, String pwd, ProxySettings proxySettings, ArrayList<? extends BackupSet> newBsets)
    {
        // Any non-zero wait means the job is not due, so nothing is sent and nextStart is left
        // unchanged.
        if(getNextStart() != 0)
        {
            if(DebugFlags.surveyDebug)
            {
                logger.logInfo("SurveyJob.doUpload", "Survey", "Status changed. Skip to do statistics update.");
            }
            return;
        }
        
        if(DebugFlags.surveyDebug)
        {
            logger.logInfo("SurveyJob.doUpload", "Survey", "Start to do statistics update.");
        }
        
        // Taken before the upload, this time is both the reported month and the base for the next
        // due time.
        Calendar cal = LogUtil.getCalendar();
        String currMonth = BackupDateUtil.formatYearMonth(cal.getTimeInMillis());        	
        
        try
        {        	
            ComputerInfo compInfo = ComputerInfo.getInstance();
            LicenseUsage newUsage = buildReport(newBsets, repository);
            LicenseRecord newRecord = new LicenseRecord (compInfo, newUsage, currMonth);            
            
            //Construct the license source
            LicenseSource licenseSrc = new LicenseSource("request", "report", "compInfo", user, pwd, newRecord);  
            LicenseXmlWriter licenseWriter = new LicenseXmlWriter(licenseSrc);
            

            // index runs 0 to 10, so there are at most 11 attempts, with a wait after every failed
            // one, the last included.
            int index = 0;
            boolean uploadSuccess = false;
            
            while(index <= 10)
            { 
                
                if(DebugFlags.surveyDebug && (index > 0))
                {
                    logger.logInfo(
                            "SurveyJob.retryUpload", 
                            "Survey",
                            new StringBuffer().append("Retry ")
                                              .append(index)
                                              .append(" / 10")
                                              .append(" times to upload system survey ").toString());
                }
                
                // Only IOExceptions count as failed attempts; any other exception ends the loop in
                // the catch below. nextStart then stays unchanged, and the next check finds the
                // job still due.
                uploadSuccess = uploadReport(licenseWriter, proxySettings);
                
                if(uploadSuccess)
                {
                    break;
                }
                
                //Wait before the next try
                new SignalGate().await(5L);
                index++;
            }
                        
            // Example: a send that succeeds on the 10th sets the next due time to the 10th of next
            // month at the same clock time; eleven failed attempts set it to the 11th.
            if (uploadSuccess)
            {
                cal.add(Calendar.MONTH, 1);
            }
            else
            {
                cal.add(Calendar.DATE, 1);
            }
        	
            setNextStart(cal.getTimeInMillis());
                    
        }
        catch (Exception e)
        {
            if(DebugFlags.surveyDebug)
            {
                logger.logInfo("SurveyJob.doUpload", "Survey", "Failed to do statistics update, error = " + BackupTask.describeThrowable(e));
            }
        }
        finally 
        {
            if(DebugFlags.surveyDebug)
            {
                logger.logInfo("SurveyJob.doUpload", "Survey", "Finished to do statistics update.");
            }
        }
    }
    
    /**
     * Count the destinations in the list by their type, including the members of pooled destinations.
     */
    private void countDestinations(HashMap<String, Integer> destinations, BackupSet clientInfo, ArrayList<AbstractDestination> list, boolean checkLastBackupTime)
    {
        if(destinations == null || list == null || list.isEmpty())
        {
            return;
        }
        
        Iterator<AbstractDestination> it = list.iterator();
        while(it.hasNext())
        {
            AbstractDestination dest = it.next();
            
            // Only top-level destinations are filtered by recent backups; pool members are counted
            // with the check turned off.
            if(checkLastBackupTime && isInvalidDestination(clientInfo, dest, repository))
            {
                continue;
            }
            else
            {
                // A pool is counted under its own type and each member under the member's type,
                // recursively. A pool with two members of one type adds 1 to the pool's type and 2
                // to that type.
                if((dest != null) && dest instanceof PooledDestination)
                {
                    PooledDestination poolDest = (PooledDestination) dest;
                    countDestinations(destinations, clientInfo, poolDest.getDestinations(), false);
                }
            }
            
            String type = dest.getTypeName();
            // A type seen for the first time starts at 1; otherwise the stored count is replaced
            // with one more.
            Integer num = destinations.get(type);
            
            if(num != null)
            {
                num = new Integer(num.intValue() + 1);
            }
            else
            {
                num = new Integer(1);
            }
            
            destinations.put(type, num);
        }
    }
    
    /**
     * Build a new {@link LicenseUsage} by a set of backup sets.
     */
    private LicenseUsage buildReport(ArrayList<? extends BackupSet> bsets, ReportManager r)
    {
        HashMap<String, Integer> bsetMap = new HashMap<String, Integer>();
        HashMap<String, Integer> destMap = new HashMap<String, Integer>();
        
        Iterator<? extends BackupSet> bsetIter = bsets.iterator();
        
        while(bsetIter.hasNext())
        {
            BackupSet bset = bsetIter.next();
            
            // Sets with no backup in the last 30 days, or whose statistics cannot be read, are
            // left out of both maps, so their destinations are not counted either.
            if(isInvalidBackupSet(bset, r))
            {
                continue;
            }
            
            String type = bset.getType();
            Integer num = bsetMap.get(type);
            
            if(num == null)
            {
                num = new Integer(1);
            }
            else
            {
                num = new Integer(num.intValue() + 1);
            }
            
            bsetMap.put(type, num);
            countDestinations(destMap, bset, bset.getDestinationSettings().getDestinations(), true);
        }
        
        return new LicenseUsage(bsetMap, destMap);
    }
        
    /**
     * Returns true, meaning the set is left out, when the latest backup date cannot be read or is
     * not recent.
     */
    private boolean isInvalidBackupSet(BackupSet clientInfo, ReportManager r)
    {
        String latestBackupDate = null;
        
        try
        {
            latestBackupDate = r.getBackupStatistics("BACKUP_STATISTICS", clientInfo.getID());
        }
        catch (IOException e)
        {
            if (DebugFlags.surveyDebug)
            {
                logger.logError("SurveyJob.isInvalidBSet", "Survey", "Failed to retrieve the last backup job ID of backup set " + clientInfo.getName() + " (" + clientInfo.getID() + "), error = " + BackupTask.describeThrowable(e));
            }
            return true;
        }
        
        if(!isRecent(latestBackupDate))
        {
            if(DebugFlags.surveyDebug)
            {
                logger.logInfo("SurveyJob.isInvalidBSet", "Survey", "Skip backup set " + clientInfo.getName() + " (" + clientInfo.getID() + ")");
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Same rule as isInvalidBackupSet, applied to the backup statistics stored for this
     * destination of the set.
     */
    private boolean isInvalidDestination(BackupSet clientInfo, AbstractDestination dest, ReportManager r)
    {
        String latestBackupDate = null;
        
        try
        {
            latestBackupDate = r.getStatisticsReport("BACKUP_STATISTICS", clientInfo.getID(), dest.getId());
        }
        catch (IOException e)
        {
            if (DebugFlags.surveyDebug)
            {
                logger.logError("SurveyJob.isInvalidDestination", "Survey", "Failed to retrieve the last backup job ID of backup set " + clientInfo.getName() + " (" + clientInfo.getID() + ")" + ", destination " + dest.getName() + " (" + dest.getId() + "), error = " + BackupTask.describeThrowable(e));
            }
            return true;
        }
        
        if(!isRecent(latestBackupDate))
        {
            if(DebugFlags.surveyDebug)
            {
                logger.logInfo("SurveyJob.isInvalidDestination", "Survey", "Skip backup set " + clientInfo.getName() + " (" + clientInfo.getID() + ")" + ", destination " + dest.getName() + " (" + dest.getId() + ")");
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * An empty string means no backup was recorded and counts as not recent. Otherwise recent
     * means less than 30 days, 2,592,000,000 ms, before now; a date in the future gives a negative
     * difference and also counts as recent.
     */
    private static boolean isRecent(String backupDateStr)
    {
        if("".equals(backupDateStr))
        {
            return false;
        }
        
        Date backupDate = BackupDateUtil.parseDateTime(backupDateStr);
        long backupDateLong = backupDate.getTime();
        long nowLong = System.currentTimeMillis();
        long betManHourSeconds = nowLong - backupDateLong;
        
        // Within the last 30 days
        if(betManHourSeconds < 30L * 24 * 60 * 60 * 1000)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Perform the direct upload of the recent {@link LicenseRecord} xml.
     */
    private boolean uploadReport(LicenseXmlWriter licenseWriter, ProxySettings proxySettings)
    {
        // Writes the report XML through a UTF-8 writer into memory, posts it as the content form
        // field and reads one byte of the reply. Returns false only on IOException, and the reply
        // itself is not examined. Other exceptions propagate to runStatisticsUpdate.
        InputStream in = null;
        byte[] buffer = new byte[1];
        
        try
        {
            String xmlContent = null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            
            if(out != null)
            {
                Writer w = null;
                
                try
                {
                    w = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                    licenseWriter.writeXml(w);
                }
                finally
                {
                    if (w != null)
                    {
                        // Closing the writer flushes the buffered XML into out before out is
                        // turned into a string.
                        w.close();
                    }
                }
            }
            xmlContent = out.toString();
            
            Map<String, String> httpContentMap = new HashMap<String, String>();
            httpContentMap.put("content", xmlContent);
            
            in = PinnedHttpClient.openStream(proxySettings, LicenseManager2.getWebUrl(secure), "443", "/cls/api/ConfigCheck.do", httpContentMap);
            // Read from the response stream to make sure the request has been sent
            in.read(buffer);
            
            if(DebugFlags.surveyDebug)
            {
                logger.logInfo("SurveyJob.isUploadSuccess", "Survey", "Updated statistics successfully");
            }
        }
        catch (IOException e)
        {
            if (DebugFlags.surveyDebug)
            {
                logger.logInfo("SurveyJob.isUploadSuccess", "Survey", "Failed to do statistics update, error = " + BackupTask.describeThrowable(e));
            }
            
            return false;
        }
        finally 
        {
            // The stream is closed whether or not the upload worked, and a failure to close it
            // does not change the result.
            if(null != in)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    if (DebugFlags.surveyDebug)
                    {
                        logger.logError("SurveyJob.isUploadSuccess", "Survey", "Failed to close input stream");
                    }                    
                }
            }
        }
        
        return true;
    }
    
    /**
     * Memory is updated before the file, so the new value is used in this process even when every
     * write attempt fails.
     */
    private void setNextStart(long startDate)
    {
        nextStart = startDate;
        writeLogFile();
    }
    
    /**
     * Synchronized with writeLogFile. Reading is skipped when the file time equals lastModified. A
     * failed read is retried, with a SignalGate wait between tries, for up to about 60 seconds,
     * but only for an IOException that is not an EOFException; an empty file or any other error
     * ends at once and leaves nextStart unchanged.
     */
    private synchronized void readLogFile()
    {
        long l = System.currentTimeMillis() + 60 * 1000;
        
        do
        {
            try
            {
                if (logFile.lastModified() == lastModified)
                {
                    return;
                }
                
                LockFile f = new LockFile(logFile);
                try
                {
                    nextStart = f.readLong();
                }
                finally
                {
                    // The lock is released before the file is closed, and a failure to close is
                    // ignored so it cannot replace the read's outcome.
                    f.unlock();
                    
                    try
                    {
                        f.close();
                    }
                    catch (Throwable ignored) {}
                }
                
                // The time is stored only after a successful read, so a failed read is tried again
                // on the next call.
                lastModified = logFile.lastModified();
                break;
            } 
            catch (Throwable t)
            {
                if(DebugFlags.surveyDebug)
                {
                    logger.logInfo("SurveyJob.readLogFile", "Survey", "Failed to read from the logFile \"" + logFile.getPath() + "\", error = " + BackupTask.describeThrowable(t));
                }
                
                if (!(t instanceof IOException) || t instanceof EOFException)
                {
                    break;
                }
                
                new SignalGate().await(5000);
            }
        }
        while (System.currentTimeMillis() < l);
    }
    
    /**
     * Truncates the file and writes nextStart under the file lock, with the same retry rules as
     * readLogFile. Storing the new modification time afterwards keeps the next readLogFile from
     * reloading the value just written.
     */
    private synchronized void writeLogFile()
    {
        long l = System.currentTimeMillis() + 60 * 1000;
        
        do
        {
            try
            {
                LockFile f = new LockFile(logFile);
                
                try
                {
                    f.setLength(0);
                    f.writeLong(nextStart);
                }
                finally
                {
                    f.unlock();
                    
                    try
                    {
                        f.close();
                    }
                    catch (Throwable ignored) {}
                }
                
                lastModified = logFile.lastModified();
                break;
            } 
            catch (Throwable t)
            {
                if(DebugFlags.surveyDebug)
                {
                    logger.logInfo("SurveyJob.writeLogFile", "Survey", "Failed to write to the logFile \"" + logFile.getPath() + "\", error = " + BackupTask.describeThrowable(t));
                }
                
                if (!(t instanceof IOException) || t instanceof EOFException)
                {
                    break;
                }
                
                new SignalGate().await(5000);
            }
        }
        while (System.currentTimeMillis() < l);
    }
}
