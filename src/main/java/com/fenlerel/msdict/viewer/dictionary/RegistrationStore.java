package com.fenlerel.msdict.viewer.dictionary;

import com.fenlerel.licensing.LicenseConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps the device's registration id and the products registered on it, each with the day it was
 * registered. A registration counts from its day to expiryDays after it and is dropped outside that
 * window, as LicenseCache does with its entries. Subclasses supply the storage.
 *
 * Stream layout: version, id ("" for none), count, then productId, siteId and day per entry.
 */
public class RegistrationStore {
	private final LicenseConfig config;
	private final int expiryDays;
	private String id;
	private final ArrayList<int[]> registrations = new ArrayList<int[]>();
	private boolean changed = false;

	public RegistrationStore(LicenseConfig config, int expiryDays) {
		this.config = config;
		this.expiryDays = expiryDays;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
		changed = true;
	}

	public boolean isChanged() {
		return changed;
	}

	public boolean checkRegistered(int productId, int siteId) {
		int today = (int) (System.currentTimeMillis() / 86400000L);
		boolean registered = false;
		for (Iterator<int[]> it = registrations.iterator(); it.hasNext();) {
			int[] r = it.next();
			if (r[0] == productId && r[1] == siteId) {
				if (today < r[2] || r[2] + expiryDays < today) {
					it.remove();
					changed = true;
				} else {
					registered = true;
				}
			}
		}
		return registered;
	}

	public void load(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		if (data.readInt() != config.version) {
			throw new IOException("Unknown registration version");
		}
		String storedId = data.readUTF();
		ArrayList<int[]> entries = new ArrayList<int[]>();
		for (int count = data.readInt(); count > 0; --count) {
			entries.add(new int[] { data.readInt(), data.readInt(), data.readInt() });
		}
		id = storedId.length() != 0 ? storedId : null;
		registrations.clear();
		registrations.addAll(entries);
		changed = false;
	}

	public void save(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(config.version);
		data.writeUTF(id != null ? id : "");
		data.writeInt(registrations.size());
		for (int[] r : registrations) {
			data.writeInt(r[0]);
			data.writeInt(r[1]);
			data.writeInt(r[2]);
		}
		data.flush();
		changed = false;
	}
}
