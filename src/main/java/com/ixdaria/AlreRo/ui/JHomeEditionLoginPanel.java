package com.ixdaria.AlreRo.ui;

/**
 * Login of the home edition ("cbh"): the same password check as the other editions.
 */
public class JHomeEditionLoginPanel
{
	public static void showLogin(ComponentController mainController, boolean refreshOnLogin)
	{
		JLoginPanel.checkPassword(mainController, refreshOnLogin);
	}
}
