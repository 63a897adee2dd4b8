package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import com.fenlerel.msdict.ads.AdAvailability;

/**
 * Message dialogs with an OK button that calls the given listener, which may be null.
 */
public class DialogUtils {
	public static void showError(Context context, String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, listener).show();
	}

	public static void showNoConnectionDialog(Context context, DialogInterface.OnClickListener listener) {
		showError(context, context.getString(R.string.msg_no_connection), listener);
	}

	/** Tells the user that the device is offline or that its storage is not available. */
	public static void checkStorageAndNetwork(Context context, DialogInterface.OnClickListener listener) {
		if (!AdAvailability.isConnected(context))
			showNoConnectionDialog(context, listener);
		else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			showError(context, context.getString(R.string.msg_no_storage), listener);
	}
}
