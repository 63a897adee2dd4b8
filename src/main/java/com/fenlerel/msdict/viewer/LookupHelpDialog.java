/*
 * Shows a help dialog before a lookup and lets the user continue, turn off tap-to-translate or
 * open settings. newInstance stores the lookup text, the follow-up action and a settings flag as
 * arguments. onCreateView reads these together with the remote config key lookup_help_show_disable
 * to show either the continue and disable buttons or a settings link. A layout-change listener
 * made in onCreate resizes the window on every layout pass: it uses a capped box on multi-pane
 * layouts and the whole screen otherwise, and onStart and onStop add and remove it. shouldShowHelp
 * reads the preference that markHelpShown sets.
 */
package com.fenlerel.msdict.viewer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.config.DeviceUtils;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TTTSettings;
import com.fenlerel.msdict.viewer.drawables.DrawableFactory;

public class LookupHelpDialog extends DialogFragment implements View.OnClickListener
{
    public static final String TAG = LookupHelpDialog.class.getCanonicalName();
    /**
     * Receives the dismiss event from onDismiss when it is not null.
     */
    private DialogInterface.OnDismissListener dismissListener;

    private RelativeLayout topLayout;
    private ImageView closeButton;
    private TextView titleView;
    private ImageView explanationImage;
    private LinearLayout buttonsLayout;
    private Button disableButton;
    private Button continueButton;
    private TextView settingsText;

    /**
     * Created once in onCreate so that onCreateView and onStart add, and onStop removes, the same
     * instance.
     */
    private View.OnLayoutChangeListener layoutChangeListener;

    /**
     * Stores the lookup text under word-or-href, the follow-up action under continue and the
     * settings flag under show. onClick acts only on the actions "define" and "search", and
     * onCreateView reads show.
     */
    public static LookupHelpDialog newInstance(String text, String action, boolean showSettings)
    {
        LookupHelpDialog dialog = new LookupHelpDialog();

        Bundle args = new Bundle();
        args.putString("word-or-href", text);
        args.putString("continue", action);
        args.putBoolean("show", showSettings);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Returns true until markHelpShown has written lookup-help-shown, because a missing key reads
     * as false.
     */
    public static boolean shouldShowHelp(Context context)
    {
        return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lookup-help-shown", false);
    }

    private void markHelpShown(Context context)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("lookup-help-shown", true);
        // apply() updates the in-memory preferences at once, so a shouldShowHelp call right after
        // this already returns false.
        editor.apply();
    }

    private boolean isMultiPane()
    {
        // Read again on each layout change, so the choice follows the resource value of the
        // current configuration.
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    /**
     * Caps the window at 400 dp wide and at 600 dp (tablet) or 650 dp (otherwise) tall. Each
     * dimension falls back to MATCH_PARENT when the screen is not larger than its cap.
     */
    public void resizeForPane()
    {
        try
        {
            boolean isTablet = MSDictApp.isTablet(getActivity());
            int dialogHeightDp = isTablet ? 600 : 650;

            Configuration configuration = getResources().getConfiguration();
            float density = getResources().getDisplayMetrics().density;

            int width;
            int height;

            // For example, a 600 dp wide screen at density 2.0 gives Math.round(400 * 2.0) = 800
            // px, while a 360 dp wide screen gets MATCH_PARENT.
            width = configuration.screenWidthDp > 400 ? Math.round(400 * density) : ViewGroup.LayoutParams.MATCH_PARENT;
            height = configuration.screenHeightDp > dialogHeightDp ?
                        Math.round(dialogHeightDp * density) : ViewGroup.LayoutParams.MATCH_PARENT;

            // getDialog() or its window can be null when a layout pass arrives with no dialog; the
            // catch below turns that case into a no-op.
            getDialog().getWindow().setLayout(width, height);
        }
        catch (NullPointerException ex) {}
    }

    /**
     * Both branches anchor the window at the bottom. With the keyboard shown the window matches
     * its parent; otherwise it takes the configuration's screen size converted from dp to pixels.
     */
    public void resizeFullScreen()
    {
        try
        {
            boolean keyboardShown = DeviceUtils.isKeyboardShown();

            if (keyboardShown)
            {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }
            else
            {
                Configuration configuration = getResources().getConfiguration();
                float density = getResources().getDisplayMetrics().density;

                // For instance, 411 x 731 dp at density 2.625 gives 1078.875 and 1918.875, which
                // round to 1079 x 1919 px.
                int width = Math.round(configuration.screenWidthDp * density);
                int height = Math.round(configuration.screenHeightDp * density);

                getDialog().getWindow().setLayout(width, height);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }

        }
        catch (NullPointerException ex) {};
    }

    @Override
    public void onClick(View view)
    {
        // Each branch compares the clicked view by identity with the fields bound in onCreateView.
        if (view == closeButton)
        {
            dismiss();
        }
        else if (view == settingsText)
        {
            AnalyticsLogger.logEvent(getActivity(), "TTT_Help_Settings");

            // Dismisses first. Only when the host is MainActivity are clipboard settings then
            // shown; any other host just closes the dialog.
            dismiss();

            if (getActivity() instanceof MainActivity)
            {
                ((MainActivity) getActivity()).showClipboardSettings();
            }
        }
        else if (view == continueButton)
        {
            AnalyticsLogger.logEvent(getActivity(), "TTT_Help_Continue");

            // The text is read before dismiss(). When it is null or empty, closing the dialog is
            // all that happens.
            String lookupText = getArguments() != null ? getArguments().getString("word-or-href") : null;

            dismiss();

            if (!TextUtils.isEmpty(lookupText))
            {
                // search is the default only when there are no arguments. If the arguments lack a
                // continue key, getString returns null, which matches neither branch.
                String action = "search";
                if (getArguments() != null)
                {
                    action = getArguments().getString("continue");
                }
                if ("define".equals(action))
                    ((MainActivity) getActivity()).onFragmentAction(null, lookupText);
                else if ("search".equals(action))
                    ((MainActivity) getActivity()).onSearchFor(lookupText, true);
            }
        }
        else if (view == disableButton)
        {
            AnalyticsLogger.logEvent(getActivity(), "TTT_Help_Disable");

            // Turns tap-to-translate off in three places, the stored setting, the receiver and the
            // running service, and only then dismisses.
            TTTSettings.init(getActivity());
            TTTSettings.getInstance().setEnabled(false, true, getActivity());
            TTTReceiver.setEnabled(getActivity(), false);

            MSDictApp.stopTapToTranslateService(getActivity());

            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Picks pane or full-screen sizing on each layout pass, so a rotation or keyboard change
        // resizes the window again.
        layoutChangeListener = new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom)
            {
                if (isMultiPane())
                {
                    resizeForPane();
                }
                else
                {
                    resizeFullScreen();
                }
            }
        };

        // Logged each time onCreate runs.
        AnalyticsLogger.logEvent(getActivity(), "TTT_Help_Shown");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The dialog gets an empty placeholder content view with a transparent background. The
        // view from onCreateView is what appears, and the size set here is replaced on the first
        // layout pass.
        RelativeLayout contentView = new RelativeLayout(getActivity());
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.lookup_fragment, container, false);

