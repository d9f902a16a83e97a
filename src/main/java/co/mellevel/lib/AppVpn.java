/*
 * Keeps one process-wide instance, built by init, fed by two broadcast receivers: status
 * broadcasts go to onStatus, and a step broadcast with step 19 rebuilds the node list. connect
 * writes the chosen node's endpoint as JSON to a file, hands its path, a traffic threshold and
 * every selected host to OpenVpnService, then starts the service. Later status broadcasts update
 * currentNode and connectedNode. currentNode is the node last tried, so an error picks the next
 * node by its index in nodes. connectPending carries a connect made with no nodes over to the next
 * loadNodes run.
 */
package co.mellevel.lib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;

import co.mellevel.lib.model.Server;
import co.mellevel.lib.model.ServerEndpoint;
import co.mellevel.lib.net.ConnRecordTask;
import co.mellevel.lib.net.ServerManager;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.AnalyticsManager;
import co.mellevel.lib.util.ApiEndpoints;
import co.mellevel.lib.util.AppBroadcasts;
import co.mellevel.lib.util.AppUtils;
import co.mellevel.lib.util.FileUtils;
import co.mellevel.lib.util.GlobalConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Entry point of the VPN library. It runs ServerManager's pipeline and turns the reachable servers
 * it leaves into nodes (fastest first), starts OpenVpnService on a node, and reports the service's
 * status broadcasts to its callbacks. An error no callback handles moves on to the next node, until
 * the last node was tried.
 */
public class AppVpn {
    /**
     * Null until init runs, so getInstance returns null before that.
     */
    private static AppVpn instance;
    private final Context context;
    /**
     * Copy-on-write so a callback can add or remove callbacks while a loop below is calling them,
     * without a ConcurrentModificationException.
     */
    private final List<VpnCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Replaced as a whole by loadNodes and not changed in place; getNodes hands out this same
     * list.
     */
    private List<VpnNode> nodes = new ArrayList<>();
    /**
     * Set by connect before the service starts and kept after a disconnect, so status callbacks
     * and onVpnError refer to the node last tried.
     */
    private VpnNode currentNode;
    /**
     * Set only on status 8 and cleared on status 0.
     */
    private VpnNode connectedNode;
    private boolean vip;
    /**
     * Becomes true once an unhandled error finds no next node; loadNodes resets it. While it is
     * true, every error goes straight to onError.
     */
    private boolean allNodesTried;
    /** A connect asked for before any node was loaded; it runs on the first node once they load. */
    private boolean connectPending;
    /**
     * Taken by connect and passed to ConnRecordTask once the connection is up.
     */
    private long connectTime;
    /** The VPN session's name, as the app calls it. */
    private String name;

