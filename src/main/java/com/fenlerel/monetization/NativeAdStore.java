/*
 * Process-wide singleton that holds one reference each to an l object, a NativeAppInstallAd and a
 * NativeContentAd, so one component can store them and another can read them. Each setter replaces
 * the earlier reference, and each getter returns null until its setter has run.
 */
package com.fenlerel.monetization;

import com.facebook.ads.l;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class NativeAdStore {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static NativeAdStore instance = new NativeAdStore();
    private l facebookAd;
    private NativeAppInstallAd appInstallAd;
    private NativeContentAd contentAd;

    private NativeAdStore() {
    }

    public static NativeAdStore getInstance() {
        return instance;
    }

    public void setFacebookAd(l ad) {
        this.facebookAd = ad;
    }

    public void setAppInstallAd(NativeAppInstallAd ad) {
        appInstallAd = ad;
    }

    public void setContentAd(NativeContentAd ad) {
        contentAd = ad;
    }

    public l getFacebookAd() {
        return facebookAd;
    }

    public NativeContentAd getContentAd() {
        return contentAd;
    }

    public NativeAppInstallAd getAppInstallAd() {
        return appInstallAd;
    }

}
