/*
 * Runnable that lowers a remaining amount by 1000 after each one-second sleep, passes each new
 * value to the locked-app message panel, and calls onTimeout once the amount reaches zero.
 */
package com.ixdaria.AlreRo.ui;

final class CountdownRunner implements Runnable
{
    private long remainingSeconds = 0;
    
    private JMainPanel.LockedAppMessagePanel countdownPanel;

    public CountdownRunner(long remainingSeconds, JMainPanel.LockedAppMessagePanel countdownPanel)
    {
        this.remainingSeconds = remainingSeconds;
        this.countdownPanel = countdownPanel;
    }

    public final void run()
    {
        // An interrupt during the sleep ends the loop quietly, and onTimeout is then not called.
        try
        {
            while(remainingSeconds > 0)
            {
                if(remainingSeconds > 1000)
                {
                    remainingSeconds -= 1000;
                }
                else
                {
                    // A remainder below 1000 drops straight to zero, so 2500 reports 1500, 500 and
                    // then 0.
                    remainingSeconds = 0;
                }

                Thread.sleep(1000);

                countdownPanel.updateCountdown(remainingSeconds);
            }
            
            countdownPanel.onTimeout();
        }
        catch(InterruptedException ex)
        {
        }
    }
}
