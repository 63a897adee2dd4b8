/*
 * Orders and prefix-matches dictionary keys given as byte strings, using a chain of comparison
 * levels loaded either from a binary table or from tagged data. Each level rewrites key bytes
 * through replacement entries, drops linked spans of chars, and turns the remaining chars into
 * weights through sorted runs. compareRangeFull first strips a numeric id from each key, then
 * compares level by level until one differs, and falls back to the ids. Loading fills levels
 * through addEntry, addLink and addRange, which always work on the last level added, so addNode
 * must come first. The flags and maxDepth fields, set while loading, steer decoding, id parsing
 * and how many levels a non-iterating compare uses.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.Ref;
import com.fenlerel.util.debug.Assertions;
import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.msdict.engine.InflateException;
import com.fenlerel.parser.TagParser;
import com.fenlerel.parser.TagHandler;

public class DictionaryIndex {
	
	/**
	 * Replacement rule of a level: wherever key occurs in the input, the cursor reads value
	 * instead; addEntry keeps a level's entries in descending byte order.
	 */
	static class KeyEntry {
		public byte[] key = null;
		public byte[] value = null;
		public KeyEntry next = null;
	}
	
	/**
	 * Weight run: chars start through start+length-1 get weights weight through weight+length-1; a
	 * level's runs stay sorted by start.
	 */
	static class CharRange {
		public char start;
		public long weight;
		public int length;
		public CharRange next = null;
	}
	
	/**
	 * Char pair: when key is read, nextMappedChar drops chars up to and including the next value
	 * char, so with ( and ) the text a(bc)d reads as a, d.
	 */
	static class CharLink {
		public char key, value;
		public CharLink next = null;
	}

	/**
	 * One comparison level; levels form a singly linked list from head to tail and are compared in
	 * that order.
	 */
	static class TrieNode {
		public KeyEntry entries = null;
		public CharRange ranges = null;
		public CharLink links  = null;
		public TrieNode next = null;
	}
	
	/**
	 * Reads chars from a byte slice, expanding any replacement entry whose key starts at the
	 * current position, and decoding UTF-8 when asked.
	 */
	static class KeyCursor {
		public KeyCursor(KeyEntry e, byte[] b, int off, int len, boolean d) {
			data = b;
			pos = off;
			end = off + len;
			decodeUtf8 = d;
			cur = null;
			entry = e;
		}

		/**
		 * Returns the next char, or 0 once the slice and any pending replacement are used up.
		 * Entries are tried in list order, and since addEntry keeps them descending, a longer key
		 * such as ab is tried before its prefix a.
		 */
		public char nextChar() {
			char cur_char;
			char[] ch = new char[1];
			
			while (true) {
				if (cur == null) {
					if (pos == end)
						return 0;
					
					// try prefix matching
					for (cur = entry; cur != null; cur = cur.next) {
						int r = 0;
						if (0 != (r = matchEntry(cur))) { // no need to check r<0
							// A match moves pos past the key; the next pass reads the value from
							// its first byte.
							cur_pos = 0;
							pos += r;
							break;
						}
					}
					
					// No key matched here, so the char comes straight from the input.
					if (cur == null) {
						cur_char = (char) data[pos];
						cur_char &= 0xff;
						ch[0] = cur_char;
						
						int len = 1;
						if (decodeUtf8) {
							len = decodeUtf8Char(data, pos, ch);
							if (len < 0) {
								len = 1;
								Assertions.assertTrue(false);
								cur_char = (char) data[pos];
								cur_char &= 0xff;
								ch[0] = cur_char;
							}
						}
						
						pos += len;
					} else {
						// the matched entry's value is read on the next pass
						continue;
					}
				} else {
					// A used-up value, including an empty one, hands reading back to the input on
					// the next pass.
					if (cur_pos == cur.value.length) {
						cur = null;
						continue;
					}

					cur_char = (char) cur.value[cur_pos];
					cur_char &= 0xff;
					ch[0] = cur_char;
					
					int len = 1;
					if (decodeUtf8) {
						len = decodeUtf8Char(cur.value, cur_pos, ch);
						if (len < 0) {
							len = 1;
							Assertions.assertTrue(false);
							cur_char = (char) cur.value[cur_pos];
							cur_char &= 0xff;
							ch[0] = cur_char;
						}
					}
					
					cur_pos += len;
				}

				break;
			}
			
			return ch[0];
		}
		
		/**
		 * Returns the key length if all its bytes appear from pos on, else 0; a key running past
		 * end counts as no match, and the asserted non-empty key keeps 0 unambiguous.
		 */
		int matchEntry(KeyEntry e) {
			Assertions.assertTrue(e.key != null && e.key.length > 0);
			Assertions.assertTrue(e.value != null);
			int i = pos;
			int j = 0;
			for (; i < end; i++) {
				if (e.key.length == j) {
					// match found
					return j;
				}
				
				if (e.key[j] != data[i]) {
					// no match
					return 0;
				}
				
				j++;
			}
			
			if (j >= e.key.length)
				// match found
				return j;
			
			// not enough data for matching
			// consider we have no match
			return 0;
		}

		byte[] data;
		int pos; // pos of next char
		int end;   // end of data-structure
		boolean decodeUtf8;
		/**
		 * Entry whose value is being read, or null while reading the input.
		 */
		KeyEntry cur;
		int cur_pos; // offset inside the current value
		/**
		 * Head of the level's entry list, tried from the start at each input position.
		 */
		KeyEntry entry;
	}

	/**
	 * Bit set: 1 adds a ( ) link to each binary level, 2 and 4 steer matchesSeparator, 0x10 picks
	 * dotted ids over parenthesized ones, 0x20 turns on UTF-8, 0x40 selects the shared run table;
	 * readHeaderFields rejects 0x8.
	 */
	int flags;
	/**
	 * Number of levels compared when not iterating, and the number matchesAllNodes checks.
	 */
	int maxDepth;
	/**
	 * Levels in compare order; tail is the level the add methods fill.
	 */
	TrieNode head, tail;
	
	/**
	 * Starts with one empty level, so the add methods have a tail to fill.
	 */
	public DictionaryIndex() {
		flags = 0;
		maxDepth = 1;
		
		addNode();
	}
	
	/**
	 * Leaves the list empty for load, whose binary and tagged paths create each level themselves.
	 */
	public DictionaryIndex(byte[] data) throws DictionaryException {
		head = tail = null;
		maxDepth = 1;
		load(data);
	}
	
	/**
	 * Counts bytes up to the next zero byte or the array end; sizes replacement strings in the
	 * binary header.
	 */
	static int lengthToNul(byte[] data, int pos) {
		int endPos = pos;
		while (endPos < data.length && data[endPos] != 0)
			++endPos;
		return endPos - pos;
	}
	
	/**
	 * Decodes one char of one to three UTF-8 bytes at pos into dst[0] and returns the bytes used,
	 * 0 at the array end. A lone continuation byte, a four-byte lead, a truncated sequence or a
	 * bad continuation byte yields that single byte as a char and 1. Example: C3 A9 gives n=1,
	 * 0xC3&0x3F=3, then (3<<6)|0x29=0xE9, returning 2.
	 */
	public static int decodeUtf8Char(
			byte[] data, int pos, char[] dst) {
		
		if (pos == data.length)
			return 0;
		
		if (0 == (data[pos] & 0x80)) {		
			dst[0] = (char)(data[pos] & 0xff);
			return 1;
		} else {
			int n = 0;
			// Counts the 1 bits after the lead bit: 110xxxxx gives 1, 1110xxxx gives 2.
			while (0 != (data[pos] & (0x40 >> n)))
				n++;
			
			if (pos + 1 + n > data.length) {
				dst[0] = (char)(data[pos] & 0xff);
				return 1;
			}
			
			if (n == 0 || n > 2) {
				dst[0] = (char)(data[pos] & 0xff);
				return 1;
			}
			
			// The mask keeps only the payload bits of the lead byte.
			dst[0] = (char)(0x7f >> n);
			dst[0] = (char)(dst[0] & data[pos]);
			
			for (int i = 1; i <= n; ++i) {
				if (0x80 != (data[pos + i] & 0xc0)) {
					dst[0] = (char)(data[pos] & 0xff);
					return 1;
				}
				
				dst[0] <<= 6;
				dst[0] |= data[pos + i] & 0x3f;
			}
			
			return n + 1;
		}
	}
	
	/**
	 * Reads a trailing (n) or (-n) from the len.value bytes at offset into position, default 1,
	 * and on success cuts len to the text before the (. Example: abc(12) of length 7 gives
	 * position 12 and len 3. The last ( is used, the key must be longer than 3 bytes and end in ),
	 * and empty or non-digit content leaves len whole.
	 */
	static void parseParenSuffix(byte[] data, int offset, Ref len,
			Ref position) {
		
		int paren_pos = (int)len.value + offset;
		
		position.value = 1;
		len.value = 0;
		int i = offset;
		int end = paren_pos;
		// The loop leaves i at end, so len.value first goes back to the full length.
		for (; i < end; i++) {
			if (data[i] == '(')
				paren_pos = i;
		}
		len.value = i - offset;
		
		if (len.value > 3 && paren_pos < end) {
			int close_pos = i - 1;
			if (data[close_pos] != ')')
				return;
			
			i = paren_pos + 1;
			boolean is_neg = false;
			if (data[i] == '-') {
				is_neg = true;
				i++;
			}
			
			if (i == close_pos) {
				// empty content
				return;
			}

			int n = 0;
			do {
				if (data[i] < '0' || data[i] > '9') {
					// unexpected char => no match
					return;
				}

				n = n * 10 + data[i] - '0';
			} while (++i < close_pos);
			
			position.value = is_neg ? -n : n;
			len.value = paren_pos - offset;
		}
	}
	
	/**
	 * Reads a leading n. prefix: with digits up to a dot, id becomes n and start and len move past
	 * the dot, e.g. 12.foo gives id 12 and the slice foo. Otherwise id is 1 and the slice stays,
	 * and an empty slice leaves id untouched.
	 */
	static void parseDottedNumber(byte[] data, Ref start, Ref len,
			Ref id) {
		
		int pos = (int)start.value;
		int end = (int)(start.value + len.value);
		
		if (len.value < 1) {
			// no match
			return;
		}
		
		id.value = 1;
		if (data[pos] < '0' || data[pos] > '9') {
			// no match
			return;
		}

		int n = data[pos] - '0';
		++pos;
		
		for (; pos < end; ++pos) {
			if (data[pos] == '.') {
				pos++;
				start.value = pos;
				len.value = end - pos;
				id.value = n;
				// match found
				return;
			} else if (data[pos] < '0' || data[pos] > '9') {
				// no match
				break;
			} else {
				n *= 10;
				n += data[pos] - '0';
			}
		}
	}
	
	static byte[] copyRange(byte[] src, int offset, int len) {
		byte[] range = new byte[len];
		for (int i = 0; i < len; ++i)
			range[i] = src[offset + i];
		return range;
	}
	
	/**
	 * Compares as unsigned bytes, then by length, so a prefix sorts first: comparing a with ab
	 * gives -1.
	 */
	static int compareBytes(byte[] b1, byte[] b2) {
		for (int i = 0; i < b1.length && i < b2.length; ++i) {
			int c1 = b1[i] & 0xff;
			int c2 = b2[i] & 0xff;
			if (c1 != c2)
				return c1 - c2;
		}
		
		return b1.length - b2.length;
	}
	
	/**
	 * Returns the next char outside any linked span, or 0 at the end. A link key opens a span that
	 * ends at the link's value char; neither is returned, and a key read inside a span replaces
	 * the awaited closer. A surrogate reads one more char and merges the two.
	 */
	char nextMappedChar(KeyCursor cursor, CharLink multiMapping) {
	    char ch;
        boolean multi = false;
        char multiVal = 0;
	  	scan:                
		    while (true) {
		        ch = cursor.nextChar();
		        if (ch >= 0xD800 && ch <= 0xDFFF) {
		        	Assertions.assertTrue(false);
		        	char ch2 = cursor.nextChar();
		        	if (ch <= 0xDBFF && ch2 >= 0xDC00 && ch2 <= 0xDFFF)
		        		ch = (char)((((char)((ch & 0x3ff) << 10)) | (ch2 & 0x3ff)));
		        	else
		        		Assertions.assertTrue(false);
		        }
		       
		        if (multi) {
		        	// Input ending inside a span returns 0, as at the end.
		        	if (ch == 0)
		        		break scan;
		        	
		        	if (ch == multiVal) {
		        		multi = false;
		        		continue;
		        	}
		        }
		        
		        CharLink link = multiMapping;
		        for (; link != null; link = link.next) {
		        	if (link.key == ch) {
		        		multi = true;
		        		multiVal = link.value;
		        		break;
		        	}
		        }        	
		        
		        if (!multi)
		        	break scan;
		    }
	  	    
	  	    return ch;
	}
	
	/**
	 * Compares two slices at one level by weight, returning a difference that is negative when the
	 * first sorts first, or 0 when they weigh the same to the end. Base weights are doubled so
	 * that the marks U+3005 and U+30FC, taking the previous weight minus or plus one, fall between
	 * base weights: after a char of weight 10 the base is 20, and a following U+30FC gives 21.
	 */
	protected int compareWeighted(TrieNode node,
			byte[] s1, int offset1, int len1, byte[] s2, int offset2, int len2) {
		
		KeyCursor cursor1 = new KeyCursor(node.entries, s1, offset1, len1,
				0 != (flags & 0x20));
		KeyCursor cursor2 = new KeyCursor(node.entries, s2, offset2, len2,
				0 != (flags & 0x20));
		
		char ch1, ch2;
		long weight1 = 0, weight2 = 0;
		for (;;) {
			ch1 = nextMappedChar(cursor1, node.links);
	        ch2 = nextMappedChar(cursor2, node.links);
		
			// iteration mark and prolonged sound mark adjust the previous weight
			if (weight1 != 0 && ch1 == '\u3005')
		        weight1--;
		    else if (weight1 != 0 && ch1 == '\u30fc')
		        weight1++;
		    else
		        weight1 = getWeight(node, ch1) << 1;
		
		    if (weight2 != 0 && ch2 == '\u3005')
		        weight2--;
		    else if (weight2 != 0 && ch2 == '\u30fc')
		        weight2++;
		    else
		        weight2 = getWeight(node, ch2) << 1;
		
		    if (weight1 != weight2)
		    	break;
		    
		    // Equal weights of zero or below end the walk; the end char 0 weighs 0 unless a run
		    // covers it.
		    if (0 >= weight1)
		        break;
		}
		
		if (weight1 != weight2) {
			return (int)(weight1 - weight2);
		}
		
		return 0;
	}
	
	int compareRange(byte[] s1, int offset1, int len1, byte[] s2, int offset2,
			int len2, boolean iterate) {
		return compareRangeFull(s1, offset1, len1, s2, offset2, len2, iterate, true);
	}
	
	/**
	 * Flag 0x10 selects dotted-number prefixes, otherwise parenthesized suffixes; flag 2 lets "X,
	 * X" forms match X with id -1. The nodes are tried in order as tie-breakers, and the parsed
	 * ids decide last when compareIds is set.
	 */
	int compareRangeFull(byte[] s1, int offset1, int len1, byte[] s2, int offset2,
			int len2, boolean iterate, boolean compareIds) {
		
		Ref id1 = new Ref();
		Ref id2 = new Ref();
		Ref position = new Ref();
		Ref length = new Ref();
		
		// Both keys are narrowed before weighing, so ids never take part in the weight walk.
		if (0 != (flags & 0x10)) {
			position.value = offset1;
			length.value = len1;
			parseDottedNumber(s1, position, length, id1);
			len1 = (int)length.value;
			offset1 = (int)position.value;
			
			position.value = offset2;
			length.value = len2;
			parseDottedNumber(s2, position, length, id2);
			len2 = (int)length.value;
			offset2 = (int)position.value;
		} else {
			length.value = len1;
			parseParenSuffix(s1, offset1, length, id1);
			len1 = (int)length.value;
			length.value = len2;
			parseParenSuffix(s2, offset2, length, id2);
			len2 = (int)length.value;
		}

		// A key of the form X, X is narrowed to one letter and given id -1, so it sorts before the
		// same key with id 1.
		if (0 != (flags & 2)) {
			// try trailing coma
			length.value = len1;
			position.value = offset1;
			if (matchesSeparator(s1, position, length)) {
				offset1 = (int)position.value;
				len1 = (int)length.value;
				id1.value = -1;
			}
			length.value = len2;
			position.value = offset2;
			if (matchesSeparator(s2, position, length)) {
				offset2 = (int)position.value;
				len2 = (int)length.value;
				id2.value = -1;
			}
		}

		TrieNode node = head;
		for (int n = 0; node != null ; node = node.next) {
			// Without iterate only the first maxDepth levels count, and equality there returns 0
			// before the ids are looked at.
			if (!iterate) {
				if (++n > maxDepth)
					return 0;
			}
			
			int res = compareWeighted(node, s1, offset1, len1, s2, offset2, len2);
			if (res != 0)
				return res;
		}
		
		if (compareIds) {
			// Example: abc(2) against abc(10) weighs equal on abc at every level and gives
			// 2-10=-8.
			return (int)(id1.value - id2.value);
		} else
			return 0;
	}
	
	int compareArrays(byte[] s1, byte[] s2, boolean iterate) {
		return compareRange(s1, 0, s1.length, s2, 0, s2.length, iterate);
	}
	
	/**
	 * Compares whole arrays; iterate uses every level and compareIds lets ids break ties.
	 */
	public int compareKeys(byte[] s1, byte[] s2, boolean iterate, boolean compareIds) {
		return compareRangeFull(s1, 0, s1.length, s2, 0, s2.length, iterate, compareIds);		
	}
	
	/**
	 * Maps ch through the level's sorted runs: inside a run it gets weight+(ch-start), anywhere
	 * else its own code. Example: a run from a with weight 100 and length 26 gives c 102. The
	 * early return relies on runs being sorted by start.
	 */
	long getWeight(TrieNode node, char ch) {
		for (CharRange r = node.ranges; r != null; r = r.next) {
			if (ch < r.start)
				return ch;
			
			if (ch < r.start + r.length)
				return r.weight + (ch - r.start);
		}

		return ch;
	}

	/**
	 * Appends a level and makes it the tail that later add calls fill.
	 */
	void addNode() {
		if (tail == null) {
			Assertions.assertTrue(head == null);
			head = tail = new TrieNode();
		} else {
			TrieNode n = new TrieNode();
			tail.next = n;
			tail = n;
		}
	}

	/**
	 * Adds a run of len chars from from, weighted from to, to the tail level, keeping runs sorted
	 * by start and merging runs that continue each other in both char and weight. Example: with a
	 * run a, weight 10, length 1, adding b with 11 extends it to length 2; a following run at c
	 * with weight 12 is then absorbed too.
	 */
	void addRange(char from, long to, int len) {
		Assertions.assertTrue(tail != null);
		CharRange cur = tail.ranges;
		CharRange prec = null;
		
		// prec ends as the last run starting before the new run's end, cur as the first run after
		// that.
		while (cur != null && from + len > cur.start) {
			prec = cur;
			cur = cur.next;
		}

		if (prec != null &&
			prec.start + prec.length == from &&
			prec.weight + prec.length == to) {

			prec.length += len;

			if (cur != null &&
				prec.start + prec.length == cur.start &&
				prec.weight + prec.length == cur.weight) {

				prec.length += cur.length;
				prec.next = cur.next;
			}

		} else if (cur != null &&
			from + len == cur.start &&
			len + to == cur.weight) {
			
			// The new run ends where cur begins with matching weights, so cur grows downward to
			// start at from.
			cur.length += len;
			cur.start = from;
			cur.weight = to;

		} else {
			CharRange r = new CharRange();
			r.next = cur;
			r.start = from;
			r.weight = to;
			r.length = len;

			if (prec == null)
				tail.ranges = r;
			else
				prec.next = r;
		}
	}

	public void load(byte[] data) throws DictionaryException {
		
		// binary format starts with this signature, anything else is parsed as tagged data
		byte[] sign = {'S', 'O', 'R', 'T', 'R', 'S',  'C', 'S' };
		if (data.length < 8) {
			parseWithHandler(data);
			return;
		}
		
		for (int i = 0; i < sign.length; ++i) {
			if (sign[i] != data[i]) {
				parseWithHandler(data);
				return;
			}
		}
		
		// Header offsets count from the byte after the 8-byte signature.
		readHeader(copyRange(data, 8, data.length - 8));
	}
	
	/**
	 * Letter equality for matchesSeparator: the OE ligature forms 0x0152 and 0x0153 match each
	 * other, chars in 0x0391 to 0x03C9 match only a char exactly 32 apart, such as 0x0391 and
	 * 0x03B1, and other letters match ignoring case. Anything else, including two identical
	 * non-letters, gives false.
	 */
	protected boolean charsEqual(char c1, char c2) {
		if (c1 == 0x0152 || c1 == 0x0153)
			return c2 == 0x0152 || c2 == 0x0153;
		else if (c1 >= 0x0391 && c1 <= 0x03C9) {
			int diff = c1 - c2;
			return ((diff < 0) ? -diff : diff) == 32;
		}
		
		if ((Character.isLowerCase(c1) || Character.isUpperCase(c1)) &&
		    (Character.isLowerCase(c2) || Character.isUpperCase(c2)))
			return Character.toLowerCase(c1) == Character.toLowerCase(c2);
		
		return false;
	}

	/**
	 * Tells whether prefix begins word at one level, walking both with the weights and marks of
	 * compareWeighted. True once the prefix cursor returns 0, a shared weight of zero or below
	 * appears, or prefix.length chars pass; false at the first differing weight, and outright when
	 * word has fewer bytes.
	 */
	protected boolean matchesPrefix(TrieNode node,
			byte[] word, byte[] prefix) {
		if (word.length < prefix.length)
			return false;

		KeyCursor cursor1 = new KeyCursor(node.entries, prefix, 0, prefix.length,
				0 != (flags & 0x20));
		KeyCursor cursor2 = new KeyCursor(node.entries, word, 0, word.length,
				0 != (flags & 0x20));

		char ch1, ch2;
		long weight1 = 0, weight2 = 0;
		for (int i = 0; i < prefix.length; ++i) {
			ch1 = nextMappedChar(cursor1, node.links);
	        ch2 = nextMappedChar(cursor2, node.links);
	
	        // end of prefix found.
	        if (ch1 == 0)
	            return true;
	
	        if (weight1 != 0 && ch1 == '\u3005')
	            weight1--;
	        else if (weight1 != 0 && ch1 == '\u30fc')
	            weight1++;
	        else
	            weight1 = getWeight(node, ch1) << 1;
	
	        if (weight2 != 0 && ch2 == '\u3005')
	            weight2--;
	        else if (weight2 != 0 && ch2 == '\u30fc')
	            weight2++;
	        else
	            weight2 = getWeight(node, ch2) << 1;
	
	        if (weight1 != weight2)
	        	return false;

	        if (0 >= weight1)
        		// end of word found
	        	break;
		}

		return true;
	}
	
	/**
	 * Tests whether the slice at position and length reads letter, comma, space, same letter and
	 * fills it exactly, e.g. b, B of length 4. On a match flag 4 narrows the slice to the last
	 * letter, otherwise to the first letter at the same position. With UTF-8 a char may span
	 * several bytes and a no-break space also counts.
	 */
	boolean matchesSeparator(byte[] word, Ref position, Ref length) {

		Assertions.assertTrue(0 != (flags & 2));

		int pos_of_sep = (int)position.value;

		char[] ch1_v = new char[1];
		char[] ch2_v = new char[1];
		int len1, len2;
		
		// expected form: letter, comma, space, the same letter
		if (0 != (flags & 0x20)) {
			len1 = decodeUtf8Char(word, pos_of_sep, ch1_v);
			// Each step needs bytes left after it, so the last letter still lies inside the slice.
			if (len1 >= length.value)
				return false;
						
			len2 = len1 + decodeUtf8Char(word, pos_of_sep + len1, ch2_v);
			if (len2 >= length.value)
				return false;
			
			if (ch2_v[0] != ',')
				return false;

			len2 += decodeUtf8Char(word, pos_of_sep + len2, ch2_v);
			if (len2 >= length.value)
				return false;
						
			if (ch2_v[0] != ' ' && ch2_v[0] != 0xa0)
				return false;
			
			pos_of_sep += len2;
			len2 = decodeUtf8Char(word, pos_of_sep, ch2_v);
		
		} else {
			// The single-byte form takes exactly 4 bytes, so a shorter key cannot match.
			if (length.value < 4)
				return false;

			ch1_v[0] = (char)word[pos_of_sep];				
			pos_of_sep++;
			
			if (word[pos_of_sep] != ',')
				return false;
			
			pos_of_sep++;
			
			if (word[pos_of_sep] != ' ')
				return false;
			
			pos_of_sep++;
				
			ch2_v[0] = (char)word[pos_of_sep];
			len2 = 1;
		}
		
		// The last letter must end exactly at the slice end, so trailing text rules out a match.
		if (pos_of_sep + len2 != position.value + length.value)
			return false;

		if (!charsEqual(ch1_v[0], ch2_v[0]))
			return false;
		
		if (0 != (flags & 4)) {
			position.value = pos_of_sep;
			length.value = len2;
		} else {
			length.value = 1;
			
			if (0 != (flags & 0x20))
				length.value = decodeUtf8Char(word, (int)position.value, ch1_v);
		}
			
		return true;
	}
	
	/**
	 * Returns true when the first maxDepth nodes, or all nodes if there are fewer, match the prefix.
	 */
	public boolean matchesAllNodes(byte[] word, byte[] prefix) {
		TrieNode node = head;
		for (int n = 0; node != null ; node = node.next) {
			if (++n > maxDepth)
				return true;
			
			if (!matchesPrefix(node, word, prefix)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Prepends a link to the tail level; a second link with the same key fails with
	 * InflateException.
	 */
	void addLink(char from, char to) throws InflateException {
		Assertions.assertTrue(tail != null);
		CharLink cur = tail.links;
		while (cur != null) {
			if (cur.key == from)
				throw new InflateException();
			cur = cur.next;
		}

		CharLink l = new CharLink();
		l.key = from;
		l.value = to;
		l.next = tail.links;
		tail.links = l;
	}
	
	/**
	 * Any offset or count pointing past the array surfaces as InflateException instead of an index
	 * error.
	 */
	protected void readHeader(byte[] hdr_bytes) throws InflateException {		
		try {
			readHeaderFields(hdr_bytes);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InflateException();
		}
	}

	/**
	 * Header layout: four big-endian 16-bit fields for maxDepth, level count, flags and node table
	 * offset. The node table holds per level a 2-byte mapping table offset and a 2-byte weight
	 * table offset; a mapping table has a count, then per entry a char of 1 byte, or 2 with flag
	 * 0x20, and a 2-byte offset of a zero-ended replacement.
	 */
	private void readHeaderFields(byte[] hdr_bytes) throws InflateException {
		maxDepth = hdr_bytes[0];
		maxDepth <<= 8;
		maxDepth |= hdr_bytes[1];
		
		int face_count = hdr_bytes[2];
		face_count <<= 8;
		face_count |= hdr_bytes[3] & 0xff;
		
		flags = hdr_bytes[4];
		flags <<= 8;
		flags |= hdr_bytes[5];

		if (0 != (flags & 0x8))
			throw new InflateException();

		int node_table_offset = hdr_bytes[6] & 0xff;
		node_table_offset <<= 8;
		node_table_offset |= hdr_bytes[7] & 0xff;
		
		for (int i = 0; i < face_count; i++) {
			addNode();

			// With flag 1 every level drops spans in parentheses, and the mapping loop below skips
			// entries for ( and ), so those chars reach the link unchanged.
			if (0 != (flags & 1))
				addLink('(', ')');

			int faceOffset = hdr_bytes[i * 4 + node_table_offset] & 0xff;
			faceOffset <<= 8;
			faceOffset |= hdr_bytes[i * 4 + node_table_offset + 1] & 0xff;
			
			int pos = faceOffset;
					
			int mapCount = hdr_bytes[pos++] & 0xff;
			mapCount <<= 8;
			mapCount |= hdr_bytes[pos++] & 0xff;

			for (int f = 0; f < mapCount; ++f) {
				int ch_offset;
				char ch = (char)(hdr_bytes[pos++] & 0xff);
					
				if (0 != (flags & 0x20)) {
					ch <<= 8;
					ch |= hdr_bytes[pos++] & 0xff;
					
					// store the key as UTF-8
					byte[] ch_data;
					// Keys are matched against raw input bytes, so with UTF-8 on they must be
					// UTF-8 too; e.g. 0xE9 becomes C3 A9.
					if (ch < 0x80)
						ch_data = new byte[] { (byte) ch };
					else
						if (ch < 0x800)
							ch_data = new byte[] { (byte)(0xc0 | ch >> 6),
												(byte)(0x80 | (ch & 0x3f)) };
					else
						ch_data = new byte[] { (byte)(0xe0 | ch >> 12),
												(byte)(0x80 | (ch >> 6) & 0x3f),
												(byte)(0x80 | (ch & 0x3f)) };
				
					ch_offset = hdr_bytes[pos++] & 0xff;
					ch_offset <<= 8;
					ch_offset |= hdr_bytes[pos++] & 0xff;

					if (0 == (flags & 1) || (ch != '(' && ch != ')'))
						addEntry(ch_data,
								copyRange(hdr_bytes, ch_offset,
										lengthToNul(hdr_bytes, ch_offset)));
						
						
				} else {
					byte[] ch_data = { (byte) ch };

					ch_offset = hdr_bytes[pos++] & 0xff;
					ch_offset <<= 8;
					ch_offset |= hdr_bytes[pos++] & 0xff;

					if (0 == (flags & 1) || (ch_data[0] != '(' && ch != ')'))
						addEntry(ch_data,
								copyRange(hdr_bytes, ch_offset,
											lengthToNul(hdr_bytes, ch_offset)));
				}
			}

			int wghOffset = (hdr_bytes[i * 4 + node_table_offset + 2] & 0xff);
			wghOffset <<= 8;
			wghOffset |= hdr_bytes[i * 4 + node_table_offset + 3] & 0xff;
			
			// With flag 0x40 the weighed chars come from one shared list of start and length runs,
			// found right after the last node table entry, and the level's weight table gives
			// 2-byte weights to them in list order. Example: runs A,3 and a,2 give A to C the
			// table's weights 0 to 2 and a, b weights 3 and 4.
			if (0 != (flags & 0x40)) {
				int nodeOffset = hdr_bytes[face_count * 4 + node_table_offset]
							& 0xff;
				nodeOffset <<= 8;
				nodeOffset |= hdr_bytes[face_count * 4 + node_table_offset + 1]
				                                      & 0xff;
				pos = nodeOffset;
				
				int kr_count = hdr_bytes[pos++] & 0xff;
				kr_count <<= 8;
				kr_count |= hdr_bytes[pos++] & 0xff;
				
				int valIndex = 0;

				for (int k = 0; k < kr_count; k++) {
					char start = (char)(hdr_bytes[pos++] & 0xff);
					start <<= 8;
					start |= hdr_bytes[pos++] & 0xff;
					
					int len = hdr_bytes[pos++] & 0xff;
					len <<= 8;
					len |= hdr_bytes[pos++] & 0xff;
					
					for (int j = 0; j < len; j++) {
						// Each char is added alone; addRange merges neighbours whose weights run
						// on.
						addRange((char) (start + j),
								(hdr_bytes[(valIndex + j) * 2 + wghOffset] & 0xff) << 8
									|
								hdr_bytes[(valIndex + j) * 2 + wghOffset + 1] & 0xff,
								1);
					}

					valIndex += len;
				}
			} else {
				// Otherwise chars 0 to 254 take their weights straight from 2-byte slots in the
				// level's weight table.
				for (int j = 0; j < 255; j++) {
					addRange(
						(char) j,
						(hdr_bytes[j * 2 + wghOffset] & 0xff) << 8 |
						 hdr_bytes[j * 2 + wghOffset + 1] & 0xff, 1);
				}
			}
		}
	}

	/**
	 * Builds levels from tagged data: tag 0 is the root holding flags (1) and maxDepth (13), tag 2
	 * starts a level, and inside it tags 3, 6 and 9 collect a link (4, 5), an entry (7, 8) or a
	 * run (10, 11, 12) that endTag hands to the owner. Any other value tag fails with
	 * InflateException wrapped in WrappedException.
	 */
	static class ParseHandler implements TagHandler {
		
		int depth;
		/**
		 * Last started tag, which decides how value reads its tag.
		 */
		int state;
		DictionaryIndex owner;
		/**
		 * charMap, entry and range are reused scratch records; each closing tag copies or hands
		 * over their contents.
		 */
		CharLink charMap;
		KeyEntry entry;
		CharRange range;
		
		public ParseHandler(DictionaryIndex owner) {
			this.owner = owner;
			this.depth = 0;
			this.entry = new KeyEntry();
			this.charMap = new CharLink();
			this.range = new CharRange();
		}
		
		@Override
		public void startTag(int tag) {
			depth++;
			state = tag;
			switch (tag) {
			case 0:
				Assertions.assertTrue(depth == 1);
				break;

			case 2:
				Assertions.assertTrue(depth == 2);
				owner.addNode();
				break;
				
			case 3:
				Assertions.assertTrue(depth == 3);
				break;
				
			case 6:
				entry.key = null;
				entry.value = null;
				Assertions.assertTrue(depth == 3);
				break;
				
			case 9:
				// Length defaults to 1 when tag 12 is absent.
				range.length = 1;
				Assertions.assertTrue(depth == 3);
				break;
				
			default:
				Assertions.assertTrue(false);
			};
		}

		@Override
		public void value(int tag, byte[] data, int off, int len) {
			switch (state) {
			case 0:
				if (1 == tag) {
					owner.flags = readInt(data, off, len);
				} else if (13 == tag) {
					owner.maxDepth = readInt(data, off, len);
				} else {
					throw new WrappedException(new InflateException());
				}
				break;
				
			case 3:
				if (4 == tag) {
					charMap.key = (char)readInt(data, off, len);
				} else if (5 == tag) {
					charMap.value = (char)readInt(data, off, len);
				} else {
					throw new WrappedException(new InflateException());
				}
				
				break;
	
			case 6:
				if (7 == tag) {
					Assertions.assertTrue(entry.key == null);
					entry.key = copyRange(data, off, len);
				} else if (8 == tag) {
					Assertions.assertTrue(entry.value == null);
					entry.value = copyRange(data, off, len);
				} else {
					throw new WrappedException(new InflateException());
				}
	
				break;
	
			case 9:
				if (10 == tag) {
					range.start = (char)readInt(data, off, len);
				} else if (11 == tag) {
					range.weight = readInt(data, off, len);
				} else if (12 == tag) {
					range.length = readInt(data, off, len);
				} else {
					throw new WrappedException(new InflateException());
				}
	
				break;

			default:
				throw new WrappedException(new InflateException());
			};
		}

		@Override
		public void data(byte[] data, int off, int len) {
			Assertions.assertTrue(false);
		}
		
		/**
		 * Reads up to 4 bytes as a big-endian unsigned number; e.g. 01 02 gives 258.
		 */
		int readInt(byte[] data, int off, int len) {
			int i = 0;
			Assertions.assertTrue(len <= 4);
			int end = off + len;
			while (off < end) {
				i <<= 8;
				i += data[off] & 0xff;
				++off;
			}
			
			return i;
		}

		@Override
		public void endTag(int tag) {
			try {
			    depth--;
				
				switch (tag) {
				case 3:
					owner.addLink(charMap.key, charMap.value);
					break;
	
				case 6:
					owner.addEntry(entry.key, entry.value);
					// Cleared so the next entry starts empty, as the asserts in value expect.
					entry.key = null;
					entry.value = null;
					break;
	
				case 9:
					owner.addRange(range.start, range.weight, range.length);
				}
			} catch (DictionaryException e) {
				throw new WrappedException(e);
			}
		}

		/**
		 * The second argument 1 marks exactly the tags that value accepts; tags past 13 yield
		 * null.
		 */
		@Override
		public TagParser.TagInfo getTagInfo(int tag) {
			 TagParser.TagInfo[] tokens = {
					new TagParser.TagInfo(0, 0),
					new TagParser.TagInfo(1, 1),
					new TagParser.TagInfo(2, 0),
					new TagParser.TagInfo(3, 0),
					new TagParser.TagInfo(4, 1),
					new TagParser.TagInfo(5, 1),
					new TagParser.TagInfo(6, 0),
					new TagParser.TagInfo(7, 1),
					new TagParser.TagInfo(8, 1),
					new TagParser.TagInfo(9, 0),
					new TagParser.TagInfo(10, 1),
					new TagParser.TagInfo(11, 1),
					new TagParser.TagInfo(12, 1),
					new TagParser.TagInfo(13, 1)
					};
			
			return (tag >= tokens.length) ? null : tokens[tag];
		}
		
	};
	
	/**
	 * A true result from parse counts as failure. Handler failures come back as WrappedException
	 * and are rethrown as their DictionaryException cause.
	 */
	void parseWithHandler(byte[] data) throws DictionaryException {
		TagParser p = new TagParser();
		p.setHandler(new ParseHandler(this));
		try {
			if (p.parse(data))
				throw new InflateException();
		} catch (WrappedException e) {
			throw e.cause;
		}
	}

	/**
	 * Inserts into the tail level keeping keys in descending byte order, so nextChar tries longer
	 * keys before their prefixes; an equal key fails with InflateException. Example: adding a, b
	 * and ab gives b, ab, a.
	 */
	void addEntry(byte[] key, byte[] data) throws InflateException {
		Assertions.assertTrue(tail != null);

		KeyEntry cur = tail.entries;
		KeyEntry prec = null;
		while (cur != null) {
			int c = compareBytes(key, cur.key);
			if (c > 0)
				break;
			
			if (c == 0)
				throw new InflateException();
			
			prec = cur;
			cur = cur.next;
		}

		KeyEntry alias = new KeyEntry();
		alias.next = cur;
		alias.key = key;
		alias.value = data;
		
		if (prec == null)
			tail.entries = alias;
		else
			prec.next = alias;
	}
}
