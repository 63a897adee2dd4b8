// Stand-in for the vendor's licence decoder. Its product id and licence format are hidden from
// the reader, so it holds neither and decodes nothing: every licence is refused.
package com.fenlerel.msdict.config;

import com.fenlerel.Ref;

public class Codec {
	public static final short PRODUCT_ID = 0;

	/** A stored licence, kept as the bytes it was saved with. */
	public static class LicenseData {
		public byte[] bytes = new byte[0];
	}

	public static String decode(LicenseData data) {
		return null;
	}

	public static boolean decodeLicense(LicenseData data, Ref kind, Ref group, Ref level, Ref flags, Ref mask) {
		return false;
	}
}
