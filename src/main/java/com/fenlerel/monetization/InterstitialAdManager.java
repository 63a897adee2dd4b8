package com.fenlerel.monetization;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.ads.h;
import com.facebook.ads.j;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.ads.AdAvailability;
import com.fenlerel.msdict.ads.AdManager;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

/**
 * Keeps one interstitial loading or ready at a time from Smaato, AdMob or Facebook. It follows a
 * remote-config network order and moves to the next network when a load fails. It is also the
 * listener for the Facebook and Smaato ads.
 */
public class InterstitialAdManager implements j, com.smaato.soma.interstitial.c {

    private Context context;
    private String[] networkOrder;
    private com.smaato.soma.interstitial.b smaatoAd;
    private InterstitialAd admobAd;
    private h facebookAd;

    //keep track of current ad's loaded network type
    private AdNetwork network;

    //keep track of when ad was loaded to determine its expiration
    private long smaatoLoadTime;
    private long admobLoadTime;
    private long facebookLoadTime;
    /**
     * Constructor for InterstitialAdManager
     *
     * @param context context to use
     */
    public InterstitialAdManager(Context context) {
        this.context = context;
        this.smaatoLoadTime = 0;
        this.admobLoadTime = 0;
        this.facebookLoadTime = 0;
        this.network = AdNetwork.None;
    }

    //--------------------------------------------------------------------------------------------
    // LOADING
    //--------------------------------------------------------------------------------------------
    private AdNetwork selectNetworkToLoad(String from) {
        AdNetwork selected = AdNetwork.None;
        boolean isAdConfigured = AdAvailability.isAvailable(this.context);
        boolean canShowAd = AdManager.shouldShowAds(this.context);

        if (isAdConfigured && canShowAd) {
            from = findAvailableNetwork(context, from);

            switch (from) {
                case "smaato":
                    if (canLoadSmaato()) {
                        selected = AdNetwork.Smaato;
                    }

                    break;
                case "admob":
                    if (canLoadAdMob()) {
                        selected = AdNetwork.AdMob;
                    }
                    break;
                case "facebook":
                    if (canLoadFacebook()) {
                        selected = AdNetwork.Facebook;
                    }
                    break;
            }
        }

        return selected;
    }

    /**
     * Walks networkOrder cyclically, starting after 'from', for at most networkOrder.length steps.
     * It returns the first network whose SDK is usable, or "none". Example: order
     * ["smaato","admob"], from "none", smaatoAd null: step one yields smaato (skipped), step two
     * yields admob.
     */
    private String findAvailableNetwork(Context context, String from) {
        String chosen = "none";
        boolean sdkFound = false;

        for (int i = 0; networkOrder != null && i < networkOrder.length; ++i) {
            chosen = nextNetwork(from);

            switch (chosen) {
                case "admob":
                    //to know if ad can be loaded check "canLoadAdMob"
                    sdkFound = true;
                    break;
                case "facebook":
                    //to know if ad can be loaded check "canLoadFacebook"
                    if (AdManager.hasFacebookInterstitialId(context)) {
                        sdkFound = true;
                    }
                    break;
                case "smaato":
                    //smaato is available only once initialized
                    if (smaatoAd != null) {
                        sdkFound = true;
                    }
                    break;
            }

            if (sdkFound) {
                break;
            } else {
                from = chosen;
            }
        }

        // Set explicitly so a full loop with no usable SDK reports "none" rather than the last
        // name tried.
        if (!sdkFound) chosen = "none";

        return chosen;
    }

    /**
     * Returns the entry after 'from', wrapping to the first entry. A name missing from the order,
     * such as "none", gives index -1 and so yields the first entry. A null order or from is
     * returned unchanged.
     */
    private String nextNetwork(String from) {
        String chosen = from;

        if (networkOrder != null && from != null) {
            //find index
            int index = -1;
            for (int i = 0; i < networkOrder.length; ++i) {
                if (from.equals(networkOrder[i])) {
                    index = i;
                    break;
                }
            }

            //find next item
            if (index < networkOrder.length - 1) {
                chosen = networkOrder[index + 1];
            } else {
                chosen = networkOrder[0];
            }
        }

        return chosen;
    }

