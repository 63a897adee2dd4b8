package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.content.ContextCompat;
import android.widget.ListView;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.drawables.DrawableFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static void idle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aFreshStartAsksForStorageAndLoadsTheDictionaryOnceGranted() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(DictionaryManager.getInstance(activity).isLoaded());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(DictionaryManager.getInstance(activity).isLoaded());
    }

    @Test
    public void theDrawerOpensSettingsAndHighlightsIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        int settings = -1;
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemIdAtPosition(i) == 501) {
                settings = i;
            }
        }
        activity.onItemClick(drawer, null, settings, 501);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof SettingsFragment);
        assertEquals(settings, ((DrawerAdapter) drawer.getAdapter()).getSelectedIndex());
    }

    @Test
    public void choosingAThemeInSettingsRestylesTheActivity() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        controller.get().onItemClick(null, null, 0, 501);
        idle();
        SettingsFragment settings = (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.details_pane);
        Preference theme = settings.findPreference("theme");
        theme.getSharedPreferences().edit().putString("theme", "red").commit();
        theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "red");
        idle();
        MainActivity recreated = controller.get();
        assertEquals(ContextCompat.getColor(recreated, R.color.color_red_2), DrawableFactory.getPrimaryColor(recreated));
    }
}
