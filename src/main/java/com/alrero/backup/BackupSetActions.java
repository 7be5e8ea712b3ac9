/*
 * Gathers the static helpers that a backup client's UI and command layers call around backup sets:
 * starting backup and restore jobs on background threads chosen by set type, reading and replacing
 * the backup sets held in the current user profile, naming new sets and filling their default
 * settings, and switching the UI language. Most helpers reach shared state through ProjectHolder's
 * current ProjectInfo and its UserProfile rather than through fields. New sets are built by
 * newBackupSet, which runs the per-area init methods and then initBackupSetDefaults;
 * createDefaultBackupSets works out the temp folder and shadow-copy support once and reuses them
 * for every enabled type. The remaining methods are standalone conversions: password-based key
 * derivation, URL encoding and decoding, fixed-width tar-style header fields, ";"-joined link
 * entries, "|"-joined parameter strings, input checks and window placement.
 */
package com.alrero.backup;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.backupsets.DefaultBackupSet;
import com.ixdaria.AlreRo.ui.backupsets.JBSetWindowsUserAuthenticationPanel;
import com.ixdaria.AlreRo.uicomponent.JRunningPanel;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BfsException;
import com.ixdaria.afc.bfs.Link;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.io.BandwidthThrottle;
import com.alrero.cb.CloudVmwareRestoreCmd;
import com.ixdaria.afc.shop.AbstractShopRespApi;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;
import com.ixdaria.ani.util.UtilException;
import com.ixdaria.obc.core.CustomInfo;
import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.profile.MessageItem;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.profile.SimpleUserProfile;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obx.cxp.cloud.AbstractApplicationSettings;
import com.ixdaria.obx.cxp.cloud.AbstractCDPSettings;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.AbstractSchedule;
import com.ixdaria.obx.cxp.cloud.AbstractSchedule.Time;
import com.ixdaria.obx.cxp.cloud.BandwidthControl;
import com.ixdaria.obx.cxp.cloud.BandwidthControlSettings;
import com.ixdaria.obx.cxp.cloud.CustomSchedule;
import com.ixdaria.obx.cxp.cloud.DailySchedule;
import com.ixdaria.obx.cxp.cloud.DatabaseCDPSettings;
import com.ixdaria.obx.cxp.cloud.DestinationSettings;
import com.ixdaria.obx.cxp.cloud.EncryptionSettings;
import com.ixdaria.obx.cxp.cloud.FileCDPSettings;
import com.ixdaria.obx.cxp.cloud.FileSettings;
import com.ixdaria.obx.cxp.cloud.FilterSettings;
import com.ixdaria.obx.cxp.cloud.InFileDeltaSettings;
import com.ixdaria.obx.cxp.cloud.LocalDestination;
import com.ixdaria.obx.cxp.cloud.LotusDominoSettings;
import com.ixdaria.obx.cxp.cloud.LotusNotesSettings;
import com.ixdaria.obx.cxp.cloud.MSExMailboxSettings;
import com.ixdaria.obx.cxp.cloud.MSExchangeSettings;
import com.ixdaria.obx.cxp.cloud.MSHypervSettings;
import com.ixdaria.obx.cxp.cloud.MSSQLSettings;
import com.ixdaria.obx.cxp.cloud.MSWindowsSystemSettings;
import com.ixdaria.obx.cxp.cloud.MSWindowsSystemStateSettings;
import com.ixdaria.obx.cxp.cloud.MonthlySchedule;
import com.ixdaria.obx.cxp.cloud.MySQLSettings;
import com.ixdaria.obx.cxp.cloud.OracleSettings;
import com.ixdaria.obx.cxp.cloud.ReminderSettings;
import com.ixdaria.obx.cxp.cloud.RetentionPolicySettings;
import com.ixdaria.obx.cxp.cloud.ScheduleSettings;
import com.ixdaria.obx.cxp.cloud.ShadowProtectSettings;
import com.ixdaria.obx.cxp.cloud.VMwareSettings;
import com.ixdaria.obx.cxp.cloud.WeeklySchedule;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.SneakyThrows;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.UIManager;

/**
 * Nearly every member is static; an instance carries only a License reference and an enabled flag,
 * both fixed at construction and exposed through getProfile4 and isEnabled.
 */
public class BackupSetActions
{
	/**
	 * Set only by the constructor; the shared instance below holds null here.
	 */
	private License profile;
	/**
	 * Set only by the constructor; the shared instance below holds true here.
	 */
	private boolean enabled;
	
	/**
	 * Convert the input password to a key, and optionally a vector as well.
	 */
	static CipherParams deriveKeyParameters(
			PbeKey pbeKey,
			CipherParams cParams,
			int scheme,
			int schemeDigest,	  
			String algorithm,
			int keySize,
			int ivSize) 
	{

		// Only a PbeParameters object supplies the salt and iteration count, so any other
		// parameter type goes to the else branch and throws IllegalArgumentException before a
		// generator is built.
		if (cParams instanceof PbeParameters) 
		{
			// scheme picks the generator family and schemeDigest the hash inside it, per the
			// mapping in the switch below.
			int pbeType = scheme;
			int digest = schemeDigest;

			PbeParameters params = (PbeParameters)cParams;

			PbeGenerator generator;

			// 0 = PKCS5 scheme 1, 1 = PKCS12, otherwise PKCS5 scheme 2
			switch (pbeType) 
			{
				// Scheme 1 accepts digest 0 (MD5) or 1 (SHA1) only; any other digest value throws
				// IllegalStateException.
				case 0:
					switch (digest) 
					{
						case 0:
							generator = new Pkcs5Scheme1Generator(new Md5Digest());
							break;
						case 1:
							generator = new Pkcs5Scheme1Generator(new Sha1Digest());
							break;
						default:
							throw new IllegalStateException("PKCS5 scheme 1 only supports only MD5 and SHA1.");
					}
					break;
				// PKCS12 takes no digest choice here, so schemeDigest is ignored on this path.
				case 1:
					generator = new Pkcs12Generator();
					break;
				// Every pbeType other than 0 and 1 lands here. Digests 0 to 3 map to MD5, SHA1,
				// Digest256 and Ripemd; e.g. pbeType 2 with digest 2 builds a
				// Pkcs5Scheme2Generator over Digest256, while digest 4 throws
				// IllegalStateException.
				default: 
					switch (digest) 
					{
						case 0:
							generator = new Pkcs5Scheme2Generator(new Md5Digest());
							break;
						case 1:
							generator = new Pkcs5Scheme2Generator(new Sha1Digest());
							break;
						case 2:
							generator = new Pkcs5Scheme2Generator(new Digest256());
							break;
						case 3:
							generator = new Pkcs5Scheme2Generator(new RipemdDigest());
							break;
						default:
							throw new IllegalStateException 
									  ("unknown digest scheme for PBE encryption.");
					}
			}

			// The generator is seeded with the encoded password bytes together with the salt and
			// iteration count carried by params.
			byte[] key = pbeKey.getEncoded();
			generator.init(key, params.getSalt(), params.getIterationCount());

			CipherParams param;
			// An ivSize of zero asks for key material only; any other value asks for key and IV,
			// which is why the DES branch below must handle a ParametersWithIv wrapper as well as
			// a bare KeyParam.
			if (ivSize != 0)
				param = generator.generateDerivedParameters(keySize, ivSize);
			else
				param = generator.generateDerivedParameters(keySize);

			// Any algorithm name with the prefix DES, DESede included, gets its key bytes set to
			// odd parity; the key is unwrapped from ParametersWithIv when an IV was requested,
			// otherwise param itself is cast to KeyParam.
			if (algorithm.startsWith("DES"))
			{
				if (param instanceof ParametersWithIv)
					DesParity.setOddParity(((KeyParam)((ParametersWithIv)param).getParameters()).getKey());
				else
					DesParity.setOddParity(((KeyParam)param).getKey());
			}

			// The array returned by getEncoded is filled with zeros once the parameters have been
			// derived, so that array no longer holds password bytes when the method returns.
			for (int i = 0; i != key.length; i++)
				key[i] = 0;

			return param;
		}
		else
			throw new IllegalArgumentException("Need a PBEParameter spec with a PBE key.");
	}	
	
	   /**
     * Prompt the user to select a backup type of a backup set.
     * @param  backupSet backup set
     * @return selected backup type
     */
    public static String selectBackupType(BackupSet backupSet)
        throws Exception
    {
        // The resource bundle is fetched before the prompt so both the prompt text and the
        // BD_INVALID error message can be localized.
        ObcRes res = ProjectInfo.getResource();
        NamePair[] backupTypes = backupSet.getBackupTypes();
        // With null or no backup types the method skips the prompt entirely and returns the empty
        // string.
        if(backupTypes != null &&
           backupTypes.length > 0 )
        {
            try
            {
            	int idx;
        		// A single type is returned at once without reading the console.
        		if(backupTypes.length == 1)
        		{
        			return backupTypes[0].getName();
        		}
        		else
        		{
            	// Reads the choice from standard input; the prompt on standard output shows the
            	// set name, the localized prompt and one numbered line per type.
            	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            	System.out.println(backupSet.getName());
                System.out.println(res.getMessage("UI_M_INF_SELECTTYPE"));        		
	            for(int i=0;i<backupTypes.length;i++)
	            {
	                // Options are numbered from 1, so entering 2 selects backupTypes[1].
	                System.out.println((i+1)+"."+backupTypes[i]);
	            }	            
	            System.out.print("  >> ");
	       			// A non-numeric entry, end of input (readLine returns null and parseInt
	       			// throws) or a number outside 1..length all throw inside the try and are
	       			// rethrown as one plain Exception carrying the BD_INVALID message.
	       			idx = Integer.parseInt(in.readLine());	
	       			return backupTypes[idx-1].getName();
    		  }
            }
            catch(Exception ex)
            {
            	   throw new Exception(res.getMessage("BD_INVALID"));
            }
        }
        return "";
    }	
		
	
	/**
	 * Stores the current UI language into the active profile before saving, so the saved profile
	 * records whatever language UIResources reports at call time.
	 */
	public static void saveSettings() throws IOException
	{
        ProjectInfo projectInfo = ProjectHolder.getProjectInfo();
        if (projectInfo != null)
        {
            UserProfile profile = projectInfo.getProfile();
            if (profile!=null)
            {                
            	 profile.setLanguage(getCurrentLanguage());
                profile.saveProfile(true);
            }
            else
            {
                // A missing profile or ProjectInfo is reported as a NullPointerException with a
                // tagged message, so the caller sees the failure instead of an unsaved profile.
                throw new NullPointerException("[UI][ActionHandler][saveSettings] ConfigurationFile = null");
            }
        }
        else
        {
            throw new NullPointerException("[UI][ActionHandler][saveSettings] ProjectInfo = null");
        }
	}
	
	/**
	 * Hands the help file name to cmd.exe /C, which opens it by its file association; the relative
	 * name resolves against the process working directory, and every Throwable, including a
	 * missing cmd.exe, is ignored.
	 */
	public static void openMsExchangeHowTo()
	{
		try
		{
			Runtime rt = Runtime.getRuntime();
            String[] cmdArray = new String[] {"cmd.exe", "/C", "howTo_backup64bitMSExMail.htm"};
            rt.exec(cmdArray);
		}
		catch(Throwable ex)
		{
			
		}
	}
	
    /**
     * Null or blank input does nothing; the URL is trimmed before both the browse attempt and the
     * fallback commands.
     */
    public static void openUrl(String url)
    {
        if (url != null && !"".equals((url = url.trim())))
        {
        	// Try Desktop.browse first, then fall back to a platform command
        	boolean b = false;
        	// Desktop.browse is used only when the desktop API reports BROWSE support; a malformed
        	// URL or a URI syntax error also lands in the catch and merely routes to the platform
        	// fallback.
        	try
            {
        		Desktop dt;
                if (Desktop.isDesktopSupported() &&
                	(dt=Desktop.getDesktop()) != null &&
                	dt.isSupported(Desktop.Action.BROWSE))
                {
                	dt.browse(new URL(url).toURI());
                	b = true;
                }
            }
            catch(Throwable t){b = false;}
            
        	// The fallback chooses a launcher by platform flag; when none of the three flags is
        	// set, nothing is launched and no error is reported.
        	if(!b)
            {
	            try
	            {
	                Runtime rt = Runtime.getRuntime();
	                
	                if(PlatformFlags.isWindows)
	                {
	                    // start is a built-in of cmd.exe, not a program, so it has to run through
	                    // cmd.exe /c rather than being executed directly.
	                    String[] cmdArray = new String[] {"cmd.exe", "/c", "start", url};
	                    rt.exec(cmdArray);
	                }
	                else if(PlatformFlags.isMac)
	                {
	                    String[] cmdArray = new String[] {"open", url};
	                    rt.exec(cmdArray);
	                }
	                else if(PlatformFlags.isLinux)
	                {
	                    String[] cmdArray = new String[] {"xdg-open", url};
	                    rt.exec(cmdArray);
	                }
	            }
	            catch(Throwable ex)
	            {
	            	ex.printStackTrace();
	            }
            }
        }
    }
    
