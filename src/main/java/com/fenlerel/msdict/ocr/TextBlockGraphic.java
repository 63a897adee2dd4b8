/*
 * Overlay graphic for one recognized text block: it draws the block's bounding box as a white
 * outline and answers hit tests. Both map the box from camera-image to view coordinates with
 * translateX and translateY first. The paints are static, created by the first instance and shared
 * by all later ones.
 */
package com.fenlerel.msdict.ocr;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.text.TextBlock;
import com.fenlerel.msdict.ocr.ui.camera.GraphicOverlay;

public class TextBlockGraphic extends GraphicOverlay.Graphic
{
	private final TextBlock textBlock;

	/**
	 * Shared by every instance; the first instance creates them with a 4-pixel stroke width and a
	 * 54-pixel text size.
	 */
	private static Paint strokePaint;
	private static Paint textPaint;

	TextBlockGraphic(GraphicOverlay overlay, TextBlock textBlock) 
	{
		super(overlay);

		this.textBlock = textBlock;

		if (strokePaint == null) 
		{
			strokePaint = new Paint();
			strokePaint.setColor(Color.WHITE);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(4.0f);
		}

		if (textPaint == null) 
		{
			textPaint = new Paint();
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(54.0f);
		}

		updateTransform();
	}

	public TextBlock getTextBlock()
	{
		return this.textBlock;
	}

	@Override
	public void draw(Canvas canvas) 
	{
		// Without a block, nothing is drawn.
		if (textBlock == null)
			return;

		// draw bounding box
		RectF rect = new RectF(textBlock.getBoundingBox());
		rect.left = translateX(rect.left);
		rect.top = translateY(rect.top);
		rect.right = translateX(rect.right);
		rect.bottom = translateY(rect.bottom);
		canvas.drawRect(rect, strokePaint);
	}

    @Override
    public boolean containsPoint(float x, float y)
	{
        if (textBlock == null)
			return false;

        RectF rect = new RectF(textBlock.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);

        // Strict comparisons mean a point exactly on an edge misses: with left 10 and right 50, x
        // = 10 returns false.
        return (rect.left < x && rect.right > x && rect.top < y && rect.bottom > y);
    }
}
