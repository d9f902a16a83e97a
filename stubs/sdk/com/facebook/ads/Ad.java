// Stand-in for the Facebook Audience Network ad type: no ad server.
package com.facebook.ads;

public interface Ad {
}
