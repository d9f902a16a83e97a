// Stand-in for the AppLovin ad object: no ad server; a() is the ad's id.
package com.applovin.c;

public class a_2 {
    private final long id;

    public a_2(long id) {
        this.id = id;
    }

    public long a() {
        return id;
    }
}
