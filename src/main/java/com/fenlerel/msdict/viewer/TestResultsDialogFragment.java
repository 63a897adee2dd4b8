/*
 * Shows a test results dialog. newInstance stores a title and three counts as fragment arguments.
 * onCreateDialog builds an AlertDialog around the results layout with a single OK button. onStart
 * then fills the labels from those arguments every time the dialog starts. The skipped count and
 * the percentage are worked out from the counts, and dismissing the dialog finishes the hosting
 * activity while the fragment is still attached.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

public class TestResultsDialogFragment extends DialogFragment {

	/** Fragment creator. */
	public static TestResultsDialogFragment newInstance (String title, int total, int correct,
			int incorrect) {
		TestResultsDialogFragment ret = new TestResultsDialogFragment ();
		Bundle args = new Bundle ();
		args.putString ("TITLE", title);
		args.putInt ("QUESTIONS", total);
		args.putInt ("CORRECT", correct);
		args.putInt ("INCORRECT", incorrect);
		// Kept as arguments so that onStart can read them again after the framework re-creates the
		// fragment.
		ret.setArguments (args);
		return ret;
	}

	/** Fragment life-cycle. */
	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) {
		// The same wrapped context is used for the builder and to inflate the layout, so the
		// dialog and its content share it.
		Context wrappedCtx = MSDictApp.wrapForDialog (getActivity ());
		AlertDialog.Builder builder = new AlertDialog.Builder (wrappedCtx)
				.setTitle (R.string.test_results_dialog_title)
				.setView (View.inflate (wrappedCtx, R.layout.test_results_fragment, null))
				.setPositiveButton (android.R.string.ok, null);

		// Create the AlertDialog object and return it
		return builder.create ();
	}

	@Override
	public void onStart () {
		super.onStart ();
		Bundle args = getArguments ();
		AlertDialog dlg = (AlertDialog) getDialog ();

		if (args.getString ("TITLE") != null) {
			dlg.setTitle (args.getString ("TITLE"));
		}
		int total = args.getInt ("QUESTIONS");
		int correct = args.getInt ("CORRECT");
		int incorrect = args.getInt ("INCORRECT");
		// For example, 20 questions with 12 correct and 5 incorrect gives 3 skipped.
		int skipped = total - correct - incorrect;
		float percent;

		TextView tv = (TextView) dlg.findViewById (R.id.answers_correct_lbl);
		tv.setText (String.format (getActivity ().getResources ().getString (
				R.string.flashcards_answers_correct), correct, total));
		tv = (TextView) dlg.findViewById (R.id.answers_incorrect_lbl);
		tv.setText (String.format (getActivity ().getResources ().getString (
				R.string.flashcards_answers_incorrect), incorrect, total));
		tv = (TextView) dlg.findViewById (R.id.answers_skipped_lbl);
		tv.setText (String.format (getActivity ().getResources ().getString (
				R.string.flashcards_answers_skipped), skipped, total));

		// A zero total would make 0/0f give NaN, so it shows 0 instead. With 12 of 20 correct the
		// value is 60.0.
		percent = total > 0 ? correct * 100f / total : 0f;
		tv = (TextView) dlg.findViewById (R.id.answers_percent_lbl);
		tv.setText (String.format (getActivity ().getResources ().getString (
				R.string.flashcards_answers_percent), percent));

		// Dismissing the results closes the whole hosting activity, whether by the OK button or
		// back. The fragment's own dismiss handling runs first. A rotation also dismisses the
		// dialog, but its notice comes after the fragment has left the activity, which then stays.
		DialogInterface.OnDismissListener dl = new DialogInterface.OnDismissListener () {

			@Override
			public void onDismiss (DialogInterface dialog) {
				// Setting a new dismiss listener replaces the one DialogFragment put on its
				// dialog, so the fragment's onDismiss has to be forwarded by hand.
				TestResultsDialogFragment.this.onDismiss (dialog);
				if (getActivity () != null)
					getActivity ().finish ();
				return;
			}
		};
		// Set after super.onStart, which shows the dialog, and set again each time the fragment
		// starts.
		getDialog ().setOnDismissListener (dl);
	}
}
