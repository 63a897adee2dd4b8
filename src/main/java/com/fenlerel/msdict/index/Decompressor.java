package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.InflateException;

/**
 * Decompresses one page: setInput gives the compressed bits, decompress fills the output.
 */
public interface Decompressor {
	/** Fills out as far as the page goes and returns the number of bytes written. */
	int decompress(byte[] out) throws InflateException;

	/**
	 * The input is the first byteCount bytes of chunk from byteOffset, less its top shift bits,
	 * followed by window from windowPos.
	 */
	void setInput(byte[] chunk, int byteOffset, int byteCount, byte shift, byte[] window, int windowPos);
}
