package com.fenlerel.msdict.viewer.text;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * The phonetic symbols that are drawn with the symbol font: symbolChars holds them as they stand
 * in dictionary text, symbolCodes, at the same index, the font's code for each.
 */
public class SymbolTables {
    public static final String symbolChars = "\u0251\u0252\u0261\u00e6\u0250\u0259\u025b\u025c\u026a\u0254\u028a\u028c\u0283\u0292\u03b8\u00f0\u014b\u02c8\u02cc\u02d0";
    public static final String symbolCodes = symbolChars;

    /** The text with each symbol replaced by its code; null stays null. */
    public static String getSymbol(String text) {
        if (text == null)
            return null;
        char[] c = text.toCharArray();
        for (int i = 0; i < c.length; i++) {
            int k = symbolChars.indexOf(c[i]);
            if (k >= 0)
                c[i] = symbolCodes.charAt(k);
        }
        return new String(c);
    }

    /** The text with its runs of symbols set in the given typeface. */
    public static CharSequence format(String text, final Typeface symbolFont) {
        SpannableString s = new SpannableString(getSymbol(text));
        for (int i = SymbolScanner.findSymbol(text, 0, text.length(), symbolChars, symbolCodes); i >= 0;
                i = SymbolScanner.findSymbol(text, i, text.length() - i, symbolChars, symbolCodes)) {
            int end = i + SymbolScanner.symbolLength(text, i);
            s.setSpan(new MetricAffectingSpan() {
                @Override
                public void updateMeasureState(TextPaint p) {
                    p.setTypeface(symbolFont);
                }

                @Override
                public void updateDrawState(TextPaint p) {
                    p.setTypeface(symbolFont);
                }
            }, i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            i = end;
        }
        return s;
    }
}
