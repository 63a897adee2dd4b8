/*
 * Reads a text source of entries, sorts them with the same collation the engine uses, and writes a
 * sample dictionary made of one header and two record files. Headword records go into REC_0, while
 * articles and named items (pictures, sounds, contents, about and links pages) go into REC_1. For
 * each group, table writes the records as pages and adds a page table to the header. Pictures are
 * drawn with Java2D and sounds come from two external command-line tools, so main fails if either
 * tool cannot be run.
 */
package com.fenlerel.msdict.index;

import static com.fenlerel.msdict.index.DictionaryWriter.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import lib.io.stream.util.StreamUtils;

/**
 * Builds the sample dictionary in src/main/assets/dictionaries/sample from
 * src/test/resources/sample/entries.txt: draws the image and speaks the sound (espeak-ng, then
 * speexenc). Run from the project folder after mvn test-compile:
 * java -cp target/test-classes:target/classes com.fenlerel.msdict.index.SampleDictionary
 */
public class SampleDictionary {
	/**
	 * Records per page: word pages hold 12 headwords and article pages hold 6 articles; item pages
	 * are given 1 each.
	 */
	static final int WORDS_PER_PAGE = 12, ARTICLES_PER_PAGE = 6;

	public static void main(String[] args) throws Exception {
		List<String> lines = Files.readAllLines(new File("src/test/resources/sample/entries.txt").toPath(), UTF8);
		TreeMap<String, String> header = new TreeMap<String, String>();
		StringBuilder styles = new StringBuilder();
		final List<String[]> entries = new ArrayList<String[]>();
		List<String> toc = new ArrayList<String>();
		// Lines starting with # are skipped. @style lines add to the style text, and other @ lines
		// set the header field named by their first word. Lines starting with = or - build the
		// contents, and lines with a bar are entries split on bars and the spaces around them; all
		// other lines are ignored.
		for (String line : lines) {
			if (line.startsWith("#"))
				continue;
			if (line.startsWith("@style "))
				styles.append(line.substring(7)).append('\n');
			else if (line.startsWith("@"))
				header.put(line.substring(1, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1));
			else if (line.startsWith("=") || line.startsWith("-"))
				toc.add(line);
			else if (line.contains("|"))
				entries.add(line.split("\\s*\\|\\s*"));
		}
		final DictionaryIndex collation = new DictionaryIndex(collation());
		// Entries are put in collation order, so the last key that table records for each page is
		// that page's largest key.
		Collections.sort(entries, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				return collation.compareKeys(a[0].getBytes(UTF8), b[0].getBytes(UTF8), true, true);
			}
		});
		List<String> words = new ArrayList<String>();
		for (String[] e : entries)
			words.add(e[0]);

		// the word list, the articles and the named items
		List<byte[]> wordRecords = new ArrayList<byte[]>(), articles = new ArrayList<byte[]>();
		TreeMap<String, byte[]> items = new TreeMap<String, byte[]>();
		// e[0] becomes both the headword record and the key of its article, so word i and article
		// i share index i.
		for (String[] e : entries) {
			wordRecords.add(e[0].getBytes(UTF8));
			articles.add(keyed(e[0], article(e)));
			// Every entry with a fifth field gets the same drawn picture; the field only names the
			// item.
			if (e.length > 4)
				items.put(e[4], image());
			if (e.length > 5)
				items.put(e[5], speech(e[0]));
		}
		// The special pages sit among the items under names starting with #.
		items.put("#contents", contents(toc, words));
		items.put("#about", new Tags().open(1).open(14).value(19, header.get("title")).close()
				.open(13).value(19, header.get("copyright")).close()
				.open(13).value(19, entries.size() + " entries, with contents, a picture and a sound.").close()
				.close().bytes());
		items.put("#links", new Tags().open(1).open(13).value(19, "Start with ").open(4).value(11, "?txt=apple")
				.value(19, "apple").close().value(19, " or ").open(4).value(11, "?txt=rain").value(19, "rain")
				.close().close().close().bytes());
		// TreeMap keys follow String.compareTo, which is not the collation, so the names are
		// sorted again before paging.
		List<String> names = new ArrayList<String>(items.keySet());
		Collections.sort(names, new Comparator<String>() {
			public int compare(String a, String b) {
				return collation.compareKeys(a.getBytes(UTF8), b.getBytes(UTF8), true, true);
			}
		});
		List<byte[]> itemRecords = new ArrayList<byte[]>();
		for (String n : names)
			itemRecords.add(keyed(n, items.get(n)));

		List<byte[]> rec0 = new ArrayList<byte[]>(), rec1 = new ArrayList<byte[]>();
		// The header carries the binary collation itself under tag 30, and the style text as raw
		// data inside tag 3; tag 0 stays open for the tables.
		Tags head = new Tags().open(0).value(1, header.get("title")).value(15, header.get("language"))
				.value(18, header.get("name")).value(19, header.get("copyright")).value(4, new byte[] { 0 })
				.value(30, collation()).open(3).data(styles.toString().getBytes(UTF8)).close();
		// Tables 21 and 27 both append to rec1, and table records page numbers from file.size(),
		// so item pages are numbered after the article pages.
		table(head, 7, wordRecords, words, WORDS_PER_PAGE, rec0);
		table(head, 21, articles, words, ARTICLES_PER_PAGE, rec1);
		table(head, 27, itemRecords, names, 1, rec1);
		File out = new File("src/main/assets/dictionaries/sample");
		out.mkdirs();
		// head.close() ends the tag 0 opened for the header, after all three tables have been
		// added inside it.
		write(new File(out, "HEADER"), head.close().bytes());
		write(new File(out, "REC_0"), recordFile(rec0));
		write(new File(out, "REC_1"), recordFile(rec1));
	}

	/** Pages of records, appended to file, and their table in the header. */
	static void table(Tags head, int tag, List<byte[]> records, List<String> keys, int perPage, List<byte[]> file) {
		// Rounds up, so 13 words at 12 per page give 2 pages.
		int pages = (records.size() + perPage - 1) / perPage;
		head.open(tag).num(8, pages);
		for (int p = 0; p < pages; p++) {
			int end = Math.min(records.size(), (p + 1) * perPage);
			// For 13 words the second entry is page 1 with 1 record (13 minus 12), and its last
			// key is words[12].
			head.open(9).num(10, file.size()).num(11, end - p * perPage).value(12, keys.get(end - 1)).close();
			file.add(page(records.subList(p * perPage, end)));
		}
		head.close();
	}

	/** Title, then a section: part of speech, pronunciation and sound, definition, picture. */
	static byte[] article(String[] e) throws Exception {
		Tags t = new Tags().open(1).open(14).value(19, e[0]).close().open(2).open(13)
				.open(3).value(0, "pos").value(19, e[1]).close().value(19, " ")
				.open(3).value(0, "ipa").value(19, "/" + e[2] + "/").close();
		// When a sound exists, a link to its item with &data appended follows the pronunciation.
		if (e.length > 5)
			t.value(19, " ").open(4).value(11, "?txt=" + e[5] + "&data").value(19, "\u25b6").close();
		t.close().open(13);
		// The lookahead before [ and the lookbehind after ] split without consuming, so 'a [pear]
		// tree' yields 'a ', '[pear]' and ' tree'.
		for (String part : e[3].split("(?=\\[)|(?<=\\])")) {
			// A bracketed word becomes a link to ?txt= with the word form-encoded, shown without
			// its brackets.
			if (part.startsWith("["))
				t.open(4).value(11, "?txt=" + URLEncoder.encode(part.substring(1, part.length() - 1), "UTF-8"))
						.value(19, part.substring(1, part.length() - 1)).close();
			else
				t.value(19, part);
		}
		t.close();
		// A picture gets a paragraph of its own, as tag 7 with the item's name as its target.
		if (e.length > 4)
			t.open(13).open(7).value(11, "?txt=" + e[4]).close().close();
		return t.close().close().bytes();
	}

	/** The contents tree: folders (= and ==) holding lists, entries linking to rec://index.0. */
	static byte[] contents(List<String> lines, List<String> words) {
		Tags t = new Tags().open(1).open(8);
		// depth is the = count of the innermost open folder; each folder opens two tags (9, then
		// 8), so leaving one closes two.
		int depth = 0;
		for (String line : lines) {
			if (line.startsWith("=")) {
				// The first space's position equals the number of = signs: = gives 1 and == gives
				// 2.
				int d = line.indexOf(' ');
				// Closes folders at the same or a deeper level: a == after = closes none, while an
				// = after == closes two folders.
				for (; depth >= d; depth--)
					t.close().close();
				t.open(9).value(19, line.substring(d + 1)).open(8);
				depth = d;
			} else {
				for (String w : line.substring(2).split(",\\s*"))
					t.open(9).open(4).value(11, "rec://" + words.indexOf(w) + ".0").value(12, w).value(19, w)
							.close().close();
			}
		}
		// Closes the folders still open, leaving the root list for the final closes.
		for (; depth > 0; depth--)
			t.close().close();
		return t.close().close().bytes();
	}

	/** A small picture of an apple. */
	static byte[] image() throws Exception {
		// Draws a red body with a small green leaf near the top on a 32-by-32 transparent image,
		// returned as PNG bytes.
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0xc62828));
		g.fillOval(3, 7, 26, 24);
		g.setColor(new Color(0x2e7d32));
		g.fillOval(16, 1, 10, 6);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/**
	 * The word spoken by espeak-ng, resampled to 16 kHz (linear) and encoded as wideband Ogg Speex
	 * by speexenc.
	 */
	static byte[] speech(String word) throws Exception {
		File wav = File.createTempFile("word", ".wav"), raw = File.createTempFile("word", ".raw"),
				spx = File.createTempFile("word", ".spx");
		run("espeak-ng", "-v", "en", "-w", wav.getPath(), word);
		AudioInputStream in = AudioSystem.getAudioInputStream(wav);
		float rate = in.getFormat().getSampleRate();
		byte[] pcm = StreamUtils.readBytes(in);
		// The output length scales the sample count by 16000 over the source rate: for example,
		// 22050 input samples at 22050 Hz give 16000 output samples.
		int n = (int) (pcm.length / 2 * 16000 / rate);
		byte[] out = new byte[n * 2];
		for (int i = 0; i < n; i++) {
			// x is the source position of output sample i, and j is clamped so that j+1 stays
			// inside the input for the final samples.
			float x = i * rate / 16000;
			int j = Math.min((int) x, pcm.length / 2 - 2);
			// Samples are read as 16-bit little-endian: the low byte is masked unsigned, the high
			// byte is shifted in, and the short cast restores the sign.
			float f = x - j, a = (short) ((pcm[2 * j] & 255) | pcm[2 * j + 1] << 8),
					b = (short) ((pcm[2 * j + 2] & 255) | pcm[2 * j + 3] << 8);
			// Linear interpolation: with a 1000, b 2000 and f 0.25, v is 1250.
			int v = Math.round(a + (b - a) * f);
			out[2 * i] = (byte) v;
			out[2 * i + 1] = (byte) (v >> 8);
		}
		write(raw, out);
		// The encoder reads the raw file as 16-bit little-endian wideband at 16000 Hz, which is
		// the layout written to out.
		run("speexenc", "-w", "--rate", "16000", "--16bit", "--le", "--quality", "4", raw.getPath(), spx.getPath());
		byte[] b = Files.readAllBytes(spx.toPath());
		wav.delete();
		raw.delete();
		spx.delete();
		return b;
	}

	/**
	 * The tool's output goes to this process's console, and a non-zero exit code stops main with
	 * the tool's name.
	 */
	static void run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IllegalStateException(command[0] + " failed");
	}

	static void write(File f, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}
}
