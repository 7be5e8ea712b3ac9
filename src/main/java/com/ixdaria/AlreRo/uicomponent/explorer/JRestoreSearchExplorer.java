package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JRestoreFilterPanel;
import com.ixdaria.AlreRo.uicomponent.SimpleListener;
import com.ixdaria.afc.bfs.cloud.CloudFileSearcher$SearchDirBean;
import com.ixdaria.afc.bfs.cloud.CloudFileSearcher$SearchFileBean;
import com.ixdaria.afc.bfs.cloud.CloudFileSearcher$SearchFileKey;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.obc.core.profile.RestoreSet;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

/**
 * Searches the backed-up files of a restore set, below a folder, for names that match the search
 * options, and lists the files found. A RestoreSearchWorker runs each search, moves the progress bar
 * and hands in the results; the hits are kept in two tables under the set's temporary folder.
 */
public class JRestoreSearchExplorer extends JPanel
{
	final RestoreSet restoreContext;
	String searchKeyword = "";
	BlockDB searchDirResults;
	BlockDB searchFileResults;
	volatile boolean cancelled = false;

	private final String searchPath;
	private final JRestoreFilterPanel searchOptions = new JRestoreFilterPanel();
	private final JProgressBar progressBar = new JProgressBar(0, 100);
	private final DefaultListModel searchResults = new DefaultListModel();
	private RestoreSearchWorker worker;
	private final JIxdariaButton cancelButton = new JIxdariaButton()
	{
		protected final void onClick(MouseEvent event)
		{
			cancelSearch();
		}
	};

	public JRestoreSearchExplorer(RestoreSet restoreContext, String searchPath)
	{
		super(new BorderLayout(0, 10));
		this.restoreContext = restoreContext;
		this.searchPath = searchPath;
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		searchOptions.setFilterListener(new SimpleListener()
		{
			public void onEvent()
			{
				startSearch();
			}
		});
		add(searchOptions, BorderLayout.NORTH);
		add(new JScrollPane(new JList(searchResults)), BorderLayout.CENTER);
		JPanel progressPanel = new JPanel(new BorderLayout(10, 0));
		progressPanel.setOpaque(false);
		progressPanel.add(progressBar, BorderLayout.CENTER);
		cancelButton.setButtonText(UIResources.resources.getMessage("CANCEL"));
		cancelButton.setEnabled(false);
		progressPanel.add(cancelButton, BorderLayout.LINE_END);
		add(progressPanel, BorderLayout.SOUTH);
	}

	/**
	 * Starts a search for the pattern of the search options, in new result tables; a running search
	 * is cancelled first.
	 */
	public final RestoreSearchWorker startSearch()
	{
		cancelSearch();
		try
		{
			File dir = restoreContext.getTempWorkingDir("Search");
			dir.mkdirs();
			searchDirResults = BlockDB.getDefaultBDB(dir, "dirs" + System.currentTimeMillis(), CloudFileSearcher$SearchFileKey.class, CloudFileSearcher$SearchDirBean.class, true, true, 5000, 500);
			searchFileResults = BlockDB.getDefaultBDB(dir, "files" + System.currentTimeMillis(), CloudFileSearcher$SearchFileKey.class, CloudFileSearcher$SearchFileBean.class, true, false, 5000, 500);
		}
		catch (Exception e)
		{
			throw new RuntimeException("[JRestoreSearchExplorer.startSearch] Cannot create the result tables. " + e.getMessage(), e);
		}
		cancelled = false;
		searchKeyword = searchOptions.getFilter().getPattern();
		searchResults.clear();
		progressBar.setValue(0);
		searchOptions.setApplyEnabled(false);
		worker = new RestoreSearchWorker(this);
		worker.execute();
		return worker;
	}

	public final void cancelSearch()
	{
		if (worker != null && !worker.isDone())
		{
			cancelled = true;
			worker.cancelSearch(true);
		}
	}

	public final String getSearchPath()
	{
		return searchPath;
	}

	/**
	 * What the pattern is matched against, as the search options give it.
	 */
	public final String getSearchFilter()
	{
		return searchOptions.getFilter().getTarget();
	}

	/**
	 * 2 searches every job for the set's current files, 1 the jobs after the point in time chosen.
	 */
	public final int getSearchScope()
	{
		String job = restoreContext.getBackupJob();
		return "Current".equals(job) || "ALL".equals(job) ? 2 : 1;
	}

	public final void setSearchResults(List results)
	{
		searchResults.clear();
		for (Object result : results)
		{
			searchResults.addElement(result);
		}
	}

	static JRestoreFilterPanel getSearchOptions(JRestoreSearchExplorer explorer)
	{
		return explorer.searchOptions;
	}

	static JProgressBar getProgressBar(JRestoreSearchExplorer explorer)
	{
		return explorer.progressBar;
	}

	static JIxdariaButton getCancelButton(JRestoreSearchExplorer explorer)
	{
		return explorer.cancelButton;
	}

	/**
	 * Ends a search on the event thread: a new search may start, and the result tables of a search
	 * that ran to its end are dropped.
	 */
	static void finishSearch(JRestoreSearchExplorer explorer)
	{
		if (explorer.worker != null && !explorer.worker.isDone())
		{
			return;
		}
		explorer.cancelButton.setEnabled(false);
		explorer.searchOptions.setApplyEnabled(true);
		if (!explorer.cancelled)
		{
			explorer.searchDirResults.deleteTable();
			explorer.searchFileResults.deleteTable();
		}
	}
}
