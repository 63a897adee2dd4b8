/*
 * Shows a small window pinned to the screen's top-left corner with a single icon. Tapping the icon
 * looks up the text from the "ttt-text" extra through DictionaryManager and closes the window. The
 * window also closes itself after five seconds.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

public class TTTCircleActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView        iconView;
    private String           text;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        View view               = getWindow().getDecorView();

        // The window is pinned to the top-left corner, 10 px in. Its other flags stay; not touch-modal,
        // it lets touches outside it reach what is behind, and FLAG_WATCH_OUTSIDE_TOUCH then gives the
        // overlay outside-touch events.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        lp.gravity              = Gravity.TOP | Gravity.LEFT;
        lp.x                    = 10;
        lp.y                    = 0;
        lp.flags                |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        // The changed params are applied through the window manager here, once the decor view is
        // attached to its window.
        getWindowManager().updateViewLayout(view, lp);
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored when no text was passed, so the window stays until the timer closes it.
        if (v == iconView && !TextUtils.isEmpty(text)) {
            DictionaryManager.getInstance(this).lookup(this, text);
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ttt_circle);
        iconView                = findViewById(R.id.imageCircleIcon);
        if (iconView != null) {
            iconView.setOnClickListener(this);
        }

        // Without the extra, text stays null and taps do nothing.
        if (getIntent().hasExtra("ttt-text")) {
            text                = getIntent().getStringExtra("ttt-text");
        }

        setTitle(" ");

        // Closes the window 5 * 1000 ms = 5 s after creation. The isFinishing() check skips the
        // call if a tap has already finished the activity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TTTCircleActivity.this.isFinishing()) {
                    try {
                        TTTCircleActivity.this.finish();
                    } catch (Exception e) {
                    }
                }
            }
        }, 5 * 1000);
    }
}
