/*
 * Keeps two static lists of interstitial providers, one for main ads and one for return ads, each
 * filled once from config values by its load method. The preload methods post load calls to the
 * main looper, and the getters hand back the first provider that already has an ad ready. Both
 * getters share one 30-second cooldown, stored in app preferences under "last_get_full_ad_time"
 * and written each time a provider is handed out. getMainAd can skip the cooldown with force;
 * getReturnAd cannot.
 */
package com.garsatia.turbovpn.free.ad.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garsatia.turbovpn.free.application.AppContext;
import com.garsatia.turbovpn.free.util.VersionUtils;

import java.util.ArrayList;

public class AdManager {
    /**
     * Filled by initMainAds with at most one AdMob provider, which reloads itself after each
     * close.
     */
    private static ArrayList<AdProvider> mainAds = new ArrayList<>();
    /**
     * Order matters here: getReturnAd takes the first loaded entry, so the Facebook provider added
     * first wins over AdMob when both are ready.
     */
    private static ArrayList<AdProvider> returnAds = new ArrayList<>();

    /**
     * Fills only while the list is empty, so once a provider is added, later calls add nothing. If
     * the config value is empty the list stays empty and each call reads the config again.
     */
    public static void loadMainAds(Context context) {
        if (mainAds.size() == 0) {
            synchronized (AdManager.class) {
                initMainAds(context);
            }
        }
    }

    public static void loadReturnAds(Context context) {
        if (returnAds.size() == 0) {
            synchronized (AdManager.class) {
                initReturnAds(context);
            }
        }
    }

    private static void addMainAd(AdProvider ad) {
        mainAds.add(ad);
    }

    private static void initMainAds(Context context) {
        // An empty or missing unit id leaves mainAds empty; getMainAd then returns null and
        // PreloadTask does nothing.
        String admobMainId = VersionUtils.getConfigValue(context, "AD_ADMOB_MEDIATION_UNIT_ID");
        if (!TextUtils.isEmpty(admobMainId)) {
            addMainAd(new AdMobProvider(context, admobMainId, true));
        }
    }

    private static void initReturnAds(Context context) {
        // Added whatever the config says; FacebookProvider.load checks its own enable flag before
        // requesting.
        returnAds.add(new FacebookProvider(context, false));

        String admobReturnId = VersionUtils.getConfigValue(context, "RETURN_AD_ADMOB_MEDIATION_UNIT_ID");
        if (!TextUtils.isEmpty(admobReturnId)) {
            returnAds.add(new AdMobProvider(context, admobReturnId, false));
        }
    }

    public static void preloadReturnAds() {
        // Posting to the main looper makes every load call run on the main thread, whichever
        // thread calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AdProvider ad : returnAds) {
                    if (!ad.isLoaded()) {
                        ad.load();
                    }
                }
            }
        });
    }

    /**
     * Example: last hand-out at 100000 ms and a call at 120000 gives 20000 < 30000, so null; at
     * 130000 it passes. The preference defaults to 0, so the first call always passes the check.
     */
    public static AdProvider getReturnAd() {
        // Full-screen ads are handed out at most once every 30 seconds
        if (System.currentTimeMillis() - AppContext.getAppPrefs().getLong("last_get_full_ad_time", 0) >= 30 * 1000) {
            AdProvider ret = null;
            for (AdProvider ad : returnAds) {
                if (ad != null && ad.isLoaded()) {
                    ret = ad;
                    break;
                }
            }
            // Only a successful hand-out starts the cooldown; a lookup that finds nothing loaded
            // leaves it alone.
            if (ret != null) {
                AppContext.getAppPrefs().edit().putLong("last_get_full_ad_time", System.currentTimeMillis()).apply();
            }
            return ret;
        }
        return null;
    }

    public static void preloadFirstMainAd() {
        // Only index 0 is preloaded; no other main provider is loaded here.
        new Handler(Looper.getMainLooper()).post(new PreloadTask(0));
    }

    private static class PreloadTask implements Runnable {
        private int index;

        PreloadTask(int index) {
            this.index = index;
        }

        @Override
        public void run() {
            // The bound check makes the task a no-op while mainAds is empty.
            if (index < mainAds.size()) {
                AdProvider ad = mainAds.get(index);
                if (!ad.isLoaded()) {
                    ad.load();
                }
            }
        }
    }

    public static AdProvider getMainAd(boolean force) {
        // force skips this check, but a returned ad still rewrites the shared timestamp below,
        // which also restarts the cooldown for getReturnAd.
        if (!force && System.currentTimeMillis() - AppContext.getAppPrefs().getLong("last_get_full_ad_time", 0) < 30 * 1000) {
            return null;
        }

        AdProvider ret = null;
        for (AdProvider ad : mainAds) {
            if (ad != null && ad.isLoaded()) {
                ret = ad;
                break;
            }
        }
        if (ret != null) {
            AppContext.getAppPrefs().edit().putLong("last_get_full_ad_time", System.currentTimeMillis()).apply();
        }
        return ret;
    }

    public interface AdStateListener {
        void onAdLoaded(AdProvider provider);
        void onAdFailed(AdProvider provider);
        void onAdOpened(AdProvider provider);
        void onAdClicked(AdProvider provider);
        void onAdClosed(AdProvider provider);
    }
}
