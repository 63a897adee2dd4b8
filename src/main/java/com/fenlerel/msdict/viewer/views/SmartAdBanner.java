/*
 * Stacks AdMob, Facebook and Smaato banners, two native-ad containers and a go-premium image in
 * one FrameLayout, and chooses among them by an order read from remote config. load() reads that
 * order and calls showBanner, which resolves the next available type and starts its request. Each
 * failure callback calls showBanner again with its own type, so the chain walks down the
 * configured order until a network loads, or it ends at the go-premium image or hides the view.
 * Success callbacks hide every child before revealing their own. The visible flag, the per-network
 * loaded flags and the request timestamps are shared by the listeners and the load methods, and
 * they keep repeated requests at least 1500 ms apart.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.ads.l;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.ads.AdManager;
import com.fenlerel.msdict.ads.BitmapUtils;
import com.fenlerel.msdict.ads.DisplayUtils;
import com.fenlerel.msdict.config.DeviceUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.R.bool;
import com.fenlerel.msdict.viewer.R.color;
import com.fenlerel.msdict.viewer.R.id;
import com.fenlerel.msdict.viewer.R.layout;
import com.fenlerel.msdict.viewer.R.string;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.smaato.soma.b_2;
import com.smaato.soma.c_2;
import com.smaato.soma.d_2;
import com.smaato.soma.j;
import com.smaato.soma.u;

import java.util.ArrayList;
import java.util.List;

/**
 * The SmartBanner component.
 */
public class SmartAdBanner extends FrameLayout
{
	/**
	 * Set true by showBanner and false by hide(). Every listener checks it before revealing a view
	 * or falling back, so callbacks that arrive after hide() change nothing on screen.
	 */
	private boolean visible = false;
	/**
	 * Set true only by a success callback that runs while visible. adMobLoaded is cleared by
	 * showGoPremium, facebookLoaded by loadFacebook and smaatoLoaded by onTimeout. While one is
	 * true, the matching throttle check refuses a new request.
	 */
	private boolean adMobLoaded = false;
	private boolean facebookLoaded = false;
	private boolean smaatoLoaded = false;

	/**
	 * -1 means no request has been made yet. Otherwise each holds System.currentTimeMillis() of
	 * the last request, which the throttle checks compare against 1500 ms.
	 */
	private long admobLoadTime = -1;
	private long admobNativeLoadTime = -1;
	private long facebookLoadTime = -1;
	private long facebookNativeLoadTime = -1;
	private long smaatoLoadTime = -1;

	/**
	 * Read once in the constructor. A null or empty id makes isBannerTypeAvailable reject the
	 * matching type.
	 */
	private String admobId;
	private String facebookId;
	private String admobNativeId;
	private String facebookNativeId;

	/**
	 * Copied into the Smaato ad settings by createSmaatoBanner, so they must be set before it
	 * runs.
	 */
	private long smaatoPublisherId;
	private long smaatoAdSpaceId;

	// Banner types in fallback order, read from the "banner_type_new" remote config value:
	// "admob" | "admob_n" | "facebook" | "facebook_n" | "smaato" | "ms" | "none"
	private String[] bannerTypes;

	private AdView admobBanner;
	/**
	 * Becomes null after destroy(). loadFacebook and FacebookBannerListener then build a new one
	 * and add it as a child.
	 */
	private com.facebook.ads.g facebookBanner;
	private ImageView goPremiumView;
	private View facebookNativeView;
	private FrameLayout admobNativeView;
	/**
	 * Replaced on every AdMob native request. The previous instance is retired through
	 * destroyAds() first.
	 */
	private NativeAdListener nativeAdListener;
	/**
	 * Replaced on every Facebook native request. Before a replacement, the previous object gets
	 * u().
	 */
	private l facebookNativeAd;
	private j smaatoBanner;
	private SmaatoListener smaatoListener;

	/**
	 * onSizeChanged calls this without a null check, so it has to be set before the view's first
	 * size change.
	 */
	private BannerSizeChangedListener bannerSizeListener;
	private GoPremiumListener goPremiumListener;

	/**
	 * Every Facebook banner created by createFacebookBanner is appended here, including ones
	 * created again after destroy() cleared the field, and destroy() takes it out again.
	 */
	public static List<com.facebook.ads.g> facebookAds = new ArrayList<>();

