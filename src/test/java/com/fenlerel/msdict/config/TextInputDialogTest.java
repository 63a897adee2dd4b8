/*
 * Checks under Robolectric that a TextInputDialog built with a null validator argument, on a plain
 * Activity, hands the typed text to its listener's onConfirmed when the positive button is
 * clicked.
 */
package com.fenlerel.msdict.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import com.fenlerel.msdict.viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TextInputDialogTest {
	@Test
	public void okWithoutAValidatorConfirmsTheText() {
		// A one-slot array lets the anonymous listener record the confirmed text, because a
		// captured local variable must be effectively final.
		final String[] confirmed = new String[1];
		TextInputDialog d = new TextInputDialog(Robolectric.buildActivity(Activity.class).setup().get(), 3,
				new TextInputDialog.Listener() {
					public void onCancelled(int requestCode) {
					}

					public void onConfirmed(int requestCode, String text) {
						confirmed[0] = text;
					}

					public void onNeutral(int requestCode) {
					}
				}, null, R.string.enter_key, R.string.reg_enter_key, "");
		d.show();
		d.getEditView().setText("notes");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs queued main-looper work, so any callback posted after the click has reached the
		// listener before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("notes", confirmed[0]);
	}
}
