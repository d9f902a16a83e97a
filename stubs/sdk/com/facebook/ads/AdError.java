// Stand-in for the Facebook Audience Network error: no ad server, so the stand-ins never fail.
package com.facebook.ads;

public class AdError {
}
