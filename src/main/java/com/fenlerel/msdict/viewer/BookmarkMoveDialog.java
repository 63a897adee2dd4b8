/*
 * Builds two parallel lists, folders and their labels, by walking the tree depth first from the
 * root and stopping at the moved node, so that node and everything inside it are left out. The
 * index of the picked label selects the target folder. Picking the node's current parent changes
 * nothing and saves nothing. Any other pick moves the node and saves the tree.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenlerel.msdict.index.TreeNode;

import java.util.ArrayList;

/**
 * Moves a favourite or a folder into another folder, chosen from every folder of the tree except
 * the moved node and the folders inside it.
 */
public class BookmarkMoveDialog extends DialogFragment {

    /**
     * Only newInstance sets it, so a dialog the system recreates has null here and shows an empty
     * list.
     */
    private TreeNode node;
    private final ArrayList<TreeNode> folders = new ArrayList<TreeNode>();
    /**
     * Kept in step with folders: label i names folders[i].
     */
    private final ArrayList<String> labels = new ArrayList<String>();

    public static BookmarkMoveDialog newInstance(TreeNode node) {
        BookmarkMoveDialog dialog = new BookmarkMoveDialog();
        dialog.node = node;
        return dialog;
    }

    /**
     * Lists folder and its subfolders depth first, each label indented by its depth.
     */
    private void collectFolders(TreeNode folder, String indent) {
        // Returning here leaves out the moved node and its whole subtree, so a folder cannot be
        // moved into itself.
        if (folder == node)
            return;
        folders.add(folder);
        labels.add(indent + folder.getTitle());
        for (int i = 0; i < folder.childCount(); i++) {
            TreeNode child = folder.getFolderChild(i);
            // Children for which getFolderChild gives null are skipped.
            if (child != null)
                collectFolders(child, indent + "    ");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both lists are cleared first, so creating the dialog again does not list folders twice.
        folders.clear();
        labels.clear();
        if (node != null)
            collectFolders(BookmarkStore.getRoot(getActivity()), "");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.move_to)
                .setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TreeNode target = folders.get(which);
                        // Moving a node into the folder it is already in is skipped, with no save.
                        if (target != node.getParent()) {
                            node.moveTo(target);
                            BookmarkStore.saveCurrent(getActivity());
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
    }
}