    /**
     * Check user name and password against Window LAN user.
     * Restriction account may not be able able to backup/restore
     * @param domain
     * @param username
     * @param password
     */
    public static void authenticateLanUser(String domain, String username, String password)
    	throws Exception
    {
        // When AppResources supplies no registry helper, validation is skipped and the call
        // returns normally, which callers read as success.
        WindowsRegistryUtil winUtil = AppResources.getWindowsRegistryUtil();
        if(winUtil == null)
            return;
        
        try
        {
            // Only AccountRestrictionException is turned into the localized restriction message;
            // any other exception from validateUser reaches the caller unchanged.
            winUtil.validateUser(domain, username, password);
        }
        catch(UtilException.AccountRestrictionException ex)
        {
            throw new Exception(UIResources.resources.getMessage("ERROR_ACCOUNT_RESTRICTION_MSG"));
        }
    }    
    
    /**
     * @param backupFileIndex
     * @param backupSet
     * @param eventList
     * @param retentionPolicy
     * @param workingPath
     * @param showSkippedFileMessage
     * @param confirmHandler
     */    
    public static String startBackup2(
            BackupFileIndex backupFileIndex,
            BackupSet backupSet,
            ArrayList<BackupSetEvent> eventList,
            String retentionPolicy,
            String workingPath,
            boolean showSkippedFileMessage,
            TypedConfirmHandler confirmHandler)
            throws ShadowProtectNotAvailableException        
    {
        // Null checks run from the outside in: backupSet, then eventList, then ProjectInfo; each
        // failure throws NullPointerException with its own tag.
        if (backupSet != null)
        {
            if (eventList != null)
            {
                ProjectInfo projectInfo = ProjectHolder.getProjectInfo();
                if (projectInfo != null)
                {
                	String appVersion = backupSet.getApplicationVersion();
                	String backupJobName = backupSet.getBackupJobName();
                	String vsa = null;
                	String type = backupSet.getType();
                	Runnable backupCmd=null;
                	// Every branch builds a CloudBackupSetCmd; they differ only in that unlisted
                	// types pass an empty retention policy, the "VMware Virtualization" branch
                	// alone passes confirmHandler, and the bare-metal branch first checks its
                	// tool.
                	if("Lotus Domino".equals(type)) backupCmd = new CloudBackupSetCmd(backupFileIndex, backupSet, backupJobName, retentionPolicy, eventList, workingPath, showSkippedFileMessage, null);
                	else if("Lotus Notes".equals(type)) backupCmd = new CloudBackupSetCmd(backupFileIndex, backupSet, backupJobName, retentionPolicy, eventList, workingPath, showSkippedFileMessage, null);
                	else if("Microsoft Exchange Mail (MAPI)".equals(type)) backupCmd = new CloudBackupSetCmd(backupFileIndex, backupSet, backupJobName, retentionPolicy, eventList, workingPath, showSkippedFileMessage, null);
                	else if("Microsoft Exchange Server".equals(type)) backupCmd = new CloudBackupSetCmd(backupFileIndex, backupSet, backupJobName, retentionPolicy, eventList, workingPath, showSkippedFileMessage, null);
                	else if("Microsoft SQL Server".equals(type)) backupCmd = new CloudBackupSetCmd(backupFileIndex, backupSet, backupJobName, retentionPolicy, eventList, workingPath, showSkippedFileMessage, null);
                	else if("MySQL".equals(type)) backupCmd = new CloudBackupSetCmd(backupFileIndex, backupSet, backupJobName, retentionPolicy, eventList, workingPath, showSkippedFileMessage, null);
                	else if("Oracle Database Server".equals(type)) backupCmd = new CloudBackupSetCmd(backupFileIndex, backupSet, backupJobName, retentionPolicy, eventList, workingPath, showSkippedFileMessage, null);
                	else if("System State".equals(type)) backupCmd = new CloudBackupSetCmd(backupFileIndex, backupSet, backupJobName, retentionPolicy, eventList, workingPath, showSkippedFileMessage, null);
                	else if("ShadowProtect Bare Metal".equals(type)) 
                	{
                    // The bare-metal type fails fast with ShadowProtectNotAvailableException when
                    // the configured install location lacks the tool, so no thread is started for
                    // it.
                    vsa = backupSet.getShadowProtectInstallLocation();
                    if (!VolumeFile.hasShadowProtectTool(vsa))
                    {
                        throw new ShadowProtectNotAvailableException(UIResources.resources.getMessage("INVALID_SHADOW_PROTECT_PATH", vsa));                               
                    }
                	   backupCmd = new CloudBackupSetCmd(backupFileIndex, backupSet, backupJobName, retentionPolicy, eventList, workingPath, showSkippedFileMessage, null);
                	}
                	
                	else if("Microsoft Windows System Backup".equals(type)) backupCmd = new CloudBackupSetCmd(backupFileIndex, backupSet, backupJobName, retentionPolicy, eventList, workingPath, showSkippedFileMessage, null);
                	else if("Microsoft Windows Virtualization".equals(type)) backupCmd = new CloudBackupSetCmd(backupFileIndex, backupSet, backupJobName, retentionPolicy, eventList, workingPath, showSkippedFileMessage, null);
                	else if("VMware Virtualization".equals(type)) backupCmd = new CloudBackupSetCmd(backupFileIndex, backupSet, backupJobName, retentionPolicy, eventList, workingPath, showSkippedFileMessage, confirmHandler);
                	else backupCmd = new CloudBackupSetCmd(backupFileIndex, backupSet, backupJobName, "", eventList, workingPath, showSkippedFileMessage, null);
                	// The command runs on a new thread and the method returns at once; the job
                	// name returned was read from backupSet before the thread started, giving the
                	// caller a handle to follow the job.
                	new Thread(backupCmd).start();       	                        	
                	return backupJobName;
                }
                else
                {
                    throw new NullPointerException("[UI][ActionHandler][startBackup(BackupSet, BackupSetEvent, String, String)] ProjectInfo = null");
                }
            }
            else
            {
                throw new NullPointerException("[UI][ActionHandler][startBackup(BackupSet, ArrayList<BackupSetEvent>, String, String)] DestEventList = null");
            }
        }
        else
        {
            throw new NullPointerException("[UI][ActionHandler][startBackup(BackupSet, BackupSetEvent, String, String)] BackupSet = null");
        }
    }	

    /**
     * @param restoreSet
     * @param restoreLocation
     * @param eventDispatcher
     * @param profile
     * @param bean
     * @param confirmHandler
     */
    public static String startRestore2(
            RestoreSet restoreSet,
            RestoreLocation restoreLocation,            
            EventDispatcher eventDispatcher,
            SimpleUserProfile profile,
            ControllerOptions bean,
            TypedConfirmHandler confirmHandler)
            throws VSSDatabaseExpt
    {
        // Checks restoreSet, then eventDispatcher, then the restore set's BackupSet; the first two
        // failures throw NullPointerException and the last throws RuntimeException.
        if (restoreSet != null)
        {
            if (eventDispatcher != null)
            {
                BackupSet backupSet = restoreSet.getBackupSet();
                if (backupSet != null)
                {
                	// The destination is looked up on the owning backup set by the restore set's
                	// destination ID and is handed to whichever command is built.
                	AbstractDestination destSettings = backupSet.getDestination(restoreSet.getDestinationID());
                	// The restore ID is the start time formatted by LogUtil and is what the method
                	// returns once the thread has been started.
                	String restoreID = LogUtil.formatStartTime(System.currentTimeMillis());
                	Runnable restoreCmd=null;
                	String type = restoreSet.getType();
                	if("Microsoft Windows Virtualization".equals(type)) restoreCmd = new CloudRestoreHyperVCmd(restoreSet, restoreID, restoreLocation, bean, eventDispatcher, destSettings);
                	else if("Lotus Domino".equals(type)) 
                	{
                		// Both Lotus types call AppResources.initLotusSet on the backup set before
                		// their restore command is constructed.
                		AppResources.initLotusSet(backupSet);
                		restoreCmd = new CloudRestoreLotusDomino(restoreSet, restoreID, restoreLocation, bean, eventDispatcher, destSettings);
                	}
                	else if("Lotus Notes".equals(type)) 
                	{
                		AppResources.initLotusSet(backupSet);            		
                		restoreCmd = new CloudLotusRestoreCmd(restoreSet, restoreID, restoreLocation, bean, eventDispatcher, destSettings);    
                	}
                	else if("VMware Virtualization".equals(type)) restoreCmd = new CloudVmwareRestoreCmd(restoreSet, restoreID, restoreLocation, bean, eventDispatcher, destSettings, confirmHandler);
                	else if("Oracle Database Server".equals(type)) restoreCmd = new CloudRestoreOracleCmd(restoreSet, restoreID, restoreLocation, bean, eventDispatcher, destSettings);	                  	                        	
                	else restoreCmd = new CloudRestoreCmd(restoreSet, restoreID, restoreLocation, profile, bean, eventDispatcher, destSettings);                	                	
                	new Thread(restoreCmd).start();   
                	return restoreID;
                }
                else
                {
                    throw new RuntimeException("[UI][ActionHandler][startRestore(RestoreSet, String, RestoreEvent, JEncryptingKeyRequestDialog, JFileReplaceConfirmDialog)] BackupSet = null");
                }
            }
            else
            {
                throw new NullPointerException("[UI][ActionHandler][startRestore(RestoreSet, String, RestoreEvent, JEncryptingKeyRequestDialog, JFileReplaceConfirmDialog)] RestoreEvent = null");
            }
        }
        else
        {
            throw new NullPointerException("[UI][ActionHandler][startRestore(RestoreSet, String, RestoreEvent, JEncryptingKeyRequestDialog, JFileReplaceConfirmDialog)] RestoreSet = null");
        }
    }
    
    /**
     * Check if a backup set is a UI backup set.
     * @param backupSet backup set
     * @return true if the backup set is a UI backup set
     */
	public static boolean isUiBackupSet(BackupSet backupSet)
	{
	    // createUiBackupSet is the method here that creates DefaultBackupSet instances, so sets
	    // made by it test true.
	    return (backupSet instanceof DefaultBackupSet);
	}

	/**
	 * Get backup sets of current user profile.
	 * @return backup sets	 
	 */
	public static ArrayList<BackupSet> getBackupSets()
	{
	    // Returns null when there is no profile; getBackupSetById passes that null on to
	    // indexOfBackupSet, which reports it as not found.
	    UserProfile profile = ProjectHolder.getProjectInfo().getProfile();	    
	    if(profile != null)
	    {
	        return profile.getBackupSets();
	    }

	    return null;
	}
	
	/**
	 * Replace backup sets in the user profile.
	 * @param newBackupSets backup sets to be replaced
	 */
	public static void setBackupSets(ArrayList<BackupSet> newBackupSets)
	{
        // Replaces contents in place: the profile keeps its own list object, which is cleared and
        // refilled, so anything else holding that list sees the new sets.
        UserProfile profile = ProjectHolder.getProjectInfo().getProfile();
        if(profile == null)
            return;
        
	    ArrayList<BackupSet> oldBackupSets = profile.getBackupSets();
	    // This identity check is required: if the caller passed the profile's own list, clearing
	    // it first would empty both lists before addAll and lose every set.
	    if(oldBackupSets == newBackupSets)
	        return;

	    oldBackupSets.clear();
	    // Null or empty input leaves the profile with an empty list rather than a null one.
	    if(newBackupSets != null &&
	       !newBackupSets.isEmpty())
	    {
	        oldBackupSets.addAll(newBackupSets);
	    }
	}
	
	/**
	 * Get backup set of the provided ID from the current user profile.
	 * @param backupSetId ID of the backup set
	 * @return backup set
	 */
	public static BackupSet getBackupSetById(String backupSetId)
	{
	    // Returns null for a null ID, when no profile exists, or when no set has the ID.
	    BackupSet backupSet = null;
	    ArrayList<BackupSet> backupSets = getBackupSets();
	    int index = indexOfBackupSet(backupSets, backupSetId);
	    if(index != -1)
	    {
	        backupSet = backupSets.get(index);   
	    }

	    return backupSet;
	}
	
	/**
	 * Find the array index of a backup set in the provided backup set array and with the provided ID.
	 * @param backupSets backup set array
	 * @param backupSetId ID of the backup set
	 * @return array index of the backup set
	 */
	public static int indexOfBackupSet(ArrayList backupSets, String backupSetId)
	{
	    // Linear scan that returns the first matching index; entries that are not BackupSet are
	    // skipped, and a null list or null ID gives -1.
	    if(backupSets != null && backupSetId != null)
	    {
	        for(int i = 0; i < backupSets.size(); i++)
	        {
	            Object obj = backupSets.get(i);
	            if(obj instanceof BackupSet)
	            {
	                if(backupSetId.equals(((BackupSet)obj).getID()))
	                {
	                    return i;
	                }
	            }
	        }
	    }
	    
	    return -1;
	}	
	
