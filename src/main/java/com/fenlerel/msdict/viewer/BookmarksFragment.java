/*
 * Shows the children of one folder in the bookmark tree as a swipeable list, and lets the user
 * open, rename, move, sort and delete them. The folder is reached from the root returned by
 * BookmarkStore.getRoot by following a path of child indices. That path comes from the fragment
 * arguments or saved state, and is written as "//bookmarks/a/b/c" by buildPath and read back by
 * parsePath. A left swipe on an entry only marks it pending and posts a removal 3000 ms later,
 * while the row shows an undo button. onStop commits every pending removal at once. The chosen
 * sort order is stored under "favorites-sort" in the default preferences and reapplied on resume
 * and after a folder is saved.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.msdict.ads.DisplayUtils;
import com.fenlerel.msdict.index.TreeNode;
import com.fenlerel.msdict.viewer.dialogs.ClearBookmarksDialog;
import com.fenlerel.msdict.viewer.text.SymbolTables;
import com.fenlerel.msdict.viewer.drawables.DrawableFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookmarksFragment extends BaseFragment implements
		BookmarkDialogFragment.OnSavedListener {

	/**
	 * The path is a list of child indices from the root down to the folder to show; loadState
	 * resolves it.
	 */
	public static BookmarksFragment newInstance(ArrayList<Integer> path) {
		Bundle bundle = new Bundle();
		bundle.putIntegerArrayList("path", path);

		BookmarksFragment frag = new BookmarksFragment();
		frag.setArguments(bundle);
		return frag;
	}

	/**
	 * Inverse of buildPath: "//bookmarks/2/0/5" yields [2, 0, 5]. Text after the prefix that is
	 * empty or not numeric makes Integer.parseInt throw, and a missing prefix throws
	 * IllegalArgumentException.
	 */
	public static ArrayList<Integer> parsePath(String str) {
		if (!str.startsWith("//bookmarks/"))
			throw new IllegalArgumentException();

		str = str.substring("//bookmarks/".length());
		ArrayList<Integer> result = new ArrayList<Integer>();
		for (;;) {
			int index = str.indexOf('/');
			if (index < 0)
				break;
			result.add(Integer.parseInt(str.substring(0, index)));
			str = str.substring(index + 1);
		}
		result.add(Integer.parseInt(str));
		return result;
	}

	/**
	 * Always restarts from the root, then walks folderPath one index at a time. A saved instance
	 * state takes precedence over the creation arguments, so a folder the user was viewing
	 * survives recreation.
	 */
	private void loadState(Bundle bundle) {
		bookmarks = BookmarkStore.getRoot(getActivity());
		if (bundle == null) {
			Bundle args = getArguments();
			if (args != null && args.containsKey("path")) {
				folderPath = getArguments().getIntegerArrayList("path");
			}
		} else {
			if (bundle.containsKey("path")) {
				folderPath = bundle.getIntegerArrayList("path");
			}
		}

		if (folderPath != null) {
			for (Integer index : folderPath) {
				// An index past the end of the current folder, or at an entry, is skipped silently,
				// so a stale path stops at the deepest folder that still resolves.
				if (index < bookmarks.childCount() && bookmarks.getFolderChild(index) != null) {
					bookmarks = bookmarks.getFolderChild(index);
				}
			}
		}
	}

	public interface OnWordsSelectedListener {
		public void onWordsSelected(ArrayList<String> selectedHistories,
				int selectedIndex);
	}

	public enum SortOrder {
		AZ, ZA, First, Last
	}

	private ImageView mainImage;

	/**
	 * The folder currently shown. Every adapter position is a child index of this node.
	 */
	private TreeNode bookmarks;
	private RecyclerView bookmarkList;
	/**
	 * Child indices from the root to the shown folder. It stays null when the root itself is
	 * shown.
	 */
	private ArrayList<Integer> folderPath;
	private BookmarksAdapter adapter;
	private PopupMenu contextPopup;
	private MenuPopupHelper contextMenuHelper;
	private TextView emptyMessage;

	private static class FavoriteViewHolder extends RecyclerView.ViewHolder {
		RelativeLayout rowContent;
		TextView title;
		ImageView folderIcon;
		ImageView menuIcon;
		Button undoButton;

		public FavoriteViewHolder(ViewGroup parent) {
			super(LayoutInflater.from(parent.getContext()).inflate(
					R.layout.list_item_favorites, parent, false));
			rowContent = (RelativeLayout) itemView
					.findViewById(R.id.relativeRowContent);
			title = (TextView) itemView
					.findViewById(R.id.textWordTitle);
			folderIcon = (ImageView) itemView
					.findViewById(R.id.imageFolder);
			menuIcon = (ImageView) itemView
					.findViewById(R.id.imageMenu);
			undoButton = (Button) itemView
					.findViewById(R.id.buttonUndo);
		}
	}

	private class BookmarksAdapter extends
			RecyclerView.Adapter<RecyclerView.ViewHolder> {

		// The runnable for deleting list items
		private HashMap<String, Runnable> pendingRemovals = new HashMap<String, Runnable>();
		private Handler handler = new Handler();
		/**
		 * Values, not positions, of entries waiting to be removed. Values stay valid when sorting
		 * or other deletions shift positions.
		 */
		private List<String> pendingDeletes = new ArrayList<String>();

		/**
		 * Drops every posted removal and all pending marks without deleting anything. This is used
		 * when the whole folder is about to be cleared anyway.
		 */
		public void cancelPendingDeletes() {
			if (handler != null)
				handler.removeCallbacksAndMessages(null);
			if (pendingDeletes != null)
				pendingDeletes.clear();
		}

		/**
		 * A row is pending when its value is in pendingDeletes. Swiping is then disabled for that
		 * row and it is drawn as an undo button.
		 */
		public boolean isPendingDelete(int pos) {
			String value = bookmarks.getValueAt(pos);
			return pendingDeletes.contains(value);
		}

		/**
		 * Builds a new popup on each call. The MenuPopupHelper wraps the popup's menu so its icons
		 * are forced visible, and both references are kept so that the removal runnable and onStop
		 * can dismiss them.
		 */
		private void showContextMenu(final int index, final View anchor) {
			contextPopup = new PopupMenu(getActivity(), anchor);
			contextPopup.inflate(R.menu.bookmarks_context);
			final SpannableString deleteSpan = new SpannableString("Delete");
			deleteSpan.setSpan(new ForegroundColorSpan(getResources()
					.getColor(R.color.color_pink_1)), 0, deleteSpan
					.length(), 0);
			contextPopup.getMenu()
					.findItem(R.id.deleteBookmarksItem)
					.setTitle(deleteSpan);
			contextPopup
					.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							if (item.getItemId() == R.id.deleteBookmarksItem) {
								deleteAt(index);
							} else if (item.getItemId() == R.id.renameBookmarksItem) {
								showRenameDialog(index);
							} else if (item.getItemId() == R.id.moveBookmarksItem) {
								if (isFolderAt(index)) {
									showMoveFolderDialog(index);
								} else {
									showMoveBookmarkDialog(index);
								}
							} else {
								return false;
							}
							return true;
						}
					});
			contextMenuHelper = new MenuPopupHelper(BookmarksFragment.this
					.getContext(), (MenuBuilder) contextPopup.getMenu(), anchor);
			contextMenuHelper.setForceShowIcon(true);
			contextMenuHelper.show();

		}

		/**
		 * Listeners read getAdapterPosition at click time instead of capturing the bound position,
		 * so they stay correct after items above are removed or moved.
		 */
		private void bindClickListeners(final FavoriteViewHolder holder) {
			holder.folderIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openBookmark(holder.getAdapterPosition());
				}
			});
			holder.rowContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openBookmark(holder.getAdapterPosition());
				}
			});
			holder.menuIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showContextMenu(holder.getAdapterPosition(), v);
				}
			});
			holder.undoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// User wants to undo the removal, let's cancel the pending
					// task
					String value = bookmarks.getChild(
							holder.getAdapterPosition()).getValue();
					Runnable pendingRemovalRunnable = pendingRemovals.get(value);

					if (pendingRemovalRunnable != null) {
						pendingRemovals.remove(value);
						handler.removeCallbacks(pendingRemovalRunnable);
					}
					pendingDeletes.remove(value);
					notifyItemChanged(holder.getAdapterPosition());
				}
			});
		}

		private boolean isFolderAt(int position) {
			return bookmarks.getFolderChild(position) != null;
		}

		/**
		 * Each deleteAt call removes its value from pendingDeletes, so the loop shrinks the list
		 * by one per pass. Positions are looked up again each time because every removal shifts
		 * the later children.
		 */
		public void commitPendingDeletes() {
			if (pendingDeletes == null)
				return;
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
			while (pendingDeletes.size() > 0) {
				String val = pendingDeletes.get(0);
				int pos = bookmarks.indexOfDescendant(val);
				deleteAt(pos);
			}
		}

		/**
		 * Also called directly from the context menu, so it clears any pending mark for the same
		 * value. The change is saved through BookmarkStore before the list is notified, and
		 * refreshList then toggles the empty message.
		 */
		public void deleteAt(int position) {
			String value = bookmarks.getValueAt(position);
			if (pendingDeletes.contains(value)) {
				pendingDeletes.remove(value);
			}
			bookmarks.removeChild(position);

			BookmarkStore.saveCurrent(getActivity());
			notifyItemRemoved(position);
			refreshList();
		}

		/**
		 * Ignores a second swipe on a value that is already pending. The runnable finds the entry
		 * again by value after 3000 ms, because its position may have changed in the meantime.
		 */
		public void scheduleDelete(int position) {
			final String value = bookmarks.getValueAt(position);
			if (!pendingDeletes.contains(value)) {
				pendingDeletes.add(value);
				Runnable pendingRemovalRunnable = new Runnable() {
					@Override
					public void run() {

						int pos = bookmarks.indexOfDescendant(value);
						deleteAt(pos);

						// The entry's context menu may still be open with the old index, so it is
						// closed once the entry is gone.
						if (contextPopup != null)
							contextPopup.dismiss();
						if (contextMenuHelper != null)
							contextMenuHelper.dismiss();
					}
				};
				handler.postDelayed(pendingRemovalRunnable, 3000);
				pendingRemovals.put(value, pendingRemovalRunnable);
				notifyItemChanged(position);
			}
		}

		@Override
		public int getItemCount() {
			// Returns 0 before loadState has run, so an early layout pass shows no rows.
			return bookmarks == null ? 0 : bookmarks.childCount();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder rawHolder,
				int position) {

			// The title is first set as HTML for every row. Entries that are not pending are then
			// re-rendered through SymbolTables.format with the symbol typeface.
			FavoriteViewHolder holder = (FavoriteViewHolder) rawHolder;
			String title = bookmarks.getTitleAt(position);
			holder.title.setVisibility(View.VISIBLE);
			holder.title.setText(Html.fromHtml(title));

			// Folders are never pending, since they cannot be swiped, so they always show their
			// content and icons in the primary color.
			if (isFolderAt(position)) {
				holder.rowContent.setVisibility(View.VISIBLE);
				holder.undoButton.setVisibility(View.GONE);
				holder.folderIcon.setVisibility(View.VISIBLE);
				holder.menuIcon.setVisibility(View.VISIBLE);
				holder.title
						.setTextColor(DrawableFactory
								.getPrimaryColor(BookmarksFragment.this
										.getActivity()));


			} else {
				holder.folderIcon.setVisibility(View.GONE);
				String value = bookmarks.getValueAt(holder.getAdapterPosition());
				// A pending entry hides its content and shows only the undo button, which stays
				// visible until the runnable fires or the user taps undo.
				if (pendingDeletes.contains(value)) {
					holder.rowContent.setVisibility(View.GONE);
					holder.undoButton.setVisibility(View.VISIBLE);
				} else {
					holder.undoButton.setVisibility(View.GONE);
					holder.undoButton.setOnClickListener(null);
					holder.rowContent.setVisibility(View.VISIBLE);
					holder.title.setText(SymbolTables.format(title,
							MSDictApp.getSymbolTypeface(getActivity())));
					holder.title
							.setTextColor(getResources().getColor(R.color.color_grey_6));
				}
			}
			bindClickListeners(holder);

		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			return new FavoriteViewHolder(parent);
		}

	}

	public BookmarksFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// With two bookmark panes, only the one that isInMainPane accepts handles the shared
		// action bar items.
		if (!isInMainPane()) {
			// Ignore menu item clicks if we're not in the main pane
			result = false;
		} else if (item.getItemId() == R.id.new_folder) {
			BookmarkDialogFragment dialog = BookmarkDialogFragment.newInstance(
					bookmarks, null);
			dialog.show(getFragmentManager(), null);
			dialog.setOnSavedListener(this);
		} else if (item.getItemId() == R.id.clear_bookmarks) {
			showClearBookmarksDialog();
		} else {
			// Each sort choice sorts the tree in place, stores the enum name for
			// applySortPreference, and redraws the list.
			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			if (item.getItemId() == R.id.menu_az) {
				item.setChecked(true);
				if (bookmarks != null)
					bookmarks.sortByTitle();
				sharedPrefs.edit()
						.putString("favorites-sort", SortOrder.AZ.name())
						.apply();
				bookmarkList.getAdapter().notifyDataSetChanged();

			} else if (item.getItemId() == R.id.menu_za) {
				item.setChecked(true);
				if (bookmarks != null)
					bookmarks.sortByTitleDesc();
				sharedPrefs.edit()
						.putString("favorites-sort", SortOrder.ZA.name())
						.apply();
				bookmarkList.getAdapter().notifyDataSetChanged();
			} else if (item.getItemId() == R.id.menu_first_added) {
				item.setChecked(true);
				if (bookmarks != null)
					bookmarks.sortByIndex();
				sharedPrefs.edit()
						.putString("favorites-sort", SortOrder.First.name())
						.apply();
				bookmarkList.getAdapter().notifyDataSetChanged();
			} else if (item.getItemId() == R.id.menu_last_added) {
				item.setChecked(true);
				if (bookmarks != null)
					bookmarks.sortByIndexDesc();
				sharedPrefs.edit()
						.putString("favorites-sort", SortOrder.Last.name())
						.apply();
				bookmarkList.getAdapter().notifyDataSetChanged();
			} else {
				result = super.onOptionsItemSelected(item);
			}
		}
		return result;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (isInMainPane()) {
			// The new-folder action is shown only while this pane is visible
			boolean visible = getId() == R.id.details_pane
					|| getActivity().findViewById(getId()).getVisibility() == View.VISIBLE;
			menu.findItem(R.id.new_folder).setVisible(visible);
		}
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shows either the list or the empty message, then redraws all rows. It is also called from
	 * the preference listener whenever bookmark preferences change.
	 */
	private void refreshList() {
		if (isEmpty()) {
			bookmarkList.setVisibility(View.GONE);
			emptyMessage.setVisibility(View.VISIBLE);
		} else {
			bookmarkList.setVisibility(View.VISIBLE);
			emptyMessage.setVisibility(View.GONE);
		}
		bookmarkList.getAdapter().notifyDataSetChanged();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (!isInMainPane()) {
			// We don't want action bar actions when we're not in the main pane
			return;
		}
		// Inflates only when the items are not already in the menu, so that two bookmark fragments
		// or repeated invalidation do not add duplicate entries.
		if (menu.findItem(R.id.new_folder) == null) {
			inflater.inflate(R.menu.bookmarks, menu);
			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			String sort = sharedPrefs.getString("favorites-sort", null);

			MenuItem azItem = menu.findItem(R.id.menu_az);
			MenuItem zaItem = menu.findItem(R.id.menu_za);
			MenuItem firstAddedItem = menu.findItem(R.id.menu_first_added);
			MenuItem lastAddedItem = menu.findItem(R.id.menu_last_added);
			MenuItem relinkItem = menu.findItem(R.id.relink);
			// Relink is offered only when BookmarkStore reports a selection.
			relinkItem.setVisible(BookmarkStore.hasSelection(getActivity()));
			relinkItem
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							((MainActivity) getActivity()).showRelinkDialog();
							return false;
						}
					});
			// Marks the stored sort order as checked. With nothing stored, "last added" is checked
			// by default.
			if (sort != null) {
				if (sort.equals(SortOrder.AZ.name())) {
					azItem.setChecked(true);
				} else if (sort.equals(SortOrder.ZA.name())) {
					zaItem.setChecked(true);
				} else if (sort.equals(SortOrder.First.name())) {
					firstAddedItem.setChecked(true);
				} else if (sort.equals(SortOrder.Last.name())) {
					lastAddedItem.setChecked(true);
				}
			} else {
				lastAddedItem.setChecked(true);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_swipe_list,
				container, false);
		// Kept so that onStop and configureActionBar can hide the activity's right title image.
		mainImage = ((MainActivity) getActivity()).getTitleImageRight();

		bookmarkList = (RecyclerView) view
				.findViewById(R.id.recycler_view);
		emptyMessage = (TextView) view.findViewById(R.id.textNoItems);
		emptyMessage.setText(getString(R.string.no_items_in_bookmarks));
		// Must run before setupRecyclerView, because the adapter reads the bookmarks field as soon
		// as it is attached.
		loadState(savedInstanceState);

		setupRecyclerView();

		View searchView = getActivity().findViewById(R.id.search_view);
		searchView.clearFocus();
		searchView.setVisibility(View.GONE);
		((MainActivity) getActivity()).setToolbarTitleVisible(true);
		((MainActivity) getActivity()).supportInvalidateOptionsMenu();
		setHasOptionsMenu(true);
		return view;
	}

	private void setupRecyclerView() {
		LinearLayoutManager manager;
		// Multi-pane layouts use a grid of 3 columns in landscape and 2 in portrait. A single pane
		// uses a plain list. GridLayoutManager is a LinearLayoutManager, so getOrientation works
		// for both.
		if (DisplayUtils.isMultiPane(getActivity())) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				manager = new GridLayoutManager(getActivity(), 3);
			} else {
				manager = new GridLayoutManager(getActivity(), 2);
			}
		} else {
			manager = new LinearLayoutManager(getActivity());
		}
		bookmarkList.setLayoutManager(manager);
		adapter = new BookmarksAdapter();
		bookmarkList.setAdapter(adapter);
		bookmarkList.setHasFixedSize(true);

		DividerItemDecoration itemDecoration = new DividerItemDecoration(
				getActivity(), manager.getOrientation());
		itemDecoration.setDrawable(getResources().getDrawable(
				R.drawable.recent_list_spacer));
		bookmarkList.addItemDecoration(itemDecoration);

		setupSwipeToDelete();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores the path, which may be null, so that loadState can reopen the same folder after
		// recreation.
		savedInstanceState.putIntegerArrayList("path", folderPath);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * This is true when the fragment sits in the details pane, or when the details pane holds no
	 * other BookmarksFragment.
	 */
	private boolean isInMainPane() {
		return getId() == R.id.details_pane
				|| !(getActivity().getSupportFragmentManager()
						.findFragmentById(R.id.details_pane) instanceof BookmarksFragment);
	}

	/**
	 * Any change to the bookmark preferences, whoever made it, refreshes the visible list. It is
	 * registered in onResume and unregistered in onStop.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			refreshList();
		}
	};

	@Override
	public void onStop() {
		MSDictApp.getBookmarkPreferences(getActivity())
				.unregisterOnSharedPreferenceChangeListener(preferenceListener);

		if (contextPopup != null)
			contextPopup.dismiss();
		// Pending swipes become real deletions when the fragment stops, so marked entries are not
		// left half-deleted.
		if (adapter != null)
			adapter.commitPendingDeletes();
		mainImage.setVisibility(View.GONE);
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshList();

		if (DisplayUtils.isMultiPane(getActivity())) {
			View searchView = getActivity().findViewById(
					R.id.search_view);
			if (searchView != null)
				searchView.setVisibility(View.VISIBLE);
			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).initSearchView();
			}
		} else {
			View searchView = getActivity().findViewById(
					R.id.search_view);
			if (searchView != null)
				searchView.setVisibility(View.GONE);
		}
		configureActionBar();
		MSDictApp.getBookmarkPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceListener);
		// Sorting here puts changes made while the fragment was stopped back into the stored
		// order.
		applySortPreference();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (contextMenuHelper != null && contextMenuHelper.isShowing())
			contextMenuHelper.dismiss();
	}

	private void setupSwipeToDelete() {
		// The callback allows only left swipes and no drag-to-reorder.
		ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(
				0, ItemTouchHelper.LEFT) {

			@Override
			public boolean onMove(RecyclerView recyclerView,
					RecyclerView.ViewHolder viewHolder,
					RecyclerView.ViewHolder target) {
				return false;
			}

			@Override
			public int getSwipeDirs(RecyclerView recyclerView,
					RecyclerView.ViewHolder viewHolder) {
				// Only entries that are not pending can be swiped. NO_POSITION happens while a row
				// is being removed, and folders can never be swiped.
				int pos = viewHolder.getAdapterPosition();
				if (pos != RecyclerView.NO_POSITION
						&& !adapter.isPendingDelete(pos)
						&& !adapter.isFolderAt(pos)) {
					return super.getSwipeDirs(recyclerView, viewHolder);
				} else {
					return 0;
				}
			}

			@Override
			public void onChildDraw(Canvas c, RecyclerView recyclerView,
					RecyclerView.ViewHolder viewHolder, float dX, float dY,
					int actionState, boolean isCurrentlyActive) {

				int pos = viewHolder.getAdapterPosition();
				if (pos != RecyclerView.NO_POSITION) {
					View itemView = viewHolder.itemView;
					// While the row is being dragged left it is drawn at half opacity, and it is
					// restored to full opacity otherwise.
					if (dX < 0) {
						itemView.setAlpha(0.5f);
					} else {
						itemView.setAlpha(1f);
					}
					super.onChildDraw(c, recyclerView, viewHolder, dX, dY,
							actionState, isCurrentlyActive);
				}

			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder,
					int swipeDir) {

				int position = viewHolder.getAdapterPosition();
				adapter.scheduleDelete(position);

			}

		};

		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
		itemTouchHelper.attachToRecyclerView(bookmarkList);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 101 matches the target set in showClearBookmarksDialog, and result 1 means
		// the user confirmed. Pending removals are cancelled first so their runnables do not run
		// against a folder that is already empty.
		if (requestCode == 101 && resultCode == 1) {
			if (adapter != null)
				adapter.cancelPendingDeletes();
			bookmarks.clearChildren();
			BookmarkStore.saveCurrent(getActivity());
		}
	}

	protected void openBookmark(int index) {
		MSDictApp.FragmentCallback callback = ((MSDictApp.FragmentCallback) getActivity());
		String value = bookmarks.getValueAt(index);
		// Folders have a null value. Opening one passes a "//bookmarks/..." path to the activity,
		// which can later be read back with parsePath.
		if (value == null) {
			// Open the whole folder:
			callback.onFragmentAction(this, buildPath(index));
		} else {
			// Sends a window of up to 71 children, from index-35 to index+35 clamped to the
			// folder, with folders skipped. For example, index 40 in a 100-child folder covers
			// 5..75. With one folder before 40, the clicked entry is then at position 34 of the
			// list. selectedIndex ends at the last entry in the window whose value equals the
			// clicked one.
			ArrayList<String> words = new ArrayList<String>();
			int first = Math.max(0, index - 35);
			int last = Math.min(bookmarks.childCount() - 1, index + 35);
			int selectedIndex = 0;
			for (int i = first; i <= last; i++) {
				String word = bookmarks.getValueAt(i);
				if (word != null) {
					words.add(word);
					if (word.equals(value))
						selectedIndex = words.size() - 1;
				}
			}

			if (getActivity() instanceof OnWordsSelectedListener) {
				((OnWordsSelectedListener) getActivity()).onWordsSelected(words, selectedIndex);
			}
		}
	}

	private void showMoveFolderDialog(int index) {
		BookmarkMoveDialog dialog = BookmarkMoveDialog.newInstance(bookmarks
				.getChild(index));
		dialog.show(getFragmentManager(), null);
	}

	private void showMoveBookmarkDialog(int index) {
		BookmarkMoveDialog dialog = BookmarkMoveDialog.newInstance(bookmarks
				.getChild(index));
		dialog.show(getFragmentManager(), null);
	}

	private void showRenameDialog(int index) {
		RenameBookmarkDialog dialog = RenameBookmarkDialog.newInstance(bookmarks
				.getChild(index));
		dialog.show(getFragmentManager(), null);
	}

	@Override
	public void onSaved() {
		applySortPreference();
	}

	/**
	 * Sorts the tree in place but does not notify the adapter. Callers rely on a later refresh;
	 * onResume, for example, has already run refreshList.
	 */
	private void applySortPreference() {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String sort = sharedPrefs.getString("favorites-sort", null);
		if (sort != null) {
			if (sort.equals(SortOrder.AZ.name())) {
				bookmarks.sortByTitle();
			} else if (sort.equals(SortOrder.ZA.name())) {
				bookmarks.sortByTitleDesc();
			} else if (sort.equals(SortOrder.First.name())) {
				bookmarks.sortByIndex();
			} else if (sort.equals(SortOrder.Last.name())) {
				bookmarks.sortByIndexDesc();
			}
		}
	}

	/**
	 * Appends each folderPath index and then the child index. For example, path [2, 0] with index
	 * 5 gives "//bookmarks/2/0/5", and a null path gives "//bookmarks/5".
	 */
	private String buildPath(int index) {
		String str = "//bookmarks/";
		for (int i = 0; folderPath != null && i < folderPath.size(); i++)
			str += String.valueOf(folderPath.get(i)) + "/";
		str += index;
		return str;
	}

	private void showClearBookmarksDialog() {
		FragmentTransaction transaction = getActivity()
				.getSupportFragmentManager().beginTransaction();
		ClearBookmarksDialog dialog = new ClearBookmarksDialog();
		// The target and request code 101 route the dialog's answer back to onActivityResult.
		dialog.setTargetFragment(BookmarksFragment.this, 101);
		transaction.add(dialog, ClearBookmarksDialog.class.getCanonicalName());
		transaction.commitAllowingStateLoss();
	}

	public boolean isEmpty() {
		return bookmarks == null || bookmarks.childCount() == 0;
	}

	@Override
	protected void configureActionBar() {
		((MainActivity) getActivity()).resetToolbar();
		((MainActivity) getActivity()).setDrawerIndicator(false);
		((MainActivity) getActivity()).getTitleImage().setVisibility(View.GONE);
		((MainActivity) getActivity()).setSubPageMode(true);
		((MainActivity) getActivity()).setToolbarTitleVisible(true);
		// The toolbar title is the shown folder's title, and it is set only once the tree has been
		// loaded.
		if (bookmarks != null) {
			((MainActivity) getActivity()).setTitle(bookmarks.getTitle());
		}
		mainImage.setVisibility(View.GONE);
		((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
		((MainActivity) getActivity()).getToolbarTitle().setVisibility(View.VISIBLE);
	}
}
