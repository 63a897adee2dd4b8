package com.fenlerel.msdict.viewer.taptotranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Process;
import android.view.WindowManager;

import com.fenlerel.msdict.viewer.ActionProcessTextActivity;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.TTTCircleActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TapToTranslateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetSettings() {
        ReflectionHelpers.setStaticField(TTTSettings.class, "instance", null);
    }

    private ServiceController<TTTService> startTapToTranslate(boolean enabled) {
        TTTSettings.init(app);
        TTTSettings settings = TTTSettings.getInstance();
        settings.setTargetPackage(app.getPackageName(), false, app);
        settings.setPromptType(app.getString(R.string.settings_ttt_prompt_icon), false, app);
        settings.setEnabled(enabled, true, app);
        return Robolectric.buildService(TTTService.class).create();
    }

    private void copy(String text) {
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
        startTapToTranslate(true);
        copy("apple");
        Intent circle = shadowOf(app).getNextStartedActivity();
        assertEquals(TTTCircleActivity.class.getName(), circle.getComponent().getClassName());
        TTTCircleActivity activity = Robolectric.buildActivity(TTTCircleActivity.class, circle).setup().get();
        activity.findViewById(R.id.imageCircleIcon).performClick();
        assertLookup(shadowOf(app).getNextStartedActivity(), "apple");
        assertTrue(activity.isFinishing());
    }

    /** The circle lets touches reach the app behind it and hears those outside it. */
    @Test
    public void circleLetsTouchesThroughToTheAppBehind() {
        TTTCircleActivity activity = Robolectric.buildActivity(TTTCircleActivity.class).setup().get();
        int flags = ((WindowManager.LayoutParams) activity.getWindow().getDecorView().getLayoutParams()).flags;
        int wanted = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        assertEquals(wanted, flags & wanted);
    }

    @Test
    public void stoppedServiceNoLongerAnswersCopies() {
        startTapToTranslate(true).destroy();
        copy("apple");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** An audio edition takes no target; its settings are kept from one start to the next all the same. */
    @Test
    public void audioEditionKeepsItsSettingsWithoutATarget() {
        Context audio = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.fenlerel.msdict.embedded.wireless.collins.audiomlt";
            }
        };
        TTTSettings.init(audio);
        TTTSettings.getInstance().setEnabled(false, true, audio);
        resetSettings();
        TTTSettings.init(audio);
        assertFalse(TTTSettings.getInstance().isEnabled());
        assertNull(TTTSettings.getInstance().getTargetPackage());
    }

    @Test
    public void withTapToTranslateOffACopyDoesNothing() {
        startTapToTranslate(false);
        copy("apple");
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
