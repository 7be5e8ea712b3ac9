import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alrero.backup.LicenseServerException;
import com.alrero.backup.LicenseManager2;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.buy.JBuyInappSelectModulePanel;
import com.ixdaria.AlreRo.ui.buy.JBuyInappTermsAndConditionsPanel;
import com.ixdaria.AlreRo.ui.buy.JBuyInappWizardPanel;
import com.ixdaria.AlreRo.uicomponent.JMessagePanel;
import com.ixdaria.afc.lic.LicModuleConstant;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLink;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.obc.core.ProjectInfo;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.List;

import javax.swing.JSpinner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Buy section's wizard as a Pro trial user runs it behind the licence check: the modules on
 * offer with the price list's prices, one more module chosen and the total updated, card and billing
 * details, contact details (an empty contact person is refused with its message), the terms read
 * and accepted, Confirm: the billing server's stand-in leaves the payment pending, whose message is
 * shown, and the licence stays a trial that the licence server refuses.
 */
public class BuyWizardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Every panel the screens hand to the main window, newest last. */
	private final List<Component> shown = new java.util.concurrent.CopyOnWriteArrayList<Component>();

	@After
	public void dropProject() {
		ProjectHolder.setProjectInfo(null);
	}

	@Test(timeout = 120000)
	public void theWizardRunsToThePendingPaymentAndTheLicenceStaysTrial() throws Exception {
		// the licence manager built with the refusal skipped, as a try must be
		ProjectInfo info = new ProjectInfo(ExampleSet.newAppHome(tmp.newFolder("pro"), ExampleSet.PRO_EDITION).getPath(), tmp.newFolder("settings").getPath(), true, false);
		ProjectHolder.setProjectInfo(info);
		// as the Buy section's button opens it
		JBuyInappWizardPanel wizard = new JBuyInappWizardPanel(ExampleSet.windowRecordingShownPanels(shown));
		wizard.close();

		String product = ProjectHolder.getProjectName();
		String mysql = LicModuleConstant.Module.MYSQL.formatDescription(product);
		assertTrue(texts(wizard).containsAll(Arrays.asList(LicModuleConstant.Module.BASIC.formatDescription(product), ExampleSet.uiText("UNIT_PRICE") + ": USD 59.00", "USD 59.00")));
		ExampleSet.click(ExampleSet.findComponent(wizard, JIxdariaTextLink.class, c -> ExampleSet.uiText("MODIFY_QUANTITIES").equals(c.getText2())));
		JSpinner mysqlCount = ExampleSet.findComponent(wizard, JSpinner.class, c -> texts(c.getParent()).contains(mysql));
		mysqlCount.setValue(1);
		ExampleSet.click(ExampleSet.button(wizard, "UPDATE_TOTAL"));
		assertTrue(texts(ExampleSet.findComponent(wizard, JBuyInappSelectModulePanel.class, c -> true)).contains("USD 108.00"));
		ExampleSet.click(ExampleSet.button(wizard, "NEXT"));

		// payment: the card and the billing address
		fieldAfter(wizard, "CARD_NUMBER").setText("4111111111111111");
		fieldAfter(wizard, "SECURITY_CODE").setText("123");
		fieldAfter(wizard, "FIRST_NAME").setText("Ann");
		fieldAfter(wizard, "LAST_NAME").setText("Buyer");
		fieldAfter(wizard, "STREET_LINE_1").setText("1 Main Street");
		fieldAfter(wizard, "CITY").setText("Springfield");
		JIxdariaComboBox country = (JIxdariaComboBox) after(wizard, "COUNTRY");
		country.setSelectedIndex(1);
		ExampleSet.click(ExampleSet.button(wizard, "NEXT"));

		// contact: refused while the contact person is empty
		ExampleSet.click(ExampleSet.button(wizard, "NEXT"));
		assertTrue(messages().contains(UIResources.resources.getMessage("CANNOT_BE_LEFT_BLANK_MSG", ExampleSet.uiText("CONTACT_PERSON"))));
		fieldAfter(wizard, "CONTACT_PERSON").setText("Ann Buyer");
		fieldAfter(wizard, "EMAIL_FOR_RECEIVING_RECEIPT").setText("ann@example.com");
		ExampleSet.click(ExampleSet.button(wizard, "NEXT"));

		// review: the terms of the order, accepted
		ExampleSet.click(ExampleSet.findComponent(wizard, JIxdariaTextLink.class, c -> ExampleSet.uiText("TERMS_AND_CONDITIONS_MSG").equals(c.getText2())));
		assertTrue(texts(ExampleSet.newestShownPanelHolding(shown, JBuyInappTermsAndConditionsPanel.class)).stream().anyMatch(t -> t.contains("USD 108.00")));
		ExampleSet.findComponent(wizard, JIxdariaCheckBox.class, c -> true).setSelected(true);

		// Confirm waits on the pending payment's message until it is closed
		Thread confirm = new Thread(() -> {
			try {
				ExampleSet.click(ExampleSet.button(wizard, "CONFIRM"));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, "confirm");
		confirm.start();
		String pending = ExampleSet.uiText("YOUR_CREDIT_CARD_PAYMENT_PROCESSING_AND_LICENSE_KEY_WILL_BE_UPDATED_MSG");
		Component message = null;
		while (message == null) {
			Thread.sleep(50);
			message = shown.stream().filter(c -> isMessage(c) && texts(c).contains(pending)).findFirst().orElse(null);
		}
		ExampleSet.click(ExampleSet.button((Container) message, "OK"));
		confirm.join();

		LicenseManager2 licenseManager = info.getLicenseManager();
		assertTrue(licenseManager.getLicense().isTrialMode());
		try {
			licenseManager.getLicenseVerified(true, false);
			fail("the licence server's refusal was passed");
		} catch (LicenseServerException e) {
			assertFalse(e.getMessage().isEmpty());
		}
	}

	/** The component laid out after the shown label of the key's text. */
	private static Component after(Container root, String key) {
		Component label = ExampleSet.findComponent(root, JIxdariaTextLabel.class, c -> c.isVisible() && ExampleSet.uiText(key).equals(c.getText()));
		List<Component> siblings = Arrays.asList(label.getParent().getComponents());
		return siblings.get(siblings.indexOf(label) + 1);
	}

	private static JIxdariaTextField fieldAfter(Container root, String key) {
		return (JIxdariaTextField) after(root, key);
	}

	/** The texts of the labels and paragraphs under root. */
	private static List<String> texts(Component root) {
		List<String> texts = new java.util.ArrayList<String>();
		for (JIxdariaTextLabel label : ExampleSet.findAllComponents(root, JIxdariaTextLabel.class)) {
			texts.add(label.getText());
		}
		for (JIxdariaTextParagraph paragraph : ExampleSet.findAllComponents(root, JIxdariaTextParagraph.class)) {
			texts.add(paragraph.getText());
		}
		return texts;
	}

	/** A message raised through the program's message panel. */
	private static boolean isMessage(Component c) {
		return c != null && !ExampleSet.findAllComponents(c, JMessagePanel.class).isEmpty();
	}

	private List<String> messages() {
		List<String> messages = new java.util.ArrayList<String>();
		for (Component c : shown) {
			if (isMessage(c)) {
				messages.addAll(texts(c));
			}
		}
		return messages;
	}
}
