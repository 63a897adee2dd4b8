package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.fenlerel.layout.Dimensioned;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.text.SymbolTables;
import com.fenlerel.text.TextMetrics;
import com.fenlerel.text.TextStyle;

/**
 * Measures and paints an article's runs on the canvas ArticleView hands over. Style sizes and
 * margins are in density-independent units; fonts are further scaled by the text size setting.
 * Runs of phonetic symbols are set in the symbol typeface.
 */
public class TextRenderer implements TextMetrics {
	public boolean focused;

	private final Context context;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final TextStyle baseStyle = new TextStyle();
	private final float density;
	private Canvas canvas;
	private ArticleView.ImageDrawer imageDrawer;
	private float zoom = 1, fontScale = 1;
	private int fontStyle;

	public TextRenderer(Context context) {
		this.context = context;
		density = context.getResources().getDisplayMetrics().density;
		// every property is set, so each run inherits a value for it; the baseline bit is required
		baseStyle.flags = 0x33AF7;
		baseStyle.fontSize = 16;
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		baseStyle.color = a.getColor(0, Color.BLACK);
		a.recycle();
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	public Canvas getCanvas() {
		return canvas;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	public float getZoom() {
		return zoom;
	}

	public float getFontScale() {
		return fontScale;
	}

	public void setFontScale(float fontScale) {
		this.fontScale = fontScale;
	}

	public boolean needsRedraw() {
		return true;
	}

	public void setImageDrawer(ArticleView.ImageDrawer imageDrawer) {
		this.imageDrawer = imageDrawer;
	}

	/** Style units to pixels. */
	public int toPixels(int units) {
		return Math.round(units * density);
	}

	@Override
	public void setFont(int face, int size, int style, int attributes) {
		fontStyle = style & Typeface.BOLD_ITALIC;
		paint.setTypeface(Typeface.defaultFromStyle(fontStyle));
		// a style chain with no size (as LineLayout measures a raise by) has the base size
		paint.setTextSize((size > 0 ? size : baseStyle.fontSize) * density * fontScale);
	}

	@Override
	public int getAscent() {
		return (int) Math.ceil(-paint.ascent());
	}

	@Override
	public int getDescent() {
		return (int) -Math.ceil(paint.descent());
	}

	@Override
	public TextStyle getBaseStyle() {
		return baseStyle;
	}

	@Override
	public int measureText(char[] text, int offset, int length) {
		setTypeface(text, offset);
		return Math.round(paint.measureText(text, offset, length));
	}

	/** Draws a run in its style with its baseline at y. */
	public void drawText(TextStyle style, char[] text, int offset, int length, float x, float y) {
		setFont(style.fontFace, style.fontSize, style.fontStyle, style.fontAttributes);
		setTypeface(text, offset);
		int color = (int) style.color;
		// colours are often given without alpha
		paint.setColor((color >>> 24) == 0 ? color | 0xFF000000 : color);
		paint.setUnderlineText((style.decoration & 1) != 0);
		canvas.drawText(text, offset, length, x, y, paint);
		paint.setUnderlineText(false);
	}

	public void drawImage(Dimensioned image, int x, int y) {
		if (imageDrawer != null)
			imageDrawer.drawImage(canvas, paint, x, y, image);
	}

	/** Marks selected text, fainter while the view is not focused. */
	public void drawSelection(int left, int top, int right, int bottom) {
		paint.setColor(focused ? 0x6633B5E5 : 0x40808080);
		canvas.drawRect(left, top, right, bottom, paint);
	}

	private void setTypeface(char[] text, int offset) {
		boolean symbol = text.length > offset && SymbolTables.symbolChars.indexOf(text[offset]) >= 0;
		paint.setTypeface(symbol ? Typeface.create(MSDictApp.getSymbolTypeface(context), fontStyle)
				: Typeface.defaultFromStyle(fontStyle));
	}
}
