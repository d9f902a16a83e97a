/*
 * Runs the VPN as an Android VpnService and exposes its state through static methods that read the
 * single instance stored in onCreate. onStartCommand optionally starts the timeout and traffic
 * threads, then hands a VpnService.Builder and statusListener to a new VpnManager. Each status
 * change is rebroadcast: status 4 starts a ClientThread and status 0 tears everything down. A
 * client stop or error, a revoke, destruction, or a network loss lasting disconnectDelay all end
 * in shutdown(). shutdown() releases the threads, the manager and the receiver, then stops the
 * service. Stops go through handler and stopRunnable so a pending stop can be cancelled or
 * replaced.
 */
package co.mellevel.lib.openvpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import co.mellevel.lib.util.AppBroadcasts;

import java.util.List;
import java.util.Locale;

public class OpenVpnService extends VpnService {

    /**
     * Set in onCreate; while it is null the static queries below report false or 0 and stopVpn
     * does nothing.
     */
    private static OpenVpnService instance;
    private static Notification notification;
    private static PendingIntent configureIntent;
    private static TimeoutThread timeoutThread;
    /**
     * Started in onStartCommand only when trafficThreshold is above 0, and interrupted and cleared
     * in shutdown.
     */
    static TrafficThread trafficThread;
    static int trafficThreshold = 0;
    static List<String> serverList;

    //debug settings
    private static boolean debug = false;
    /**
     * Milliseconds before stopRunnable runs after the network drops: 5 * 60 * 1000 = 300000,
     * logged as 300 seconds. A value of 0 or less means a drop schedules no stop.
     */
    private static long disconnectDelay = 5 * 60 * 1000L; // 5 minutes

    /**
     * Static and recomputed on every status report, so it is true only while the last reported
     * status was 8; shutdown resets it.
     */
    private static boolean connected = false;
    private NetworkReceiver networkReceiver;
    private VpnManager vpnManager;
    private Handler handler;
    private ClientThread clientThread;
    private static int timeoutSeconds = 0;
    private LocalBinder binder;


    private static synchronized void setInstance(OpenVpnService service) {
        OpenVpnService.instance = service;
    }

    public static OpenVpnService getInstance() {
        return instance;
    }

    public static synchronized boolean isConnected() {
        return instance != null && connected;
    }

    public static synchronized boolean isStarted() {
        // Started means a VpnManager exists, which holds from onStartCommand until shutdown
        // whether or not the tunnel is connected.
        return instance != null && instance.vpnManager != null;
    }

    /**
     * Returns 0 when there is no service or manager, the same status that makes statusListener
     * shut the service down.
     */
    public static int getStatus() {
        return instance != null && instance.vpnManager != null ? instance.vpnManager.getStatus() : 0;
    }

