/*
 * AWT canvas base for a native control whose handle subclasses create, resize and destroy. When
 * isSupported holds, addNotify retains a class-wide reference count on a shared IJCom and creates
 * the control; only a positive handle counts as active. Resize events forward the new size to the
 * native control. removeNotify, dispose and finalize destroy the control and release the count.
 * While the control is unsupported or not started, paint draws a centred yellow message instead.
 */
package com.ixdaria.afc.jcom;

import com.alrero.backup.Environment;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;

import javax.swing.SwingUtilities;

abstract class JComAxControl extends Canvas implements IDisposable
{
    /**
     * Built once when the class loads, from the OS name and version.
     */
    private static final String unsupportedMessage = new StringBuilder("[JComAxControl] '").append(Environment.osName)
            .append(" (").append(Environment.osVersion).append(") not Supported").toString();

    /**
     * 0 means no native control exists; only values above 0 make isActive true.
     */
    protected long controlHandle;

    public abstract boolean isSupported();

    protected abstract long createControl();

    protected abstract void destroyControl(long ID);

    protected abstract void resizeControl(long ID, int width, int height, int left, int top);

    /**
     * refCount and sharedCom are guarded by the class lock; the shared object is created lazily on
     * the event thread and dropped when the count falls to zero.
     */
    private static int refCount = 0;

    static IJCom sharedCom = null;

    private Font font;

    public JComAxControl()
    {
        this.controlHandle = 0L;

        addComponentListener(new ComponentHandler());

        // Style 1 is Font.BOLD, giving a bold 12-point Dialog font for the message.
        this.font = new Font("Dialog", 1, 12);
        setFont(this.font);
        setBackground(Color.black);
    }

    public void paint(Graphics g)
    {
        super.paint(g);

        if ((!isSupported()) || (!isStartedOK()))
        {
            Graphics2D g2 = (Graphics2D)g;

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            int w = getWidth();
            int h = getHeight();

            FontRenderContext frc = g2.getFontRenderContext();
            String text = getNotSupportedMsg();
            LineMetrics lm = this.font.getLineMetrics(text, frc);
            float textWidth = (float)this.font.getStringBounds(text, frc).getWidth();
            float ascent = lm.getAscent();
            float descent = lm.getDescent();

            // Centres the text: for w=400 and textWidth=200, x=100; for h=100, ascent=12 and
            // descent=3, y=(100+12)/2-3=53 as the baseline.
            float x = (w - textWidth) / 2.0F;
            float y = (h + ascent) / 2.0F - descent;

            g2.setPaint(Color.yellow);
            g2.drawString(text, x, y);
        }
    }

    public String getNotSupportedMsg()
    {
        return unsupportedMessage;
    }

    public void addNotify()
    {
        super.addNotify();
        if (!isSupported())
        {
            return;
        }
        // The count is taken before createControl; if no positive handle comes back, release
        // returns it at once.
        retain();
        this.controlHandle = createControl();
        if (!isActive())
            release();
    }

    public boolean isStartedOK()
    {
        return isActive();
    }

    public boolean isActive()
    {
        if (this.controlHandle > 0L)
        {
            return true;
        }
        return false;
    }

    public void removeNotify()
    {
        // The native control is destroyed before super.removeNotify tears down the peer.
        dispose();
        super.removeNotify();
    }

    public void dispose()
    {
        // Returning when not active makes repeated calls release only once, because the handle is
        // reset to 0 after destroyControl.
        if ((!isSupported()) || (!isActive()))
        {
            return;
        }
        destroyControl(this.controlHandle);
        this.controlHandle = 0L;
        release();
    }

    protected void finalize()
            throws Throwable
    {
        try
        {
            dispose();
        }
        finally
        {
            super.finalize();
        }
    }

    private static synchronized void retain()
    {
        refCount += 1;
        if (sharedCom != null)
            return;

        // Creation is deferred to the event thread, so sharedCom can still be null after retain
        // returns; several retains may queue tasks, and the inner null check keeps a single
        // instance.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                synchronized (JComAxControl.class)
                {
                    if (JComAxControl.sharedCom == null)
                        JComAxControl.sharedCom = new IJCom$Impl();
                }
            }
        });
    }

    private static synchronized void release()
    {
        if (sharedCom == null) return;

        refCount -= 1;
        // Teardown starts only once the count reaches zero or below.
        if (refCount > 0) return;

        //if EDT
        if (SwingUtilities.isEventDispatchThread())
        {
            sharedCom.uninitialize();
            sharedCom = null;
            return;
        }

        // else
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                synchronized (JComAxControl.class)
                {
                    // A control retained meanwhile keeps the shared object.
                    if (JComAxControl.refCount > 0 || JComAxControl.sharedCom == null) return;
                    JComAxControl.sharedCom.uninitialize();
                    JComAxControl.sharedCom = null;
                }
            }
        });
    }
	
	private class ComponentHandler extends ComponentAdapter
	  {
	    private ComponentHandler()
	    {
	    }
	
	    /**
	     * Unsupported controls ignore resizes; a control that never started is disposed; otherwise
	     * the new width and height go to the native control at origin 0,0.
	     */
	    public void componentResized(ComponentEvent event)
	    {
	      if (!isSupported())
	        return;
	
	      if (!isStartedOK())
	      {
	        dispose();
	        return;
	      }
	
	      Dimension dimension = ((Component) event
	              .getSource()).getSize();
	
	      resizeControl(controlHandle, dimension.width, dimension.height, 0, 0);
	    }
	  }
}
