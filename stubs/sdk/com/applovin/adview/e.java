// Stand-in for the AppLovin interstitial: no ad server. Showing reports the ad displayed and its
// video started at once, then, on the main looper, the video watched through and the ad hidden.
// The stand-in draws no ad, so nothing can be clicked.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;

import com.applovin.c.a_2;
import com.applovin.c.b_2;
import com.applovin.c.c;
import com.applovin.c.j;

public class e {
    private final Handler handler;
    private c displayListener;
    private j videoListener;

    public e(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void a(c displayListener) {
        this.displayListener = displayListener;
    }

    public void a(j videoListener) {
        this.videoListener = videoListener;
    }

    public void a(b_2 clickListener) {
    }

    public void a(final a_2 ad, String placement) {
        if (displayListener != null) {
            displayListener.b(ad);
        }
        if (videoListener != null) {
            videoListener.b_(ad);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (videoListener != null) {
                    videoListener.a(ad, 100, true);
                }
                if (displayListener != null) {
                    displayListener.a_(ad);
                }
            }
        });
    }
}
