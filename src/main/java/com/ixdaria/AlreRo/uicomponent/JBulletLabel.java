/*
 * Pairs a text label with a status bullet icon chosen by integer type codes through iconFor. The
 * icons are loaded from the classpath once, as shared padded static images.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.PaddedImageIcon;

import javax.swing.Icon;

public class JBulletLabel extends JIxdariaTextLabel
{
    /**
     * The codes are not declared in numeric order, and iconFor maps each one explicitly.
     */
    public static final int ARROW_BULLET_TYPE = 0;
    public static final int SUCCEEDED_BULLET_TYPE = 3;
    public static final int FAILED_BULLET_TYPE = 1;
    public static final int RUNNING_BULLET_TYPE = 2;
    public static final int WARNING_BULLET_TYPE = 5;
    public static final int TRIANGLE_BULLET_TYPE = 4;
    /**
     * Each icon is loaded once per class and shared by every label.
     */
    public static final Icon arrowTypeIcon = new PaddedImageIcon(JBulletLabel.class.getResource("/images/bullet_arrow_16.png"), 1, 0, 0, 0);
    public static final Icon succeededTypeIcon = new PaddedImageIcon(JBulletLabel.class.getResource("/images/bullet_succeeded_16.png"), 1, 0, 0, 0);
    public static final Icon failedTypeIcon = new PaddedImageIcon(JBulletLabel.class.getResource("/images/bullet_failed_16.png"), 1, 0, 0, 0);
    public static final Icon runningTypeIcon = new PaddedImageIcon(JBulletLabel.class.getResource("/images/bullet_running_16.gif"), 1, 0, 0, 0);
    public static final Icon warningTypeIcon = new PaddedImageIcon(JBulletLabel.class.getResource("/images/msgtype_warn_16.png"), 1, 0, 0, 0);
    public static final Icon triangleTypeIcon = new PaddedImageIcon(JBulletLabel.class.getResource("/images/bullet_triangle_16.png"), 1, 0, 0, 0);
    
    /**
     * Starts with empty text and the succeeded bullet.
     */
    public JBulletLabel()
    {
        this("", SUCCEEDED_BULLET_TYPE);
    }
    
    private JBulletLabel(String text, int bulletType)
    {
        super(text, iconFor(SUCCEEDED_BULLET_TYPE));
        try
        {
            // Puts a 5-pixel gap between the icon and the text.
            this.setIconTextGap(5);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Maps a type code to its shared icon, and any unknown code falls back to the succeeded icon.
     * Example: 5 gives the warning icon, while 7 matches no case and gives the succeeded icon.
     */
    private static Icon iconFor(int bulletType)
    {
        Icon icon = null;
        switch(bulletType)
        {
            case ARROW_BULLET_TYPE:
                icon = arrowTypeIcon;
                break;
            case SUCCEEDED_BULLET_TYPE:
                icon = succeededTypeIcon;
                break;
            case FAILED_BULLET_TYPE:
                icon = failedTypeIcon;
                break;
            case RUNNING_BULLET_TYPE:
                icon = runningTypeIcon;
                break;
            case WARNING_BULLET_TYPE:
                icon = warningTypeIcon;
                break;
            case TRIANGLE_BULLET_TYPE:
                icon = triangleTypeIcon;
                break;
            default:
                icon = succeededTypeIcon;
        }
        return icon;   
    }
    
    public final void setBulletType(int bulletType)
    {
        // Swaps the icon in place and leaves the text unchanged.
        setIcon(iconFor(bulletType));
    }
}
