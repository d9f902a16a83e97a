// Stand-in for the AppLovin video playback listener: no ad server. b_(ad) started, a(ad, percent,
// fully watched) ended.
package com.applovin.c;

public interface j {
    void b_(a_2 ad);

    void a(a_2 ad, double percentViewed, boolean fullyWatched);
}
