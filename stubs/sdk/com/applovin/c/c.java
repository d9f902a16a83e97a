// Stand-in for the AppLovin ad display listener: no ad server. b(ad) displayed, a_(ad) hidden.
package com.applovin.c;

public interface c {
    void b(a_2 ad);

    void a_(a_2 ad);
}
