/*
 * Shows information about one dictionary, either as a dialog or embedded in the main screen, and
 * handles trial registration from it. loadDictionaryState copies values and markup trees from
 * DictionaryManager into fields, and buildDocument then combines them with a title and a trial
 * message into one Node tree shown by the ArticleView, so it must run second. When the requested
 * dictionary is not the current one, a LoadDictionaryTask is queued, and its onComplete redoes
 * both steps once loading finishes. In registration-prompt mode the dialog offers Register and
 * Buy. A key accepted by RegistrationValidator goes to ActivationController, which calls back
 * setActivated to refresh the trial text node kept by buildDocument.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.fenlerel.markup.Node;
import com.fenlerel.text.TextStyle;
import com.fenlerel.msdict.ads.DisplayUtils;
import com.fenlerel.msdict.config.DictionaryRegistration;
import com.fenlerel.msdict.config.ActivationController;
import com.fenlerel.msdict.config.ValidatingTextInputDialog;
import com.fenlerel.msdict.config.SerialManager;
import com.fenlerel.msdict.config.TextInputDialog;
import com.fenlerel.msdict.engine.InflateException;
import com.fenlerel.msdict.viewer.dictionary.CacheProgressTask;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.DictionaryService;
import com.fenlerel.msdict.viewer.dictionary.RegistrationManager;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.lang.reflect.Field;
import java.util.Locale;

public class AboutDictionaryFragment extends DialogFragment implements ActivationController.ActivationHost {

    Host host;
    /**
     * Filled by loadDictionaryState and grafted into the document by buildDocument; linksNode's
     * sibling chain is also recoloured by setDisplayColor.
     */
    Node aboutNode;
    Node linksNode;
    /**
     * Default PID for buildProductUrl, read from DictionaryManager.getIntValue1.
     */
    int pageIndex;
    /**
     * Used with siteId by getTrialMessage for the registration check, and as the product value for
     * SerialManager.create.
     */
    int productId;
    int siteId;
    /**
     * Read from getExpiryDays and passed, narrowed to short, as the first value to
     * SerialManager.create.
     */
    int fontSize;
    String documentTitle;
    ArticleView articleView;
    /**
     * Non-null only while the key entry dialog is open; every RegistrationCallbacks method sets it
     * back to null.
     */
    ValidatingTextInputDialog registrationDialog = null;
    DictionaryRegistration dictionaryRegistration = null;
    /**
     * Read once in onCreate and used by showRegistrationDialog to skip the prompt when already
     * activated.
     */
    SerialManager registrationManager;
    private String dictionaryId;

    /**
     * Queued on DictionaryManager when this fragment was opened for a dictionary other than the
     * current one; on completion it refreshes whichever form the fragment is shown in.
     */
    class LoadDictionaryTask extends CacheProgressTask {

        LoadDictionaryTask(String dictionaryId) {
            super(dictionaryId);
        }

        @Override
        protected Context getContext() {
            // getActivity returns null once the fragment is detached, so the base task gets no
            // context then.
            return getActivity();
        }

        //This method is called on UI thread by framework
        @Override
        public void onComplete() {
            DictionaryManager manager = DictionaryManager.getInstance(getActivity());
            if (!getDictionaryId().equals(manager.getCurrentDictionaryCode())) {
                return;   //Dictionary has been reloaded meanwhile
            }

            // A detached fragment has no activity or view to rebuild, so the refresh is dropped.
            if (!isAdded()) {
                return;
            }
            try {
                loadDictionaryState();
            } catch (InflateException e) {
                // The failure goes to the task's own onError handler instead of being thrown from
                // the UI callback.
                this.onError(e);
            }
            if (getDialog() != null) { //Update dialog content

                // Dialog content is built only in onCreateDialog, so dismissing and showing again
                // creates a new dialog. With the ids now matching, that call builds the full
                // content instead of the loading placeholder.
                dismiss();
                show(getFragmentManager(), "AboutDictionaryFragment");
            } else {

                // Embedded mode: the view may have been inflated before articleView was assigned,
                // so it is looked up from the fragment's view.
                if (null == articleView) {

                    articleView = (ArticleView) getView().findViewById(R.id.about_dict);
                }

                try {

                    buildDocument(getActivity());
                    articleView.resetView();
                    // -1 is 0xFFFFFFFF as an ARGB int, an opaque white background.
                    articleView.setBackgroundColor(-1);

                } catch (InflateException e) {
                    e.printStackTrace();
                    return;
                }

            }

        }

    }

    /**
     * Resolves a theme attribute to a colour through a one-element TypedArray, falling back to
     * 0xFF0000 when no colour is returned.
     */
    static int getThemeColor(Context context, int attr) {
        TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(new int[]{attr});
        int defaultColor = 0xFF0000;
        int result = styledAttrs.getColor(styledAttrs.getIndex(0), defaultColor);
        // The TypedArray goes back to the framework pool here and must not be read afterwards.
        styledAttrs.recycle();
        return result;
    }

    /**
     * Values go into the argument Bundle so they survive fragment recreation; getDictionaryId and
     * isRegistrationPrompt read them back.
     */
    static AboutDictionaryFragment newInstance(String dictionaryId, boolean registrationPrompt) {
        AboutDictionaryFragment aboutDictionaryFragment = new AboutDictionaryFragment();
        Bundle args = new Bundle();
        args.putString("dictionaryId", dictionaryId);
        args.putBoolean("registrationPrompt", registrationPrompt);
        aboutDictionaryFragment.setArguments(args);
        return aboutDictionaryFragment;
    }

    /**
     * Reads the argument on every call and caches it in the field, which is returned unchanged
     * when there are no arguments.
     */
    private String getDictionaryId() {
        if (getArguments() != null) {
            dictionaryId = getArguments().getString("dictionaryId");
        }
        return dictionaryId;
    }

    /**
     * Returns false while detached, because the resource flag can only be read through an
     * activity.
     */
    private boolean isMultiPane() {
        if (getActivity() != null) {
            return getActivity().getResources().getBoolean(R.bool.multi_pane_layout);
        }
        return false;
    }

    /**
     * Inflates one of two layouts chosen by package name and configures its ArticleView. Lookup is
     * disabled, one image loader serves both loading and drawing, and links open externally.
     * container only supplies layout parameters, since the view is not attached to it.
     */
    View createAboutView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        Context wrapped = MSDictApp.wrapForDialog(getActivity());
        if (wrapped.getPackageName().contains("oxford.minibulgarian")) {
            view = inflater.inflate(R.layout.about_oxford_minibg_dict, container, false);
        } else {
            view = inflater.inflate(R.layout.about_dict, container, false);
        }
        ArticleView articleView = (ArticleView) view.findViewById(R.id.about_dict);

        articleView.setLookupEnabled(false);
        ArticleImageLoader imageLoader = new ArticleImageLoader(getActivity(), getActivity().getWindowManager().getDefaultDisplay());
        articleView.setImageLoader(imageLoader);
        articleView.setImageDrawer(imageLoader);

        // Taps on words are ignored; only links react.
        articleView.setOnLinkListener(new ArticleView.LinkListener() {
            @Override
            public void onWordSelected(String word, String dictName) {
            }

            @Override
            public void onLinkSelected(String uri) {
                // if there is no scheme add http
                if (uri != null && uri.startsWith("www.")) {
                    uri = "http://" + uri;
                }

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            }
        });
        return view;
    }

    /**
     * Walks the sibling chain starting at linksNode, without descending into children. Only
     * type-7 nodes that have a child at index 1 and a style are recoloured.
     */
    void setDisplayColor(int colorValue) {
        for (Node node = linksNode; node != null; node = node.getNext()) {
            if (node.getType() == 7) {
                Node textNode = node.getChild(1);
                if (textNode != null) {
                    TextStyle styles = node.getStyle();
                    if (styles != null) {
                        styles.color = colorValue;
                    }
                }
            }
        }
    }

    /**
     * Requires loadDictionaryState to have run first, because it uses aboutNode, linksNode and
     * documentTitle. articleView must already be set.
     */
    void buildDocument(Context context) throws InflateException {
        // Builds the document in append order: title block, about tree, blank line, trial section,
        // blank line, links tree, blank line. Node type codes and style values are passed as they
        // are.
        Node rootNode = Node.create(0);

        //Set dictionary title
        Node title = rootNode.addChild(12);
        TextStyle style = new TextStyle();
        style.alignment = 2;
        style.flags = 4;
        title.setStyle(style);
        // The title text goes on an inner child of the styled block, not on the block itself.
        title = title.addChild(13);
        title.setText(4, documentTitle);

        //Set main section style
        style = new TextStyle();
        style.fontStyle = 2;
        style.alignment = 2;
        style.marginLeft = 2;
        style.marginRight = 2;
        style.marginTop = 2;
        style.marginBottom = 2;
        style.flags = 70;
        // The style is applied to the node that append returns, so aboutNode gets the main section
        // style.
        rootNode.append(this.aboutNode).setStyle(style);
        rootNode.addChild(10);

        //Set trial or registration info section style
        style = new TextStyle();
        style.alignment = 2;
        style.flags = 4;
        Node section = rootNode.addChild(2);
        section.setStyle(style);

        //Set trial or registration info title node
        Node titleNode = section.addChild(1);
        titleNode.setText(getTrialMessage());
        // Kept so that setActivated can swap the message text without rebuilding the whole
        // document.
        trialInfoNode = titleNode;

        //Add an empty line
        rootNode.addChild(10);

        //Set search source style
        style = new TextStyle();
        style.marginLeft = 2;
        style.marginRight = 2;
        style.marginBottom = 2;
        style.marginTop = 2;
        style.flags = 2;
        // The links tree gets its own margins here, while its link colours are set later by
        // setDisplayColor.
        rootNode.append(this.linksNode).setStyle(style);

        // Add an empty line
        rootNode.addChild(10);

        //Set About document frame style
        style = new TextStyle();
        style.color = 16777215L;
        style.flags = 512;
        rootNode.setStyle(style);
        // Replaces the colour assigned just above with the theme's secondary text colour, resolved
        // from the context passed in; flags 512 stays.
        rootNode.getStyle().color = getThemeColor(context, android.R.attr.textColorSecondary);

        //Attach the DOM document to the text block
        this.articleView.setDocument(rootNode);

        // Links take the theme's link colour. This is applied to linksNode's own nodes after the
        // document is attached.
        int color = getThemeColor(context, android.R.attr.textColorLink);
        setDisplayColor(color);
    }

    //Called after a successful registration, to refresh trial period status
    @Override
    public void setActivated(boolean newRegistration) {
        // Only a new registration changes anything. The trial text is replaced in place, and the
        // Register and Buy buttons are disabled so they can't be used again. The hosting activity
        // must implement Host, because it is cast to it and notified.
        if (newRegistration) {
            trialInfoNode.setText(getTrialMessage());
            articleView.resetView();
            AlertDialog d = (AlertDialog) getDialog();
            if (d != null) {
                Button btn = d.getButton(AlertDialog.BUTTON_POSITIVE);
                if (btn != null) {
                    btn.setEnabled(false);
                }
                btn = d.getButton(AlertDialog.BUTTON_NEUTRAL);
                if (btn != null) {
                    btn.setEnabled(false);
                }
            }
            ((Host) getActivity()).onAboutClosed();

        }
    }

    //Host interface
    public interface Host {

        /**
         * Called by setActivated once a new registration has succeeded.
         */
        public void onAboutClosed();
    }

    ;

    boolean isRegistrationPrompt() {
        // Needs the argument Bundle created by newInstance; a fragment built any other way has no
        // arguments here.
        return getArguments().getBoolean("registrationPrompt");
    }

    /**
     * Set by buildDocument to the trial message node and updated by setActivated.
     */
    Node trialInfoNode = null;
    ProgressDialog progressDialog = null;

    /**
     * Gives ActivationController the activity it works with.
     */
    public Activity getHostActivity() {
        return getActivity();
    }

    protected void updateActionBar() {
        // Toolbar changes apply only when embedded in a single-pane layout. The hosting activity
        // must then be a MainActivity.
        if (!isMultiPane() && getDialog() == null) {
            ((MainActivity) getActivity()).resetToolbar();

            ((MainActivity) getActivity()).setDrawerEnabled(true);
            ((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
            ((MainActivity) getActivity()).setToolbarHeight((int) DisplayUtils.dpToPx(72.0F));

            ((MainActivity) getActivity()).setDrawerEnabled(false);

            ((MainActivity) getActivity()).setTitle(R.string.drawer_about);
            ((MainActivity) getActivity()).getLanguageBar().setVisibility(View.GONE);
            ((MainActivity) getActivity()).getSettingsContainer().setVisibility(View.VISIBLE);

        }
    }

    protected String buildProductUrl() {
        // PID and SiteID default to the stored fields, but a service listener, when present,
        // supplies them from its width and height. Example: pid 12 and siteId 3 give
        // "PID=12&Version=7&SiteID=3&Platform=Android&...". Locale.US keeps the %d digits ASCII.
        int pid = pageIndex;

        int siteId = this.siteId;
        DictionaryService.ServiceListener readerSize = DictionaryManager.getInstance(getActivity()).getListener();
        if (readerSize != null) {
            pid = readerSize.getWidth();
            siteId = readerSize.getHeight();
        }

        return String.format(Locale.US, "http://www.dictvendor.example/getproductname.asp?PID=%d&Version=%d&SiteID=%d&Platform=%s&IMEI=%s&Device=%6$s&Manufacturer=%7$s",
                pid,
                (byte) 7,
                siteId,
                "Android",
                RegistrationManager.getRegistrationId(getActivity()),
                getDeviceName(),
                getManufacturer());
    }

    /**
     * Reads Build.DEVICE through reflection; any Throwable leaves the value "Unknown".
     */
    String getDeviceName() {
        String model = "Unknown";
        try {
            Field field = Build.class.getField("DEVICE");
            model = (String) field.get(null);
        } catch (Throwable e) {
        }
        return model;
    }

    /**
     * Reads Build.MANUFACTURER through reflection the same way, with "Unknown" on any failure.
     */
    String getManufacturer() {
        String manufacturer = "Unknown";
        try {
            Field field = Build.class.getField("MANUFACTURER");
            manufacturer = (String) field.get(null);
        } catch (Throwable e) {
        }
        return manufacturer;
    }

    void openProductUrl() {
        // Wired to the Buy button in onCreateDialog.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(buildProductUrl())));
    }

    ;

    //Callbacks for registration dialog
    class RegistrationCallbacks implements TextInputDialog.Listener {

        @Override
        public void onConfirmed(int sequence, String userEntry) {
            // Hides the soft keyboard using the label's window token, which needs
            // registrationDialog to still be set. The field is cleared only afterwards, and then
            // activation starts, with its result arriving through setActivated.
            View text = registrationDialog.findViewById(R.id.text_input_label);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
            registrationDialog = null;
            new ActivationController(AboutDictionaryFragment.this).activate(userEntry);
        }

        @Override
        public void onCancelled(int sequence) {
            // Same keyboard cleanup as onConfirmed, but no activation starts.
            View text = registrationDialog.findViewById(R.id.text_input_label);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
            registrationDialog = null;
        }

        @Override
        public void onNeutral(int sequence) {
            // Only forgets the dialog; the keyboard is not hidden here.
            registrationDialog = null;
        }
    }

    //Callback for key validation
    class RegistrationValidator implements TextInputDialog.Validator {

        @Override
        public boolean validate(int sequence, String userEntry) {
            // An invalid key keeps the dialog open and shows the getErrorMessage message.
            return SerialManager.isValidKey(userEntry);
        }

        @Override
        public String getErrorMessage() {
            // Needs an attached activity to read the string resource.
            return getActivity().getString(R.string.reg_code_not_valid);
        }
    }

    /**
     * Does nothing once activated. Otherwise it opens a key-entry dialog with sequence 0 and empty
     * initial text, whose input is checked by RegistrationValidator before RegistrationCallbacks
     * sees it.
     */
    void showRegistrationDialog() {
        if (registrationManager.isActivated()) {
            return;
        }
        registrationDialog = new ValidatingTextInputDialog(getActivity(), 0, new RegistrationCallbacks(), new RegistrationValidator(), R.string.enter_key, R.string.reg_enter_key, "", true);
        registrationDialog.show();
    }

    ;

    //Helper function for concise message creation
    String getTrialMessage() {
        // Checks in priority order. A premium dictionary gives an empty string, and a registration
        // for productId and siteId gives the registered label. Otherwise the days left are used: 0
        // or fewer gives the no-trial label, and 5 gives the trial label formatted with 5.
        RegistrationManager registrationManager = RegistrationManager.getInstance(getActivity());
        String message;
        if (DictionaryManager.getInstance(getActivity()).isPremium()) {
            message = "";
        } else if (registrationManager.checkRegistered(productId, siteId)) {
            message = getString(R.string.label_about_registered_product);
        } else {
            int days = registrationManager.getDaysLeft();
            if (days <= 0) {
                message = getString(R.string.label_about_no_trial);
            } else if (days == 1) {
                message = String.format(getString(R.string.label_about_trial_period), 1);
            } else {
                message = String.format(getString(R.string.label_about_trial_period), days);
            }
        }
        return message;
    }

    /**
     * Copies the current dictionary's values into fields. It creates the SerialManager singleton
     * only if none exists yet, so only the first call's values reach it.
     */
    void loadDictionaryState() throws InflateException {
        DictionaryManager dictionaryManager = DictionaryManager.getInstance(getActivity());
        pageIndex = dictionaryManager.getIntValue1();
        productId = dictionaryManager.getIntValue2();
        siteId = dictionaryManager.getIntValue3();
        fontSize = dictionaryManager.getExpiryDays();
        aboutNode = dictionaryManager.getAboutTree();
        linksNode = dictionaryManager.getLinksTree();
        documentTitle = dictionaryManager.getDictionaryTitle();

        if (SerialManager.getInstance() == null) {
            int pid = productId;
            int site = siteId;
            DictionaryService.ServiceListener readerSize = dictionaryManager.getListener();
            if (readerSize != null) {
                // As in buildProductUrl, a service listener's width and height override product
                // and site.
                pid = readerSize.getWidth();
                site = readerSize.getHeight();
            }

            // Each value is narrowed to 16 bits, so for example 70000 would arrive as 4464.
            SerialManager.create(getActivity(), (short) fontSize, (short) pid, (short) site, (short) 7);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SerialManager.getInstance can return null before SerialManager.create has run, as the
        // check in loadDictionaryState shows.
        registrationManager = SerialManager.getInstance();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context wrapped = MSDictApp.wrapForDialog(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapped);

        DictionaryManager dictionaryManager = DictionaryManager.getInstance(getActivity());
        // If the dictionary changed, a load is queued and a placeholder "loading" dialog with a
        // Close button is returned. LoadDictionaryTask.onComplete later recreates the dialog with
        // full content.
        if (!getDictionaryId().equals(dictionaryManager.getCurrentDictionaryCode())) {
            //We have changed the current dictionary meanwhile
            dictionaryManager.enqueue(new LoadDictionaryTask(getDictionaryId()));
            builder.setTitle(R.string.label_loading);
            builder.setNeutralButton(R.string.btn_close, null);
            return builder.create();
        } else {
            try {
                // Any InflateException here or in buildDocument makes this method return null
                // instead of a dialog.
                loadDictionaryState();
            } catch (InflateException e) {
                e.printStackTrace();
                return null;
            }

        }

        View view = createAboutView((LayoutInflater) wrapped.getSystemService(Context.LAYOUT_INFLATER_SERVICE), null, savedInstanceState);

        articleView = (ArticleView) view.findViewById(R.id.about_dict);
        articleView.setLookupEnabled(false);
        String version = "";
        try {
            // The versionName of this package; a lookup failure leaves the version empty.
            version = getActivity().getPackageManager().getPackageInfo(wrapped.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView tv = (TextView) view.findViewById(R.id.version);
        // The package variant that got the alternate layout in createAboutView shows no version
        // text.
        if (!wrapped.getPackageName().contains("oxford.minibulgarian")) {
            tv.setText(getString(R.string.label_version) + " " + version);
        }

        // setup site/support links
        TextView siteView = (TextView) view.findViewById(R.id.fenlerel_site);
        TextView supportView = (TextView) view.findViewById(R.id.fenlerel_support);
        // Without site information both the site and support links are hidden.
        if (SiteInfo.site == null) {
            siteView.setVisibility(View.GONE);
            supportView.setVisibility(View.GONE);
        }


        if (wrapped.getPackageName().contains("oxford.minibulgarian")) {
            supportView.setVisibility(View.GONE);
        }

        builder.setView(view);

        try {
            // The dialog-wrapped context is passed so that theme colours come from the dialog's
            // theme.
            buildDocument(wrapped);
        } catch (InflateException e) {
            e.printStackTrace();
            return null;
        }

        // Without a registration prompt the dialog has a single Close button.
        if (!isRegistrationPrompt()) {
            builder.setNeutralButton(R.string.btn_close, null);
            AlertDialog dialog = builder.create();
            return dialog;
        }

        //Handle registration prompt
        builder.setPositiveButton(R.string.btn_register, null);
        builder.setNeutralButton(R.string.btn_buy, null);
        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }

        };
        builder.setNegativeButton(R.string.btn_close, negativeListener);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                View.OnClickListener buyListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openProductUrl();
                    }
                };
                // getButton returns null before the dialog is shown, which is why the listeners
                // are attached in OnShowListener.
                Button btn = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEUTRAL);
                if (btn != null)
                    btn.setOnClickListener(buyListener);

                View.OnClickListener regListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRegistrationDialog();
                    }
                };
                btn = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                if (btn != null)
                    btn.setOnClickListener(regListener);
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // Dialog mode leaves content to onCreateDialog. Embedded mode replaces whatever the
        // container held and builds the same content inline.
        if (getShowsDialog()) {
            view = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            // Embedded mode needs a non-null container, whose previous views are removed.
            container.removeAllViews();

            View searchView = getActivity().findViewById(R.id.search_view);
            if (searchView != null && isMultiPane())
                searchView.setVisibility(View.GONE);

            setHasOptionsMenu(false);
            ((MainActivity) getActivity()).resetToolbar();
            view = createAboutView(inflater, null, savedInstanceState);
            articleView = (ArticleView) view.findViewById(R.id.about_dict);
            articleView.setLookupEnabled(false);

            DictionaryManager dictionaryManager = DictionaryManager.getInstance(getActivity());
            // A missing id is treated as the current dictionary.
            if (getDictionaryId() == null || getDictionaryId().equals(dictionaryManager.getCurrentDictionaryCode())) {
                try {
                    loadDictionaryState();
                } catch (InflateException e) {
                    e.printStackTrace();
                }
            } else {
                //We have changed the current dictionary meanwhile
                dictionaryManager.enqueue(new LoadDictionaryTask(getDictionaryId()));
            }
            try {
                // Runs even when a load was only queued; any failure is printed, and
                // LoadDictionaryTask.onComplete rebuilds the document later.
                buildDocument(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }

            Context wrapped = MSDictApp.wrapForDialog(getActivity());
            String version = "";
            try {
                version = getActivity().getPackageManager().getPackageInfo(wrapped.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            TextView tv = (TextView) view.findViewById(R.id.version);
            if (!wrapped.getPackageName().contains("oxford.minibulgarian")) {
                tv.setText(getString(R.string.label_version) + " " + version);
            }

            // setup site/support links
            TextView siteView = (TextView) view.findViewById(R.id.fenlerel_site);
            TextView supportView = (TextView) view.findViewById(R.id.fenlerel_support);
            if (SiteInfo.site == null) {
                siteView.setVisibility(View.GONE);
                supportView.setVisibility(View.GONE);
            }
            wrapped.getPackageName();
            if (wrapped.getPackageName().contains("oxford.minibulgarian")) {
                supportView.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar is set up again on every resume, because other screens change it while this
        // one is hidden.
        updateActionBar();
    }

    @Override
    public void onStart() {
        super.onStart();

        View searchView = getActivity().findViewById(R.id.search_view);
        // Hides the search view in single-pane layouts; onCreateView hides it in multi-pane
        // embedded mode.
        if (searchView != null && !isMultiPane())
            searchView.setVisibility(View.GONE);
    }
}
