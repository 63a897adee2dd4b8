package com.fenlerel.text;

/**
 * Font measurement used by the line layout.
 */
public interface TextMetrics {
	void setFont(int face, int size, int style, int attributes);

	/** Above the baseline, positive. */
	int getAscent();

	/** Below the baseline, negative. */
	int getDescent();

	/** The defaults every run inherits; it sets the baseline bit 0x800. */
	TextStyle getBaseStyle();

	int measureText(char[] text, int offset, int length);
}
