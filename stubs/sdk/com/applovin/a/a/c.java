// Stand-in for the AppLovin interstitial factory: no ad server; builds the stand-in interstitial.
package com.applovin.a.a;

import android.app.Activity;
import android.content.Context;

import com.applovin.adview.e;

class c {

    e a(Context context, Activity activity) {
        return new e(context);
    }
}