    /**
     * Called to initialize the Smaato ad.
     *
     * @param context the current app context
     */
    private void initSmaato(Context context) {
        //get cached preloaded values
        DictionaryManager dbMgr = DictionaryManager.getInstance(context);

        //set listeners
        smaatoAd = new com.smaato.soma.interstitial.b(context);
        smaatoAd.a(this);

        // These size and time values are the ones canLoadSmaato requires to differ from -1.
        smaatoAd.getAdSettings().a(dbMgr.getSmaatoPublisherId());
        smaatoAd.getAdSettings().b(dbMgr.getSmaatoInterstitialSpaceId());

        //disable location updates
        smaatoAd.setLocationUpdateEnabled(false);

        smaatoAd.getAdSettings().a(false);
    }

    /**
     * Get the next available network and load it.
     *
     * @param from current network to use as reference
     */
    private void loadNetwork(String from) {
        //load the next available network
        switch (findAvailableNetwork(context, from)) {
            case "admob":
                //check admob can be loaded
                if (canLoadAdMob()) {
                    loadAdMob();
                }
                break;
            case "facebook":
                // Each network is gated by its canLoad check, so a failing network is not reloaded
                // at once when the order wraps back to it.
                if (canLoadFacebook()) loadFacebook();
                break;
            case "smaato":
                if (canLoadSmaato()) loadSmaato();
                break;
        }
    }

    /**
     * Reports the network recorded by the load callbacks, but only while that network's ad still
     * reports ready.
     */
    private AdNetwork getReadyNetwork() {
        AdNetwork selected = AdNetwork.None;
        boolean isAdConfigured = AdAvailability.isAvailable(this.context);
        boolean canShowAd = AdManager.shouldShowAds(this.context);

        if (isAdConfigured && canShowAd) {
            if (networkOrder == null) return selected;

            //find the ready network
            String currentNetwork = network.name().toLowerCase();

            // The enum name is lowercased so it matches the "admob", "facebook" and "smaato"
            // strings used in the order.
            switch (currentNetwork) {
                case "admob":
                    //admob is ready
                    if (admobAd != null && admobAd.isLoaded()) {
                        selected = AdNetwork.AdMob;
                    }
                    break;
                case "facebook":
                    //facebook is ready
                    if (facebookAd != null && facebookAd.c()) {
                        selected = AdNetwork.Facebook;
                    }
                    break;
                case "smaato":
                    //smaato is ready
                    if (smaatoAd != null && smaatoAd.e()) {
                        selected = AdNetwork.Smaato;
                    }

                    break;
            }
        }

        return selected;
    }

    //use this method to determine if valid network was determined and selected
    private boolean isNetworkSelected() {
        return network != AdNetwork.None;
    }

    //check for ad expiration based on when it was loaded
    private boolean isAdExpired() {
        // loadTime holds the ad's age here. It stays -1 for None, so None never counts as expired.
        // The limit is 30 * 60 * 1000 = 1,800,000 ms.
        long currentTime = System.currentTimeMillis(), loadTime = -1;

        //depending on network, subtract corresponding load time from current time
        switch (network) {
            case AdMob:
                loadTime = currentTime - admobLoadTime;
                break;
            case Facebook:
                loadTime = currentTime - facebookLoadTime;
                break;
            case Smaato:
                loadTime = currentTime - smaatoLoadTime;
                break;
        }

        //expire if more than 30 mins have passed since loading
        return loadTime > 30 * 60 * 1000;
    }

    private void loadAdMob() {
        //initialize admob ad
        String admobId = DictionaryManager.getInstance(context).getAdmobInterstitialId();

        // Each load builds a new InterstitialAd; the previous one loses its listener, so it no
        // longer reloads itself or moves the network. network stays None until onAdLoaded sets it.
        if (admobAd != null)
            admobAd.setAdListener(null);
        admobAd = new InterstitialAd(context);
        admobAd.setAdListener(new AdMobListener(admobAd));
        admobAd.setAdUnitId(admobId);

        //make immersive if available
        if (Build.VERSION.SDK_INT >= 19)
            admobAd.setImmersiveMode(true);

        //clear network label
        network = AdNetwork.None;

        //load
        com.google.android.gms.ads.AdRequest adRequest =
                new com.google.android.gms.ads.AdRequest.Builder().build();

        admobAd.loadAd(adRequest);
        // Stamped when the request is issued, so both expiry and the 5-second reload gap count
        // from the request.
        admobLoadTime = System.currentTimeMillis();
    }

    /**
     * Bound to one ad instance. It reloads that same instance after the ad opens, closes or leaves
     * the app, so another ad can be ready for the next show.
     */
    private class AdMobListener extends AdListener {
        InterstitialAd ad;

