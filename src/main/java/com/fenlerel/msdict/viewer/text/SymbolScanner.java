package com.fenlerel.msdict.viewer.text;

/**
 * Finds the runs of phonetic symbols in a text.
 */
public class SymbolScanner {
    /**
     * The index of the first char from offset, within length chars, found in symbolChars or
     * symbolCodes, or -1 when there is none.
     */
    public static int findSymbol(String text, int offset, int length, String symbolChars, String symbolCodes) {
        for (int i = offset; i < offset + length; i++)
            if (symbolChars.indexOf(text.charAt(i)) >= 0 || symbolCodes.indexOf(text.charAt(i)) >= 0)
                return i;
        return -1;
    }

    /** The length of the run of symbols starting at start. */
    public static int symbolLength(String text, int start) {
        int end = start;
        while (end < text.length() && findSymbol(text, end, 1, SymbolTables.symbolChars, SymbolTables.symbolCodes) == end)
            end++;
        return end - start;
    }
}
