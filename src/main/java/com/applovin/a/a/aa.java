/*
 * Forwards both callbacks, arguments unchanged, to the owner's x field; while that field is null,
 * each call does nothing.
 */
package com.applovin.a.a;

class aa implements com.applovin.c.j {

    final a_2 a;

    aa(a_2 owner) {
        this.a = owner;
    }

    @Override
    public void a(com.applovin.c.a_2 ad, double value, boolean flag) {
        if (this.a.x != null){
            this.a.x.a(ad, value, flag);
        }
    }

    @Override
    public void b_(com.applovin.c.a_2 ad) {
        if (this.a.x != null){
            this.a.x.b_(ad);
        }
    }
}
