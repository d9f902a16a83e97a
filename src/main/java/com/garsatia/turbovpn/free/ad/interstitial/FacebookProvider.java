/*
 * Wraps a Facebook Audience Network interstitial behind AdProvider, using the placement id from
 * config. load requests an ad only when none is ready and VersionUtils reports Facebook ads
 * enabled, and it catches and prints any exception from loadAd. The listener logs analytics events
 * labelled "facebook", disables AppContext while the ad is displayed, retries a failed load once,
 * reloads on dismissal when reloadOnClose is set, and passes each event to the AdStateListener
 * when one is set.
 */
package com.garsatia.turbovpn.free.ad.interstitial;

import android.content.Context;

import com.garsatia.turbovpn.free.application.AppContext;
import com.garsatia.turbovpn.free.util.VersionUtils;
import co.mellevel.lib.stat.AnalyticsManager;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;

public class FacebookProvider extends AdProvider {

    public static final String TAG = FacebookProvider.class.getSimpleName();

    private com.facebook.ads.InterstitialAd interstitialAd;
    /**
     * Retries made since the last successful load; reset in onAdLoaded.
     */
    private int retryCount = 0;
    /**
     * Kept so each load call can check the enable flag again.
     */
    private Context context;
    private boolean reloadOnClose;

    public FacebookProvider(Context context, boolean reloadOnClose) {
        this.context = context;
        this.reloadOnClose = reloadOnClose;
        // The placement id is read once here; a later config change does not reach this instance.
        interstitialAd = new com.facebook.ads.InterstitialAd(this.context, VersionUtils.getConfigValue(this.context, "AD_FACEBOOK_AD_PLACEMENT_ID"));
        interstitialAd.setAdListener(new FacebookListener());
    }

    @Override
    public void load() {
        // When Facebook ads are disabled nothing is requested, isLoaded stays false and the
        // getters in AdManager pass this provider by.
        if (!isLoaded() && VersionUtils.isFacebookAdEnabled(context)) {
            try {
                interstitialAd.loadAd();
            } catch (Exception e) {
                // Exceptions from loadAd are printed and dropped, so a throwing load does not
                // escape to callers such as the preload loop.
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean show() {
        boolean showed = false;
        // Returns false without showing anything when no ad is ready.
        if (isLoaded()) {
            interstitialAd.show();
            showed = true;
        }
        return showed;
    }

    @Override
    public boolean isLoaded() {
        return interstitialAd.isAdLoaded();
    }

    @Override
    public String getProviderName() {
        return "facebook";
    }

    private class FacebookListener implements InterstitialAdListener {

        @Override
        public void onAdClicked(Ad ad) {
            AnalyticsManager.logEventWithLabel(AppContext.getInstance(), "stat_1_0_3_ad_click", getProviderName());
            if (listener != null) {
                listener.onAdClicked(FacebookProvider.this);
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            retryCount = 0;
            AnalyticsManager.logEventWithLabel(AppContext.getInstance(), "stat_1_0_3_ad_loaded", getProviderName());
            if (listener != null) {
                listener.onAdLoaded(FacebookProvider.this);
            }
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // Allows one retry per round: first error moves 0 to 1 and loads again, a second error
            // stops. The retry goes through load, so it still needs Facebook ads enabled.
            if (retryCount < 1) {
                retryCount++;
                load();
            }
            AnalyticsManager.logEventWithLabel(AppContext.getInstance(), "stat_1_0_3_ad_load_error", getProviderName());
            if (listener != null) {
                listener.onAdFailed(FacebookProvider.this);
            }
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            // Enables AppContext again, pairing with the disable in onInterstitialDisplayed.
            AppContext.getInstance().setEnabled(true);
            if (reloadOnClose) {
                load();
            }
            AnalyticsManager.logEventWithLabel(AppContext.getInstance(), "stat_1_0_3_ad_close", getProviderName());
            if (listener != null) {
                listener.onAdClosed(FacebookProvider.this);
            }
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            // Disabled while the ad is displayed; onInterstitialDismissed turns it back on.
            AppContext.getInstance().setEnabled(false);
            AnalyticsManager.logEventWithLabel(AppContext.getInstance(), "stat_1_0_3_ad_open", getProviderName());
            if (listener != null) {
                listener.onAdOpened(FacebookProvider.this);
            }
        }
    }

}