        topLayout = (RelativeLayout) view.findViewById(R.id.relativeTop);
        closeButton = (ImageView) view.findViewById(R.id.imageClose);
        titleView = (TextView) view.findViewById(R.id.title);
        explanationImage = (ImageView) view.findViewById(R.id.imageExplanation);
        buttonsLayout = (LinearLayout) view.findViewById(R.id.linearButtons);
        disableButton = (Button) view.findViewById(R.id.buttonDisable);
        continueButton = (Button) view.findViewById(R.id.buttonContinue);
        settingsText = (TextView) view.findViewById(R.id.textSettings);

        // Attached here so the first layout pass sizes the window. onStart adds the same listener
        // again without duplicating it.
        view.addOnLayoutChangeListener(layoutChangeListener);

        if (closeButton != null)
        {
            closeButton.setOnClickListener(this);
        }

        if (disableButton != null)
        {
            disableButton.setOnClickListener(this);
        }

        if (continueButton != null)
        {
            continueButton.setOnClickListener(this);
        }
        continueButton.setBackground(DrawableFactory.getBuyButton(getActivity()));

        if (settingsText != null)
        {
            settingsText.setOnClickListener(this);
        }

        // Mode always, or mode once while show is false, shows the buttons, hides the settings
        // link and marks the help as shown. Any other mode value shows only the settings link and
        // leaves the flag unset; for example, once with show true takes the else branch.
        String mode = FirebaseRemoteConfig.getInstance().getString("lookup_help_show_disable");
        boolean showSettings = getArguments().getBoolean("show");
        if (mode.equals("always") || (mode.equals("once") && !showSettings))
        {
            if (settingsText != null)
            {
                settingsText.setVisibility(View.GONE);
            }
            if (buttonsLayout != null)
            {
                buttonsLayout.setVisibility(View.VISIBLE);
            }

            markHelpShown(getActivity());
        }
        else
        {
            if (buttonsLayout != null)
            {
                buttonsLayout.setVisibility(View.GONE);
            }
            if (settingsText != null)
            {
                settingsText.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Runs the base dismissal first, then forwards the event to dismissListener when one is
        // set.
        super.onDismiss(dialog);

        if (dismissListener != null)
        {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Adds back the listener that onStop removed; a view keeps each listener only once.
        if (getView() != null && layoutChangeListener != null)
        {
            getView().addOnLayoutChangeListener(layoutChangeListener);
        }
    }

    @Override
    public void onStop()
    {
        // Removing the listener while stopped keeps resize calls from running against a hidden
        // dialog; onStart restores it.
        super.onStop();

        if (getView() != null && layoutChangeListener != null)
        {
            getView().removeOnLayoutChangeListener(layoutChangeListener);
        }
    }
}
