package com.fenlerel.msdict.engine.index.query;

/**
 * A URL split as [scheme:][//host]path[?query][#fragment]. A viewer URL's path is the
 * dictionary's data file and its query a CacheRequest.
 */
public class Link {
	private String scheme, host, path, query, fragment;

	public static Link parse(String url) {
		Link l = new Link();
		int i = url.indexOf('#');
		if (i >= 0) {
			l.fragment = url.substring(i + 1);
			url = url.substring(0, i);
		}
		i = url.indexOf('?');
		if (i >= 0) {
			l.query = url.substring(i + 1);
			url = url.substring(0, i);
		}
		if (url.matches("[A-Za-z][A-Za-z0-9+.-]*:.*")) {
			i = url.indexOf(':');
			l.scheme = url.substring(0, i);
			url = url.substring(i + 1);
		}
		if (url.startsWith("//")) {
			i = url.indexOf('/', 2);
			l.host = url.substring(2, i < 0 ? url.length() : i);
			url = i < 0 ? "" : url.substring(i);
		}
		l.path = url;
		return l;
	}

	/**
	 * Resolves url against base (which may be null): a missing scheme, host, path or, with the
	 * path, query is taken from base, and a relative path replaces base's last path segment.
	 */
	public static Link resolve(Link base, String url) {
		Link l = parse(url);
		if (base == null || l.scheme != null)
			return l;
		l.scheme = base.scheme;
		if (l.host == null) {
			l.host = base.host;
			if (l.path.length() == 0) {
				l.path = base.path;
				if (l.query == null)
					l.query = base.query;
			} else if (!l.path.startsWith("/")) {
				l.path = base.path.substring(0, base.path.lastIndexOf('/') + 1) + l.path;
			}
		}
		return l;
	}

	public String getScheme() {
		return scheme;
	}

	public String getHost() {
		return host;
	}

	public String getPath() {
		return path;
	}

	public String getQuery() {
		return query;
	}

	public String getFragment() {
		return fragment;
	}

	@Override
	public String toString() {
		return (scheme != null ? scheme + ":" : "") + (host != null ? "//" + host : "") + path
				+ (query != null ? "?" + query : "") + (fragment != null ? "#" + fragment : "");
	}
}
