/*
 * Runs a serial-key activation on a background DictionaryRegistration worker while a cancellable
 * progress dialog covers the host activity, then reports the outcome to the host. activate()
 * stores the key and builds the worker from the pending and effective serials and promo values
 * held by the SerialManager singleton. It then shows the dialog and starts the worker. The worker
 * reports back through ActivationResultHandler, which moves to the UI thread, clears the dialog
 * and worker references, and either saves the key or shows an error. The progressDialog and
 * activationThread fields are shared by the cancel listener and the result handler.
 */
package com.fenlerel.msdict.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.fenlerel.msdict.viewer.R;

public class ActivationController 
{	
	/**
	 * Implemented by the screen that owns the controller; setActivated gets true after a
	 * successful check and false when an error dialog is closed.
	 */
	public interface ActivationHost
	{
		void setActivated(boolean activated);
		
		Activity getHostActivity();
	}
	
	ActivationHost host = null;
	String key = null;
	Activity activity = null;
	DictionaryRegistration activationThread = null;
	ProgressDialog progressDialog = null;
	
	SerialManager licenseManager;
	
	public ActivationController(ActivationHost host)
	{
		this.host = host;
		// Captured once here; every dialog and runOnUiThread call below uses this activity.
		this.activity = host.getHostActivity();
		
		licenseManager = SerialManager.getInstance();
	}
	
	/**
	 * Begins an asynchronous activation operation.
	 */
	public void activate(String key)
	{
		// Kept so the success branch of the result handler saves exactly the key that was checked.
		this.key = key;
		activationThread = new DictionaryRegistration(activity, new ActivationResultHandler(),
				this.key, licenseManager.getPendingSerial(), licenseManager.getEffectiveSerial(), 
				licenseManager.getPromoDays(), licenseManager.getPromoLimit(), false);
		// The two true arguments make the dialog indeterminate and cancelable; cancelling it with
		// back stops the worker through the listener below.
		progressDialog = ProgressDialog.show(activity, 
				activity.getResources().getString(R.string.activation_title), 
				activity.getResources().getString(R.string.activation_check_message),
				true, true, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						// The result handler sets activationThread to null once a result arrives,
						// so a cancel that comes after the result does nothing here.
						if (activationThread != null)
						{
							activationThread.cancel();
							activationThread = null;
							progressDialog = null;
						}
					}
				});
		
		// Started only after progressDialog is assigned, so the result handler, which dismisses
		// that dialog, finds it set.
		activationThread.start();
	}
	
	/**
	 * Worker callbacks may arrive off the UI thread, so each one reposts its work through
	 * runOnUiThread before it touches dialogs or the host.
	 */
	class ActivationResultHandler implements ResultCallback
	{
		@Override
		public void onResult(final int result)
		{
			activity.runOnUiThread(new Runnable()
			{				
				@Override
				public void run()
				{
					progressDialog.dismiss();
					progressDialog = null;
					activationThread = null;
					
					boolean showError = false;
					String msg = "";

					String title = activity.getResources().getString(R.string.error_title);

					// Result codes: 0 is success; 2, 4 and 5 each have their own message; every
					// other code, for example 1 or 3, gets the generic no-valid-license message.
					if (result == 0)
					{
						// The key is stored and the license extended before the host is told, in
						// this order.
						licenseManager.setKey(key);
						licenseManager.extend();
						host.setActivated(true);
					}
					else if (result == 2)
					{
						msg = activity.getResources().getString(R.string.reg_no_more_license);
						showError = true;
					}
					else if (result == 4)
					{
						msg = activity.getResources().getString(R.string.reg_not_valid_device);
						showError = true;
					}
					else if (result == 5)
					{
						msg = activity.getResources().getString(R.string.reg_not_valid_product);
						showError = true;
					}
					else
					{
						msg = activity.getResources().getString(R.string.reg_no_valid_license);
						showError = true;
					}
					
					if (showError)
					{
				        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				        builder.setTitle(title);
				        builder.setMessage(msg);
				        // Both the OK button and the dismiss listener report false, and pressing
				        // OK also dismisses the dialog, so the host may receive
				        // setActivated(false) twice.
				        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
				        {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								host.setActivated(false);
							}
				        });
				        AlertDialog parent = builder.create();
				        parent.setOnDismissListener(new DialogInterface.OnDismissListener()
					    {
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								host.setActivated(false);
							}
					     });
				        parent.show();
					}
				}
			});
		}
		
		@Override
		public void onError(final Throwable e)
		{
			// A failure in the worker shows the exception message as it is; the host's
			// setActivated is not called on this path.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					progressDialog.dismiss();
					progressDialog = null;
					activationThread = null;
					
			        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			        builder.setTitle(activity.getResources().getString(R.string.error_title));
			        builder.setMessage(e.getMessage());
			        builder.setNeutralButton(android.R.string.ok, null);
			        builder.show();
				}
			});
		}
	}
}