    /**
     * Get the selection state of a file or folder. 
     * State can be none, whole sub tree, partial sub tree and the item itself. 
     * @param backupSet backup set
     * @param path path of the file or folder
     * @return selection state
     */
    public static int getSelectionState(BackupSet backupSet, String path)
    {
        // Packs two flags into 0..3: isSelected supplies 1 and isPartial supplies 2, so partial
        // with the item selected gives 3, partial alone gives 2, the item alone gives 1. A null
        // set or null or empty path always gives 0.
        int selected = 0;
        if(backupSet != null && path != null && !"".equals(path))
        {
            boolean partial = backupSet.isPartial(path);
            boolean item = backupSet.isSelected(path);
            if(partial)
            {
                if(item)
                {
                    selected = 3;
                }
                else
                {
                    selected = 2;
                }
            }
            else
            {
                if(item)
                {
                    selected = 1;
                }
            }
        }      
        return selected;
    }
    
    /**
     * Check if windows user authentication is required for backup. 
     * @param backupSet backup set
     * @return true if Windows user authentication is required 
     */
    public static boolean isWinAuthRequired(BackupSet backupSet)
    {    	
        // Two routes make authentication required: edition-wide, when isCbpEdition is false and
        // CustomInfo allows it, or per set, when the set marks it compulsory. A null ProjectInfo
        // or CustomInfo disables only the first route.
        ProjectInfo projectInfo = ProjectHolder.getProjectInfo();
        CustomInfo ci = projectInfo != null? projectInfo.getCustomInfo() :null;

        boolean enabled = ProjectHolder.isCbpEdition() == false &&
                          ci != null &&
                          ci.isWinAuthAllowed();
        if(enabled || 
           (backupSet != null && backupSet.isWinAuthenCompulsory()))
        {
        	return true;
        }
        
        return false;
    }   
    
    /**
     * Alias of isWinAuthRequired with the same result.
     */
    public static boolean isWindowsUserAuthRequired(BackupSet backupSet)
    {
        return isWinAuthRequired(backupSet);
    }

    /** A UNC source can be read once the set has a LAN user to log in with. */
    public static boolean isNetworkAccessReady(BackupSet backupSet)
    {
        // Expects a non-null backupSet; a user name that is null, empty or only whitespace counts
        // as not ready.
        return backupSet.getLanUsername() != null && !"".equals(backupSet.getLanUsername().trim());
    }

    public static boolean requestNetworkAccess(ComponentController cc, BackupSet backupSet)
    {
        // Delegates to checkWindowsUserAuth, so a UNC request follows the same check-then-prompt
        // flow.
        return checkWindowsUserAuth(cc, backupSet);
    }

    /**
     * Check Windows user authentication.
     * User name and password must be correct.
     * Restriction account may not able to backup/restore.
     * @param backupSet backup set
     * @return true if Windows user authentication completed
     */
    public static boolean checkWindowsUserAuth(ComponentController cc, BackupSet backupSet)
    {
        // Returns false at once when either the controller or the backup set is null.
        if(cc != null && 
           backupSet != null)
        {
            try
            {
	                // The glass-pane mask shows the checking message during validation and is
	                // hidden in finally, so it disappears whether validation passes or throws.
	                JRunningPanel glassPane = new JRunningPanel(cc);
	                glassPane.showWithMessage(UIResources.resources.getMessage("CHECKING_WINDOWS_USER_AUTH"));
	                try
	                {
	                    BackupSetActions.authenticateLanUser(backupSet.getLanDomain(), backupSet.getLanUsername(), backupSet.getLanPassword());
	                }
	                finally
	                {
	                    glassPane.hideMask();
	                }
	                return true;
            }
            catch(Throwable t)
            {
                // Any Throwable from the check falls back to the interactive authentication panel,
                // and that panel's result becomes the return value.
                return JBSetWindowsUserAuthenticationPanel.authenticate(cc, backupSet);
            }
        }
        
        return false;
    }  
    
    public static void defaultLanUser(BackupSet backupSet)
    {
        // Fills LAN credentials only for sets that run their schedule on this computer and have no
        // user name yet, so an existing user name is never overwritten.
        if(backupSet != null &&
           backupSet.isRunScheduleOnThisComputer() &&
           (backupSet.getLanUsername() == null || "".equals(backupSet.getLanUsername().trim())))
        {
            copyLoginUser(backupSet);
        }
    }
    
    public static void copyLoginUser(BackupSet backupSet)
    {
        // Does nothing without a set or a registry helper, and nothing if either the domain or the
        // user name is missing, so a set never receives a domain without a user.
        WindowsRegistryUtil winUtil = AppResources.getWindowsRegistryUtil();
        if(backupSet == null ||
           winUtil == null)
        {
            return;
        }
        
        String domain = winUtil.getDomainName();
        String username = winUtil.getUsername();
        if(domain == null || "".equals(domain) ||
           username == null || "".equals(username))
        {
            return;
        }
        
        backupSet.setLanDomain(domain);
        backupSet.setLanUsername(username);
        // The password is set to empty, so a password stored for a previous user is not kept
        // alongside the new user name.
        backupSet.setLanPassword("");
    }     
    
    /**
     * Create a UI backup set of the provided type.
     * @param backupSetType type of the backup set
     * @param backupSetId id of the backup set
     * @param backupSets backup sets for scanning the unique backup set name
     */
    public static DefaultBackupSet createUiBackupSet(String backupSetType, String backupSetId, ArrayList<BackupSet> backupSets)
    {
        // Returns null when no ProjectInfo is available, before any set is built.
        ProjectInfo projectInfo = ProjectHolder.getProjectInfo();
        if(projectInfo == null)
            return null;
        
        DefaultBackupSet backupSet = new DefaultBackupSet(projectInfo);
        // template.clone is called with the new set before the ID and name are assigned below, so
        // the ID and name set afterwards are the ones the new set keeps.
        BackupSet template = AppResources.findBackupSet(projectInfo, backupSetType);
        if(template != null)
            template.clone(backupSet);
        
        if(backupSetId == null || "".equals(backupSetId))
        {
            // Without a caller-supplied ID, the current time in milliseconds becomes the ID as a
            // decimal string.
            backupSet.setID(Long.toString(System.currentTimeMillis()));
        }
        else
        {
            backupSet.setID(backupSetId);
        }

        // Name search starts at index 1 and increases until no existing set has that exact name;
        // e.g. type "MySQL" with "MySQL-1" and "MySQL-2" taken yields "MySQL-3".
        int index = 1;
        String backupSetName = buildBackupSetFolderName(backupSetType, index);
        
        
        //generate an unique backup set name
        boolean invalid = true;
        boolean exists = false;
        // With no existing sets, or a null list, the index-1 name is used without any check.
        if(backupSetName != null && backupSets != null && backupSets.size() > 0)
        {
            while(invalid)
            {
                exists = false;
                Iterator it = backupSets.iterator();
                while(it.hasNext())  //loop for all backup sets to see if it has the given backup set name
                {
                    BackupSet bs = (BackupSet)it.next();
                    // Names are compared case-sensitively, and each existing set is expected to
                    // have a non-null name.
                    if(bs.getName().equals(backupSetName))
                    {
                        exists = true;
                        break;
                    }
                }  

                if(exists)
                {
                    invalid = true;
                    index++;
                    backupSetName = buildBackupSetFolderName(backupSetType, index);
                }
                else
                {
                    invalid = false;
                }
            }
        }   
        
        backupSet.setName(backupSetName); 
        // The new set also receives the logged-in Windows domain and user when the registry helper
        // can supply both.
        copyLoginUser(backupSet);

        return backupSet;
    }
    
    /**
     * Populate a list of destination items from a backup set.
     * @param backupSet backup set
     * @return destination list item array
     */
    public static ArrayList<DestinationListItem> getDestinationItems(BackupSet backupSet)
    {
        // Wraps each destination in a DestinationListItem, keeping order; returns null rather than
        // an empty list when the set, its settings or its destination list is missing or empty.
        DestinationSettings destinationSettings = backupSet != null ? backupSet.getDestinationSettings() : null;
        ArrayList<AbstractDestination> destinationSettingsArray = destinationSettings != null ? destinationSettings.getDestinations() : null;
        
        if(destinationSettingsArray != null &&
           !destinationSettingsArray.isEmpty())
        {
            ArrayList<DestinationListItem> destinationItems = new ArrayList<DestinationListItem>();
            for(AbstractDestination destinationSetting: destinationSettingsArray)
            {
                destinationItems.add(new DestinationListItem(destinationSetting));
            }
            
            return destinationItems;
        }

        return null;
    }
    
    /**
     * Get available backup types.
     * @return backup types
     */
    public static NamePair[] getBackupSetTypes()
    {
        // Keeps only edition message items whose isEnabled is true, in their original order,
        // turning each into a NamePair of key and message text; returns null rather than an empty
        // array when nothing is enabled.
        Edition constant = ProjectInfo.getConstant();
        MessageItem[] messages = constant != null ? constant.getBackupSets() : null;  
        
        if(messages != null && messages.length > 0)
        {
            ArrayList<MessageItem> enabled = new ArrayList<MessageItem>();
            for(MessageItem message: messages)
            {
                if(message.isEnabled())
                {
                    enabled.add(message);
                }
            }      
            if(enabled.isEmpty())
                return null;
            
            NamePair[] enabledArray = new NamePair[enabled.size()];
            for(int i = 0; i < enabled.size(); i++)
            {
                MessageItem message = (MessageItem)enabled.get(i);
                enabledArray[i] = new NamePair(message.getKey(), message.getMessage());
            }
            
            return enabledArray;
        }
        
        return null;
    }    
    
    /**
     * Only counts above 1 take the plural unit, so 0 and 1 both use UNIT_FILE; the number is
     * grouped by the default locale, e.g. 1234 becomes "1,234 " before the unit in an English
     * locale.
     */
    public static String formatFileCount(long fileCount)
    {
        String result = NumberFormat.getInstance().format(fileCount) + " ";
        if(fileCount > 1)
        {
            result += UIResources.resources.getMessage("UNIT_FILES");
        }
        else
        {
            result += UIResources.resources.getMessage("UNIT_FILE");
        }
        
        return result;
    }
    
    /**
     * Same pattern as formatFileCount: plural only above 1, number grouped by the default locale.
     */
    public static String formatDirectoryCount(long directoryCount)
    {
        String result = NumberFormat.getInstance().format(directoryCount) + " ";
        if(directoryCount > 1)
        {
            result += UIResources.resources.getMessage("UNIT_DIRECTORIES");
        }
        else
        {
            result += UIResources.resources.getMessage("UNIT_DIRECTORY");
        }
        
        return result;
    }

    /**
     * Same pattern as formatFileCount: plural only above 1, number grouped by the default locale.
     */
    public static String formatLinkCount(long linkCount)
    {
        String result = NumberFormat.getInstance().format(linkCount) + " ";
        if(linkCount > 1)
        {
            result += UIResources.resources.getMessage("UNIT_LINKS");
        }
        else
        {
            result += UIResources.resources.getMessage("UNIT_LINK");
        }
        
        return result;
    }    
    
    /**
     * Convert duration from millisecond base to hour base, minute base and second base.
     * @param duration actual duration in millisecond
     * @return durations in hour, minute and second
     */
    public static String formatDuration(long duration)
    {
        // The split array is read as hours, minutes, seconds; zero hours and minutes are left out,
        // shorter arrays stop early, and seconds are printed whenever present, e.g. [0, 5, 3]
        // gives 5 with UNIT_MINUTE then 3 with UNIT_SECOND.
        int[] times = LogUtil.splitDuration(duration);
        if(times.length <= 0)
            return "";
       
        String localizedDuration = "";
        if(times[0] > 0)
            localizedDuration += Integer.toString(times[0]) + " " + UIResources.resources.getMessage("UNIT_HOUR") + " ";
        if(times.length < 2)
            return localizedDuration;

        if(times[1] > 0)
            localizedDuration += Integer.toString(times[1]) + " " + UIResources.resources.getMessage("UNIT_MINUTE") + " ";
        if(times.length < 3)
            return localizedDuration;
            
        // Clamping means the output never shows a negative second count.
        if(times[2] < 0)
            times[2] = 0;
        localizedDuration += Integer.toString(times[2]) + " " + UIResources.resources.getMessage("UNIT_SECOND");
        return localizedDuration;
    }
    
	/**
	 * Created when the class loads with no License and enabled set to true; getInstance returns
	 * this same object on every call.
	 */
	private static final BackupSetActions instance = new BackupSetActions(null, true);

