package com.alrero.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.JMainFrame;
import com.ixdaria.AlreRo.ui.JMainPanel;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.obc.core.ProjectInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence check of the Pro edition, as the desktop start runs it, and the trial rules of the
 * licence file under SETTING_HOME/config/license.properties.
 */
public class LicenseManager2Test
{
	private static final long DAY = 86400000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File app;
	private File settings;

	@Before
	public void makeHomes() throws Exception
	{
		app = tmp.newFolder("app");
		Files.writeString(new File(app, "config.ini").toPath(), "app.system.product.name=cbp\n");
		settings = tmp.newFolder("settings");
	}

	@After
	public void dropProject()
	{
		ProjectHolder.setProjectInfo(null);
	}

	private ProjectInfo start(boolean forceLicenseCheck) throws Exception
	{
		ProjectInfo info = new ProjectInfo(app.getPath(), settings.getPath(), true, forceLicenseCheck);
		ProjectHolder.setProjectInfo(info);
		return info;
	}

	private File licenseFile()
	{
		return new File(settings, "config/license.properties");
	}

	private void setTrialStart(long time) throws Exception
	{
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(licenseFile()))
		{
			props.load(in);
		}
		props.setProperty("trial-start", Long.toString(time));
		try (OutputStream out = new FileOutputStream(licenseFile()))
		{
			props.store(out, null);
		}
	}

	/** Collects the texts of the message boxes the handler puts on the window. */
	private static final class Window implements ComponentController
	{
		final ArrayList<String> texts = new ArrayList<String>();

		private void collect(Component c)
		{
			if (c instanceof JTextComponent)
				texts.add(((JTextComponent) c).getText());
			if (c instanceof Container)
				for (Component child : ((Container) c).getComponents())
					collect(child);
		}

		public void disableComponent(Component comp) { collect(comp); }
		public void addComponent(Component comp) {}
		public void setStatus(String msg) {}
		public void removeComponent(Component comp) {}
		public void enableComponent(Component comp) {}
		public void showComponent(Component comp) {}
		public void hideComponent(Component comp) {}
		public void addComponentAt(Component subPanel, int index) { collect(subPanel); }
		public void refreshComponents() {}
	}

	@Test
	public void desktopStartIsRefusedByTheLicenceServerAndTheRefusalIsShown() throws Exception
	{
		ProjectInfo info = start(true);

		BackupSetActions state = new JMainPanel(null).getLicenseInfo(true);
		assertFalse(state.isEnabled());
		assertTrue(state.getProfile4().isTrialMode());
		assertTrue(licenseFile().isFile());

		try
		{
			info.getLicenseManager();
			fail("the licence server stand-in accepted the licence");
		}
		catch (LicenseServerException e)
		{
			Window window = new Window();
			JMainFrame.handleException(window, Color.BLUE, e);
			assertEquals(1, window.texts.size());
			assertTrue(window.texts.get(0), window.texts.get(0).contains("refused the licence check"));
		}
	}

	@Test
	public void trialEndsThirtyDaysAfterTheLicenceFileWasFirstWritten() throws Exception
	{
		LicenseManager2 manager = start(false).getLicenseManager();
		assertTrue(manager.getLicense().isTrialMode());
		assertEquals(30, manager.getRemainingDays());

		setTrialStart(System.currentTimeMillis() - 29 * DAY - DAY / 2);
		assertTrue(manager.getLicense().isTrialMode());
		assertEquals(1, manager.getRemainingDays());

		setTrialStart(System.currentTimeMillis() - 30 * DAY - DAY / 2);
		try
		{
			manager.getLicense();
			fail("an ended trial was accepted");
		}
		catch (LicenseActivationException e)
		{
			assertTrue(e.getLicense().isTrialMode());
		}
		assertEquals(0, manager.getRemainingDays());
	}

	@Test
	public void clockBeforeTheTrialStartIsRefusedAndGivesNoExtraDays() throws Exception
	{
		LicenseManager2 manager = start(false).getLicenseManager();
		manager.getLicense();

		setTrialStart(System.currentTimeMillis() + 5 * DAY);
		try
		{
			manager.getLicense();
			fail("a trial starting in the future was accepted");
		}
		catch (LicenseStateException e)
		{
		}
		assertEquals(30, manager.getRemainingDays());
	}

	@Test
	public void licenceFileKeepsSerialAndTrialStartAcrossStartsAndAnUnreadableStartIsRefused() throws Exception
	{
		License first = start(false).getLicenseManager().getLicense();
		long trialStart = System.currentTimeMillis() - 10 * DAY;
		setTrialStart(trialStart);

		LicenseManager2 again = start(false).getLicenseManager();
		assertEquals(first.getMachineSerial(), again.getLicense().getMachineSerial());
		assertEquals(20, again.getRemainingDays());
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(licenseFile()))
		{
			props.load(in);
		}
		assertEquals(Long.toString(trialStart), props.getProperty("trial-start"));

		Files.writeString(licenseFile().toPath(), "machine-serial=" + first.getMachineSerial() + "\ntrial-start=yesterday\n");
		try
		{
			start(false).getLicenseManager().getLicense();
			fail("an unreadable trial start was accepted");
		}
		catch (LicenseFormatException e)
		{
		}
	}

	@Test
	public void activationOfAnEndedTrialAsksTheServerWhichRefusesAndRepeatedRefusalsAreLimited() throws Exception
	{
		LicenseManager2 manager = start(false).getLicenseManager();
		manager.getLicense();
		setTrialStart(System.currentTimeMillis() - 40 * DAY);
		File activation = tmp.newFile("activation.txt");

		try
		{
			manager.activateFromFile(activation.getPath());
			fail("the licence server stand-in activated a licence");
		}
		catch (LicenseCodeException e)
		{
		}
		try
		{
			manager.activateLicense(new com.ixdaria.afc.lic.bean.ResponseLicenseInfo("", "", 0L, 0L,
					"0123ABCD-0123-0123-0123-0123456789AB", "", "", ""), true, true, false);
			fail("the licence server stand-in activated a licence key");
		}
		catch (LicenseCodeException e)
		{
		}
		try
		{
			manager.activateFromFile(activation.getPath());
			fail("a third refused activation was not limited");
		}
		catch (RequestLimitException e)
		{
		}
		try
		{
			manager.getLicense();
			fail("a refused activation ended the trial");
		}
		catch (LicenseActivationException e)
		{
			assertEquals("", e.getLicense().getLicenseKey());
		}
	}
}
