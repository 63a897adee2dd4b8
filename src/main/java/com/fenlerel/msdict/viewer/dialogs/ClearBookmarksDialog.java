package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenlerel.msdict.viewer.R;

/**
 * Asks before the favourites of a folder are deleted. On confirmation the target fragment gets
 * onActivityResult with the target request code and result 1.
 */
public class ClearBookmarksDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.clear_bookmarks)
                .setMessage(R.string.clear_bookmarks_message)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getTargetFragment() != null)
                            getTargetFragment().onActivityResult(getTargetRequestCode(), 1, null);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
    }
}
