/*
 * Tests how CacheRequest turns its fields into a query string with toString and reads them back
 * with parse, and how Link parses links and resolves relative references. The second test resolves
 * a fragment, a query and an absolute URL against a base article link.
 */
package com.fenlerel.msdict.engine.index.query;

import static org.junit.Assert.*;

import org.junit.Test;

public class CacheRequestTest {
	@Test
	public void requestsWriteAndReadTheViewersForms() {
		CacheRequest r = new CacheRequest();
		r.setType((byte) 1);
		r.setEntryIndex(7);
		// Type 1 writes its entry index under idx, and type 2 writes its query under txt with the
		// space form-encoded as a plus.
		assertEquals("idx=7", r.toString());
		r = new CacheRequest();
		r.setType((byte) 2);
		r.setQuery("ice cream");
		assertEquals("txt=ice+cream", r.toString());
		// parse decodes the plus back to a space and ignores the fragment after the hash.
		assertEquals("ice cream", CacheRequest.parse("txt=ice+cream#sense").getQuery());
		r.setType((byte) 3);
		assertEquals(3, CacheRequest.parse(r.toString()).getType());

		// a contents folder redirects (type 1, flag 0); an entry has no flag
		r = new CacheRequest();
		r.setType((byte) 1);
		r.setPath("Fruit & nuts");
		r.setFlag((byte) 0);
		CacheRequest folder = CacheRequest.parse(r.toString());
		assertEquals(1, folder.getType());
		assertEquals(0, folder.getFlag());
		assertEquals("Fruit & nuts", folder.getPath());
		// A request parsed without a flag reports -1, so it stays distinct from an explicit flag
		// 0.
		assertEquals(-1, CacheRequest.parse("article&open&idx=12").getFlag());
		assertEquals(12, CacheRequest.parse("article&open&idx=12").getIndex());
		assertTrue(CacheRequest.parse("special&locate&idx=0").isSpecial());

		assertTrue(CacheRequest.isAudio("sample?txt=apple.spx&data"));
		assertFalse(CacheRequest.isResource("sample?txt=apple.spx&data"));
		assertTrue(CacheRequest.isResource("sample?data=notes"));
	}

	@Test
	public void linksResolveAgainstTheCurrentArticle() {
		Link base = Link.parse("sample?idx=3#top");
		// A fragment-only reference keeps the base path and query and swaps the fragment, while a
		// query-only reference keeps the path and drops the base fragment.
		assertEquals("sample?idx=3#sense2", Link.resolve(base, "#sense2").toString());
		assertEquals("sample?txt=pear", Link.resolve(base, "?txt=pear").toString());
		assertEquals("http", Link.resolve(base, "http://example.org/a").getScheme());
		Link m = Link.parse("msdict:?txt=a");
		assertEquals("msdict", m.getScheme());
		assertEquals("txt=a", m.getQuery());
	}
}
