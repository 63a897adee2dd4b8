/*
 * A toggle button whose label also serves as its tooltip and content description; its on and off
 * texts are ignored. When it measures wider than its minimum width, the label is split once at a
 * whitespace near the middle. A foreground drawable is drawn over the whole view or, when the
 * button has text, as four edge strips plus a highlight over whichever of two rows is selected,
 * with a separator line between them. The up and down keys switch the selected row while the
 * button is focused. The row and strip geometry comes from onLayout, and onDraw uses it.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenlerel.msdict.viewer.R;

import java.lang.reflect.Array;
import java.util.Locale;

public class ToggleButtonWithTooltip extends ToggleButton
{
    /**
     * Fields without initializers keep values set during the super constructor; those with
     * initializers are reset once it returns.
     */
    protected Context  context;
    protected Drawable foreground;
    /**
     * Resource id read from the mstrt_tooltipId attribute, or -1 when it is absent.
     */
    protected int      tooltipId       = -1;
    /**
     * Set in initialize, after the super constructor; onMeasure splits text only once it is true.
     */
    protected boolean  configured      = false;

    protected CharSequence     tooltipText;

    /**
     * Marks that the split was tried for the current text. setText clears it for new text, but not
     * for text that comes from the split itself.
     */
    private boolean      splitDone           = false;
    private int          minimumWidth;
    private float        density;
    /**
     * Set just before onMeasure passes the split text to setText, so that call keeps the unsplit
     * tooltip and the split state.
     */
    private boolean      textSplit           = false;
    boolean              initialized         = false;

    /**
     * True when the highlight covers the top row, false when it covers the bottom row.
     */
    private boolean      firstRowSelected = true;
    private Rect         firstRowRect;
    private Rect         secondRowRect;

    private ColorStateList textColors;
    /**
     * Alpha applied to the recorded text colors; 0xff keeps them fully opaque.
     */
    private int textAlpha = 0xff;

    private Paint separatorPaint;
    private int selectionPadding;
    /**
     * Right end of the separator line, that is the view width minus selectionPadding.
     */
    private int selectionRight;

    /**
     * Height where the two rows meet: 54% of the view height.
     */
    private int rowSplitY;
    // No initializer: it would run after the super constructor's setText and reset the flag.
    private boolean hasText;

    private Rect[] itemRects;
    private Rect drawingRect = new Rect();
    private Rect scratchRect = new Rect();

    public ToggleButtonWithTooltip(Context context)
    {
        super(context);
        initialize(context, null);
    }

    public ToggleButtonWithTooltip(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context, attrs);
    }

    public ToggleButtonWithTooltip(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * Does nothing before initialize has run or while no colors have been recorded. It calls super
     * so it does not re-enter the overridden setTextColor.
     */
    private void applyTextAlpha()
    {
        if (textColors != null && initialized)
            super.setTextColor(textColors.withAlpha(textAlpha));
    }

    private void initialize(Context context, AttributeSet attrs)
    {
        this.context = context;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // The MSTwoRowsToolbar attributes give the tooltip id and the foreground drawable; the
        // array is recycled before the drawable is passed on.
        TypedArray  ta = context.obtainStyledAttributes(attrs, R.styleable.MSTwoRowsToolbar);
        tooltipId = ta.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_tooltipId, -1);
        configured = true;

        Drawable foreground = ta.getDrawable(R.styleable.MSTwoRowsToolbar_mstrt_foreground);
        ta.recycle();
        if (foreground != null)
            setForeground(foreground);

        ta = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.minWidth });
        // android:minWidth in pixels, or 0 when not set; a value of 0 turns off the text split in
        // onMeasure.
        minimumWidth = ta.getDimensionPixelSize(0, 0);
        ta.recycle();

        ta = context.obtainStyledAttributes(attrs, R.styleable.AppCompatTextView);
        boolean textAllCaps = ta.getBoolean(R.styleable.AppCompatTextView_textAllCaps, false);
        ta.recycle();
        // Upper-casing is done by a transformation, so the stored text and the tooltip keep their
        // original case.
        if (textAllCaps)
            this.setTransformationMethod(new AllCapsTransformation(getContext()));

        density = metrics.density;

        initialized = true;

        firstRowRect = new Rect();
        secondRowRect = new Rect();

        separatorPaint = new Paint();
        separatorPaint.setDither(true);
        separatorPaint.setStrokeWidth(1);
        separatorPaint.setColor(getResources().getColor(R.color.mstrt_item_separator_color));

        // Four 1-pixel-wide edge strips (top, bottom, right, left), sized in onLayout.
        itemRects = new Rect[4];
        for (int i = 0; i < itemRects.length; i++)
            itemRects[i] = new Rect();

        selectionPadding = getResources().getDimensionPixelSize(R.dimen.mstrt_item_selection_padding_left_right);
    }

    @Override
    protected void drawableStateChanged() {
        if (foreground != null)
            foreground.setState(getDrawableState());
        super.drawableStateChanged();

        invalidate();
    }

    @Override
    public int getMinWidth()
    {
        return minimumWidth;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        getDrawingRect(drawingRect);

        if (foreground != null)
        {
            // With text, the foreground is drawn five times, once for each edge strip and once for
            // the selected row.
            if (hasText)
            {
                canvas.drawLine(drawingRect.left + selectionPadding, drawingRect.top + rowSplitY,
                        drawingRect.left + selectionRight, drawingRect.top + rowSplitY, separatorPaint);

                scratchRect.set(itemRects[0]);
                // The rects are in view coordinates, so they are moved by the scroll that the
                // drawing rect's left and top hold.
                scratchRect.offset(drawingRect.left, drawingRect.top);
                foreground.setBounds(scratchRect);
                foreground.draw(canvas);

                scratchRect.set(itemRects[1]);
                scratchRect.offset(drawingRect.left, drawingRect.top);
                foreground.setBounds(scratchRect);
                foreground.draw(canvas);

                scratchRect.set(itemRects[2]);
                scratchRect.offset(drawingRect.left, drawingRect.top);
                foreground.setBounds(scratchRect);
                foreground.draw(canvas);

                scratchRect.set(itemRects[3]);
                scratchRect.offset(drawingRect.left, drawingRect.top);
                foreground.setBounds(scratchRect);
                foreground.draw(canvas);

                // Only the selected row gets the highlight.
                scratchRect.set(firstRowSelected ? firstRowRect : secondRowRect);
                scratchRect.offset(drawingRect.left, drawingRect.top);
                foreground.setBounds(scratchRect);
                foreground.draw(canvas);

            } else
            {
                // Without text, one foreground covers the whole drawing rect, scroll included.
                foreground.setBounds(drawingRect);
                foreground.draw(canvas);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Up and down are taken only while they change the row. Pressing up on the top row, or
        // down on the bottom row, falls through to super, so focus can leave the button.
        if (isFocused() && hasText) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (!firstRowSelected) {
                        firstRowSelected = true;
                        invalidate();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (firstRowSelected) {
                        firstRowSelected = false;
                        invalidate();
                        return true;
                    }
                    break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        final float w = r - l;
        final float h = b - t;
        // Example: w = 200, h = 100 and selectionPadding = 8 give a separator from x 8 to x 192 at
        // y 54. The top row is then 0..54 and the bottom row 54..100.
        selectionRight = (int)(w - selectionPadding);
        rowSplitY = (int)(0.54f * h);

        firstRowRect.set( 0, 0, (int)w, rowSplitY);
        secondRowRect.set(0, rowSplitY, (int)w, (int)h);

        itemRects[0].set(0, 0, getWidth(), 1);
        itemRects[1].set(0, (int)h - 1, (int)w, (int)h);
        // The right strip starts one pixel inside the right padding and the left strip ends one
        // pixel before the left padding.
        itemRects[2].set((int)w - getPaddingRight() + 1, 0, (int)w, (int)h);
        itemRects[3].set(0, 0, getPaddingLeft() - 1, (int)h);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getMinWidth() <= 0)
           return;

        // Runs at most once per text. splitDone is set before the null and empty checks, so those
        // cases are not retried on later passes.
        if (getMeasuredWidth() > getMinWidth() && !splitDone && configured)
        {
            splitDone = true;

            CharSequence originalText = getText();
            if (originalText == null)
                return;

            int textLength = originalText.length();
            if (textLength == 0)
                return;

            int midPoint = textLength / 2;

            // search outwards from the middle for a whitespace to break the text into two lines
            int idx1 = midPoint;
            // For even lengths idx2 starts one left of idx1, and for odd lengths both start at the
            // middle. On each round idx1 is tested first, so a break on the right of the middle
            // wins. Example: "Open new window" (15 chars) starts both at 7 and breaks at the space
            // at 8, giving "Open new" and "window".
            int idx2 = (textLength - 1) / 2;

            TooltipTextBuilder splitText = new TooltipTextBuilder();
            // Breaks within the last three characters or at index 0 are never tried; if no
            // whitespace is found, the text stays on one line.
            while (idx2 > 0 && idx1 < textLength - 3)
            {
                if (Character.isWhitespace(originalText.charAt(idx1)))
                {
                    splitText.append(originalText.subSequence(0, idx1));
                    splitText.append(System.getProperty("line.separator"));
                    idx1++;
                    splitText.append(originalText.subSequence(idx1, textLength));
                    // While the builder is filled, TextWatcher lookups return nothing; lookups
                    // work again before the text is handed to setText.
                    splitText.setSuppressWatchers(false);

                    textSplit = true;
                    // The super call still runs the overridden setText(CharSequence, BufferType),
                    // and the textSplit flag tells that method this text is the split.
                    super.setText(splitText);

                    break;
                } else
                if (Character.isWhitespace(originalText.charAt(idx2)))
                {
                    splitText.append(originalText.subSequence(0, idx2));
                    splitText.append(System.getProperty("line.separator"));
                    splitText.append(originalText.subSequence(idx2 + 1, textLength));
                    splitText.setSuppressWatchers(false);

                    textSplit = true;
                    super.setText(splitText);

                    break;
                }
                idx1++;
                idx2--;
            }
            // Measures again so the size reflects the text now on two lines.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        // Reads back the Bundle written by onSaveInstanceState. The key strings must match the
        // ones used there, and any failure while reading is ignored.
        if (state instanceof Bundle)
            try {
                Bundle bundle = (Bundle)state;
                super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
                tooltipText = bundle.getCharSequence("toottipText");
            }
            catch (Exception ignored)
            {
            }
        else
            super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        Bundle bundle = null;

        try
        {
            bundle = new Bundle();
            bundle.putParcelable("instanceState", super.onSaveInstanceState());
            bundle.putCharSequence("toottipText", tooltipText);
        }
        catch (Exception ignored)
        {
            bundle = null;
        }

        return bundle;
    }

    @Override
    public void setBackground(Drawable background)
    {
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            super.setBackgroundDrawable(background);
        else
            super.setBackground(background);
    }

    public void setFirstRowSelected(boolean firstRowSelected)
    {
        // No invalidate here, so the change shows on the next redraw.
        this.firstRowSelected = firstRowSelected;
    }

    @Override
    public void setForeground(Drawable foreground)
    {
        // Kept in this class's own field and drawn by onDraw. postInvalidate can also be called
        // off the UI thread.
        this.foreground = foreground;
        postInvalidate();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type)
    {
        {
            // Once set, hasText enables the two-row drawing and key handling; it is not cleared
            // here.
            if (text != null && text.length() > 0)
                hasText = true;

            // Only new text from outside becomes the tooltip and allows a fresh split. The split
            // version leaves the tooltip as the single-line text.
            if (!textSplit)
            {
                setTooltipText(text);
                splitDone = false;
            }
            super.setText(text, type);
            // The on and off texts are cleared through super because the overrides ignore any
            // value, so a toggle never swaps the label.
            super.setTextOff(null);
            super.setTextOn(null);

            textSplit = false;
        }
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // Records the resulting color list so applyTextAlpha can apply textAlpha to it.
        textColors = getTextColors();

        applyTextAlpha();
    }

    @Override
    public void setTextColor(ColorStateList color) {
        super.setTextColor(color);
        textColors = getTextColors();

        applyTextAlpha();
    }

    @Override
    public void setTextOff(CharSequence textOff)
    {
        // intentionally ignored
    }

    @Override
    public void setTextOn(CharSequence textOn)
    {
        // intentionally ignored
    }

    @Override
    public void setTooltipText(CharSequence text)
    {
        // The tooltip text is stored here and also set as the content description.
        tooltipText = text; //save the text
        super.setContentDescription(text);
    }

    @Override
    public String toString()
    {
        return "" + hashCode() + ": " + getText() + " (" + tooltipText + ")";
    }

    public static class AllCapsTransformation implements TransformationMethod
    {

        private final Locale locale;

        public AllCapsTransformation(Context context)
        {
            // Upper-cases using the locale of the resource configuration at construction time.
            locale = context.getResources().getConfiguration().locale;
        }

        @Override
        public CharSequence getTransformation(CharSequence source, View view)
        {
            if (source instanceof Spannable)
            {
                Spannable  from = (Spannable) source;
                // Records the CharacterStyle spans on each character, then reapplies them to the
                // same index of the upper-cased copy as inclusive one-character spans.
                CharacterStyle spans[][] = new CharacterStyle[from.length()][];
                for (int i = 0; i < from.length(); i++)
                    spans[i] = from.getSpans(i, i + 1, CharacterStyle.class);
                SpannableStringBuilder string = new SpannableStringBuilder(source.toString().toUpperCase(locale));
                for (int i = 0; i < spans.length; i++)
                {
                    for (CharacterStyle span : spans[i])
                        if (span != null)
                            string.setSpan(span, i, i + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                }

                return string;
            } else
                return source != null ? source.toString().toUpperCase(locale) : null;
        }

        public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect)
        {
        }
    }

    public class TooltipTextBuilder extends SpannableStringBuilder
    {

        private boolean suppressWatchers;

        public void setSuppressWatchers(boolean suppressWatchers) {
            this.suppressWatchers = suppressWatchers;
        }

        public TooltipTextBuilder()
        {
            suppressWatchers = true;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T[] getSpans(int start, int end, Class<T> kind)
        {
            // While suppressed, any lookup for TextWatcher or its subtypes returns an empty array
            // of the requested type; all other lookups are passed to the builder.
            if (suppressWatchers && TextWatcher.class.isAssignableFrom(kind))
                return (T[]) Array.newInstance(kind, 0);
            else
                return super.getSpans(start, end, kind);
        }

    }

}
