// Stand-in for the Du ad SDK's entry point: no ad server. a(context, config) is the SDK's init,
// a(context, intent) the broadcast hook of its receiver; with no server neither has work to do.
package com.duapps.ad.base;

import android.content.Context;
import android.content.Intent;

public class a_2 {

    public static void a(Context context, String config) {
    }

    public static void a(Context context, Intent intent) {
    }
}
