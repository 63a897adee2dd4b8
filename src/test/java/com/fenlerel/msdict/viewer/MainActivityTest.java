/*
 * Builds the main activity in several start situations and checks what it does. It covers the
 * storage request in a fresh process, the licence dialog, each drawer screen and its highlight, a
 * theme change, a home card switched on by a fetched remote config, the offline switch and two odd
 * fragment actions. One idle helper advances the main looper's clock by a fixed amount; the other
 * polls a condition in real time, for dictionary loads on a worker thread. Most tests grant
 * storage first so the dictionary loads at start, and a test that needs a new-process start resets
 * the shared state itself.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.fenlerel.ArticlePopupManager;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.drawables.DrawableFactory;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Advances the looper clock by 1 s in 20 ms steps and runs each task as it falls due, with no
     * real time passing, so worker threads get no chance to run here.
     */
    private static void idle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the main looper in real time, for the dictionary loads on a worker thread, until done holds (at most 5 s). */
    private static boolean idle(BooleanSupplier done) throws InterruptedException {
        // Returns the result instead of asserting, so callers wrap it in assertTrue.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    @Test
    public void aFreshStartAsksForStorageAndLoadsTheDictionaryOnceGranted() throws Exception {
        DictionaryManager.reset(RuntimeEnvironment.getApplication());    // as in a new process
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Without the permission, the start asks for write storage first, and the dictionary stays
        // unloaded until the request is answered.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(DictionaryManager.getInstance(activity).isLoaded());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted in the shadow before the result is delivered, so the
        // activity's own permission check agrees with the result it receives.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The dictionary loads only after this result arrives.
        assertTrue(idle(() -> DictionaryManager.getInstance(activity).isLoaded()));
    }

    /** The first start shows the licence agreement before anything else; accepting it is kept. */
    @Test
    public void aFirstStartShowsTheLicenceAgreement() {
        ArticlePopupManager.licenseShown = false;    // as in a new process
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        // The latest alert dialog carries the licence title.
        assertEquals(activity.getString(R.string.license_agreement_title), shadowOf(licence).getTitle().toString());
        licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The read defaults to true, so false proves the preference was written and is not merely
        // absent.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_license_agreement", true));
    }

    @Test
    public void theDrawerOpensEachScreenAndHighlightsIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(idle(() -> DictionaryManager.getInstance(activity).isLoaded()));
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Each pair is a drawer item id and the fragment class it must put in the details pane.
        Object[][] screens = {{100L, HomeFragment.class}, {101L, SearchResultsFragment.class}, {102L, TocFragment.class},
                {202L, BookmarksFragment.class}, {201L, RecentFragment.class}, {301L, WordOfDayFragment.class},
                {501L, SettingsFragment.class}, {503L, AboutDictionaryFragment.class}};
        for (Object[] screen : screens) {
            // onItemClick only looks at the id here, so the view and position are dummies.
            activity.onItemClick(drawer, null, 0, (Long) screen[0]);
            idle();
            ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            // The message is the class name, so a failure says which screen went wrong.
            assertTrue(screen[1] + "", ((Class<?>) screen[1]).isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.details_pane)));
            // The adapter's selected index maps back to the chosen id, which proves the row for
            // that screen is the one highlighted.
            assertEquals(screen[0], drawer.getItemIdAtPosition(((DrawerAdapter) drawer.getAdapter()).getSelectedIndex()));
        }
        // The user guide opens as an activity of its own, not as a fragment in the pane.
        activity.onItemClick(drawer, null, 0, 502L);
        assertEquals(UserGuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void choosingAThemeInSettingsRestylesTheActivity() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // 501 is the settings row in the screen table above.
        controller.get().onItemClick(null, null, 0, 501);
        idle();
        SettingsFragment settings = (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.details_pane);
        Preference theme = settings.findPreference("theme");
        // Calling the listener directly does not store the value, so it is written first, as a
        // real change would leave it.
        theme.getSharedPreferences().edit().putString("theme", "red").commit();
        theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "red");
        idle();
        // The activity is read through the controller, so the check uses whichever instance the
        // controller now holds after the theme change.
        MainActivity recreated = controller.get();
        // The primary colour must come from the red theme's colour resource.
        assertEquals(ContextCompat.getColor(recreated, R.color.color_red_2), DrawableFactory.getPrimaryColor(recreated));
    }

    /** A fetched config turns the translator card on: with the translator installed, home shows it and it opens the translator. */
    @Test
    public void aFetchedConfigShowsTheTranslatorCardOnHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The config class's own FETCHED_FILE name is used, and the XML maps
        // enabled_translator_card to true.
        Files.write(new File(app.getFilesDir(), FirebaseRemoteConfig.FETCHED_FILE).toPath(),
                "<defaultsMap><entry><key>enabled_translator_card</key><value>true</value></entry></defaultsMap>".getBytes());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("clear-data", true).commit(); // fetch at this start
        String translator = "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full";
        // Registering a launcher activity for the translator package makes the package manager
        // report the translator as installed.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(translator, translator + ".Main"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(translator, translator + ".Main"),
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(idle(() -> DictionaryManager.getInstance(activity).isLoaded()
                && FirebaseRemoteConfig.getInstance().getBoolean("enabled_translator_card"))); // the start has fetched
        // 100 opens home.
        activity.onItemClick(null, null, 0, 100L);
        idle();
        View card = activity.findViewById(R.id.cardTranslator);
        assertEquals(View.VISIBLE, card.getVisibility());
        card.performClick();
        // Clicking the card must start an activity in the translator's package.
        assertEquals(translator, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    /** A user in the trial: before the dictionary is downloaded, turning offline mode on is turned back with one download prompt; once downloaded, it is on. */
    @Test
    public void theOfflineSwitchAsksOnceForTheDownloadAndIsOnOnceDownloaded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(idle(() -> DictionaryManager.getInstance(activity).isLoaded()));
        // The sample's header file; its bytes are kept so they can be written back later.
        File header = new File(DictionaryManager.getInstance(activity).getDownloadPath() + "/sample", "HEADER");
        byte[] data = Files.readAllBytes(header.toPath());
        assertTrue(header.delete()); // not downloaded yet
        Switch offline = (Switch) activity.findViewById(R.id.switchOfflineMode);
        // Dialogs shown at start may already be in the list, so the count is taken first and only
        // the difference is checked.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The switch's change listener runs inside setChecked, so both the turn-back and the
        // prompt can be checked without idling.
        offline.setChecked(true);
        assertFalse(offline.isChecked());
        // Exactly one new dialog, the download prompt.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());

        Files.write(header.toPath(), data);
        // With the header back, this is the same completion action that DownloadServiceTest
        // expects from the service; the activity's receiver then turns the switch on.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED"));
        idle();
        assertTrue(offline.isChecked());
    }

    /** A link no installed app opens, and a word under three letters, leave the activity running. */
    @Test
    public void anUnopenableLinkAndAShortWordOpenWithoutACrash() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With activity checks on, startActivity throws when no activity resolves the intent, so
        // the link case really reaches that path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(idle(() -> DictionaryManager.getInstance(activity).isLoaded()));
        activity.onFragmentAction(null, "https://example.com/ox");
        // A word of two letters, under three.
        activity.onFragmentAction(null, "ox");
        idle();
        // The pane ends up holding the article pager, which shows the activity kept working after
        // both actions.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof ArticlePagerFragment);
    }
}
