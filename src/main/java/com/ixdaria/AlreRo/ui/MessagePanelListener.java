/*
 * Callback that receives a JMessagePanel through onMessagePanel.
 */
package com.ixdaria.AlreRo.ui;

import com.ixdaria.AlreRo.uicomponent.JMessagePanel;

interface MessagePanelListener
{
    void onMessagePanel(JMessagePanel messagePanel);
}
