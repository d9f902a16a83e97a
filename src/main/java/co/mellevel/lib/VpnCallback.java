package co.mellevel.lib;

import android.content.Intent;

/**
 * What AppVpn reports to the app: the node list loaded, the VPN permission needed, the connection
 * status of a node, traffic, and errors. handleError returns true when the app handles the error
 * itself (AppVpn then reports onError); when no callback does, AppVpn moves to the next node and
 * reports it through onNodeChanged.
 */
public interface VpnCallback {
    void onNodesLoaded();

    void onPermissionRequired(Intent intent);

    void onConnecting(VpnNode vpnNode);

    boolean handleError(int code, String message);

    void onConnected(VpnNode vpnNode);

    void onDisconnected(VpnNode vpnNode);

    void onTraffic(long in, long out);

    void onError(int code, String message);

    boolean onNodeChanged(VpnNode vpnNode);
}
