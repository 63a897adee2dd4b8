/*
 * Decompresses raw deflate data (the Inflater is built with nowrap, so no zlib header) whose bytes
 * sit shifted by a bit count inside a page. setInput must come first: it resets the Inflater,
 * stores the shift and page, merges carried bits into the chunk's last byte and feeds the chunk.
 * decompress then fills the whole output array, pulling more input through refillInput, which
 * realigns the page 64 bytes at a time.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.InflateException;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class InflateDecoder implements Decompressor {
	protected Inflater inflater;
	private byte[] window;
	private int windowPos;
	private byte shift;

	public InflateDecoder() {
		inflater = new Inflater(true);
	}

	@Override
	public int decompress(byte[] chunk) throws InflateException {
		return inflateInto(chunk, 0, chunk.length);
	}

	public int inflateInto(byte[] buffer, int offset, int length) throws InflateException {
		int totalBytesInflated = 0;
		try {
			while(true) {
				int x = inflater.inflate(buffer, offset, length);
				totalBytesInflated += x;
				offset += x;
				length -= x;
				// Stops once the output is full or the stream has finished; otherwise the Inflater
				// ran out of input and needs more.
				if(length > 0 && !inflater.finished())
					refillInput();
				else
					break;
			}
		} catch (DataFormatException e) {
			throw new InflateException(e);
		}
		return totalBytesInflated;
	}

	protected void refillInput() {
		byte mask = mask();
		int start = windowPos;
		// A stream that ends before the page does would otherwise be refilled with nothing forever.
		if(start >= window.length)
			throw new InflateException();
		int end = start + 64;
		if(end > window.length)
			end = window.length;
		for(int i = start; i < end; ++i) {
			// Each byte becomes its own bits moved down by shift, OR the low shift bits of the
			// next byte moved to the top: with shift 3, bytes 0xF8 then 0x05 give 0x1F | 0xA0 =
			// 0xBF.
			window[i] = (byte)((window[i] & 255) >>> shift);
			// The next byte is read before the following iteration rewrites it in place; the
			// page's last byte gets no merged bits.
			if(i + 1 < window.length) {
				byte b = (byte)(window[i + 1] & mask);
				window[i] = (byte)(window[i] | (b << 8 - shift));
			}
		}
		inflater.setInput(window, start, end - start);
		windowPos = end;
	}
	@Override
	public void setInput(byte[] chunk, int byteOffset, int byteCount, byte shift, byte[] window, int windowPos) {
		this.shift = shift;
		this.window = window;
		this.windowPos = windowPos;
		inflater.reset();
		// Assigned after shift because mask() reads it; the chunk's last byte is changed in place.
		byte carry = (byte) (window[windowPos] & mask());
		int index = byteOffset + byteCount - 1;
		chunk[index] = (byte) (chunk[index] | (carry << (8-shift)));
		inflater.setInput(chunk, byteOffset, byteCount);
	}
	protected byte mask() {
		// Low shift bits set: shift 3 gives 0b111, shift 0 gives 0.
		return (byte)((1 << shift) - 1);
	}
}
