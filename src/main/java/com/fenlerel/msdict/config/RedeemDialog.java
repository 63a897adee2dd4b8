/*
 * A dialog fragment that asks for a numeric serial key, enables OK only while the validator
 * accepts the text, and on submit starts an ActivationController on the host MainActivity.
 * onCreateDialog builds and shows the AlertDialog. onCreateView then takes the label and input
 * views from that dialog. onStart adds the text watcher, the input type, the hint and a
 * 13-character limit, and onResume shows the keyboard. Button and cancel events pass through
 * onClick and onCancel to the KeyInputListener, which hides the keyboard, starts activation or
 * dismisses. dismiss also forwards to an optional dismiss listener.
 */
package com.fenlerel.msdict.config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.ArticlePopupManager;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MainActivity;

/**
 * Dialog for editing a text field. It has a submit and a cancel button.
 * If the text is setup to be validated, if needed a error message will
 * be shown and the submit button will be enabled when the input is valid.
 * 
 * It's main use is for letting the user enter serial numbers.
 *
 */
public class RedeemDialog
extends DialogFragment 
implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, TextWatcher
{
	public interface KeyValidator 
	{
		/*
		 * Returns whether the input string is valid/acceptable.
		 */
		boolean isValid(int requestId, String key);
		String getErrorMessage();
	}
	
	/**
	 * Default rule: accept exactly what SerialManager.isValidKey accepts, and use one error
	 * message for every rejection.
	 */
	class DefaultValidator implements KeyValidator
	{
		@Override
		public boolean isValid(int requestId, String key)
		{
			return SerialManager.isValidKey(key);
		}

		@Override
		public String getErrorMessage()
		{
			return getString(R.string.reg_code_not_valid);	
		}
	}
	
	public interface KeyInputListener
	{
		void onKeySubmitted(int requestId, String key);
		void onKeyCancelled(int requestId);
		void onKeyNeutral(int requestId);
	}
	
	protected int requestId = 0;
	/**
	 * Private and assigned only here, so every button and cancel event goes to DialogCallback.
	 */
	private KeyInputListener callback = new DialogCallback();
	private DialogInterface.OnDismissListener dismissListener;
	
	/**
	 * Set only when a key is submitted while hosted by MainActivity; it records that activation
	 * was started, not that it succeeded.
	 */
	private boolean activated = false;
	
	class DialogCallback implements KeyInputListener
	{

		@Override
		public void onKeyCancelled(int requestId)
		{			
			hideKeyboard();
			// closeOnExit comes from the fragment arguments; when it is false, a cancel only hides
			// the keyboard here.
			if (closeOnExit)
			{
				ArticlePopupManager.unusedFlag = false;
				dismiss();
			}
		}

		@Override
		public void onKeySubmitted(int requestId, String key) 
		{
			hideKeyboard();
			
			if (getActivity() instanceof MainActivity)
			{
				activated = true;
				// The constructor takes an ActivationHost, so this cast needs MainActivity to
				// implement that interface.
				new ActivationController((MainActivity)getActivity()).activate(key);
			}
			
			dismiss();
		}
		
		@Override
		public void onKeyNeutral(int requestId)
		{
			dismiss();
		}
		
	}
	
	protected KeyValidator validator = new DefaultValidator();
	protected boolean showErrors = false;
	
	private TextView labelView;
	private EditText inputField;
	private boolean closeOnExit;

	private void hideKeyboard()
	{
		if (inputField != null)
		{
			((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(labelView.getWindowToken(), 0);
		}
	}
	
	private void showKeyboard()
	{
        InputMethodManager inputMgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.showSoftInput(inputField, 0);
        inputField.requestFocus();
        inputField.performClick();
        inputField.invalidate();
	}
	
	public void setDismissListener(DialogInterface.OnDismissListener listener)
	{
		dismissListener = listener;
	}
	
	public boolean isActivated()
	{
		return activated;
	}
	
	/**
	 * Runs after each edit and once from onStart. OK is enabled exactly when the validator accepts
	 * the text, or always if the validator is null. An error is set only for non-empty invalid
	 * text, so an empty field disables OK silently.
	 */
	@Override
	public void afterTextChanged(Editable s)
	{
		String error = null;
		boolean enable = true;
		
		String key = s.toString();
		if (validator != null)
		{
			enable = validator.isValid(requestId, key);
		}
		if (!enable && key.length() != 0)
		{
			error = validator.getErrorMessage();	
		}
		
		// showErrors starts false, so the field's error text appears only where a subclass turns
		// it on.
		if (showErrors)
		{
			TextView t = ((TextView)getDialog().findViewById(R.id.text_input_edit));
			t.setError(error);
		}
		
		((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{	
	}

	@Override
	public void dismiss()
	{
		// The extra listener runs on every call to dismiss, including the calls made by
		// DialogCallback.
		super.dismiss();
		if (dismissListener != null)
		{
			dismissListener.onDismiss(getDialog());
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (callback != null)
		{
			callback.onKeyCancelled(requestId);
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The text is checked again on submit; text that fails the check is treated as a cancel.
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
            String key = inputField.getText().toString();
            
			if (validator.isValid(requestId, key))
			{
				callback.onKeySubmitted(requestId, key);
				dismiss();
			}
			else
			{
				callback.onKeyCancelled(requestId);
			}
		}
		else if (which == DialogInterface.BUTTON_NEGATIVE)
		{
			callback.onKeyCancelled(requestId);
		}
		else if (which == DialogInterface.BUTTON_NEUTRAL)
		{
			callback.onKeyNeutral(requestId);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
        	// Without this argument, closeOnExit stays false.
        	if (getArguments().containsKey("closeOnExit"))
        	{
        		closeOnExit = getArguments().getBoolean("closeOnExit");
        	}
        }
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		View titleView = LayoutInflater.from(getContext()).inflate(R.layout.text_input_dialog, null);			
    	builder.setView(titleView);
    	builder.setTitle(R.string.enter_key);
    	builder.setPositiveButton(getContext().getString(R.string.btn_ok), this);
    	builder.setNegativeButton(getContext().getString(R.string.btn_cancel), this);
    	builder.setOnCancelListener(this);
    	
    	// Returned already shown, so the dialog's content views exist when onCreateView looks them
    	// up.
    	return builder.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The views come from the dialog, not from the inflater; onStart, the keyboard helpers and
		// onClick rely on these fields.
		labelView = (TextView)getDialog().findViewById(R.id.text_input_label);
		inputField = (EditText)getDialog().findViewById(R.id.text_input_edit);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		showKeyboard();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		labelView.setText(R.string.reg_enter_key);
		inputField.addTextChangedListener(this);
		
		if (inputField.getText().length() == 0)
		{
			((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}
		
		// Called once by hand so the OK button and error state match any text already in the
		// field, for example text restored after recreation.
		this.afterTextChanged(inputField.getText());
		inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
		inputField.setHint(R.string.reg_enter_key_hint);

		// The existing filters are kept and a 13-character limit is appended; one existing filter
		// gives an array of two, with the LengthFilter last.
		InputFilter[] oldFilters = inputField.getFilters();
		int filterLength = oldFilters != null ? oldFilters.length + 1 : 1;
		InputFilter[] filters = new InputFilter[filterLength];
		if (oldFilters != null)
		{
			System.arraycopy(oldFilters, 0, filters, 0, filterLength - 1);
		}
		filters[filterLength - 1] = new InputFilter.LengthFilter(13);
		inputField.setFilters(filters);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The keyboard is hidden whenever the fragment stops, so it does not stay open after the
		// dialog closes.
		hideKeyboard();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}
