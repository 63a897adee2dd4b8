package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.fenlerel.msdict.viewer.MSDictApp;

/**
 * From Android O on, the chosen tap-to-translate app is passed to every app of the family through
 * this provider (authority: package name + ".ttt"). It runs in the ":ttt" process, so the service
 * there sees at once whether another app has taken over.
 */
public class TTTProvider extends ContentProvider {
    private static volatile String targetPackage;

    public static boolean isSuppressed(Context context) {
        return targetPackage != null && !targetPackage.equals(context.getPackageName());
    }

    public static void notifyPackageChanged(Context context, String packageName) {
        for (ResolveInfo info : TTTReceiver.getReceivers(context)) {
            try {
                context.getContentResolver().call(Uri.parse("content://" + info.activityInfo.packageName + ".ttt"),
                        "package", packageName, null);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("package".equals(method)) {
            targetPackage = arg;
            TTTSettings.init(getContext());
            TTTSettings.getInstance().setTargetPackage(arg, true, getContext());
            MSDictApp.updateTapToTranslateService(getContext());
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
