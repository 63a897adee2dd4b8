package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.fenlerel.msdict.viewer.MSDictApp;

import java.util.List;

/**
 * Every dictionary app of the family declares this receiver under one shared action, so a
 * tap-to-translate change made in one app reaches the others, which store it and start or stop
 * their own service.
 */
public class TTTReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.fenlerel.msdict.intent.action.TTT_SETTINGS";

    public static List<ResolveInfo> getReceivers(Context context) {
        return context.getPackageManager().queryBroadcastReceivers(new Intent(ACTION), 0);
    }

    /**
     * Reloads the stored settings and applies them to this app's service.
     */
    public static void refresh(Context context) {
        TTTSettings.init(context);
        TTTSettings.getInstance().loadFromFiles(context);
        MSDictApp.updateTapToTranslateService(context);
    }

    public static void notifyPackageChanged(Context context, String packageName) {
        send(context, new Intent(ACTION).putExtra("package", packageName));
    }

    public static void notifyPromptChanged(Context context, String promptType) {
        send(context, new Intent(ACTION).putExtra("prompt", promptType));
    }

    public static void notifyEnabledChanged(Context context, boolean enabled) {
        send(context, new Intent(ACTION).putExtra("enabled", enabled));
    }

    public static void setEnabled(Context context, boolean enabled) {
        notifyEnabledChanged(context, enabled);
        MSDictApp.updateTapToTranslateService(context);
    }

    /**
     * Each other app's receiver is named explicitly, so the broadcast also reaches it from O on.
     */
    private static void send(Context context, Intent intent) {
        for (ResolveInfo info : getReceivers(context)) {
            if (context.getPackageName().equals(info.activityInfo.packageName))
                continue;
            context.sendBroadcast(new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        TTTSettings.init(context);
        TTTSettings settings = TTTSettings.getInstance();
        if (intent.hasExtra("package"))
            settings.setTargetPackage(intent.getStringExtra("package"), true, context);
        if (intent.hasExtra("prompt"))
            settings.setPromptType(intent.getStringExtra("prompt"), true, context);
        if (intent.hasExtra("enabled"))
            settings.setEnabled(intent.getBooleanExtra("enabled", true), true, context);
        MSDictApp.updateTapToTranslateService(context);
    }
}
