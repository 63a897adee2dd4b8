package com.fenlerel.msdict.viewer.taptotranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.fenlerel.msdict.viewer.ActionProcessTextActivity;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.TTTCircleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TapToTranslateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void copyWithTapToTranslate(boolean enabled, String text) {
        TTTSettings.init(app);
        TTTSettings settings = TTTSettings.getInstance();
        settings.setTargetPackage(app.getPackageName(), false, app);
        settings.setPromptType(app.getString(R.string.settings_ttt_prompt_icon), false, app);
        settings.setEnabled(enabled, true, app);
        Robolectric.buildService(TTTService.class).create();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
    }

    /** The lookup opens MainActivity on the word, as a search or straight on its article. */
    private void assertLookup(Intent intent, String word) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        String target = intent.hasExtra(SearchManager.QUERY) ? intent.getStringExtra(SearchManager.QUERY) : intent.getDataString();
        assertTrue(target, target.contains(word));
    }

    @Test
    public void copiedWordShowsTheCircleThatOpensItsArticle() {
        copyWithTapToTranslate(true, "apple");
        Intent circle = shadowOf(app).getNextStartedActivity();
        assertEquals(TTTCircleActivity.class.getName(), circle.getComponent().getClassName());
        TTTCircleActivity activity = Robolectric.buildActivity(TTTCircleActivity.class, circle).setup().get();
        activity.findViewById(R.id.imageCircleIcon).performClick();
        assertLookup(shadowOf(app).getNextStartedActivity(), "apple");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withTapToTranslateOffACopyDoesNothing() {
        copyWithTapToTranslate(false, "apple");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void processTextOpensTheSelectedWord() {
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "apple");
        ActionProcessTextActivity activity = Robolectric.buildActivity(ActionProcessTextActivity.class, intent).create().get();
        assertLookup(shadowOf(app).getNextStartedActivity(), "apple");
        assertTrue(activity.isFinishing());
    }

    /** On Android 9 and later (the tests run 15) the tap-to-translate process keeps its WebView data apart. */
    @Test
    public void theTapToTranslateProcessGetsItsOwnWebViewDataFolder() throws Exception {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":ttt", Process.myPid(), null)));
        MSDictApp.initAdsForProcess(app);
        Method suffix = Class.forName("android.webkit.WebViewFactory").getDeclaredMethod("getDataDirectorySuffix");
        suffix.setAccessible(true);
        assertEquals("ad_cache_ttt", suffix.invoke(null));
    }
}
