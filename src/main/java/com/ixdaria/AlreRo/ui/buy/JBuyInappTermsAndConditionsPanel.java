/*
 * Shows terms and conditions as HTML in a white, vertically scrolling view with a text column
 * fixed at 700 pixels, and wraps that view in a popup. Callers pass the raw terms to setTermsText,
 * which drops the first div wrapper and turns line breaks into <br/> tags. showPopup builds the
 * popup on first use, reuses it afterwards and scrolls back to the top each time.
 */
package com.ixdaria.AlreRo.ui.buy;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.ErrorReporter;
import com.ixdaria.AlreRo.uicomponent.JWizardPopupBasePanel;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.afc.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

@SuppressWarnings("java:S110")
public class JBuyInappTermsAndConditionsPanel extends JPanel
{
	private ErrorReporter parentPanel;
	private JInappTermsAndConditionsPopupPanel popupPanel;
	
	private JIxdariaScrollablePanel scrollablePanel;
	private JIxdariaScrollPane scrollPane;
	private JIxdariaTextParagraph termsParagraph;
	
	public JBuyInappTermsAndConditionsPanel(ErrorReporter parentPanel)
	{
		super();
		this.parentPanel = parentPanel;
		initUI();
	}
	
	private void initUI()
	{
		try
		{
			scrollPane = new JIxdariaScrollPane();
			scrollablePanel = new JIxdariaScrollablePanel();
			// Height still comes from the laid-out content and only the width is forced, so the
			// text wraps within a 700-pixel column that the centered FlowLayout below keeps in the
			// middle.
			termsParagraph = new JIxdariaTextParagraph() {
				@Override
				public Dimension getPreferredSize()
				{
					Dimension d = super.getPreferredSize();
					d.width = 700;	// lock-in the width
					return d;
				}
				
				@Override
				public final void setPreferredWidth(int d) {}	// width is fixed above
			};
			
			setOpaque(false);
			setLayout(new BorderLayout());
			
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			
			scrollablePanel.setBorder(BorderFactory.createEmptyBorder(40, 0, 20, 0));
			scrollablePanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
			
			termsParagraph.setContentType("text/html");
			scrollablePanel.add(termsParagraph);
			
			scrollPane.setViewportView(scrollablePanel);
			add(scrollPane, BorderLayout.CENTER);
			
			scrollPane.getViewport().setBackground(Color.WHITE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void showPopup()
	{
		if (popupPanel == null)
		{
			popupPanel = new JInappTermsAndConditionsPopupPanel(parentPanel, this);
		}
		scrollPane.scrollToTop();
		popupPanel.requestClose();
	}
	
	/**
	 * Removes the inclusive range from..to, so "abcdef" with 1 and 3 gives "a" + "ef" = "aef". The
	 * string comes back unchanged when it is null, when from is greater than to, or when to is
	 * past the last index.
	 */
	private static String removeSubstring(String str, int from, int to)
	{
		int length = str != null ? str.length() : 0;
		if (str != null && from <= to && to <= length - 1)
		{
			String strBefore = (from != 0) ? str.substring(0, from) : "";
			String strAfter = (to != length - 1) ? str.substring(to+1) : "";
			return strBefore + strAfter;
		}
		else
		{
			return str;
		}
	}
	
	public final void setTermsText(String text)
	{
		// Null is passed on unchanged, and blank input becomes the empty string through the trim
		// assigned inside the condition.
		if (text != null && !"".equals(text = text.trim()))
		{
			// Tags are searched in a lowercase copy so "<DIV" matches too; the copy is cut the
			// same way as text so its indices still line up for the closing-tag search.
			String lctext = text.toLowerCase();
			
			String substring = "<div";
			int startIdx = lctext.indexOf(substring);
			int eopos = startIdx != -1 ? lctext.indexOf(">", startIdx + substring.length()) : -1;
			if (eopos != -1)
			{
				lctext = removeSubstring(lctext, startIdx, eopos);
				text = removeSubstring(text, startIdx, eopos);
				
				// Only the first closing tag after the removed opening tag goes: "<DIV
				// class=x>Hi\nthere</div>" loses 0..12, then 8..13, leaving "Hi\nthere", which
				// ends as "Hi<br/>there".
				substring = "</div";
				startIdx = eopos != -1 ? lctext.indexOf(substring, eopos + 1) : -1;
				eopos = startIdx != -1 ? lctext.indexOf(">", startIdx + substring.length()) : -1;
				if (eopos != -1)
				{
					text = removeSubstring(text, startIdx, eopos);
				}
			}
			
			// strip one leading line break
			if (text.startsWith("\r\n"))
			{
				text = StringUtil.replace(text, "\r\n", "", 1);
			}
			else if (text.startsWith("\n"))
			{
				text = StringUtil.replace(text, "\n", "", 1);
			}
			
			// change CR-LF or LF only to <br/> in order to have a line break
			text = StringUtil.replaceAll(
					StringUtil.replaceAll(text, "\r\n", "<br/>"),
					"\n", "<br/>");
		}
		
		termsParagraph.setText(text);
	}
	
	/**
	 * Popup with only a Close button; the terms panel is attached outside the try, so it is set
	 * even when button setup throws.
	 */
	@SuppressWarnings("serial")
	public class JInappTermsAndConditionsPopupPanel extends JWizardPopupBasePanel
	{
		public JInappTermsAndConditionsPopupPanel(ErrorReporter parentPanel, JPanel termsPanel)
		{
			super(parentPanel.getFrame());
			
			try
			{
				setSectionColor(BUY_SECTION_COLOR);
				
				okButton.setVisible(false);
				cancelButton.setVisible(true);
				helpButton.setVisible(false);
				deleteLink.setVisible(false);
				
				cancelButton.setButtonText(UIResources.resources.getMessage("CLOSE"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			this.setContentPanel(termsPanel);
		}
	}
}
