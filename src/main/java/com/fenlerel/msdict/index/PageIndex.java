/*
 * Reads records from a paged dictionary index whose pages come through a BlockCache and are
 * described by Block entries giving each page's offset, entry count and boundary key. findBlock
 * maps a global record number to a page and a position in it, readRecord decodes that page's
 * offset table into one shared buffer, and splitEntry separates key from data inside a record.
 * setCache and then configure must run before any read. Key searches choose a page by boundary key
 * and binary-search it in findFirstBlock, then findRange scans forward while the comparator still
 * matches.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.Ref;
import com.fenlerel.util.debug.Assertions;
import com.fenlerel.msdict.engine.InflateException;
import java.io.IOException;

public class PageIndex {
	private BlockCache cache;
	private DictionaryData.Block[] blocks;
	/**
	 * Offset of the page currently held in buffer; readRecord reloads only when a different offset
	 * is requested.
	 */
	private int bufferPage;
	/**
	 * Shared by every read; offsets handed out through Ref arguments point into it and are only
	 * meaningful until another page is read.
	 */
	private byte[] buffer;
	private int bufferLength;
	private DictionaryIndex comparator;

	/**
	 * Total record count over all pages; findRange uses it as the upper bound of its scan.
	 */
	protected static int sumCounts(DictionaryData.Block[] blocks) {
		int result = 0;
		for (int i = 0; i < blocks.length; i++) {
			result += blocks[i].length;
		}
		return result;
	}

	/**
	 * Subtracts each page's count until index falls inside one; with counts 4 and 5, index 6 lands
	 * in the second page with indexIn 2.
	 */
	protected static int findBlock(DictionaryData.Block[] blocks, int index, Ref indexIn) {
		for (int i = 0; i < blocks.length; i++) {
			if (index < blocks[i].length) {
				if (indexIn != null)
					indexIn.value = index;
				return blocks[i].offset;
			}
			index -= blocks[i].length;
		}
		// Reached only when index is at or beyond the total record count.
		Assertions.assertTrue(false);
		return -1;
	}

	// an entry starting with a zero byte holds a length-prefixed key followed by the data;
	// otherwise key and data are the whole entry
	protected static void splitEntry(byte[] data, int ofs, int len, Ref keyOfs,
									 Ref keyLen, Ref dataOfs, Ref dataLen) {
		int keyOfsL = ofs, keyLenL = len, dataOfsL, dataLenL;
		// A one-byte entry is treated as plain even when that byte is zero; for bytes
		// 0,3,a,b,c,x,y at ofs the key is the three bytes at ofs+2 and the data the two bytes at
		// ofs+5.
		if (len > 1 && data[ofs] == 0) {
			keyOfsL = ofs + 2;
			keyLenL = data[ofs + 1] & 255;
			dataOfsL = ofs + 2 + keyLenL;
			Assertions.assertTrue(len >= keyLenL + 2);
			dataLenL = len - 2 - keyLenL;
		} else {
			dataOfsL = keyOfsL;
			dataLenL = keyLenL;
		}
		if (keyOfs != null)
			keyOfs.value = keyOfsL;
		if (keyLen != null)
			keyLen.value = keyLenL;
		if (dataOfs != null)
			dataOfs.value = dataOfsL;
		if (dataLen != null)
			dataLen.value = dataLenL;
	}

	private int locateBlock(int index) {
		Ref indexIn = new Ref();
		int blockOfs = findBlock(blocks, index, indexIn);
		Assertions.assertTrue(blockOfs >= 0);
		return blockOfs;
	}

	public String readKey(int rec, String charset) throws IndexException, InflateException, IOException {
		Ref keyOfs = new Ref();
		Ref keyLen = new Ref();
		// The record's data region is requested here, and the string is built from the key part
		// that splitEntry finds inside it.
		readRecordAt(rec, null, null, keyOfs, keyLen);
		splitEntry(buffer, (int) keyOfs.value, (int) keyLen.value, keyOfs, keyLen,
				null, null);
		return new String(buffer, (int) keyOfs.value, (int) keyLen.value,
				charset);
	}

	protected void ensureLoaded(int blockOfs) throws IndexException {
		if (!cache.isLoaded(blockOfs)) {
			// While the cache is busy no load is started, so a page not yet loaded makes this
			// throw instead of waiting.
			if (!cache.isBusy())
				cache.load(blockOfs);
			if (!cache.isLoaded(blockOfs))
				throw new IndexException();
		}
	}

	protected void readRecord(int blockOfs, int index, Ref keyOfs, Ref keyLen,
							  Ref dataOfs, Ref dataLen) throws IndexException, InflateException, IOException {
		if (blockOfs != bufferPage) {
			ensureLoaded(blockOfs);
			// Allocated once, on first use, with 65535 bytes and reused for every page.
			if (buffer == null)
				buffer = new byte[65535];
			bufferLength = cache.read(blockOfs, 0, buffer);
			bufferPage = blockOfs;
		}
		if (bufferLength < 2)
			throw new InflateException();
		// A page begins with a big-endian 16-bit entry count, then six bytes per entry: key
		// offset, key length, and a data offset counted from the end of that table.
		int entryCount = ((buffer[0] & 255) << 8) | (buffer[1] & 255);
		if (entryCount <= index)
			throw new InflateException();
		int idxOfs = 2 + index * 6;
		Assertions.assertTrue(idxOfs < bufferLength);
		int keyOfsL = ((buffer[idxOfs++] & 255) << 8) | (buffer[idxOfs++] & 255);
		if (keyOfs != null)
			keyOfs.value = keyOfsL;
		int keyLenL = ((buffer[idxOfs++] & 255) << 8) | (buffer[idxOfs++] & 255);
		if (keyLen != null)
			keyLen.value = keyLenL;
		int dataOfsL = (2 + entryCount * 6)
				+ (((buffer[idxOfs++] & 255) << 8) | (buffer[idxOfs++] & 255));
		Assertions.assertTrue(!(dataOfsL > bufferLength));
		int dataLenL;
		if (dataOfs != null)
			dataOfs.value = dataOfsL;
		// The last entry runs to the end of the page; any other ends where the next entry's data
		// starts, so with 3 entries the table ends at 20, and fields 10 and 25 give offset 30 and
		// length 15.
		if (index + 1 == entryCount) {
			dataLenL = bufferLength - dataOfsL;
		} else {
			// Skips the next entry's key offset and key length to reach its data offset.
			idxOfs += 4;
			dataLenL = (2 + entryCount * 6)
					+ (((buffer[idxOfs++] & 255) << 8) | (buffer[idxOfs++] & 255)) - dataOfsL;
		}
		if (dataLen != null)
			dataLen.value = dataLenL;
	}

	protected void readRecordAt(int rec, Ref keyOfs, Ref keyLen, Ref dataOfs,
								Ref dataLen) throws IndexException, InflateException, IOException {
		Ref recIn = new Ref();
		int blockOfs = findBlock(blocks, rec, recIn);
		Assertions.assertTrue(blockOfs >= 0);
		readRecord(blockOfs, (int) recIn.value, keyOfs, keyLen, dataOfs, dataLen);
	}

	public void prefetch(int rec, Runnable target) {
		int blockOfs = locateBlock(rec);
		if (!cache.isBusy())
			cache.loadAsync(blockOfs, target);
	}

	public void setCache(BlockCache cache) {
		this.cache = cache;
		this.blocks = null;
		// 65535 marks no page loaded, so the next readRecord reloads from the new cache unless a
		// block sits at that offset; blocks must be supplied again through configure.
		bufferPage = 65535;
	}

	public void configure(DictionaryIndex indexer, DictionaryData.Block[] blocks) {
		this.comparator = indexer;
		this.blocks = blocks;
	}

	public void findRange(byte[] key, boolean inclusive, Ref startIndex,
							 Ref count) throws IndexException, InflateException, IOException {
		// From the first matching record, counts consecutive records across page boundaries while
		// compareRange returns 0; count is zero when no page qualifies.
		if (findFirstBlock(key, inclusive, startIndex)) {
			int totalEntries = sumCounts(blocks);
			Ref entrySourceIndex = new Ref();
			Ref entryOfs = new Ref();
			Ref entryLen = new Ref();
			int entryIndex;
			for (entryIndex = (int) startIndex.value; entryIndex < totalEntries; entryIndex++) {
				int blockOfs = findBlock(blocks, entryIndex, entrySourceIndex);
				Assertions.assertTrue(blockOfs >= 0);
				readRecord(blockOfs, (int) entrySourceIndex.value, null, null,
						entryOfs, entryLen);
				splitEntry(buffer, (int) entryOfs.value, (int) entryLen.value,
						entryOfs, entryLen, null, null);
				int cmp = comparator.compareRange(key, 0, key.length, buffer,
						(int) entryOfs.value, (int) entryLen.value, inclusive);
				if (cmp != 0)
					break;
			}
			count.value = entryIndex - startIndex.value;
		} else {
			count.value = 0;
		}
	}

	protected boolean findFirstBlock(byte[] key, boolean inclusive,
									 Ref startIndex) throws IndexException, InflateException, IOException {
		startIndex.value = 0;
		int blockOfs = -1;
		int entries = 0;
		for (int i = 0; i < blocks.length; i++) {
			// Picks the first page whose boundary key compares at or above key; startIndex
			// accumulates the counts of the pages skipped before it.
			if (comparator.compareArrays(key, blocks[i].data, inclusive) <= 0) {
				blockOfs = blocks[i].offset;
				entries = blocks[i].length;
				ensureLoaded(blockOfs);
				break;
			}
			startIndex.value += blocks[i].length;
		}
		if (blockOfs != -1) {
			Ref entryOfs = new Ref();
			Ref entryLen = new Ref();
			Assertions.assertTrue(entries > 0);
			int min = 0;
			int max = entries - 1;
			boolean hasStart = false;
			boolean isExact = false;
			int mid = 0;
			int cmp = 0;
			// On cmp < 0, max stays at mid because mid may still be the answer; with 5 entries,
			// mid 2 then min 3, mid 3, then max 3, and the search ends once min equals max.
			while (true) {
				mid = (max + min) / 2;
				readRecord(blockOfs, mid, null, null, entryOfs, entryLen);
				Ref keyOfs = new Ref();
				splitEntry(buffer, (int) entryOfs.value, (int) entryLen.value,
						keyOfs, entryLen, null, null);
				cmp = comparator.compareRange(key, 0, key.length, buffer,
						(int) keyOfs.value, (int) entryLen.value, inclusive);
				if (cmp == 0) {
					isExact = true;
					hasStart = true;
					break;
				} else if (min == max) {
					Assertions.assertTrue(mid == min);
					hasStart = false;
					isExact = false;
					break;
				} else if (cmp > 0) {
					min = mid + 1;
					Assertions.assertTrue(max >= min);
				} else {
					max = mid;
				}
			}
			// mid is relative to the chosen page, so adding it turns startIndex into a global
			// record number.
			startIndex.value += mid;
			if (isExact) {
				// step back to the first of several equal keys
				while (mid != 0) {
					mid--;
					readRecord(blockOfs, mid, null, null, entryOfs, entryLen);
					Ref keyOfs = new Ref();
					splitEntry(buffer, (int) entryOfs.value,
							(int) entryLen.value, keyOfs, entryLen, null, null);
					cmp = comparator.compareRange(key, 0, key.length, buffer,
							(int) keyOfs.value, (int) entryLen.value, inclusive);
					if (cmp != 0)
						break;
					--startIndex.value;
				}
			} else if (inclusive) {
				// Without an exact match, an inclusive search recomputes startIndex from zero by
				// repeating the search non-inclusively; hasStart stays false, so findRange still
				// reports no records.
				findFirstBlock(key, false, startIndex);
				isExact = false;
			}
			return hasStart;
		}
		return false;
	}

	public String readValue(int rec, String charset) throws IndexException, InflateException, IOException {
		Ref valOfs = new Ref();
		Ref valLen = new Ref();
		readRecordAt(rec, null, null, valOfs, valLen);
		// Unlike readKey, this builds the string from the data part of the split entry.
		splitEntry(buffer, (int) valOfs.value, (int) valLen.value, null, null, valOfs, valLen);
		return new String(buffer, (int) valOfs.value, (int) valLen.value, charset);
	}

	public boolean isCached(int rec) {
		// Only reports whether rec's page is loaded and never loads it; prefetch starts a
		// background load of that page.
		int blockOfs = locateBlock(rec);
		return cache.isLoaded(blockOfs);
	}
}
