/*
 * Builds list entries for backup destinations. Each entry wraps an AbstractDestination and uses
 * its name as title, a one-line summary from describe as subtitle, and its type name as detail.
 * The detail string also picks the entry's icon through lookupIcon. Both lookupIcon and describe
 * walk the same chain of type-name comparisons against the CloudType-derived constants. Icons are
 * static fields loaded once per class, and refresh rebuilds the three strings from the wrapped
 * destination after it changes.
 */
package com.alrero.backup;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.backupsets.JBSetDestinationItemPanel;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.RackspaceLocation;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AWSCompatibleDestination;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.AmazonS3Destination;
import com.ixdaria.obx.cxp.cloud.CTYunDestination;
import com.ixdaria.obx.cxp.cloud.DropboxDestination;
import com.ixdaria.obx.cxp.cloud.FtpDestination;
import com.ixdaria.obx.cxp.cloud.GoogleCloudStorageDestination;
import com.ixdaria.obx.cxp.cloud.GoogleDriveDestination;
import com.ixdaria.obx.cxp.cloud.OneDriveDestination;
import com.ixdaria.obx.cxp.cloud.OpenStackDestination;
import com.ixdaria.obx.cxp.cloud.RackspaceDestination;
import com.ixdaria.obx.cxp.cloud.ScpDestination;
import com.ixdaria.obx.cxp.cloud.SftpDestination;
import com.ixdaria.obx.cxp.cloud.WindowsAzureDestination;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class DestinationListItem extends ListItem
{
	/**
	 * Each destination type has one icon in each of the four sizes lookupIcon accepts (16, 24, 32,
	 * 48). The 16px images come from the system image folder and the larger ones from the image
	 * root. All of them are created once, when the class is initialised.
	 */
	private static final Icon dstn_Local_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_local.png"));
	private static final Icon dstn_Local_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_local_24.png"));
	private static final Icon dstn_Local_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_local_32.png"));
	private static final Icon dstn_Local_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_local_48.png"));
	private static final Icon dstn_AmazonS3_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_AmazonS3.png"));
	private static final Icon dstn_AmazonS3_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_AmazonS3_24.png"));
	private static final Icon dstn_AmazonS3_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_AmazonS3_32.png"));
	private static final Icon dstn_AmazonS3_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_AmazonS3_48.png"));
	private static final Icon dstn_AWS_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_AWS.png"));
	private static final Icon dstn_AWS_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_AWS_24.png"));
	private static final Icon dstn_AWS_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_AWS_32.png"));
	private static final Icon dstn_AWS_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_AWS_48.png"));
	private static final Icon dstn_GCS_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_GCS.png"));
	private static final Icon dstn_GCS_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_GCS_24.png"));
	private static final Icon dstn_GCS_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_GCS_32.png"));
	private static final Icon dstn_GCS_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_GCS_48.png"));
	private static final Icon dstn_GDrive_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_GDrive.png"));
	private static final Icon dstn_GDrive_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_GDrive_24.png"));
	private static final Icon dstn_GDrive_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_GDrive_32.png"));
	private static final Icon dstn_GDrive_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_GDrive_48.png"));
	private static final Icon dstn_MicrosoftAzure_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_WindowsAzure.png"));
	private static final Icon dstn_MicrosoftAzure_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_WindowsAzure_24.png"));
	private static final Icon dstn_MicrosoftAzure_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_WindowsAzure_32.png"));
	private static final Icon dstn_MicrosoftAzure_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_WindowsAzure_48.png"));
	private static final Icon dstn_OneDrive_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_OneDrive.png"));
	private static final Icon dstn_OneDrive_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_OneDrive_24.png"));
	private static final Icon dstn_OneDrive_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_OneDrive_32.png"));
	private static final Icon dstn_OneDrive_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_OneDrive_48.png"));
	private static final Icon dstn_Rackspace_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_Rackspace.png"));
	private static final Icon dstn_Rackspace_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_Rackspace_24.png"));
	private static final Icon dstn_Rackspace_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_Rackspace_32.png"));
	private static final Icon dstn_Rackspace_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_Rackspace_48.png"));
	private static final Icon dstn_OpenStack_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_OpenStack.png"));
	private static final Icon dstn_OpenStack_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_OpenStack_24.png"));
	private static final Icon dstn_OpenStack_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_OpenStack_32.png"));
	private static final Icon dstn_OpenStack_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_OpenStack_48.png"));
	private static final Icon dstn_Dropbox_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_Dropbox.png"));
	private static final Icon dstn_Dropbox_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_Dropbox_24.png"));
	private static final Icon dstn_Dropbox_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_Dropbox_32.png"));
	private static final Icon dstn_Dropbox_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_Dropbox_48.png"));
	private static final Icon dstn_CTYun_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_CTYun.png"));
	private static final Icon dstn_CTYun_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_CTYun_24.png"));
	private static final Icon dstn_CTYun_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_CTYun_32.png"));
	private static final Icon dstn_CTYun_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_CTYun_48.png"));
	private static final Icon dstn_FTP_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_FTP.png"));
	private static final Icon dstn_FTP_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_FTP_24.png"));
	private static final Icon dstn_FTP_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_FTP_32.png"));
	private static final Icon dstn_FTP_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_FTP_48.png"));
	private static final Icon dstn_SFTP_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_SFTP.png"));
	private static final Icon dstn_SFTP_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_SFTP_24.png"));
	private static final Icon dstn_SFTP_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_SFTP_32.png"));
	private static final Icon dstn_SFTP_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_SFTP_48.png"));
	private static final Icon dstn_SCP_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_SCP.png"));
	private static final Icon dstn_SCP_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_SCP_24.png"));
	private static final Icon dstn_SCP_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_SCP_32.png"));
	private static final Icon dstn_SCP_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_SCP_48.png"));
	/**
	 * Pooled destinations use these group icons rather than a per-provider image.
	 */
	private static final Icon dstnGroup_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_dstnGroup.png"));
	private static final Icon dstnGroup_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstnGroup_24.png"));
	private static final Icon dstnGroup_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstnGroup_32.png"));
	private static final Icon dstnGroup_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstnGroup_48.png"));
	
	/**
	 * lookupIcon and describe compare a destination's type name with these strings using equals. A
	 * type name that matches none of them gets the local icons from lookupIcon and a null summary
	 * from describe.
	 */
	public static final String typeLocal = CloudType.Local.name();
	public static final String typeS3 = CloudType.S3.name();
	public static final String typeAWSCompatible = CloudType.AWSCompatible.name();
	public static final String typeGCS = CloudType.GCS.name();
	public static final String typeGDrive = CloudType.GDrive.name();
	public static final String typeAzure = CloudType.Azure.name();
	public static final String typeOneDrive = CloudType.OneDrive.name();
	public static final String typeRackspace = CloudType.Rackspace.name();
	public static final String typeOpenStack = CloudType.OpenStack.name();
	public static final String typeDropbox = CloudType.Dropbox.name();
	public static final String typeCTYun =CloudType.CTYun.name();
	public static final String typeFTP = CloudType.FTP.name();
	public static final String typeSFTP = CloudType.SFTP.name();
	public static final String typeSCP = CloudType.SCP.name();
	public static final String typePooled = CloudType.Pooled.name();
	
	/**
	 * Passed by refresh to describe, where only the pooled branch reads it, appending the set's
	 * name in parentheses. Every constructor shown leaves it null.
	 */
	private BackupSet backupSet = null;
	
	/**
	 * The icon is chosen at 32px from the detail string. A null or unknown detail therefore shows
	 * the local 32px icon.
	 */
	private DestinationListItem(String title, String subtitle, String detail)
	{
		super(title, subtitle, detail);
		setIcon(lookupIcon(detail, 32));
    }

    /**
     * The subtitle is the empty string, and detail must be a type name for lookupIcon to pick a
     * matching icon.
     */
    public DestinationListItem(String title, String detail)
    {
    	this(title, "", detail);
    }
    
    /**
     * Delegates with a null backup set, so a pooled destination's initial subtitle is null.
     */
    public DestinationListItem(AbstractDestination dstnExt)
    {
    	this(null, dstnExt);
    }
    
    /**
     * A null destination produces null title, subtitle and detail, and therefore the local 32px
     * icon. Otherwise the subtitle is built by describe without a backup set.
     */
    private DestinationListItem(BackupSet bsExt, AbstractDestination dstnExt)
	{
		this(dstnExt == null ? null : dstnExt.getName(),
			 dstnExt == null ? null : describe(null, dstnExt),
			 dstnExt == null ? null : dstnExt.getTypeName());
		// Set after the delegating constructor, because this(...) must be the first statement.
		// getDestination and refresh read the destination back from this field.
		this.item = dstnExt;
		
		this.backupSet = null;
    }
	
	/**
	 * Recomputes title, subtitle and detail from the destination's current state, so edits to the
	 * destination show after a call. It does not call setIcon, so the icon set at construction
	 * stays as it was.
	 */
	public final void refresh()
	{
		AbstractDestination dstnExt = getDestination();
		// Entries whose item is not a destination, or is absent, are left unchanged.
		if (dstnExt == null) return;
		this.title = dstnExt.getName();
		this.subtitle = describe(backupSet, dstnExt);
		this.detail = dstnExt.getTypeName();
	}
	
    public final AbstractDestination getDestination()
    {
    	// Returns null both when item is null and when it holds some other kind of object, so
    	// callers must check the result.
    	return item instanceof AbstractDestination ? (AbstractDestination) item : null;
    }
    
    // the requested size is ignored; the 24px icon is always returned
    public final Icon getIcon(int size)	{ return lookupIcon(getDetail(), 24); }
    
    /**
     * Retrieve an icon image based on the specified destination type and size.
     * Unknown or null types fall back to the local destination icon.
     */
    public static Icon lookupIcon(String destinationType, int size)
    {
    	// A null type is handled here before any equals call. Unknown types reach the final else,
    	// which returns the same local icons.
    	if (destinationType == null || typeLocal.equals(destinationType))
    	{
    		// Sizes are matched exactly with no scaling. For example, a request for 20 throws a
    		// RuntimeException whose message names the size, and the same holds in every branch
    		// below.
    		switch (size)
    		{
        		case 16: return dstn_Local_16Icon;
        		case 24: return dstn_Local_24Icon;
        		case 32: return dstn_Local_32Icon;
        		case 48: return dstn_Local_48Icon;
        		default: throw new RuntimeException("[DestListItem.getLocalIcon] Icon size not supported: " + size);
    		}
    	}
    	else if (typeS3.equals(destinationType))
    	{
    		switch (size)
    		{
        		case 16: return dstn_AmazonS3_16Icon;
        		case 24: return dstn_AmazonS3_24Icon;
        		case 32: return dstn_AmazonS3_32Icon;
        		case 48: return dstn_AmazonS3_48Icon;
        		default: throw new RuntimeException("[DestListItem.getAmazonS3Icon] Icon size not supported: " + size);
    		}
    	}
    	else if (typeAWSCompatible.equals(destinationType))
    	{
    		switch (size)
    		{
        		case 16: return dstn_AWS_16Icon;
        		case 24: return dstn_AWS_24Icon;
        		case 32: return dstn_AWS_32Icon;
        		case 48: return dstn_AWS_48Icon;
        		default: throw new RuntimeException("[DestListItem.getAWSIcon] Icon size not supported: " + size);
    		}
    	}
    	else if (typeGCS.equals(destinationType))
    	{
    		switch (size)
    		{
        		case 16: return dstn_GCS_16Icon;
        		case 24: return dstn_GCS_24Icon;
        		case 32: return dstn_GCS_32Icon;
        		case 48: return dstn_GCS_48Icon;
        		default: throw new RuntimeException("[DestListItem.getGCSIcon] Icon size not supported: " + size);
    		}
    	}    	
    	else if (typeGDrive.equals(destinationType))
    	{
    		switch (size)
    		{
        		case 16: return dstn_GDrive_16Icon;
        		case 24: return dstn_GDrive_24Icon;
        		case 32: return dstn_GDrive_32Icon;
        		case 48: return dstn_GDrive_48Icon;
        		default: throw new RuntimeException("[DestListItem.getGDriveIcon] Icon size not supported: " + size);
    		}
    	}
    	else if (typeAzure.equals(destinationType))
    	{
    		switch (size)
    		{
        		case 16: return dstn_MicrosoftAzure_16Icon;
        		case 24: return dstn_MicrosoftAzure_24Icon;
        		case 32: return dstn_MicrosoftAzure_32Icon;
        		case 48: return dstn_MicrosoftAzure_48Icon;
        		default: throw new RuntimeException("[DestListItem.getWindowsAzureIcon] Icon size not supported: " + size);
    		}
    	}
    	else if (typeOneDrive.equals(destinationType))
    	{
    		switch (size)
    		{
        		case 16: return dstn_OneDrive_16Icon;
        		case 24: return dstn_OneDrive_24Icon;
        		case 32: return dstn_OneDrive_32Icon;
        		case 48: return dstn_OneDrive_48Icon;
        		default: throw new RuntimeException("[DestListItem.getOneDriveIcon] Icon size not supported: " + size);
    		}
    	}
    	else if (typeRackspace.equals(destinationType))
    	{
    		switch (size)
    		{
        		case 16: return dstn_Rackspace_16Icon;
        		case 24: return dstn_Rackspace_24Icon;
        		case 32: return dstn_Rackspace_32Icon;
        		case 48: return dstn_Rackspace_48Icon;
        		default: throw new RuntimeException("[DestListItem.getRackspaceIcon] Icon size not supported: " + size);
    		}
    	}
    	else if (typeOpenStack.equals(destinationType))
    	{
    		switch (size)
    		{
        		case 16: return dstn_OpenStack_16Icon;
        		case 24: return dstn_OpenStack_24Icon;
        		case 32: return dstn_OpenStack_32Icon;
        		case 48: return dstn_OpenStack_48Icon;
        		default: throw new RuntimeException("[DestListItem.getOpenStackIcon] Icon size not supported: " + size);
    		}
    	}
    	else if (typeDropbox.equals(destinationType))
    	{
    		switch (size)
    		{
        		case 16: return dstn_Dropbox_16Icon;
        		case 24: return dstn_Dropbox_24Icon;
        		case 32: return dstn_Dropbox_32Icon;
        		case 48: return dstn_Dropbox_48Icon;
        		default: throw new RuntimeException("[DestListItem.getDropboxIcon] Icon size not supported: " + size);
    		}
    	}
    	else if (typeCTYun.equals(destinationType))
    	{
    		switch (size)
    		{
        		case 16: return dstn_CTYun_16Icon;
        		case 24: return dstn_CTYun_24Icon;
        		case 32: return dstn_CTYun_32Icon;
        		case 48: return dstn_CTYun_48Icon;
        		default: throw new RuntimeException("[DestListItem.getCTYunIcon] Icon size not supported: " + size);
    		}
    	}
    	else if (typeFTP.equals(destinationType))
    	{
    		switch (size)
    		{
        		case 16: return dstn_FTP_16Icon;
        		case 24: return dstn_FTP_24Icon;
        		case 32: return dstn_FTP_32Icon;
        		case 48: return dstn_FTP_48Icon;
        		default: throw new RuntimeException("[DestListItem.getFTPIcon] Icon size not supported: " + size);
    		}
    	}
    	else if (typeSFTP.equals(destinationType))
    	{
    		switch (size)
    		{
        		case 16: return dstn_SFTP_16Icon;
        		case 24: return dstn_SFTP_24Icon;
        		case 32: return dstn_SFTP_32Icon;
        		case 48: return dstn_SFTP_48Icon;
        		default: throw new RuntimeException("[DestListItem.getSFTPIcon] Icon size not supported: " + size);
    		}
    	}
    	else if (typeSCP.equals(destinationType))
    	{
    		switch (size)
    		{
        		case 16: return dstn_SCP_16Icon;
        		case 24: return dstn_SCP_24Icon;
        		case 32: return dstn_SCP_32Icon;
        		case 48: return dstn_SCP_48Icon;
        		default: throw new RuntimeException("[DestListItem.getSCPIcon] Icon size not supported: " + size);
    		}
    	}
    	else if (typePooled.equals(destinationType))
    	{
    		// The pooled type maps to the group icon set.
    		switch (size)
    		{
        		case 16: return dstnGroup_16Icon;
        		case 24: return dstnGroup_24Icon;
        		case 32: return dstnGroup_32Icon;
        		case 48: return dstnGroup_48Icon;
        		default: throw new RuntimeException("[DestListItem.getPooledIcon] Icon size not supported: " + size);
    		}
    	}
    	else
		{
    		// Fallback for any type string that matched no constant above.
    		switch (size)
    		{
        		case 16: return dstn_Local_16Icon;
        		case 24: return dstn_Local_24Icon;
        		case 32: return dstn_Local_32Icon;
        		case 48: return dstn_Local_48Icon;
        		default: throw new RuntimeException("[DestListItem.getLocalIcon] Icon size not supported: " + size);
    		}
		}
    }

    // shows only the first 5 characters of a key
    private static String maskKey(String key)
    {
		// Example: "AKIAXYZ123" becomes "AKIAX***". Keys of five characters or fewer, such as
		// "abc", are returned unchanged, and null stays null.
		if (key != null && key.length() > 5)
			return key.substring(0, 5) + "***";
		return key;
    }
    
    /**
     * Without a backup set, the pooled branch has nothing to append and returns null.
     */
    public static String describe(AbstractDestination dst) { return describe(null, dst); }
    
	public static String describe(BackupSet bs, AbstractDestination dst)
	{
		// The type name selects which subclass the destination is cast to. If a destination's type
		// name and class disagree, the cast throws ClassCastException.
		if (dst == null) return null;
		String type = dst.getTypeName();
		
        if (typeLocal.equals(type))
		{
			// Local destinations are summarised by their top directory alone.
			return dst.getTopDir();
		}
		else if (typeS3.equals(type))
		{
			// The access key is masked by maskKey, and the top directory serves as the bucket
			// name. For example: "<S3_ACCESS_KEY_ID text>: AKIAX***, <BUCKET text>: mybucket".
			AmazonS3Destination s3Dst = (AmazonS3Destination)dst;
			return UIResources.resources.getMessage("S3_ACCESS_KEY_ID") + ": " + maskKey(s3Dst.getAccessKeyId()) + ", " + UIResources.resources.getMessage("BUCKET") + ": " + dst.getTopDir();
		}
		else if (typeAWSCompatible.equals(type))
		{
			AWSCompatibleDestination awsDst = (AWSCompatibleDestination)dst;
			// Host and port are joined with a colon, so a host "s3.example" on port 9000 gives
			// "<HOST text>: s3.example:9000, …", followed by the masked key and bucket.
			return UIResources.resources.getMessage("HOST") + ": " + awsDst.getHostName() + ":" + awsDst.getPort() +
					", " + UIResources.resources.getMessage("S3_ACCESS_KEY_ID") + ": " + maskKey(awsDst.getAccessKeyId()) + ", " + UIResources.resources.getMessage("BUCKET") + ": " + dst.getTopDir();
		}
		else if (typeGCS.equals(type))
		{
			GoogleCloudStorageDestination gcsDst = (GoogleCloudStorageDestination)dst;
			return UIResources.resources.getMessage("GCS_ACCESS_KEY") + ": " + maskKey(gcsDst.getAccessKeyId()) + ", " + UIResources.resources.getMessage("BUCKET") + ": " + dst.getTopDir();
		}
		else if (typeGDrive.equals(type))
		{
			GoogleDriveDestination gDriveDst = (GoogleDriveDestination)dst;
			// "Google " is a fixed prefix in front of the localised account label. A null display
			// name is concatenated as the text "null".
			return "Google " + UIResources.resources.getMessage("ACCOUNT") + ": " + gDriveDst.getUserDisplayName();
		}
		else if (typeAzure.equals(type))
		{
			WindowsAzureDestination azureDst = (WindowsAzureDestination)dst;
			return UIResources.resources.getMessage("WINDOWSAZURE_STORAGE_ACCOUNT_NAME") + ": " + azureDst.getAccountName() + ", "
				+ UIResources.resources.getMessage("CONTAINER") + ": " + dst.getTopDir(); 
		}
		else if (typeOneDrive.equals(type))
		{
			OneDriveDestination onedriveDst = (OneDriveDestination)dst;
			String userDisplayName = onedriveDst.getUserDisplayName();
			// When the OneDrive display name is null, no value is returned here; control falls out
			// of the chain to the final return null.
			if (userDisplayName != null)
				return "Microsoft " + UIResources.resources.getMessage("ACCOUNT") + ": " + userDisplayName;
		}
		else if (typeRackspace.equals(type))
		{
			// The stored region code is turned into a RackspaceLocation and then into a display
			// name. The result takes the form "user, storage: container@region".
			RackspaceDestination rcSpDst = (RackspaceDestination)dst;
			return UIResources.resources.getMessage("USERNAME") + ": " + rcSpDst.getUserName() + ", "
				+ UIResources.resources.getMessage("STORAGE") + ": " + rcSpDst.getTopDir() + "@" + 
				JBSetDestinationItemPanel.getRackspaceRegionDisplayName(RackspaceLocation.fromCode(rcSpDst.getRegion()));
		}
		else if (typeOpenStack.equals(type))
		{
			OpenStackDestination osDst = (OpenStackDestination)dst;
			// The storage part combines tenant, top directory and raw region, for example
			// "tenant/container@RegionOne". No display-name lookup is applied to the region here.
			return UIResources.resources.getMessage("HOST") + ": " + osDst.getHostName() + ":" + osDst.getPort() + ", "
				+ UIResources.resources.getMessage("STORAGE") + ": " + osDst.getTenantName() + "/" + osDst.getTopDir() + "@" + 
				osDst.getRegion();
		}
		else if (typeDropbox.equals(type))
		{
			DropboxDestination dropboxDst = (DropboxDestination)dst;
			return "Dropbox " + UIResources.resources.getMessage("ACCOUNT") + ": " + dropboxDst.getUserDisplayName();
		}
		else if (typeCTYun.equals(type))
		{
			CTYunDestination ctyunDst = (CTYunDestination)dst;
			// Same layout as S3: a masked access key followed by the bucket, which is the top
			// directory.
			return UIResources.resources.getMessage("CTYUN_ACCESS_KEY_ID") + ": " + maskKey(ctyunDst.getAccessKeyId()) 
					+ ", " + UIResources.resources.getMessage("BUCKET") + ": " + dst.getTopDir();
		}
		else if (typeFTP.equals(type))
		{
			FtpDestination ftpDst = (FtpDestination)dst; 
			// FTP, SFTP and SCP all use the same "host:port, user" layout. The only fields
			// included are host name, port and user name.
			return UIResources.resources.getMessage("HOST") + ": " + ftpDst.getHostName() + ":" + ftpDst.getPort()
					+ ", " + UIResources.resources.getMessage("USER") + ": " + ftpDst.getUserName();
		}
		else if (typeSFTP.equals(type))
		{
			SftpDestination sftpDst = (SftpDestination)dst;
			return UIResources.resources.getMessage("HOST") + ": " + sftpDst.getHostName() + ":" + sftpDst.getPort()
					+ ", " + UIResources.resources.getMessage("USER") + ": " + sftpDst.getUserName();
		}
		else if (typeSCP.equals(type))
		{
			ScpDestination scpDst = (ScpDestination)dst;
			return UIResources.resources.getMessage("HOST") + ": " + scpDst.getHostName() + ":" + scpDst.getPort()
					+ ", " + UIResources.resources.getMessage("USER") + ": " + scpDst.getUserName();
		}
		else if (typePooled.equals(type))
		{
            // Only a pooled destination with a known backup set gets a summary, in the form
            // "destination name (set name)".
            if (bs != null)
            	return dst.getName() + " (" + bs.getName() + ")";

			return null;
		}
		
		// Reached for unrecognised type names and for a OneDrive destination with no display name.
		return null;
    }

	public final String getDisplayName()
	{
		// Both getDisplayName and getName return the title, which refresh resets to the
		// destination's name.
		return getTitle();
	}

	public final String getName()
	{
		return getTitle();
	}
}
