/*
 * Process-wide front for the dictionary service: most public methods forward to one
 * DictionaryService, and the manager adds a queue of CacheProgressTask jobs that run one at a
 * time. Waiting tasks sit in the pending list. QueueRunner, posted on the main-thread handler,
 * moves the list head into current and hands its request to the service. CallbackRelay routes
 * service events to current until onTaskDone clears it and posts the runner again. On top of this
 * sit the lookup flow, which searches the one or two listed dictionaries and opens the main
 * activity on a suitable one, and helpers for titles, notification text and the data path.
 */
package com.fenlerel.msdict.viewer.dictionary;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.config.SerialManager;
import com.fenlerel.msdict.engine.InflateException;
import com.fenlerel.msdict.index.core.ProductInfo;
import com.fenlerel.msdict.engine.index.query.CacheRequest;
import com.fenlerel.msdict.index.core.util.PathUtils;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.markup.Node;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DictionaryManager {
	/**
	 * Singleton built by getInstance and cleared by reset.
	 */
	static DictionaryManager instance;
	/**
	 * Bound to the main looper, so every posted QueueRunner runs on the main thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	Runnable queueRunner = new QueueRunner();
	/**
	 * current is the task whose request the service is running, or null when idle; pending is the
	 * head of a singly linked list, through CacheProgressTask.next, of tasks waiting to run.
	 */
	protected CacheProgressTask current, pending;

	public void loadEntryThen(int index, Runnable r) {
		service.loadEntryThen(index, r);
	}

	public static interface DictionaryCallback {
		void onFinished();
	}

	/**
	 * Starts the next task and may only run while idle: it throws if a task is still current.
	 * Taking pending as current and advancing pending to its next pops the list head. With an
	 * empty list, current stays null and nothing runs.
	 */
	class QueueRunner implements Runnable {
		@Override
		public void run() {
			if (current != null) {
				throw new RuntimeException("OPS");
			}
			current = pending;
			if (current != null) {
				pending = current.next;
				Log.d("DictionaryManager", "exec: " + current.getRequest());
				service.execute(current.getRequest());
			}
		}
	}

	/**
	 * The same relay is passed as both listeners of the service, so all its events reach the
	 * current task.
	 */
	DictionaryManager(Context ctx) {
		context = ctx.getApplicationContext();
		service = new DictionaryService(ctx.getApplicationContext(), callbacks, callbacks);
	}

	/**
	 * Field initializers run before the constructor body, so this relay already exists when the
	 * constructor hands it to the service.
	 */
	final CallbackRelay callbacks = new CallbackRelay();

	/**
	 * Every event except onTaskDone goes to the current task and is dropped when there is none; a
	 * failure with no current task only has its stack trace printed.
	 */
	class CallbackRelay implements TaskListener, DictionaryService.UpdateListener {
		@Override
		public void onTaskDone() {
			// Finishing and clearing the current task first lets QueueRunner pass its idle check
			// when it runs next.
			if (current != null) {
				current.onTaskDone();
				current = null;
			}
			if (pending != null) {
				// Removing before posting keeps at most one runner waiting on the handler.
				handler.removeCallbacks(queueRunner);
				handler.post(queueRunner);
			}
		}

		@Override
		public void onStatus(String word) {
			if (current != null) {
				current.onStatus(word);
			}
		}

		@Override
		public void onProgress(long first, long second) {
			if (current != null) {
				current.onProgress(first, second);
			}
		}

		@Override
		public void onData(String url, int type, InputStream data) {
			if (current != null) {
				current.onData(url, type, data);
			}
		}

		@Override
		public void onFileReady(String title, Node tree, String url) {
			if (current != null) {
				current.onFileReady(title, tree, url);
			}
		}

		@Override
		public void onFailure(Throwable cause) {
			if (current != null) {
				current.onFailure(cause);
			} else {
				cause.printStackTrace();
			}
		}

		@Override
		public void onBegin() {
			if (current != null) {
				current.onBegin();
			}
		}

		@Override
		public void onMessage(String message) {
			if (current != null) {
				current.onMessage(message);
			}

		}

		@Override
		public void onStarted() {
			if (current != null) {
				current.onStarted();
			}
		}

		@Override
		public void onEnd() {
			if (current != null) {
				current.onEnd();
			}
		}

		@Override
		public void onProgress(int index) {
			if (current != null) {
				current.onProgress(index);
			}
		}

		@Override
		public void onFinished() {
			if (current != null) {
				current.onFinished();
			}
		}

	}

	public void cancelCurrent() {
		service.cancelCurrent();
	}

	public void enqueue(CacheProgressTask task) {
		// Enqueuing the task that is already running does nothing.
		if (task != current) {
			// Unlinking first means a task already waiting is moved to the head rather than linked
			// twice, which would close the list into a loop.
			dequeue(task);
			// pending tasks form a linked list; the newest one runs next
			task.next = pending;
			pending = task;
			// While a task runs no runner is posted here; onTaskDone posts one when that task
			// ends.
			if (current == null) {
				handler.removeCallbacks(queueRunner);
				handler.post(queueRunner);
			}
		}
	}

	/**
	 * For the running task the service is asked to cancel, and current stays set until onTaskDone
	 * clears it. A waiting task is unlinked by pointing its predecessor, or the list head when it
	 * is first, past it. A task not in the list changes nothing.
	 */
	public void dequeue(CacheProgressTask task) {
		if (task == current) {
			service.cancelCurrent();
		} else {
			CacheProgressTask prev = null;
			for (CacheProgressTask t = pending; t != null; t = t.next) {
				if (task == t) {
					if (prev != null) {
						prev.next = t.next;
					} else {
						pending = t.next;
					}
					break;
				}
				prev = t;
			}
		}
	}

	/**
	 * Only bundled dictionaries are gated: they need a premium or subscribed user, and any other
	 * dictionary is always available.
	 */
	public boolean isAvailable(Context ctx, DictionaryInfo di) {
		return !di.isBundled() || MSDictApp.isPremiumUser(ctx)
				|| MSDictApp.isSubscribedUser(ctx);
	}

	public static DictionaryManager getInstance(Context ctx) {
		// instance is assigned before refreshDataPath runs because refreshDataPath calls
		// getInstance itself and would otherwise construct again and recurse.
		if (instance == null) {
			instance = new DictionaryManager(ctx);
			refreshDataPath(ctx);
		}
		return instance;
	}

	DictionaryService service;
	Context context;

	public String getFacebookNativeId() {
		return service.getFacebookNativeId();
	}

	public Node getAboutTree() throws InflateException {
		return service.getAboutTree();
	}

	public Node getLinksTree() throws InflateException {
		return service.getLinksTree();
	}

	public DictionaryInfo findDictionary(String c1, String c2) {
		return service.findDictionary(c1, c2);
	}

	public boolean isSupported() {
		return true;
	}

	public String getAdmobBannerId() {
		return service.getAdmobBannerId();
	}

	public String getFacebookBannerId() {
		return service.getFacebookBannerId();
	}

	public String getAdmobInterstitialId() {
		return service.getAdmobInterstitialId();
	}

	public String getFacebookInterstitialId() {
		return service.getFacebookInterstitialId();
	}

	public String getDownloadPath() {
		return service.getDownloadPath();
	}

	public String getStoragePath() {
		return service.getStoragePath();
	}

	public String getAdmobNativeId() {
		return service.getAdmobNativeId();
	}

	public DictionaryInfo[] getDictionaries() {
		return service.getDictionaries();
	}

	public String getDictionaryTitle() {
		return service.getDictionaryTitle();
	}

	public String getRevision() {
		return service.getRevision();
	}

	public String getCurrentDictionaryCode() {
		return service.getCurrentDictionaryCode();
	}

	public boolean isLoaded() {
		return service.isOnline();
	}

	/** Whether the dictionaries are listed, so one can be picked. */
	public boolean isInitialized() {
		return getDictionaries().length > 0;
	}

	/** Whether the open dictionary's files changed on disk since it was opened. */
	public boolean needsReload() {
		return service.isChanged();
	}

	/** 0 when the download path can be written, 1 when it cannot. */
	public int getStorageState(Context context) {
		File dir = new File(getDownloadPath());
		// A missing directory is created first; a failed mkdirs or an unwritable directory gives
		// 1.
		return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite() ? 0 : 1;
	}

	/**
	 * Whether the open dictionary is not registered on this device (its product and site are
	 * getIntValue2 and getIntValue3), so its extras wait for a purchase.
	 */
	public boolean isLimited() {
		return !RegistrationManager.getInstance(context).checkRegistered(getIntValue2(), getIntValue3());
	}

	public DictionaryInfo getCurrentDictionary() {
		// Looks the open dictionary up by its data file alone, with no first code.
		return service.findDictionary(null, getCurrentDictionaryCode());
	}

	public String getSelectedDictionaryPath() {
		return getCurrentDictionaryCode();
	}

	public boolean isLoadRequired(String dataFile) {
		// True when dataFile differs from the open dictionary's data file, so that dictionary
		// would have to be opened.
		return !dataFile.equals(getCurrentDictionaryCode());
	}

	/** Opens the dictionary with the given data file, then runs then. */
	public void loadDictionary(Context context, String dataFile, Runnable then) {
		// An unknown data file is ignored, and then never runs.
		DictionaryInfo info = service.findDictionary(null, dataFile);
		if (info != null)
			service.runOnDictionary(info, then);
	}

	public String getEntryText(int index) {
		return service.getEntryText(index);
	}

	public String getDictionaryName(int index) {
		return service.getDictionaryName(index);
	}

	public String getEntryKey(int index) {
		return service.getEntryKey(index);
	}

	public boolean isPremium() {
		return service.isPremium();
	}

	public boolean hasContent() {
		return service.hasContent();
	}

	public boolean isSearchAllowed() {
		return service.isSearchAllowed();
	}

	public boolean isUpdatable() {
		return service.isUpdatable();
	}

	public int getEntryCount() {
		return service.getEntryCount();
	}

	public int getIntValue1() {
		return service.getIntValue1();
	}

	public int getIntValue2() {
		return service.getIntValue2();
	}

	public int getIntValue3() {
		return service.getIntValue3();
	}

	public boolean isOffline() {
		return !isSubscribed();
	}

	public boolean isSubscribed() {
		return service.isSubscribed();
	}

	public int getExpiryDays() {
		// Subscribers get a fixed 366 days; everyone else gets the service's count.
		return isSubscribed() ? 366 : service.getExpiryDays();
	}

	public String getDataPath() {
		return service.getMainDir();
	}

	public String getAdmobListNativeId() {
		return service.getAdmobListNativeId();
	}

	public int getSyncState() {
		return service.getSyncState();
	}

	public String getLocaleTag() {
		return service.getLocaleTag();
	}

	public ProductInfo getProductInfo() {
		return service.getProductInfo();
	}

	public String getSelectedTitle() {
		return service.getSelectedTitle();
	}

	public String getLanguage() {
		return service.getLanguage();
	}

	public String getPrimaryTitle() {
		return service.getPrimaryTitle();
	}

	public String getSecondaryTitle() {
		return service.getSecondaryTitle();
	}

	public String getTitle1() {
		return service.getTitle1();
	}

	public String getTitle2() {
		return service.getTitle2();
	}

	public String getTitle3() {
		return service.getTitle3();
	}

	public String getTitle4() {
		return service.getTitle4();
	}

	public String getTitle5() {
		return service.getTitle5();
	}

	public String getTitle6() {
		return service.getTitle6();
	}

	public String getTitle7() {
		return service.getTitle7();
	}

	public String getTitle8() {
		return service.getTitle8();
	}

	public String getTitle9() {
		return service.getTitle9();
	}

	public String getTitle10() {
		return service.getTitle10();
	}

	public String getTitle11() {
		return service.getTitle11();
	}

	public Long getSmaatoPublisherId() {
		return service.getSmaatoPublisherId();
	}

	public Long getSmaatoInterstitialSpaceId() {
		return service.getSmaatoInterstitialSpaceId();
	}

	public Long getSmaatoBannerSpaceId() {
		return service.getSmaatoBannerSpaceId();
	}

	public boolean isOnline() {
		return service.isOnline();
	}

	public boolean isSyncing() {
		return service.isSyncing();
	}

	public void reload() {
		service.reload();
	}

	public List<String> getSuggestions(Context context) {
		// Order: primary title (added even when null), then the secondary title when non-empty,
		// then the in-app name unless already present, then each non-null title from 1 to 10.
		List<String> li = new ArrayList<String>();
		li.add(getPrimaryTitle());

		String alt = getSecondaryTitle();
		if (!TextUtils.isEmpty(alt)) {
			li.add(alt);
		}
		String inAppName = getInAppName(context);
		// The in-app name is the only entry checked for duplicates.
		if (!li.contains(inAppName)) {
			li.add(inAppName);
		}

		if (getTitle1() != null) {
			li.add(getTitle1());
		}
		if (getTitle2() != null) {
			li.add(getTitle2());
		}
		if (getTitle3() != null) {
			li.add(getTitle3());
		}
		if (getTitle4() != null) {
			li.add(getTitle4());
		}

		if (getTitle5() != null) {
			li.add(getTitle5());
		}
		if (getTitle6() != null) {
			li.add(getTitle6());
		}
		if (getTitle7() != null) {
			li.add(getTitle7());
		}
		if (getTitle8() != null) {
			li.add(getTitle8());
		}

		if (getTitle9() != null) {
			li.add(getTitle9());
		}
		if (getTitle10() != null) {
			li.add(getTitle10());
		}
		return li;
	}

	/**
	 * Joins the in-app prefix, the package name with the app package prefix removed, the promo
	 * suffix and the discount string from remote config. For example, a package name made of the
	 * prefix plus "english" gives "english" as the middle part.
	 */
	private String buildInAppName(Context context) {
		String appName = context.getPackageName().replace(
				context.getString(R.string.app_package_prefix), "");
		String discount = FirebaseRemoteConfig.getInstance().getString(
				"bulk_notification_discount");
		String prefix = context.getString(R.string.in_app_prefix);
		String suffix = context
				.getString(R.string.in_app_suffix_promo);

		if (appName.startsWith("houghtonmifflinharcourt")) {
			appName = appName.replace("houghtonmifflinharcourt", "hmh");
		}

		return prefix + appName + suffix + discount;
	}

	public String getInAppName(Context context) {
		return buildInAppName(context);
	}

	public boolean hasAnyTitle() {
		// Checks titles 1 to 10 only, the same set getSuggestions adds.
		return getTitle1() != null || getTitle2() != null
				|| getTitle3() != null || getTitle4() != null
				|| getTitle5() != null || getTitle6() != null
				|| getTitle7() != null || getTitle8() != null
				|| getTitle9() != null || getTitle10() != null;
	}

	public boolean hasTranslations() {
		// Becomes true at the first listed dictionary whose primary URL is set and differs,
		// ignoring case, from its own URL; dictionaries without a primary URL never count.
		boolean translations = false;
		for (DictionaryInfo info : getDictionaries()) {
			if (info.getPrimaryUrl() != null
					&& !info.getUrl().equalsIgnoreCase(info.getPrimaryUrl())) {
				translations = true;
				break;
			}
		}
		return translations;
	}

	public boolean isOtherDictionary(String data) {
		return !getCurrentDictionaryCode().equals(data);
	}

	public boolean isEntryCached(int index) {
		return service.isEntryCached(index);
	}

	public int getDictionaryIndex(Context context) {
		return service.getDictionaryIndex(context);
	}

	public static String stripQuery(String uri) {
		// Example: "a/b?q=1" gives "a/b"; a string with no '?' comes back unchanged.
		int index = uri.indexOf("?");
		return index != -1 ? uri.substring(0, index) : uri;
	}

	public void selectPrimary() {
		selectDictionary(0);
	}

	public void selectDictionary(int index) {
		runOnDictionary(index, (Runnable) null);
	}

	public DictionaryService.ServiceListener getListener() {
		return service.getListener();
	}

	public void runOnDictionary(int index, Runnable run) {
		DictionaryInfo[] dicts = getDictionaries();
		// A null list or an index past its end is ignored, and run is not called.
		if (dicts == null || dicts.length <= index) {
			return;
		}
		service.runOnDictionary(dicts[index], run);
	}

	/**
	 * Opens the dictionary at index first when it is not the open one, cancelling the service's
	 * current work before switching. Returns false when the service is not online or search is not
	 * allowed, and otherwise whether the word is found. Because it switches, calling it for index
	 * 0 and then 1 leaves the second dictionary open.
	 */
	private boolean searchAt(int index, String text) {
		if (!getDictionaries()[index].getDataFile().equals(
				getCurrentDictionaryCode())) {
			cancelCurrent();
			selectDictionary(index);
		}
		if (!isOnline() || !isSearchAllowed()) {
			return false;
		}
		return hasWord(text);
	}

	public boolean hasWord(String text) {
		return service.hasWord(text);
	}

	public boolean hasDictionary(String dataFile) {
		return service.hasDictionary(dataFile);
	}

	public void lookupAsync(final Context context, String query,
			final Runnable onNone) {
		// The loader goes to the head of the pending list, with getContext answering the caller's
		// context and onNone handed to it.
		enqueue(new DictionaryLoader(query, onNone) {
			@Override
			protected Context getContext() {
				return context;
			}
		});
	}

	/**
	 * Opens the main activity with a plain search for the query; the new-task flag lets a context
	 * that is not an activity start it.
	 */
	private void launchSearch(Context context, String query) {
		Intent i = new Intent(context, MainActivity.class);
		i.setAction(Intent.ACTION_SEARCH);
		i.putExtra(SearchManager.QUERY, query);
		i.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
		i.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", true);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	/**
	 * Builds a type 2 cache request for the query and appends it to the dictionary's data file as
	 * a query string, so the main activity receives a URI of the form data?request under the
	 * dictionary search action.
	 */
	private void openSearchIntent(Context context, String data, String query) {
		CacheRequest cacheRequest = new CacheRequest();
		cacheRequest.setQuery(query);
		cacheRequest.setType((byte) 2);
		data = data + '?' + cacheRequest.toString();
		Intent intent = new Intent(
				"com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", Uri
						.parse(data), context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
		context.startActivity(intent);
	}

	/**
	 * Picks the second dictionary only when there are exactly two, the second is available, and
	 * the stored LastOpenDict is non-empty and not the first's data file; in every other case it
	 * picks the first. The stored value is compared only with the first, so any other value
	 * selects the second.
	 */
	private DictionaryInfo pickLastOpened(Context context) {
		DictionaryInfo[] dicts = getDictionaries();
		if (dicts.length == 2 && isAvailable(context, dicts[1])) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			String data = prefs.getString("LastOpenDict", null);
			if (!TextUtils.isEmpty(data)
					&& !data.equals(dicts[0].getDataFile())) {
				return dicts[1];
			}
		}
		return dicts[0];
	}

	/**
	 * Picks a dictionary with pickLastOpened, searches for the query, and opens the main activity
	 * on a dictionary that has the word, or with a plain search when none does.
	 */
	public void lookup(Context context, String query) {
		String data = null;
		DictionaryInfo last = pickLastOpened(context);
		data = last != null ? last.getDataFile() : getDictionaries()[0]
				.getDataFile();

		// With one dictionary, a hit opens it at the word and a miss falls back to the plain
		// search.
		if (getDictionaries().length == 1) {
			if (searchAt(0, query)) {
				openSearchIntent(context, data, query);
			} else {
				launchSearch(context, query);
			}
			return;
		}

		// lastMain is true when the picked dictionary is the second one.
		boolean lastMain = !getDictionaries()[0].getDataFile().equals(data);
		boolean found = false;

		// Both are searched so the fallback below can choose; the second search leaves the second
		// dictionary open.
		boolean fPrim = searchAt(0, query);
		boolean fSec = searchAt(1, query);

		// the last opened dictionary lacks the word: use whichever one has it
		if ((!lastMain && !fPrim) || (lastMain && !fSec)) {
			// Trace: the second was picked, the first has the word and the second lacks it, so
			// data becomes the first's file. If neither has it, data stays null.
			data = null;
			if (fPrim) {
				data = getDictionaries()[0].getDataFile();
			} else if (fSec) {
				data = getDictionaries()[1].getDataFile();
			}
		}

		// A non-null data file here means the picked dictionary, or the fallback, has the word.
		found = data != null;
		if (!found) {
			launchSearch(context, query);
		} else {
			openSearchIntent(context, data, query);
		}
	}

	/**
	 * Defaults to the primary title. With promos enabled, on a day a bulk notification is due, the
	 * remote value "bulk_notification_inapp" replaces it: "auto" builds the in-app name, any other
	 * non-empty value is used as is, and an empty one keeps the primary title. On other days the
	 * secondary title is used when it is non-null.
	 */
	public String getNotificationText(Context context) {
		String title = getPrimaryTitle();
		if (Notificator.isPromoEnabled(context)) {
			int day = SerialManager.currentDay();
			if (Notificator.isBulkDue(context, day)) {
				String bulkInApp = FirebaseRemoteConfig.getInstance().getString(
						"bulk_notification_inapp");

				if (!TextUtils.isEmpty(bulkInApp)) {
					if (bulkInApp.equals("auto")) {
						title = buildInAppName(context);
					} else {
						title = bulkInApp;
					}
				}
			} else {
				String secondary = getSecondaryTitle();
				if (secondary != null) {
					title = secondary;
				}
			}
		}
		return title;
	}

	/** Drops the manager, so the next getInstance lists and opens the dictionaries afresh. */
	public static void reset(Context context) {
		if (instance != null)
			instance.cancelCurrent();
		instance = null;
	}

	/**
	 * Cancels the service's work, deletes the main data directory when one is set, clears the
	 * stored download-prompt suppression so the prompt is offered again, and picks the data path
	 * anew. It builds the manager here if none exists.
	 */
	public static void resetPrompt(Context context) {
		DictionaryService service = getInstance(context).service;
		service.cancelCurrent();
		String mainDir = service.getMainDir();
		if (mainDir != null) {
			PathUtils.deletePath(mainDir);
		}
		if (context != null) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("suppres-download-prompt", false);
			// commit writes synchronously, so the flag is stored before the path is refreshed.
			editor.commit();
			refreshDataPath(context);
		}
	}

	/**
	 * When a media mount path is reported, a fixed vendor folder named after the package beneath
	 * it becomes the data path. Otherwise the service selects storage 0 when external storage is
	 * mounted and 1 when it is not.
	 */
	private static void refreshDataPath(Context context) {
		DictionaryService service = getInstance(context).service;
		String mountPath = MSDictApp.getMediaMountPath();
		if (mountPath != null) {
			service.setDataPath(mountPath + "/Sample Vendor/"
					+ context.getPackageName());
		} else {
			boolean mounted = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			service.selectStorage(context, !mounted ? 1 : 0);
		}
	}

}
