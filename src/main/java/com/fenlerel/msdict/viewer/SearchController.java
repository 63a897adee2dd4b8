/*
 * Filters a word list step by step on a Handler, so it needs a thread with a Looper. search trims
 * the text and schedules a SearchTask 500 ms later. The task scans 100 items per run with 10 ms
 * gaps and stops at each match, recording its index; resumeSearch continues the scan. A non-null
 * query restricts items to those whose text equals it. While a search is active, getMatchIndex
 * maps a view position to a list position.
 */
package com.fenlerel.msdict.viewer;

import android.os.Handler;

import com.fenlerel.msdict.index.DictionaryIndex;
import com.fenlerel.msdict.core.index.WordMatcher;
import com.fenlerel.msdict.viewer.text.SymbolTables;

import java.util.Vector;

public class SearchController
{

	public interface SearchDataSource
	{
		public int getItemCount();

		public String getItemKey(int position);

		public String getItemText(int position);

		public DictionaryIndex getSearchOptions();

		public String getQueryText();

	}

	;

	public interface SearchListener
	{
		public void onMatchFound();

		public void onSearchEnd();

	}

	SearchDataSource dataSource;
	SearchListener listener;

	int filterMode;
	Vector<Integer> matchIndexes = new Vector<Integer>(); //indices of matched items in the word list

	class SearchTask implements Runnable
	{
		String text;
		/**
		 * Index of the next item to examine; it persists between runs, so a resume continues where
		 * the last run stopped.
		 */
		int position = 0;

		public SearchTask(String text)
		{
			this.text = text;
		}

		boolean isFinished()
		{
			return position >= dataSource.getItemCount();
		}

		;

		void skipToEnd()
		{
			position = dataSource.getItemCount();
		}

		public void run()
		{
			if (isFinished())
				return;

			int unit = 100;
			// Example: position 250 gives until 350; after 100 items with no match, the task
			// reposts itself.
			int until = position + unit;

			do
			{
				if (position >= until)
				{
					// Continue with the next chunk of items later
					handler.postDelayed(this, 10);
					return;
				}

				boolean match = false;
				String word = SymbolTables.getSymbol(dataSource.getItemKey(position));
				if (word == null)
				{
					return;
				}

				// A null query admits every item; otherwise only items whose text equals the query
				// are tested.
				if (query == null || query.equals(dataSource.getItemText(position)))
				{
					// Mode 1 tests a prefix, mode 2 a pattern using the source's search options,
					// and mode 3 containment; any other mode throws.
					switch (filterMode)
					{
						case 1:
							match = WordMatcher.startsWith(word, text);
							break;
						case 2:
							match = WordMatcher.matchesPattern(word, text, dataSource.getSearchOptions(), dataSource.getQueryText());
							break;
						case 3:
							match = WordMatcher.contains(word, text);
							break;

						default:
							throw new RuntimeException("Invalid fiter Mode");

					}
				}

				if (match)
				{
					// Stop at each match; the search is continued through resumeSearch, which
					// does nothing once the last item is done, so the end is reported here
					matchIndexes.add(position);
					position++;
					listener.onMatchFound();
					if (isFinished())
						listener.onSearchEnd();
					return;
				}
				position++;
			} while (!isFinished());

			listener.onSearchEnd();
		}

	}

	;

	Handler handler = new Handler();
	SearchTask searchTask;

	String query = null;

	public SearchController(SearchDataSource dataSource, SearchListener listener, int filterMode)
	{
		this.dataSource = dataSource;
		this.listener = listener;
		this.filterMode = filterMode;
	}

	public String getQuery()
	{
		return query;
	}

	public void setFilterMode(int mode)
	{
		if (filterMode != mode)
		{
			filterMode = mode;
			matchIndexes.clear();

			if (searchTask != null)
				handler.removeCallbacks(searchTask);
			searchTask = null;
		}
	}

	public void setQuery(String filter)
	{
		query = filter;
		matchIndexes.clear();

		if (searchTask != null)
			handler.removeCallbacks(searchTask);
		searchTask = null;
	}

	public int getFilterMode()
	{
		return filterMode;
	}

	public int getMatchIndex(int viewIndex)
	{
		// Without an active task the list is unfiltered, so view position 3 is list position 3.
		return searchTask != null ? matchIndexes.get(viewIndex) : viewIndex;
	}

	public void search(String text)
	{
		text = text.trim();
		if (searchTask != null)
		{
			handler.removeCallbacks(searchTask);
			searchTask = null;
		}

		// && binds before ||. An empty text with no query, or "*" in mode 3, shows the whole list
		// at once, leaving searchTask null.
		if (query == null && text.length() == 0 || filterMode == 3 && text.equals("*"))
		{
			listener.onMatchFound();
			listener.onSearchEnd();
			return;
		}

		matchIndexes.removeAllElements();
		listener.onMatchFound();
		searchTask = new SearchTask(text);
		// A call within the 500 ms delay cancels the previous task above before it runs.
		handler.postDelayed(searchTask, 500);
	}

	public int getMatchCount()
	{
		// -1 means no filter is active, as opposed to 0 matches.
		return searchTask != null ? matchIndexes.size() : -1;
	}

	public boolean resumeSearch(int delay)
	{
		if (searchTask != null && !searchTask.isFinished())
		{
			handler.removeCallbacks(searchTask);
			handler.postDelayed(searchTask, delay);
			return true;
		}
		return false;
	}

	public String getSearchText()
	{
		return searchTask != null ? searchTask.text : null;
	}

	;

	public boolean resumeSearchNow()
	{
		return resumeSearch(0);
	}

	public void cancelSearch()
	{
		if (searchTask != null)
		{
			handler.removeCallbacks(searchTask);
			// Clearing the task returns the controller to unfiltered mode and the listener is told
			// to refresh.
			matchIndexes.removeAllElements();
			searchTask = null;
			listener.onMatchFound();
			listener.onSearchEnd();
		}
	}

	public void pauseSearch()
	{
		if (searchTask != null)
		{
			handler.removeCallbacks(searchTask);
			// Marks the scan finished, so isSearching becomes false and resumeSearch does nothing;
			// matches found so far stay.
			searchTask.skipToEnd();
			listener.onSearchEnd();
		}
	}

	public boolean isSearching()
	{
		return searchTask != null && !searchTask.isFinished();
	}

}
