/*
 * Lets clicks on a BSetTableHeader reach widgets inside a header editor. A left press that is not
 * a column resize starts editing the clicked column and forwards the press to the deepest
 * component under the pointer. The matching release is then forwarded to that same component
 * before it is cleared, with dispatchComponent carrying the target from press to release.
 */
package com.ixdaria.AlreRo.uicomponent.table;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.TableColumnModel;

public final class BSetTableHeaderMouseHandler extends BasicTableHeaderUI.MouseInputHandler
{

	private BSetTableHeader header;
	private Component dispatchComponent;

	public BSetTableHeaderMouseHandler(BSetTableHeaderUI ui, BSetTableHeader header)
	{
		// The qualified super call is required because MouseInputHandler is an inner class of
		// BasicTableHeaderUI.
		ui.super();
		this.header = header;
	}

	private boolean forwardEvent(MouseEvent evt)
	{
		if (dispatchComponent == null)
		{
			return false;
		}
		MouseEvent e = SwingUtilities.convertMouseEvent(header, evt, dispatchComponent);
		dispatchComponent.dispatchEvent(e);
		return true;
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		if (!SwingUtilities.isLeftMouseButton(e))
		{
			return;
		}
		super.mousePressed(e);
		if (header.getResizingColumn() == null)
		{
			Point p = e.getPoint();
			TableColumnModel columnModel = header.getColumnModel();
			int index = columnModel.getColumnIndexAtX(p.x);
			if (index != -1)
			{
				if (header.editCellAt(index, e))
				{
					p = e.getPoint();

					Component targetComponent = header.getEditorComponent();

					Point convertedPoint = SwingUtilities.convertPoint(header, p, targetComponent);

					dispatchComponent = SwingUtilities.getDeepestComponentAt(targetComponent, convertedPoint.x, convertedPoint.y);

					// redirect the mouse event
					forwardEvent(e);
				}
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		// The base handler runs for every button, but only left releases are forwarded.
		super.mouseReleased(e);
		if (!SwingUtilities.isLeftMouseButton(e))
		{
			return;
		}

		forwardEvent(e);
		dispatchComponent = null;
	}

}
