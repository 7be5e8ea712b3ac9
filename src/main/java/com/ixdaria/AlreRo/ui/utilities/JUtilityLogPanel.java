package com.ixdaria.AlreRo.ui.utilities;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JWizardPopupBasePanel;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.table.JIxdariaTable;
import com.ixdaria.afc.uicomponent.table.JLabelTableCellRenderer;
import com.ixdaria.obc.util.integritycheck.IntegrityCheckLog;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.LogReport;
import com.alrero.backup.LogRow;
import com.alrero.backup.ReportScheduler;
import com.alrero.backup.SpaceFreeUpLog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Popup listing the log rows of one utility (e.g. "SpaceFreeUp", "IntegrityCheck"), read from the
 * log files that utility keeps under the system logger's folder, newest file first.
 */
public class JUtilityLogPanel extends JWizardPopupBasePanel
{
	private final LogTableModel logTableModel = new LogTableModel();
	private final JIxdariaTable logTable = new JIxdariaTable();

	public JUtilityLogPanel(ComponentController controller, Color sectionColor, ReportScheduler logger, String logType)
	{
		super(controller);
		try
		{
			setSectionColor(sectionColor);
			deleteLink.setVisible(false);
			okButton.setVisible(false);
			cancelButton.setButtonText(UIResources.resources.getMessage("CLOSE"));
			logTable.setModel(logTableModel);
			logTable.setCellRenderer(new JLabelTableCellRenderer()
			{
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
				{
					setCellText(String.valueOf(value));
					setToolTipText(String.valueOf(value));
					return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				}
			});
			logTable.getColumnModel().getColumn(0).setMaxWidth(160);
			logTable.getColumnModel().getColumn(0).setPreferredWidth(160);
			logTable.setTransferHandler(new LogTableTransferHandler(this));
			JPanel content = new JPanel(new BorderLayout());
			content.setOpaque(false);
			content.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
			JIxdariaScrollPane scrollPane = new JIxdariaScrollPane();
			scrollPane.setViewportView(logTable);
			content.add(scrollPane, BorderLayout.CENTER);
			setContentPanel(content);
			loadLogs(logger, logType);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void loadLogs(ReportScheduler logger, String logType) throws Exception
	{
		if (logger == null || logger.getDir() == null)
		{
			return;
		}
		File logDir = new File(BackupSetActions.resolveChildFile(logger.getDir(), "system"), logType);
		File[] files = logDir.listFiles();
		if (files == null)
		{
			return;
		}
		Arrays.sort(files);
		LogReport reader = ("IntegrityCheck".equals(logType) ? new IntegrityCheckLog(logger.getDir()) : new SpaceFreeUpLog(logger.getDir()));
		ArrayList rows = new ArrayList();
		for (int i = files.length - 1; i >= 0; i--)
		{
			if (files[i].isFile())
			{
				reader.read(files[i], rows, 0, Integer.MAX_VALUE);
			}
		}
		logTableModel.setLogList(rows);
	}

	static LogTableModel getLogTableModel(JUtilityLogPanel panel)
	{
		return panel.logTableModel;
	}

	/**
	 * Time and message of each log row.
	 */
	static final class LogTableModel extends AbstractTableModel
	{
		private ArrayList logList = new ArrayList();
		private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		public ArrayList getLogList()
		{
			return logList;
		}

		void setLogList(ArrayList logList)
		{
			this.logList = logList;
			fireTableDataChanged();
		}

		public int getRowCount()
		{
			return logList.size();
		}

		public int getColumnCount()
		{
			return 2;
		}

		public String getColumnName(int column)
		{
			return UIResources.resources.getMessage(column == 0 ? "TIME" : "LOG");
		}

		public Object getValueAt(int row, int column)
		{
			Object entry = logList.get(row);
			if (!(entry instanceof LogRow))
			{
				return (column == 0 ? "" : String.valueOf(entry));
			}
			LogRow logRow = (LogRow) entry;
			if (column == 0)
			{
				return (logRow.getDate() != null ? format.format(logRow.getDate()) : "");
			}
			// the row's time, job, destination and message: the message
			String[] lines = logRow.getLines();
			return (lines != null ? lines[lines.length - 1] : "");
		}
	}
}
