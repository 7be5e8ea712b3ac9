/*
 * Stores the Windows event log options as a settings key: one master enable flag plus thirteen
 * per-category log flags. preWrite flattens the fields into named boolean entries and postRead
 * loads them back, so both must use the same entry names. validate checks only the key's fixed
 * namespace, and equals compares the fourteen flags. copy, copyTo and clone duplicate the flags
 * and the allow-multiple setting into another instance.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;

public class WindowsEventLogSettings
extends Key
{
	/**
	 * The fields are the working state; the key's stored entries are rewritten from them only in
	 * preWrite.
	 */
	private boolean enable;
	private boolean logError;
	private boolean logWarn;
	private boolean logInfo;
	private boolean logProfile;
	private boolean logBuy;
	private boolean logUtilities;
	private boolean logBackup;
	private boolean logLicense;
	private boolean logLoginLogout;
	private boolean logRestore;
	private boolean logSoftwareUpdate;
	private boolean logServices;
	private boolean logReport;

	/**
	 * Every flag starts false.
	 */
	public WindowsEventLogSettings()
	{
		this(false, false, false, false, false, false, false, false,
			 false, false, false, false, false, false);
	}

	public WindowsEventLogSettings(boolean enable, boolean logError, boolean logWarn, boolean logInfo,
								   boolean logProfile, boolean logBuy, boolean logUtilities, boolean logBackup,
								   boolean logLicense, boolean logLoginLogout, boolean logRestore,
								   boolean logSoftwareUpdate, boolean logServices, boolean logReport)
	{
		// This key name must match the string validate compares against; changing one without the
		// other makes validate throw.
		super("com.ixdaria.obx.cxp.cloud.WindowsEventLogSettings");
		
		// Allow-multiple is switched off at construction; copyTo copies the current value to the
		// target.
		setAllowMultiple(false);
		
		this.enable = enable;
		this.logError = logError;
		this.logWarn = logWarn;
		this.logInfo = logInfo;
		this.logProfile = logProfile;
		this.logBuy = logBuy;
		this.logUtilities = logUtilities;
		this.logBackup = logBackup;
		this.logLicense = logLicense;
		this.logLoginLogout = logLoginLogout;
		this.logRestore = logRestore;
		this.logSoftwareUpdate = logSoftwareUpdate;
		this.logServices = logServices;
		this.logReport = logReport;
	}

	/**
	 * Each accessor pair reads or writes one field directly; stored entries change only when
	 * preWrite runs.
	 */
	public final boolean isEnabled()
	{
		return enable;
	}

	public final void setEnabled(boolean enable)
	{
		this.enable = enable;
	}

	public final boolean isErrorEnabled()
	{
		return logError;
	}

	public final void setErrorEnabled(boolean logError)
	{
		this.logError = logError;
	}

	public final boolean isWarnEnabled()
	{
		return logWarn;
	}

	public final void setWarnEnabled(boolean logWarn)
	{
		this.logWarn = logWarn;
	}
	
	public final boolean isInfoEnabled()
	{
		return logInfo;
	}
	
	public final void setInfoEnabled(boolean logInfo)
	{
		this.logInfo = logInfo;
	}

	public final boolean isProfileEnabled()
	{
		return logProfile;
	}

	public final void setProfileEnabled(boolean logProfile)
	{
		this.logProfile = logProfile;
	}
	
	public final boolean isBuyEnabled()
	{
		return logBuy;
	}
	
	public final void setBuyEnabled(boolean logBuy)
	{
		this.logBuy = logBuy;
	}
	
	public final boolean isUtilitiesEnabled()
	{
		return logUtilities;
	}
	
	public final void setUtilitiesEnabled(boolean logUtilities)
	{
		this.logUtilities = logUtilities;
	}
	
	public final boolean isBackupEnabled()
	{
		return logBackup;
	}
	
	public final void setBackupEnabled(boolean logBackup)
	{
		this.logBackup = logBackup;
	}
	
	public final boolean isLicenseEnabled()
	{
		return logLicense;
	}
	
	public final void setLicenseEnabled(boolean logLicense)
	{
		this.logLicense = logLicense;
	}
	
	public final boolean isLoginLogoutEnabled()
	{
		return logLoginLogout;
	}
	
	public final void setLoginLogoutEnabled(boolean logLoginLogout)
	{
		this.logLoginLogout = logLoginLogout;
	}
	
	public final boolean isRestoreEnabled()
	{
		return logRestore;
	}
	
	public final void setRestoreEnabled(boolean logRestore)
	{
		this.logRestore = logRestore;
	}
	
	public final boolean isSoftwareUpdateEnabled()
	{
		return logSoftwareUpdate;
	}
	
	public final void setSoftwareUpdateEnabled(boolean logSoftwareUpdate)
	{
		this.logSoftwareUpdate = logSoftwareUpdate;
	}
	
	public final boolean isServicesEnabled()
	{
		return logServices;
	}
	
	public final void setServicesEnabled(boolean logServices)
	{
		this.logServices = logServices;
	}
	
	public final boolean isReportEnabled()
	{
		return logReport;
	}
	
	public final void setReportEnabled(boolean logReport)
	{
		this.logReport = logReport;
	}

	/**
	 * Rebuilds the stored entries from the fields: existing values are cleared, then one boolean
	 * entry per field is written, enable first.
	 */
	protected void preWrite()
	{
		this.clearValues();

		// These entry names are the ones postRead reads. Renaming one side alone makes that flag
		// reload as false, or, for enable, reach getBooleanValue with no entry.
		this.updateValue("enable", enable);

		this.updateValue("log-error", logError);
		this.updateValue("log-warn", logWarn);
		this.updateValue("log-info", logInfo);
		this.updateValue("log-profile", logProfile);
		this.updateValue("log-buy", logBuy);
		this.updateValue("log-utilities", logUtilities);
		this.updateValue("log-backup", logBackup);
		this.updateValue("log-license", logLicense);
		this.updateValue("log-login-logout", logLoginLogout);
		this.updateValue("log-restore", logRestore);
		this.updateValue("log-software-update", logSoftwareUpdate);
		this.updateValue("log-services", logServices);
		this.updateValue("log-report", logReport);
	}

	protected void postRead()
	throws SettingException.InvalidValueTypeExpt
	{
		// Unlike the thirteen category flags, enable has no presence check, so its entry goes
		// straight to getBooleanValue.
		enable = getBooleanValue("enable");
		// A missing category entry reads as false, so settings stored without log-report load with
		// that flag off. A present entry goes through getBooleanValue, whose InvalidValueTypeExpt
		// this method declares.
		logError = this.getValue("log-error") == null ? false : getBooleanValue("log-error");
		logWarn = this.getValue("log-warn") == null ? false : getBooleanValue("log-warn");
		logInfo = this.getValue("log-info") == null ? false : getBooleanValue("log-info");
		logProfile = this.getValue("log-profile") == null ? false : getBooleanValue("log-profile");
		logBuy = this.getValue("log-buy") == null ? false : getBooleanValue("log-buy");
		logUtilities = this.getValue("log-utilities") == null ? false : getBooleanValue("log-utilities");
		logBackup = this.getValue("log-backup") == null ? false : getBooleanValue("log-backup");
		logLicense = this.getValue("log-license") == null ? false : getBooleanValue("log-license");
		logLoginLogout = this.getValue("log-login-logout") == null ? false : getBooleanValue("log-login-logout");
		logRestore = this.getValue("log-restore") == null ? false : getBooleanValue("log-restore");
		logSoftwareUpdate = this.getValue("log-software-update") == null ? false : getBooleanValue("log-software-update");
		logServices = this.getValue("log-services") == null ? false : getBooleanValue("log-services");
		logReport = this.getValue("log-report") == null ? false : getBooleanValue("log-report");
	}

	public void validate()
	throws SettingException
	{
		// Only the namespace is checked; the flag values are not validated.
		String name = this.getKeyName();

		if (!name.equals("com.ixdaria.obx.cxp.cloud.WindowsEventLogSettings") )
			throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.WindowsEventLogSettings") ;
	}

	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof WindowsEventLogSettings) )
		{
			return false;
		}
		else
		{
			// All fourteen flags must match; the key name and the allow-multiple setting are not
			// compared.
			WindowsEventLogSettings s = (WindowsEventLogSettings)o;
			if (this.enable != s.enable)
			{
				return false;
			}
			else if(this.logError != s.logError)
			{
				return false;
			}
			else if(this.logWarn != s.logWarn)
			{
				return false;
			}
			else if(this.logInfo != s.logInfo)
			{
				return false;
			}
			else if(this.logProfile != s.logProfile)
			{
				return false;
			}
			else if(this.logBuy != s.logBuy)
			{
				return false;
			}
			else if(this.logUtilities != s.logUtilities)
			{
				return false;
			}
			else if(this.logBackup != s.logBackup)
			{
				return false;
			}
			else if(this.logLicense != s.logLicense)
			{
				return false;
			}
			else if(this.logLoginLogout != s.logLoginLogout)
			{
				return false;
			}
			else if(this.logRestore != s.logRestore)
			{
				return false;
			}
			else if(this.logSoftwareUpdate != s.logSoftwareUpdate)
			{
				return false;
			}
			else if(this.logServices != s.logServices)
			{
				return false;
			}
			else if(this.logReport != s.logReport)
			{
				return false;
			}

			return true;
		}
	}

	public String toString()
	{
		// Lists the fourteen flags in field order, separated by commas, after a fixed prefix.
		StringBuffer buf = new StringBuffer("Windows Event Log Settings: ");
	   	buf.append("Enabled = ").append(this.enable).append(", ");
	   	buf.append("log error = ").append(this.logError).append(", ");
	   	buf.append("log warn = ").append(this.logWarn).append(", ");
	   	buf.append("log info = ").append(this.logInfo).append(", ");
	   	buf.append("log profile = ").append(this.logProfile).append(", ");
	   	buf.append("log buy = ").append(this.logBuy).append(", ");
	   	buf.append("log utilities = ").append(this.logUtilities).append(", ");
	   	buf.append("log backup = ").append(this.logBackup).append(", ");
	   	buf.append("log license = ").append(this.logLicense).append(", ");
	   	buf.append("log login/logout = ").append(this.logLoginLogout).append(", ");
	   	buf.append("log restore = ").append(this.logRestore).append(", ");
	   	buf.append("log software update = ").append(this.logSoftwareUpdate).append(", ");
	   	buf.append("log services = ").append(this.logServices).append(", ");
	   	buf.append("log report = ").append(this.logReport);
	   	
	   	return buf.toString();
	}

	/**
	 * A default instance is created and then overwritten by copyTo.
	 */
	public final WindowsEventLogSettings copy()
	{
		return (WindowsEventLogSettings)copyTo(new WindowsEventLogSettings());
	}

	public final WindowsEventLogSettings copyTo(WindowsEventLogSettings x)
	{
		// A null target yields a fresh copy instead, so the result is not always the argument.
		if (x == null)
		{
			return this.copy();
		}
		else
		{
			// Otherwise the target is overwritten in place and returned itself, so a.copyTo(b) ==
			// b. Only the allow-multiple setting and the fourteen fields are transferred, not the
			// stored entries.
			x.setAllowMultiple(isAllowMultiple());
			x.enable = this.enable;
			x.logError = this.logError;
			x.logWarn = this.logWarn;
			x.logInfo = this.logInfo;
			x.logProfile = this.logProfile;
			x.logBuy = this.logBuy;
			x.logUtilities = this.logUtilities;
			x.logBackup = this.logBackup;
			x.logLicense = this.logLicense;
			x.logLoginLogout = this.logLoginLogout;
			x.logRestore = this.logRestore;
			x.logSoftwareUpdate = this.logSoftwareUpdate;
			x.logServices = this.logServices;
			x.logReport = this.logReport;
			return x;
		}
	}

	/**
	 * Returns a copy made through copy rather than through Object.clone.
	 */
	public Object clone()
	{
		return this.copy();
	}
}
