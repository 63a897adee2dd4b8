/*
 * Offers to cache the current dictionary's index and shows the caching progress. Until caching
 * starts, each resume queues a type 5 request through DictionaryManager. Its count callback marks
 * all bookmarks, shows an estimated size and reveals the yes button. Yes queues a type 4 request,
 * whose callbacks show "Caching n of total" and, on completion, reveal the close button and make
 * the dialog cancelable. The static isCaching flag is true while a dialog is resumed.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.fenlerel.msdict.engine.index.query.CacheRequest;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.BookmarkStore;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.dictionary.CacheProgressTask;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

public class CacheIndexDialogFragment extends DialogFragment implements View.OnClickListener {
    private TextView messageView;
    private ProgressBar progressBar;
    private Button cancelButton;
    private Button yesButton;
    private Button closeButton;
    /**
     * Block count from the latest onCounts; both callbacks write it.
     */
    private int total;
    private int done;
    private boolean cachingStarted;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Static, so it is shared by all instances and readable without one. It is true between
     * onResume and onPause.
     */
    public static boolean isCaching = false;

    private void checkDatabaseChanged() {
        String url = buildIndexUrl();
        RecacheCallback listener = new RecacheCallback(url);
        DictionaryManager.getInstance(getActivity()).enqueue(listener);
    }

    private void startCaching() {
        String url = buildCacheUrl();
        CachingCallback listener = new CachingCallback(url);
        cachingStarted = true;
        DictionaryManager.getInstance(getActivity()).enqueue(listener);
    }

    /**
     * Uses the current dictionary code, or the first dictionary's data file when there is none,
     * then appends the request as a query. If neither exists, url is null and the concatenation
     * gives "null?" followed by the request.
     */
    private String buildIndexUrl() {
        CacheRequest request = new CacheRequest();
        request.setType((byte) 5);
        String requestString = request.toString();

        String url = DictionaryManager.getInstance(getActivity()).getCurrentDictionaryCode();
        if (url == null) {
            DictionaryInfo[] dictionaries = DictionaryManager.getInstance(getActivity()).getDictionaries();
            if (dictionaries != null && dictionaries.length > 0) {
                url = dictionaries[0].getDataFile();
            }
        }
        url = url + "?" + requestString;
        return url;
    }

    /**
     * A type 4 request performs the caching, on the dictionary whose size buildIndexUrl asks.
     */
    private String buildCacheUrl() {
        CacheRequest request = new CacheRequest();

        request.setType((byte) 4);
        String requestString = request.toString();

        String url = DictionaryManager.stripQuery(buildIndexUrl()) + "?" + requestString;
        return url;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Cancel shows a "cache later" alert and dismisses, and it does the same while caching runs.
     * Yes hides itself, relabels the other button to cancel, shows the spinner and starts caching.
     * Close only dismisses.
     */
    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            AlertDialog d = new AlertDialog.Builder(getActivity()).create();
            d.setMessage(getString(R.string.message_cache_index_later));
            d.show();
            dismiss();
        } else if (v == yesButton) {
            yesButton.setVisibility(View.GONE);
            cancelButton.setText(getString(R.string.btn_cancel));
            progressBar.setVisibility(View.VISIBLE);
            startCaching();
        } else if (v == closeButton) {
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog cannot be cancelled by back or an outside touch until
        // CachingCallback.onComplete makes it cancelable again.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without a dialog window the fragment dismisses itself and returns a null view.
        // Window.requestFeature must run before any content is set, which is why it is called
        // here, before the dialog receives this view.
        View view = null;
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.AnimationScale_Window;
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.share_dialog_inset);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            view = inflater.inflate(R.layout.dialog_cache_index, null, false);
            progressBar = (ProgressBar) view.findViewById(R.id.progressCaching);
            messageView = (TextView) view.findViewById(R.id.textCacheMessage);
            cancelButton = (Button) view.findViewById(R.id.buttonCancel);
            yesButton = (Button) view.findViewById(R.id.buttonYes);
            closeButton = (Button) view.findViewById(R.id.buttonClose);

            cancelButton.setOnClickListener(this);
            yesButton.setOnClickListener(this);
            closeButton.setOnClickListener(this);
        } else {
            dismiss();
        }
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        super.onPause();
        isCaching = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isCaching = true;
        // The query runs again on every resume until caching starts, so returning to the screen
        // re-asks for the size; once caching has started, its progress stays.
        if (!cachingStarted)
            checkDatabaseChanged();
    }

    /**
     * Runs the type 4 caching request and writes its counts and progress into the enclosing
     * fragment's fields and views.
     */
    private class CachingCallback extends CacheProgressTask {
        public CachingCallback(String url) {
            super(url);
        }

        @Override
        public void onComplete() {
            super.onComplete();
            messageView.setText("Caching completed!");
            progressBar.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            CacheIndexDialogFragment.this.setCancelable(true);
        }

        @Override
        public void onProgress(int blockNo) {
            super.onProgress(blockNo);
            // The reported block number becomes done and is shown over the total from onCounts.
            done = blockNo;
            messageView.setText("Caching " + done + " of " + total);
        }

        @Override
        public void onCounts(long pages, long cached) {
            super.onCounts(pages, cached);
            // The block count from onCounts is the denominator for the progress text. Casting to
            // int truncates values above Integer.MAX_VALUE.
            total = (int) pages;
            messageView.setText("Caching 0 of " + total);
        }

        @Override
        protected Context getContext(){
            return CacheIndexDialogFragment.this.getContext();
        }
    }

    /**
     * Runs the type 5 size query and turns its count into the offer to cache.
     */
    private class RecacheCallback extends CacheProgressTask {
        public RecacheCallback(String url) {
            super(url);
        }

        @Override
        public void onComplete() {
            super.onComplete();
        }

        @Override
        public void onCounts(long pages, long cached) {
            super.onCounts(pages, cached);
            // The dictionary has changed, so every favourite is marked to be relinked.
            BookmarkStore.selectAll(getActivity());
            total = (int) pages;
            // The estimated size is the block count times 0.064; for example, 1000 blocks gives
            // 64.0, which fills the database-changed message.
            float size = total * 0.064F;
            String message = String.format(getString(R.string.database_changed_message), size);
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            yesButton.setVisibility(View.VISIBLE);
            // While the offer is open, the cancel button reads "no"; pressing yes relabels it to
            // cancel.
            cancelButton.setText(getString(R.string.no));
        }

        @Override
        protected Context getContext(){
            return CacheIndexDialogFragment.this.getContext();
        }

    }
}
