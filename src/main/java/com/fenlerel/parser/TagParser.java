package com.fenlerel.parser;

/**
 * Reads a tagged byte stream. Each item starts with one byte:
 * <ul>
 * <li>0xFF closes the innermost open container;</li>
 * <li>0xFE is followed by a 2-byte big-endian length and that many raw data bytes;</li>
 * <li>any other byte is a tag number, looked up through the handler: a container (kind 0) opens,
 * a value (kind 1) and a data item (kind 2) are followed by a 2-byte length and their bytes.</li>
 * </ul>
 * The handler is called with the descriptor's id, not the raw tag number.
 */
public class TagParser {
	public static class TagInfo {
		public final int id;
		public final int kind;

		public TagInfo(int id, int kind) {
			this.id = id;
			this.kind = kind;
		}
	}

	private TagHandler handler;

	public void setHandler(TagHandler handler) {
		this.handler = handler;
	}

	/**
	 * Returns true when the stream is malformed: an unknown tag, a length past the end, a close
	 * with nothing open, or a container left open at the end.
	 */
	public boolean parse(byte[] data) {
		int[] open = new int[32];
		int depth = 0;
		int pos = 0;
		while (pos < data.length) {
			int tag = data[pos++] & 0xff;
			if (tag == 0xff) {
				if (depth == 0)
					return true;
				handler.endTag(open[--depth]);
				continue;
			}
			TagInfo info = tag == 0xfe ? new TagInfo(0, 2) : handler.getTagInfo(tag);
			if (info == null)
				return true;
			if (info.kind == 0) {
				if (depth == open.length)
					return true;
				open[depth++] = info.id;
				handler.startTag(info.id);
				continue;
			}
			if (pos + 2 > data.length)
				return true;
			int len = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
			pos += 2;
			if (pos + len > data.length)
				return true;
			if (info.kind == 1)
				handler.value(info.id, data, pos, len);
			else
				handler.data(data, pos, len);
			pos += len;
		}
		return depth != 0;
	}
}
