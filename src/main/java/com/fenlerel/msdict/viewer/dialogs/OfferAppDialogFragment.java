/*
 * Builds a two-button alert that names a partner app and, on Install, opens a store search for
 * that name. newInstance puts the name in the arguments bundle under "offer-app" and
 * onCreateDialog reads it back, so the fragment has to be made through newInstance or getArguments
 * is null. Later only dismisses.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenlerel.msdict.viewer.R;

/**
 * Offers the partner app OfferManager chose (its offer name, e.g. "translator"); Install opens the
 * store on it. OfferManager grants the ad-free days once the app is installed.
 */
public class OfferAppDialogFragment extends DialogFragment {
    public static final String TAG = "OfferAppDialogFragment";

    public static OfferAppDialogFragment newInstance(String offerApp) {
        OfferAppDialogFragment fragment = new OfferAppDialogFragment();
        Bundle args = new Bundle();
        // Arguments outlive the system recreating the fragment, unlike a constructor field.
        args.putString("offer-app", offerApp);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String offerApp = getArguments().getString("offer-app");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.offer_app_title)
                .setMessage(getString(R.string.offer_app_message, offerApp))
                .setPositiveButton(R.string.btn_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Uri.encode escapes spaces and reserved characters, so "my app"
                            // reaches the query as "my%20app".
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + Uri.encode(offerApp))));
                        } catch (Exception e) {
                            // With no app for the market: scheme, startActivity throws; the error
                            // is only printed.
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.btn_later, null)
                .create();
    }
}
