/*
 * Declares what a host offers for adding, inserting at an index, removing, enabling, disabling,
 * showing, hiding and refreshing AWT components and for posting a status message;
 * ProjectLoader.loadProject receives one.
 */
package com.ixdaria.AlreRo.ui;

import java.awt.Component;

public interface ComponentController 
{
	public void addComponent(Component comp);
	public void setStatus(String msg);
	public void removeComponent(Component comp);
	public void enableComponent(Component comp);
	public void disableComponent(Component comp);
	public void showComponent(Component comp);
	public void hideComponent(Component comp);
	public void addComponentAt(Component subPanel, int index);
	public void refreshComponents();
}
