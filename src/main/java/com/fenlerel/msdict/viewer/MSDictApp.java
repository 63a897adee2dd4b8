/*
 * Sets up process-wide state when the application starts and offers a static toolkit that the rest
 * of the app calls. Most checks read the installed package name, matching a prefix or a substring
 * to pick the publisher, the edition, the branding and the upsell rules. Billing flags are kept in
 * static fields backed by a private "#billing" preference file. Tap-to-translate settings switch a
 * service and a text-processing activity on or off together. Static fields such as isLargeScreen
 * and isAppNamePlaceholder are filled in onCreate, so they are only meaningful after it has run,
 * and each process (including ":ttt") holds its own copy.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.util.debug.Assertions;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.index.core.util.PathUtils;
import com.fenlerel.msdict.config.OfferManager;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.RegistrationManager;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TTTService;
import com.fenlerel.msdict.viewer.taptotranslate.TTTSettings;

import java.io.File;

public class MSDictApp extends Application {
	
	
	/**
	 * Set by suspendAds and cleared by resumeAds; nothing here resets it, so it stays put until
	 * one of them is called.
	 */
	private static boolean adsSuspended;
	
	/**
	 * Only ever set to true, in onCreate; isTablet returns it.
	 */
	private static boolean isLargeScreen;
	
	/**
	 * True when the app_name resource still holds the literal placeholder; isAnalyticsEnabled and
	 * isRateSupported both return its negation.
	 */
	public static boolean isAppNamePlaceholder;
	
	/**
	 * Created on the first getSymbolTypeface call and then reused by every later call.
	 */
	protected static Typeface symbolTypeface = null;
	
	/**
	 * Lets a host receive a fragment together with a string naming what it did.
	 */
	public interface FragmentCallback {
		public void onFragmentAction(Fragment fragment, String action);
	}
	
	public interface Listener {
		public void onEvent();
	}
	
	/**
	 * Together with lastCheckTime, holds the state of shouldRunDailyCheck; both live only for the
	 * process, so a restart begins a new period.
	 */
	private static boolean timeCheckStarted = false;
	private static long lastCheckTime = 0;
	/**
	 * Cache of the "isPremium" billing preference; isPremiumUser re-reads storage only while this
	 * is false.
	 */
	public static boolean premium = false;
	public static boolean subscribed = false;
	
	/**
	 * Prefix match on the full package name; a null context gives false.
	 */
	public static boolean isAmericanHeritageFree(Context context) {
		return (context != null  && context.getPackageName().startsWith("com.fenlerel.msdict.embedded.wireless.houghtonmifflinharcourt.americanheritagedictionaryfree"));
	}

	public static boolean isAmericanHeritagePlus(Context context) {
		return (context != null  && context.getPackageName().startsWith("com.fenlerel.msdict.embedded.wireless.houghtonmifflinharcourt.americanheritagedictionaryplus"));
	}
	
	public static boolean isCollins(Context context) {
		return isEmbeddedFor(context, "collins");		
	}

	/**
	 * Unlike most checks here, this dereferences the context, so a null context throws.
	 */
	public static boolean isCollinsAudioApp(Context context) {
		return isCollinsAudioPackage(context.getPackageName());
	}
	
	public static boolean isCollinsAudioPackage(String packageName) {
		return packageName.startsWith("com.fenlerel.msdict.embedded.wireless.collins.audiomlt");
	}
	
	public static boolean isCollinsFreemium(Context context) {
		return (context != null  && context.getPackageName().startsWith("com.fenlerel.msdict.embedded.wireless.collins.englishfreemium"));
	}

	public static boolean isElsevier(Context context) {
		return isEmbeddedFor(context, "elsevier");	
	}
	
	public static boolean isHoughtonMifflin(Context context) {
		return isEmbeddedFor(context, "houghtonmifflinharcourt");
	}
	
	public static boolean isMcGrawHill(Context context) {
		return isEmbeddedFor(context, "mcgrawhill");
	}
	
	public static boolean isOxford(Context context) {
		return isEmbeddedFor(context, "oxford");
	}		
	
	/**
	 * These substring checks dereference the context directly and take no null; callers such as
	 * isOxfordMultiDict test for null first.
	 */
	public static boolean isOxfordConciseEnglish(Context context) {
		return context.getPackageName().contains("oxford.conciseenglish");
	}
	
	public static boolean isOxfordDictAndConcThes(Context context) {
		return context.getPackageName().contains("oxford.dictofengandconcthes");
	}
	
	public static boolean isOxfordEnglishDictionary(Context context) {
		return context.getPackageName().contains("oxford.dictionaryofenglish");
	}
	
	public static boolean isOxfordFrench(Context context) {
		return context.getPackageName().contains("oxford.french");
	}
	
	public static boolean isOxfordMiniBulgarian(Context context) {
		return (context != null && context.getPackageName().startsWith("com.fenlerel.msdict.embedded.wireless.oxford.minibulgarian"));
	}
	
	public static boolean isOxfordMultiDict(Context context) {
		// The null test comes first because every helper below calls getPackageName on the
		// context.
		return context != null && (
			isOxfordEnglishDictionary(context) ||
			isWordNet(context) ||
			isOxfordFrench(context) ||
			isOxfordSpanish(context) ||
			isOxfordDictAndConcThes(context));
	}

	public static boolean isOxfordSpanish(Context context) {
		return context.getPackageName().contains("oxford.spanish");
	}
	
	public static boolean isOxfordUrdu(Context context) {
		return context.getPackageName().contains("oxford.oxfordurdu");
	}

	public static boolean isPons(Context context) {
		return isEmbeddedFor(context, "pons");
	}

	public static boolean isWebster(Context context) {
		return isEmbeddedFor(context, "webster");
	}

	public static boolean isWordNet(Context context) {
		return isEmbeddedFor(context, "wordnet");
	}

	/**
	 * The service runs only when tap-to-translate is enabled, this package is the chosen target,
	 * and the package is not the audio app; in every other case it is stopped. The process-text
	 * activity is then enabled or disabled by the same three conditions.
	 */
	public static void updateTapToTranslateService(Context context) {
		TTTSettings.init(context);
		boolean enabled = TTTSettings.getInstance().isEnabled();
		String targetPackage = TTTSettings.getInstance().getTargetPackage();
		if (enabled && context.getPackageName().equals(targetPackage) && !isCollinsAudioApp(context)) {
			MSDictApp.startTapToTranslateService(context);
		} else {
			MSDictApp.stopTapToTranslateService(context);
		}
		updateComponentState(context, targetPackage, enabled);
	}
	
	public static void refreshTapToTranslate(Context context) {
		updateTapToTranslateService(context);
	}

	public static void startTapToTranslateService(Context context) {
		// The component-only intent targets the service class inside this package.
		Intent serviceIntent = new Intent(null, null, context, TTTService.class);
		// From Android O on, the service is started only while the app is in the foreground
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// When the app is in the background on O and later, nothing is started and no error is
			// raised, so the service stays off until a later call.
			if (MSDictApp.isAppInForeground()) {
				context.startService(serviceIntent);
			}
		} else {
		    context.startService(serviceIntent);
		}
	}

	public static void stopTapToTranslateService(Context context) {
		Intent serviceIntent = new Intent(null, null, context, TTTService.class);
		context.stopService(serviceIntent);
	}

    @TargetApi(Build.VERSION_CODES.P)
    public static void initAdsForProcess(Context context) {
        // API 28 and later get this handling. From that level, WebView data directories must not be
        // shared between processes, so the ":ttt" process gets its own suffix and skips ad
        // initialization.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // If no running process matches this pid, the name is null, the comparison below fails
            // and ads are initialized.
            String processName = getCurrentProcessName(context);
            String packageName = context.getApplicationContext().getPackageName();
            if (!(packageName + ":ttt").equals(processName)) {
                // ads are initialized outside the TTT process only
                MobileAds.initialize(context);
            } else {
                // the TTT process gets its own webview data directory
                // Must run before any WebView is created in this process, otherwise the suffix
                // cannot take effect.
                WebView.setDataDirectorySuffix("ad_cache_ttt"); //caching data into separate folder
            }
        }
    }

    private static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Walks the running processes and takes the name of the entry whose pid equals this
        // process's pid.
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                processName = processInfo.processName;
                break;
            }
        }
        return processName;
    }

    /**
     * From Honeycomb on, the activity is used as the dialog context unchanged; older versions wrap
     * it with the platform dialog theme.
     */
    public static Context wrapForDialog(Activity activity){  
        Context dialogContext;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {  // Android 3.0 Honeycomb
            dialogContext = activity;
        } else {
            dialogContext = new ContextThemeWrapper(activity, android.R.style.Theme_Dialog);  
        }
        return dialogContext;  
    } 
	
	public static SharedPreferences getHistoryPreferences(Context context) {
		// History, bookmarks and billing each use their own private file, named after this class
		// plus a suffix, so clearing one leaves the others intact.
		return context.getSharedPreferences(MSDictApp.class.getName() + "#history", Context.MODE_PRIVATE);
	}
	
	public static String getMediaMountPath() {
		// Returns the fixed path only when it exists and is a directory; otherwise returns null.
		File file = new File("/mnt/media");
		if (file.exists() && file.isDirectory()) {
			return "/mnt/media";
		}
		return null;
    }
	
	public static String getDictDisplayName(String name) {
		// Maps a lower-case publisher id to its display form; any other value, null included, is
		// returned unchanged.
		String resultName = name;
		if ("catalana".equals(name)) {
			resultName = "Catalana";
		} else if ("collins".equals(name)) {
			resultName = "Collins";
		} else if ("elsevier".equals(name)) {
			resultName = "Elsevier";
		} else if ("houghtonmifflinharcour".equals(name)) {
			resultName = "HoughtonMifflinHarcourt";
		} else if ("ileksyka".equals(name)) {
			resultName = "iLeksyka";
		} else if ("kernerman".equals(name)) {
			resultName = "Kernerman";
		} else if ("lippincott".equals(name)) {
			resultName = "Lippincott";
		} else if ("mcgrawhill".equals(name)) {
			resultName = "McGrawHill";
		} else if ("oxford".equals(name)) {
			resultName = "Oxford";
		} else if ("pons".equals(name)) {
			resultName = "Pons";
		} else if ("vox".equals(name)) {
			resultName = "VOX";
		} else if ("webster".equals(name)) {
			resultName = "Webster";
		} else if ("wordnet".equals(name)) {
			resultName = "WordNet";
		}
		return resultName;
	}
	
	private static void updateComponentState(Context context, String targetPackage, boolean enabled) {
		String packageName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		// The activity is named by a string, so the name must stay in step with the manifest
		// entry.
		ComponentName componentName = new ComponentName(packageName, "com.fenlerel.msdict.viewer.ActionProcessTextActivity");
		boolean own = packageName.equals(targetPackage);
		if (enabled && own && !isCollinsAudioApp(context)) {
			// Only an explicitly disabled activity is switched on; one already in the default or
			// enabled state is left untouched.
			int state = pm.getComponentEnabledSetting(componentName);
			if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
				enableComponent(pm, componentName);
			}
		} else {
			int state = pm.getComponentEnabledSetting(componentName);
			// Anything not already disabled, the manifest default included, is disabled, which
			// hides the activity when tap-to-translate is off or points at another package.
			if (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
				disableComponent(pm, componentName);
			}
		}
	}

	private static void disableComponent(PackageManager pm, ComponentName componentName) {
		// DONT_KILL_APP keeps the running process alive while the component state changes.
		pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	private static void enableComponent(PackageManager pm, ComponentName componentName) {
		pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}
	
	public static SharedPreferences getBookmarkPreferences(Context context) {
		return context.getSharedPreferences(MSDictApp.class.getName() + "#bookmarks", Context.MODE_PRIVATE);
	}
	
	public static SharedPreferences getBillingPreferences(Context context) {
		return context.getSharedPreferences(MSDictApp.class.getName() + "#billing", Context.MODE_PRIVATE);
	}
	
	public static boolean isAdsSuspended() {
		return adsSuspended;
	}

	public static String getLastOpenDictName(Context context) {
		DictionaryManager dmgr = DictionaryManager.getInstance(context);
		// With no dictionaries installed, null is returned and the saved preference is neither
		// read nor cleared.
		DictionaryInfo[] dicts = dmgr.getDictionaries();
		if  (dicts == null || dicts.length == 0) {
			return null;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String lastOpenDictName = prefs.getString("LastOpenDict", null);
			for (int i = 0; i < dicts.length; i++) {
				// The saved name counts only if it equals the data file of one of the installed
				// dictionaries.
				if (dicts[i].getDataFile().equals(lastOpenDictName)) {
					return lastOpenDictName;
				}
			}
			// A saved name that matches no dictionary is stale: it is removed, the data path is
			// released, and the first dictionary becomes the answer. For example, with "b" saved
			// and dictionaries "x" and "y" installed, the key is cleared and "x" is returned.
			if (lastOpenDictName != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("LastOpenDict");
				// commit writes synchronously, so the removal is stored before this method
				// returns.
				editor.commit();

				String dataPath = dmgr.getDataPath();
				if (dataPath != null) {
					PathUtils.release(dataPath);
				}
			}
			return dicts[0].getDataFile();
		}
	}
	
	public static void suspendAds() {
		adsSuspended = true;
	}

	public static void resumeAds() {
		adsSuspended = false;
	}
	
	public static boolean isClearDataEnabled(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		// The default of true applies only while the key is absent; initDefaultPrefs stores false
		// on the first onCreate, so afterwards the stored value wins.
		return prefs.getBoolean("clear-data", true);
	}
	
	public static boolean isAppInForeground() {
		// Asks the platform how important this process is; both FOREGROUND and VISIBLE count as
		// foreground.
		ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(appProcessInfo);
		return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
	}
	
	public static boolean isPremiumUser(Context context) {
		// Once the flag is true it is never read from storage again; while it is false, each call
		// with a context reads the billing preference again.
		if (!premium) {
			if (context != null) {
				premium = getBillingPreferences(context).getBoolean("isPremium", false);
			}
		}
		return premium;
	}

	public static boolean hasAccess(Context context) {
        DictionaryManager dm = DictionaryManager.getInstance(context);
		// Access starts granted. With a context, the "registered" preference (default true)
		// replaces that value.
		boolean hasAccess = true;
		if (context != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			hasAccess = prefs.getBoolean("registered", true);
		}
        // When the dictionary manager is online, the registration check overrides the preference
        // value.
        if (dm != null && dm.isOnline()) {
            RegistrationManager rmgr = RegistrationManager.getInstance(context);
            hasAccess = rmgr.checkRegistered(dm.getIntValue2(), dm.getIntValue3());
        }
        // Premium status grants access whatever the registration result.
        return MSDictApp.isPremiumUser(context) || hasAccess;
	}
	
	public static boolean isSubscribedUser(Context context) {
		if (!subscribed) {
			if (context != null) {
				subscribed = getBillingPreferences(context).getBoolean("isSubscribed", false);
			}
		}
		return subscribed;
	}
	
	public static String getDictName(Context context){
		return MSDictApp.getDictDisplayName(MSDictApp.getEmbeddedDictId(context));
	}

	public static String getEmbeddedDictId(Context context) {
		String res = null;
		if(context != null){
			// Assumes the package starts with "com.fenlerel.msdict.embedded.wireless."; a
			// shorter name throws StringIndexOutOfBoundsException. The publisher id is the next
			// segment, e.g. "...wireless.oxford.french" gives "oxford"; with no further dot the
			// whole remainder is kept.
			res = context.getPackageName().substring("com.fenlerel.msdict.embedded.wireless.".length());
			// A position of 0 (a leading dot) is not greater than 0, so the remainder is then kept
			// whole.
			int pos = res.indexOf('.');
			if (pos > 0) {
				res = res.substring(0, pos);
			}
		}
		return res;
	}
	
	public static Spanned getDictTitle(Context context){
		// Order matters: the first publisher that matches chooses the title, and every other
		// package falls back to the bold display name followed by " Dictionary".
		if(isElsevier(context)){
			return Html.fromHtml("<b>Elsevier Reference</b>");
		}else if(isMcGrawHill(context)) {
			return Html.fromHtml("<b>McGrawHill Education</b>");
		}else if(isHoughtonMifflin(context)) {
			return Html.fromHtml("<b>American Heritage</b>");
		}else if(isWebster(context)) {
			return Html.fromHtml("<b>WNW</b> Dictionary");
		}else if(isPons(context)){
			return Html.fromHtml("MSDict Dictionary");
		}
		return Html.fromHtml("<b>" + MSDictApp.getDictDisplayName(MSDictApp.getEmbeddedDictId(context)) + "</b> Dictionary");
	}

	public static boolean shouldHideUpsell(Context context) {
		boolean result = false;
		// Two of the trial editions are excluded by name here, so they still show the upsell even
		// though isTrialEdition is true for them.
		if (isCollinsAudioApp(context)
				|| (isTrialEdition(context) && !isOxfordUrdu(context) && !isWordNet(context))
				|| isOxfordConciseEnglish(context)) {
			result = true;
		}
		return result;
	}

	public static boolean isFullFeatureApp(Context context) {
		boolean result = false;
		if (isCollinsAudioApp(context)
				|| isOxfordConciseEnglish(context)
				|| isOxfordDictAndConcThes(context)) {
			result = true;
		}
		return result;
	}

	public static boolean isTrialEdition(Context context) {
		boolean result = false;
		if (isOxfordEnglishDictionary(context)
				|| isCollinsFreemium(context)
				|| isOxfordMiniBulgarian(context)
				|| isAmericanHeritageFree(context)
				|| isWordNet(context)
				|| isOxfordUrdu(context)
				) {
			result = true;
		}
		return result;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// This runs first so that the ":ttt" process can set its WebView data suffix before
		// anything else in onCreate might create a WebView.
		initAdsForProcess(this);

		Thread.setDefaultUncaughtExceptionHandler(new ExceptionFilterHandler());

		isAppNamePlaceholder = getString(R.string.app_name).equals("__APP_NAME__");

		Assertions.setEnabled(false);
		
		// Every size class other than NORMAL and SMALL counts as large, including LARGE, XLARGE
		// and an undefined size.
		if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_NORMAL) && (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_SMALL) {
			isLargeScreen = true;
		}

		// Load the stored in-app purchase state.
		premium = getBillingPreferences(getApplicationContext()).getBoolean("isPremium", false);

		initDefaultPrefs();
		
		FirebaseApp.initializeApp(this);
		// Firebase must be initialized before the analytics publisher is set and before the
		// remote-config instance is fetched below.
		AnalyticsLogger.setPublisher(this, getDictName(this));
		
		FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		// Defaults come from the bundled XML until remote values are fetched and activated.
		firebaseRemoteConfig.setDefaults(R.xml.default_config);

		com.smaato.soma.v.a(this);
	}
	
	public void initDefaultPrefs(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Writes false only if the key is missing, so a value the user has already chosen is never
		// overwritten.
		if(!prefs.contains("clear-data")){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("clear-data", false);
			editor.apply();
		}
	}
	
	
	/**
	 * @return true on the first call and whenever at least 24 hours have passed since the last check period started, otherwise false.
	 */
	public static boolean shouldRunDailyCheck() {
		boolean shouldRunDailyCheck = true;
		
		if (!timeCheckStarted) {
			// start time check
			timeCheckStarted = true;
			lastCheckTime = System.currentTimeMillis();
		} else {
			// Determine if 24 hours have passed
			shouldRunDailyCheck = System.currentTimeMillis() - lastCheckTime >= 24 * 60 * 60 * 1000;
			if (shouldRunDailyCheck) {
				// start another check period
				lastCheckTime = System.currentTimeMillis();
			}
		}
		return shouldRunDailyCheck;
	}

	public static void setPremium(boolean isPremium, Context context){
		// The preference is committed before the field changes, so a reader of either sees the new
		// value once this returns.
		MSDictApp.getBillingPreferences(context.getApplicationContext()).edit().putBoolean("isPremium", isPremium).commit();
		premium = isPremium;
	}
	
	public static void setSubscribed(boolean isSubscribed, Context context){
		MSDictApp.getBillingPreferences(context.getApplicationContext()).edit().putBoolean("isSubscribed", isSubscribed).commit();
		subscribed = isSubscribed;
	}
	
	public static boolean isEmbeddedFor(Context context, String publisher) {
		// The publisher id is appended to the common prefix and matched as a prefix; a null
		// context gives false.
		return (context != null  && context.getPackageName().startsWith("com.fenlerel.msdict.embedded.wireless." + publisher));
	}
	
	public static Typeface getSymbolTypeface(Context context) {
		// Only the first caller's context is used to load the font; later calls return the cached
		// typeface.
		if (symbolTypeface == null) {
			symbolTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/MSANDRSYM.ttf");
		}
		return symbolTypeface;
	}

	/**
	 * Raised by activityResumed and lowered by activityPaused, so each resume needs a matching
	 * pause or the count drifts.
	 */
	private static int visibleActivities = 0;

	/** MainActivity counts itself in and out, so the app knows when one of its screens shows. */
	public static void activityResumed() {
		visibleActivities++;
	}

	public static void activityPaused() {
		visibleActivities--;
	}

	public static boolean isAppVisible() {
		// Greater than zero means at least one counted screen is between resume and pause.
		return visibleActivities > 0;
	}

	public static boolean isTablet(Context context) {
		// The context is unused; the answer comes from the flag onCreate sets.
		return isLargeScreen;
	}

	public static boolean isTrialActive(Context context) {
		// Both conditions are required: a trial edition with 0 days left is inactive, and a
		// non-trial edition never counts as active.
		return isTrialEdition(context) && RegistrationManager.getInstance(context).getDaysLeft() > 0;
	}

	/** The brand decides the first theme; each brand is a publisher. */
	public static boolean isBlueLightBrand(Context context) {
		return isOxford(context);
	}

	public static boolean isBlueDarkBrand(Context context) {
		return isCollins(context);
	}

	public static boolean isOrangeBrand(Context context) {
		return isHoughtonMifflin(context);
	}

	public static boolean isRedBrand(Context context) {
		return isWebster(context);
	}

	public static boolean isSecondOrangeBrand(Context context) {
		return isPons(context);
	}

	public static boolean isSecondRedBrand(Context context) {
		return isMcGrawHill(context) || isElsevier(context);
	}

	/** Editions and build kinds are named in the package, as "free", "plus" and "mini" are above. */
	private static boolean isEdition(Context context, String edition) {
		// Matches the term anywhere in the package name, not only as a whole segment; a null
		// context gives false.
		return context != null && context.getPackageName().contains(edition);
	}

	public static boolean isOnlineEdition(Context context) {
		return isEdition(context, "online");
	}

	public static boolean isHybridEdition(Context context) {
		return isEdition(context, "hybrid");
	}

	public static boolean isFreemiumEdition(Context context) {
		return isEdition(context, "freemium");
	}

	public static boolean isPlusEdition(Context context) {
		return isEdition(context, "plus");
	}

	public static boolean isBasicEdition(Context context) {
		return isEdition(context, "basic");
	}

	public static boolean isMiniEdition(Context context) {
		return isEdition(context, "mini");
	}

	public static boolean isReferenceEdition(Context context) {
		return isEdition(context, "reference");
	}

	public static boolean isAdFreeEdition(Context context) {
		return isEdition(context, "adfree");
	}

	/** The translator app is installed, so the home screen's translator card can open it. */
	public static boolean isTranslatorAvailable(Context context) {
		return OfferManager.isTranslatorInstalled(context);
	}

	public static boolean isFreeVariant(Context context) {
		return isEdition(context, "free");
	}

	public static boolean isBillingBuild(Context context) {
		return isEdition(context, "billing");
	}

	public static boolean isInAppBuild(Context context) {
		return isEdition(context, "inapp");
	}

	public static boolean isFixedPricing(Context context) {
		return isEdition(context, "fixed");
	}

	public static boolean isProBuild(Context context) {
		return isEdition(context, "pro");
	}

	/** The thesaurus upgrade is American Heritage's. */
	public static boolean isThesaurusAvailable(Context context) {
		return isHoughtonMifflin(context);
	}

	/** Collins has an audio app; the others have no pronunciations to offer. */
	public static boolean supportsAudio(Context context) {
		return isCollins(context);
	}

	/** A build whose app name is still the placeholder is no store build: no analytics, no rating. */
	public static boolean isAnalyticsEnabled(Context context) {
		return !isAppNamePlaceholder;
	}

	public static boolean isRateSupported() {
		return !isAppNamePlaceholder;
	}

	/** After an update's config fetch: what StoragePermissionActivity.onEvent does without an activity. */
	public static void onRemoteConfigActivated(Context context) {
		// Refreshes the tap-to-translate receiver first and then the featured-words widget.
		TTTReceiver.refresh(context);
		FeaturedWordsWidget.update(context);
	}
}
