/*
 * Borderless, non-opaque splash window managed as one static instance: showSplashScreen creates it
 * lazily, shows and centres it, and starts its SplashAnimator thread; closeSplashScreen stops that
 * thread, clears the instance, hides the window and disposes it. setMessage replaces the status
 * text that the animator shows with cycling dots. Window transparency is requested by reflection,
 * and if that fails no splash is shown. The Environment.hideSplashScreen flag suppresses it
 * entirely.
 */
package com.ixdaria.AlreRo.ui;

import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.alrero.backup.AppResources;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.Environment;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

public class JSplashScreen extends JWindow
{
    private static JSplashScreen instance = null;
    /**
     * Each window owns its animator thread, started in showSplashScreen and stopped in
     * closeSplashScreen.
     */
    private SplashAnimator animator = new SplashAnimator(this);

    /**
     * Both fields are volatile because setMessage writes them from callers' threads while the
     * animator thread reads and advances them.
     */
    protected volatile String message  = UIResources.resources.getMessage("PLEASE_WAIT_MSG");
    protected volatile int    dotIndex = 0;

    private BackgroundImagePanel backgroundPanel = new BackgroundImagePanel(this);
    /**
     * Package-private so SplashAnimator can rewrite the status label text directly.
     */
    JPanel    jBottomAlignPanel                  = new JPanel();
    JIxdariaTextLabel statusLabel                  = new JIxdariaTextLabel();
    private JSubTitleLabel subTitleLabel         = new JSubTitleLabel();

    protected JSplashScreen() throws Throwable
    {
        // Looks up AWTUtilities.setWindowOpaque(Window, boolean) by reflection; any failure
        // propagates, and showSplashScreen then skips the splash.
        Class awtUtilitiesClazz = Class.forName("com.sun.awt.AWTUtilities");
        Method windowFlagsMtd = awtUtilitiesClazz.getMethod("setWindowOpaque", new Class[] {
            windowClass == null ? windowClass = loadClass("java.awt.Window") : windowClass,
            Boolean.TYPE
        });
        // Static call with a null receiver, passing false to make this window non-opaque.
        windowFlagsMtd.invoke(null, new Object[] {
            this,
            Boolean.FALSE
        });

        setLayout(new BorderLayout());
        backgroundPanel.setLayout(new BorderLayout());

        jBottomAlignPanel.setLayout(new BorderLayout());
        jBottomAlignPanel.setOpaque(false);
        backgroundPanel.add(jBottomAlignPanel, BorderLayout.SOUTH);

        subTitleLabel.setBorder(BorderFactory.createEmptyBorder(7, 0, 7, 0));
        subTitleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        subTitleLabel.setOpaque(false);
        subTitleLabel.setForegroundColor(ProjectHolder.getProjectConstants().getLogoColor());
        jBottomAlignPanel.add(subTitleLabel, BorderLayout.CENTER);

        statusLabel.setForeground(Color.WHITE);
        statusLabel.setBorder(BorderFactory.createEmptyBorder(5, 75, 5, 105));
        statusLabel.setOpaque(false);
        jBottomAlignPanel.add(statusLabel, BorderLayout.SOUTH);

        add(backgroundPanel, BorderLayout.CENTER);

        // Without project info no background image or subtitle is set, and the window shows only
        // the status text.
        if (ProjectHolder.getProjectInfo() != null)
        {
            backgroundPanel.setBackgroundImage(AppResources.getSplashImage());
            subTitleLabel.setText(ProjectHolder.getProjectName());
        }
    }

    public static void setMessage(String message)
    {
        if (JSplashScreen.instance != null)
        {
            JSplashScreen.instance.message = message;
            // Resetting the dot index makes the animator's next tick print the new message fresh
            // instead of adding dots to the old text.
            JSplashScreen.instance.dotIndex = 0;
        }
    }

    public static void closeSplashScreen()
    {
        if (JSplashScreen.instance == null)
        {
            return;
        }

        // The animator is stopped before the window goes away, and the instance is cleared before
        // hiding, so setMessage and a repeated close become no-ops.
        JSplashScreen.instance.animator.stopAnimating();
        JSplashScreen prevInstance = JSplashScreen.instance;
        JSplashScreen.instance = null;

        prevInstance.setVisible(false);
        prevInstance.dispose();
    }

    public static void showSplashScreen()
    {
        if(Environment.hideSplashScreen)
        {
            return;
        }
        
        if (JSplashScreen.instance == null)
        {
            try
            {
                JSplashScreen.instance = new JSplashScreen();
            }
            catch (Throwable e)
            {
                // window transparency is unavailable; skip the splash screen
                return;
            }
        }

        JSplashScreen.instance.setVisible(true);
        JSplashScreen.instance.animator.startAnimating();
    }

    public void setVisible(boolean b)
    {
        if (b)
        {
            // pack sizes the window to the fixed 420 by 240 background panel before it is centred
            // on screen.
            this.pack();
            BackupSetActions.centerWindow(this);
        }

        super.setVisible(b);
    }

    static class BackgroundImagePanel extends JPanel
    {
        public Icon backgroundImage = null;

        public BackgroundImagePanel(JSplashScreen splash)
        {
            try
            {
                setOpaque(false);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        /**
         * The same fixed size is reported as minimum, maximum and preferred, so packing always
         * yields exactly that window size.
         */
        private static Dimension getPanelSize()
        {
            return new Dimension(420, 240);
        }

        public Dimension getMaximumSize()
        {
            return getPanelSize();
        }

        public Dimension getMinimumSize()
        {
            return getPanelSize();
        }

        public Dimension getPreferredSize()
        {
            return getPanelSize();
        }

        public final void setBackgroundImage(Icon iconParam)
        {
            backgroundImage = iconParam;
        }

        /**
         * The image is drawn at the origin before super; because the panel is non-opaque, super
         * doesn't paint a background over it.
         */
        protected void paintComponent(Graphics g)
        {
            Color oldColor = g.getColor();
            if (backgroundImage != null)
            {
                backgroundImage.paintIcon(this, g, 0, 0);
            }
            g.setColor(oldColor);
            super.paintComponent(g);
        }
    }

    private static Class windowClass;

    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError carrying it as the cause.
     */
    private static Class loadClass(String s) throws Throwable
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
}
