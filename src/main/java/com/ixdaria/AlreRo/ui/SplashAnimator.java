/*
 * Thread that animates the splash status label: every 100 milliseconds it either shows the current
 * message (dot index 0) or appends " ." to the label's text, and the index cycles from 0 to 5. The
 * message therefore gains up to five dots before it is shown fresh again. stopAnimating ends the
 * loop.
 */
package com.ixdaria.AlreRo.ui;

import com.ixdaria.afc.util.SignalGate;

final class SplashAnimator extends Thread
{
    private boolean    stopped = false;
    private SignalGate sleeper = new SignalGate();
    private long       interval = 100;
    
    private final JSplashScreen splash;
    
    SplashAnimator(JSplashScreen splash)
    {
        this.splash = splash;
    }
    
    public final void run()
    {
        stopped = false;
        
        splash.dotIndex = 0;
        while (!stopped)
        {
            final int DOT_NUM = 5; // 5 dots
            
            String newMsg = splash.message;
            if(splash.dotIndex != 0)
            {
                newMsg = splash.statusLabel.getText() + " .";
            }
            splash.statusLabel.setText(newMsg);

            // The wait can be cut short by the signal from stopAnimating, so stopping doesn't have
            // to wait out a full interval.
            sleeper.await(interval);
            splash.dotIndex = (++splash.dotIndex) % (DOT_NUM+1);
        }
    }

    public final void startAnimating()
    {
        start();
    }

    public final void stopAnimating()
    {
    	stopped = true;
    	// The signal wakes a sleeping run loop so it rechecks the stopped flag at once.
    	sleeper.signal();
    }
}
