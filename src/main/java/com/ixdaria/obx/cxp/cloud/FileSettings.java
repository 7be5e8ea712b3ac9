/*
 * Holds seven on/off choices for Windows locations and mail stores as a settings object whose
 * named values are kept by the AbstractApplicationSettings base. The boolean fields are the
 * working copy. preWrite pushes them into stored values under hyphenated keys, and postRead pulls
 * them back after the base class has read its own values, so the two methods must use the same
 * seven key strings. equals, copyTo, createDefault and clone all work on the fields, with copyInto
 * doing the field-by-field copy.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;

public class FileSettings extends AbstractApplicationSettings
{
	private boolean windowsDesktop;
	
	private boolean windowsMyDocuments;
	
	private boolean windowsFavourites;
	
	private boolean windowsOutlook;
	
	private boolean windowsOutlookExpress;
	
	private boolean windowsMail;
	
	private boolean windowsLiveMail;

	public FileSettings()
	{
		// Chains to the full constructor with an empty version and all seven flags false.
		this("", false, false, false, false, false, false, false);
	}
	
	public FileSettings(String sVersion, boolean bDesktop, boolean bMyDocuments, boolean bFavourites,
						boolean bOutlook, boolean bOutlookExpress, boolean bMail, boolean bLiveMail)
	{
		// The base constructor receives this class's fully qualified name, not a name supplied by
		// the caller.
		super(FileSettings.class.getName());
		setVersion(sVersion);
		windowsDesktop = bDesktop;
		windowsMyDocuments = bMyDocuments;
		windowsFavourites = bFavourites;
		windowsOutlook = bOutlook;
		windowsOutlookExpress = bOutlookExpress;
		windowsMail = bMail;
		windowsLiveMail = bLiveMail;
	}
	
	// accessor
	public final boolean getWindowsDesktop()
	{
		return windowsDesktop;
	}
	
	// mutator
	public final void setWindowsDesktop(boolean bDesktop)
	{
		windowsDesktop = bDesktop;
	}
	
	// accessor
	public final boolean getWindowsMyDocuments()
	{
		return windowsMyDocuments;
	}
	
	// mutator
	public final void setWindowsMyDocuments(boolean bMyDocuments)
	{
		windowsMyDocuments = bMyDocuments;
	}
	
	// accessor
	public final boolean getWindowsFavourites()
	{
		return windowsFavourites;
	}
	
	// mutator
	public final void setWindowsFavourites(boolean bFavourites)
	{
		windowsFavourites = bFavourites;
	}
	
	// accessor
	public final boolean getWindowsOutlook()
	{
		return windowsOutlook;
	}
	
	public final void setWindowsOutlook(boolean bOutlook)
	{
		windowsOutlook = bOutlook;
	}
	
	// accessor
	public final boolean getWindowsOutlookExpress()
	{
		return windowsOutlookExpress;
	}
	
	// mutator
	public final void setWindowsOutlookExpress(boolean bOutlookExpress)
	{
		windowsOutlookExpress = bOutlookExpress;
	}
	
	// accessor
	public final boolean getWindowsMail()
	{
		return windowsMail;
	}
	
	// mutator
	public final void setWindowsMail(boolean bMail)
	{
		windowsMail = bMail;
	}
	
	// accessor
	public final boolean getWindowsLiveMail()
	{
		return windowsLiveMail;
	}
	
	// mutator
	public final void setWindowsLiveMail(boolean bLiveMail)
	{
		windowsLiveMail = bLiveMail;
	}
	
	protected void preWrite()
	{
		// The base class writes its values first, then each flag replaces the stored value under
		// its key; these key strings must match the ones read in postRead.
		super.preWrite();
		updateValue("windows-desktop", windowsDesktop);
		updateValue("windows-my-documents", windowsMyDocuments);
		updateValue("windows-favourites", windowsFavourites);
		updateValue("windows-outlook", windowsOutlook);
		updateValue("windows-outlook-express", windowsOutlookExpress);
		updateValue("windows-mail", windowsMail);
		updateValue("windows-live-mail", windowsLiveMail);
	}
	
	protected void postRead()
		throws InvalidValueTypeExpt
	{
		// Base values are read before the flags. If a getBooleanValue call throws
		// InvalidValueTypeExpt, the fields assigned before it keep their new values and the later
		// ones keep their old values.
		super.postRead();
		windowsDesktop = getBooleanValue("windows-desktop");
		windowsMyDocuments = getBooleanValue("windows-my-documents");
		windowsFavourites = getBooleanValue("windows-favourites");
		windowsOutlook = getBooleanValue("windows-outlook");
		windowsOutlookExpress = getBooleanValue("windows-outlook-express");
		windowsMail = getBooleanValue("windows-mail");
		windowsLiveMail = getBooleanValue("windows-live-mail");
	}
	
	public boolean equals(Object oObj)
	{
		// A failed base comparison makes the objects unequal; only after it passes are the seven
		// flags compared in order, and the first difference decides.
		if (!super.equals(oObj))
			return false;
		else if (!(oObj instanceof FileSettings))
			return false;
		else
		{
			FileSettings oSettings = (FileSettings) oObj;
			if (windowsDesktop != oSettings.windowsDesktop)
				return false;
			else if (windowsMyDocuments != oSettings.windowsMyDocuments)
				return false;
			else if (windowsFavourites != oSettings.windowsFavourites)
				return false;
			else if (windowsOutlook != oSettings.windowsOutlook)
				return false;
			else if (windowsOutlookExpress != oSettings.windowsOutlookExpress)
				return false;
			else if (windowsMail != oSettings.windowsMail)
				return false;
			else if (windowsLiveMail != oSettings.windowsLiveMail)
				return false;
			else
				return true;
		}
	}
	
	public String toString()
	{
		// version is a base-class field; the flags print in the same order as the constructor's
		// parameters.
		return new StringBuffer("File Settings").append(": Version = ").append(version).append(
			", Windows Desktop = ").append(windowsDesktop).append(", Windows My Documents = ").append(
			windowsMyDocuments).append(", Windows Favourites = ").append(windowsFavourites).append(
			", Windows Outlook = ").append(windowsOutlook).append(", Windows Outlook Express = ").append(
			windowsOutlookExpress).append(", Windows Mail = ").append(windowsMail).append(
			", Windows Live Mail = ").append(windowsLiveMail).toString();
	}
	
	private FileSettings newDefaultInstance()
	{
		// Builds a fresh object and copies this object's version and flags into it, so the result
		// mirrors the current values rather than the all-false defaults; createDefault and clone
		// both go through here.
		return copyInto(new FileSettings());
	}
	
	private FileSettings copyInto(AbstractApplicationSettings oSettings)
	{
		// A null target gets a new instance. A target of another settings type is rejected with a
		// RuntimeException before any field is copied.
		if (oSettings == null)
			return newDefaultInstance();
		else if(!(oSettings instanceof FileSettings))
			throw new RuntimeException("Incompatible type for cloning, FileSettings object is required.");

		FileSettings oNew = (FileSettings) oSettings;
		// The target is passed to the base class's copyTo before the seven flags are assigned
		// directly.
		super.copyTo(oNew);

	    oNew.windowsDesktop = windowsDesktop;
	    oNew.windowsMyDocuments = windowsMyDocuments;
	    oNew.windowsFavourites = windowsFavourites;
	    oNew.windowsOutlook = windowsOutlook;
	    oNew.windowsOutlookExpress = windowsOutlookExpress;
	    oNew.windowsMail = windowsMail;
	    oNew.windowsLiveMail = windowsLiveMail;

	    return oNew;
	}
	
	public final AbstractApplicationSettings copyTo(AbstractApplicationSettings oSettings)
	{
		// Returns the filled target itself, or a newly built copy when given null.
		return copyInto(oSettings);
	}
	
	public final AbstractApplicationSettings createDefault()
	{
		return newDefaultInstance();
	}
	
	public Object clone()
	{
		return newDefaultInstance();
	}
}
