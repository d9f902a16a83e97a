// Stand-in for the AppLovin rewarded (incentivized) interstitial: no ad server. Creating it loads
// an ad (ready on the main looper); showing a ready ad plays it through the ad view controller
// (displayed, video, reward granted, hidden) and loads the next one.
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.c.a_2;
import com.applovin.c.b_2;
import com.applovin.c.j;

import java.util.HashMap;

public class c {
    private static long lastId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private a_2 ad;

    public c(Context context) {
        this.context = context.getApplicationContext();
        load();
    }

    private void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ad = new a_2(++lastId);
            }
        });
    }

    /** Whether an ad is ready to show. */
    public boolean a() {
        return ad != null;
    }

    public void a(Activity activity, final com.applovin.c.e rewardListener, j videoListener,
                  com.applovin.c.c displayListener, b_2 clickListener) {
        final a_2 shown = ad;
        if (shown == null) {
            return;
        }
        ad = null;
        new com.applovin.a.a.a_2(context, activity).a(shown, "incentivized", displayListener, videoListener, clickListener);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (rewardListener != null) {
                    rewardListener.a(shown, new HashMap());
                }
            }
        });
        load();
    }
}
