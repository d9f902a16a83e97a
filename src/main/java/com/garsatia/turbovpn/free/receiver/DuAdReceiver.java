/*
 * Hands every received broadcast's context and intent unchanged to a_2.a, adding no filtering of
 * its own.
 */
package com.garsatia.turbovpn.free.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.duapps.ad.base.a_2;

public class DuAdReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        a_2.a(context, intent);
    }
}
