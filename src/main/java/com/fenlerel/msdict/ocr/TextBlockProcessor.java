/*
 * Receives each frame's text-block detections, redraws the overlay with only the blocks whose
 * on-screen box passes the overlay's contains check, and splits each kept block's text into words
 * for the listener. The overlay is cleared at the start of every batch, so boxes from earlier
 * frames vanish. Words are delivered one at a time, and the listener decides about duplicates.
 */
package com.fenlerel.msdict.ocr;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.fenlerel.msdict.ocr.ui.camera.GraphicOverlay;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextBlockProcessor implements Detector.Processor<TextBlock>
{
	public interface WordListener
	{
		void onWordDetected(String word);
	}

	private GraphicOverlay<TextBlockGraphic> overlay;
	private WordListener wordListener;

	TextBlockProcessor(GraphicOverlay<TextBlockGraphic> overlay, WordListener wordListener)
	{
		this.overlay = overlay;
		this.wordListener = wordListener;
	}

	@Override
	public void receiveDetections(Detector.Detections<TextBlock> detections) 
	{
		overlay.clear();
		SparseArray<TextBlock> items = detections.getDetectedItems();
		for (int i = 0; i < items.size(); ++i) 
		{
			TextBlock item = items.valueAt(i);
			TextBlockGraphic graphic = new TextBlockGraphic(overlay, item);

			Rect rc = boundingRectOf(graphic);
			// The box is tested in view coordinates, after the translation in boundingRectOf.
			if (overlay.contains(rc) == true)
			{
				overlay.add(graphic);
				deliverWords(extractWords(item.getValue()));
			}
		}
	}
	
	@Override
	public void release() 
	{
		overlay.clear();
	}

    /**
     * Maps a block's bounding box from camera-image coordinates to view coordinates through the
     * graphic's translateX and translateY.
     */
    private Rect boundingRectOf(TextBlockGraphic graphic)
    {
		int boxL = graphic.getTextBlock().getBoundingBox().left;
		int boxT = graphic.getTextBlock().getBoundingBox().top;
		int boxR = graphic.getTextBlock().getBoundingBox().right;
		int boxB = graphic.getTextBlock().getBoundingBox().bottom;

		int l = (int)graphic.translateX(boxL);
		int t = (int)graphic.translateY(boxT);
		int r = (int)graphic.translateX(boxR);
		int b = (int)graphic.translateY(boxB);

		return new Rect(l, t, r, b);
	}

	private void deliverWords(ArrayList<String> words) 
	{
        if (words != null) 
		{
			for (String word : words)
			{
				// Called on the detector's thread, once per word.
				wordListener.onWordDetected(word);
			}
        }
    }

	private boolean containsDigit(String token)
	{
		// A single digit anywhere in the token is enough to reject it.
		Pattern pattern = Pattern.compile("\\d");
		Matcher matcher = pattern.matcher(token);
		return matcher.find();
	}

	/**
	 * Extracts words of at least two characters from a string,
	 * skipping tokens that contain digits.
	 */
	private ArrayList<String> extractWords(String indata) 
	{
		ArrayList<String> words = new ArrayList<>();

		if (indata != null)
		{
			// split on all non-word characters and underscores
			for (String term : indata.split("[\\W_]"))
			{
				if (!TextUtils.isEmpty(term) &&
						term.length() >= 2 && !containsDigit(term))
				{
					words.add(term.trim());
				}
			}
		}
		return words;
	}
}
