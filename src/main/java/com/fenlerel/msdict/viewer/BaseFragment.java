/*
 * A base fragment that manages an optional banner ad and native ad. bannerVisible starts true, is
 * saved across recreation, and is reapplied by onResume and onExpired through setAdVisible.
 * setNativeAd and setNativeAdListener each reapply the stored listener, so the native ad gets it
 * whichever is set first. onDestroy releases both ads.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.fenlerel.monetization.SmartNativeAd;
import com.fenlerel.msdict.viewer.dictionary.RegistrationManager;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;

public abstract class BaseFragment extends Fragment implements MSDictApp.Listener, RegistrationManager.RegistrationCallback {
    private static final String KEY_SHOW_BANNER = "KEY_SHOW_BANNER";
    private SmartNativeAd.SmartNativeAdListener nativeAdListener;
    private boolean bannerVisible;
    protected SmartAdBanner bannerAd;
    protected SmartNativeAd nativeAd;

    public void setNativeAdListener(SmartNativeAd.SmartNativeAdListener nativeAdListener) {
        // Stored even with no native ad yet, so setNativeAd can attach it later.
        this.nativeAdListener = nativeAdListener;
        if (null != nativeAd)
            nativeAd.setSmartNativeAdListener(nativeAdListener);
    }

    protected void setNativeAd(SmartNativeAd nativeAd) {
        this.nativeAd = nativeAd;
        setNativeAdListener(nativeAdListener);
    }

    public void setAdVisible(boolean visible) {
        updateAdVisibility(visible, true);
    }

    /**
     * ArticleFragment skips loading and refreshing. Otherwise a visible banner loads and a hidden
     * one refreshes the native ad instead. With adIsFree false the native ad is reset for any
     * subclass; setAdVisible passes true, so it never resets.
     */
    public void updateAdVisibility(boolean visible, boolean adIsFree) {
        bannerVisible = visible;
        if (!(this instanceof ArticleFragment)) {
            // update banner ad
            if (null != bannerAd && visible) {
                bannerAd.load(getActivity());
            }
            // update native ad
            if (null != nativeAd && !visible) {
                nativeAd.refresh(getActivity());
            }
        }
        if (!adIsFree && null != nativeAd)
            nativeAd.reset();
    }

    protected void configureActionBar() {
        ((MainActivity) getActivity()).setDrawerEnabled(true);
        ((MainActivity) getActivity()).resetToolbar();
        ((MainActivity) getActivity()).resetToolbar();
    }

    @Override
    public void onExpired() {
        // Reapplies the last stored visibility.
        setAdVisible(bannerVisible);
    }

    @Override
    public void onEvent() {

    }

    protected boolean isMultiPane() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start, or saved state without the key, shows the banner.
        if (savedInstanceState == null) {
            bannerVisible = true;
        } else {
            if (savedInstanceState.containsKey(KEY_SHOW_BANNER)) {
                bannerVisible = savedInstanceState.getBoolean(KEY_SHOW_BANNER);
            } else
                bannerVisible = true;
        }
    }

    @Override
    public void onDestroy() {
        if (bannerAd != null)
            bannerAd.destroy();
        if (null != nativeAd) {
            nativeAd.destroyAdmobLoader();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        setAdVisible(bannerVisible);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean(KEY_SHOW_BANNER, bannerVisible);
    }
}
