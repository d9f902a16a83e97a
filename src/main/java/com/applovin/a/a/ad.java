/*
 * A Runnable that passes the ad given at construction to the owner's w listener. It skips the call
 * if either is null, and it logs any thrown error through the owner's d.
 */
package com.applovin.a.a;

class ad implements Runnable {
    private final com.applovin.c.a_2 b;

    final a_2 a;

    public ad(a_2 owner, com.applovin.c.a_2 displayedAd) {
        this.a = owner;
        this.b = displayedAd;
    }

    @Override
    public void run() {
        com.applovin.c.c listener = this.a.w;
        if (!(listener == null || this.b == null)) {
            try {
                listener.a_(this.b);
            } catch (Throwable e) {
                this.a.d.c("AppLovinAdView", "Exception while notifying ad display listener", e);
            }
        }
    }
}
