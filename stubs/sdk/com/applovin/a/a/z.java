// Stand-in for the AppLovin ad view controller's display relay: no ad server; passes "displayed"
// on to the owner's display listener and "hidden" through ad, which guards the listener.
package com.applovin.a.a;

class z implements com.applovin.c.c {
    final a_2 a;

    z(a_2 owner) {
        this.a = owner;
    }

    @Override
    public void b(com.applovin.c.a_2 ad) {
        if (this.a.w != null) {
            this.a.w.b(ad);
        }
    }

    @Override
    public void a_(com.applovin.c.a_2 ad) {
        new ad(this.a, ad).run();
    }
}
