/*
 * Forwards the pattern list's add-pattern event to the owning filter panel, which then appends an
 * entry with a null pattern.
 */
package com.ixdaria.AlreRo.ui.backupsets;

final class JBSetFilterItemPanel$1 extends SimpleEventListener
{
    private final JBSetFilterItemPanel panel;

    JBSetFilterItemPanel$1(JBSetFilterItemPanel panel)
    {
        super();
        this.panel = panel;
    }

    public void onEvent()
    {
        panel.addNewPattern();
    }
}
