/*
 * Shared colors and fonts for the custom components; classes implement this interface to use the
 * constants by simple name. Four gray shades are parsed once from hex strings. Most role colors
 * below reuse one of those instances or a plain AWT color, so changing a shade changes every role
 * tied to it. Fonts are taken by reference from IxdariaFonts, which sets their faces and sizes.
 */
package com.ixdaria.afc.uicomponent;

import com.ixdaria.afc.ui.IxdariaFonts;
import com.alrero.backup.BackupSetActions;

import java.awt.Color;
import java.awt.Font;

public interface Theme
{
	/**
	 * Base grays that the later constants reuse instead of parsing new colors.
	 */
	public static final Color DARK_GRAY_COLOR = BackupSetActions.parseColor("666666");
	public static final Color GRAY_COLOR = BackupSetActions.parseColor("B3B3B3");
	public static final Color MEDIUM_LIGHT_GRAY_COLOR = BackupSetActions.parseColor("CCCCCC");
	public static final Color LIGHT_GRAY_COLOR = BackupSetActions.parseColor("E6E6E6");
	
	public static final Color bgColor = Color.WHITE;
	public static final Color fgColor = Color.BLACK;
	public static final Color disabledFgColor = GRAY_COLOR;
	/**
	 * StateLineBorder picks among these three: plain when active, the focused color when focused,
	 * and the disabled one when inactive.
	 */
	public static final Color borderColor = GRAY_COLOR;
	public static final Color focusedBorderColor = DARK_GRAY_COLOR;
	public static final Color disabledBorderColor = LIGHT_GRAY_COLOR;
	/**
	 * Black at three-quarter opacity, made with the same alpha helper the components use for
	 * translucent states.
	 */
	public static final Color maskColor = BackupSetActions.withAlpha(Color.BLACK, 0.75f);

	public static final Color textColor = Color.BLACK;
	/**
	 * JIxdariaTextLabel returns this for disabled text instead of its stored foreground.
	 */
	public static final Color disabledTextColor = GRAY_COLOR;
	public static final Color selectedTextColor = Color.WHITE;
	public static final Font textFont = IxdariaFonts.FONT_14;
	public static final Font noticeFont = IxdariaFonts.FONT_10;
	public static final Font listItemFont = IxdariaFonts.FONT_14;
	public static final Font listItemTitleFont = IxdariaFonts.FONT_14_BOLD;
	public static final Font bSetListItemFont = IxdariaFonts.FONT_18;
	public static final Font bSetListItemTitleFont = IxdariaFonts.FONT_18_BOLD;
	public static final Font boldTextFont = IxdariaFonts.FONT_14_BOLD;
	public static final Font sectionTitleFont = IxdariaFonts.FONT_48;
	public static final Font subTitleFont = IxdariaFonts.FONT_24;
	/**
	 * The text link label applies this after the base label font set by JIxdariaTextLabel.
	 */
	public static final Font textLinkFont = IxdariaFonts.FONT_14;

	/**
	 * Button fills reuse the grays, with black for pressed; pressed text turns white to stay
	 * readable on it.
	 */
	public static final Color buttonColor = GRAY_COLOR;
	public static final Color buttonDisabledColor = LIGHT_GRAY_COLOR;
	public static final Color buttonFocusedColor = MEDIUM_LIGHT_GRAY_COLOR;
	public static final Color buttonPressedColor = Color.BLACK;
	public static final Color buttonRolloverColor = LIGHT_GRAY_COLOR;

	public static final Color buttonTextColor = Color.BLACK;
	public static final Color buttonDisabledTextColor = GRAY_COLOR;
	public static final Color buttonPressedTextColor = Color.WHITE;
	public static final Font buttonFont = IxdariaFonts.FONT_14_BOLD;
	
	public static final Color menuItemTextColor = Color.BLACK;
	public static final Color menuItemSelectedTextColor = Color.WHITE;
	public static final Font menuItemFont = IxdariaFonts.FONT_24;
	
	public static final Color navigationButtonPressedColor = Color.WHITE;
	/**
	 * Navigation colors are only white or black. BorderButtonBorder draws
	 * navigationButtonBorderColor and halves its opacity when the button is disabled.
	 */
	public static final Color navigationButtonBorderColor = Color.WHITE;
	public static final Color navigationButtonTextColor = Color.WHITE;
	public static final Color navigationButtonPressedTextColor = Color.BLACK;
	public static final Font navigationButtonFont = IxdariaFonts.FONT_14_BOLD;
	public static final Color navigationTextLinkColor = Color.WHITE;

	/**
	 * Scroll bar parts reuse the grays for normal and rollover states and use black when pressed.
	 */
	public static final Color scrollBarRolloverColor = LIGHT_GRAY_COLOR;
	public static final Color scrollBarButtonPressedColor = Color.BLACK;
	public static final Color scrollBarButtonRolloverColor = MEDIUM_LIGHT_GRAY_COLOR;
	public static final Color scrollBarThumbColor = GRAY_COLOR;
	public static final Color scrollBarThumbPressedColor = Color.BLACK;
	public static final Color scrollBarThumbRolloverColor = MEDIUM_LIGHT_GRAY_COLOR;
	
	/**
	 * The enabled switch is black, and the disabled parts use the gray and light gray shades.
	 */
	public static final Color switchColor = Color.BLACK;
	public static final Color switchDisabledColor = GRAY_COLOR;
	public static final Color switchDisabledInnerBgColor = LIGHT_GRAY_COLOR;
	public static final Color switchDisabledBorderColor = GRAY_COLOR;
	public static final Font  switchFont = IxdariaFonts.FONT_14_BOLD;
	
	public static final Color progressBarBgColor = LIGHT_GRAY_COLOR;
	
	/**
	 * Main section text is white by default and black on rollover.
	 */
	public static final Color mainSectionButtonPressedColor = Color.WHITE;
	public static final Color mainSectionButtonTextColor = Color.WHITE;
	public static final Color mainSectionButtonRolloverTextColor = Color.BLACK;
	public static final Font mainSectionButtonNameFont = IxdariaFonts.FONT_18;
	public static final Font mainSectionButtonInfoFont = IxdariaFonts.FONT_12;
	public static final Font mainSectionButtonInfoTitleFont = IxdariaFonts.FONT_18;
	public static final Font mainVersionFont = IxdariaFonts.FONT_18;

}
