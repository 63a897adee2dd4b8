package com.fenlerel.msdict.config;

import android.content.Context;

import com.fenlerel.licensing.LicenseConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The local licence store: LicenseCache kept in a file of the app's storage. Nothing here makes a
 * licence; a stored one counts only once Codec verifies it.
 *
 * File layout: version, hashed serial, identifier, count, then per entry kind, group, level, day,
 * the licence's length and bytes.
 */
public class LicenseStore extends LicenseCache {
	static final String NAME = ".mslicense";

	private final Context context;
	private String hashedSerial = "";
	private boolean loaded = false;

	public LicenseStore(Context context) {
		this.context = context.getApplicationContext();
	}

	public void init(short identifier, short expiryDays) {
		setIdentity(identifier, expiryDays);
	}

	public boolean load() {
		return loaded;
	}

	public void store(short kind, short group, short level) {
		setKey(kind, group, level);
		verify();
	}

	public Codec.LicenseData getKey() {
		return getData();
	}

	public String getHashedSerial() {
		return hashedSerial;
	}

	public synchronized void release() {
		entries = null;
		loaded = false;
	}

	@Override
	public String getName() {
		return NAME;
	}

	static File getFile(Context context) {
		return new File(context.getFilesDir(), NAME);
	}

	/**
	 * The hashed serial the store was written for, and the identifier it holds; "" and 0 when
	 * there is no readable store. Never a null serial.
	 */
	public static Pair<String, Short> readSerialInfo(Context context) {
		String serial = "";
		short identifier = 0;
		DataInputStream in = open(context);
		if (in != null) {
			try {
				serial = in.readUTF();
				identifier = in.readShort();
			} catch (IOException e) {
			}
			close(in);
		}
		return new Pair<String, Short>(serial, identifier);
	}

	/** Opens the store past its version, or gives null when there is none of this version. */
	private static DataInputStream open(Context context) {
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(getFile(context)));
			if (in.readInt() == LicenseConfig.DEFAULT.version) {
				return in;
			}
			close(in);
		} catch (IOException e) {
		}
		return null;
	}

	private static void close(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	@Override
	synchronized void reload() {
		loaded = false;
		entries = null;
		DataInputStream in = open(context);
		if (in == null) {
			return;
		}
		try {
			String serial = in.readUTF();
			if (in.readShort() == identifier) {
				Vector<CacheEntry> read = new Vector<CacheEntry>(3, 3);
				for (int count = in.readInt(); count > 0; --count) {
					CacheEntry ce = new CacheEntry();
					ce.kind = in.readShort();
					ce.group = in.readShort();
					ce.level = in.readShort();
					ce.day = in.readInt();
					ce.data.bytes = new byte[in.readInt()];
					in.readFully(ce.data.bytes);
					read.addElement(ce);
				}
				hashedSerial = serial;
				entries = read;
				loaded = true;
			}
		} catch (IOException e) {
		}
		close(in);
	}

	public synchronized void commit() {
		if (entries == null) {
			return;
		}
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(getFile(context)));
			try {
				out.writeInt(LicenseConfig.DEFAULT.version);
				out.writeUTF(hashedSerial);
				out.writeShort(identifier);
				out.writeInt(entries.size());
				for (CacheEntry ce : entries) {
					out.writeShort(ce.kind);
					out.writeShort(ce.group);
					out.writeShort(ce.level);
					out.writeInt(ce.day);
					out.writeInt(ce.data.bytes.length);
					out.write(ce.data.bytes);
				}
			} finally {
				close(out);
			}
		} catch (IOException e) {
		}
	}

	/** An expired or new entry loses its licence. */
	@Override
	void resetEntry() {
		int entry = findEntry(kind, group, level);
		if (entry != -1) {
			entries.elementAt(entry).data = new Codec.LicenseData();
		}
	}

	@Override
	boolean isAllowed(int mask) {
		return (mask & LicenseConfig.DEFAULT.platformMask) != 0;
	}
}