        private AdMobListener(InterstitialAd ad) {
            super();
            this.ad = ad;
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();

            //load the ad again
            com.google.android.gms.ads.AdRequest adRequest =
                    new com.google.android.gms.ads.AdRequest.Builder().build();
            ad.loadAd(adRequest);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Passes to the network after AdMob in the order. If the order wraps back to AdMob, it
            // reloads only when canLoadAdMob allows.
            super.onAdFailedToLoad(errorCode);

            //fetch next ad network from admob
            loadNetwork("admob");
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();

            //load the ad again
            com.google.android.gms.ads.AdRequest adRequest =
                    new com.google.android.gms.ads.AdRequest.Builder().build();
            ad.loadAd(adRequest);
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();

            // Only a successful load marks AdMob as the ready network.
            network = AdNetwork.AdMob;
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();

            //load the ad again
            com.google.android.gms.ads.AdRequest adRequest =
                    new com.google.android.gms.ads.AdRequest.Builder().build();
            ad.loadAd(adRequest);
        }
    }

    private void loadFacebook() {
        //get cached preloaded values
        DictionaryManager dbMgr = DictionaryManager.getInstance(context);

        // The Facebook placement id comes from getFacebookInterstitialId.
        String facebookId = dbMgr.getFacebookInterstitialId();

        //destroy the previous fb ad
        if (facebookAd != null)
            facebookAd.b();

        // Any previous ad was passed to b() above before this replaces it.
        facebookAd = new h(context, facebookId);
        facebookAd.a(this);

        //clear set network label
        network = AdNetwork.None;

        //load
        facebookAd.a();
        facebookLoadTime = System.currentTimeMillis();
    }

    //facebook ad loaded
    @Override
    public void a(com.facebook.ads.a_2 ad) {
        network = AdNetwork.Facebook;
    }

    //facebook ad failed
    @Override
    public void a(com.facebook.ads.a_2 ad, com.facebook.ads.c error) {
        //fetch next ad network from facebook
        loadNetwork("facebook");
    }

    @Override
    public void b(com.facebook.ads.a_2 ad) {
    }

    @Override
    public void c(com.facebook.ads.a_2 ad) {
    }

    @Override
    public void d(com.facebook.ads.a_2 ad) {
    }

    @Override
    public void e(com.facebook.ads.a_2 ad) {
    }

    /**
     * smaatoAd must be non-null here. Callers reach this only after findAvailableNetwork has seen
     * it set.
     */
    private void loadSmaato() {
        //clear network label
        network = AdNetwork.None;

        //load
        smaatoAd.f();
        smaatoLoadTime = System.currentTimeMillis();
    }

    //smaato ad ready
    @Override
    public void c() {
        network = AdNetwork.Smaato;
    }

    @Override
    public void d() {
    }

    @Override
    public void e() {
    }

    @Override
    public void f() {
    }

    //smaato ad failed
    @Override
    public void g() {
        //fetch next ad network from smaato
        loadNetwork("smaato");
    }

    //--------------------------------------------------------------------------------------------
    // GETTERS
    //--------------------------------------------------------------------------------------------
    private void fetchNetworkOrder() {
        // The order is dash-separated, so "smaato-admob-facebook" gives three entries. An empty
        // value leaves networkOrder null, which makes every selection return none.
        String order = FirebaseRemoteConfig.getInstance().getString("interstitial_type_new");
        this.networkOrder = null;

        if (!TextUtils.isEmpty(order))
            this.networkOrder = order.split("-");
    }

    /**
     * Check if smaato can be loaded.
     *
     * @return true if valid and should be used.
     */
    private boolean canLoadSmaato() {
        //get cached preloaded values
        DictionaryManager dbMgr = DictionaryManager.getInstance(context);
        // A value of -1 in either field marks Smaato as unconfigured.
        long adSpaceId = dbMgr.getSmaatoInterstitialSpaceId();
        long publisherId = dbMgr.getSmaatoPublisherId();
        long elapse = System.currentTimeMillis() - smaatoLoadTime;

        //check validity conditions
        boolean isValid = (adSpaceId != -1L) && (publisherId != -1L);
        boolean isAdNull = (smaatoAd == null);
        // An existing ad is replaced only if it is not ready and its last request is more than
        // 5000 ms old.
        boolean isAdInvalidated = (smaatoAd != null && !smaatoAd.e() && elapse > 5 * 1000L);

        return isValid && (isAdNull || isAdInvalidated);
    }

