/*
 * Full-screen portrait camera screen that runs text recognition on the live preview, outlines the
 * detected text blocks, and gathers distinct words into a list; tapping a word opens MainActivity
 * with a search for it and closes this screen. Each resume checks the camera permission and builds
 * a CameraSource when it is granted, then starts the preview; pause stops it and destroy releases
 * it. A denial that arrives within 600 ms of the request is treated as the system refusing without
 * asking, and a dialog then offers the app's settings page. Toggles control word capture, focus
 * mode and torch, and a pinch zooms.
 */
package com.fenlerel.msdict.ocr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.fenlerel.msdict.ads.DisplayUtils;
import com.fenlerel.msdict.ocr.ui.camera.CameraSource;
import com.fenlerel.msdict.ocr.ui.camera.CameraSourcePreview;
import com.fenlerel.msdict.ocr.ui.camera.GraphicOverlay;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public final class OcrCaptureActivity extends AppCompatActivity
{
	private static final String TAG = "OcrCaptureActivity";

	/**
	 * Built lazily on first use by showPermissionDialog and reused after that.
	 */
	private AlertDialog permissionDialog;
	/**
	 * Set by wasRecentlyDenied; once true, checkCameraPermission shows the settings dialog instead
	 * of requesting again.
	 */
	private boolean shouldShowRationale;
	/**
	 * Zero means no request is outstanding; it is reset to zero when the permission is granted.
	 */
	private long lastPermissionRequestTime;

	private CompoundButton detectToggle;
	private CompoundButton focusToggle;
	private CompoundButton flashToggle;

	/**
	 * Static, so it is shared by all instances; it is set in onCreate before onResume builds the
	 * camera source that reads it.
	 */
	private static int screenWidth;

	private Button clearButton;
	private ListView wordList;
	private WordListAdapter wordAdapter;

	private CameraSource cameraSource;
    private CameraSourcePreview cameraPreview;
    private GraphicOverlay<TextBlockGraphic> graphicOverlay;

	private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

	/**
	 * Chooses one of three paths: build the camera source, show the settings dialog after a quick
	 * denial, or ask for the permission.
	 */
	private void checkCameraPermission()
	{
		int status = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

		// This path always uses continuous autofocus and no torch, unlike the permission-result
		// path, which reads the intent extras.
		if (status == PackageManager.PERMISSION_GRANTED)
			createCameraSource(true, false);
		else if (shouldShowRationale == true)
			showPermissionDialog();
		else
			requestCameraPermission();
	}

    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash)
	{
        Context context = getApplicationContext();

		TextRecognizer textRecognizer = new TextRecognizer.Builder(context).build();
		// The adapter doubles as the word listener, so recognized words flow straight into the
		// on-screen list.
		textRecognizer.setProcessor(new TextBlockProcessor(graphicOverlay, wordAdapter));

		// When the recognizer is not operational and the device storage-low broadcast is still
		// current, a toast explains the cause; registering a null receiver returns that sticky
		// intent or null.
		if (!textRecognizer.isOperational()) 
		{
			IntentFilter lowFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
			boolean hasLowStorage = registerReceiver(null, lowFilter) != null;

			if (hasLowStorage)
			{
				Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
			}
		}
 		    
		int width = screenWidth;
		// The preview is requested as a strip the full screen width wide and 100 dp tall, for
		// example 1080 pixels wide on a 1080-pixel screen.
		int height = GraphicOverlay.dpToPixels(this, 100);

		// A source built on an earlier resume is released before it is replaced.
		if (cameraSource != null)
			cameraSource.release();
		cameraSource = new CameraSource.CameraSourceBuilder(getApplicationContext(), textRecognizer)
				.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
				.setRequestedPreviewSize(width, height)
				.setRequestedFps(2.0f)
				.setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
				.setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null)
				.build();
	}

	/**
	 * Returns true when the raw touch point lies on a drawn graphic that holds a block, which
	 * consumes the tap.
	 */
	private boolean hitTestBlock(float x, float y)
	{
		TextBlockGraphic graphic = graphicOverlay.graphicAt(x, y);
		TextBlock blk = null;
		if (graphic != null) 
		{
			blk = graphic.getTextBlock();
		}
		return blk != null;
	}
	
	//--permissions dialog

	private void buildPermissionDialog()
	{
		//create the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage( getString(R.string.permission_camera_rationale_dialog) );

		builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// A package URI opens this app's own details page, where the user can grant the
				// camera permission by hand.
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
				// The settings page starts in its own task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		builder.setNegativeButton(R.string.button_close_camera, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				finish();
			}
		});

		// Not cancelable, so the user must either open settings or close the camera screen.
		builder.setCancelable(false);
		permissionDialog = builder.create();
	}

	//returns true if the camera permission request was denied shortly after it was sent
	private boolean wasRecentlyDenied()
	{
		// Reset first, so a slow denial clears a flag left by an earlier quick one.
		shouldShowRationale = false;

		//get the time passed between now and the last request time
		long diff = System.currentTimeMillis() - lastPermissionRequestTime;
		//check the denial threshold 
		if ( lastPermissionRequestTime != 0 && 
			 diff < 600 /*milliseconds*/ )
			shouldShowRationale = true;

		return shouldShowRationale;
	}

	//Handles the requesting of the camera permission.
	private void requestCameraPermission()
	{
		//request permission to use the camera
		String[] permissions = {Manifest.permission.CAMERA};
		// The request code 2 is matched in onRequestPermissionsResult to route the answer here.
		ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);

		//save the current time
		lastPermissionRequestTime = System.currentTimeMillis();
	}

	//show a dialog message with the possibility
	//to go to the settings page to manually enable the permission
	private void showPermissionDialog()
	{
		//create the dialog on demand
		if (permissionDialog == null)
			buildPermissionDialog();

		//show the dialog if not shown yet
		if ( permissionDialog.isShowing() == false )
			permissionDialog.show();
	}

    /**
     * A Play services error shows a dialog but does not stop the attempt. When no camera source
     * exists yet, for example before the permission is granted, nothing starts. If start fails,
     * the source is released and nulled so the toggle and zoom handlers skip it.
     */
    private void startCamera()
	{
		int rc = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
		if (rc != ConnectionResult.SUCCESS)
		{
			GoogleApiAvailability.getInstance().getErrorDialog(this, rc, RC_HANDLE_GMS).show();
		}
		if (cameraSource != null) 
		{
			try 
			{
				cameraPreview.start(cameraSource, graphicOverlay);
			} 
			catch (IOException e) 
			{
				Log.e(TAG, "Unable to start camera source.", e);
				cameraSource.release();
				cameraSource = null;
			}
		}
	}
	
	/**
	 * Request code for the Play services error dialog.
	 */
	private static final int RC_HANDLE_GMS = 9001;
	private static final int RC_HANDLE_CAMERA_PERM = 2;

	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);

		// Hides system bars and locks portrait before the layout is set.
		DisplayUtils.setImmersiveMode(getWindow());
		DisplayUtils.lockPortrait(this);

		setContentView(R.layout.ocr_capture);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		cameraPreview = findViewById(R.id.preview);
		// The layout must hold a GraphicOverlay of TextBlockGraphic items under this id.
		graphicOverlay = findViewById(R.id.graphicOverlay);

		detectToggle = findViewById(R.id.checkDetect);
		focusToggle = findViewById(R.id.checkFocus);
		flashToggle = findViewById(R.id.checkFlash);
		clearButton = findViewById(R.id.buttonClear);

		wordList = findViewById(R.id.listDetectedWords);
		wordAdapter = new WordListAdapter();
		wordList.setAdapter(wordAdapter);
		wordList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Rows come from ocr_word_item, whose root must be a LinearLayout holding
				// textWordItem.
				LinearLayout layout = (LinearLayout) view;
				TextView textView = layout.findViewById(R.id.textWordItem);

				String selected = textView.getText().toString();

				Intent intent = new Intent(OcrCaptureActivity.this, MainActivity.class);
				intent.setAction(Intent.ACTION_SEARCH);
				// The word travels as a standard search query; finishing afterwards means Back
				// does not return to the camera.
				intent.putExtra(SearchManager.QUERY, selected);
				startActivity(intent);
				
				finish();
			}
		});

		// Nothing happens here; onWordDetected reads this toggle's checked state for every word
		// instead.
		detectToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) 
			{
			}
		});

		clearButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				wordAdapter.clearWords();
			}
		});

		focusToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) 
			{
				// Checked selects continuous-picture focus, unchecked selects plain auto focus.
				if (cameraSource != null)
					cameraSource.setFocusMode(checked ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_AUTO);
			}
		});

		flashToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) 
			{
				if (cameraSource != null)
					cameraSource.setFlashMode(flashToggle.isChecked() ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			}
		});    
		
		// Done in onCreate so the width is known before onResume builds the camera source.
		Point p = DisplayUtils.getDisplaySize(this);
		screenWidth = p.x;
		
		// Both detectors are fed from onTouchEvent.
		gestureDetector = new GestureDetector(this, new TapListener());
		scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
	}

	@Override
	public void onBackPressed()
	{
		// In multi-pane layouts the portrait lock set in onCreate is released on the way out.
		super.onBackPressed();

		// unlock the orientation
		if (DisplayUtils.isMultiPane(this)) {
			DisplayUtils.unlockOrientation(this);
		}
	}

	/**
	 * Its word list is only changed on the UI thread: additions go through runOnUiThread and
	 * clearing comes from a click.
	 */
	private class WordListAdapter extends BaseAdapter implements TextBlockProcessor.WordListener
	{
		private List<String> words = new ArrayList<>();

		public void clearWords() 
		{
			words.clear();
			notifyDataSetChanged();
		}

		@Override
        public void onWordDetected(final String word) 
		{
			// Called from the detector's thread; while the detect toggle is off, words are dropped
			// before they reach the UI thread.
			if (detectToggle.isChecked() == false)
				return;

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					boolean hasWord = false;

                    // The duplicate check ignores case: with "word" already listed, "Word" is not
                    // added and the first spelling stays.
                    for (String temp : words)
                        if (temp.toLowerCase().equals(word.toLowerCase()))
						{
                            hasWord = true;
							break;
                        }

                    if (!hasWord)
                    {
                        words.add(word);
						notifyDataSetChanged();

						// Scrolls so the newly appended last row is visible.
						wordList.smoothScrollToPosition(words.size() - 1);
                    }
				}
			});
        }

		@Override
		public int getCount()
		{
			return words.size();
		}

		@Override
		public Object getItem(int position)
		{
			return words.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Positions serve as ids, so ids shift when the list is cleared.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;

			// Recycled row views are reused and only their text is replaced.
			if (view == null)
				view = getLayoutInflater().inflate(R.layout.ocr_word_item, parent, false);

			LinearLayout layout = (LinearLayout) view;
			TextView textView = layout.findViewById(R.id.textWordItem);

			String text = words.get(position);
			textView.setText(text);

			return view;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) 
	{
        // Both detectors are called before combining the results, so neither misses an event
        // through short-circuit evaluation.
        boolean scaleHandled = scaleDetector.onTouchEvent(e);

        boolean gestureHandled = gestureDetector.onTouchEvent(e);

        return scaleHandled || gestureHandled || super.onTouchEvent(e);
    }

    /**
     * Listens for taps.
     */
	private class TapListener extends GestureDetector.SimpleOnGestureListener 
	{
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) 
		{
            // Raw screen coordinates are passed to the hit test.
            return hitTestBlock(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }
	
	private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener 
	{
        @Override
        public boolean onScale(ScaleGestureDetector detector) 
		{
            // Returning false keeps the detector accumulating from the start of the pinch, so
            // getScaleFactor at the end covers the whole gesture.
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) 
		{
            // True asks for the rest of the gesture.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) 
		{
            // Zoom is applied once, when the pinch ends, with the accumulated factor.
            if (cameraSource != null)
                cameraSource.zoom(detector.getScaleFactor());
        }
    }

	/**
	 * Callback for the result from requesting permissions. This method
	 * is invoked for every call on {@link #requestPermissions(String[], int)}.
	 * <p>
	 * <strong>Note:</strong> It is possible that the permissions request interaction
	 * with the user is interrupted. In this case you will receive empty permissions
	 * and results arrays which should be treated as a cancellation.
	 * </p>
	 *
	 * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
	 * @param permissions  The requested permissions. Never null.
	 * @param grantResults The grant results for the corresponding permissions
	 *                     which is either {@link PackageManager#PERMISSION_GRANTED}
	 *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
	 * @see #requestPermissions(String[], int)
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		// Other request codes, such as the Play services one, go to the default handling.
		if ( requestCode != RC_HANDLE_CAMERA_PERM )
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// An empty result array, meaning an interrupted request, counts as not granted. A denial
		// then shows the settings dialog if it came quickly, otherwise the screen closes.
		if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			//reset the denial time
			lastPermissionRequestTime = 0;

			//we have permission, so create the camerasource
			boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
			// Both extras default to false when the launching intent omits them.
			boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
			createCameraSource(autoFocus, useFlash);
			return;
		}
		else if ( wasRecentlyDenied() )
			showPermissionDialog();
		else
			finish();
	}
	
	// Activity lifecycle

	@Override
	protected void onResume() 
	{
		super.onResume();
		// The permission check runs before startCamera, so a granted permission has its source
		// built before the preview starts.
		checkCameraPermission();
		startCamera();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// The preview is stopped whenever the screen leaves the foreground and is started again on
		// resume.
		if (cameraPreview != null)
			cameraPreview.stop();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Released on destroy after having been stopped in onPause.
		if (cameraPreview != null)
			cameraPreview.release();
	}
}
