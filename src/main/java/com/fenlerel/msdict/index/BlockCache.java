package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.index.storage.errors.MissingDataException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

/**
 * The decompressed pages of one record file, keyed by page number (a table block's offset).
 * The file starts with a big-endian u16 page count n, then n + 1 u32 file offsets; page i is the
 * raw deflate stream between offsets i and i + 1.
 */
public class BlockCache {
	private final File file;
	private final Decompressor decoder;
	private final Hashtable<Integer, byte[]> pages = new Hashtable<Integer, byte[]>();
	private long[] starts;
	private volatile boolean busy;

	public BlockCache(File file, Decompressor decoder) {
		this.file = file;
		this.decoder = decoder;
	}

	public boolean isLoaded(int page) {
		return pages.containsKey(page);
	}

	public boolean isBusy() {
		return busy;
	}

	public int getPageCount() {
		readDirectory();
		return starts.length - 1;
	}

	/**
	 * Reads and decompresses a page; a missing or short file raises MissingDataException.
	 */
	public synchronized void load(int page) {
		if (isLoaded(page))
			return;
		readDirectory();
		try {
			RandomAccessFile in = new RandomAccessFile(file, "r");
			try {
				byte[] packed = new byte[(int) (starts[page + 1] - starts[page])];
				in.seek(starts[page]);
				in.readFully(packed);
				decoder.setInput(packed, 0, packed.length - 1, (byte) 0, packed, packed.length - 1);
				byte[] buf = new byte[65535];
				int n = decoder.decompress(buf);
				byte[] data = new byte[n];
				System.arraycopy(buf, 0, data, 0, n);
				pages.put(page, data);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new MissingDataException(e);
		}
	}

	/**
	 * Loads a page on a background thread, then runs target on that thread.
	 */
	public void loadAsync(final int page, final Runnable target) {
		busy = true;
		new Thread() {
			@Override
			public void run() {
				try {
					load(page);
				} catch (RuntimeException e) {
					e.printStackTrace();
				} finally {
					busy = false;
				}
				if (target != null)
					target.run();
			}
		}.start();
	}

	/**
	 * Copies a page from offset into out, loading it first, and returns the bytes copied.
	 */
	public int read(int page, int offset, byte[] out) throws IOException {
		load(page);
		byte[] data = pages.get(page);
		int n = Math.min(data.length - offset, out.length);
		System.arraycopy(data, offset, out, 0, n);
		return n;
	}

	private synchronized void readDirectory() {
		if (starts != null)
			return;
		try {
			RandomAccessFile in = new RandomAccessFile(file, "r");
			try {
				long[] s = new long[in.readUnsignedShort() + 1];
				for (int i = 0; i < s.length; i++)
					s[i] = in.readInt() & 0xffffffffL;
				starts = s;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new MissingDataException(e);
		}
	}
}
