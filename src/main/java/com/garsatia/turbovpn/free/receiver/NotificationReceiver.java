/*
 * Maps a broadcast's status extra onto the shared notification helper, passing on only the values
 * 3, 8 and 0.
 */
package com.garsatia.turbovpn.free.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsatia.turbovpn.free.util.NotificationHelper;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as 0 and so updates the helper with 0; any other value is ignored.
        int state = intent.getIntExtra("status", 0);
        NotificationHelper helper = NotificationHelper.getInstance(context.getApplicationContext());
        if (state == 3) {
            helper.updateStatus(3);
        } else if (state == 8) {
            helper.updateStatus(8);
        } else if (state == 0) {
            helper.updateStatus(0);
        }

    }
}