	public static BackupSetActions getInstance()
	{
		return instance;
	}

	public BackupSet getBackupSet(String backupSetId)
	{
		return getBackupSetById(backupSetId);
	}

	public BackupSetActions(License profile, boolean enabled)
	{
		super();
		this.profile = profile;
		this.enabled = enabled;
	}
	
    public License getProfile4()
    {
        return this.profile;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }	
    
    /**
     * get supported languages
     * @return an array of languages
     */
    public static NamePair[] getSupportLanguages()
    {
        // Without a ProjectInfo, falls back to the static lookup with "en" as the default
        // language.
        ProjectInfo projectInfo = ProjectHolder.getProjectInfo();
        if (projectInfo != null)
        {
            return projectInfo.getSupportLanguages(true);
        }
        else
        {
            return ProjectInfo.getSupportLanguages(true, "en", null); // default languages
        }
    }    
    
    /**
     * Always uses the static lookup, with the caller's default language in place of "en".
     */
    public static NamePair[] getSupportLanguagesForDefault(String defaultLanguage)
    {
	    return ProjectInfo.getSupportLanguages(true, defaultLanguage, null); // default languages
    }    
    
    
    /**
     * get current language
     * @return current language
     */
    public static String getCurrentLanguage()
    {
        return UIResources.getLanguage();
    }
    
    /**
     * set the UI language and reload the localized messages
     * @param language desired language
     */
    public static void setLanguage(String language)
    {
        // A null language leaves the UI and the Swing labels unchanged.
        if(language == null)
        {
            return;
        }
    	// fall back to English, or the first supported language, if the input is not supported
        NamePair[] languages = getSupportLanguages();
        // When the supported list is null or empty, the input is passed through unchecked.
        if(languages != null && languages.length > 0)
        {
            // A case-insensitive match replaces the input with the list's own spelling of the
            // language name.
            int index = NamePair.findByNameIgnoreCase(languages, language);
            if(index != -1)
            {
                language = languages[index].getName();
            }
            else
            {
                // An unsupported language falls back through findLang: English when listed,
                // otherwise the first supported entry; since the list is non-empty here, findLang
                // never returns null on this path.
                languages = getSupportLanguages();
                NamePair np = findLang(languages);
                language = np != null ? np.getName() : "";
            }
        }
        LocalizedResources.setLanguage(language);
        // Swing option-pane button and file-chooser label texts are overwritten in the UIManager
        // defaults, so components created after this call show the newly localized captions.
        Object[] languageObjects= 
        {
		    "OptionPane.yesButtonText", UIResources.resources.getMessage("YES"),
		    "OptionPane.noButtonText", UIResources.resources.getMessage("NO"),
		    "OptionPane.okButtonText", UIResources.resources.getMessage("OK"),
		    "OptionPane.cancelButtonText", UIResources.resources.getMessage("CANCEL"),
		    "FileChooser.lookInLabelText", UIResources.resources.getMessage("FILECHOOSER_LOOK_IN") + " :",
		    "FileChooser.fileNameLabelText", UIResources.resources.getMessage("FILECHOOSER_FILE_NAME") + " :",
		    "FileChooser.folderNameLabelText", UIResources.resources.getMessage("FILECHOOSER_FOLDER_NAME") + " :",
		    "FileChooser.filesOfTypeLabelText", UIResources.resources.getMessage("FILECHOOSER_FILES_OF_TYPE") + " :",
		    "FileChooser.cancelButtonText", UIResources.resources.getMessage("CANCEL")
		};
		UIManager.getDefaults().putDefaults(languageObjects);  
        
        // AppResources is reloaded last, after both LocalizedResources and the Swing defaults have
        // been switched.
        AppResources.resources.reload();
    }
    
    /**
     * Get active profile
     * @return active profile
     */
    public static UserProfile getActiveProfile()
    {
        // Returns null when there is no ProjectInfo, and whatever getProfile returns otherwise.
        ProjectInfo projectInfo = ProjectHolder.getProjectInfo();
        if (projectInfo != null)
        {
            UserProfile profile = projectInfo.getProfile();
            return profile;
        }
        else
        {
            return null;
        }
    }       
	
	private static boolean hasFeatureFlags()
	{
		// Non-short-circuit OR over the five flags; true when any one of them is set.
		return PlatformFlags.featureF | PlatformFlags.featureJ | PlatformFlags.featureL | PlatformFlags.featureO | PlatformFlags.featureP;
	}
	
	private static NamePair findLang(NamePair[] langs)
	{
		if(langs == null ||
		   langs.length == 0)
		{
			return null;
		}
		
		// Prefers "en" matched case-insensitively, otherwise index 0; returns null only for a null
		// or empty array.
		int i = NamePair.findByNameIgnoreCase(langs, "en");
		if(i == -1)
		{
			i = 0;
		}
		
		return langs[i];
	}
	
	private static String buildSetName(String name, int index)
	{
		// Null or blank names are returned unchanged, before the index check runs.
		if(name == null ||
		   "".equals(name.trim()))
		{
		    return name;
		}
		
		// Index must be 1 or more; zero or a negative index throws IllegalArgumentException.
		if(index <= 0)
		{
			throw new IllegalArgumentException(new StringBuffer("[DefaultBSetSettings.getName] Invalid index offset: ").append(index).toString());
		}
		
		// Spaces are passed through StringUtil.replace, then "-" and the index are appended, e.g.
		// ("Daily", 1) gives "Daily-1" and ("Pre-Backup", 2) gives "Pre-Backup-2".
		return new StringBuffer().append(StringUtil.replace(name, " ", "")).append("-").append(index).toString();
	}
	
	private static String findDriveOfType(int driveType, long minSpace)
	{
		// Drive probing works only on Windows and only with a registry helper; otherwise null.
		if(!PlatformFlags.isWindows)
		{
			return null;
		}
		
        WindowsRegistryUtil winUtil = AppResources.getWindowsRegistryUtil();
		if(winUtil == null) return null;

		String drives[] = winUtil.getLogicalDrives();
		if(drives == null ||
		   drives.length <= 0)
		{
		    return null;
		}
		
		String targetDrive = null;
		long targetFreeSpace = 0;
		// Among drives of the requested type whose total size is at least minSpace, keeps the one
		// with the most free space; e.g. C: with 10 GB free and D: with 50 GB free gives D:. A tie
		// keeps the earlier drive, and no match gives null.
		for(String drive: drives)
		{
		    if(winUtil.getDriveType(drive) == driveType)
		    {
		        long totalSpace = winUtil.getTotalDiskSpace(drive);		            
		        if(totalSpace >= minSpace)
		        {
		            long freeSpace = winUtil.getFreeDiskSpace(drive);
		            if(targetDrive == null)
		            {
	                    targetDrive = drive;
	                    targetFreeSpace = freeSpace;
		            }
		            else if(freeSpace > targetFreeSpace)
		            {
	                    targetDrive = drive;
	                    targetFreeSpace = freeSpace;
		            }   
		        }
		    }
		}
		return targetDrive;
	}
	
	private static File resolveDirectory(File baseDir)
	{
		// Appends the project's constant directory name to baseDir, so temp and seeded destination
		// paths built here end in that folder.
		return new File(baseDir, ProjectHolder.getProjectConstants().getDirName());
	}
	
	private static boolean ensureDirectoryWritable(File dir)
	{
	    // true means the directory already existed or makeDirectory returned without throwing; no
	    // test write is made, and a null dir or any Throwable gives false.
	    boolean writable = false;
	    try
	    {
	        if(dir != null)
	        {
	            if(!FileUtil.isDirectory2(dir))
	            {
	                FileUtil.makeDirectory(dir);
	            }
	            writable = true;
	        }
	    }
	    catch(Throwable t)
	    {
	        writable = false;
	    }
	    
	    return writable;
	}
	
	/**
	 * Maps a backup set type string to a short base name and appends the index through
	 * buildSetName; both mailbox spellings share one base name and unlisted types use "BackupSet",
	 * e.g. ("Microsoft SQL Server", 1) gives "MSSQL-1". A null type throws NullPointerException.
	 */
	public static String buildBackupSetFolderName(String backupSetType, int index)
	{
		String name = null;
		if(backupSetType.equals("FILE"))
		{
			name = "File";
		}
		else if(backupSetType.equals("Lotus Domino"))
		{
			name = "Domino";
		}
		else if(backupSetType.equals("Lotus Notes"))
		{
			name = "Note";
		}
		else if(backupSetType.equals("Microsoft Exchange Server"))
		{
			name = "Exchange";
		}
		else if(backupSetType.equals("Microsoft Exchange Mail") ||
		        backupSetType.equals("Microsoft Exchange Mail (MAPI)"))
		{
			name = "Mailbox";
		}
		else if(backupSetType.equals("Microsoft SQL Server"))
		{
			name = "MSSQL";
		}
		else if(backupSetType.equals("Microsoft Windows Virtualization"))
		{
			name = "Hyper-V";
		}
		else if(backupSetType.equals("Microsoft Windows System Backup"))
		{
			name = "WinSys";
		}
		else if(backupSetType.equals("MySQL"))
		{
			name = "MySQL";
		}
		else if(backupSetType.equals("Oracle Database Server"))
		{
			name = "Oracle";
		}
		else if(backupSetType.equals("System State"))
		{
			name = "SystemState";
		}
		else if(backupSetType.equals("VMware Virtualization"))
		{
			name = "VMware";
		}
		else if(backupSetType.equals("ShadowProtect Bare Metal"))
		{
			name = "ShadowProtect";
		}
		else
		{
			name = "BackupSet";
		}
		
		return buildSetName(name, index);		
	}
	
    /**
     * The base name follows the schedule's subclass; null or any other subclass gives "Schedule",
     * e.g. a WeeklySchedule with index 1 gives "Weekly-1".
     */
    public static String buildScheduleName(AbstractSchedule schedule, int index)
    {
        String name = null;
        if(schedule instanceof DailySchedule)
        {
            name = "Daily";
        }
        else if(schedule instanceof WeeklySchedule)
        {
            name = "Weekly";
        }
        else if(schedule instanceof MonthlySchedule)
        {
            name = "Monthly";
        }
        else if(schedule instanceof CustomSchedule)
        {
            name = "Custom";
        }  
        else
        {
            name = "Schedule";
        }
        
        return buildSetName(name, index);      
    }	
    
    /**
     * Base names come from CloudType enum names where the code uses one, otherwise from fixed
     * strings; a null or unknown type gives "Destination", so index 2 yields "Destination-2".
     */
    public static String buildDestinationName(String type, int index)
    {
        String name = null;
        if(DestinationListItem.typeLocal.equals(type))
        {
            name = CloudType.Local.name();
        }
        else if(DestinationListItem.typeS3.equals(type))
        {
            name = "AmazonS3"; 
        }
        else if(DestinationListItem.typeAWSCompatible.equals(type))
        {
            name = CloudType.AWSCompatible.name();
        }       
        
        else if(DestinationListItem.typeGCS.equals(type))
        {
            name = "GoogleCloudStorage";
        }
        else if(DestinationListItem.typeGDrive.equals(type))
        {
            name = "GoogleDrive";
        }
        else if(DestinationListItem.typeAzure.equals(type))
        {
            name = "MicrosoftAzure";
        }
        else if(DestinationListItem.typeOneDrive.equals(type))
        {
            name = CloudType.OneDrive.name();
        }          
        else if(DestinationListItem.typeRackspace.equals(type))
        {
            name = CloudType.Rackspace.name();
        }       
        else if(DestinationListItem.typeOpenStack.equals(type))
	   {
	       name = CloudType.OpenStack.name();
	   }
        else if(DestinationListItem.typeDropbox.equals(type))
        {
            name = CloudType.Dropbox.name();
        }       
        else if(DestinationListItem.typeCTYun.equals(type))
        {
            name = CloudType.CTYun.name();
        }  
       else if(DestinationListItem.typeFTP.equals(type))
       {
           name = CloudType.FTP.name();
       }  	
       else if(DestinationListItem.typeSFTP.equals(type))
       {
           name = CloudType.SFTP.name();
       }      
      else if(DestinationListItem.typeSCP.equals(type))
      {
          name = CloudType.SCP.name();
      }              	       
        else if(DestinationListItem.typePooled.equals(type))
	   {
	       name = "DestinationPool";
	   }
	   else
	   {
	       name = "Destination";
	   }
        
        return buildSetName(name, index);   	
    }    
    
