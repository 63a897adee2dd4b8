/*
 * Provides a search box whose collapsed (iconified) or expanded state, chosen through
 * setIconified, setIconifiedByDefault or the action-bar callbacks, is applied by
 * updateViewsVisibility, which then refreshes the close, voice, camera and submit-area views. Each
 * edit in the embedded SearchAutoComplete goes through mTextWatcher to onTextChanged, which logs
 * keyboard searches once per non-empty run, refreshes those buttons and forwards only changed text
 * to OnQueryTextListener. Focus changes in the text field call back into onTextFocusChanged, and a
 * posted runnable then recolours the plate backgrounds. Showing the soft keyboard is also posted,
 * while hiding it cancels any pending show first.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.speech.RecognizerIntent;
import android.support.v7.view.CollapsibleActionView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.ocr.ui.camera.CameraUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.SpeechSearchActivity;
import com.fenlerel.msdict.viewer.drawables.DrawableFactory;

@SuppressWarnings("restriction")
public class SearchView extends LinearLayout implements CollapsibleActionView {
    /**
     * Callbacks for changes to the query text.
     */
    public interface OnQueryTextListener {
        boolean onQueryTextChange(String newText);
    }

    /**
     * Callback for closing the query field if the query text is empty. Only
     * valid when iconified.
     */
    public interface OnCloseListener {
        /**
         * The user is attempting to close the SearchView. If the listener
         * consumes the event, the search will not close. The default behavior
         * is to close any SearchViews.
         * 
         * @return true if the listener wants to override the default closing
         *         behavior.
         */
        boolean onClose();
    }

    /**
     * EditText used as the query field; both focus callbacks dereference searchView, so
     * setSearchView must run before the field can gain or lose focus, as the SearchView
     * constructor does straight after inflation.
     */
    public static class SearchAutoComplete extends EditText { 
        private SearchView searchView;
        
        public SearchAutoComplete(Context context) {
            super(context, null);
        }

        public SearchAutoComplete(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        
        @Override
        protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
            searchView.onTextFocusChanged();
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            // The keyboard is re-requested when the window regains focus, for example on return
            // from another activity, but only if the SearchView itself still holds focus and the
            // field is visible.
            super.onWindowFocusChanged(hasWindowFocus);

            // Show the keyboard if this view has/gains focus
            if(hasWindowFocus && searchView.hasFocus() && getVisibility() == VISIBLE) {
                InputMethodManager imm = 
                        (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(this, 0);
            }
        }
        
        void setSearchView(SearchView searchView) {
            this.searchView = searchView;
        }
    }
    
    /**
     * Set only by updateViewsVisibility, so it always reflects the collapsed flag most recently
     * applied to the child views.
     */
    private boolean mIconified;
    /**
     * Last text passed to onTextChanged; it lets identical consecutive texts skip the query
     * listener.
     */
    private CharSequence mOldQueryText;
    private CharSequence mQueryHint;
    private OnQueryTextListener mOnQueryChangeListener;
    private OnCloseListener mOnCloseListener;
    private View.OnFocusChangeListener mOnQueryTextFocusChangeListener;
    private View.OnClickListener mOnCameraClickListener;
    /**
     * Only used by hasVoiceSearch to check that some speech recognizer activity resolves; the
     * voice button itself launches SpeechSearchActivity.
     */
    private final Intent mVoiceAppSearchIntent;
    ComponentName mSearchActivity;
    private SearchAutoComplete mQueryTextView;
    private boolean mIconifiedByDefault;
    private int mMaxWidth;
    /**
     * IME options saved by onActionViewExpanded and put back by onActionViewCollapsed.
     */
    private int mCollapsedImeOptions;
    /**
     * True once a KEYBOARD search has been logged for the current non-empty text; reset when the
     * field becomes empty.
     */
    private boolean _analyticsCountedThisSearch;
    
    private View mSearchButton;
    private View mSubmitArea;
    private ImageView mSearchHintIcon;
    private View mSearchPlate;
    private View mSearchEditFrame;
    private ImageView mCloseButton;
    private View mVoiceButton;
    private View mCameraButton;
    
    private boolean mExpandedInActionView;
    /**
     * Raised for the span of clearFocus so requestFocus refuses focus that would otherwise bounce
     * back during clearing.
     */
    private boolean mClearingFocus = false;
    private String mLanguage;
    
    private boolean mVoiceButtonEnabled;
    private boolean mCameraButtonEnabled;
    
    /**
     * Private IME option set when voice search is available, so the keyboard can omit its own
     * microphone key.
     */
    private static final String IME_OPTION_NO_MICROPHONE = "nm";
    
    public SearchView(Context context) {
        this(context, null);
    }
    
    /**
     * Inflates the layout into this view, wires every button to the shared mOnClickListener and
     * applies the initial state; the camera button gets its listener only when a back-facing
     * camera exists, otherwise it is hidden.
     */
    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setBackgroundResource(R.drawable.rounded_rectangle_white);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.search_view, this, true);
        
        mSearchButton = findViewById(R.id.search_button);
        mQueryTextView = (SearchAutoComplete) findViewById(R.id.search_src_text);
        mQueryTextView.setSearchView(this);

        mSearchEditFrame = findViewById(R.id.search_edit_frame);
        mSearchPlate = findViewById(R.id.search_plate);
        mSubmitArea = findViewById(R.id.submit_area);
        mCloseButton = (ImageView) findViewById(R.id.search_close_btn);
        mVoiceButton = findViewById(R.id.search_voice_btn);
        mCameraButton = findViewById(R.id.camera_btn);
        
        // calculateMaxWidth returns 0, so onMeasure takes its mMaxWidth > 0 branches only if this
        // field is changed elsewhere.
        mMaxWidth = calculateMaxWidth();
        
        // Set icons
        mSearchHintIcon = (ImageView)findViewById(R.id.search_mag_icon);
        
        mSearchButton.setOnClickListener(mOnClickListener);
        mCloseButton.setOnClickListener(mOnClickListener);
        mVoiceButton.setOnClickListener(mOnClickListener);
        
        // Hide the camera button if there is no back-facing camera
        if (CameraUtils.findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK) != -1)
        {
            mCameraButton.setOnClickListener(mOnClickListener);
        } else {
            mCameraButton.setVisibility(View.GONE);
        }
        
        mQueryTextView.setOnClickListener(mOnClickListener);
        mQueryTextView.addTextChangedListener(mTextWatcher);
        mQueryTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mOnQueryTextFocusChangeListener != null) {
                    mOnQueryTextFocusChangeListener.onFocusChange(SearchView.this, hasFocus);
                }
            }
        });
        
        setFocusable(true);
        
        // FLAG_ACTIVITY_NEW_TASK allows the intent to be started from a non-activity context; here
        // it is only resolved, never started.
        mVoiceAppSearchIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mVoiceAppSearchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);        
        
        // mIconifiedByDefault is still false at this point, so the view starts expanded and the
        // hint gets no search icon.
        updateViewsVisibility(mIconifiedByDefault);
        updateQueryHint();
    }
    
    private int calculateMaxWidth() {
        return 0;
    }

    //--------------------------------- public methods -------------------------------------
    
    @Override
    public void clearFocus() {
        // Hides the keyboard first, then clears focus on this view and the field while
        // requestFocus is blocked by mClearingFocus.
        mClearingFocus = true;
        setImeVisibility(false);
        super.clearFocus();
        mQueryTextView.clearFocus();
        mClearingFocus = false;
    }
    
    /**
     * Empties the field and keeps it focused with the keyboard shown, which is what the close
     * button does when text is present.
     */
    public void clearText() {
        mQueryTextView.setText("");
        mQueryTextView.requestFocus();
        setImeVisibility(true);
    }
    
    public CharSequence getQuery() {
        return mQueryTextView.getText();
    }
    
    public boolean isIconified() {
        return mIconified;
    }
    
    @Override
    public void onActionViewCollapsed() {
        // Collapses and drops focus, then restores the IME options that were saved when the view
        // expanded.
        updateViewsVisibility(true);
        clearFocus();
        mQueryTextView.setImeOptions(mCollapsedImeOptions);
        mExpandedInActionView = false;
    }

    @Override
    public void onActionViewExpanded() {
        // The guard keeps a second expand from overwriting mCollapsedImeOptions with the already
        // modified options.
        if (mExpandedInActionView) return;
        
        mExpandedInActionView = true;
        mCollapsedImeOptions = mQueryTextView.getImeOptions();
        
        // Adds no-fullscreen editing and a Search action key to whatever options the field had.
        int imeOptions = mCollapsedImeOptions | EditorInfo.IME_FLAG_NO_FULLSCREEN |
                EditorInfo.IME_ACTION_SEARCH;
        mQueryTextView.setImeOptions(imeOptions);
        
        // _clearTextOnExpand is package-visible, so callers in this package decide whether an
        // expand starts from an empty query.
        if(_clearTextOnExpand) {
            mQueryTextView.setText("");
        }
        
        setIconified(false);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending focused-state update so it cannot run after the view leaves its window.
        removeCallbacks(mUpdateDrawableStateRunnable);
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Let the standard measurements take effect in iconified state.
        if (isIconified()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Worked example, AT_MOST with a 400px parent and mMaxWidth 0: getPreferredWidth at
        // density 2.0 gives 500px, min(500, 400) = 400, and the view is measured EXACTLY 400px
        // wide.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        
        switch(MeasureSpec.getMode(widthMeasureSpec)) {
          case MeasureSpec.EXACTLY:
              // mMaxWidth has precedence over the width set by the parent
              if(mMaxWidth > 0) {
                  maxWidth = Math.min(mMaxWidth, maxWidth);
              }
              break;
            case MeasureSpec.AT_MOST:
                if(mMaxWidth > 0) {
                    // If the parent's maxWidth and the mMaxWidth are both set,
                    // they should be respected
                    maxWidth = Math.min(mMaxWidth, maxWidth);
                } else {
                    // Otherwise we should use a reasonable default
                    maxWidth = Math.min(getPreferredWidth(), maxWidth);
                }
                break;
            case MeasureSpec.UNSPECIFIED:
                if(mMaxWidth > 0) {
                    // We also respect the mMaxWidth here
                    maxWidth = mMaxWidth;
                } else {
                    maxWidth = getPreferredWidth();
                }
                break;
        }
        
        super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
    }
    
    /**
     * Called by the field on every focus change; the state update is posted so that hasFocus is
     * read after focus has settled.
     */
    void onTextFocusChanged() {
        updateViewsVisibility(isIconified());
        // Delayed update to make sure that the focus has settled down.
        postUpdateFocusedState();
    }
    
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Don't accept focus if in the middle of clearing focus
        if (mClearingFocus) return false;

        // Check if SearchView is focusable.
        if (!isFocusable()) return false;

        // If it is not iconified, then give the focus to the text field
        if (!isIconified()) {
            // When expanded, focus goes to the text field rather than this container, and a
            // successful request re-applies the expanded layout.
            boolean result = mQueryTextView.requestFocus(direction, previouslyFocusedRect);
            if (result) {
                updateViewsVisibility(false);
            }
            return result;
        } else {
            return super.requestFocus(direction, previouslyFocusedRect);
        }
    }

    /**
     * Routes through the same handlers as the buttons, so iconifying with text present clears the
     * text instead of collapsing.
     */
    public void setIconified(boolean iconify) {
        if (iconify) {
            onCloseClicked();
        } else {
            onSearchClicked();
        }
    }
    
    public void setIconifiedByDefault(boolean iconified) {
        // Returning early on an unchanged value avoids rebuilding the hint and re-running the
        // visibility update.
        if (mIconifiedByDefault == iconified) return;
        mIconifiedByDefault = iconified;
        updateViewsVisibility(iconified);
        updateQueryHint();
    }   
    
    public void setImeOptions(int imeOptions) {
        mQueryTextView.setImeOptions(imeOptions);
    }

    void setImeVisibility(final boolean visible) {
        if (visible) {
            // The show is posted so it happens after a pending focus change; hiding cancels that
            // post first, or a queued show could reopen the keyboard.
            post(mShowImeRunnable);
        } else {
            removeCallbacks(mShowImeRunnable);
            InputMethodManager imm = (InputMethodManager)getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    }
    
    public void setLanguage(String language) {
        // Voice becomes available only when the language is non-null and a recognizer activity
        // resolves; the private IME option is set but never removed by a later call.
        mLanguage = language;
        mVoiceButtonEnabled = hasVoiceSearch();
        if(mVoiceButtonEnabled) {
            mQueryTextView.setPrivateImeOptions(IME_OPTION_NO_MICROPHONE);
        }
        updateViewsVisibility(isIconified());
    }
    
    public void setOnCameraClickListener(View.OnClickListener onCameraClickListener) {
        mOnCameraClickListener = onCameraClickListener; 
    }
    
    public void setOnCloseListener(OnCloseListener listener) {
        mOnCloseListener = listener;
    }
    
    public void setOnQueryTextFocusChangeListener(View.OnFocusChangeListener listener) {
        mOnQueryTextFocusChangeListener = listener;
    }
    
    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mOnQueryChangeListener = listener;
    }
    
    public void setQuery(CharSequence query, boolean submit) {
        // The submit flag is not read; the text is set, which fires mTextWatcher, and the cursor
        // is moved to the end.
        mQueryTextView.setText(query);
        if(query != null) {
            mQueryTextView.setSelection(query.length());
        }
    }
    
    public void setQueryHint(CharSequence hint) {
        mQueryHint = hint;
        updateQueryHint();
    }
    
    public void setSearchActivity(Activity activity) {
        mSearchActivity = activity.getComponentName();
    }
    
    //----------------------------- end public methods -------------------------------------- 
    
    //----------------------------------- Private section ----------------------------------- 
    
    private final OnClickListener mOnClickListener = new OnClickListener() {
        // One listener serves all four buttons, told apart by identity; voice and camera taps are
        // also logged as searches with their source.
        public void onClick(View v) {
            if(v == mSearchButton) {
                onSearchClicked();
            } else if(v == mCloseButton) {
                onCloseClicked();
            } else if(v == mVoiceButton) {
                onVoiceClicked();
                AnalyticsLogger.logSearch(getContext(), "VOICE");
            } else if(v == mCameraButton) {
                if(mOnCameraClickListener != null)
                    mOnCameraClickListener.onClick(mCameraButton);
                AnalyticsLogger.logSearch(getContext(), "CAMERA");
            }
        }
    };
    
    private TextWatcher mTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                int before, int count) {
            // Text changes made while the SearchView is not visible are not processed, so button
            // states and the query listener are not updated for them.
            if(getVisibility() == VISIBLE) {
                SearchView.this.onTextChanged(s);
            }
        }
    };
    
    boolean _clearTextOnExpand = false;
    
    private void logTextChanged(final String text, final boolean hasText) {
        // Logs at most one KEYBOARD search per run of non-empty text: typing "a" then "ab" logs
        // once, and emptying the field re-arms the log.
        if(!TextUtils.isEmpty(text) && !_analyticsCountedThisSearch) {
            AnalyticsLogger.logSearch(getContext(), "KEYBOARD");
            _analyticsCountedThisSearch = true;
        } else if(TextUtils.isEmpty(text)) {
            _analyticsCountedThisSearch = false;
        }
    }

    private void onCloseClicked() {
        // With an empty field the view collapses only when iconified by default and no close
        // listener consumes the event; when not iconified by default an empty close does nothing.
        if (TextUtils.isEmpty(mQueryTextView.getText())) {
            if(mIconifiedByDefault && 
                    (mOnCloseListener == null || !mOnCloseListener.onClose())) {
                clearFocus();
                updateViewsVisibility(true);
            }
        } else {
            clearText();
        }
    }
    
    private int getPreferredWidth() {
        // 250dp converted to pixels, used as the default width when the parent does not fix one.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, 
                getResources().getDisplayMetrics());
    }
    
    private boolean hasCamera() {
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                && CameraUtils.findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK) != -1;
    }

    private boolean hasVoiceSearch() {
        // Resolving with MATCH_DEFAULT_ONLY checks that an activity can handle the speech intent
        // without it being launched.
        return mLanguage != null && (mVoiceAppSearchIntent != null && 
                getContext().getPackageManager().
                    resolveActivity(mVoiceAppSearchIntent, PackageManager.MATCH_DEFAULT_ONLY) != null);
    }

    static boolean isLandscapeMode(Context context) {
        return context.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    private boolean isSubmitAreaEnabled() {
        // The submit area only holds the voice and camera buttons, so it is shown only when the
        // view is expanded and at least one of them is available.
        return (mVoiceButtonEnabled || mCameraButtonEnabled) && !isIconified();
    }
    
    private void onSearchClicked() {
        updateViewsVisibility(false);
        mQueryTextView.requestFocus();
        setImeVisibility(true);
    }
    
    private void onTextChanged(CharSequence newText) {
        // Empty means no characters; voice and camera are offered only then, while the close
        // button is shown whenever text exists.
        final boolean hasText = !TextUtils.isEmpty(mQueryTextView.getText());
        
        logTextChanged(newText.toString(), hasText);
        
        updateVoiceButton(!hasText);
        updateCameraButton(!hasText);
        updateCloseButton();
        updateSubmitArea();
        
        // TextUtils.equals treats two nulls as equal, so the first change from a null old value
        // always notifies the listener.
        if(mOnQueryChangeListener != null && !TextUtils.equals(newText, mOldQueryText)) {
            mOnQueryChangeListener.onQueryTextChange(newText.toString());
        }
        
        mOldQueryText = newText.toString();
    }
    
    private void onVoiceClicked() {
        // Launches the in-app speech activity with the current language as the "language" extra;
        // it may be null if setLanguage was never called.
        Intent i = new Intent(getContext(), SpeechSearchActivity.class);
        i.putExtra("language", mLanguage);
        getContext().startActivity(i);
    }
    
    private void postUpdateFocusedState() {
        post(mUpdateDrawableStateRunnable);
    }
    
    private void updateCameraButton(boolean queryTextEmpty) {
        // Checks FEATURE_CAMERA and, as the constructor does before wiring the button's click, a
        // back-facing camera, so a button the constructor hid stays hidden.
        mCameraButtonEnabled = hasCamera();
        // Shown only when a camera is present, the view is expanded and the query is empty.
        boolean visible = mCameraButtonEnabled && !isIconified() && queryTextEmpty;
        mCameraButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    private void updateCloseButton() {
        final boolean hasText = !TextUtils.isEmpty(mQueryTextView.getText());
        // Should we show the close button? It is not shown if there is no text in the field
        // and the field is not iconified by default or is expanded in the action bar.
        final boolean showClose = hasText || (mIconifiedByDefault && !mExpandedInActionView);
        mCloseButton.setVisibility(showClose ? View.VISIBLE : View.GONE);
        final Drawable closeButtonImg = mCloseButton.getDrawable();
        // The drawable state set lets the close icon look enabled only when there is text to
        // clear.
        closeButtonImg.setState(hasText ? ENABLED_STATE_SET : EMPTY_STATE_SET);
    }
    
    private Runnable mUpdateDrawableStateRunnable = new Runnable() {
        public void run() {
            updateFocusedState();
        }
    };
  
    private Runnable mShowImeRunnable = new Runnable() {
        public void run() {
            InputMethodManager imm = (InputMethodManager)getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.showSoftInput(mQueryTextView, 0);
            }
        }
    };
    
    private void updateFocusedState() {
        final boolean focused = mQueryTextView.hasFocus();
        // The same state set is applied to both backgrounds, so the plate and submit area
        // highlight together.
        final int[] stateSet = focused ? FOCUSED_STATE_SET : EMPTY_STATE_SET;
        mSearchPlate.getBackground().setState(stateSet);
        mSubmitArea.getBackground().setState(stateSet);
        invalidate();
    }

    private CharSequence getDecoratedHint(CharSequence hintText) {
        // If the field is always expanded, then don't add the search icon to the hint.
        if (!mIconifiedByDefault) {
            return hintText;
        }

        // Three spaces are prepended and the span over index 1 to 2 replaces the middle one with
        // the icon, leaving a space on each side.
        SpannableStringBuilder ssb = new SpannableStringBuilder("   ");  // for the icon
        ssb.append(hintText);
        // The cast requires the view's context to be an Activity whenever it is iconified by
        // default.
        Drawable searchIcon = DrawableFactory.getSearchIcon((Activity)getContext());
        // Example: a 32px text size gives a 40px square icon.
        int textSize = (int) (mQueryTextView.getTextSize() * 1.25);
        searchIcon.setBounds(0, 0, textSize, textSize);
        ssb.setSpan(new ImageSpan(searchIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;
    }
    
    private void updateQueryHint() {
        // A null hint is treated as empty, so an iconified-by-default view still shows the icon
        // alone.
        if(mQueryHint != null) {
            mQueryTextView.setHint(getDecoratedHint(mQueryHint));
        } else {
            mQueryTextView.setHint(getDecoratedHint(""));
        }
    }
    
    private void updateSubmitArea() {
        int visibility = GONE;
        if (isSubmitAreaEnabled()) {
            visibility = VISIBLE;
        }
        mSubmitArea.setVisibility(visibility);
    }
    
    private void updateViewsVisibility(final boolean collapsed) {
        // The collapsed flag is stored before the button updates because they read isIconified.
        mIconified = collapsed;
        // Visibility of views that are visible when collapsed
        final int visCollapsed = collapsed ? View.VISIBLE : View.GONE;
        // Visibility of views that are visible when expanded
        final int visExpanded = collapsed ? View.GONE : View.VISIBLE;
        // Is the text field empty?
        final boolean isTextEmpty = TextUtils.isEmpty(mQueryTextView.getText());

        mSearchButton.setVisibility(visCollapsed);
        mSearchEditFrame.setVisibility(visExpanded);
        // The magnifier beside the field shows only when the view is not iconified by default,
        // matching the undecorated hint.
        mSearchHintIcon.setVisibility(mIconifiedByDefault ? View.GONE : View.VISIBLE);
        updateCloseButton();
        updateVoiceButton(isTextEmpty);
        updateCameraButton(isTextEmpty);
        updateSubmitArea();
    }
    
    private void updateVoiceButton(boolean queryTextEmpty) {
        int visibility = GONE;
        // Hidden whenever voice is unavailable, the view is collapsed or text has been typed.
        if (mVoiceButtonEnabled && !isIconified() && queryTextEmpty) {
            visibility = VISIBLE;
        }
        mVoiceButton.setVisibility(visibility);
    }
    
    //------------------------------- End private section ------------------------------------
}
