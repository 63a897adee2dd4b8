/*
 * Extends TextInputDialog to run the Validator on every edit, enabling OK only for accepted text
 * and, when showErrors is set, showing the validator's message as the field's error.
 */
package com.fenlerel.msdict.config;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.widget.EditText;

import com.fenlerel.msdict.viewer.R;

public class ValidatingTextInputDialog extends TextInputDialog {

	protected boolean showErrors;

	public ValidatingTextInputDialog(Context context, int requestCode, Listener callback, Validator validator, int titleResource, int messageResource, String defaultText, boolean showErrors) {
		super(context, requestCode, callback, validator, titleResource, messageResource, defaultText);
		this.showErrors = showErrors;
	}

	/**
	 * With no validator all text, including empty text, is valid. Rejected empty text clears the
	 * error instead of showing it, so a fresh empty field is not flagged.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		boolean valid = validator == null || validator.validate(requestCode, text);
		String error = !valid && text.length() != 0 ? validator.getErrorMessage() : null;
		if (showErrors) {
			((EditText) findViewById(R.id.text_input_edit)).setError(error);
		}
		getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(valid);
	}

	/**
	 * Validates once at start because the parent attaches its watcher only after setting the
	 * initial text.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		afterTextChanged(getEditView().getText());
	}
}
