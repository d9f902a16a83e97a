package com.applovin.a.a;

class ae implements Runnable {
    final a_2 a;

    ae(a_2 owner) {
        this.a = owner;
    }

    @Override
    public void run() {
        // Renders nothing without an ad. A failure while building or showing the interstitial is
        // logged instead of propagating.
        if (this.a.n_2 != null) {
            try {
                this.a.d.a("AppLovinAdView", "Rendering interstitial ad for #" + this.a.n_2.a() + " over placement: \"" + this.a.f + "\"...");
                com.applovin.adview.e interstitial = new c().a(this.a.b, this.a.a);
                // The listeners are attached before the show call, so none of its events are
                // missed.
                interstitial.a(new z(this.a));
                interstitial.a(new aa(this.a));
                interstitial.a(new y(this.a));
                interstitial.a(this.a.n_2, this.a.f);
            } catch (Throwable e) {
                this.a.d.c("AppLovinAdView", "Exception while rendering interstitial ad", e);
            }
        }
    }
}
