/*
 * Wraps a Google Mobile Ads InterstitialAd behind AdProvider, with its unit id and listener set in
 * the constructor. load asks for an ad only when none is ready, and show shows a ready ad and
 * reports whether it did. The listener logs analytics events labelled "admob", disables AppContext
 * while the ad is on screen, retries a failed load once, and passes each event to the
 * AdStateListener when one is set.
 */
package com.garsatia.turbovpn.free.ad.interstitial;

import android.content.Context;

import com.garsatia.turbovpn.free.application.AppContext;
import co.mellevel.lib.stat.AnalyticsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdMobProvider extends AdProvider {

    private InterstitialAd interstitialAd;
    /**
     * Retries made since the last successful load; reset in onAdLoaded, so each loading round gets
     * one retry.
     */
    private int retryCount = 0;
    /**
     * When true, closing the ad starts loading the next one at once.
     */
    private boolean reloadOnClose;

    public AdMobProvider(Context context, String unitId, boolean reloadOnClose) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(unitId);
        interstitialAd.setAdListener(new AdMobListener());
        this.reloadOnClose = reloadOnClose;
    }

    @Override
    public String getProviderName() {
        return "admob";
    }

    @Override
    public void load() {
        // Skipped when an ad is already ready, so a loaded ad is never replaced by a new request.
        if (!isLoaded()) {
            AnalyticsManager.logEvent(AppContext.getInstance(), "stat_1_3_2_ad_load_start");
            interstitialAd.loadAd(buildAdRequest());
        }
    }

    @Override
    public boolean isLoaded() {
        return interstitialAd.isLoaded();
    }

    @Override
    public boolean show() {
        boolean showed = false;
        // Returns false without showing anything when no ad is ready, so the caller can tell
        // nothing was displayed.
        if (isLoaded()) {
            interstitialAd.show();
            showed = true;
        }
        return showed;
    }

    private AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // A plain request with no extra targeting or options.
        return builder.build();
    }

    private class AdMobListener extends AdListener {

        @Override
        public void onAdOpened() {
            // Disabled while the ad is open and enabled again in onAdClosed; the two calls must
            // stay paired.
            AppContext.getInstance().setEnabled(false);
            AnalyticsManager.logEventWithLabel(AppContext.getInstance(), "stat_1_0_3_ad_open", getProviderName());
            if (listener != null) {
                listener.onAdOpened(AdMobProvider.this);
            }
        }

        @Override
        public void onAdClosed() {
            AppContext.getInstance().setEnabled(true);
            if (reloadOnClose) {
                load();
            }
            AnalyticsManager.logEventWithLabel(AppContext.getInstance(), "stat_1_0_3_ad_close", getProviderName());
            if (listener != null) {
                listener.onAdClosed(AdMobProvider.this);
            }
        }

        @Override
        public void onAdLeftApplication() {
            AnalyticsManager.logEventWithLabel(AppContext.getInstance(), "stat_1_0_3_ad_click", getProviderName());
            if (listener != null) {
                listener.onAdClicked(AdMobProvider.this);
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Example: first failure moves retryCount from 0 to 1 and loads again; a second
            // failure finds 1 not below 1 and stops. The failure is logged and passed to the
            // listener each time, even when a retry is under way.
            if (retryCount < 1) {
                retryCount++;
                load();
            }
            AnalyticsManager.logEventWithLabel(AppContext.getInstance(), "stat_1_0_3_ad_load_error", getProviderName());
            if (listener != null) {
                listener.onAdFailed(AdMobProvider.this);
            }
        }

        @Override
        public void onAdLoaded() {
            // Reset so the next failed load gets its retry again.
            retryCount = 0;
            AnalyticsManager.logEventWithLabel(AppContext.getInstance(), "stat_1_0_3_ad_loaded", getProviderName());
            if (listener != null) {
                listener.onAdLoaded(AdMobProvider.this);
            }
        }
    }

}
