// Stand-in for the app store's licence check, which is not rebuilt here: it always refuses.
package com.fenlerel.msdict.config;

import android.content.Context;

public class LicenseChecker {
	public static boolean isLicensed(Context context) {
		return false;
	}
}
