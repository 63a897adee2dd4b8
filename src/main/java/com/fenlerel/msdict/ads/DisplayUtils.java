/*
 * Static helpers for screen density conversion, display size, immersive mode, orientation locks
 * and the multi-pane resource flag.
 */
package com.fenlerel.msdict.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.Window;

import com.fenlerel.msdict.viewer.R;

public class DisplayUtils {
    /**
     * Both conversions use the system density, so at a density of 2.0, 50 dp maps to 100 px and
     * back.
     */
    public static float pxToDp(float px){return px / Resources.getSystem().getDisplayMetrics().density;}
    public static float dpToPx(float dp){return dp * Resources.getSystem().getDisplayMetrics().density;}
    public static Point getDisplaySize(Activity context){
        Display d;
        Point size;

        d = context.getWindowManager().getDefaultDisplay();
        size = new Point();
        d.getSize(size);

        return size;
    }

    public static void setImmersiveMode(Window window) {

        View decorView = window.getDecorView();


        // Hide the navigation bar.
        if ((Build.VERSION.SDK_INT >= 19))
        {
            // The sticky flag keeps the navigation bar hidden after a swipe reveals it for a
            // moment; below API 19 only the hide flag is set.
            int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(flags);

        }
        else
        {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    public static boolean isMultiPane(Context context){
        // Reads a boolean resource, so the result follows whichever resource qualifiers match the
        // current configuration.
        return context.getResources().getBoolean(R.bool.multi_pane_layout);
    }

    public static void lockPortrait(Activity context){
        context.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void unlockOrientation(Activity context){
        context.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
