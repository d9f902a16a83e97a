/*
 * Runs off the main thread. It reads the active network and, only when connected, tries a TCP
 * connect to the API host with a five-second timeout. It then logs the type and the result.
 */
package com.garsatia.turbovpn.free.task;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.Uri;

import com.garsatia.turbovpn.free.util.VersionUtils;

import co.mellevel.lib.stat.AnalyticsManager;
import co.mellevel.lib.util.AppUtils;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks the network once: its type, and whether the VPN API host (the vpn_sdk_api setting)
 * accepts a connection. The result is logged as the "network_check" event.
 */
public class NetworkCheckThread extends Thread {
    private static final int TIMEOUT = 5000;
    private Context context;

    public NetworkCheckThread(Context context) {
        // Keeps the application context, so the thread holds no reference to the caller's
        // activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        Map<String, String> result = new HashMap<>();
        NetworkInfo info = AppUtils.getNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            result.put("type", "none");
            result.put("reachable", "false");
        } else {
            result.put("type", info.getTypeName());
            result.put("reachable", String.valueOf(isApiReachable()));
        }
        AnalyticsManager.logEventWithParams(context, "network_check", result);
    }

    private boolean isApiReachable() {
        Socket socket = new Socket();
        try {
            Uri api = Uri.parse(VersionUtils.getMetaData(context, "vpn_sdk_api"));
            // A port in the URL is used as given; otherwise an https scheme gives 443 and any
            // other scheme gives 80.
            int port = api.getPort() != -1 ? api.getPort() : ("https".equals(api.getScheme()) ? 443 : 80);
            socket.connect(new InetSocketAddress(api.getHost(), port), TIMEOUT);
            return true;
        } catch (Exception e) {
            // Any exception while parsing the setting or connecting counts as unreachable. The
            // socket is closed either way.
            return false;
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }
}
