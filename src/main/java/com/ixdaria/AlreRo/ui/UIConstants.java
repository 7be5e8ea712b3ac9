/*
 * Colors and a font for the UI, extending IxdariaTheme so its constants such as LIGHT_GRAY_COLOR
 * are reachable here as well.
 */
package com.ixdaria.AlreRo.ui;

import com.ixdaria.afc.ui.IxdariaFonts;
import com.ixdaria.afc.uicomponent.IxdariaTheme;
import com.alrero.backup.BackupSetActions;

import java.awt.Color;
import java.awt.Font;

public interface UIConstants extends IxdariaTheme
{
    /**
     * Three main background colors, each parsed from a six-digit hex string without a leading hash
     * when the interface is first initialized.
     */
    public static final Color cbpMainBgColor = BackupSetActions.parseColor("1A5085");
    public static final Color cblMainBgColor = BackupSetActions.parseColor("991122");
    public static final Color cbfMainBgColor = BackupSetActions.parseColor("004F26");
    public static final Color mainVersionBgColor = BackupSetActions.parseColor("00AD4D");
    public static final Color mainVersionTextColor = Color.WHITE;
    
    /**
     * One accent color per UI section, parsed from hex in the same way.
     */
    public static final Color ABOUT_SECTION_COLOR = BackupSetActions.parseColor("009245"); // Green
    public static final Color BACKUP_SECTION_COLOR = BackupSetActions.parseColor("26A9E0"); // Light Blue
    public static final Color BACKUP_SETS_SECTION_COLOR = BackupSetActions.parseColor("3995EE"); // Blue
    public static final Color BUY_SECTION_COLOR = BackupSetActions.parseColor("FF0000"); // Red
    public static final Color REPORT_SECTION_COLOR = BackupSetActions.parseColor("9E005D"); // Purple
    public static final Color RESTORE_SECTION_COLOR = BackupSetActions.parseColor("BE1E2D"); // Deep Red
    public static final Color SETTINGS_SECTION_COLOR = BackupSetActions.parseColor("F7931E"); // Orange
    public static final Color UTILITIES_SECTION_COLOR = BackupSetActions.parseColor("00A99D"); // Teal
    
    /**
     * The menu background reuses the light gray inherited from IxdariaTheme.
     */
    public static final Color menuBgColor = UIConstants.LIGHT_GRAY_COLOR; 
    
    /**
     * Text color and font for message text.
     */
    public static final Color messageTextColor = Color.WHITE;
    public static final Font messageTextFont = IxdariaFonts.FONT_18;
}
