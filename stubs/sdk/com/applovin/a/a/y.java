// Stand-in for the AppLovin ad view controller's click relay: no ad server; passes a click on to
// the owner's click listener, if any.
package com.applovin.a.a;

class y implements com.applovin.c.b_2 {
    final a_2 a;

    y(a_2 owner) {
        this.a = owner;
    }

    @Override
    public void a(com.applovin.c.a_2 ad) {
        if (this.a.v != null) {
            this.a.v.a(ad);
        }
    }
}
