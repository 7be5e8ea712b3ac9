/*
 * Runs in the background after an order to poll the shop for the order's delivery status, showing
 * progress text in a status panel of the owning wizard panel. When delivery completes and license
 * info was given, it activates the license and sends the result to the wizard's progress
 * listeners. Any failure sets a failure message and rethrows, so the SwingWorker result reports
 * it. The panel's OK button is disabled while polling and re-enabled on every exit from the
 * polling block.
 */
package com.ixdaria.AlreRo.ui.buy;

import com.ixdaria.AlreRo.ui.JMainFrame;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.lic.bean.ResponseLicenseInfo;
import com.ixdaria.afc.shop.bean.ResponseDeliveryStatus;
import com.alrero.backup.EnvironmentFlags;
import com.alrero.backup.License;
import com.alrero.backup.LicenseException;
import com.alrero.backup.ModuleUsageException;

import javax.swing.SwingWorker;

public final class DeliverStatusTask extends SwingWorker
{
	private String orderId = "";
	private ResponseLicenseInfo licenseInfo;
	private JBuyInappWizardPanel.DeliverStatusMessagePanel statusPanel;
	private final JBuyInappWizardPanel panel;

	public DeliverStatusTask(JBuyInappWizardPanel panel, String orderId, ResponseLicenseInfo licenseInfo)
	{
		this.panel = panel;
		this.statusPanel = panel.new DeliverStatusMessagePanel(JBuyInappWizardPanel.getWindowFrame(panel));
		this.orderId = orderId;
		this.licenseInfo = licenseInfo;
	}

	protected final Object doInBackground() throws Exception
	{
		return generateLicenseKey();
	}

	private String generateLicenseKey() throws Exception
	{
		// In offline mode the task returns at once, without polling or touching the status panel.
		if (EnvironmentFlags.offline)
		{
			return "";
		}

		int retryCount = 0;
		statusPanel.disableOKButton();
		String message = UIResources.resources.getMessage("GENERATING_LICENSE_KEY_MSG") + "...";
		try
		{
			if (JBuyInappWizardPanel.DEBUG_ENABLED) { System.out.println("[JBuyInappWizardPanel.DeliverStatusTask.doInBackground] Start getting delivery status"); }
			statusPanel.reportError(1, message);
			// The loop ends only by returning on "COMPLETED" or by throwing.
			while (true)
			{
				ResponseDeliveryStatus status = JBuyInappWizardPanel.getBuyManager(panel).getDeliveryStatus(orderId);
				if (status != null)
				{
					if ("COMPLETED".equals(status.getDeliveryStatus()))
					{
						message = UIResources.resources.getMessage("LICENSE_KEY_GENERATED_SUCCESSFULLY_MSG");
						if (JBuyInappWizardPanel.DEBUG_ENABLED) { System.out.println("[JBuyInappWizardPanel.DeliverStatusTask.doInBackground] " + message); }
						statusPanel.setStatusText(message);

						// Without license info, delivery still counts as successful and no
						// activation is attempted.
						if (licenseInfo != null)
						{
							// Activation failures are handled here and never reach the outer
							// catch, so the task still returns normally after them. A
							// ModuleUsageException still carries a license, so listeners receive
							// progress for it.
							try
							{
								JBuyInappWizardPanel.getSystemLogger(panel).logInfo("JBuyInappWizardPanel.DeliverStatusTask", "Buy", UIResources.resources.getMessage("LIC_RENEW"));

								License license = JBuyInappWizardPanel.getLicenseManager(panel).activateLicense(licenseInfo, true, true, false);
								JBuyInappWizardPanel.getListenerList(panel).fireProgress(license);
							}
							catch (ModuleUsageException mue)
							{
								License license = mue.getLicense();
								JBuyInappWizardPanel.getListenerList(panel).fireProgress(license);
							}
							catch (LicenseException le)
							{
								JMainFrame.handleException(JBuyInappWizardPanel.getOwnerFrame(panel), UIConstants.BUY_SECTION_COLOR, le);
							}
							catch (Throwable t)
							{
								JBuyInappWizardPanel.getSystemLogger(panel).logError("JBuyInappWizardPanel.DeliverStatusTask", "Buy", UIResources.resources.getMessage("LIC_FAILED_RENEW", t.getMessage()));
							}
						}

						return "";
					}
					else if ("PENDING".equals(status.getDeliveryStatus()))
					{
						String shortMessage = UIResources.resources.getMessage("GENERATING_LICENSE_KEY_MSG") + "...";
						// One extra dot is added per retry, so the third pending poll (retryCount
						// 2) shows the base message plus "..." plus "..".
						for (int i = 0; i < retryCount; i++)
						{
							shortMessage += ".";
						}

						if (JBuyInappWizardPanel.DEBUG_ENABLED) { System.out.println("[JBuyInappWizardPanel.DeliverStatusTask.doInBackground] " + shortMessage); }
						statusPanel.setStatusText(shortMessage);

						// The 21st pending poll, with retryCount 20, throws after 20 sleeps of 10
						// seconds, about 200 seconds of waiting.
						if (retryCount == 20)
						{
							throw new Exception(UIResources.resources.getMessage("RETRIED_BUT_STILL_FAIL_TO_GET_DELIVERY_STATUS_MSG"));
						}
						retryCount++;
						Thread.sleep(10000);
					}
					else
					{
						// Any status other than COMPLETED or PENDING is treated as a failure.
						throw new Exception(UIResources.resources.getMessage("DELIVERY_STATUS") + ": " + status.getStatus());
					}
				}
				else
				{
					throw new Exception(UIResources.resources.getMessage("FAIL_TO_GET_DELIVERY_STATUS_MSG"));
				}
			}
		}
		catch (Exception e)
		{
			if (JBuyInappWizardPanel.DEBUG_ENABLED) { System.out.println("[JBuyInappWizardPanel.DeliverStatusTask.doInBackground] " + e.getMessage()); }
			// The failure text names the product. Rethrowing makes SwingWorker.get report the
			// error after the finally block re-enables OK.
			message = UIResources.resources.getMessage("FAIL_TO_GENERATE_LICENSE_KEY_MSG", JBuyInappWizardPanel.getLicenseManager(panel).getProductName());
			statusPanel.setStatusText(message);
			throw e;
		}
		finally
		{
			statusPanel.enableOKButton();
		}
	}
}
