// Stand-in for the AppLovin ad click listener: no ad server.
package com.applovin.c;

public interface b_2 {
    void a(a_2 ad);
}