	/**
	 * The ids must be read before the create methods run, because each of those methods copies the
	 * id fields into its view. createSmaatoBanner also builds smaatoListener, which starts its
	 * 5000 ms timeout at this point.
	 */
	public SmartAdBanner(Context context, AttributeSet attrs) {
		super(context, attrs);

		DictionaryManager dm = DictionaryManager.getInstance(context);
		admobId = dm.getAdmobBannerId();
		admobNativeId = dm.getAdmobNativeId();
		facebookId = dm.getFacebookBannerId();
		facebookNativeId = dm.getFacebookNativeId();
		smaatoPublisherId = dm.getSmaatoPublisherId();
		smaatoAdSpaceId = dm.getSmaatoBannerSpaceId();

		smaatoBanner = createSmaatoBanner(context);
		admobBanner = createAdMobBanner(context);
		facebookBanner = createFacebookBanner(context);
		goPremiumView = createGoPremiumView(context);
		facebookNativeView = createFacebookNativeView(context);
		admobNativeView = createAdMobNativeView(context);

		// In a FrameLayout, later children draw above earlier ones. hideAllBanners then sets all
		// six to GONE before the first request.
		addView(smaatoBanner);
		addView(admobBanner);
		addView(facebookBanner);
		addView(goPremiumView);
		addView(facebookNativeView);
		addView(admobNativeView);

		hideAllBanners();

		// Reads the remote order and starts the first request, so the banner begins loading as
		// soon as it is inflated.
		load(context);
	}

	/**
	 * Full width, wrap-content height, centred, with AdSize.SMART_BANNER. The listener keeps the
	 * context so its failure path can call showBanner.
	 */
	private AdView createAdMobBanner(final Context context) {
		AdView adMobBanner = new AdView(context);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		adMobBanner.setLayoutParams(layoutParams);
		adMobBanner.setAdSize(AdSize.SMART_BANNER);
		adMobBanner.setBackgroundResource(color.color_ad_background);
		adMobBanner.setAdUnitId(admobId);
		AdMobBannerListener adListener = new AdMobBannerListener(context);
		adMobBanner.setAdListener(adListener);
		return adMobBanner;
	}

	/**
	 * Uses com.facebook.ads.f.d when the multi_pane_layout resource is true, and
	 * com.facebook.ads.f.c otherwise. Every banner built here is also added to the static
	 * facebookAds list.
	 */
	private com.facebook.ads.g createFacebookBanner(final Context context) {
		com.facebook.ads.f fbSize = com.facebook.ads.f.c;
		if (isMultiPane(context)) {
			fbSize = com.facebook.ads.f.d;
		}

		com.facebook.ads.g fbBanner = new com.facebook.ads.g(context, facebookId, fbSize);
		FacebookBannerListener adListener = new FacebookBannerListener(context);
		fbBanner.setAdListener(adListener);
		facebookAds.add(fbBanner);
		return fbBanner;
	}

