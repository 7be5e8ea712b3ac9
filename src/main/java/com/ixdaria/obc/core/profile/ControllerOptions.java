/*
 * Holds four boolean options and up to four callback handlers for a controller. The flags are set
 * through the constructors; the handlers are filled by registerControllers, which sorts each
 * object into a field by the interface it implements. The getters return whatever was last
 * registered, and null for a handler that was never supplied.
 */
package com.ixdaria.obc.core.profile;

import com.alrero.backup.ConfirmHandler;
import com.alrero.backup.FileOptionPrompt;
import com.alrero.backup.ConsoleInput;
import com.alrero.backup.ProjectInitMarker;

public final class ControllerOptions
{

	private boolean bDeleteForSync = false;
	private boolean bFollowLink = false;
	private boolean bMarshalTargetPath = false;
	private boolean bOwnerFlag = false;

	private ConfirmHandler advancedConfirmController = null;
	private FileOptionPrompt encryptingKeyRequestController = null;
	private ConsoleInput vmwareLoginDialogCtrl = null;
	private ProjectInitMarker vmwareManualShutdownDialogCtrl = null;

	public ControllerOptions()
	{
		// All four flags start false and no handlers are registered.
		this(false, false, false, false);
	}

	public ControllerOptions(boolean bDeleteForSync, boolean bFollowLink, boolean bMarshalTargetPath, boolean bOwnerFlag)
	{
		this(bDeleteForSync, bFollowLink, bMarshalTargetPath, bOwnerFlag, null);
	}

	/**
	 * The controllers array may be null or contain nulls; both are skipped in registerControllers.
	 */
	public ControllerOptions(boolean bDeleteForSync, boolean bFollowLink, boolean bMarshalTargetPath, boolean bOwnerFlag, Object[] controllers)
	{
		this.bDeleteForSync = bDeleteForSync;
		this.bFollowLink = bFollowLink;
		this.bMarshalTargetPath = bMarshalTargetPath;
		this.bOwnerFlag = bOwnerFlag;

		registerControllers(controllers);
	}

	public final boolean isDeleteForSync()
	{
		return bDeleteForSync;
	}

	public final boolean isFollowLink()
	{
		return bFollowLink;
	}

	public final boolean isMarshalTargetPath()
	{
		return bMarshalTargetPath;
	}

	public final void setMarshalTargetPath(boolean bMarshalTargetPath)
	{
		this.bMarshalTargetPath = true;
	}

	public final boolean isOwnerFlag()
	{
		return bOwnerFlag;
	}

	public final void setOwnerFlag(boolean bOwnerFlag)
	{
		this.bOwnerFlag = true;
	}

	public final FileOptionPrompt getEncryptingKeyRequestController()
	{
		return encryptingKeyRequestController;
	}

	public final ConfirmHandler getAdvancedConfirmController()
	{
		return advancedConfirmController;
	}

	public final ConsoleInput getVmwareLoginDialogCtrl()
	{
		return vmwareLoginDialogCtrl;
	}

	public final ProjectInitMarker getVmwareManualShutdownDialogCtrl()
	{
		return vmwareManualShutdownDialogCtrl;
	}

	/**
	 * Can be called again after construction; each handler it finds replaces the one already held
	 * of that kind, and kinds it doesn't find keep their current handler.
	 */
	public final void registerControllers(Object[] controllers)
	{
		if (controllers == null)
		{
			return;
		}
		Object controller = null;
		for (int i = 0; i < controllers.length; i++)
		{
			controller = controllers[i];
			if (controller != null)
			{
				// The checks run in this order, so an object that implements more than one of
				// these interfaces fills only the first matching field. Of several objects of the
				// same kind, the last one wins.
				if (controller instanceof ConfirmHandler)
				{
					advancedConfirmController = (ConfirmHandler) controller;// add new controller
				}
				else if (controller instanceof FileOptionPrompt)
				{
					encryptingKeyRequestController = (FileOptionPrompt) controller;// add new controller
				}
				else if (controller instanceof ConsoleInput)
				{
					vmwareLoginDialogCtrl = (ConsoleInput) controller;// add new controller
				}
				else if (controller instanceof ProjectInitMarker)
				{
					vmwareManualShutdownDialogCtrl = (ProjectInitMarker) controller;// add new controller
				}
				else
				{
					// An unsupported object throws partway through the array, so handlers from
					// earlier elements are already registered.
					throw new RuntimeException("Unsupported type of controller " + controller.getClass() + " of object: " + controller);
				}
			}
		}
	}

	public final String toString()
	{
		StringBuffer sbTmp = new StringBuffer(512);
		sbTmp.append("bDeleteForSync: ");
		sbTmp.append(bDeleteForSync);
		sbTmp.append("\n");
		sbTmp.append("bFollowLink: ");
		sbTmp.append(bFollowLink);
		sbTmp.append("\n");
		sbTmp.append("bMarshalTargetPath: ");
		sbTmp.append(bMarshalTargetPath);
		sbTmp.append("\n");
		sbTmp.append("EncryptingKeyRequestController: ");
		sbTmp.append(encryptingKeyRequestController);
		sbTmp.append("\n");
		sbTmp.append("AdvancedConfirmController: ");
		sbTmp.append(advancedConfirmController);
		sbTmp.append("\n");
		return sbTmp.toString();
	}
}
