/*
 * Launches the platform speech recognizer for a search and then closes itself. The recognized text
 * is delivered through a PendingIntent to MainActivity as an ACTION_SEARCH intent, not back to
 * this activity.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;

public class SpeechSearchActivity extends Activity {

    @SuppressWarnings("boxing")
	private Intent createRecognizerIntent(Intent pOriginalIntent, String pLanguage) {
		// Create pending intent
        Intent tResultIntent = new Intent(this, MainActivity.class);
        tResultIntent.setAction(Intent.ACTION_SEARCH);
        // The PendingIntent is one-shot and mutable so the recognizer can fill its results into
        // the intent it sends to MainActivity.
        PendingIntent tPending = PendingIntent.getActivity(this, 0, tResultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
        Bundle tResultsBundle = new Bundle();

        // Extras are added to a copy of the given intent, which keeps its recognize action and the
        // NEW_TASK flag.
        Intent tIntent = new Intent(pOriginalIntent);
		tIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		tIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, (String)null);
		tIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, pLanguage);
		// Only the single best match is returned.
		tIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		tIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
		tIntent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT, tPending);
		tIntent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT_BUNDLE, tResultsBundle);
		return tIntent;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes whatever the result code, since results go to MainActivity.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The search view's language is passed as the recognition language. It falls back to
        // "en" when none was given.
        String tLanguage = getIntent().getStringExtra("language");
        if (tLanguage == null) {
        	tLanguage = "en";
        }

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // If no activity handles ACTION_RECOGNIZE_SPEECH, the failure is logged and the
            // activity closes.
            startActivityForResult(createRecognizerIntent(intent, tLanguage), 0);
        } catch (ActivityNotFoundException e) {
            Log.w("MSDICT", "Could not find voice search activity");
            finish();
        }
    }
}
