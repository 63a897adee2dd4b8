package com.fenlerel.msdict.engine.index.query;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 * A dictionary request, the part of a viewer URL after "&lt;data file&gt;?": '&amp;'-separated
 * bare tokens or name=value pairs with percent-encoded values.
 * <ul>
 * <li>type=T, the request type where the other fields do not imply it: 0 and 3 list the entries
 * starting with txt, 4 builds the cache, 5 measures it;</li>
 * <li>path=P and flag=F, a contents folder (flag 0) or topic (flag 1), type 1;</li>
 * <li>txt=W, a word or a resource name, type 2;</li>
 * <li>idx=N, an entry index, type 1, always written last;</li>
 * <li>bare "special" (with "locate"), the contents tree; bare "data", a pronunciation link;
 * data=V, a link to another resource. Other bare tokens ("open", "article") change nothing.</li>
 * </ul>
 */
public class CacheRequest {
	private byte type = -1;
	private byte flag = -1;
	private int index = -1;
	private String query;
	private String path;
	private boolean special;

	public void setType(byte type) {
		this.type = type;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void setEntryIndex(int index) {
		this.index = index;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setFlag(byte flag) {
		this.flag = flag;
	}

	public byte getType() {
		return type;
	}

	public byte getFlag() {
		return flag;
	}

	public int getIndex() {
		return index;
	}

	public String getQuery() {
		return query;
	}

	public String getPath() {
		return path;
	}

	public boolean isSpecial() {
		return special;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		boolean implied = type == 1 ? (path != null || index >= 0) : type == 2 && query != null;
		if (type != -1 && !implied)
			sb.append("&type=").append(type);
		if (path != null)
			sb.append("&path=").append(encode(path));
		if (flag != -1)
			sb.append("&flag=").append(flag);
		if (query != null)
			sb.append("&txt=").append(encode(query));
		if (index >= 0)
			sb.append("&idx=").append(index);
		return sb.length() == 0 ? "" : sb.substring(1);
	}

	/**
	 * Reads a request's text, ignoring any "#fragment"; null gives null and unknown or malformed
	 * parts are skipped.
	 */
	public static CacheRequest parse(String text) {
		if (text == null)
			return null;
		CacheRequest r = new CacheRequest();
		int hash = text.indexOf('#');
		StringTokenizer st = new StringTokenizer(hash < 0 ? text : text.substring(0, hash), "&");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			int eq = token.indexOf('=');
			String name = eq < 0 ? token : token.substring(0, eq);
			String value = eq < 0 ? null : token.substring(eq + 1);
			try {
				if (name.equals("special"))
					r.special = true;
				else if (value == null)
					continue;
				else if (name.equals("type"))
					r.type = Byte.parseByte(value);
				else if (name.equals("path"))
					r.path = decode(value);
				else if (name.equals("flag"))
					r.flag = Byte.parseByte(value);
				else if (name.equals("txt"))
					r.query = decode(value);
				else if (name.equals("idx"))
					r.index = Integer.parseInt(value);
			} catch (Exception e) {
				// a malformed value leaves its field unset
			}
		}
		if (r.type == -1)
			r.type = (byte) (r.path != null || r.index >= 0 ? 1 : r.query != null ? 2 : -1);
		return r;
	}

	public static String decode(String text) throws UnsupportedEncodingException {
		return URLDecoder.decode(text, "UTF-8");
	}

	static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** True for a link whose query holds a bare "data" token, the pronunciation of an entry. */
	public static boolean isAudio(String url) {
		return hasToken(url, "data");
	}

	/** True for a link whose query holds a "data=" value, a resource other than a sound. */
	public static boolean isResource(String url) {
		return hasToken(url, "data=");
	}

	private static boolean hasToken(String url, String token) {
		String query = Link.parse(url).getQuery();
		if (query != null)
			for (StringTokenizer st = new StringTokenizer(query, "&"); st.hasMoreTokens();) {
				String t = st.nextToken();
				if (token.endsWith("=") ? t.startsWith(token) : t.equalsIgnoreCase(token))
					return true;
			}
		return false;
	}
}
