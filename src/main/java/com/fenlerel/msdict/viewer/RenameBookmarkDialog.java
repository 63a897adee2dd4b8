/*
 * Shows a single-line editor filled with the node's title. OK writes the trimmed text into the
 * node and saves through BookmarkStore, and Cancel only closes.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.EditText;

import com.fenlerel.msdict.index.TreeNode;

/**
 * Renames a favourite or a folder and saves the tree.
 */
public class RenameBookmarkDialog extends DialogFragment {

    /**
     * Set only by newInstance and not kept in the arguments; when it is null, the editor starts
     * empty and OK changes nothing.
     */
    private TreeNode node;

    public static RenameBookmarkDialog newInstance(TreeNode node) {
        RenameBookmarkDialog dialog = new RenameBookmarkDialog();
        dialog.node = node;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText edit = new EditText(getActivity());
        edit.setSingleLine();
        if (node != null)
            edit.setText(node.getTitle());
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_rename)
                .setView(edit)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = edit.getText().toString().trim();
                        // A blank or whitespace-only title is dropped, leaving the old title and
                        // saving nothing.
                        if (node == null || TextUtils.isEmpty(title))
                            return;
                        // The title is set on the node before saving, so the store writes the
                        // renamed tree.
                        node.setTitle(title);
                        BookmarkStore.saveCurrent(getActivity());
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
    }
}