    public static void initDestinationSettings(DestinationSettings destinationSettings, String path, boolean multiDest, int defaultConcurrencyLevel)
    {
        // Seeds one local destination only when multiDest is true and the list is still empty; the
        // concurrency level below is reset on every call.
        ArrayList<AbstractDestination> destinationSettingsArray = destinationSettings.getDestinations();
        if(multiDest &&
           destinationSettingsArray.isEmpty())
        {      
        	if(path == null || "".equals(path))        	
            {
		            // remote drive with at least 2 MB
		            String tempPath = findDriveOfType(2, 2097152L);
		            // 2097152 is 2 × 1024 × 1024; when no drive qualifies, path becomes null and
		            // no destination is added.
		            path = (tempPath != null && !"".equals(tempPath)) ? resolveDirectory(new File(tempPath)).getAbsolutePath() : null;
	            }
		        if(path != null && !"".equals(path))
		        {
		            LocalDestination destinationSetting = new LocalDestination();
		            // The new destination is named from its own type name with index 1, and its
		            // access info pairs an empty first argument with the chosen path.
		            destinationSetting.setName(buildDestinationName(destinationSetting.getTypeName(), 1));
	                LocalAccessInfo aif = new LocalAccessInfo("", path);
	                destinationSetting.setAccessInfo(aif);
		            destinationSettingsArray.add(destinationSetting);
		        }
        }
        
        // Unlimited concurrency (Integer.MAX_VALUE) applies only when scheduling is enabled and
        // more than one destination exists; otherwise the level is 1.
        boolean scheduleEnabled = ProjectInfo.getConstant().isSchedulingEnabled();
        if(scheduleEnabled &&
           destinationSettingsArray.size() > 1)
        {
            destinationSettings.setConcurrencyLevel(Integer.MAX_VALUE);
        }
        else
        {
            destinationSettings.setConcurrencyLevel(1);
        }
    }     
    
    public static void initEncryptionSettings(EncryptionSettings encryptionSetting)
    {    
        encryptionSetting.setAlgorithm("AES");
        encryptionSetting.setMode("CBC");
        // Each call draws a fresh 32-byte key from SecureRandom and stores it hex-encoded; 32
        // bytes match the 256-bit key length set below.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        encryptionSetting.setKey(LineCommandUtil.toHex(key));
        encryptionSetting.setKeyLength(256);
    }     
    
    public static void initCdpSettings(AbstractCDPSettings cdpSettings)
    {    
        // The interval of 5 applies to both kinds; file CDP also gets a 4294967296-byte (2^32)
        // size limit with system files excluded, while database CDP gets backup type DATABASE.
        cdpSettings.setBackupInterval(5);
        if(cdpSettings instanceof FileCDPSettings)
        { 
            ((FileCDPSettings)cdpSettings).setMaxFileSize(4294967296L);
            ((FileCDPSettings)cdpSettings).setExcludeSystemFiles(true);
        }
        else if(cdpSettings instanceof DatabaseCDPSettings)
        {
            ((DatabaseCDPSettings)cdpSettings).setBackupType("DATABASE");
        }
    }
    
    public static void initInFileDeltaSettings(InFileDeltaSettings inFileDeltaSettings)
    {
        inFileDeltaSettings.setEnabled(true);
        // "I" is also the letter normalizeType returns for any type other than "F" or "D".
        inFileDeltaSettings.setDefaultDeltaType("I");
        inFileDeltaSettings.setDeltaBlockSize(-1);
        inFileDeltaSettings.setMinDeltaFileSize(26214400L); // minimum file size for incremental or differential backup - 25MB
        inFileDeltaSettings.setMaxDeltaNo(-1);
        inFileDeltaSettings.setMaxDeltaRatio(80); // maximum file size of delta file compared with original copy file - 80%
    }
    
    /**
     * A null type throws NullPointerException; unlisted types use "RetentionPolicy" as the base
     * name.
     */
    public static String buildRetentionPolicyName(String type, int index)
    {
        String name = null;
        if(type.equals("CUSTOM"))
        {
            name = "Custom";
        }
        else if(type.equals("DAILY"))
        {
            name = "Daily";
        }
        else if(type.equals("WEEKLY"))
        {
            name = "Weeky";
        }
        else if(type.equals("MONTHLY"))
        {
            name = "Monthly";
        }
        else if(type.equals("QUARTERLY"))
        {
            name = "Quarterly";
        }
        else if(type.equals("YEARLY"))
        {
            name = "Yearly";
        } 
        else
        {
            name = "RetentionPolicy";
        }
        
        return buildSetName(name, index);      
    }    
    
    public static void initRetentionPolicySettings(RetentionPolicySettings retentionPolicySettings)
    {
        // Default policy: SIMPLE type keeping 30 units of DAYS.
        retentionPolicySettings.setType("SIMPLE");
        retentionPolicySettings.setPeriod(30);	
        retentionPolicySettings.setUnit("DAYS");
    }    
    
	public static String buildFilterName(int index) 
	{
	    // The base name is the localized FILTER message, so the result depends on the UI language
	    // active at call time.
	    return buildSetName(UIResources.resources.getMessage("FILTER"), index);
	}
	
	public static String getDefaultFilterName(int index)
	{
		// Alias of buildFilterName.
		return buildFilterName(index);
	}

	public static String buildCommandName(boolean isPreBackup, int index) 
	{
	    // Yields "Pre-Backup-n" or "Post-Backup-n" for index n.
	    if(isPreBackup)
	    {
        return buildSetName("Pre-Backup", index);
	    }
	    else
	    {
	        return buildSetName("Post-Backup", index);
	    }
	}  
	
	private static boolean isReminderEnabled()
	{
	    // Same result as hasFeatureFlags; newBackupSet uses it for both reminder flags.
	    boolean reminderEnabled = false;

	    if(hasFeatureFlags())
	    {
	        reminderEnabled = true;
	    }
	        
	    return reminderEnabled; 
	}
	
	public static void initReminderSettings(ReminderSettings reminderSettings)
	{
        // Interval of 7 days and 1 hour, as the setter names state.
        reminderSettings.setBackupIntervalDay(7);
        reminderSettings.setBackupIntervalHour(1);
	}
	
	public static String buildBandwidthName(int index) 
	{
	    return buildSetName(UIResources.resources.getMessage("BANDWIDTH_CONTROL"), index);
	}
	
	public static void initBandwidthSettings(BandwidthControlSettings bandwidthControlSettings) 
	{
	    // newBackupSet disables bandwidth control directly instead of calling this method, with
	    // the same effect.
	    bandwidthControlSettings.setEnabled(false);
	}
	
	private static String getTempDirectory(ProjectInfo projectInfo)
	{
	    // subdir is "Temp" on Windows and "tmp" elsewhere, and is reused by the later fallbacks.
	    String subdir = PlatformFlags.isWindows? "Temp":"tmp";

	    // Candidates are tried in order and the first one that can be created wins: on Windows a
	    // Temp folder on the fixed drive with most free space, e.g. D:\Temp plus the project
	    // directory name; then the AppResources temp base except on Mac; then the settings home;
	    // then the working directory.
	    if(PlatformFlags.isWindows)
	    {
	        // fixed drive with the most free space
	        String tempLocation = findDriveOfType(3, 0);
            if(tempLocation != null && !"".equals(tempLocation))
            {
                File tempDir = resolveDirectory(new File(tempLocation, subdir));
                if(ensureDirectoryWritable(tempDir))
                {
                    return tempDir.getAbsolutePath();
                }
            }
	    }


	    // The AppResources temp base is skipped on Mac, so Mac goes straight to the settings home.
	    if(!PlatformFlags.isMac)
	    {
        String tempLocation = AppResources.getTempBase();
        if(tempLocation != null && !"".equals(tempLocation))
        {
            File tempDir = resolveDirectory(new File(tempLocation));
            if(ensureDirectoryWritable(tempDir))
            {
                return tempDir.getAbsolutePath();
            }
        }
	    }           
        
        // The settings-home and working-directory candidates are not passed through
        // resolveDirectory, so they end in subdir rather than the project directory name.
        File settingDir = projectInfo != null? projectInfo.getSettingHome() : null;
        if(settingDir != null)
        {
            File tempDir = new File(settingDir, subdir);
            if(ensureDirectoryWritable(tempDir))
            {
                return tempDir.getAbsolutePath();
            }
        }
        
        File tempDir = new File(".", subdir);
        if(ensureDirectoryWritable(tempDir))
        {
            return tempDir.getAbsolutePath();
        }
        
		    // The empty string is returned only when every candidate failed to be created.
		    return "";
	}
	
	private static boolean isVssSupported(ProjectInfo projectInfo)
	{
		// Shadow copy is probed only when EnvironmentFlags has not disabled it and the platform
		// flag reports capability; otherwise false at once.
		boolean vssSupported = !EnvironmentFlags.vssDisabled && PlatformFlags.isVssCapable;
		if (vssSupported)
		{
			projectInfo.getProfile();
			UserProfile.isRestoreAllowed();
			try
	        {
				WindowsRegistryUtil winUtil = AppResources.getWindowsRegistryUtil();
				if(winUtil == null) return false;				
				// COM is initialized on this thread before ShadowCopy is used and uninitialized in
				// finally, so each initialization is paired with CoUninitialize even when the
				// probe throws.
				winUtil.CoInitializeEx(0);
				try
	        	{
		            BackupSetEvent event = new BackupSetEvent();
		            ShadowCopy shadowCopy = new ShadowCopy(event);
                    // A false static ShadowCopy.enabled ends the probe with false, still passing
                    // through the finally.
                    if(!ShadowCopy.enabled)
                    {
                        return false;
                    }
                    shadowCopy.isShadowSupport(event, false);
	        	}
				finally
				{
					winUtil.CoUninitialize();
				}
				return true;
	        }
	        catch(Exception ex)
	        {
	        	// Any exception is printed to standard output and reported as no shadow-copy
	        	// support.
	        	System.out.println("isVssSupport : " + ex.getMessage());
	        	return false;
	        }
		}
		return false;
	}
	
	public static void initBackupSetDefaults(BackupSet backupSet, String workingPath, Boolean enableVSS)
	{
		String backupSetType = backupSet.getType();
		// An empty working path is resolved through getTempDirectory and a null enableVSS through
		// isVssSupported, both against the set's own ProjectInfo.
		if(workingPath == null || "".equals(workingPath))
		{
			workingPath = getTempDirectory(backupSet.getProjectInfo());
		}
        if (enableVSS == null)
        {
            enableVSS = new Boolean(isVssSupported(backupSet.getProjectInfo()));
        }		
  
	    backupSet.setWorkingDir(workingPath);
        // Temp files are kept only for the two system backup types; every other type deletes them.
        boolean deleteTempFile = 
        		!backupSetType.equals("Microsoft Windows System Backup") && 
        		!backupSetType.equals("System State") ? true:false;
            backupSet.setDeleteTempFile(deleteTempFile);
        backupSet.setFollowLink(true);
        backupSet.setShadowCopyEnabled(enableVSS);
        backupSet.setUploadPermission(true);
     	// Every set leaves here with GzipBestSpeedCompression, following links, and upload
     	// permission on.
     	backupSet.setCompressType("GzipBestSpeedCompression");
	}
	