    /**
     * Both receivers are registered on the application context that init passes in, and this class
     * never unregisters them.
     */
    private AppVpn(Context context) {
        this.context = context;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onStatus(intent);
            }
        }, new IntentFilter(AppBroadcasts.getStatusAction()));
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any other step value is ignored.
                if (intent.getIntExtra("step", 0) == 19) {
                    loadNodes();
                }
            }
        }, new IntentFilter(AppBroadcasts.getStepAction()));
    }

    /**
     * Sets up the broadcasts and puts back what the last pipeline run kept.
     */
    public static synchronized void init(Context context) {
        // Must run before the constructor, which registers its receivers with AppBroadcasts'
        // action names.
        AppBroadcasts.init(context);
        AppUtils.loadState(context);
        // Each call builds a new instance with its own pair of receivers.
        instance = new AppVpn(context.getApplicationContext());
    }

    public static AppVpn getInstance() {
        return instance;
    }

    /**
     * apiUrl is the base of the API; a null vipKey makes this a free client.
     */
    public void configure(String apiUrl, String vipKey) {
        ApiEndpoints.setBaseUrl(apiUrl);
        // Only whether the key is null matters here; the key itself is not kept.
        vip = vipKey != null;
    }

    public void start() {
        loadServers(false);
    }

    /**
     * Runs the pipeline unless one runs already; without force, a fresh result is used as it is.
     */
    public void loadServers(boolean force) {
        // A run in progress will broadcast its own steps, so a second one is not started.
        if (ServerManager.isRunning()) {
            return;
        }
        // When ServerManager.canStart refuses and force is false, the kept result in
        // GlobalConfig.selected is turned into nodes at once and callbacks get onNodesLoaded right
        // away.
        if (force || ServerManager.canStart(context)) {
            new ServerManager(context).start();
        } else {
            loadNodes();
        }
    }

    /**
     * Keeps the selected servers that have at least one endpoint and sorts them by Server's
     * natural order. Example: delays 120, -1 and 80 give the order 80, 120, -1.
     */
    private void loadNodes() {
        List<Server> reachable = new ArrayList<>();
        for (Server server : GlobalConfig.selected) {
            if (server.getEndpoints() != null && server.getEndpoints().size() > 0) {
                reachable.add(server);
            }
        }
        Collections.sort(reachable);
        List<VpnNode> list = new ArrayList<>();
        for (Server server : reachable) {
            list.add(new VpnNode(server));
        }
        nodes = list;
        // A fresh list starts a fresh round of failover.
        allNodesTried = false;
        for (VpnCallback callback : callbacks) {
            callback.onNodesLoaded();
        }
        // A pending connect uses the first node. If the list is empty, the request is dropped
        // without a callback.
        if (connectPending) {
            connectPending = false;
            if (!nodes.isEmpty()) {
                connect(nodes.get(0));
            }
        }
    }

    public boolean isVip() {
        return vip;
    }

    public boolean isConnected() {
        return OpenVpnService.isConnected();
    }

    public Server getCurrentServer() {
        return currentNode == null ? null : currentNode.getServer();
    }

    public Server getConnectedServer() {
        return connectedNode == null ? null : connectedNode.getServer();
    }

    public VpnNode getCurrentNode() {
        return currentNode;
    }

    public List<VpnNode> getNodes() {
        return nodes;
    }

    public boolean hasNodes() {
        return !nodes.isEmpty();
    }

    public void setAllNodesTried(boolean allNodesTried) {
        this.allNodesTried = allNodesTried;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setConfigureIntent(PendingIntent intent) {
        OpenVpnService.setConfigureIntent(intent);
    }

    public void addCallback(VpnCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(VpnCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Starts the VPN on the node's endpoint once the user has allowed it. A null node means the
     * first node, or, while none is loaded, the first one that loads.
     */
    public void connect(VpnNode node) {
        // A non-null intent means the user has not yet allowed the VPN. Callbacks get the intent
        // and nothing else changes, so the app must call connect again after consent.
        Intent permission = VpnService.prepare(context);
        if (permission != null) {
            for (VpnCallback callback : callbacks) {
                callback.onPermissionRequired(permission);
            }
            return;
        }
        if (node == null) {
            if (nodes.isEmpty()) {
                connectPending = true;
                // force makes the pipeline run even if a fresh result exists. The step-19
                // broadcast then calls loadNodes, which takes up connectPending. If a run is
                // already going, that run's broadcast does it.
                loadServers(true);
                return;
            }
            node = nodes.get(0);
        }
        currentNode = node;
        connectTime = System.currentTimeMillis();
        try {
            // A node with no endpoints returns null here, and the catch below turns that into
            // onError with code 1.
            ServerEndpoint endpoint = node.getEndpoint();
            JSONObject json = AppUtils.endpointJson(endpoint).put("host", endpoint.host);
            String path = AppUtils.resolvePath(context, "vpn_node.json");
            // VpnManager reads host, protocol and port back from this file when the session
            // starts.
            FileUtils.write(path, json.toString(), "UTF-8");
            OpenVpnService.setConfigPath(path);
        } catch (Throwable e) {
            for (VpnCallback callback : callbacks) {
                // String.valueOf turns a null message into "null".
                callback.onError(1, String.valueOf(e.getMessage()));
            }
            return;
        }
        // Every selected host is passed, not only the one of this node.
        List<String> hosts = new ArrayList<>();
        for (Server server : GlobalConfig.selected) {
            hosts.add(server.host);
        }
        OpenVpnService.setServerConfig(getTrafficThreshold(), hosts);
        context.startService(new Intent(context, OpenVpnService.class));
    }

    public void disconnect() {
        // Cleared so a node list loading later does not start a connection the user dropped.
        connectPending = false;
        OpenVpnService.stopVpn();
    }

    /**
     * Reads the threshold from a remote config string, trimmed. Example: " 500 " gives 500.
     * Missing, blank or non-numeric values, and any exception, give 0.
     */
    private static int getTrafficThreshold() {
        try {
            return Integer.parseInt(AnalyticsManager.getConfigString("traffic_threshold").trim());
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * An intent with an error extra goes to failover whatever its status. Statuses other than 3, 8
     * and 0, such as 4, reach no callback.
     */
    private void onStatus(Intent intent) {
        int status = intent.getIntExtra("status", 0);
        if (intent.hasExtra("error")) {
            onVpnError(status, intent.getStringExtra("error"));
            return;
        }
        if (status == 3) {
            for (VpnCallback callback : callbacks) {
                callback.onConnecting(currentNode);
            }
        } else if (status == 8) {
            connectedNode = currentNode;
            for (VpnCallback callback : callbacks) {
                callback.onConnected(currentNode);
            }
            // The session record is sent on its own thread so the receiver is not blocked.
            new Thread(new ConnRecordTask(context, connectTime, getCurrentServer(), 0, true)).start();
        } else if (status == 0) {
            connectedNode = null;
            for (VpnCallback callback : callbacks) {
                callback.onDisconnected(currentNode);
            }
        }
    }

    private void onVpnError(int code, String message) {
        boolean handled = false;
        for (VpnCallback callback : callbacks) {
            // |= does not short-circuit, so every callback is asked even after one returns true.
            handled |= callback.handleError(code, message);
        }
        // indexOf gives -1 when currentNode is not in the current list, for example after a
        // reload, so the index is 0 and the first node is tried next.
        int index = nodes.indexOf(currentNode) + 1;
        // Example with nodes A, B, C and no callback handling the error: an error on A reports
        // onNodeChanged(B) and connects B, while an error on C gives index 3, sets allNodesTried
        // and reports onError.
        if (handled || allNodesTried || index >= nodes.size()) {
            // Only an unhandled error at the end of the list sets the flag. A handled error leaves
            // it as it was.
            allNodesTried |= !handled;
            for (VpnCallback callback : callbacks) {
                callback.onError(code, message);
            }
            return;
        }
        VpnNode next = nodes.get(index);
        for (VpnCallback callback : callbacks) {
            callback.onNodeChanged(next);
        }
        // The return value of onNodeChanged does not affect this switch.
        connect(next);
    }
}
