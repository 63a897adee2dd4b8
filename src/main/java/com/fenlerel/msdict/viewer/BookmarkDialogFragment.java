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
 * Asks for a name and adds a new, empty folder to the given folder of the favourites tree.
 */
public class BookmarkDialogFragment extends DialogFragment {

    public interface OnSavedListener {
        void onSaved();
    }

    private TreeNode folder;
    private OnSavedListener listener;

    /**
     * @param folder the folder that receives the new folder
     * @param name   the name the field starts with, or null for an empty field
     */
    public static BookmarkDialogFragment newInstance(TreeNode folder, String name) {
        BookmarkDialogFragment dialog = new BookmarkDialogFragment();
        dialog.folder = folder;
        Bundle args = new Bundle();
        args.putString("name", name);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnSavedListener(OnSavedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText edit = new EditText(getActivity());
        edit.setHint(R.string.folder_name);
        edit.setSingleLine();
        edit.setText(getArguments().getString("name"));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.new_folder)
                .setView(edit)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = edit.getText().toString().trim();
                        // A folder lost with a recreated dialog, or an empty name, adds nothing.
                        if (folder == null || TextUtils.isEmpty(name))
                            return;
                        folder.addFolder(name);
                        BookmarkStore.saveCurrent(getActivity());
                        if (listener != null)
                            listener.onSaved();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
    }
}
