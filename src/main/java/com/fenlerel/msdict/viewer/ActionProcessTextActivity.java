package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

/**
 * Looks up the text another app's selection menu hands over (PROCESS_TEXT), then closes.
 * MSDictApp enables it only while tap-to-translate is on and this app is the chosen one.
 */
public class ActionProcessTextActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CharSequence text = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
        if (!TextUtils.isEmpty(text)) {
            DictionaryManager.getInstance(this).lookup(this, text.toString().trim());
        }
        finish();
    }
}
