package com.fenlerel.msdict.config;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.DictionaryService.ServiceListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class SerialManager {
	public static List<OnReadyListener> pendingListeners = new ArrayList<OnReadyListener>();

	public static interface OnReadyListener {
		void onReady();
	}

	private static final long DAY_LENGTH = 86400000L; // 24 * 60 * 60 * 1000

	private int schemaVersion = 3;

	private WeakReference<Context> contextRef;
	private boolean pendingUpdate = false;
	private String pendingSerial = null;
	private long lastSyncTime = 0;

	private final File getMetaFile(Context context, String locationName) {
		if (!locationName.endsWith("/")) {
			locationName += "/";
		}
		return new File(locationName + dataDirName + "/.nomedia");
	}

	private String hashedSerial = null;
	private String userInfo = null;

	private class SyncCallback implements ResultCallback {
		@Override
		public void onResult(int status) {
			synchronized (SerialManager.this) {
				final Context context = contextRef.get();
				if (context != null) {
					if (pendingSerial != null) {
						serial = pendingSerial;
						pendingUpdate = false;
						pendingSerial = null;
					}
					if (status != 0) {
						SerialManager.this.status = 0;
						SerialManager.this.licenseKey = null;
						SerialManager.this.activated = false;
					}
					lastSyncTime = System.currentTimeMillis();
					saveState(context);
				}
			}
		}

		@Override
		public void onError(Throwable exception) {
		}
	}

	private static SerialManager instance;
	private int trialDays; // how many days the trial lasts

	private int startDay;

	private int expiryDay;
	private int serverDay;
	private int remainingDays;

	private String serial;
	private boolean activated;
	private int status;
	private String licenseKey;
	private boolean upgraded;
	private int extraDays;

	private int lastDay;
	private int promoDays;
	private int promoLimit;
	private int promoStep;

	private synchronized int updateRemaining(int remaining) {
		int currentDay = SerialManager.currentDay();

		if (remaining > 0) {
			if (currentDay < lastDay) {
				// Time rewinded, decrement one day
				--remainingDays;
				remaining = remainingDays;
			} else {
				if (remaining > remainingDays) {
					// Put time back on track
					if (currentDay != lastDay) {
						remainingDays -= (currentDay - lastDay);
					}
					remaining = remainingDays;
				} else {
					remainingDays = remaining;
				}
			}
			lastDay = currentDay;
			Context context = contextRef.get();
			if (context != null) {
				saveState(context);
			}
		} else {
			if (remaining < 0) {
				remaining = 0;
			}
		}
		return remaining;
	}

	public static SerialManager getInstance() {
		return instance;
	}

	private SerialManager(Context context, int trialDays, short promoDays, short promoLimit, short promoStep) {
		this.contextRef = new WeakReference<Context>(context);
		this.trialDays = trialDays;
		this.lastDay = 0;
		this.remainingDays = trialDays;
		this.promoDays = promoDays;
		this.promoLimit = promoLimit;
		this.promoStep = promoStep;

		refresh(promoDays, promoLimit, promoStep);
	}

	public static void initialize(Context context) {
		initWhenReady(context, null);
	}

	public static void create(Context context, int trialDays, short promoDays, short promoLimit, short promoStep) {
		if (instance == null) {
			instance = new SerialManager(context.getApplicationContext(), trialDays, promoDays, promoLimit, promoStep);
			if (pendingListeners.size() > 0) {
				for (OnReadyListener listener : pendingListeners) {
					listener.onReady();
				}
				pendingListeners.clear();
			}
		}
	}

	public static void initWhenReady(Context context, OnReadyListener listener) {
		if (SerialManager.getInstance() == null) {
			DictionaryManager dm = DictionaryManager.getInstance(context);
			if (!dm.isOnline()) {
				dm.selectPrimary();
			}
			if (dm.isOnline()) {
				int expiryDays = dm.getExpiryDays();
				int promoDays = dm.getPromoDays();
				int promoLimit = dm.getPromoLimit();
				ServiceListener size = dm.getListener();
				if (size != null) {
					promoDays = size.getWidth();
					promoLimit = size.getHeight();
				}
				if (listener != null) {
					pendingListeners.add(listener);
				}
				SerialManager.create(context, (short) expiryDays, (short) promoDays, (short) promoLimit, (short) 7);
			}
		}
	}

	private Cipher cipher;
	private SecretKeySpec keySpec;
	private String dataDirName;

	private void readState(Context context, FileInputStream in) {
		InputStream stream = in;
		DataInputStream datain = null;
		try {
			if (cipher != null) {
				try {
					cipher.init(Cipher.DECRYPT_MODE, keySpec);
					stream = new CipherInputStream(in, cipher);
				} catch (Throwable e) {
					stream = in;
				}
			}
			datain = new DataInputStream(stream);
			serial = datain.readUTF();
			expiryDay = datain.readInt();
			activated = datain.readBoolean();
			status = datain.readInt();
			if (status != 0) {
				licenseKey = datain.readUTF();
			}

			boolean errored = false;
			serverDay = 0;
			try {
				serverDay = datain.readInt();
			} catch (Throwable e) {
				errored = true;
			}

			schemaVersion = 0;

			if (!errored) {
				try {
					schemaVersion = datain.readInt();
				} catch (Throwable e) {
				}
			}

			if (schemaVersion >= 1) {
				pendingUpdate = datain.readBoolean();
				lastSyncTime = datain.readLong();
			}

			if (schemaVersion >= 2) {
				hashedSerial = datain.readUTF();
			} else {
				hashedSerial = LicenseStore.readSerialInfo(context).first;
			}

			if (schemaVersion >= 3) {
				upgraded = datain.readBoolean();
				extraDays = datain.readInt();
			}

			try {
				startDay = datain.readInt();
			} catch (Exception e) {
			}
			try {
				lastDay = datain.readInt();
			} catch (Exception e) {
			}
			try {
				remainingDays = datain.readInt();
			} catch (Exception e) {
			}
			try {
				schemaVersion = datain.readInt();
			} catch (Throwable e) {
			}
			try {
				userInfo = datain.readUTF();
			} catch (Exception e) {
			}
		} catch (Throwable e) {
			serial = null;
		}
		if (datain != null) {
			try {
				datain.close();
			} catch (IOException e) {
			}
		}
		if (stream != in) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	private void writeState(FileOutputStream out) {
		OutputStream stream = out;
		DataOutputStream dataout = null;
		try {
			if (cipher != null) {
				try {
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);
					stream = new CipherOutputStream(out, cipher);
				} catch (Throwable e) {
				}
			}
			dataout = new DataOutputStream(stream);
			dataout.writeUTF(serial);
			dataout.writeInt(expiryDay);
			dataout.writeBoolean(activated);
			dataout.writeInt(status);
			if (status != 0) {
				dataout.writeUTF(licenseKey);
			}
			dataout.writeInt(serverDay);
			// schema version of the written data
			dataout.writeInt(3);
			dataout.writeBoolean(pendingUpdate);
			dataout.writeLong(lastSyncTime);
			dataout.writeUTF(hashedSerial);
			dataout.writeBoolean(upgraded);
			dataout.writeInt(extraDays);

			dataout.writeInt(startDay);
			dataout.writeInt(lastDay);
			dataout.writeInt(remainingDays);
			try {
				dataout.writeUTF(userInfo);
			} catch (Exception e) {
			}
			dataout.close();
		} catch (Throwable e) {
			if (dataout != null) {
				try {
					dataout.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	private synchronized void refresh(short promoDays, short promoLimit, short promoStep) {
		final Context context = contextRef.get();
		if (context != null) {
			initCrypto(context);
			boolean loaded = loadState(context);
			if (!loaded) {
				loaded = checkLocalKey(context);
			}
			if (!loaded) {
				loaded = tryLocalLicense(context, promoDays, promoLimit, promoStep);
			}
			onStatusChanged(loaded);
			serverDay = DeviceUtils.getServerDay(contextRef.get());
			if (!loaded) {
				serial = computeSerial(context);
				expiryDay = currentDay();
				lastDay = currentDay();
				activated = false;
				upgraded = false;
				status = 0;
				licenseKey = null;
				schemaVersion = 3;
				hashedSerial = LicenseStore.readSerialInfo(context).first;
			} else {
				if (serial == null) {
					serial = computeSerial(context);
					schemaVersion = 3;
				}
				if (hashedSerial == null) {
					hashedSerial = LicenseStore.readSerialInfo(context).first;
				}
			}
			if (lastDay == 0) {
				lastDay = currentDay();
			}
			if (startDay == 0) {
				if (expiryDay != -1) {
					startDay = expiryDay;
				} else {
					startDay = currentDay();
				}
			}
			applyPromo(context);
			if (pendingUpdate) {
				pendingSerial = computeSerial(context);
				if (pendingSerial.equals(serial)) {
					pendingUpdate = false;
					pendingSerial = null;
				} else {
					if (!activated || status != 2) {
						serial = pendingSerial;
						pendingUpdate = false;
						pendingSerial = null;
					}
				}
			}
			saveState(context);
			scheduleSync(context);
		}
	}

	private void onStatusChanged(boolean loaded) {
		if (loaded && !activated && !upgraded && contextRef != null) {
		}
	}

	private boolean tryLocalLicense(final Context context, final short promoDays, final short promoLimit, final short promoStep) {
		boolean success = true;
		LicenseStore store = new LicenseStore(context);
		store.init(Codec.PRODUCT_ID, (short) trialDays);
		if (store.load()) {
			store.store((short) promoDays, (short) promoLimit, promoStep);
			store.commit();
			if (store.isValid()) {
				final String key = Codec.decode(store.getKey());
				this.activated = true;
				this.status = 3;
				this.licenseKey = key;
			} else {
				status = 0;
				licenseKey = null;
				activated = false;
			}
			expiryDay = currentDay();
			hashedSerial = store.getHashedSerial();
			store.release();
		} else {
			success = false;
		}
		return success;
	}

	public static boolean isValidKey(String key) {
		boolean result = false;
		if (key.length() == 13) {
			for (int i = 0; i < 13; ++i) {
				char c = key.charAt(i);
				if (c < '0' || c > '9') {
					return result;
				}
			}
			result = true;
		}
		return result;
	}

	public static int currentDay() {
		return (int) (System.currentTimeMillis() / DAY_LENGTH);
	}

	private SecretKeySpec createSpec(String secret) {
		// Process keys
		byte[] phraseBytes;
		byte[] keyBytes = secret.getBytes();
		byte[] hashedKey;
		try {
			MessageDigest sha = MessageDigest.getInstance("MD5");
			hashedKey = sha.digest(keyBytes);
			phraseBytes = new SecretKeySpec(hashedKey, "AES").getEncoded();
		} catch (Throwable e1) {
			phraseBytes = keyBytes;
		}
		SecretKeySpec keySpec = new SecretKeySpec(phraseBytes, "AES");
		return keySpec;
	}

	private void scheduleSync(final Context context) {
		if (activated && status == 2 && (pendingSerial != null || isSyncDue())) {
			new DictionaryRegistration(context, new SyncCallback(), licenseKey, getPendingSerial(), getEffectiveSerial(), getPromoDays(), getPromoLimit(), true).start();
		}
	}

	private void applyPromo(Context context) {
		if (schemaVersion < 1) {
			pendingUpdate = true;
		}
	}

	/**
	 * Compute SHA-1 hash
	 *
	 * @return SHA-1 hash encoded in URL-safe base64 on a single line.
	 */
	private String sha1Base64(String inp) {
		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			Log.e("MSDict", "Error initializing SHA1 message digest");
		}
		try {
			md.update(inp.getBytes("ASCII"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] digest = md.digest();
		return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP);
	}

	private void initCrypto(Context ctx) {
		// Set directory key, compute key, init cipher
		dataDirName = "." + sha1Base64(ctx.getPackageName());
		keySpec = createSpec("STORAGE_KEY_PLACEHOLDER");
		try {
			cipher = Cipher.getInstance("AES");
		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchPaddingException e) {
		}
	}

	private boolean checkLocalKey(Context context) {
		boolean success = true;
		if (LicenseChecker.isLicensed(context)) {
			final LicenseStore store = new LicenseStore(context);
			store.init(Codec.PRODUCT_ID, (short) trialDays);
			if (store.load()) {
				activated = true;
				status = 4;
				licenseKey = "";
			} else {
				success = false;
			}
		} else {
			success = false;
		}
		return success;
	}

	private String computeSerial(Context ctx) {
		String phraseBytes = imeiSerial(ctx);
		if (phraseBytes == null) {
			phraseBytes = macSerial(ctx);
		}
		if (phraseBytes == null) {
			phraseBytes = serialFromBuild(ctx);
		}
		if (phraseBytes == null) {
			phraseBytes = randomSerial(ctx);
		}
		Log.v("SerialNumber2", "Device Id is |" + phraseBytes + "|");
		return sha1Base64(phraseBytes);
	}

	private String randomSerial(Context ctx) {
		return UUID.randomUUID().toString();
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private String serialFromBuild(Context ctx) {
		String serialFromBuild = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			serialFromBuild = Build.SERIAL;
		}
		return serialFromBuild;
	}

	private String macSerial(Context ctx) {
		String macSerial = null;
		WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			try {
				Log.v("SerialNumber2", "Wifi manager found.");
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null) {
					macSerial = wifiInfo.getMacAddress();
					Log.v("SerialNumber2", "Mac address is |" + macSerial + "|");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return macSerial;
	}

	private String imeiSerial(Context ctx) {
		String phoneDeviceId = null;
		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			if (mTelephonyMgr != null && mTelephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				Log.v("SerialNumber2", "Device type is " + mTelephonyMgr.getPhoneType());
				phoneDeviceId = mTelephonyMgr.getDeviceId();
				Log.v("SerialNumber2", "Device id from phone is |" + phoneDeviceId + "|");
			}
		} catch (Throwable t) {
		}
		return phoneDeviceId;
	}

	private boolean loadState(Context context) {
		serial = null;
		try {
			readState(context, context.openFileInput(".mssnDatabase2"));
		} catch (FileNotFoundException e) {
		}
		// fall back to the copies kept on the storage locations
		if (serial == null) {
			for (final String locationPath : StorageLocations.getLocations(context, false)) {
				File file = getMetaFile(context, locationPath);
				if (file.exists()) {
					try {
						readState(context, new FileInputStream(file));
					} catch (FileNotFoundException e) {
					}
					if (serial != null) {
						break;
					}
				}
			}
		}
		return (serial != null);
	}

	private void saveState(Context context) {
		if (serial != null) {
			try {
				FileOutputStream out = context.openFileOutput(".mssnDatabase2",
						Context.MODE_PRIVATE);
				writeState(out);
			} catch (FileNotFoundException e) {
			}
			for (String locName : StorageLocations.getLocations(context, false)) {
				File file = getMetaFile(context, locName);
				file.getParentFile().mkdirs();
				file.delete();
				FileOutputStream out;
				try {
					out = new FileOutputStream(file);
					writeState(out);
				} catch (FileNotFoundException e) {
				}
			}
		}
	}

	private boolean isSyncDue() {
		boolean isSyncDue = Math.abs(System.currentTimeMillis() - lastSyncTime) > DAY_LENGTH;
		return isSyncDue;
	}

	public synchronized void setKey(String key) {
		licenseKey = key;
		if (isValidKey(key)) {
			status = 2;
		} else {
			status = 1;
		}
		activated = true;
		Context context = contextRef.get();
		if (context != null) {
			saveState(context);
		}
	}

	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
		saveState(contextRef.get());
	}

	public boolean isUpgraded() {
		return upgraded;
	}

	public synchronized boolean isActivated() {
		return activated;
	}

	public int getStartDay() {
		return startDay;
	}

	public int getDaysUsed() {
		return currentDay() - getStartDay();
	}

	public synchronized int consumeDays() {
		int day = currentDay();
		int remaining = expiryDay >= 0 && day >= expiryDay ? trialDays - (day - expiryDay) : 0;
		if (remaining < 0) {
			remaining = 0;
		}
		if (remaining == 0) {
			if (expiryDay != -1) {
				expiryDay = -1;
				Context context = contextRef.get();
				if (context != null) {
					saveState(context);
				}
			}
		}
		return updateRemaining(remaining);
	}

	public synchronized boolean isExpired() {
		return !activated && consumeDays() == 0;
	}

	public String getSerial() {
		return serial;
	}

	public synchronized String getPendingSerial() {
		return pendingSerial == null ? null : serial;
	}

	public synchronized String getEffectiveSerial() {
		return pendingSerial != null ? pendingSerial : serial;
	}

	public synchronized int getPromoDays() {
		return promoDays;
	}

	public synchronized int getPromoLimit() {
		return promoLimit;
	}

	public String readKeyResource() {
		String result = null;
		InputStream stream = null;
		try {
			stream = getClass().getResourceAsStream("/Resources/key");
			if (stream != null) {
				StringBuilder b = new StringBuilder(13);
				for (int i = 0; i < 13; ++i) {
					int n = stream.read();
					if (n >= (int) '0' && n <= (int) '9') {
						b.append((char) n);
					} else {
						return result;
					}
				}
				if (b.length() == 13) {
					result = b.toString();
				}
			}
		} catch (Throwable e) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Throwable e1) {
				}
			}
		}
		return result;
	}

	public void extend() {
		upgraded = true;
		extraDays = 6;
		Context context = contextRef.get();
		if (context != null) {
			saveState(context);
		}
	}
}
