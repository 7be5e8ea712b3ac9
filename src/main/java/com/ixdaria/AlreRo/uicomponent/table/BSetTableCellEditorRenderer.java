/*
 * Renders and edits every cell of a backup or restore report table through one shared instance.
 * Both Swing entry points call prepareComponent, which picks a component from three things: the
 * row object's type, whether the model marks the cell as spanned, and the column index. Spanned
 * cells get a reused detail panel refilled from the row; other cells get a fresh set, destination,
 * date or colored status component. prepareComponent stores the selection colors and item height
 * in fields first, and the create helpers read them, so the helpers only give correct results
 * inside that call. The static helpers also supply status names, status sort ranks and a status
 * comparator.
 */
package com.ixdaria.AlreRo.uicomponent.table;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.report.JBackupBSetDetailReportPanel;
import com.ixdaria.AlreRo.ui.report.JRestoreBSetDetailReportPanel;
import com.ixdaria.AlreRo.uicomponent.JBSetTable;
import com.ixdaria.AlreRo.uicomponent.JIconTextItem;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backup.BackupDateUtil;
import com.alrero.backup.BackupReportRow;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BackupSetListItem;
import com.alrero.backup.BSetReportRow;
import com.alrero.backup.DestinationListItem;
import com.alrero.backup.JobStatus;
import com.alrero.backup.ListItem;
import com.alrero.backup.NamePair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public final class BSetTableCellEditorRenderer extends AbstractCellEditor implements TableCellEditor, TableCellRenderer
{

	/**
	 * Status text colors chosen by getStatusColor; this one marks IN_PROGRESS.
	 */
	protected Color progressColor = BackupSetActions.parseColor("3995EE");

	protected Color completedColor = BackupSetActions.parseColor("009245");

	/**
	 * Shared by COMPLETED_WITH_WARNING and INTERRUPTED.
	 */
	protected Color warningColor = BackupSetActions.parseColor("F7BA1E");

	/**
	 * Used for every status that getStatusColor does not match earlier, including null.
	 */
	protected Color failedColor = BackupSetActions.parseColor("FF0000");

	/**
	 * Per-call state, overwritten by each prepareComponent call and read by the create helpers;
	 * because one instance serves all cells, these only reflect the most recent cell.
	 */
	private Color foreground = null;
	private Color background = null;
	/**
	 * The row most recently put into the detail panel, returned by getCellEditorValue; only
	 * spanned cells update it, so it keeps its old value while plain cells are prepared.
	 */
	private Object editorValue = null;
	private int cellHeight = 0;

	/**
	 * Both detail panels are built once in jbInit and refilled for each spanned cell rather than
	 * recreated; jDetailPanel is the wrapper that is actually returned.
	 */
	private JBackupBSetDetailReportPanel backupDetailPanel;
	private JRestoreBSetDetailReportPanel restoreDetailPanel;
	private JPanel jDetailPanel;

	private ComponentController parentUi;

	public BSetTableCellEditorRenderer(ComponentController parentUi)
	{

		this.parentUi = parentUi;
		// Runs after parentUi is assigned because jbInit passes it to both detail panel
		// constructors.
		jbInit();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		return prepareComponent(table, value, isSelected, row, column);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		return prepareComponent(table, value, isSelected, row, column);
	}

	private Component prepareComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		JComponent cellComponent = null;

		this.foreground = (isSelected ? table.getSelectionForeground() : table.getForeground());
		this.background = (isSelected ? table.getSelectionBackground() : table.getBackground());
		// Subtracts 6, the sum of the 3-pixel top and bottom empty borders that the item helpers
		// set; a 40-pixel row gives items of height 34.
		this.cellHeight = table.getRowHeight() - 6;

		// Any failure inside, such as a null status, a null date or a lookup error, is swallowed
		// so painting continues with the empty label below.
		try
		{
			TableModel model = table.getModel();
			// Any other model, or a value that is neither row type, leaves cellComponent null and
			// falls through to the empty label.
			if (model instanceof BSetTableModel)
			{
				BSetTableModel borderedTableModel = (BSetTableModel) model;
				if (value instanceof BackupReportRow)
				{
					BackupReportRow brr = (BackupReportRow) value;
					// A spanned cell shows the full detail panel instead of a single column's
					// value.
					if (borderedTableModel.isSpanned(row, column))
					{
						// update detail panel
						backupDetailPanel.updateFromData(brr);
						// BorderLayout lays out only the last component added at CENTER, so
						// alternating between backup and restore rows switches the visible panel.
						jDetailPanel.add(backupDetailPanel, BorderLayout.CENTER);

						editorValue = brr;

						// return detail panel
						cellComponent = jDetailPanel;
					}
					else
					{
						// return set/destination/date/status item
						if (column == 0)
						{
							// When no current backup set has this id, the name and type stored in
							// the report row are shown instead, so rows for removed sets still
							// render.
							BackupSet backupSet = getBackupSet(brr.getBackupSetId());
							if (backupSet == null)
							{
								BackupSetListItem listItem = new BackupSetListItem(brr.getBackupSetName(), brr.getBackupSetType());
								cellComponent = createSetItem(listItem);
							}
							else
							{
								BackupSetListItem listItem = new BackupSetListItem(backupSet);
								cellComponent = createSetItem(listItem);
							}
						}
						else if (column == 1)
						{
							BackupSet backupSet = getBackupSet(brr.getBackupSetId());
							String destinationId = brr.getDestinationId();
							// The destination lookup needs the live backup set; without it, or
							// when the lookup yields null, the row's stored destination name and
							// type are used.
							AbstractDestination ad = (backupSet == null) ? null : backupSet.getDestinationSettings().findDestinationById(destinationId);

							if (ad == null)
							{
								DestinationListItem listItem = new DestinationListItem(brr.getDestinationName(), brr.getDestinationType());
								cellComponent = createDestinationItem(listItem);
							}
							else
							{
								cellComponent = createDestinationItem(new DestinationListItem(ad));
							}
						}
						else if (column == 2)
						{
							// The backup time is wrapped in a Date here; a value of 0 becomes the
							// "---" placeholder in createDateLabelPanel.
							cellComponent = createDateLabelPanel(new Date(brr.getBackupTime()));
						}
						else if (column == 3)
						{
							// A null status makes getBackupStatusName throw, and the catch turns
							// that into an empty label.
							cellComponent = createColoredLabelPanel(getBackupStatusName(brr.getStatus()), getStatusColor(brr.getStatus()));
						}
					}
				}
				else if (value instanceof BSetReportRow)
				{
					BSetReportRow brr = (BSetReportRow) value;
					if (borderedTableModel.isSpanned(row, column))
					{
						// update detail panel
						restoreDetailPanel.setBackupSetInfo(brr);
						jDetailPanel.add(restoreDetailPanel, BorderLayout.CENTER);

						editorValue = brr;

						// return detail panel
						cellComponent = jDetailPanel;
					}
					else
					{
						// return set/destination/date/status item
						if (column == 0)
						{
							BackupSet backupSet = getBackupSet(brr.getBackupSetId());
							if (backupSet == null)
							{
								BackupSetListItem listItem = new BackupSetListItem(brr.getBackupSetName(), brr.getBackupSetType());
								cellComponent = createSetItem(listItem);
							}
							else
							{
								BackupSetListItem listItem = new BackupSetListItem(backupSet);
								cellComponent = createSetItem(listItem);
							}
						}
						else if (column == 1)
						{
							BackupSet backupSet = getBackupSet(brr.getBackupSetId());
							String destinationId = brr.getDestinationId();
							AbstractDestination ad = (backupSet == null) ? null : backupSet.getDestinationSettings().findDestinationById(destinationId);

							if (ad == null)
							{
								DestinationListItem listItem = new DestinationListItem(brr.getDestinationName(), brr.getDestinationType());
								cellComponent = createDestinationItem(listItem);
							}
							else
							{
								cellComponent = createDestinationItem(new DestinationListItem(ad));
							}
						}
						else if (column == 2)
						{
							// Restore rows already carry a Date; a null one throws in
							// createDateLabelPanel and ends as an empty label.
							cellComponent = createDateLabelPanel(brr.getRestoreTime());
						}
						else if (column == 3)
						{
							cellComponent = createColoredLabelPanel(getBackupStatusName(brr.getStatus()), getStatusColor(brr.getStatus()));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// ignored
		}

		// default to empty label
		if (cellComponent == null)
		{
			// Reached for columns past 3 and every unhandled case; the zero preferred size asks
			// for no space.
			JIxdariaTextLabel jEmptyLabel = new JIxdariaTextLabel();
			jEmptyLabel.setPreferredSize(new Dimension(0, 0));
			cellComponent = jEmptyLabel;
		}

		return cellComponent;
	}

	/**
	 * Failures are only printed; a detail panel left null then makes spanned cells throw inside
	 * prepareComponent and show the empty label.
	 */
	private void jbInit()
	{
		try
		{
			jDetailPanel = new JPanel();

			backupDetailPanel = new JBackupBSetDetailReportPanel(parentUi);
			restoreDetailPanel = new JRestoreBSetDetailReportPanel(parentUi);

			jDetailPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
			jDetailPanel.setOpaque(false);
			jDetailPanel.setLayout(new BorderLayout(0, 0));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Depends on cellHeight, foreground and background having been set by prepareComponent; only a
	 * BackupSetListItem supplies an icon, and any other list item gets none.
	 */
	private JPanel createSetItem(ListItem listItem)
	{
		JIconTextItem item = new JIconTextItem();

		item.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 0));
		item.setOpaque(true);

		item.setItemHeight(cellHeight);
		item.setForeground(foreground);
		item.setBackground(background);

		Icon icon = null;
		if (listItem instanceof BackupSetListItem)
		{
			BackupSetListItem bsli = (BackupSetListItem) listItem;
			icon = bsli.getSizedIcon(0);
		}
		String text = listItem.getTitle();

		item.setIcon(icon);
		item.setName(text);

		return item;
	}

	/**
	 * Same layout as createSetItem, but the icon comes from getIcon(24) when the item is a
	 * DestinationListItem.
	 */
	private JPanel createDestinationItem(ListItem listItem)
	{
		JIconTextItem item = new JIconTextItem();

		item.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 0));
		item.setOpaque(true);

		item.setItemHeight(cellHeight);
		item.setForeground(foreground);
		item.setBackground(background);

		Icon icon = null;
		if (listItem instanceof DestinationListItem)
		{
			DestinationListItem dli = (DestinationListItem) listItem;
			icon = dli.getIcon(24);
		}
		String text = listItem.getTitle();

		item.setIcon(icon);
		item.setName(text);

		return item;
	}

	/**
	 * Picks the text in three cases: a time of 0 gives "---"; a time on the same calendar day as
	 * now gives "Today" plus hours and minutes; anything else gives day/month/year with hours and
	 * minutes. A null date throws here.
	 */
	private JPanel createDateLabelPanel(Date date)
	{
		JPanel panel = new JPanel();
		JIxdariaTextLabel label = new JIxdariaTextLabel();

		panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 0));
		panel.setOpaque(true);
		panel.setLayout(new BorderLayout(0, 0));
		panel.setForeground(foreground);
		panel.setBackground(background);
		panel.add(label, BorderLayout.CENTER);

		String text = "";

		if (date.getTime() == 0)
		{
			text = "---";
		}
		else if (isToday(date))
		{
			text = new StringBuffer("Today ").append(LogUtil.formatDate(date, "HH:mm")).toString();
		}
		else
		{
			text = LogUtil.formatDate(date, "dd/MM/yyyy HH:mm");
		}
		label.setText(text);

		return panel;
	}

	/**
	 * The panel takes the row's selection colors while only the label text takes the status color,
	 * so the status stays colored on selected rows.
	 */
	private JPanel createColoredLabelPanel(String text, Color color)
	{
		JPanel panel = new JPanel();
		JIxdariaTextLabel label = new JIxdariaTextLabel();

		panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 0));
		panel.setOpaque(true);
		panel.setLayout(new BorderLayout(0, 0));
		panel.setForeground(foreground);
		panel.setBackground(background);
		panel.add(label, BorderLayout.CENTER);

		label.setText(text);
		label.setForeground(color);

		return panel;
	}

	/**
	 * Report type 0 selects the backup panel's preferred height; any other type selects the
	 * restore panel's.
	 */
	public int getDetailPanelHeight(JBSetTable jTable)
	{
		if (jTable.getReportType() == 0)
		{
			return backupDetailPanel.getPreferredSize().height;
		}
		else
		{
			return restoreDetailPanel.getPreferredSize().height;
		}
	}

	/**
	 * The model only lets spanned cells be edited, so this is the row that the detail panel last
	 * showed.
	 */
	public Object getCellEditorValue()
	{
		return editorValue;
	}

	public static BackupSet getBackupSet(String backupSetId)
	{
		return BackupSetActions.getBackupSetById(backupSetId);
	}

	/**
	 * Returns null when no backup set has that id; otherwise it returns whatever
	 * findDestinationById gives.
	 */
	public static AbstractDestination getDestination(String backupSetId, String destinationId)
	{
		AbstractDestination ad = null;
		BackupSet backupSet = getBackupSet(backupSetId);
		if (backupSet != null)
		{
			ad = backupSet.getDestinationSettings().findDestinationById(destinationId);
		}
		return ad;
	}

	/*
	 * isToday()
	 * 
	 * This function checks whether the date param is Today.
	 * 
	 * @param date the date to compare.
	 * 
	 * @return a boolean value of true if date is the same as today's date.
	 */
	public static boolean isToday(Date date)
	{
		// Takes the current time from LogUtil's calendar, so the comparison uses that calendar's
		// time zone.
		Calendar cal = LogUtil.getCalendar();
		return (isSameDay(cal.getTime(), date));
	}

	/*
	 * isSameDay()
	 * 
	 * This function checks whether Dates d1 and d2 are of the same day.
	 * 
	 * @param d1 the first date to compare.
	 * 
	 * @param d2 the 2nd date to compare.
	 * 
	 * @return a boolean value indicating whether Dates d1 and d2 are of the same day.
	 */
	public static boolean isSameDay(Date date1, Date date2)
	{
		boolean result = false;

		Calendar cal1 = LogUtil.getCalendar();
		// Cloning gives the second calendar the same zone and settings, so both dates are split
		// into fields the same way.
		Calendar cal2 = (Calendar) cal1.clone();

		cal1.setTime(date1);
		cal2.setTime(date2);

		// Runs once: each break is an early exit at the first field that differs, and result
		// becomes true only when year, month and day of month all match.
		while (true)
		{
			if (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR))
			{
				break;
			}
			else if (cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH))
			{
				break;
			}
			else if (cal1.get(Calendar.DATE) != cal2.get(Calendar.DATE))
			{
				break;
			}
			else
			{
				result = true;
				break;
			}
		}

		return result;
	}

	public static String getBackupStatusName(JobStatus status)
	{
	    if (status == null)
	    {
            throw (new IllegalArgumentException("[BSetTableCellEditorRenderer.getBackupStatusName] Status cannot be null."));
	    }
		
		// COMPLETED_WITH_ERROR is shown with the FAILED message; statuses not listed, such as ALL,
		// get UNKNOWN.
		if (status == JobStatus.IN_PROGRESS)
		{
			return UIResources.resources.getMessage("IN_PROGRESS");
		}
		else if (status == JobStatus.COMPLETED)
		{
			return UIResources.resources.getMessage("COMPLETED");
		}
		else if (status == JobStatus.COMPLETED_WITH_WARNING)
		{
			return UIResources.resources.getMessage("WARNING");
		}
		else if (status == JobStatus.COMPLETED_WITH_ERROR)
		{
			return UIResources.resources.getMessage("FAILED");
		}
		else if (status == JobStatus.INTERRUPTED)
		{
			return UIResources.resources.getMessage("INTERRUPTED");
		}
		else if (status == JobStatus.INCOMPLETE)
		{
			return UIResources.resources.getMessage("INCOMPLETE");
		}
		else if (status == JobStatus.MISSED)
		{
			return UIResources.resources.getMessage("MISSED");
		}
		else
		{
			return UIResources.resources.getMessage("UNKNOWN");
		}
	}

	public static int getStatusIndex(String statusName)
	{
		// Sort rank by enum constant name: ALL is 0, then COMPLETED 1 through MISSED 6; an empty
		// string, null, IN_PROGRESS or any unknown name gets 7 and sorts last.
		int iStatusIndex = 7; // default to "unknown" or blank status
		if (!"".equals(statusName))
		{
			if (JobStatus.ALL.name().equals(statusName))
			{
				iStatusIndex = 0;
			}
			else if (JobStatus.COMPLETED.name().equals(statusName))
			{
				iStatusIndex = 1;
			}
			else if (JobStatus.COMPLETED_WITH_WARNING.name().equals(statusName))
			{
				iStatusIndex = 2;
			}
			else if (JobStatus.COMPLETED_WITH_ERROR.name().equals(statusName))
			{
				iStatusIndex = 3;
			}
			else if (JobStatus.INTERRUPTED.name().equals(statusName))
			{
				iStatusIndex = 4;
			}
			else if (JobStatus.INCOMPLETE.name().equals(statusName))
			{
				iStatusIndex = 5;
			}
			else if (JobStatus.MISSED.name().equals(statusName))
			{
				iStatusIndex = 6;
			}
		}

		return iStatusIndex;
	}

	private Color getStatusColor(JobStatus status)
	{
		// There is no null check, so a null status, like any status not listed, gets failedColor.
		if (status == JobStatus.IN_PROGRESS)
		{
			return progressColor;
		}
		else if (status == JobStatus.COMPLETED)
		{
			return completedColor;
		}
		else if (status == JobStatus.COMPLETED_WITH_WARNING || status == JobStatus.INTERRUPTED)
		{
			return warningColor;
		}
		else
		{
			return failedColor;
		}
	}

	/**
	 * Sorts null pairs before non-null ones and otherwise orders by getStatusIndex of their names;
	 * for example, COMPLETED (1) against MISSED (6) returns -1, and two unknown names both rank 7
	 * and compare equal.
	 */
	public static Comparator<NamePair> statusComparator = new Comparator<NamePair>()
	{
		public int compare(NamePair o1, NamePair o2)
		{
			int result = 0;
			NamePair value1 = o1;
			if (value1 == null)
			{
				if (o2 != null)
				{
					result = -1;
				}
			}
			else
			{
				NamePair value2 = o2;
				if (value2 == null)
				{
					result = 1;
				}
				else
				{
					String status1 = value1.getName();
					int statusIndex1 = getStatusIndex(status1);

					String status2 = value2.getName();
					int statusIndex2 = getStatusIndex(status2);

					result = new Integer(statusIndex1).compareTo(new Integer(statusIndex2));
				}
			}

			return result;
		}
	};
}
