package co.mellevel.lib.openvpn;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Watches the VPN service while it lives: the service returns "not sticky", so the system does
 * not restart it on its own; instead a repeating alarm sends it a start command, which does
 * nothing while it runs and brings it back if its process died without onDestroy. stop cancels
 * the alarm.
 */
public class ServiceWatcher {

    private static final long INTERVAL = 60 * 1000L;

    public static void start(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + INTERVAL,
                    INTERVAL, getIntent(context));
        }
    }

    public static void stop(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(getIntent(context));
        }
    }

    private static PendingIntent getIntent(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, OpenVpnService.class), 0);
    }
}
