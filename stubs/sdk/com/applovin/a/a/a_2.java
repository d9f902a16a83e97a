// Stand-in for the AppLovin ad view controller: no ad server. a(ad, placement, ...) renders the
// ad as an interstitial on the main looper (ae), its events passed on to the listeners given.
package com.applovin.a.a;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class a_2 {
    final Activity a;
    final Context b;
    final Logger d = new Logger();
    String f;
    com.applovin.c.a_2 n_2;
    com.applovin.c.b_2 v;
    com.applovin.c.c w;
    com.applovin.c.j x;

    public a_2(Context context, Activity activity) {
        this.b = context.getApplicationContext();
        this.a = activity;
    }

    public void a(com.applovin.c.a_2 ad, String placement, com.applovin.c.c displayListener,
                  com.applovin.c.j videoListener, com.applovin.c.b_2 clickListener) {
        n_2 = ad;
        f = placement;
        w = displayListener;
        x = videoListener;
        v = clickListener;
        new Handler(b.getMainLooper()).post(new ae(this));
    }

    static class Logger {
        void a(String tag, String message) {
            Log.d(tag, message);
        }

        void c(String tag, String message, Throwable error) {
            Log.e(tag, message, error);
        }
    }
}
