/*
 * Makes dictionary start-up wait for the external-storage write permission in the subclasses of
 * this abstract activity. On a fresh start, onCreate notes whether the permission was already held
 * and copies bundled dictionary files when any known dictionary lacks HEADER, REC_0 or REC_1.
 * initDictionaryAndStart either queues a DictionaryLoadTask, whose completion calls
 * initAfterPermission, or calls initAfterPermission directly. Work that finds the permission
 * missing is flagged in dictInitDeferred and configDeferred; these flags survive recreation, and
 * onRequestPermissionsResult replays the work after a grant. A refusal leads to a rationale
 * dialog, a settings dialog or finish(), depending on the request count and how fast the refusal
 * came; a remote config fetch ends in onEvent whether it succeeds or fails.
 */
package com.fenlerel.msdict.viewer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.index.DictionaryChangedException;
import com.fenlerel.msdict.index.core.util.PathUtils;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.config.SerialManager;
import com.fenlerel.msdict.viewer.dialogs.CacheIndexDialogFragment;
import com.fenlerel.msdict.viewer.dictionary.DictionaryLoader;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StoragePermissionActivity extends BasePurchaseActivity implements MSDictApp.Listener
{
    /**
     * Kept so that dismissPermissionSnackbar can close it when the permission result arrives.
     */
    private Snackbar permissionSnackbar;

    /**
     * Shows the rationale in an indefinite snackbar. Tapping the snackbar dismisses it and, if the
     * permission is still missing, opens a non-cancelable dialog whose OK requests again, which
     * shows a new snackbar in turn.
     */
    private void showPermissionSnackbar()
    {
        View view = findViewById(R.id.global_view);
        permissionSnackbar = Snackbar.make(view, getString(R.string.permission_external_storage_rationale), Snackbar.LENGTH_INDEFINITE);

        View actionView = permissionSnackbar.getView();
        actionView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                permissionSnackbar.dismiss();

                if (!hasStoragePermission())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(StoragePermissionActivity.this);
                    builder.setMessage(getString(R.string.permission_external_storage_rationale));
                    builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            requestStoragePermission();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        });

        permissionSnackbar.show();
    }

    /**
     * Static, so it is shared by every instance for the life of the process. It becomes true after
     * a fetch finishes either way, and it is also saved and restored with the instance state.
     */
    private static boolean configLoaded = false;

    /**
     * Static; set when onEvent runs without the permission, so that a later grant calls onEvent
     * again.
     */
    private static boolean configDeferred = false;
    /**
     * Set when initAfterPermission runs without the permission. The grant replays it with init
     * false, so the start-up check and the config fetch are not repeated.
     */
    private boolean dictInitDeferred;

    /**
     * Set when the settings dialog opens system settings; onResume shows the dialog again if the
     * user comes back without granting.
     */
    private boolean settingsOpened;
    /**
     * Set by a grant in onRequestPermissionsResult, which keeps onResume from starting the
     * dictionary a second time.
     */
    private boolean permissionGranted;

    protected boolean initialized;

    /**
     * Counts calls to requestStoragePermission; it is reset only on a fresh onCreate.
     */
    private int requestCount;
    private boolean requestTooSoon;
    /**
     * Milliseconds of the last request, zeroed on a grant; while it is zero, isRequestTooSoon
     * returns false.
     */
    private long lastRequestTime;
    private boolean hadPermissionOnCreate;

    /**
     * Called with true once the storage permission is held, at a fresh start or when granted, and
     * starts loading the dictionary.
     */
    protected void onPermissionChecked(boolean granted)
    {
        if (granted)
        {
            initDictionaryAndStart();
        }
    }

    /**
     * Empty hook that initAfterPermission runs when init is true; subclasses can override it.
     */
    public void onStartupCheck(String query)
    {
    }

    protected boolean hasStoragePermission()
    {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When the manager is not online, loading the last opened dictionary is queued and
     * initAfterPermission(true) later runs from the task's onComplete. When it is online,
     * initAfterPermission runs now.
     */
    protected void initDictionaryAndStart()
    {
        DictionaryManager manager = DictionaryManager.getInstance(this);
        if (!manager.isOnline())
        {
            String name = MSDictApp.getLastOpenDictName(this);
            DictionaryLoadTask loadTask = new DictionaryLoadTask(name);

            manager.enqueue(loadTask);
        }
        else
        {
            initAfterPermission(true);
        }
    }

    /**
     * Without permission, only dictInitDeferred is set so the permission result can resume here;
     * init also runs the start-up check and starts the remote config fetch.
     */
    protected void initAfterPermission(boolean init)
    {
        if (hasStoragePermission())
        {
            dictInitDeferred = false;

            // Serial set-up and purchase checks happen only while the permission is held. A
            // premium user found by restorePurchase, or a subscribed user, skips the store query.
            SerialManager.initialize(this);

            if (!restorePurchase() && !MSDictApp.isSubscribedUser(this))
            {
                super.queryPurchases();
            }
        }
        else
        {
            dictInitDeferred = true;
        }

        if (init)
        {
            onStartupCheck(null);
            fetchRemoteConfigIfNeeded();
        }
    }

    /**
     * Reloads the manager and resets its prompt, then copies the three required files per asset
     * folder, then every file in those folders, the required three included.
     */
    @Override
    protected void resetDictionaries()
    {
        DictionaryManager manager = DictionaryManager.getInstance(this);
        manager.reload();
        DictionaryManager.resetPrompt(this);

        copyRequiredAssets();
        copyAllAssetFolders();    // local cache
    }

    @Override
    protected boolean shouldAutoRestore()
    {
        return MSDictApp.isSubscribedUser(this);
    }

    /**
     * Reached after the remote config fetch, from onResume after a grant made elsewhere, and on a
     * grant if it was deferred. Without the permission it only sets configDeferred.
     */
    @Override
    public void onEvent()
    {
        if (hasStoragePermission())
        {
            configDeferred = false;

            // Asset folders are copied only when no caching dialog is running, the manager is
            // online and search is not yet allowed.
            if (!CacheIndexDialogFragment.isCaching && DictionaryManager.getInstance(this).isOnline())
            {
                if (!DictionaryManager.getInstance(this).isSearchAllowed()) {
                    copyAllAssetFolders();    // local cache
                }
            }

            Notificator.onAppStart(this);
            TTTReceiver.refresh(this);
            FeaturedWordsWidget.update(this);
        }
        else
        {
            configDeferred = true;
        }
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Captured before anything else so that onResume can tell a permission granted outside
        // this activity from one that was already held.
        hadPermissionOnCreate = hasStoragePermission();

        // Flags and counters are reset only on a fresh start. After recreation,
        // onRestoreInstanceState brings back the deferred flags and configLoaded.
        if (savedInstanceState == null)
        {
            initialized = false;
            dictInitDeferred = false;
            settingsOpened = false;
            permissionGranted = false;
            requestCount = 0;

            copyAssetsIfMissing();
        }
    }

    /**
     * One missing dictionary is enough to copy the required files of every asset folder, not only
     * that dictionary's.
     */
    private void copyAssetsIfMissing()
    {
        // Copy the required files from assets if any dictionary is missing
        boolean installed = true;

        for (DictionaryInfo info : DictionaryManager.getInstance(this).getDictionaries())
        {
            if (!isDictionaryInstalled(info.source))
            {
                installed = false;
                break;
            }
        }


        if (!installed)
        {
            copyRequiredAssets();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // 1 is the request code that requestStoragePermission uses; any other code goes to the
        // base class.
        switch (requestCode)
        {
            case 1:
            {
                dismissPermissionSnackbar();

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    permissionGranted = true;
                    // Zeroed so that a refusal cannot be judged too soon until the next request
                    // stamps a new time.
                    lastRequestTime = 0;
                    // onPermissionChecked runs first. If it reaches initAfterPermission directly,
                    // that call clears dictInitDeferred and the replay below is skipped.
                    onPermissionChecked(true);

                    if (configDeferred)
                    {
                        onEvent();
                    }

                    if (dictInitDeferred)
                    {
                        initAfterPermission(false);
                    }
                }
                else
                {
                    // A refusal within 600 ms of the request shows the settings dialog. Otherwise,
                    // the first request's refusal (requestCount 1) shows the rationale, whose OK
                    // asks again, and a slow refusal of that second request (requestCount 2)
                    // finishes the activity.
                    if (isRequestTooSoon())
                    {
                        showSettingsDialog();
                    }
                    else if (requestCount < 2)
                    {
                        showRationaleDialog();
                    }
                    else
                    {
                        finish();
                    }
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Each key is checked before it is read so that an absent key leaves the current value.
        // Because configLoaded is static, restoring it changes it for every instance.
        if (savedInstanceState.containsKey("_callConfigurationLoadedAfterPermissions"))
        {
            configDeferred = savedInstanceState.getBoolean("_callConfigurationLoadedAfterPermissions");
        }

        if (savedInstanceState.containsKey("_callDictionaryInitializerAfterPermissions"))
        {
            dictInitDeferred = savedInstanceState.getBoolean("_callDictionaryInitializerAfterPermissions");
        }

        if (savedInstanceState.containsKey("configurationLoaded"))
        {
            configLoaded = savedInstanceState.getBoolean("configurationLoaded");
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Handles a permission granted outside the request dialog, for example in system settings:
        // it is held now, was not held at onCreate and did not come through
        // onRequestPermissionsResult. Setting hadPermissionOnCreate stops this block from running
        // on later resumes.
        if (hasStoragePermission() && !hadPermissionOnCreate && !permissionGranted)
        {
            initDictionaryAndStart();

            onEvent();

            hadPermissionOnCreate = true;
        }

        // The widget refresh waits until a config fetch has finished.
        if (configLoaded)
        {
            FeaturedWordsWidget.update(this);
        }

        // Coming back from system settings still without the permission clears the flag and shows
        // the settings dialog again.
        if (settingsOpened && !hasStoragePermission())
        {
            settingsOpened = false;
            showSettingsDialog();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Written under the keys that onRestoreInstanceState reads; the counters and the request
        // time are not saved.
        outState.putBoolean("_callConfigurationLoadedAfterPermissions", configDeferred);
        outState.putBoolean("_callDictionaryInitializerAfterPermissions", dictInitDeferred);
        outState.putBoolean("configurationLoaded", configLoaded);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * Only the first call requests directly. Later calls show the settings dialog if the last
     * refusal was judged too soon, and otherwise do nothing.
     */
    protected void requestPermissionIfNeeded()
    {
        if (!hasStoragePermission())
        {
            if (requestCount == 0)
            {
                // first request
                requestStoragePermission();
            }
            else
            {
                if (requestTooSoon)
                {
                    showSettingsDialog();
                }
            }
        }
    }

    private void dismissPermissionSnackbar()
    {
        if (permissionSnackbar != null && permissionSnackbar.isShown())
        {
            permissionSnackbar.dismiss();
        }
    }

    /**
     * Success activates the fetched values before marking configLoaded; failure marks it too. Both
     * paths end in onEvent, and fetchRemoteConfigIfNeeded stops fetching again unless clear-data
     * is enabled.
     */
    private void fetchRemoteConfig()
    {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.setDefaults(R.xml.default_config);
        Task<Void> task = config.fetch();

        task.addOnSuccessListener(new OnSuccessListener<Void>()
        {
            @Override
            public void onSuccess(Void aVoid)
            {
                config.activateFetched();

                configLoaded = true;

                onEvent();
            }
        });

        task.addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(Exception e)
            {
                configLoaded = true;

                onEvent();
            }
        });
    }

    /**
     * A premium user counts as already purchased: billing state is set and the base class is told
     * of the purchase. Returning true makes initAfterPermission skip the store query.
     */
    private boolean restorePurchase()
    {
        boolean restored = MSDictApp.isPremiumUser(this);

        if (restored)
        {
            BillingManager.setInventoryLoaded(true);
            BillingManager.setPremium(true);
            super.onPurchaseState("INAPP_ID_NORMAL");
        }

        return restored;
    }

    /**
     * Once onError has set failed, a later onComplete skips both initAfterPermission and the
     * drawer refresh.
     */
    private class DictionaryLoadTask extends DictionaryLoader
    {
        private boolean retryable = true;
        private boolean failed = false;

        DictionaryLoadTask(String dictionaryName)
        {
            super(dictionaryName);
        }

        @Override
        public void onComplete()
        {
            if (!failed)
            {
                initAfterPermission(true);
                refreshDrawer();    // the drawer lists the loaded dictionary's screens
            }
        }

        @Override
        public void onError(Throwable exception)
        {
            super.onError(exception);

            // False only for a DictionaryChangedException.
            retryable = !(exception instanceof DictionaryChangedException);
            failed = true;
        }

        @Override
        protected Context getContext()
        {
            return StoragePermissionActivity.this;
        }
    }

    /**
     * Also stores the result in requestTooSoon for requestPermissionIfNeeded. Example: a request
     * stamped at 10000 and a refusal at 10400 give an elapsed time of 400, which is under 600 and
     * so too soon.
     */
    private boolean isRequestTooSoon()
    {
        requestTooSoon = false;

        long elapsed = System.currentTimeMillis() - lastRequestTime;
        if (lastRequestTime != 0 && elapsed < 600)
        {
            requestTooSoon = true;
        }

        return requestTooSoon;
    }

    private void requestStoragePermission()
    {
        showPermissionSnackbar();

        requestCount++;

        ActivityCompat.requestPermissions(StoragePermissionActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        // Stamped after the request call, so isRequestTooSoon measures from the moment the system
        // prompt was requested.
        lastRequestTime = System.currentTimeMillis();
    }

    /**
     * Built once and reused; the isShowing check keeps repeated calls, such as one from a refusal
     * and one from onResume, from stacking dialogs.
     */
    private void showSettingsDialog()
    {
        if (settingsDialog == null)
        {
            settingsDialog = buildSettingsDialog();
        }

        if (!settingsDialog.isShowing())
        {
            settingsDialog.show();
        }
    }

    private AlertDialog settingsDialog;

    private AlertDialog buildSettingsDialog()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getString(R.string.permission_external_storage_rationale_dialog));
        dialogBuilder.setPositiveButton(R.string.button_settings,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Opens this app's details page in system settings. settingsOpened lets
                        // onResume check the permission when the user returns.
                        Uri appUri = Uri.fromParts("package", getPackageName(), null);
                        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appUri);
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(settingsIntent);

                        settingsOpened = true;
                    }
                });
        dialogBuilder.setNegativeButton(R.string.button_close_app,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                });
        // Not cancelable, so the dialog closes only through Settings or Close app, and Close app
        // finishes the activity.
        dialogBuilder.setCancelable(false);

        return dialogBuilder.create();
    }

    /**
     * Each OK on this dialog makes a new request, which raises requestCount and shows the snackbar
     * again.
     */
    private void showRationaleDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(StoragePermissionActivity.this);
        builder.setMessage(getString(R.string.permission_external_storage_rationale));
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                requestStoragePermission();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }


    private void fetchRemoteConfigIfNeeded()
    {
        // Fetches when no fetch has finished yet in this process, or on every call while
        // clear-data is enabled.
        if (!configLoaded || MSDictApp.isClearDataEnabled(this))
        {
            fetchRemoteConfig();
        }
    }

    /**
     * A dictionary counts as installed when its folder under the data path exists and holds
     * HEADER, REC_0 and REC_1; the folder name comes from PathUtils.toFolderName.
     */
    private boolean isDictionaryInstalled(String dictName)
    {
        boolean installed = false;
        DictionaryManager manager = DictionaryManager.getInstance(this);
        String root = manager.getDataPath();
        root += PathUtils.toFolderName(dictName);
        File dictionaryPath = new File(root);

        if (dictionaryPath.exists())
        {
            File header = new File(dictionaryPath, "HEADER");
            File rec0  = new File(dictionaryPath, "REC_0");
            File rec1 = new File(dictionaryPath, "REC_1");

            if (header.exists() && rec0.exists() && rec1.exists())
            {
                installed = true;
            }
        }

        return installed;
    }

    /**
     * Each folder under the asset cache root maps to a folder of the same name under the data
     * path, which is created if absent. Only the three files that isDictionaryInstalled checks are
     * copied, and a failed root listing copies nothing.
     */
    private void copyRequiredAssets()
    {
        String[] assets = null;
        String assetsRoot = getString(R.string.assets_cache_folder);

        try
        {
            assets = this.getAssets().list(assetsRoot);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (assets != null)
        {
            DictionaryManager manager = DictionaryManager.getInstance(this);
            String dataPath = manager.getDataPath();
            for (String assetFolder : assets)
            {
                String dictFolder = dataPath + "/" + assetFolder + "/";
                File dictionaryPath = new File(dictFolder);
                if (!dictionaryPath.exists())
                {
                    dictionaryPath.mkdirs();
                }

                String subFolder = assetsRoot + "/" + assetFolder;

                String[] files = null;
                try
                {
                    files = this.getAssets().list(subFolder);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                for (String assetFileName : files)
                {
                    if ("HEADER".equals(assetFileName) || "REC_0".equals(assetFileName) || "REC_1".equals(assetFileName))
                    {
                        copyAsset(subFolder, assetFileName, dictFolder);
                    }
                }
            }
        }
    }

    /**
     * Walks the asset folders the same way as copyRequiredAssets but copies every file in each
     * folder. FileOutputStream replaces any existing file of the same name.
     */
    private void copyAllAssetFolders()
    {
        String[] assets = null;
        String assetsRoot = getString(R.string.assets_cache_folder);


        try
        {
            assets = this.getAssets().list(assetsRoot);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (assets != null)
        {
            DictionaryManager manager = DictionaryManager.getInstance(this);
            String dataPath = manager.getDataPath();
            for (String assetFolder : assets)
            {
                String dictFolder = dataPath + "/" + assetFolder + "/";
                File dictionaryPath = new File(dictFolder);
                if (!dictionaryPath.exists())
                {
                    dictionaryPath.mkdirs();
                }

                String subFolder = assetsRoot + "/" + assetFolder;

                String[] files = null;
                try
                {
                    files = this.getAssets().list(subFolder);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                for (String assetFileName : files)
                {
                    copyAsset(subFolder, assetFileName, dictFolder);
                }
            }
        }
    }

    /**
     * Adds a trailing slash to toFolder when missing, so callers may pass either form. It streams
     * in 65535-byte chunks until read returns 0 or -1, and an IOException is printed and ends the
     * copy.
     */
    private void copyAsset(String subFolder, String name, String toFolder)
    {
        InputStream in;
        OutputStream out;
        try
        {
            in = this.getAssets().open(subFolder + "/" + name);

            if (!toFolder.endsWith("/"))
            {
                toFolder += "/";
            }

            out = new FileOutputStream(toFolder + name);

            byte[] buffer = new byte[65535];
            int read;
            while ((read = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
            }

            in.close();
            out.close();

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
