/*
 * Drives OcrCaptureActivity under Robolectric with the camera permission granted. The first test
 * feeds words straight to the list adapter, which also acts as the recognizer's word listener,
 * then taps a word and checks the search it starts. The second reads private fields by reflection
 * to check that a pause and resume shuts down the replaced camera source's executor.
 */
package com.fenlerel.msdict.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListView;

import com.fenlerel.msdict.ocr.ui.camera.CameraSource;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;

/** The host has no camera frames: the recognizer's words are handed to the list as it would. */
@RunWith(RobolectricTestRunner.class)
public class OcrCaptureTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tappedWordIsLookedUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        OcrCaptureActivity ocr = Robolectric.buildActivity(OcrCaptureActivity.class).setup().get();
        ListView list = (ListView) ocr.findViewById(R.id.listDetectedWords);
        // The adapter is cast to the listener type, so the test calls it just as the recognizer
        // would.
        TextBlockProcessor.WordListener words = (TextBlockProcessor.WordListener) list.getAdapter();
        words.onWordDetected("apple");
        words.onWordDetected("Apple");
        // Words that differ only in case make a single item, kept as the first form seen.
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The tap must start MainActivity with a search action whose query is the word, and the
        // capture activity must be finishing.
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("apple", search.getStringExtra(SearchManager.QUERY));
        assertTrue(ocr.isFinishing());
    }

    /** Each resume builds a new camera source; the one it replaces is released, recognizer and all. */
    @Test
    public void resumeReleasesTheCameraSourceItReplaces() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<OcrCaptureActivity> ocr = Robolectric.buildActivity(OcrCaptureActivity.class).setup();
        CameraSource first = ReflectionHelpers.getField(ocr.get(), "cameraSource");
        ocr.pause().resume();
        // A shut-down executor on the old source is how the test sees that it was released.
        assertTrue(ReflectionHelpers.<ExecutorService>getField(first, "executor").isShutdown());
    }
}
