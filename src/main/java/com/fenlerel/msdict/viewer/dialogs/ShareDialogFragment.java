/*
 * Shows an invite prompt and, on Share, sends a plain-text message holding a store link through
 * the system chooser. showFor creates the dialog, shows it under TAG in the activity's support
 * fragment manager and returns it. The link ends in the running package name, so a build with
 * another application id links to its own listing.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.fenlerel.msdict.viewer.R;

/**
 * The drawer's and the home card's "Invite friends": shares a store link to this app through the
 * system's share sheet.
 */
public class ShareDialogFragment extends DialogFragment {
    public static final String TAG = "ShareDialogFragment";

    public static ShareDialogFragment showFor(FragmentActivity activity) {
        ShareDialogFragment dialog = new ShareDialogFragment();
        dialog.show(activity.getSupportFragmentManager(), TAG);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.invite_friends)
                .setMessage(R.string.invite_friends_message)
                .setPositiveButton(R.string.btn_share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType("text/plain");
                        // The store URL fills the invite string's format argument, e.g.
                        // "...details?id=" followed by the package name.
                        send.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_friends_text,
                                "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));
                        // createChooser shows the picker every time, even where a default sharing
                        // app is set, titled with the invite string.
                        startActivity(Intent.createChooser(send, getString(R.string.invite_friends)));
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
    }
}
