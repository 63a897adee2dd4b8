/*
 * Runs the whole app under Robolectric on a fixed 360x640 dp xhdpi screen, as a single test that
 * walks through the home, search and article screens. Each step moves the main looper and real
 * time on together, draws the decor view to a PNG and prints the visible text that textOf gathers.
 * textOf and findList both walk the view tree depth-first and skip views that are not shown.
 * Without the word property, only the home step and the licence check run.
 */
package com.fenlerel.msdict.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command of the README, not a test: `mvn -B test -Dtest=StartLauncher -Dword=WORD`.
 * It does the host's part only: grants the storage permission as a user would, starts the app's
 * own Application and MainActivity, accepts the licence agreement that a first start shows, types
 * the word into the search box and taps its row, and after each step writes target/start/N-step.png and prints the text on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartLauncher {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        step(activity, "1-home");
        // There is no latest dialog when none was shown, and only a dialog still showing is
        // accepted.
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        if (licence != null && licence.isShowing()) {
            System.out.println("== licence agreement shown: " + shadowOf(licence).getTitle() + ", accepted\n");
            licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        String word = System.getProperty("word", "");
        if (!word.isEmpty()) {
            activity.getSearchView().setQuery(word, false);
            step(activity, "2-search");
            // The first shown ListView in the details pane, or null, in which case the loop below
            // does nothing.
            ListView list = findList(activity.findViewById(R.id.details_pane));
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Compares the first line of a row's visible text with the word, ignoring case.
                // Only rows currently laid out as children are checked.
                if (textOf(row).split("\n")[0].trim().equalsIgnoreCase(word)) {
                    // Child indexes count from the first visible row, so they are offset to get
                    // the adapter position.
                    int position = list.getFirstVisiblePosition() + i;
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    break;
                }
            }
            // Taken whether or not a row matched, so the screen is recorded either way.
            step(activity, "3-article");
        }
    }

    /** Lets the app's queued work and timers run for two seconds, then shoots the window and prints what shows. */
    private static void step(Activity activity, String name) throws Exception {
        // 100 rounds of 20 ms looper time plus a 20 ms sleep give two seconds for both the main
        // looper and background threads.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view's current layout, so the window must already have a nonzero
        // width and height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== " + name + " (target/start/" + name + ".png)\n" + textOf(root));
    }

    /**
     * Joins the text of shown views, one line per non-empty TextView or ArticleView. ArticleView
     * is tested first so that its own getText is used, and hidden subtrees add nothing.
     */
    private static String textOf(View view) {
        if (!view.isShown()) {
            return "";
        }
        if (view instanceof ArticleView) {
            return ((ArticleView) view).getText() + "\n";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() > 0 ? text + "\n" : "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /**
     * Returns the first shown ListView found depth-first, or null if there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView && view.isShown()) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