	public static BackupSet newBackupSet(ProjectInfo projectInfo, String backupSetType, String idSuffix, String workingPath, Boolean enableVSS)
	{
		BackupSet backupSet = new BackupSet(projectInfo);
		backupSet.setType(backupSetType);
		
		// The name always uses index 1 with no uniqueness check, unlike createUiBackupSet.
		String backupSetName = buildBackupSetFolderName(backupSet.getType(), 1);
		if(backupSetName != null && !"".equals(backupSetName))
		{
			backupSet.setName(backupSetName);			
		}		
		

		// Local scheduling is switched on only when reporting is enabled and no feature flag is
		// set; only then are default schedules added below.
		backupSet.setRunScheduleOnThisComputer(ProjectInfo.getConstant().isReportingEnabled() && !hasFeatureFlags());
		if(backupSet.isRunScheduleOnThisComputer())
		{  
                ScheduleSettings scheduleSettings = backupSet.getScheduleSettings();
                String defaultBackupSetName = backupSet.getType();
                // Defaults are added only when the set has no schedule of any of the four kinds.
                int scheduleCount = scheduleSettings.getDailySchedules().size() + scheduleSettings.getWeeklySchedules().size() + scheduleSettings.getMonthlySchedules().size() + scheduleSettings.getCustomSchedules().size();
				if(scheduleCount <= 0)
                {
                    AbstractSchedule schedule = null;
                    // The two system backup types get one weekly schedule with only day index 6
                    // enabled.
                    if(     defaultBackupSetName.equals("Microsoft Windows System Backup") ||
                            defaultBackupSetName.equals("System State")
                            )
                    {
                        WeeklySchedule weeklySchedule = new WeeklySchedule();
                        schedule = weeklySchedule;
                        weeklySchedule.setScheduleName(buildScheduleName(weeklySchedule, 1));
                        weeklySchedule.setTime(new Time(8, 0, -1));
                        weeklySchedule.setDay(0, false);
                        weeklySchedule.setDay(1, false);
                        weeklySchedule.setDay(2, false);
                        weeklySchedule.setDay(3, false);
                        weeklySchedule.setDay(4, false);
                        weeklySchedule.setDay(5, false);
                        weeklySchedule.setDay(6, true);
                        scheduleSettings.addWeeklySchedule(weeklySchedule);
                    }
                    else if(defaultBackupSetName.equals("Microsoft SQL Server") ||
                            defaultBackupSetName.equals("MySQL") ||
                            defaultBackupSetName.equals("Oracle Database Server") ||
                            defaultBackupSetName.equals("Microsoft Exchange Server") ||
                            defaultBackupSetName.equals("Lotus Domino")                        
                            )
                    {
                        // The five database and mail server types get one daily schedule.
                        DailySchedule dailySchedule = new DailySchedule();
                        schedule = dailySchedule;
                        dailySchedule.setScheduleName(buildScheduleName(dailySchedule, 1));
                        dailySchedule.setTime(new Time(20, 0, -1));
                        scheduleSettings.addDailySchedule(dailySchedule);
                    }
                    else if(defaultBackupSetName.equals("Microsoft Windows Virtualization") ||
                    		 defaultBackupSetName.equals("VMware Virtualization")
	                        )
	                    {
	                        // The two virtualization types get one daily schedule with a later
	                        // time than the database types.
	                        DailySchedule dailySchedule = new DailySchedule();
	                        schedule = dailySchedule;
	                        dailySchedule.setScheduleName(buildScheduleName(dailySchedule, 1));
	                        dailySchedule.setTime(new Time(21, 0, -1));
	                        
	                        scheduleSettings.addDailySchedule(dailySchedule);
	                    }
                    else
                    {
                        // Every other type, FILE included, gets a weekly schedule enabled on day
                        // indexes 1 through 5.
                        WeeklySchedule weeklySchedule = new WeeklySchedule();
                        schedule = weeklySchedule;
                        weeklySchedule.setScheduleName(buildScheduleName(weeklySchedule, 1));
                        weeklySchedule.setTime(new Time(19, 0, -1));
                        weeklySchedule.setDay(0, false);
                        weeklySchedule.setDay(1, true);
                        weeklySchedule.setDay(2, true);
                        weeklySchedule.setDay(3, true);
                        weeklySchedule.setDay(4, true);
                        weeklySchedule.setDay(5, true);
                        weeklySchedule.setDay(6, false);
                        scheduleSettings.addWeeklySchedule(weeklySchedule);
                    }
                    
                    // Every non-FILE set switches the new schedule to backup type DATABASE;
                    // schedule is non-null here because every branch above assigns it.
                    if(!defaultBackupSetName.equals("FILE"))
                    {
                        schedule.setBackupType("DATABASE");
                    }
                }
		}  						

		// multiDest is false, so no local destination is seeded here; only the concurrency level
		// is set.
		initDestinationSettings(backupSet.getDestinationSettings(), null, false, 1);      
        initEncryptionSettings(backupSet.getEncryptionSettings());
        
        // The CDP object is replaced when its class does not fit the set type: FILE needs
        // FileCDPSettings, any other type DatabaseCDPSettings; a fitting object is kept and
        // reinitialized.
        AbstractCDPSettings cdpSettings = backupSet.getCdpSettings();
        if("FILE".equals(backupSet.getType()))
        {
            if(!(cdpSettings instanceof FileCDPSettings))
            {
                cdpSettings = new FileCDPSettings();
                backupSet.setCdpSettings(cdpSettings);
            }
        }
        else
        {
            if(!(cdpSettings instanceof DatabaseCDPSettings))
            {
                cdpSettings = new DatabaseCDPSettings();
                backupSet.setCdpSettings(cdpSettings);
            }
        }
        backupSet.setRunCdpOnThisComputer(false);
        initCdpSettings(cdpSettings);
      
        
		initInFileDeltaSettings(backupSet.getInFileDeltaSettings());
        initRetentionPolicySettings(backupSet.getRetentionPolicySettings());

        FilterSettings filterSettings = backupSet.getFilterSettings();
        filterSettings.setEnabled(false);
        
        // Both command lists are cleared through the set's own list objects, so the new set starts
        // with no pre- or post-backup commands.
        ArrayList preCommandList = backupSet.getPreCommandList();
        ArrayList postCommandList = backupSet.getPostCommandList();
        preCommandList.clear();
        postCommandList.clear();
        
        backupSet.setShowLogoutBackupReminderOnThisComputer(isReminderEnabled());
        backupSet.setShowOfflineBackupReminderOnThisComputer(isReminderEnabled());
        
        initReminderSettings(backupSet.getReminderSettings());
        
        // Equivalent to calling initBandwidthSettings.
        BandwidthControlSettings bandwidthControlSettings = backupSet.getBandwidthControlSettings();
        bandwidthControlSettings.setEnabled(false);
        
		// Runs after the per-area initializers, computing the temp path and VSS support itself
		// when the caller passed empty or null values.
		initBackupSetDefaults(backupSet, workingPath, enableVSS);
        
        // FileSettings is the fallback for FILE and any unlisted type; each listed type string
        // gets its matching settings class, and both mailbox spellings share one.
        AbstractApplicationSettings appSettings = new FileSettings();
        String bst = backupSetType;
        if(bst.equals("Lotus Notes"))
        {   
        	appSettings = new LotusNotesSettings();     	
        }
        else if(bst.equals("Lotus Domino"))
        {
        	appSettings = new LotusDominoSettings();     	
        }
        else if(bst.equals("Microsoft Exchange Server"))
        {
        	appSettings = new MSExchangeSettings();     	
        }
        else if(bst.equals("Microsoft Exchange Mail")||
        	 	bst.equals("Microsoft Exchange Mail (MAPI)")
        	 	)
        {
        	appSettings = new MSExMailboxSettings();     	
        }
        else if(bst.equals("Microsoft SQL Server"))
        {
        	appSettings = new MSSQLSettings();     	
        }
        else if(bst.equals("MySQL"))
        {
        	appSettings = new MySQLSettings();     	
        }
        else if(bst.equals("Oracle Database Server"))
        {
        	appSettings = new OracleSettings();     	
        }
        else if(bst.equals("System State"))
        {
        	appSettings = new MSWindowsSystemStateSettings();     	
        }
        else if(bst.equals("Microsoft Windows System Backup"))
        {
        	appSettings = new MSWindowsSystemSettings();     	
        }
        else if(bst.equals("ShadowProtect Bare Metal"))
        {
            appSettings = new ShadowProtectSettings();     	
        }
        else if(bst.equals("Microsoft Windows Virtualization"))
        {
        	appSettings = new MSHypervSettings();     	
        }
        else if(bst.equals("VMware Virtualization"))
        {
        	appSettings = new VMwareSettings();     	
        }
        backupSet.setApplicationSettings(appSettings);
		
		return backupSet;	
	}
	
	public static ArrayList<BackupSet> createDefaultBackupSets(ProjectInfo projectInfo)
	{
        // Returns an empty list, not null, when no types are enabled.
        NamePair[] backupSetTypes = getBackupSetTypes();
        ArrayList<BackupSet> backupSets = new ArrayList<BackupSet>();
        if(backupSetTypes != null &&
           backupSetTypes.length > 0)
        {
            // The temp directory and VSS support are computed once and shared by every set, so
            // drives and shadow copy are not probed again for each type.
            String workingPath = getTempDirectory(projectInfo);
            Boolean enableVSS = new Boolean(isVssSupported(projectInfo));
            for(NamePair backupSetType: backupSetTypes)
            {
                backupSets.add(newBackupSet(projectInfo, backupSetType.getName(), null, workingPath, enableVSS));
            }
        }	    
        
        return backupSets;	    
	}
	
	// Returns a fixed code for April to June 2014, otherwise an empty string
	public static String getCodeForMonth()
	{
		// Calendar.MONTH counts from zero, so the three checked values are three consecutive
		// months; any other month or year leaves the result empty.
		String mediaid = "";
		Calendar cal = LogUtil.currentCalendar();
		if(cal.get(Calendar.YEAR) == 2014)
		{
			int mon = cal.get(Calendar.MONTH);
			
			if(mon == 3)
			{
				mediaid = "3c43b02113";
			}
			else if(mon == 4)
			{
				mediaid = "f04c61474d";				
			}
			else if(mon == 5)
			{
				mediaid = "443cff8f64";				
			}
		}
		
		return mediaid;
	}
	
	public static ArrayList<Link> parseBackupFileEntries(String entries) throws BfsException
	{
		// Entries are separated by ";"; null or empty pieces from the split are skipped, and a
		// BfsException from Link.parseLink aborts the whole parse.
		String bfestr[] = StringUtil.split(entries, ";");
		ArrayList<Link> bfes = new ArrayList<Link>(64);
		for(int i = 0; i < bfestr.length; i++)
		{
			if(bfestr[i] == null ||
			   "".equals(bfestr[i]))
			{
			    continue;
			}

			// Links are kept in input order, which formatEntries preserves when writing them back.
			bfes.add(Link.parseLink(bfestr[i]));
		}
		
		return bfes;
	}
	
	public static String toEntryString(ArrayList<Link> bfes)
	{
		return formatEntries(bfes, true);
	}
	
	public static String formatEntries(ArrayList<Link> bfes, boolean encoded)
	{
		// Joins with ";" and no trailing separator, the layout parseBackupFileEntries reads back;
		// an empty list yields an empty string.
		StringBuffer sb = new StringBuffer(4096);
		for(int i = 0; i < bfes.size(); i++)
		{
			if(i > 0)
			{
				sb.append(";");
			}
			sb.append(bfes.get(i).toLinkString(encoded));
		}
		
		return sb.toString();
	}	
	
	public static String removeBackupFileEntry(String entries, BackupFile backupFile)
		throws BfsException
	{
        // Removes only the first Link whose four fields match, pairing set name with
        // getInBackupJob, target path with getType, key with getFullPath and source path with
        // getBackupJob; a Link with a null field throws NullPointerException.
        ArrayList<Link> bfes = parseBackupFileEntries(entries);
        for(Iterator<Link> it = bfes.iterator(); it.hasNext();)
        {
            Link bfe = (Link)it.next();
            String setId = bfe.getSetName();
            String dstPath = bfe.getTargetPath();
            String key = bfe.getKey();
            String srcPath = bfe.getSourcePath();
            if(setId.equals(backupFile.getInBackupJob()) &&
               dstPath.equals(backupFile.getType()) &&
               key.equals(backupFile.getFullPath()) &&
               srcPath.equals(backupFile.getBackupJob()))
            {
                it.remove();
                break;
            }
        }       
        
        // The list is written back in encoded form whether or not an entry matched.
        return formatEntries(bfes, true);		
	}
	
	public static <T> T parseJson(String json, Class<T> clazz) throws IOException
	{
	    ObjectMapper mapper = new ObjectMapper();    
	    // Unknown JSON fields are ignored instead of failing, so extra server-side fields do not
	    // break parsing.
	    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	    // Malformed JSON surfaces as an IOException from Jackson; a new ObjectMapper is built on
	    // each call.
	    return mapper.readValue(json, clazz);
	   
	}
	
	/**
	 * URL-encode a path, using %20 for spaces.
	 */
	@SneakyThrows
	public static String urlEncodePath(String path) throws IOException
	{
		try
		{
			// URLEncoder writes spaces as "+", so each "+" becomes "%20"; a literal plus was
			// already encoded as "%2B" and is unaffected, e.g. "a b+c" becomes "a%20b%2Bc".
			// Slashes are encoded too, "/" becoming "%2F".
			return URLEncoder.encode(path, "UTF-8").replaceAll("\\+", "%20");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new CloudException("Unable to encode path: " + path, e);
		}
	}
	
	@SneakyThrows
	public static <T> T parseJsonBytes(String json, Class<T> clazz)
	{
	    ObjectMapper mapper = new ObjectMapper();    
	    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	    // Same settings as parseJson, but parses json.getBytes() in the platform default charset;
	    // @SneakyThrows lets IOException escape without a throws clause.
	    return mapper.readValue(json.getBytes(), clazz);
	}

	public static String urlEncode(String s)
	{
		// A null input maps to the empty string instead of throwing.
		if(s == null)
		{
			return "";
		}
		
		try
		{
			return URLEncoder.encode(s, "UTF8");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException("UnsupportedEncodingException");
		}
	}
	