    private boolean canLoadAdMob() {
        //get cached preloaded values
        DictionaryManager dbMgr = DictionaryManager.getInstance(context);
        String admobId = dbMgr.getAdmobInterstitialId();
        // Unlike the other two networks, an existing AdMob ad may be reloaded after 5 seconds even
        // if it has loaded.
        long elapse = System.currentTimeMillis() - admobLoadTime;

        //admob id should not be null
        boolean isValid = (admobId != null);
        //admob view should be null
        boolean isAdNull = (admobAd == null);
        //admob view should have a view but is invalidated since a number of seconds before
        boolean isInvalidated = isAdNull || elapse > 5 * 1000L;

        //admob can be loaded if the ad id is valid and the ad is missing or invalidated
        return isValid && (isAdNull || isInvalidated);
    }

    private boolean canLoadFacebook() {
        //get cached preloaded values
        DictionaryManager dbMgr = DictionaryManager.getInstance(context);
        String facebookId = dbMgr.getFacebookInterstitialId();
        long elapse = System.currentTimeMillis() - facebookLoadTime;

        //facebook is valid if id is not null
        boolean isValid = (facebookId != null);
        //facebook is considered invalidated if it's a number of seconds old
        boolean isAdNull = facebookAd == null;
        boolean isAdInvalidated = ((facebookAd != null && !facebookAd.c()) && (elapse > 5 * 1000L));

        return (isValid) && (isAdNull || isAdInvalidated);
    }

    //--------------------------------------------------------------------------------------------
    // PUBLIC
    //--------------------------------------------------------------------------------------------
    public void resetNetwork() {
        //clear set network label
        network = AdNetwork.None;
    }

    /**
     * Returns early while a loaded ad is under 30 minutes old. Otherwise it re-reads the order and
     * starts one load from the order's first network.
     */
    public void prepareAd(Context context) {
        //check if current ad already loaded and less than 30 mins have elapsed on it
        if (isNetworkSelected() && !isAdExpired())
            return;

        //get network order from remote config
        fetchNetworkOrder();

        // Smaato is initialized before selection because findAvailableNetwork treats a null
        // smaatoAd as unavailable.
        if (smaatoAd == null && AdManager.hasSmaatoInterstitialIds(context)) {
            initSmaato(context);
        }

        // "none" is never in the order, so selection starts at the first entry.
        AdNetwork loadNetwork = selectNetworkToLoad("none");

        if (loadNetwork == AdNetwork.Smaato    ) {
            loadSmaato();
        }
        else if (loadNetwork == AdNetwork.Facebook) {
            loadFacebook();
        }
        else if (loadNetwork == AdNetwork.AdMob   ) {
            loadAdMob();
        }
    }

    /**
     * Listeners are cleared before the ads are disposed and dropped. The null fields make the
     * canLoad checks treat every network as needing a fresh ad.
     */
    public void release() {
        //remove listeners and remove ads
        if (admobAd != null)
            admobAd.setAdListener(null);

        if (facebookAd != null) {
            facebookAd.a(null);
            facebookAd.b();
        }

        if (smaatoAd != null) {
            smaatoAd.a((com.smaato.soma.interstitial.c) null);
            smaatoAd.a();
        }

        //remove references
        smaatoAd = null;
        admobAd = null;
        facebookAd = null;
    }

    //--------------------------------------------------------------------------------------------
    // PRIVATE ENUMERATOR
    //--------------------------------------------------------------------------------------------
    private enum AdNetwork {Smaato, AdMob, Facebook, None}

    /**
     * Shows the ready ad and returns true. When no ad is ready it releases everything and returns
     * false. Either way a new load starts.
     */
    public boolean showAd(Context context) {
        boolean isValidAd = true;
        AdNetwork readyNetwork = getReadyNetwork();

        //show the current ad network
        if (readyNetwork == AdNetwork.Smaato) {
            //show the smaato ad
            smaatoAd.b();
        } else if (readyNetwork == AdNetwork.AdMob) {
            //show admob ad
            admobAd.show();
        } else if (readyNetwork == AdNetwork.Facebook) {
            //show facebook ad
            facebookAd.d();
        } else {
            // Because release leaves smaatoAd null, the prepareAd call below re-initializes Smaato
            // when it is enabled.
            release();
            isValidAd = false;
        }

        // Clearing network after a show stops prepareAd from returning early on the ad just used.
        if (isValidAd)
            resetNetwork();

        //initiate the next load
        prepareAd(context);
        return isValidAd;
    }

}
