package com.fenlerel.msdict.index;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.List;
import java.util.zip.Deflater;

/**
 * Writes the dictionary formats the engine reads: tagged streams, collation tables, index pages
 * and record files. Used by the tests and by SampleDictionary.
 */
public class DictionaryWriter {
	static final Charset UTF8 = Charset.forName("UTF-8");

	/** A tagged stream as TagParser reads it. */
	public static class Tags {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		public Tags open(int tag) {
			out.write(tag);
			return this;
		}

		public Tags close() {
			out.write(0xff);
			return this;
		}

		public Tags value(int tag, byte[] v) {
			out.write(tag);
			out.write(v.length >> 8);
			out.write(v.length);
			out.write(v, 0, v.length);
			return this;
		}

		public Tags value(int tag, String v) {
			return value(tag, v.getBytes(UTF8));
		}

		public Tags num(int tag, int v) {
			return value(tag, new byte[] { (byte) (v >> 8), (byte) v });
		}

		/** Raw data, the 0xFE item. */
		public Tags data(byte[] v) {
			return value(0xfe, v);
		}

		public byte[] bytes() {
			return out.toByteArray();
		}
	}

	/**
	 * A binary collation with one face: every char weighs its own code, except that lower-case
	 * letters (ASCII and Latin-1) weigh as upper case and accented vowels as the plain vowel.
	 */
	public static byte[] collation() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("SORTRSCS".getBytes(UTF8), 0, 8);
		// maxDepth 1, one face, flags 0x20 (UTF-8 keys), node table at 8: map at 12, weights at 14
		byte[] hdr = { 0, 1, 0, 1, 0, 0x20, 0, 8, 0, 12, 0, 14, 0, 0 };
		out.write(hdr, 0, hdr.length);
		for (char c = 0; c < 255; c++) {
			int w = Character.isLetter(c)
					? Character.toUpperCase(Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0)) : c;
			out.write(w >> 8);
			out.write(w);
		}
		return out.toByteArray();
	}

	/** A record whose key differs from its data: 0, key length, key, data. */
	public static byte[] keyed(String key, byte[] data) {
		byte[] k = key.getBytes(UTF8);
		byte[] r = new byte[2 + k.length + data.length];
		r[1] = (byte) k.length;
		System.arraycopy(k, 0, r, 2, k.length);
		System.arraycopy(data, 0, r, 2 + k.length, data.length);
		return r;
	}

	/** An index page: u16 count, count x {key offset, key length, data offset}, the records. */
	public static byte[] page(List<byte[]> records) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(records.size() >> 8);
		out.write(records.size());
		int ofs = 0;
		for (byte[] r : records) {
			byte[] e = { 0, 0, 0, 0, (byte) (ofs >> 8), (byte) ofs };
			out.write(e, 0, 6);
			ofs += r.length;
		}
		for (byte[] r : records)
			out.write(r, 0, r.length);
		return out.toByteArray();
	}

	public static byte[] deflate(byte[] page) {
		Deflater d = new Deflater(9, true);
		d.setInput(page);
		d.finish();
		byte[] buf = new byte[page.length + 64];
		int n = d.deflate(buf);
		byte[] r = new byte[n];
		System.arraycopy(buf, 0, r, 0, n);
		return r;
	}

	/** A record file: u16 page count, u32 offsets of the pages and of the end, deflated pages. */
	public static byte[] recordFile(List<byte[]> pages) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(pages.size() >> 8);
		out.write(pages.size());
		long ofs = 2 + 4 * (pages.size() + 1);
		byte[][] packed = new byte[pages.size()][];
		for (int i = 0; i <= pages.size(); i++) {
			for (int b = 24; b >= 0; b -= 8)
				out.write((int) (ofs >> b));
			if (i < pages.size())
				ofs += (packed[i] = deflate(pages.get(i))).length;
		}
		for (byte[] p : packed)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}
}
