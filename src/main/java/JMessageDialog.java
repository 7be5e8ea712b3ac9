import java.awt.Color;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Message dialog of the command-line programs, shown on the edition's main background colour.
 */
public class JMessageDialog {

	public static void showMessage(int messageType, String title, String message, Color background) {
		Object oldPanel = UIManager.get("Panel.background");
		Object oldPane = UIManager.get("OptionPane.background");
		UIManager.put("Panel.background", background);
		UIManager.put("OptionPane.background", background);
		try {
			JOptionPane.showMessageDialog(null, message, title, messageType);
		} finally {
			UIManager.put("Panel.background", oldPanel);
			UIManager.put("OptionPane.background", oldPane);
		}
	}
}
