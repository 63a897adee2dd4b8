/*
 * Offers to relink the user's favourites and counts the progress. onCreateView reads the bookmark
 * count. Relink hides its button and calls BookmarkStore.refreshBookmarks with a callback that
 * increments done and updates the message, dismissing on the run where done reaches the count.
 * Cancel shows a "relink later" alert and dismisses.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.BookmarkStore;

public class RelinkDialogFragment extends DialogFragment implements View.OnClickListener {
    private TextView messageView;
    private ProgressBar progressBar;
    private Button cancelButton;
    private Button relinkButton;
    /**
     * Read once per onCreateView. For example, with total 3 the callback shows "1 of 3" and "2 of
     * 3", and the third run dismisses.
     */
    private int total;
    private int done;

    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            AlertDialog d = new AlertDialog.Builder(getActivity()).create();
            d.setMessage(getString(R.string.message_favorites_relink_later));
            d.show();
            dismiss();
        } else if (v == relinkButton) {
            relinkButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            BookmarkStore.refreshBookmarks(getActivity(), new Runnable() {
                @Override
                public void run() {
                    done++;
                    if (done == total) {
                        dismiss();
                    } else {
                        messageView.setText("Remaping " + done + " of " + total);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and outside touches do not close the dialog; only cancel or the last relink
        // callback does.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = null;
        // total and done are reset here each time the view is created, and only when a dialog
        // window exists.
        if (getDialog() != null && getDialog().getWindow() != null) {
            total = BookmarkStore.countBookmarks(getActivity());
            done = 0;
            getDialog().getWindow().getAttributes().windowAnimations = R.style.AnimationScale_Window;
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.share_dialog_inset);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            view = inflater.inflate(R.layout.dialog_favorites_relink, null, false);
            progressBar = (ProgressBar) view.findViewById(R.id.progressCaching);
            messageView = (TextView) view.findViewById(R.id.textCacheMessage);
            cancelButton = (Button) view.findViewById(R.id.buttonCancel);
            relinkButton = (Button) view.findViewById(R.id.buttonRelink);

            cancelButton.setOnClickListener(this);
            relinkButton.setOnClickListener(this);
        } else {
            dismiss();
        }
        return view;
    }
}
