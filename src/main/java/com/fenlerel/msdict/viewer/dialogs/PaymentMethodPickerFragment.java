/*
 * Shows a list of payment methods and reports the tapped one to the hosting activity. getOptions
 * gives the default codes, "google" then "card", and newInstance stores a code list in the
 * arguments. onCreateDialog maps each code to a label and, on a tap, passes the chosen code with
 * DeviceChecker's purchase type to onPaymentMethodChosen. The host must be a BasePurchaseActivity
 * or the cast throws.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenlerel.device.DeviceChecker;
import com.fenlerel.msdict.viewer.BasePurchaseActivity;
import com.fenlerel.msdict.viewer.R;

import java.util.ArrayList;

/**
 * The payment-method picker: the store's billing ("google") or a card ("card").
 */
public class PaymentMethodPickerFragment extends DialogFragment {
    public static final String TAG = PaymentMethodPickerFragment.class.getCanonicalName();

    public static ArrayList<String> getOptions() {
        ArrayList<String> options = new ArrayList<String>();
        options.add("google");
        options.add("card");
        return options;
    }

    public static PaymentMethodPickerFragment newInstance(ArrayList<String> options) {
        PaymentMethodPickerFragment fragment = new PaymentMethodPickerFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("options", options);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<String> options = getArguments().getStringArrayList("options");
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; ++i) {
            // Any code other than "card" gets the store-billing label, so an unknown code "x"
            // shows as the store option yet is still reported as "x".
            labels[i] = getString("card".equals(options.get(i)) ? R.string.payment_card : R.string.payment_google);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.payment_title)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    // which is the tapped row's position, and labels follow option order, so
                    // options.get(which) is the code behind that row.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((BasePurchaseActivity) getActivity()).onPaymentMethodChosen(options.get(which),
                                DeviceChecker.getPurchaseType(getActivity()));
                    }
                })
                .create();
    }
}