	/**
	 * Also assigns the smaatoListener field as a side effect. The 320 x 50 dp size is converted to
	 * pixels twice: once for the layout params and once for the ad settings. Auto reload is on
	 * with frequency 60, and location updates are off.
	 */
	private j createSmaatoBanner(final Context context) {
		j smaatoBanner = new j(context);
		smaatoListener = new SmaatoListener(context);
		smaatoBanner.getAdSettings().a(b_2.DEFAULT);
		smaatoBanner.getAdSettings().a(smaatoPublisherId);
		smaatoBanner.getAdSettings().b(smaatoAdSpaceId);

		smaatoBanner.setAutoReloadEnabled(true);
		smaatoBanner.setAutoReloadFrequency(60);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)DisplayUtils.dpToPx(320), (int)DisplayUtils.dpToPx(50));
		layoutParams.gravity = Gravity.CENTER;
		smaatoBanner.setLayoutParams(layoutParams);
		smaatoBanner.getAdSettings().a((int)DisplayUtils.dpToPx(320));
		smaatoBanner.getAdSettings().b((int)DisplayUtils.dpToPx(50));
		smaatoBanner.setLocationUpdateEnabled(false);
		return smaatoBanner;
	}

	/**
	 * A click logs an analytics event first. It then notifies goPremiumListener, but only if one
	 * has been set.
	 */
	private ImageView createGoPremiumView(final Context context) {
		ImageView goPremiumView = new ImageView(context);
		goPremiumView.setImageResource(R.drawable.banner_go_premium);
		goPremiumView.setBackgroundResource(color.color_ad_background);
		goPremiumView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsLogger.logEvent(context, "Banner_Go_Premium_Click");
				if (goPremiumListener != null) {
					goPremiumListener.onGoPremiumClicked();
				}
			}
		});

		return goPremiumView;
	}

	private View createFacebookNativeView(Context context) {
		// Passing this as parent with attachToRoot false lets the XML layout attributes become
		// FrameLayout params. The constructor adds the view itself.
		return LayoutInflater.from(context).inflate(layout.native_banner_facebook, this, false);
	}

	private FrameLayout createAdMobNativeView(Context context) {
		// With a null parent, the root's XML layout attributes are not turned into params, so
		// addView gives the view FrameLayout's default ones.
		return (FrameLayout)LayoutInflater.from(context).inflate(layout.native_banner_admob, null);
	}

	/**
	 * On failure it advances past "admob" in the order. On success it hides everything, then
	 * shows, resumes and marks the AdMob banner loaded, but only while visible.
	 */
	private class AdMobBannerListener extends AdListener {
		private Context context;

		private AdMobBannerListener(Context context) {
			this.context = context;
		}

		@Override
		public void onAdFailedToLoad(int errorCode)
		{
			super.onAdFailedToLoad(errorCode);
			if (isVisible()) {
				showBanner(context, "admob");
			}
		}

		@Override
		public void onAdLoaded()
		{
			super.onAdLoaded();
			// Runs even when not visible, so a late success after hide() leaves every child GONE.
			hideAllBanners();
			if (isVisible()) {
				admobBanner.setVisibility(View.VISIBLE);
				admobBanner.resume();

				// Once this is true, shouldRequestAdMob refuses further requests until
				// showGoPremium clears it.
				adMobLoaded = true;
			}
		}
	}

	private class FacebookBannerListener implements com.facebook.ads.d {
		private Context context;

		private FacebookBannerListener(Context context) {
			this.context = context;
		}

		@Override
		public void a(com.facebook.ads.a_2 ad) {

			hideAllBanners();
			if (isVisible()) {
				if (facebookBanner == null) {
					facebookBanner = createFacebookBanner(context);
					addView(facebookBanner);
				}

				facebookBanner.setVisibility(View.VISIBLE);
				facebookLoaded = true;
			}
		}

		@Override
		public void b(com.facebook.ads.a_2 ad) {
		}

		@Override
		public void c(com.facebook.ads.a_2 ad) {
		}

		@Override
		public void a(com.facebook.ads.a_2 ad, com.facebook.ads.c adError) {
			if (isVisible()) {
				showBanner(context, "facebook");
			}
		}
	}

	// Native facebook listener
	private class FacebookNativeListener implements com.facebook.ads.d {
		private Context context;

		private FacebookNativeListener(Context context) {
			this.context = context;
		}

		@Override
		public void a(com.facebook.ads.a_2 ad) {
			try {
				try {
					hideAllBanners();
				} catch (NullPointerException e) {
					AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.1");
				}

				// When facebookNativeAd is null below, the container is still made visible but
				// none of its views are filled.
				if (isVisible() && facebookNativeView != null) {
					try {
						facebookNativeView.setVisibility(View.VISIBLE);
					} catch (NullPointerException e) {
						AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.2");
					}

					ImageView adIcon = null;
					try {
						adIcon = (ImageView)facebookNativeView.findViewById(id.imageIcon);
					} catch (NullPointerException e) {
						AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.3");
					}

					Button adCallToAction = null;
					try {
						adCallToAction = (Button)facebookNativeView.findViewById(id.buttonCallToAction);
					} catch (NullPointerException e) {
						AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.4");
					}

					TextView adTitle = null;
					try {
						adTitle = (TextView)facebookNativeView.findViewById(id.textTitle);
					} catch (NullPointerException e) {
						AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.5");
					}

					TextView adBody = null;
					try {
						adBody = (TextView)facebookNativeView.findViewById(id.textBody);
					} catch (NullPointerException e) {
						AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.6");
					}

					LinearLayout adChoicesLayout = null;
					try {
						adChoicesLayout = (LinearLayout)facebookNativeView.findViewById(id.linearAdChoices);
					} catch (NullPointerException e) {
						AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.7");
					}

					if (facebookNativeAd != null) {
						try {
							facebookNativeAd.u();
						} catch (NullPointerException e) {
							AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.8");
						}

						// Set the icon and the texts.
						l.a_2 adIconInfo = null;
						try {
							adIconInfo = facebookNativeAd.e();
						} catch (NullPointerException e) {
							AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.9");
						}

						try {
							l.a(adIconInfo, adIcon);
						} catch (NullPointerException e) {
							AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.10");
						}

						try {
							adCallToAction.setText(facebookNativeAd.i());
						} catch (NullPointerException e) {
							AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.11");
						}

						String title = null;
						try {
							title = facebookNativeAd.g();
						} catch (NullPointerException e) {
							AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.12");
						}

						// A null or empty title leaves the title view as inflated. For a
						// 25-character title, the title gets 2 lines and the body 1. For a
						// 12-character title, the title gets 1 line and the body 2.
						if (!TextUtils.isEmpty(title)) {
							if (title.length() > 20) {
								try {
									adTitle.setMaxLines(2);
								} catch (NullPointerException e) {
									AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.13");
								}

								try {
									adBody.setMaxLines(1);
								} catch (NullPointerException e) {
									AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.14");
								}
							} else {
								try {
									adTitle.setMaxLines(1);
								} catch (NullPointerException e) {
									AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.15");
								}

								try {
									adBody.setMaxLines(2);
								} catch (NullPointerException e) {
									AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.16");
								}
							}

							try {
								adTitle.setText(title);
							} catch (NullPointerException e) {
								AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.17");
							}
						}

						try {
							adBody.setText(facebookNativeAd.h());
						} catch (NullPointerException e) {
							AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.18");
						}

						// Add adChoices icon
						com.facebook.ads.b adChoices = null;
						try {
							adChoices = new com.facebook.ads.b(context, facebookNativeAd, true);
						} catch (NullPointerException e) {
							AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.19");
						}

						try {
							adChoicesLayout.removeAllViews();;
						} catch (NullPointerException e) {
							AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.20");
						}

						try {
							adChoicesLayout.addView(adChoices);
						} catch (NullPointerException e) {
							AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.21");
						}

						// Register the icon, CTA button, title and body to listen for clicks.
						List<View> adClickableViews = new ArrayList<>();
						try {
							// ArrayList accepts null, so a view that was not found above is still
							// added to the list as a null entry.
							adClickableViews.add(adIcon);
						} catch (NullPointerException e) {
							AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.22");
						}

						try {
							adClickableViews.add(adCallToAction);
						} catch (NullPointerException e) {
							AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.23");
						}

						try {
							adClickableViews.add(adTitle);
						} catch (NullPointerException e) {
							AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.24");
						}

						try {
							adClickableViews.add(adBody);
						} catch (NullPointerException e) {
							AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.25");
						}

						try {
							// The root view and the collected views are handed to
							// facebookNativeAd.a together.
							facebookNativeAd.a(facebookNativeView, adClickableViews);
						} catch (NullPointerException e) {
							AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.26");
						}
					}
				}
			} catch (NullPointerException e) {
				AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.27");
			}
		}

		@Override
		public void b(com.facebook.ads.a_2 ad) {
		}

		@Override
		public void c(com.facebook.ads.a_2 ad) {
		}

		@Override
		public void a(com.facebook.ads.a_2 ad, com.facebook.ads.c adError) {
			if (isVisible()) {
				showBanner(context, "facebook_n");
			}
		}
	}

	/**
	 * One instance serves one AdMob native request. Once destroyAds() clears active, any ad
	 * delivered later is destroyed instead of shown. It keeps the last install and content ads so
	 * destroyAds can release them.
	 */
	private class NativeAdListener extends AdListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener, NativeContentAd.OnContentAdLoadedListener
	{
		private Context context;
		private NativeAppInstallAd installAd;
		private NativeContentAd contentAd;
		private boolean active;

		private NativeAdListener(Context context) {
			this.context = context;
			this.active = true;
		}

		private void destroyAds() {
			active = false;
			if (contentAd != null) {
				contentAd.destroy();
			}
			if (installAd != null) {
				installAd.destroy();
			}
		}

		/**
		 * Old content is removed even when not visible, so a hidden container does not keep a
		 * stale ad. The new view is added only while visible.
		 */
		private void showNativeView(View adView) {
			hideAllBanners();

			admobNativeView.removeAllViews();

			if (isVisible()) {
				admobNativeView.setVisibility(View.VISIBLE);
				admobNativeView.addView(adView);
			}
		}

		@Override
		public void onAdFailedToLoad(int errorCode)
		{
			super.onAdFailedToLoad(errorCode);
			if (isVisible()) {
				showBanner(context, "admob_n");
			}
		}

		@Override
		public void onAdOpened() {
			super.onAdOpened();
		}

		@Override
		public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
			// Reached when this listener was retired by a newer request, by showBanner after a
			// Facebook failure, or by destroy().
			if (!active) {
				if (ad != null) {
					ad.destroy();
				}

				return;
			}

			installAd = ad;

			// Inflated against admobNativeView without attaching, so it gets container params.
			// showNativeView attaches it.
			View adView = LayoutInflater.from(context).inflate(layout.native_banner_admob_install, admobNativeView, false);
			NativeAppInstallAdView appInstallAdView = (NativeAppInstallAdView)adView.findViewById(id.ad_install_native);

			TextView txtHeadline = (TextView)appInstallAdView.findViewById(id.ad_install_text_headline);
			ImageView imgIcon = (ImageView)appInstallAdView.findViewById(id.ad_install_image_icon);
			Button btnInstall = (Button)appInstallAdView.findViewById(id.ad_install_button);
			TextView txtPrice = (TextView)appInstallAdView.findViewById(id.ad_install_text_price);
			RatingBar ratingBar = (RatingBar)appInstallAdView.findViewById(id.ad_install_rating);

			txtHeadline.setText(ad.getHeadline());
			imgIcon.setImageDrawable(ad.getIcon().getDrawable());
			btnInstall.setText(ad.getCallToAction());
			CharSequence price = ad.getPrice();
			// A null price leaves the text as inflated. An empty price shows the localized "free"
			// string in upper case, and any other price is shown as given.
			if (price != null) {
				if (price.length() > 0) {
					txtPrice.setText(price);
				} else {
					txtPrice.setText(context.getString(string.free).toUpperCase());
				}
			}

			// The rating goes through toString() into a Float. INVISIBLE keeps the bar's space in
			// the layout when there is no rating.
			if (ad.getStarRating() != null) {
				ratingBar.setVisibility(View.VISIBLE);
				ratingBar.setRating(Float.valueOf(ad.getStarRating().toString()));
			} else {
				ratingBar.setVisibility(View.INVISIBLE);
			}

			// Each subview and the ad are registered with the NativeAppInstallAdView before it is
			// shown.
			appInstallAdView.setHeadlineView(txtHeadline);
			appInstallAdView.setIconView(imgIcon);
			appInstallAdView.setCallToActionView(btnInstall);
			appInstallAdView.setPriceView(txtPrice);
			appInstallAdView.setStarRatingView(ratingBar);
			appInstallAdView.setNativeAd(ad);

			showNativeView(adView);
		}

		@Override
		public void onContentAdLoaded(NativeContentAd ad) {
			if (!active) {
				if (ad != null) {
					ad.destroy();
				}

				return;
			}

			contentAd = ad;

			View view = LayoutInflater.from(context).inflate(layout.native_banner_admob_content, null);

			NativeContentAdView adView = (NativeContentAdView)view.findViewById(id.native_ad_layout);
			adView.setLogoView(adView.findViewById(id.ad_content_icon));
			adView.setHeadlineView(adView.findViewById(id.ad_content_text_headline));
			adView.setCallToActionView(adView.findViewById(id.ad_content_button));
			adView.setAdvertiserView(adView.findViewById(id.ad_content_text_advertiser));

			((TextView)adView.getHeadlineView()).setText(ad.getHeadline());
			((TextView)adView.getCallToActionView()).setText(ad.getCallToAction());
			((TextView)adView.getAdvertiserView()).setText(ad.getAdvertiser());

			NativeAd.Image logo = ad.getLogo();
			// Without a logo, the first image is scaled to 100 x 100 by BitmapUtils. With neither
			// a logo nor images, the icon keeps its inflated content.
			if (logo != null) {
				((ImageView)adView.getLogoView()).setImageDrawable(logo.getDrawable());
			} else {
				List<NativeAd.Image> images = ad.getImages();
				if (images.size() > 0) {
					Bitmap logoBitmap = BitmapUtils.scaleToBitmap(images.get(0).getDrawable(), 100, 100);
					((ImageView)adView.getLogoView()).setImageBitmap(logoBitmap);
				}
			}

			adView.setNativeAd(ad);

			showNativeView(view);
		}
	}

	/**
	 * The constructor runs when createSmaatoBanner builds the view. The 5000 ms check therefore
	 * counts from construction, not from loadSmaato's request. If smaatoLoaded is still false by
	 * then, it falls back.
	 */
	private class SmaatoListener implements d_2 {
		private Context context;

		public SmaatoListener(Context context) {
			this.context = context;

			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					if (!smaatoLoaded) {
						onTimeout();
					}
				}
			}, 5000);
		}

		/**
		 * Advances past "smaato" only while visible. Clearing the flag lets canLoadSmaato allow a
		 * later request once 1500 ms have passed.
		 */
		public void onTimeout() {
			if (isVisible()) {
				showBanner(context, "smaato");
			}

			smaatoLoaded = false;
		}

		@Override
		public void a(c_2 unifiedBannerView, u exc) {
			hideAllBanners();
			if (isVisible()) {
				smaatoBanner.setVisibility(View.VISIBLE);
				smaatoLoaded = true;
			}
		}
	}

	//region Private methods

	private void hideAllBanners()
	{
		// The null checks matter after destroy(), which nulls facebookBanner. The AdMob view is
		// paused while hidden and resumed only where it is made visible again.
		if (smaatoBanner != null) {
			smaatoBanner.setVisibility(View.GONE);
		}
		if (facebookBanner != null) {
			facebookBanner.setVisibility(View.GONE);
		}
		if (admobBanner != null) {
			admobBanner.setVisibility(View.GONE);
			admobBanner.pause();
		}
		if (goPremiumView != null) {
			goPremiumView.setVisibility(View.GONE);
		}
		if (facebookNativeView != null) {
			facebookNativeView.setVisibility(View.GONE);
		}
		if (admobNativeView != null) {
			admobNativeView.setVisibility(View.GONE);
		}
	}

	private void fetchRemoteConfig() {
		// For example, "admob-facebook-ms" becomes ["admob", "facebook", "ms"]. An empty value
		// leaves bannerTypes null, and nextBannerType then returns its input unchanged.
		String bannerTypeConfig = FirebaseRemoteConfig.getInstance().getString("banner_type_new");
		bannerTypes = null;
		if (!TextUtils.isEmpty(bannerTypeConfig)) {
			bannerTypes = bannerTypeConfig.split("-");
		}
	}

	private boolean isMultiPane(Context context) {
		boolean multiPaneLayout = false;
		// A null context yields false, which selects the smaller Facebook size constant.
		if (context != null) {
			multiPaneLayout = context.getResources().getBoolean(bool.multi_pane_layout);
		}

		return multiPaneLayout;
	}

	/**
	 * Clearing adMobLoaded lets a later AdMob attempt request again. The image is set again
	 * because hide() replaces it with a null bitmap.
	 */
	private void showGoPremium() {
		hideAllBanners();

		adMobLoaded = false;
		goPremiumView.setVisibility(View.VISIBLE);
		goPremiumView.setImageResource(R.drawable.banner_go_premium);
		Context context = getContext();
		if (context != null) {
			AnalyticsLogger.logEvent(context, "Banner_Go_Premium_Show");
		}
	}

	private void loadAdMob(Context context) {
		// The banner is shown and resumed before the throttle check, so an already loaded banner
		// reappears without a new request. An empty id skips to the type after "admob".
		if (!TextUtils.isEmpty(admobId)) {
			admobBanner.setVisibility(View.VISIBLE);
			admobBanner.resume();

			if (shouldRequestAdMob()) {
				// The timestamp is taken before loadAd, so the 1500 ms window starts at the
				// request.
				admobLoadTime = System.currentTimeMillis();

				AdRequest adRequest = new AdRequest.Builder().build();
				admobBanner.loadAd(adRequest);
			}
		} else {
			showBanner(context, "admob");
		}
	}

	private void loadAdMobNative(Context context) {
		// Throttled by time alone, whether or not the last request succeeded. Content ads are
		// always requested, and install ads only when DeviceUtils allows them.
		if (canLoadAdMobNative()) {
			NativeAdOptions adOptions = new NativeAdOptions.Builder()
				.setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
				.build();

			// Retiring the old listener makes any ad it receives later get destroyed instead of
			// replacing the new one.
			if (nativeAdListener != null) {
				nativeAdListener.destroyAds();
			}

			nativeAdListener = new NativeAdListener(context);
			AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(context, admobNativeId);
			adLoaderBuilder.forContentAd(nativeAdListener);
			adLoaderBuilder.withAdListener(nativeAdListener);
			adLoaderBuilder.withNativeAdOptions(adOptions);
			if (DeviceUtils.supportsAppInstallAds(context)) {
				adLoaderBuilder.forAppInstallAd(nativeAdListener);
			}
			AdLoader adNativeLoader = adLoaderBuilder.build();

			AdRequest adRequest = new AdRequest.Builder().build();
			adNativeLoader.loadAd(adRequest);
			admobNativeLoadTime = System.currentTimeMillis();
		}
	}

	private void loadFacebookNative(Context context) {
		if (canLoadFacebookNative()) {
			// The previous ad object gets u() before it is dropped. Each new object gets its own
			// FacebookNativeListener, and then b() is called on it.
			if (facebookNativeAd != null) {
				facebookNativeAd.u();
			}

			facebookNativeAd = new l(context, facebookNativeId);
			facebookNativeAd.a(new FacebookNativeListener(context));
			facebookNativeAd.b();
			facebookNativeLoadTime = System.currentTimeMillis();
		}
	}

	private void loadFacebook(Context context) {
		if (!TextUtils.isEmpty(facebookId)) {
			// Resetting the flag makes canLoadFacebook decide by time alone. Calls within 1500 ms
			// of the last request show the banner without asking for another.
			facebookLoaded = false;
			if (facebookBanner == null) {
				facebookBanner = createFacebookBanner(context);
				addView(facebookBanner);
			}
			facebookBanner.setVisibility(View.VISIBLE);

			if (canLoadFacebook()) {
				facebookLoadTime = System.currentTimeMillis();
				facebookBanner.a();
			}
		} else {
			showBanner(context, "facebook");
		}
	}

	private void loadSmaato(Context context) {
		// Without Smaato ids, it continues as if "admob" had failed, so the type after "admob" is
		// tried next.
		if (AdManager.hasSmaatoBannerIds(context)) {
			smaatoBanner.setVisibility(View.VISIBLE);
			if (canLoadSmaato()) {
				smaatoLoadTime = System.currentTimeMillis();
				// The listener is passed to the view before f() is called.
				smaatoBanner.a(smaatoListener);
				smaatoBanner.f();
			}
		} else {
			showBanner(context, "admob");
		}
	}

	/**
	 * Tries at most six successors of previousBannerType. If none is available the result is "ms"
	 * when ads are configured, otherwise "none". That result is still checked by
	 * isBannerTypeAvailable.
	 */
	private String resolveBannerType(Context context, String previousBannerType) {
		// walk the configured banner types until one is available
		String currentBannerType = previousBannerType;
		// Not reset between iterations, but the loop stops as soon as it turns true, so a stale
		// true is never carried forward.
		boolean bannerTypeAvailable = false;
		// Example: bannerTypes is null and the previous type is "none". nextBannerType returns
		// "none" six times, which matches no case. The result is then "ms" when ads are
		// configured, or "none" otherwise.
		for (int idx = 0; idx < 6; idx++) {
			currentBannerType = nextBannerType(context, currentBannerType);

			switch (currentBannerType) {
			case "facebook":
				// Looser than isBannerTypeAvailable: an empty but non-null id counts as available
				// here and is rejected there.
				bannerTypeAvailable = facebookId != null;
				break;
			case "admob":
				bannerTypeAvailable = admobId != null;
				break;
			case "smaato":
				if (AdManager.hasSmaatoBannerIds(context)) {
					bannerTypeAvailable = true;
				}
				break;
			case "facebook_n":
				bannerTypeAvailable = AdManager.hasFacebookNativeId(context);
				break;
			case "admob_n":
				bannerTypeAvailable = AdManager.hasAdmobNativeId(context);
				break;
			case "ms":
				bannerTypeAvailable = true;
				break;
			// Covers "none" and any unknown string from the remote config, so the walk moves on.
			default:
				break;
			}

			if (bannerTypeAvailable) {
				break;
			}
		}

		if (!bannerTypeAvailable) {
			if (AdManager.isAdsConfigured(context)) {
				currentBannerType = "ms";
			} else {
				currentBannerType = "none";
			}
		}
		return currentBannerType;
	}

	/**
	 * A type not found in the list keeps index -1, so the first entry is returned. Example: for
	 * ["admob", "facebook"], "facebook" sits at index 1, the last, so the next type is "ms" when
	 * ads are configured, otherwise "admob". Because "ms" is not in that list, the step after it
	 * is "admob" again.
	 */
	private String nextBannerType(Context context, String currentBannerType) {
		String nextBannerType = currentBannerType;
		int bannerTypeIndex = -1;
		if (bannerTypes != null && currentBannerType != null) {
			for (int i = 0; i < bannerTypes.length; i++) {
				if (currentBannerType.equals(bannerTypes[i])) {
					bannerTypeIndex = i;
					break;
				}
			}
			if (bannerTypeIndex < bannerTypes.length - 1) {
				nextBannerType = bannerTypes[bannerTypeIndex + 1];
			} else {
				if (AdManager.isAdsConfigured(context)) {
					nextBannerType = "ms";
				} else {
					nextBannerType = bannerTypes[0];
				}
			}
		}
		return nextBannerType;
	}

	/**
	 * Returns false for every type when AdManager.shouldShowAds is false. "ms" passes with no id
	 * check, while "none" and unknown strings fail.
	 */
	private boolean isBannerTypeAvailable(Context context, String bannerType) {
		boolean available = true;
		if (!AdManager.shouldShowAds(context)) {
			available = false;
		} else {
			switch (bannerType) {
			case "admob":
				available = !TextUtils.isEmpty(admobId);
				break;
			case "facebook":
				available = !TextUtils.isEmpty(facebookId);
				break;
			case "smaato":
				available = AdManager.hasSmaatoBannerIds(context);
				break;
			case "admob_n":
				available = !TextUtils.isEmpty(admobNativeId);
				break;
			case "facebook_n":
				available = !TextUtils.isEmpty(facebookNativeId);
				break;
			case "ms":
				break;
			case "none":
				available = false;
				break;
			default:
				available = false;
				break;
			}
		}

		return available;
	}

	private boolean isAdMobLoaded() {
		return adMobLoaded;
	}

	private boolean isFacebookLoaded() {
		return facebookLoaded;
	}

	private boolean isSmaatoLoaded() {
		return smaatoLoaded;
	}

	/**
	 * No request yet means request. A loaded banner means never request. Otherwise the answer
	 * depends on time: a request at t is blocked at t + 1000 ms and allowed again at t + 2000 ms.
	 */
	private boolean shouldRequestAdMob() {
		boolean requestAdMob = true;
		if (admobLoadTime != -1) {
			if (!isAdMobLoaded()) {
				long ellapsedTime = System.currentTimeMillis() - admobLoadTime;
				if (ellapsedTime <= 1500) {
					requestAdMob = false;
				}
			} else {
				requestAdMob = false;
			}
		}
		return requestAdMob;
	}

	/**
	 * Only time matters here, because the AdMob native path keeps no loaded flag.
	 */
	private boolean canLoadAdMobNative() {
		boolean canLoadAdMobNative = true;
		if (admobNativeLoadTime != -1) {
			long ellapsedTime = System.currentTimeMillis() - admobNativeLoadTime;
			if (ellapsedTime <= 1500) {
				canLoadAdMobNative = false;
			}
		}
		return canLoadAdMobNative;
	}

	private boolean canLoadFacebookNative() {
		boolean canLoadFacebookNative = true;
		if (facebookNativeLoadTime != -1) {
			long ellapsedTime = System.currentTimeMillis() - facebookNativeLoadTime;
			// The window applies only while an ad object exists. Without one, a request is allowed
			// regardless of time.
			if ((facebookNativeAd != null) && (ellapsedTime <= 1500)) {
				canLoadFacebookNative = false;
			}
		}
		return canLoadFacebookNative;
	}

	/**
	 * Same rule as shouldRequestAdMob: blocked while loaded, otherwise blocked for 1500 ms after
	 * each request.
	 */
	private boolean canLoadFacebook() {
		boolean canLoadFacebook = true;
		if (facebookLoadTime != -1) {
			if (!isFacebookLoaded()) {
				long ellapsedTime = System.currentTimeMillis() - facebookLoadTime;
				if (ellapsedTime <= 1500) {
					canLoadFacebook = false;
				}
			} else {
				canLoadFacebook = false;
			}
		}
		return canLoadFacebook;
	}

	/**
	 * Same rule as shouldRequestAdMob, using smaatoLoaded and smaatoLoadTime.
	 */
	private boolean canLoadSmaato() {
		boolean canLoadSmaato = true;
		if (smaatoLoadTime != -1) {
			if (!isSmaatoLoaded()) {
				long ellapsedTime = System.currentTimeMillis() - smaatoLoadTime;
				if (ellapsedTime <= 1500) {
					canLoadSmaato = false;
				}
			} else {
				canLoadSmaato = false;
			}
		}
		return canLoadSmaato;
	}

	//endregion

	//region Public methods

	public void destroy() {
		// The visible flag is left as it was, so hide() is the call that stops listeners from
		// acting.
		admobBanner.destroy();
		if (facebookBanner != null) {
			facebookBanner.b();
			// Removing the banner keeps the static list from holding a banner this view has
			// released.
			facebookAds.remove(facebookBanner);
		}
		// A later loadFacebook or Facebook success callback builds a new banner, which is added to
		// facebookAds again.
		facebookBanner = null;

		if (nativeAdListener != null) {
			nativeAdListener.destroyAds();
		}

		if (smaatoBanner != null) {
			smaatoBanner.d();
		}
	}

	public void load(Context context) {
		// The config is read again on every call. Passing "none" makes nextBannerType start at the
		// first configured entry, because index -1 plus 1 is 0.
		fetchRemoteConfig();
		showBanner(context, "none");
	}

	/**
	 * previousBannerType names the type that just failed or was skipped, not the one to show.
	 * Setting visible first lets the listeners of the request started here act on their results.
	 */
	public void showBanner(final Context context, String previousBannerType) {
		visible = true;

		// After a Facebook banner failure, the current AdMob native listener is retired, so any
		// native ad it receives later is destroyed rather than shown.
		if ("facebook".equals(previousBannerType) && (nativeAdListener != null)) {
			nativeAdListener.destroyAds();
		}

		String bannerType = resolveBannerType(context, previousBannerType);
		if (isBannerTypeAvailable(context, bannerType)) {
			setVisibility(View.VISIBLE);
			// When DeviceUtils reports no native-ad support, the go-premium image is shown for
			// every resolved type. "ms" also reaches the default case.
			if (DeviceUtils.isNativeAdSupported(context)) {
				switch (bannerType) {
				case "admob":
					loadAdMob(context);
					break;
				case "facebook":
					loadFacebook(context);
					break;
				case "smaato":
					loadSmaato(context);
					break;
				case "facebook_n":
					loadFacebookNative(context);
					break;
				case "admob_n":
					loadAdMobNative(context);
					break;
				default:
					showGoPremium();
					break;
				}
			} else {
				showGoPremium();
			}
		} else {
			// An unavailable result, including "none" or ads being switched off, hides the whole
			// view and clears visible.
			setVisibility(View.GONE);
			hide();
		}
	}

	/**
	 * Tracks the last showBanner or hide() call, not the View's own visibility.
	 */
	public boolean isVisible() {
		return visible;
	}

	public void hide()
	{
		visible = false;
		if ((smaatoBanner != null) && (smaatoListener != null)) {
			// Repeats smaatoBanner.b(smaatoListener) until it returns false.
			while (smaatoBanner.b(smaatoListener)) {
				;
			}
		}
		if (admobBanner != null) {
			admobBanner.pause();
		}
		if (goPremiumView != null) {
			// The image is dropped while hidden; showGoPremium sets it again before showing.
			goPremiumView.setImageBitmap(null);
		}
		if (facebookNativeAd != null) {
			// Replaces the FacebookNativeListener set in loadFacebookNative with null.
			facebookNativeAd.a((com.facebook.ads.d) null);
		}
		setVisibility(GONE);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Forwards every size change. setBannerSizeChangedListener must have been called before
		// the first layout.
		bannerSizeListener.onBannerSizeChanged();
	}

	//endregion

	//region Listeners

	public interface BannerSizeChangedListener {
		void onBannerSizeChanged();
	}

	public void setBannerSizeChangedListener(BannerSizeChangedListener listener) {
		bannerSizeListener = listener;
	}

	public interface GoPremiumListener {
		/**
		 * Called from the go-premium image's click handler, after the click is logged.
		 */
		void onGoPremiumClicked();
	}

	public void setOnGoPremiumListener(GoPremiumListener listener) {
		// May stay null; the click handler checks for null before calling it.
		goPremiumListener = listener;
	}

	//endregion
}