    /**
     * Any failure inside shutdown is printed and swallowed, so callers never see it.
     */
    public static synchronized void stopVpn() {
        if (instance != null) {
            try {
                instance.shutdown();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isDebug() {
        return debug;
    }

    public static synchronized void setConfigureIntent(PendingIntent intent) {
        configureIntent = intent;
    }

    /**
     * A null path keeps the current VpnManager.configPath.
     */
    public static synchronized void setConfigPath(String path) {
        if (path != null) {
            VpnManager.configPath = path;
        }
    }

    public static boolean isTimeoutActive() {
        return timeoutThread != null && timeoutThread.isActive();
    }

    public static int getIdleTimeout() {
        return timeoutSeconds;
    }

    public static void setServerConfig(int trafficThreshold, List<String> serverList) {
        OpenVpnService.trafficThreshold = trafficThreshold;
        OpenVpnService.serverList = serverList;
    }

    public static void startVpn(String hostname, int status, boolean adultRegion) {
        VpnManager.start(hostname, status, adultRegion);
    }

    private VpnManager.StatusListener statusListener = new VpnManager.StatusListener() {
        @Override
        public void onStatusChanged(int status) {
            if (debug) Log.i("openvpn","Current status:" + status);

            // Any status other than 8 clears connected before the broadcast goes out.
            connected = (status == 8);
            Intent intent = new Intent(AppBroadcasts.getStatusAction());
            intent.putExtra("status", status);
            sendBroadcast(intent);

            if (status == 4) {
                // The null check keeps a repeated status 4 from starting a second ClientThread.
                // shutdown clears the field, so a later run can start a new one.
                if (clientThread == null) {
                    clientThread = new ClientThread(OpenVpnService.this);
                    clientThread.setListener(clientListener);
                    clientThread.start();
                }
            } else if (status == 0) {
                shutdown();
            }
        }

        @Override
        public void onError(int code, String msg) {
            Log.w("openvpn", code + " error:" + msg);
            Intent intent = new Intent(AppBroadcasts.getStatusAction());
            // Errors reuse the status action, with the error code in the status extra and the
            // message in the error extra.
            intent.putExtra("status", code);
            intent.putExtra("error", msg);
            sendBroadcast(intent);
        }
    };

    private ClientThread.ClientListener clientListener = new ClientThread.ClientListener() {
        @Override
        public void onStarted() {
            if (debug) Log.i("openvpn","Client thread started");
        }

        @Override
        public void onStopped() {
            if (debug) Log.i("openvpn","Client thread stopped");
            // Removing before posting drops any delayed stop queued by NetworkReceiver and
            // replaces it with an immediate one. That stop runs on the handler thread, not on the
            // client thread that reported the event.
            handler.removeCallbacks(stopRunnable);
            handler.post(stopRunnable);
        }

        @Override
        public void onError(String msg) {
            Log.w("openvpn","Client thread error:" + msg);
            handler.removeCallbacks(stopRunnable);
            handler.post(stopRunnable);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        setInstance(this);

        AppBroadcasts.init(this);
        binder = new LocalBinder();
        // Bound to the looper of the thread running onCreate, so every stopRunnable runs on that
        // thread.
        handler = new Handler();
        networkReceiver = new NetworkReceiver();
        // Unregistered in shutdown, which then nulls the field so a second shutdown does not try
        // to unregister again.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        ServiceWatcher.start(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        // Only an intent carrying the service action gets the local binder; any other intent falls
        // through to VpnService's own binding.
        if (action != null && action.equals(AppBroadcasts.getServiceAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shutdown();
        ServiceWatcher.stop(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // While a VpnManager exists, repeated start commands do nothing, so only the first one
        // configures the threads and connects.
        if (vpnManager == null) {
            Builder builder = new Builder();
            if (configureIntent != null) builder.setConfigureIntent(configureIntent);

            // A positive timeoutSeconds starts at most one TimeoutThread; 0 or less interrupts and
            // drops any existing one.
            if (timeoutSeconds > 0) {
                if (timeoutThread == null) {
                    timeoutThread = new TimeoutThread(this, timeoutSeconds);
                    timeoutThread.start();
                }
            } else {
                if (timeoutThread != null) {
                    timeoutThread.interrupt();
                    timeoutThread = null;
                }
            }

            if (trafficThreshold > 0) {
                if (trafficThread == null) {
                    trafficThread = new TrafficThread(trafficThreshold);
                    trafficThread.start();
                }
            } else if (trafficThread != null) {
                trafficThread.interrupt();
                trafficThread = null;
            }

            vpnManager = new VpnManager(this, builder, statusListener);
            vpnManager.start();
        }
        return 0;
    }

    @Override
    public boolean protect(int socket) {
        if (isDebug()) {
            Log.i("openvpn","Protecting fd out of VPN:" + socket);
        }
        return super.protect(socket);
    }

    /**
     * Releases in order: flag, threads, client, manager, notification, receiver, then stopSelf.
     * Each field is nulled after release, so a repeat call such as the one from onDestroy skips
     * parts already released.
     */
    private synchronized void shutdown() {
        connected = false;

        if (timeoutThread != null) {
            timeoutThread.interrupt();
            timeoutThread = null;
        }

        if (trafficThread != null) {
            trafficThread.interrupt();
            trafficThread = null;
        }

        if (clientThread != null) {
            clientThread.stopClient();
            clientThread = null;
        }

        if (vpnManager != null) {
            vpnManager.disconnect();
            vpnManager = null;
        }

        if (notification != null) {
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // A stored notification is posted under id 10000 and then cleared.
                nm.notify(10000, notification);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            notification = null;
        }

        if (networkReceiver != null) {
            try {
                unregisterReceiver(networkReceiver);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            networkReceiver = null;
        }

        stopSelf();
    }

    @Override
    public void onRevoke() {
        shutdown();
    }

    /**
     * Shared by clientListener and NetworkReceiver so either can cancel or replace a pending stop
     * through handler.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            shutdown();
        }
    };

    public class LocalBinder extends Binder {

    }

    /**
     * A missing ConnectivityManager or no active network counts as disconnected. An exception
     * counts as connected, so a failed check never schedules a stop.
     */
    private static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Throwable e) {
            if (debug) {
                Log.w("openvpn","Check network exception:" + e.getMessage());
            }
            return true;
        }
    }

    private class NetworkReceiver extends BroadcastReceiver {

       @Override
        public void onReceive(Context context, Intent intent) {
           // Reconnecting cancels a pending stop. Each disconnect broadcast restarts the timer, so
           // with 300000 ms the VPN stops 5 minutes after the last one unless the network returns
           // first.
           if (isNetworkConnected(context)) {
               handler.removeCallbacks(stopRunnable);
               if (debug) Log.i("openvpn","Network connected");
           } else if (disconnectDelay > 0) {
               handler.removeCallbacks(stopRunnable);
               handler.postDelayed(stopRunnable, disconnectDelay);
               if (debug) Log.i("openvpn",String.format(Locale.US, "Network disconnected, VPN would stop after %d seconds", disconnectDelay / 1000));
           }
        }
    }

}