	public static String urlEncodeBytes(String s)
	{
		if(s == null)
		{
			return "";
		}
		
		try
		{
			// Form-style encoding over UTF-8 bytes: only ASCII letters and digits pass through, a
			// space becomes "+", and every other byte becomes "%" plus lowercase hex, e.g. "a b/é"
			// gives "a+b%2f%c3%a9". Unlike URLEncoder, "-", "_", "." and "*" are escaped too.
			byte bb[] = s.getBytes("UTF8");
			StringBuffer sb = new StringBuffer("");
			byte shb[] = new byte[1];
			for(int i = 0; i < bb.length; i++)
			{
				int c = (int)bb[i];
				// Java bytes are signed, so byte values 128..255 arrive negative and adding 256
				// restores them.
				if(c < 0)
				{
					c += 256;
				}
				
				if(
					(c >= (int)'0' && c <= (int)'9') ||
					(c >= (int)'a' && c <= (int)'z') ||
					(c >= (int)'A' && c <= (int)'Z'))
				{
					shb[0] = bb[i];
					sb.append(new String(shb));
				}
				else if(c == (int)' ')
				{
					sb.append("+");
				}
				else if(c < 16)
				{
					sb.append("%0" + Integer.toHexString(c));
				}
				else
				{
					sb.append("%" + Integer.toHexString(c));
				}
			}
			s = sb.toString();
			return s;
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException("UnsupportedEncodingException");
		}
	}
	
	/**
	 * Decode a URL-encoded string into bytes.
	 * Returns the undecoded bytes if an escape sequence is malformed.
	 * 
	 * @param s encoded string
	 * @return decoded bytes
	 */
	public static byte[] urlDecode(String s)
	{
		if(s == null)
		{
			return new byte[0];
		}
		
		// Works on the default-charset bytes of s; each "%XY" collapses three bytes into one and
		// "+" becomes a space, so the output never exceeds the input length and dbb can be sized
		// to it.
		byte sbb[] = s.getBytes();
		byte dbb[] = new byte[sbb.length];
		int di = 0;
		for(int i = 0; i < sbb.length; i++)
		{
			byte b = sbb[i];
			if(b == (byte)'%')
			{
				try
				{
					// A "%" with fewer than two bytes after it throws IndexOutOfBoundsException
					// and a pair such as "zz" throws NumberFormatException; both hit the catch
					// below.
					s = new String(sbb, i + 1, 2).toUpperCase();
					dbb[di] = (byte)Integer.parseInt(s, 16);
					// Skips the two hex digits; the loop's own i++ then moves past them.
					i += 2;
				}
				catch(NumberFormatException | IndexOutOfBoundsException e)
				{
					// couldn't fix it
					return sbb;
				}
			}
			else if(b == (byte)'+')
			{
				dbb[di] = (byte)' ';
			}
			else
			{
				dbb[di] = b;
			}
			di++;			
		}
		
		s = null;
		// Trims the buffer to the di decoded bytes, e.g. "a%20b" (5 bytes) gives 3 bytes.
		byte bb[] = new byte[di];
		System.arraycopy(dbb, 0, bb, 0, di);
		dbb = null;
		
		return bb;
	}	

	public static byte[] decodeName(String s)
	{
		return urlDecode(s);
	}

	/** True for the link types a backup records: junction points, symbolic links and named pipes. */
	public static boolean isLink(byte type)
	{
		return type == 16 || type == 17 || type == 18 || type == 33 || type == 34 || type == 49 || type == 50;
	}

	/**
	 * Parse a NUL-terminated name field of a tar header: one character per byte.
	 */
	public static StringBuffer parseName(byte[] header, int offset, int length)
	{
		// Stops at the first NUL or after length bytes; & 0xff maps each byte to the char with the
		// same 0..255 value, so bytes above 127 become Latin-1 characters rather than negative
		// values.
		StringBuffer result = new StringBuffer(length);
		for (int i = offset; i < offset + length && header[i] != 0; i++)
		{
			result.append((char) (header[i] & 0xff));
		}
		return result;
	}

	/**
	 * Parse an octal string.
	 * @param buffer The buffer from which to parse.
	 * @param offset The offset into the buffer from which to parse.
	 * @param length The number of header bytes to parse.
	 * @return The long value of the octal string.
	 */
	public static long parseOctal(byte[] buffer, int offset, int length)
	{
		// Leading spaces and zeros are skipped as padding; after the first significant digit, a
		// zero counts normally and a space or NUL ends the number, e.g. "  0017 " then NUL gives
		// 15 (1 × 8 + 7).
		long result = 0;
		boolean stillPadding = true;
		int end = offset + length;
		int start = offset;
		for (int i = start; i < end; i++)
		{
			if (buffer[i] == 0)
				break;
			// Spaces and zeros are both treated as padding only until the first significant digit
			// has been seen.
			if (buffer[i] == (byte) ' ' || buffer[i] == '0')
			{
				if(stillPadding == true)
				{
					continue;
				}
				if (buffer[i] == (byte) ' ')
				{
					break;
				}
			}
			stillPadding = false;
			// Each digit shifts the running total left three bits, i.e. multiplies it by 8, then
			// adds the digit's value.
			result = (result << 3) + (buffer[i] - '0');
		}
		return result;
	}
	
	/**
	 * Read an ASCII string up to the first null byte.
	 * @param buffer The buffer from which to read.
	 * @param offset The offset into the buffer from which to read.
	 * @param length The maximum number of bytes to read.
	 * @return The string read.
	 */
	public static StringBuffer readAsciiString(byte[] buffer, int offset, int length)
	{
		// Stops at the first NUL or after length bytes, whichever comes first.
		StringBuffer result = new StringBuffer(length);
		int end = offset + length;
		int start = offset;
		for (int i = start; i < end; i++)
		{
			if (buffer[i] == 0)
				break;
			result.append((char) buffer[i]);
		}
		return result;
	}
	
	/**
	 * Write an ASCII string into a buffer, padding with null bytes.
	 */
	public static int writeAsciiString(StringBuffer value, byte[] buf, int offset, int length)
	{
		// Copies at most length characters, truncating longer values, then fills the rest of the
		// field with NULs; each char is narrowed to its low byte.
		int idx = 0;
		while(idx < length && idx < value.length())
		{
			buf[offset + idx] = (byte) value.charAt(idx);
			idx++;
		}
		while(idx < length)
		{
			buf[offset + idx] = 0;
			idx++;
		}
		
		// Returns the offset just past the field, so several field writes can be chained.
		return offset + length;
	}

	/**
	 * Write an octal value to a buffer.
	 */
	public static int writeOctal(long value, byte[] buf, int offset, int length)
	{
		// Fills a fixed-width field from right to left: NUL in the last byte, a space before it,
		// then octal digits, then leading spaces; e.g. value 8 with length 8 gives four spaces,
		// "10", a space and a NUL.
		int idx = length - 1;
		buf[offset + idx] = 0; // Trailing null
		--idx;
		buf[offset + idx] = (byte) ' '; // Trailing blank
		--idx;
		// Zero is written as a single "0", since the digit loop below writes nothing for a zero
		// value.
		if (value == 0)
		{ // Zero case is special
			buf[offset + idx] = (byte) '0';
			--idx;
		}
		else
		{
			// Loop until done or buffer overflows
			for (long v = value; idx >= 0 && v > 0; --idx)
			{
				// v & 7 takes the lowest octal digit; the loop stops once idx passes 0, so a value
				// with more than length - 2 digits keeps only its low-order digits.
				buf[offset + idx] = (byte) ((byte) '0' + (byte) (v & 7)); // Octal
				v >>= 3; // Right shift 3 bits
			}
		}
		// Leading blanks
		while (idx >= 0)
		{
			// Any bytes left of the digits are padded with spaces.
			buf[offset + idx] = (byte) ' ';
			--idx;
		}
		return offset + length;
	}

	/**
	 * Write a twelve-byte octal long integer into a buffer.
	 * The length argument is not used; twelve bytes are always written.
	 * @param value The value to write
	 * @param buf The buffer to receive the output.
	 * @param offset The offset into the buffer to store the value.
	 * @param length Not used.
	 * @return The updated offset
	 */
	public static int writeOctalTwelve(long value, byte[] buf, int offset, int length)
	{
		// Formats into a 13-byte scratch field, placing digits in bytes 0..10 and the space in
		// byte 11; copying only the first 12 bytes leaves out the trailing NUL, e.g. value 8 gives
		// nine spaces, "10" and a space.
		byte t[] = new byte[13];
		
		writeOctal(value, t, 0, 13);
		System.arraycopy(t, 0, buf, offset, 12);

		return offset + 12;
	}

