// Stand-in for the AppLovin reward listener: no ad server. a(ad, map) reward granted, b(ad, map)
// over quota, c(ad, map) rejected, a(ad, code) validation failed, c_(ad) declined.
package com.applovin.c;

import java.util.Map;

public interface e {
    void a(a_2 ad, Map map);

    void b(a_2 ad, Map map);

    void c(a_2 ad, Map map);

    void a(a_2 ad, int errorCode);

    void c_(a_2 ad);
}
