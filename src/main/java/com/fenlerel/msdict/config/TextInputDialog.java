/*
 * A single-line text prompt built on AlertDialog that reports outcomes to a Listener tagged with
 * the caller's request code. onCreate inflates the layout and adds OK, Cancel and an optional
 * neutral button, all routed to onClick. onStart fills the label and field and keeps OK disabled
 * while the field is empty. On OK, the text goes through the optional Validator, and the listener
 * gets onConfirmed or onCancelled.
 */
package com.fenlerel.msdict.config;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.R;

public class TextInputDialog extends AlertDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, TextWatcher {

	private Listener listener;
	protected int requestCode;
	private String text;
	protected Validator validator;
	/**
	 * A non-zero string resource here adds a neutral button; it is checked only in onCreate, so it
	 * must be set before the dialog is first shown.
	 */
	int neutralButtonLabel;
	private int messageRes;
	private int titleRes;
	private View contentView;

	protected TextView getLabelView() {
		return findViewById(R.id.text_input_label);
	}

	/**
	 * OK is enabled whenever the field holds any text; ValidatingTextInputDialog replaces this
	 * with a validator check.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		boolean valid = s.toString().length() != 0;
		getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(valid);
	}

	protected EditText getEditView() {
		return findViewById(R.id.text_input_edit);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (listener != null) {
			listener.onCancelled(requestCode);
		}
	}

	/**
	 * Every button path calls the listener, so it must be non-null. On OK the field is read and
	 * checked, and text that fails validation is reported as a cancellation.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			text = getEditView().getText().toString();
			if (validator == null || validator.validate(requestCode, text)) {
				listener.onConfirmed(requestCode, text);
				dismiss();
			} else {
				listener.onCancelled(requestCode);
			}
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			listener.onCancelled(requestCode);
		} else if (which == DialogInterface.BUTTON_NEUTRAL) {
			listener.onNeutral(requestCode);
		}
	}

	public TextInputDialog(Context context, int requestCode, Listener callback, Validator validator, int titleResource, int messageResource, String defaultText) {
		super(context);
		listener = callback;
		this.validator = validator;
		titleRes = titleResource;
		messageRes = messageResource;
		text = defaultText;
		this.requestCode = requestCode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(R.layout.text_input_dialog, null);
		// View, title and buttons are set before super.onCreate because AlertDialog builds its
		// layout from them there.
		setView(contentView);
		setTitle(titleRes);
		setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.btn_ok), this);
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.btn_cancel), this);
		if (neutralButtonLabel != 0) {
			setButton(AlertDialog.BUTTON_NEUTRAL, getContext().getString(neutralButtonLabel), this);
		}
		setOnCancelListener(this);
		super.onCreate(savedInstanceState);
	}

	/**
	 * text must be non-null, since its length is read here. The watcher is attached after the text
	 * is set, so the initial value does not trigger afterTextChanged; the empty case is handled
	 * below instead.
	 */
	@Override
	protected void onStart() {
		getLabelView().setText(messageRes);
		getEditView().setText(text);
		getEditView().addTextChangedListener(this);
		if (text.length() == 0) {
			getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		setOnCancelListener(null);
		contentView = null;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * validate decides whether text is accepted; getErrorMessage is shown by
	 * ValidatingTextInputDialog for non-empty rejected text.
	 */
	public static interface Validator {
		String getErrorMessage();

		boolean validate(int requestCode, String text);
	}

	public static interface Listener {
		void onCancelled(int requestCode);

		void onConfirmed(int requestCode, String text);

		void onNeutral(int requestCode);

	}
}
