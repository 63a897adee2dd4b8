package com.fenlerel.licensing;

/**
 * Settings shared by the licence and registration stores: the version of the files they write and
 * the platform bit a licence must carry to be used here.
 */
public class LicenseConfig {
	public static final LicenseConfig DEFAULT = new LicenseConfig(1, 0x04);

	public final int version;
	public final int platformMask;

	public LicenseConfig(int version, int platformMask) {
		this.version = version;
		this.platformMask = platformMask;
	}
}
