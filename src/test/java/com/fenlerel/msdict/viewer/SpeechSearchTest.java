/*
 * Checks speech search from start to end. SpeechSearchActivity, started with a language extra,
 * must launch a recognizer intent in that language. Sending that intent's results PendingIntent
 * with one spoken word must start an intent which, given to MainActivity, puts the word into its
 * search box.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.speech.RecognizerIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SpeechSearchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void spokenWordIsSearchedInTheSearchViewsLanguage() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(SpeechSearchActivity.class,
                new Intent(app, SpeechSearchActivity.class).putExtra("language", "fr")).create();
        Intent recognizer = shadowOf(app).getNextStartedActivity();
        assertEquals("fr", recognizer.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // Fires the pending intent as a recognizer would, with "apple" as the only result.
        PendingIntent results = recognizer.getParcelableExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT);
        results.send(app, 0, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Collections.singletonList("apple"))));
        // Only the activity built above is running, so the started intent is handed to it as a new
        // intent.
        main.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals("apple", main.get().getSearchView().getQuery().toString());
    }
}
