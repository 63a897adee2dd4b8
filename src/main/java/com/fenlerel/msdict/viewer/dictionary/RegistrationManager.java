/*
 * Keeps the device's registration id and paid state, held by the RegistrationStore base class and
 * persisted in two copies: a private app file and a per-version file on external storage. Loading
 * tries the private file first; saving writes both, but only when the store reports a change.
 * checkRegistered grants access on a billing entitlement or a full-feature build before consulting
 * the store and then the serial activation.
 */
package com.fenlerel.msdict.viewer.dictionary;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.licensing.LicenseConfig;
import com.fenlerel.msdict.config.SerialManager;
import com.fenlerel.msdict.viewer.MSDictApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class RegistrationManager extends RegistrationStore {
	Context context;

	public static interface RegistrationCallback {
		void onExpired();
	}

	public static interface RegistrationListener {
		void onRegistrationChanged();
	}
	
	public static String getRegistrationId(Context context) {
		return new RegistrationManager(context).getId();
	}
	
	/**
	 * Subscribers get 365; others get the serial manager's consumeDays count, or 30 when there is
	 * no serial manager.
	 */
	public int getDaysLeft() {
		int count = 365;
		if (!DictionaryManager.getInstance(context).isSubscribed()) {
			SerialManager m1 = SerialManager.getInstance();
			count = m1 != null ? m1.consumeDays() : 30; 
		}
		return count;
	}

	
	/**
	 * Keeps only ASCII digits, e.g. "0a:1b:2c" gives "012".
	 */
	private static String digitsOnly(String value) {
		StringBuffer res = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < '0' || c > '9') continue;
			res.append(c);
		}
		return res.toString();
	}
	
	/**
	 * Prefers the telephony device id, then the Wi-Fi MAC address, each reduced to digits; a null
	 * or any exception falls through to the next source. The last resort is two random numbers
	 * from 0 to 65534 joined by a hyphen, such as "4821-30517".
	 */
	String generateId() {
		try {
		TelephonyManager m1 = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (m1 != null) {
			String s1 = m1.getDeviceId();
			if (s1 != null) {
				return digitsOnly(s1);
			}
		}
		} catch (Exception e) {
		}
		try {
		WifiManager m2 = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (m2 != null) {
			WifiInfo m3 = m2.getConnectionInfo();
			String s2 = m3.getMacAddress();
			if (s2 != null) {
				return digitsOnly(s2);
			}
		}
		} catch (Exception e) {
		}
		Random r = new Random();
		return r.nextInt(65535) + "-" + r.nextInt(65535);
	}

	@Override
	public String getId() {
		// The first call generates and saves an id, so later calls return the stored one.
		String s = super.getId();
		if (s == null) {
			super.setId(s = generateId());
			saveRegistration();
		}
		return s;
	}

	@Override
	public boolean checkRegistered(int idx, int flags) {
		if (BillingManager.checkEntitlement(context) || MSDictApp.isFullFeatureApp(context)) {
			return true;
		}
		boolean subscribed = super.checkRegistered(idx, flags);
		// Saved after the store check because that check may change the store; saveRegistration
		// writes nothing otherwise.
		saveRegistration();
		if (!subscribed) {
			SerialManager m2 = SerialManager.getInstance();
			if (m2 != null) {
				subscribed = m2.isActivated();
			}
		}
		return subscribed;
	}

	protected static RegistrationManager instance;
	
	public static RegistrationManager getInstance(Context context) {
		if (instance == null) {
			instance = new RegistrationManager(context);
			instance.loadRegistration();
		}
		return instance;
	}

	/**
	 * Creates a hidden folder named after the package on external storage and names the file after
	 * the app's version code, so each version code keeps its own copy.
	 */
	static File getRegistrationFile(Context context) throws PackageManager.NameNotFoundException {
		File extStorage = Environment.getExternalStorageDirectory();
		String regPath = "/Android/data/." + context.getPackageName();
		File regDir = new File(extStorage, regPath);
		regDir.mkdirs();
		PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		return new File(regDir, String.valueOf(pi.versionCode));
	}

	protected RegistrationManager(Context context) {
		// The expiry days come from DictionaryManager, so building this also builds that manager
		// if needed.
		super(LicenseConfig.DEFAULT, DictionaryManager.getInstance(context).getExpiryDays());
		this.context = context.getApplicationContext();
		loadRegistration();
	}

	/**
	 * The first source that loads wins; when neither does, errors are swallowed and the store
	 * keeps what it held.
	 */
	protected void loadRegistration() {
		try {
			FileInputStream is = context.openFileInput(".reginfo");
			try {
				load(is);
			} finally {
				is.close();
			}
			return;
		} catch (IOException e) {
		}
		try {
			FileInputStream is = new FileInputStream(getRegistrationFile(context));
			try {
				load(is);
			} finally {
				is.close();
			}
			return;
		} catch (Exception e) {
		}
	}

	/**
	 * Each copy's failure is ignored on its own, so a failing private write still tries the
	 * external file.
	 */
	public void saveRegistration() {
		if (!isChanged()) {
			return;
		}
		try {
			FileOutputStream os = context.openFileOutput(".reginfo", Context.MODE_PRIVATE);
			try {
				save(os);
			} finally {
				os.close();
			}
		} catch (IOException ignore) {
		}

		try {
			FileOutputStream os = new FileOutputStream(getRegistrationFile(context));
			try {
				save(os);
			} finally {
				os.close();
			}
		} catch (Exception e) {
		}
	}

}
