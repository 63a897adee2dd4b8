/*
 * Reacts to two package broadcasts. When this app is replaced, it fetches and activates remote
 * config, then runs the notification and app-start hooks. When a package is removed, it makes this
 * app the tap-to-translate target if no target is stored.
 */
package com.fenlerel.msdict.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.taptotranslate.TTTProvider;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TTTSettings;

public class UpdateReceiver extends BroadcastReceiver {

    /**
     * Does nothing when a target package is already stored. Otherwise it stores packagename and
     * logs the change. It then announces the change through TTTReceiver below Android O, or
     * through TTTProvider from O on, and refreshes the tap-to-translate service.
     */
    public static void setDictionary(Context context, String packagename) {
        if (!hasTttSettings(context)) {
            TTTSettings.getInstance().setTargetPackage(packagename, true, context);
            AnalyticsLogger.logEvent(context, "TTT_Settings_Dict_Changed");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                TTTReceiver.notifyPackageChanged(context, packagename);
            else
                TTTProvider.notifyPackageChanged(context, packagename);

            MSDictApp.updateTapToTranslateService(context);
        }
    }

    public static boolean hasTttSettings(Context context) {
        // Any stored target package counts as existing settings; only null means none.
        TTTSettings.init(context);
        TTTSettings tttSettings = TTTSettings.getInstance();

        if (tttSettings.getTargetPackage() != null) {
            return true;
        }

        return false;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent != null && Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            // The bundled defaults are set before fetching, so config reads have values even if
            // the fetch never succeeds.
            remoteConfig.setDefaults(R.xml.default_config);
            remoteConfig.fetch().addOnSuccessListener(new OnSuccessListener() {
                @Override
                public void onSuccess(Object o) {
                    // Fetched values are activated before the hooks run, so the hooks read the new
                    // config rather than the defaults.
                    remoteConfig.activateFetched();
                    Notificator.onAppStart(context);
                    MSDictApp.onRemoteConfigActivated(context);
                }
            });
        }
        else if (intent != null && Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            setDictionary(context, context.getPackageName());
        }
    }
}
