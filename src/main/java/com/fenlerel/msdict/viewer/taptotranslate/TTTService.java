/*
 * Watches the clipboard in the background and, when new text is copied, offers a translation
 * prompt for it. onPrimaryClipChanged filters each change by suppression, a one-second debounce
 * and the stored TTTSettings. It then reads the text into mClip and hands it to showForPromptType,
 * which shows a floating circle icon, does nothing for the notification type, or starts a
 * dictionary lookup at once. Below Android O the icon is an overlay window added through
 * WindowManager and removed later by a Handler timer; from O on, TTTCircleActivity is started with
 * the text. The clipboard callback, the click handlers, the hide timer and the foreground-check
 * task all read mClip, mHandler, mHideRunnable and the popup view fields.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.ads.DisplayUtils;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.TTTCircleActivity;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.List;

public class TTTService extends Service implements ClipboardManager.OnPrimaryClipChangedListener, View.OnClickListener,
        View.OnTouchListener {

    private View mPopupView;
    private Handler mHandler;
    private Runnable mHideRunnable;
    private Runnable mDismissRunnable;
    private WindowManager mWm;
    private FrameLayout mPopupFrame;
    private ImageView mIcon;
    private TextView mPrimText;
    private TextView mSecText;
    private TextView mBody;
    private RelativeLayout mPopupLayout;
    private ImageButton mSwitch;
    /**
     * Index, 0 or 1, into DictionaryManager's dictionary array of the dictionary shown as primary;
     * updatePopupContent sets it and the switch button flips it.
     */
    private int mSelected;
    private DictionaryInfo mDict;
    private ImageButton mSettings;
    private ImageButton mClose;
    /**
     * Latest trimmed clipboard text; the popup body, the lookup and the foreground-check task all
     * read it when they run, not when the clip arrived.
     */
    private String mClip;
    /**
     * Wall-clock milliseconds of the last accepted clipboard change, or -1 before the first one.
     */
    private long mLastClipTime;
    /**
     * Laid-out positions of the two dictionary labels, captured on the first swap animation; mSecX
     * equal to 0 means they have not been captured yet.
     */
    private float mPrimX, mPrimY, mSecX, mSecY;
    private ForegroundCheckTask mForegroundCheckTask;

    @Override
    public void onCreate() {

        // With -1 the first clipboard change skips the debounce check.
        mLastClipTime = -1;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The service is its own listener, so it must be removed again in onDestroy.
        clipboard.addPrimaryClipChangedListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then registers the clipboard listener again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(this);
        hidePopup();
        try {
            if (mHandler != null && mHideRunnable != null)
                mHandler.removeCallbacks(mHideRunnable);
        } catch (Exception ex) {
        }
        // Cancelling a pending check keeps its onPostExecute from showing a prompt after the
        // service is gone, since a cancelled AsyncTask does not call onPostExecute.
        if (mForegroundCheckTask != null && !mForegroundCheckTask.isCancelled())
            mForegroundCheckTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs when started.
        return null;
    }

    @Override
    public void onPrimaryClipChanged() {
        // Skips all handling while TTTProvider reports suppression for this application.
        if (TTTProvider.isSuppressed(getApplication()))
            return;

        // Ignore clipboard changes that follow each other within a second
        if (mLastClipTime != -1) {
            // The timestamp moves only when a change is accepted. If one change is accepted at
            // 10,000 ms, a change at 10,600 is dropped and one at 11,100 is accepted, so a steady
            // burst still gets through once per second.
            long now = System.currentTimeMillis();
            if (now - mLastClipTime < 1000)
                return;
            mLastClipTime = now;
        } else
            mLastClipTime = System.currentTimeMillis();
        // init builds the settings only once, so the files are read again on every change to pick
        // up the current enabled flag and target package.
        TTTSettings.init(this);
        TTTSettings.getInstance().loadFromFiles(this);
        boolean enabled = TTTSettings.getInstance().isEnabled();
        String targetPackage = TTTSettings.getInstance().getTargetPackage();
        // When prompts are off or another package is the target, the service stops itself rather
        // than just ignoring the clip.
        if (!enabled || !getPackageName().equals(targetPackage)) {
            stopSelf();
            return;
        }

        AnalyticsLogger.logEvent(this, "TTT_Clipboard_Changed");
        mClip = readClipboardText();
        if (TextUtils.isEmpty(mClip))
            return;

        // From N on the prompt always shows; on Lollipop to M it shows only when MSDictApp says
        // the app is not in the foreground; older versions scan running processes on a background
        // thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            showForPromptType(mClip);
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            if (!MSDictApp.isAppInForeground())
                showForPromptType(mClip);
        } else {
            // Only the newest check may finish, so an earlier one still running is cancelled
            // first.
            if (mForegroundCheckTask != null && !mForegroundCheckTask.isCancelled())
                mForegroundCheckTask.cancel(true);
            mForegroundCheckTask = new ForegroundCheckTask();
            mForegroundCheckTask.execute(this);
        }
    }

    /**
     * Returns true when any running process has foreground importance and a name starting with
     * app_package_prefix; the prompt is shown only when none does.
     */
    private class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Context... params) {
            final Context context = params[0].getApplicationContext();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if (processes != null) {
                String packagePrefix = context.getString(R.string.app_package_prefix);
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                            process.processName.startsWith(packagePrefix)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // mClip is read when the task finishes, so a clip copied while the check ran is the
            // one shown.
            if (!result && !TextUtils.isEmpty(mClip)) {
                showForPromptType(mClip);
            }
        }
    }

    /**
     * Compares the stored prompt type with three string resources; a value matching none of them
     * shows nothing.
     */
    private void showForPromptType(String text) {
        String promptTypeIcon = getString(R.string.settings_ttt_prompt_icon);
        String promptTypeNotification = getString(R.string.settings_ttt_prompt_notification);
        String promptTypeImmediate = getString(R.string.settings_ttt_prompt_immediate);

        TTTSettings.init(this);
        String promptType = TTTSettings.getInstance().getPromptType();

        if (promptType.equals(promptTypeIcon)) {
            AnalyticsLogger.logEvent(this, "TTT_Show_Popup_Icon");
            showPopupIcon(text);
        } else if (promptType.equals(promptTypeNotification)) {
            AnalyticsLogger.logEvent(this, "TTT_Show_Notification");
            showNotification(text);
        } else if (promptType.equals(promptTypeImmediate)) {
            AnalyticsLogger.logEvent(this, "TTT_Show_Immediate");
            translateClipText();
        }
    }

    /**
     * Returns the first clip item as trimmed plain text, or null when the clipboard is empty or
     * holds neither HTML nor plain text.
     */
    private String readClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (!clipboard.hasPrimaryClip())
            return null;

        ClipData cdata = clipboard.getPrimaryClip();
        ClipDescription cdesc = cdata.getDescription();
        String text = null;
        if (cdata.getItemCount() > 0 && cdesc.getMimeTypeCount() > 0) {
            // Only the first MIME type decides the HTML branch; a clip listing text/plain first
            // and HTML second is read through the plain-text branch.
            if (cdesc.getMimeType(0).equals(ClipDescription.MIMETYPE_TEXT_HTML)) {
                CharSequence sequence = Html.fromHtml(cdata.getItemAt(0).getHtmlText());
                text = sequence.toString();
                // Text that is empty after HTML conversion becomes null, which the caller's
                // isEmpty check then drops.
                text = !TextUtils.isEmpty(text) ? text.trim() : null;
            } else {
                if (cdata.getItemCount() > 0 && cdesc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    CharSequence ctext = cdata.getItemAt(0).getText();
                    if (ctext != null) {
                        text = ctext.toString();
                        if (!TextUtils.isEmpty(text)) {
                            text = text.trim();
                        }
                    }
                }
            }
        }
        return text;
    }

    private void showNotification(String text) {
        // Notification prompts show nothing.
    }

    @SuppressWarnings("deprecation")
    private void showPopupIcon(String text) {
        // Below O the popup is a TYPE_TOAST overlay window; from O on, TTTCircleActivity is
        // started with the clip under "ttt-text".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Removes a popup that is still shown and its pending timers, so two windows are never
            // stacked.
            hidePopup();
            if (mWm == null)
                mWm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            WindowManager.LayoutParams params = createLayoutParams();

            View popupView = inflatePopupView();
            addPopupView(popupView, params, text, true);

            // The popup hides itself after 5 seconds unless a tap pushes the deadline to 10
            // seconds.
            scheduleHide(5000);
        } else {
            Intent intent = new Intent(this, TTTCircleActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ttt-text", mClip);
            startActivity(intent);
        }
    }

    private View inflatePopupView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // With no root, the layout's own root parameters are not applied; the WindowManager
        // parameters from createLayoutParams are used instead.
        return inflater.inflate(R.layout.ttt_circle, null);
    }

    /**
     * Binds the popup's child views, wires the three buttons to onClick and fills the body and
     * dictionary labels. It runs only after addView succeeds, so a failed add leaves the fields
     * pointing at the previous popup.
     */
    private void setPopupView(View popupView) {
        mPopupView = popupView;
        mPopupFrame = popupView.findViewById(R.id.popupFrame);
        mPopupLayout = popupView.findViewById(R.id.popupLayout);
        mIcon = popupView.findViewById(R.id.imageCircleIcon);
        mPrimText = popupView.findViewById(R.id.textPrimary);
        mSecText = popupView.findViewById(R.id.textSecondary);
        mBody = popupView.findViewById(R.id.textBody);
        mSwitch = popupView.findViewById(R.id.buttonSwitch);
        mSettings = popupView.findViewById(R.id.buttonSettings);
        mClose = popupView.findViewById(R.id.buttonClose);
        mPopupLayout.setVisibility(View.VISIBLE);
        mBody.setText(mClip);
        mSwitch.setOnClickListener(this);
        mSettings.setOnClickListener(this);
        mClose.setOnClickListener(this);
        updatePopupContent();
    }

    /**
     * If addView throws, the view fields are not updated and, when startActivityOnFailure is set,
     * the activity form of the prompt is started instead.
     */
    private void addPopupView(View popupView, WindowManager.LayoutParams params, String clipText, boolean startActivityOnFailure) {
        try {
            mWm.addView(popupView, params);
            setPopupView(popupView);

            mPopupView.setOnClickListener(this);
        } catch (Exception ex) {
            if (startActivityOnFailure) {
                Intent intent = new Intent(this, TTTCircleActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("ttt-text", mClip);
                startActivity(intent);
            }
        }
    }

    private WindowManager.LayoutParams createLayoutParams() {
        // Full width, as tall as its content and not focusable, so key input stays with the app
        // underneath; touches outside the window are still reported.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 0;
        // On multi-pane layouts the popup is 400 dp wide instead of full width.
        if (isMultiPane()) {
            params.width = (int) DisplayUtils.dpToPx(400);
        }
        return params;
    }

    private boolean isMultiPane() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    @Override
    public void onClick(View view) {
        // The close button and a tap on the popup itself both run the lookup before the popup is
        // hidden.
        if (view == mClose || view == mPopupView) {
            AnalyticsLogger.logEvent(this, "TTT_Popup_Click");
            translateClipText();

            hidePopup();
        } else if (view == mSwitch) {
            // Toggles 0 and 1. With mSelected 0, dicts[1] is chosen and saved as LastOpenDict, and
            // updatePopupContent later reads that key to show it first. The switch is visible only
            // when updatePopupContent found a usable second dictionary.
            int selected = (mSelected == 1) ? 0 : 1;
            DictionaryInfo[] dicts = DictionaryManager.getInstance(this).getDictionaries();
            DictionaryInfo dict = dicts[selected];

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("LastOpenDict", dict.getDataFile());
            // commit writes synchronously, so the read in updatePopupContent after the animation
            // sees the new value.
            editor.commit();

            mDict = dict;
            animateSwap();
            scheduleHide(10000);
            // From N on the window is rebuilt; on older versions the existing popup stays up with
            // the new 10-second deadline.
            showPopupAgain();
        } else if (view == mSettings) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("com.fenlerel.msdict.intent.action.CLIPBOARD_SETTINGS");
            startActivity(intent);

            hidePopup();
        } else if (view == mPopupFrame || view == mPopupLayout || view == mIcon
                || view == mPrimText || view == mSecText || view == mBody) {
            // Taps inside the popup push the hide deadline back to 10 seconds.
            scheduleHide(10000);
            showPopupAgain();
        }
    }

    private void translateClipText() {
        // DictionaryManager carries out the lookup of the copied text.
        DictionaryManager.getInstance(this).lookup(this, mClip);
    }

    /**
     * One runnable is shared, and removing it before posting means only the latest delay counts.
     * For example, scheduleHide(5000) followed 2 seconds later by scheduleHide(10000) hides the
     * popup 12 seconds after the first call.
     */
    private void scheduleHide(int millis) {
        if (mHandler == null)
            mHandler = new Handler();

        if (mHideRunnable == null) {
            mHideRunnable = new Runnable() {

                @Override
                public void run() {
                    hidePopup();
                }
            };
        }
        mHandler.removeCallbacks(mHideRunnable);
        mHandler.postDelayed(mHideRunnable, millis);
    }

    private void hidePopup() {
        // isShown keeps removeView from being called for a popup that is not attached; any
        // exception from removeView is only logged.
        if (mPopupView != null && mPopupView.isShown()) {
            try {
                mWm.removeView(mPopupView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (mHandler != null) {
            if (mHideRunnable != null) {
                try {
                    mHandler.removeCallbacks(mHideRunnable);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (mDismissRunnable != null) {
                try {
                    mHandler.removeCallbacks(mDismissRunnable);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Any touch hides the popup and detaches this listener; returning false leaves the event
        // unconsumed.
        hidePopup();

        mPopupView.setOnTouchListener(null);
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the remote-config flag is true, swiping the task away arms a one-shot alarm that
        // starts the service again about one second later.
        boolean restartOnKill = FirebaseRemoteConfig.getInstance().getBoolean("ttt_service_restart_on_kill");
		if (restartOnKill) {
			Intent restartService = new Intent(getApplicationContext(), this.getClass());
			restartService.setPackage(getPackageName());
			PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			// ELAPSED_REALTIME does not wake the device, so the restart waits until the device is
			// awake after the delay.
			alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePI);
		}
        super.onTaskRemoved(rootIntent);
    }

    private void showPopupAgain() {
        // Below N this does nothing, so the window already shown keeps its content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            hidePopup();
            showPopupIcon(mClip);
        }
    }

    private void animateSwap() {
        // The views are moved back to these stored positions once the animation ends, and their
        // texts are refreshed, so the names look swapped while the views stay where they were.
        if (mSecX == 0) {
            mPrimX = mPrimText.getX();
            mPrimY = mPrimText.getY();
            mSecX = mSecText.getX();
            mSecY = mSecText.getY();
        }
        int[] loc1 = new int[]{0, 0};
        int[] loc2 = new int[]{0, 0};
        mPrimText.getLocationOnScreen(loc1);
        mSecText.getLocationOnScreen(loc2);
        int x1 = loc1[0];
        int x2 = loc2[0];
        // Each label slides to the other label's on-screen x over 500 ms with ease-in and
        // ease-out.
        ObjectAnimator primMover = ObjectAnimator.ofFloat(mPrimText, "x",
                new float[]{x2});

        ObjectAnimator secMover = ObjectAnimator.ofFloat(mSecText, "x",
                new float[]{x1});


        AnimatorSet set = new AnimatorSet();
        set.play(primMover).with(secMover);
        set.setDuration(500);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.start();

        set.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mPrimText.setX(mPrimX);
                mPrimText.setY(mPrimY);
                mSecText.setX(mSecX);
                mSecText.setY(mSecY);
                // Content is refreshed only if the popup is still on screen when the animation
                // ends.
                if (mPopupView.isShown())
                    updatePopupContent();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    /**
     * Fills the dictionary labels from DictionaryManager's list. With one dictionary, or two where
     * the second is unavailable, only the first name shows and the switch is hidden. Otherwise a
     * saved LastOpenDict that is non-empty and differs from dicts[0]'s data file puts dicts[1]
     * first and sets mSelected to 1.
     */
    private void updatePopupContent() {
        DictionaryManager dm = DictionaryManager.getInstance(this);
        DictionaryInfo[] dicts = dm.getDictionaries();
        String dictPrim = dicts[0].getName();
        boolean bDict2Available = dicts.length > 1 && dm.isAvailable(this, dicts[1]);
        if (dicts.length == 1 || (dicts.length == 2 && !bDict2Available)) {
            mPrimText.setText(dictPrim);
            mSwitch.setVisibility(View.GONE);
            mSecText.setVisibility(View.GONE);
        } else {
            mSwitch.setVisibility(View.VISIBLE);
            mSecText.setVisibility(View.VISIBLE);
            String dictSec = dicts[1].getName();

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String openDict = settings.getString("LastOpenDict", null);
            if (!TextUtils.isEmpty(openDict) && !openDict.equals(dicts[0].getDataFile())) {
                mPrimText.setText(dictSec);
                mSecText.setText(dictPrim);
                mSelected = 1;
            } else {
                mPrimText.setText(dictPrim);
                mSecText.setText(dictSec);
                mSelected = 0;
            }
            // mDict always follows mSelected, so it names the dictionary shown as primary.
            mDict = dicts[mSelected];
        }
    }

}
