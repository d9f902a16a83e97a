/*
 * A background service that builds and loads a list of native ad providers from remote config,
 * tracks screen state, and runs one looping worker thread. Each second that thread posts a traffic
 * poll to the main-thread handler while the screen is on. Every thirtieth second it stops the VPN
 * if the P2P check is enabled and a P2P app is installed. The screen receiver and the thread share
 * the screenOn flag. Bound clients reach the instance through LocalBinder.
 */
package com.garsatia.turbovpn.free.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.AnalyticsManager;

import com.garsatia.turbovpn.free.R;
import com.garsatia.turbovpn.free.nativead.BaseNativeAd;
import com.garsatia.turbovpn.free.nativead.DuNativeAd;
import com.garsatia.turbovpn.free.nativead.FacebookNativeAd;
import com.garsatia.turbovpn.free.nativead.MobvistaNativeAd;
import com.garsatia.turbovpn.free.util.MessageUtils;
import com.garsatia.turbovpn.free.util.NotificationHelper;
import com.garsatia.turbovpn.free.util.VersionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppService extends Service {
    /**
     * Created with the service on the main thread, so runnables posted from the worker thread run
     * there.
     */
    private Handler handler = new Handler();
    private P2pCheckThread p2pThread;
    private Context context;
    private NotificationHelper notificationHelper;
    /**
     * Counters from the previous poll; zero means no sample yet, so the next poll reports no
     * traffic.
     */
    private long lastRxBytes = 0, lastTxBytes = 0;
    private ScreenStateReceiver screenStateReceiver;
    /**
     * Written by the screen receiver and read by the worker thread, hence atomic; starts true.
     */
    private AtomicBoolean screenOn = new AtomicBoolean(true);
    /**
     * Returned live by getAdProviders, so callers see later clears and additions.
     */
    private List<BaseNativeAd> adProviders = new ArrayList<>();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        notificationHelper = NotificationHelper.getInstance(getApplicationContext());
        screenStateReceiver = new ScreenStateReceiver();
        // The same receiver object is registered for both actions, and the single unregister in
        // onDestroy removes both registrations.
        IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenStateReceiver, screenOnFilter);

        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenStateReceiver, screenOffFilter);
    }

    /**
     * Only a reload rebuilds the list from config; otherwise the existing list is reused and only
     * the loading step runs.
     */
    public void loadAds(Context context, boolean reload) {
        if (reload) {
            adProviders.clear();
            JSONObject config = AnalyticsManager.getJsonConfig("native_ad_config");
            if (config != null) {
                try {
                    // At most count entries are read, default 3, and unknown names still use up a
                    // slot. Example: count 2 with [facebook, mobvista, du] adds Facebook and
                    // Mobvista.
                    int count = config.optInt("count", 3);
                    String country = VersionUtils.getCountry(context).toLowerCase(Locale.US);
                    JSONArray adNames;
                    if (config.has(country)) {
                        adNames = config.getJSONArray(country);
                    } else {
                        // If neither the country key nor default exists, getJSONArray throws, the
                        // catch below swallows it and the list stays empty.
                        adNames = config.getJSONArray("default");
                    }

                    if (adNames != null && adNames.length() > 0) {
                        for (int i = 0; i < adNames.length(); i++) {
                            String name = adNames.getString(i);
                            if (TextUtils.equals(name, "facebook")) {
                                adProviders.add(new FacebookNativeAd(context));
                            }
                            if (TextUtils.equals(name, "du")) {
                                adProviders.add(new DuNativeAd(context));
                            }
                            if (TextUtils.equals(name, "mobvista")) {
                                adProviders.add(new MobvistaNativeAd(context));
                            }

                            // A count of zero or less never matches, so every name is read.
                            if (i == count - 1) {
                                break;
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // An empty list, from no config, bad config or no known names, falls back to Facebook then
        // Du.
        if (adProviders.size() == 0) {
            adProviders.add(new FacebookNativeAd(context));
            adProviders.add(new DuNativeAd(context));
        }

        try {
            for (BaseNativeAd provider : adProviders) {
                // a reload loads only the non-Facebook providers, otherwise only the Facebook ones load
                if (reload != (provider instanceof FacebookNativeAd)) {
                    provider.load();
                }
            }
        } catch (Exception e) {
            // An exception from one provider ends the loop, so providers after it are not loaded
            // on this call.
            if (!TextUtils.isEmpty(e.getMessage())) {
                AnalyticsManager.logEventWithLabel(context, "load_native_ad_error", e.getMessage());
            }
        }
    }

    /**
     * Unregisters the view of the first provider whose platform equals source; later matches are
     * left alone.
     */
    public void stopAdProvider(String source) {
        for (BaseNativeAd provider : adProviders) {
            if (TextUtils.equals(source, provider.getPlatform())) {
                provider.unregisterView();
                break;
            }
        }
    }


    public List<BaseNativeAd> getAdProviders() {
        return adProviders;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (p2pThread != null)
            p2pThread.interrupt();
        if (screenStateReceiver != null)
            unregisterReceiver(screenStateReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands reuse the running thread; START_STICKY asks the system to
        // restart the service after it is killed.
        if (p2pThread == null) {
            p2pThread = new P2pCheckThread(this);
            p2pThread.start();
        }
        return START_STICKY;
    }

    private class P2pCheckThread extends Thread {
        private Context context;

        public P2pCheckThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // Starts at 1 so the first P2P check happens on the thirtieth iteration, roughly 30
            // seconds in.
            long count = 1;
            try {
                while (true) {
                    if (count % 30 == 0) {
                        if (isP2pCheckEnabled() && VersionUtils.isP2pAppInstalled(context)) {
                            OpenVpnService.stopVpn();
                            MessageUtils.showToast(context, R.string.main_notify_no_p2p);
                        }
                    }

                    if (screenOn.get()) {
                        handler.post(trafficPoller);
                    }
                    // Interrupting the thread from onDestroy breaks this sleep with an exception,
                    // which ends the loop through the catch.
                    Thread.sleep(1000);
                    count++;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * The check is off unless the drop_p2p config exists and its check_p2p_app flag is true.
         */
        private boolean isP2pCheckEnabled() {
            JSONObject config = AnalyticsManager.getJsonConfig("drop_p2p");
            return config != null
                    && config.optBoolean("check_p2p_app", false);
        }
    }

    private Runnable trafficPoller = new Runnable() {
        @Override
        public void run() {
            // Reports byte deltas since the last poll; with lastRxBytes 1000 and a new reading of
            // 1500, in is 500.
            long[] stats = VersionUtils.getTrafficStats(context);
            if (lastRxBytes == 0)
                lastRxBytes = stats[0];
            if (lastTxBytes == 0)
                lastTxBytes = stats[1];

            long in = stats[0] - lastRxBytes;
            long out = stats[1] - lastTxBytes;

            lastRxBytes = stats[0];
            lastTxBytes = stats[1];

            if (notificationHelper != null)
                notificationHelper.updateTraffic(in, out);
        }
    };

    private class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, Intent.ACTION_SCREEN_ON)) {
                screenOn.set(true);
            } else if (TextUtils.equals(action, Intent.ACTION_SCREEN_OFF)) {
                screenOn.set(false);
            }
        }
    }

    /**
     * Initialises analytics before asking it to fetch remote config.
     */
    public void initStatistics(Context context) {
        AnalyticsManager.init(context);
        AnalyticsManager.fetchRemoteConfig();
    }

    public class LocalBinder extends Binder {
        /**
         * Lets a bound client call the service's public methods, such as loadAds, directly.
         */
        public AppService getService() {
            return AppService.this;
        }
    }
}
