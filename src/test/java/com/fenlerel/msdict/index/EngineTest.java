/*
 * Exercises the dictionary engine against bytes built by DictionaryWriter: collation tables in
 * binary and tagged form, header parsing, paged record lookup through a BlockCache, and raw
 * deflate decoding. Each test builds its input in memory or in a temporary folder, so no fixture
 * files are read.
 */
package com.fenlerel.msdict.index;

import static com.fenlerel.msdict.index.DictionaryWriter.*;
import static org.junit.Assert.*;

import com.fenlerel.Ref;
import com.fenlerel.msdict.engine.InflateException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class EngineTest {
	/**
	 * Gives each test a fresh folder that JUnit deletes afterwards; pageOfRecordsFindsKeyRange
	 * writes its record file there.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static byte[] b(String s) {
		return s.getBytes(UTF8);
	}

	@Test
	public void collationOrdersAndMatchesKeys() {
		DictionaryIndex c = new DictionaryIndex(collation());
		// In the binary table lower-case letters weigh as upper case, so apple (A) sorts before
		// Banana (B) despite the case difference.
		assertTrue(c.compareKeys(b("apple"), b("Banana"), false, true) < 0);
		// NFD splits É into E plus a combining accent, and the table gives it the weight of E, so
		// the two keys compare equal.
		assertEquals(0, c.compareKeys(b("Éclair"), b("eclair"), false, true));
		// Apricot matches the prefix apr regardless of case; apple fails against apt because their
		// third letters differ.
		assertTrue(c.matchesAllNodes(b("Apricot"), b("apr")));
		assertFalse(c.matchesAllNodes(b("apple"), b("apt")));

		// the tagged form: one node mapping a-z onto A-Z, no explicit depth
		byte[] tagged = new Tags().open(0).num(1, 0).open(2).open(9).num(10, 'a').num(11, 'A').num(12, 26)
				.close().close().close().bytes();
		DictionaryIndex t = new DictionaryIndex(tagged);
		assertTrue(t.compareKeys(b("cat"), b("dog"), false, true) < 0);
		assertEquals(0, t.compareKeys(b("CAT"), b("cat"), false, true));

		// flag 2 without UTF-8 (the "X, X" form): a one-letter key compares as any other
		DictionaryIndex s = new DictionaryIndex(new Tags().open(0).num(1, 2).open(2).close().close().bytes());
		assertTrue(s.compareKeys(b("a"), b("b"), false, true) < 0);
	}

	@Test
	public void headerTablesAndMalformedStreams() {
		// Tag 7 holds a table of two blocks counted by tag 8; each tag 9 gives an offset (10), a
		// record count (11) and the block's last key (12).
		DictionaryData d = new DictionaryData(new Tags().open(0).value(1, "Sample").value(4, new byte[] { 1 })
				.open(7).num(8, 2).open(9).num(10, 0).num(11, 3).value(12, "bird").close()
				.open(9).num(10, 1).num(11, 4).value(12, "zebra").close().close().close().bytes());
		assertEquals("Sample", d.getTitle());
		assertEquals(1, d.getEncoding());
		// The length is the 4 written by num(11, 4), not the byte length of the key zebra.
		assertEquals(4, d.getHeadwords()[1].length);
		assertEquals("zebra", new String(d.getHeadwords()[1].data, UTF8));
		try {
			// Tag 0 is opened but its closing 0xFF is never written, so parsing runs off the end
			// and must throw InflateException.
			new DictionaryData(new Tags().open(0).value(1, "open").bytes());
			fail();
		} catch (InflateException expected) {
		}
	}

	@Test
	public void pageOfRecordsFindsKeyRange() throws Exception {
		File f = tmp.newFile("REC_0");
		FileOutputStream out = new FileOutputStream(f);
		// Record indexes run across pages: page 0 holds records 0-2 and page 1 holds 3-6, so the
		// two cat records are 3 and 4, and dog is 5.
		out.write(recordFile(Arrays.asList(
				page(Arrays.asList(keyed("apple", b("Apple")), b("apply"), b("bird"))),
				page(Arrays.asList(b("cat"), keyed("cat", b("Cat")), b("dog"), b("zebra"))))));
		out.close();
		// The blocks mirror the file: block 0 is page 0 with 3 records, block 1 is page 1 with 4,
		// and each carries its last key.
		DictionaryData.Block[] blocks = { new DictionaryData.Block(), new DictionaryData.Block() };
		blocks[0].length = 3;
		blocks[0].data = b("bird");
		blocks[1].offset = 1;
		blocks[1].length = 4;
		blocks[1].data = b("zebra");
		PageIndex pages = new PageIndex();
		pages.setCache(new BlockCache(f, new InflateDecoder()));
		pages.configure(new DictionaryIndex(collation()), blocks);

		Ref start = new Ref(), count = new Ref();
		// CAT matches both cat records regardless of case, giving start 3 and count 2.
		pages.findRange(b("CAT"), false, start, count);
		assertEquals(3, start.value);
		assertEquals(2, count.value);
		// ca is only a prefix of cat, and this lookup finds no record for it.
		pages.findRange(b("ca"), false, start, count);
		assertEquals(0, count.value);
		assertEquals("dog", pages.readValue(5, "UTF-8"));
		// So far only page 1 has been read, so index 0 is not cached yet.
		assertFalse(pages.isCached(0));
		// A keyed record's key and value differ: keyed stored apple as the key and Apple as the
		// data.
		assertEquals("apple", pages.readKey(0, "UTF-8"));
		assertEquals("Apple", pages.readValue(0, "UTF-8"));
	}

	/**
	 * The 10-second timeout fails the test rather than hanging if decoding never returns.
	 */
	@Test(timeout = 10000)
	public void inflatesPageAndRejectsTruncatedStream() {
		byte[] page = b("a page of text, a page of text, a page of text");
		byte[] z = deflate(page);
		InflateDecoder d = new InflateDecoder();
		d.setInput(z, 0, z.length - 1, (byte) 0, z, z.length - 1);
		byte[] out = new byte[200];
		assertEquals(page.length, d.decompress(out));
		assertEquals(new String(page, UTF8), new String(out, 0, page.length, UTF8));

		// Dropping three bytes leaves a deflate stream with no proper end, which decompress must
		// report as InflateException.
		byte[] cut = Arrays.copyOf(z, z.length - 3);
		d.setInput(cut, 0, cut.length - 1, (byte) 0, cut, cut.length - 1);
		try {
			d.decompress(out);
			fail();
		} catch (InflateException expected) {
		}
	}
}
