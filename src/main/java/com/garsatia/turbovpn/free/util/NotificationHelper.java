/*
 * Keeps one ongoing notification (id 1) in step with the VPN status. Status 3 shows the connecting
 * title, with an indeterminate progress bar while a connect runs. Status 8 shows the connected
 * title with the last reported received and sent byte counts. Any other status, or the
 * notification_status preference set to false, cancels it. Both updateStatus and updateTraffic end
 * in show, which rebuilds the whole notification from the fields each time. One instance per
 * application context holds the status, connecting flag and counters for every caller.
 */
package com.garsatia.turbovpn.free.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.format.Formatter;

import com.garsatia.turbovpn.free.R;
import com.garsatia.turbovpn.free.activity.VpnMainActivity;
import com.garsatia.turbovpn.free.application.AppContext;

/**
 * The ongoing status notification: connecting, or connected with the traffic AppService reports
 * each second; none for any other status or while the notification_status setting is off.
 */
public class NotificationHelper {

    /**
     * Notify and cancel use the same id, so each show replaces the single notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * On Android O and later, show creates this channel the first time it finds it missing.
     */
    private static final String CHANNEL_ID = "vpn_status";
    private static NotificationHelper instance;

    private final Context context;
    private final NotificationManager manager;
    /**
     * The last recorded status; only 3 and 8 lead show to post a notification.
     */
    private int status;
    private boolean connecting;
    /**
     * Counters for the connected text; they are reset to zero whenever the status is set to
     * anything but 8.
     */
    private long in;
    private long out;

    private NotificationHelper(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized NotificationHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Holding the application context means an activity passed in is not kept. A different
        // application context rebuilds the instance, dropping the recorded status and counters.
        if (instance == null || instance.context != appContext) {
            instance = new NotificationHelper(appContext);
        }
        return instance;
    }

    /**
     * Records the status and shows it.
     */
    public void updateStatus(int status) {
        setStatus(status);
        show();
    }

    /**
     * Records the status; the next update shows it.
     */
    public void setStatus(int status) {
        this.status = status;
        // Clearing the counters on any other status means the first connected notification after a
        // reconnect shows zero bytes until updateTraffic reports.
        if (status != 8) {
            in = 0;
            out = 0;
        }
    }

    /**
     * While a connect runs, the connecting notification shows an endless progress bar.
     */
    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    /**
     * Bytes received and sent in the last second; shown while connected.
     */
    public void updateTraffic(long in, long out) {
        // Reports outside status 8 are dropped without calling show, so a late report after a
        // disconnect cannot bring the notification back.
        if (status != 8) return;
        this.in = in;
        this.out = out;
        show();
    }

    public void cancel() {
        manager.cancel(NOTIFICATION_ID);
    }

    private void show() {
        // The preference defaults to true when unset. Turning it off takes effect on the next
        // update, which cancels whatever is shown.
        if ((status != 3 && status != 8) || !AppContext.getAppPrefs().getBoolean("notification_status", true)) {
            cancel();
            return;
        }
        // On Android O and later a notification posted to a missing channel is not shown. Low
        // importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent(context, VpnMainActivity.class);
        // SINGLE_TOP reuses the main activity when it is already on top instead of stacking
        // another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // setOnlyAlertOnce keeps the repeated rebuilds from traffic updates from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
        // With in 2048 and out 512, the text is notification_traffic filled with the two short
        // formatted sizes, as ConnectTest checks.
        if (status == 8) {
            builder.setSmallIcon(R.drawable.ic_hare_connected)
                    .setContentTitle(context.getString(R.string.check_status_connected))
                    .setContentText(context.getString(R.string.notification_traffic,
                            Formatter.formatShortFileSize(context, in), Formatter.formatShortFileSize(context, out)));
        } else {
            builder.setSmallIcon(R.drawable.ic_hare_connect)
                    .setContentTitle(context.getString(R.string.check_status_connecting))
                    .setProgress(0, 0, connecting);
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