    public static boolean areListsEqual(ArrayList<? extends Object> aList, ArrayList<? extends Object> anotherList)
    {
        // Two nulls count as equal and a null against a non-null as unequal; otherwise
        // ArrayList.equals compares the elements in order with equals.
        if(aList == null)
        {
            if(anotherList == null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return aList.equals(anotherList);
        }
    }
    
    /**
     * Convert an array list to a string.
     * @param list The input array list.
     * @return result The resultant string.
     */
    public static boolean isSameList(ArrayList<String> aList, ArrayList<String> anotherList)
    {
        // Delegates to areListsEqual.
        return areListsEqual(aList, anotherList);
    }

    public static String listToString(ArrayList<? extends Object> list)
    {
        // Joins items with ", "; a null list gives "null", a null item the text "null", and an
        // empty list the empty string.
        String result = "";
        if(list == null)
        {
            result = "null";
        }
        else
        {
            for(Object item: list)
            {
                if(!"".equals(result))
                {
                    result += ", ";
                }
                result += item == null ? "null" : item.toString();
            }
        }
        
        return result;
    }
    
    public static Color parseColor(String value)
    {
        // Parses a hex RGB string such as "FF8000"; any failure, null or a leading "#" included,
        // gives black, and this Color constructor yields an opaque colour.
        try
        {
            return new Color(Integer.parseInt(value, 16));
        }
        catch(Exception e)
        {
            return Color.BLACK;
        }
    }
    
    public static Color withAlpha(Color color, float alpha)
    {
        if(color == null)
        {
            return null;
        }

        // Alpha is clamped to 0..1 and scaled to 0..255 with rounding, e.g. 0.5 gives (int)(127.5
        // + 0.5) = 128.
        alpha = Math.max(alpha, 0.0f);
        alpha = Math.min(alpha,  1.0f);
        
        return new Color(color.getRed(), color.getGreen(), color.getBlue(),
                                    (int) (alpha * 0xFF + 0.5));
    } 
    
    public static void centerWindow(Window window)
    {
        // Centers within the usable screen area from getMaximumWindowBounds, e.g. bounds 1920 wide
        // from x 0 and a window 800 wide give x = 560.
        Dimension d = window.getSize();
        
        // Compute new location
        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        
        // On an axis where the window is not smaller than the usable area, the window keeps the
        // area's origin.
        int x = bounds.x;
        if(bounds.width > d.width)
        {
            int offsetX = (bounds.width - d.width) / 2;
            x += offsetX;
            x += Math.min(0, bounds.width - d.width - offsetX);
        }
        int y = bounds.y;
        if(bounds.height > d.height)
        {
            int offsetY = (bounds.height - d.height) / 2;
            y += offsetY;
            y += Math.min(0, bounds.height - d.height - offsetY);
        }
        
        window.setLocation(x, y);
    }
    
    public static void sizeWindowToScreen(Window window, int width, int height)
    {
        // Compute new size
        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        
        // Each axis is capped at 1024 by 768 or at the usable screen size, whichever is smaller.
        int w = Math.min(1024, bounds.width);
        int h = Math.min(768, bounds.height);
        
        window.setSize(w, h);
    }

    /**
     * Use a regular expression to check the format of an email address
     *
     * @param email the email
     * @return true if the given email  is a valid format email address
     */
    public static boolean isValidEmail(String email)
    {
        Pattern pattern;
        Matcher matcher;
        // Accepts letters, digits, "_", "-" and "+" in the first local group with dot-separated
        // groups after it, and requires a domain whose last part is two or more letters, so an
        // address ending in a bare host name with no dot fails; null or empty gives false.
        String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        boolean isValid = false;
        if ((email != null) && (!("".equals(email))))
        {
            pattern = Pattern.compile(EMAIL_PATTERN);
            matcher = pattern.matcher(email);
            isValid = matcher.matches();
        }

        return isValid;
    }
	
    public static boolean isValidHostname(String hostname)
    {
        boolean isValid = false;
        if ((hostname != null) && (!("".equals(hostname))))
        {
            Pattern pattern;
            Matcher matcher;
            // Dot-separated labels of letters, digits and inner hyphens; a label may not start or
            // end with "-", and empty labels such as "a..b" or a trailing dot fail to match.
            String HOSTNAME_PATTERN = "^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$";
            pattern = Pattern.compile(HOSTNAME_PATTERN);
            matcher = pattern.matcher(hostname);
            isValid = matcher.matches();
        }
        return isValid;
    }

    public static boolean isValidHostName(String hostname)
    {
        return isValidHostname(hostname);
    }

    public static boolean isValidHostAddress(String ip)
    {
        return isValidIpAddress(ip);
    }

    public static boolean isValidIpAddress(String ip)
    {
        boolean isValid = false;
        if (ip != null && !"".equals(ip))
        {
            Pattern pattern;
            Matcher matcher;
            // Four dot-separated decimal parts, each 0..255 written without leading zeros, so a
            // part such as 01 or 256 fails; null or empty gives false.
            String IP_PATTERN = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";
            pattern = Pattern.compile(IP_PATTERN);
            matcher = pattern.matcher(ip);
            isValid = matcher.matches();
        }
        return isValid;
    }

    public static boolean isValidPort(String port)
    {
        // Null, empty or non-numeric text returns false, as do values of zero or below.
        if ((port == null) || (("".equals(port))))
        {
            return false;
        }
        try
        {
            int i = Integer.parseInt(port);
            if(i <= 0  || i > 65536)  // Invalid Port
                return false;
        }
        catch (Exception e)
        {
            return false;
        }
        return true;

    }

    public static boolean isEsxServer(String aboutInfo)
    {
        // true only when isEsxiVersion rejects the text and "esx" still appears somewhere,
        // compared case-insensitively; a null aboutInfo throws NullPointerException.
        if(!isEsxiVersion(aboutInfo))
        {
            String aboutInfoLowerCase = aboutInfo.toLowerCase(Locale.US);
    
            if(aboutInfoLowerCase.indexOf("esx") >= 0)
            {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isEsxiVersion(String aboutInfo)
    {  
        // Any text containing "esxi" is accepted at once, compared in lower case with the US
        // locale.
        String aboutInfoLowerCase = aboutInfo.toLowerCase(Locale.US);

        if(aboutInfoLowerCase.indexOf("esxi") >= 0)
        {
            return true;
        }

        // Also accept "esx" and "3i" appearing as separate words
        boolean foundESX = false;
        boolean foundESXi = false;

        // Otherwise needs one space-separated token containing "esx" and another containing "3i",
        // e.g. "esx server 3i" is accepted; a single token containing both counts only as "esx"
        // because of the else-if.
        StringTokenizer st = new StringTokenizer(aboutInfoLowerCase, " ");
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();

            if(tok.indexOf("esx") >= 0)
            {
                foundESX = true;
            }
            else if(tok.indexOf("3i") >= 0)
            {
                foundESXi = true;
            }
        }

        if(foundESX && foundESXi)
        {
            return true;
        }

        return false;
    }

    private static String extractFieldValue(String params, String fieldName)
    {
        // Returns the rest of the first "|"-separated piece that starts with fieldName, or the
        // empty string when none does; a field value that itself contains "|" is split apart.
        String arr[] = StringUtil.split(params, "|");
        
        if(arr != null)
        {
            for(String s : arr)
            {
                if(s.startsWith(fieldName))
                {
                    return StringUtil.removePrefix(s, fieldName);
                }
            }
        }
        
        return "";
    }

    public static String buildVddkParams(String vddkFile,
                                         String encKey,
                                         String trackId,
                                         String type,
                                         String id,
                                         String pntId)
    {
        // Fields are joined with "|", e.g. ("f", "k", "t", "x", "7", null) gives
        // "vddkFile=f|key=k|trackId=t|type=x|id=7", and getVddkId then returns "7"; a null
        // argument becomes the text "null".
        String params = "vddkFile=" + vddkFile
                        + "|"
                        + "key=" + encKey
                        + "|"
                        + "trackId=" + trackId
                        + "|"
                        + "type=" + type
                        + "|"
                        + "id=" + id;

        // A null or empty pntId leaves the field out entirely, so getPntId then returns the empty
        // string.
        if(pntId != null && !"".equals(pntId))
        {
            params += "|"
                      + "pntid=" + pntId;
        }
        return params;
    }

    public static boolean isVddkFile(String item)
    {
        // true for strings laid out by buildVddkParams, whose first field starts with "vddkFile=".
        return item.startsWith("vddkFile=");
    }
    
    public static String getVddkFile(String params)
    {
        return extractFieldValue(params, "vddkFile=");
    }
    
    public static String getVddkKey(String params)
    {
        return extractFieldValue(params, "key=");
    }    
    
    public static String getTrackId(String params)
    {
        return extractFieldValue(params, "trackId=");
    }    
    
    public static String getVddkId(String params)
    {
        return extractFieldValue(params, "id=");
    }
    public static String getPntId(String params)
    {
        return extractFieldValue(params, "pntid=");
    }
    public static String normalizeType(String fileName, String type)
    {
        // Null, empty or "*" file names always map to "F"; otherwise "F" and "D" pass through and
        // any other type, null included, becomes "I".
        if(fileName == null || "".equals(fileName) || "*".equals(fileName))
        {
            return "F"; 
        }
        if("F".equals(type) || "D".equals(type))
        {
            return type;
        }
        else
        {
            return "I";
        }
    }
    
    public static void writeMapFile (String startTime, 
    								  Map System_Properties,
                                      String folderPath)
    throws java.io.IOException
    {
    	// folderPath names the output file itself, which FileOutputStream creates or truncates;
    	// the writer uses the platform default charset.
    	File wfinput = new File (folderPath);
    	FileOutputStream fos = new FileOutputStream(wfinput);
        OutputStreamWriter writer = new OutputStreamWriter (fos);
        writer.write(startTime);
        writer.write("\n");
        // Splits the map's toString on commas and writes each trimmed piece on its own line, so a
        // map printing as "{a=1, b=2}" yields the lines "{a=1" and "b=2}"; a value containing a
        // comma is split across lines.
        StringTokenizer st2 = new StringTokenizer(System_Properties.toString(), ",");
        while(st2.hasMoreTokens())
        {
            String token = st2.nextToken();
            writer.write(token.trim());
            writer.write("\n");
        }
        writer.close();
    }
    
    
    public static void copyStreamToFile(InputStream inputStream, String filePathString) throws IOException
    {
        // Creates or truncates the file and copies in 4096-byte chunks until read returns -1; the
        // output is closed in finally, while inputStream stays open for the caller.
        File file = new File(filePathString);
        byte[] buffer = new byte[4096]; // chunk size
        int bytesRead;

        FileOutputStream fos = new FileOutputStream(file);

        try 
        {
            while ((bytesRead = inputStream.read(buffer)) != -1) 
            {
                fos.write(buffer, 0, bytesRead);
            }
        } 
        finally 
        {
            fos.close();
        }
    }
    
    public static InputStream copyToFileAndReopen(InputStream source, String path) throws IOException
    {
        // Caller could pass in some arbitrary stream. This ensures 
        // the source stream is closed, regardless of implementation

        try
        {
            // When the copy throws, the source is still closed and no stream is returned;
            // otherwise the caller owns the FileInputStream returned below.
            copyStreamToFile(source, path);
        }
        finally
        {
            source.close();
        }
        
        // Reopen the copied file for the caller

        return new FileInputStream(path);
    }
    
    public static InputStream spoolToFile(InputStream source, String path) throws IOException
    {
        // Alias of copyToFileAndReopen.
        return copyToFileAndReopen(source, path);
    }

    public static boolean isSpecialByte(byte b){
		boolean isSpecialByte=false;
		// Accepts exactly the seven values isLink accepts (16, 17, 18, 33, 34, 49 and 50); this
		// first test rules out everything outside 16..50, negative bytes included.
		if((b<16)||(b>50)){
			isSpecialByte=false;
		}else if((b==18)||(b==17)||(b==16)||(b==33)||(b==50)){
			isSpecialByte=true;
		}else if((34==b)||(49==b)){
			isSpecialByte=true;
		}
	return isSpecialByte;
	}
   
   public static byte[] generateRandomKey() {
        // 32 random bytes from SecureRandom, the same size initEncryptionSettings uses for its
        // key.
        SecureRandom random = new SecureRandom();
        byte[] message = new byte[32];
        random.nextBytes(message);
        return message;
    }     
    
    public static long generateRandomLong() {
        Random randomGenerator = new Random();
        long random = randomGenerator.nextLong();
        // Negative draws are negated to fold them onto their positive counterparts.
        if(random < 0) {
            return -random;
        } else {
            return random;
        }
    }  
    
    public static File resolveChildFile(File parent, String child)
    {
        return new File(parent, child);
    }
    
    @SneakyThrows
    public static void verifyRequest(AbstractShopRespApi response, long number)
    {
   	 // Checks the echoed random number first, then the timestamp's age; 300000 ms is 5 × 60 ×
   	 // 1000, and @SneakyThrows lets either exception escape even if it is checked.
   	 if (number != response.getFraudproofRandomNumber())
        {
            throw new InvalidRandomNumberRequestException("The security number verification is failed");
        }
   	 // requests older than five minutes are rejected
   	 if (BackupDateUtil.isExpired(response.getFraudproofTimestamp(), 300000L))
        {
            throw new InvalidConnectRequestException("The request has expired");
        }
    }
    
    public static String getProductCode(String httpServerName) 
    {
        // Only the exact, case-sensitive string "cbp" gives "CBP"; anything else, null included,
        // gives "CBL".
        String productCode;
        if ("cbp".equals(httpServerName))
        {
            productCode = "CBP";
        }
        else
        {
            productCode = "CBL";
        }
        return productCode;
    }
   
    /**
     * This method will convert the saved bandwidth setting to bandwidth throttle object
     * 
     * @param bcs
     * The saved bandwidth setting
     * 
     * @return BandwidthThrottle
     */
    public static BandwidthThrottle toBandwidthThrottle(BandwidthControlSettings bcs)
    {
        // A null setting, a disabled one, or one with no controls returns a freshly created
        // throttle with no rate set.
        if(bcs == null)
        {
            return BandwidthThrottle.create();
        }
        
        ArrayList<BandwidthControl> bcsArrayList = bcs.getBandwidthControls();
        
        if(!bcs.isEnabled() ||
           bcsArrayList == null ||
           bcsArrayList.isEmpty())
        {
            return BandwidthThrottle.create();
        }
        else
        {
            BandwidthThrottle bt = BandwidthThrottle.create();
            BandwidthScheduleBuilder bsb = new BandwidthScheduleBuilder();
            // Each non-null control becomes one slot whose day, hour and minute values are
            // narrowed to byte; null entries are skipped.
            for(BandwidthControl b : bcsArrayList)
            {
                if(b == null)
                {
                    continue;
                }
                bsb.add(new BandwidthSlot((byte) 0,
                                          (byte)b.getStartDay(),
                                          (byte)b.getStartHour(),
                                          (byte)b.getStartMinute(),
                                          (byte)b.getEndDay(),
                                          (byte)b.getEndHour(),
                                          (byte)b.getEndMinute(),
                                          b.getMaxTransferRateInBps()));
            }
            
            // A result of -1 leaves the throttle without a rate, as if no controls had been given.
            long schedule = bsb.encode((byte) 0);
            if(schedule != -1)
            {
                bt.setRate(schedule);
            }
            
            return bt;
        }
    }
    
    public static void ensureLogFile(File rlDir, String computerName, String values, String random) 
            throws IOException
    {
        // Creates rlDir and its "Backup" subfolder when they are missing, before the log file is
        // touched.
        if(!FileUtil.isDirectory2(rlDir))
        {
            FileUtil.makeDirectory(rlDir);
        }

        File rlfDir = new File(rlDir, "Backup");
        if(!FileUtil.isDirectory2(rlfDir))
        {
            FileUtil.makeDirectory(rlfDir);
        }
        
        if(!FileUtil.isDirectory2(rlfDir))
        {
            FileUtil.makeDirectory(rlfDir);
        }
        // File name is computerName, values and random joined by "+" with ".log" appended, e.g.
        // ("pc1", "20", "ab") gives "pc1+20+ab.log".
        String fileName = new StringBuffer().append(computerName).append("+").append(values).append("+").append(random).append(".log").toString();
        File dayRlf = new File(rlfDir, fileName);
        if(FileUtil.isDirectory2(dayRlf))
        {
            dayRlf.setLastModified(System.currentTimeMillis());
        }
        else
        {
            dayRlf.createNewFile();
        }        
    }	

	/**
	 * True when the licence server last reported more use of the licence module of this backup
	 * set's type than the licence allows; false where no licence manager can be had.
	 */
	public static boolean isQuotaExceeded(BackupSet backupSet)
	{
		// A null set or missing ProjectInfo gives false before the licence manager is consulted.
		ProjectInfo projectInfo = ProjectHolder.getProjectInfo();
		if (backupSet == null || projectInfo == null) return false;
		try
		{
			LicenseManager2 licenseManager = projectInfo.getLicenseManager();
			ArrayList<BackupSet> sets = new ArrayList<BackupSet>();
			sets.add(backupSet);
			// The set is wrapped in a one-element list to ask which licence modules it needs; each
			// module is matched by ID against the cached usage, and the first match with a
			// positive exceeded count returns true. Any exception, a null manager included, ends
			// in false.
			for (com.ixdaria.afc.lic.bean.RequestModule module : licenseManager.getRequestModules(sets))
				for (com.ixdaria.afc.lic.bean.ResponseModuleUsage usage : licenseManager.getCachedModuleUsage())
					if (usage.getModuleId() == module.getModuleId() && usage.getExceeded() > 0) return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}
}
