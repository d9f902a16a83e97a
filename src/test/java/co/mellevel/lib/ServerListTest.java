/*
 * Drives AppVpn's server pipeline against StandInBackend and checks what it leaves behind: nodes,
 * the requests the backend recorded, broadcast step numbers, cached files and the GlobalConfig
 * lists. setUp registers a receiver that appends each step broadcast to steps, then waits through
 * awaitStart until Loads has seen onNodesLoaded. Every test therefore begins after the app start's
 * first load. reload clears steps, calls loadServers(true) and waits for the load count to rise,
 * returning only that run's steps. tearDown restores the backend, ServerManager.minServerCount and
 * ServerFilter.blockedHosts after each test, because all three are shared statics.
 */
package co.mellevel.lib;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import co.mellevel.lib.model.Server;
import co.mellevel.lib.net.HttpClient;
import co.mellevel.lib.net.ServerManager;
import co.mellevel.lib.stat.AnalyticsManager;
import co.mellevel.lib.util.AppBroadcasts;
import co.mellevel.lib.util.AppUtils;
import co.mellevel.lib.util.FileUtils;
import co.mellevel.lib.util.GlobalConfig;
import co.mellevel.lib.util.ServerFilter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.backend.StandInBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server pipeline as the app runs it from its start (AppContext: AppVpn.init, configure with
 * the vpn_sdk_api setting, start) against the stand-in back end.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    /**
     * Static, so one backend serves the whole class; tearDown resets its servers and recorded
     * requests between tests.
     */
    private static StandInBackend backend;
    /**
     * The broadcast receiver writes this while the test thread reads it, so a copy-on-write list
     * is used.
     */
    private final List<Integer> steps = new CopyOnWriteArrayList<>();
    /**
     * One callback kept across reloads; reload compares its count before and after to tell when a
     * new load finished.
     */
    private final Loads loads = new Loads();
    private Application app;

    /** Counts onNodesLoaded. */
    public static class Loads implements VpnCallback {
        /**
         * Read by await's polling loop; volatile makes each increment visible to that loop.
         */
        public volatile int count;

        public void onNodesLoaded() {
            count++;
        }

        public void onPermissionRequired(Intent intent) {
        }

        public void onConnecting(VpnNode vpnNode) {
        }

        public boolean handleError(int code, String message) {
            return true;
        }

        public void onConnected(VpnNode vpnNode) {
        }

        public void onDisconnected(VpnNode vpnNode) {
        }

        public void onTraffic(long in, long out) {
        }

        public void onError(int code, String message) {
        }

        public boolean onNodeChanged(VpnNode vpnNode) {
            return true;
        }
    }

    /** Idles the main looper until done is true, for at most 20 s. */
    public static void await(Callable<Boolean> done) throws Exception {
        // The deadline is 20 000 ms. Each pass idles the main looper so posted callbacks and
        // broadcasts run, then sleeps 20 ms so background work can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final check after the loop turns a timeout into a "timed out" failure instead of a
        // silent return.
        assertTrue("timed out", done.call());
    }

    /** Waits for the run the app's start began, and returns the first loaded nodes' hosts. */
    public static Set<String> awaitStart(final Loads loads) throws Exception {
        // The callback is registered before the wait, so a load that finishes during the wait is
        // counted.
        AppVpn.getInstance().addCallback(loads);
        await(() -> loads.count > 0);
        return hosts(AppVpn.getInstance().getNodes());
    }

    static Set<String> hosts(List<VpnNode> nodes) {
        // A set drops duplicate hosts and ignores order, so the tests compare membership only.
        Set<String> hosts = new HashSet<>();
        for (VpnNode node : nodes) {
            hosts.add(node.getServer().host);
        }
        return hosts;
    }

    @BeforeClass
    public static void startBackend() {
        backend = StandInBackend.ensureStarted();
        // These give the first test the backend's default servers and no recorded requests.
        backend.resetServers();
        backend.clearRequests();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra is recorded as step 0.
                steps.add(intent.getIntExtra("step", 0));
            }
        }, new IntentFilter(AppBroadcasts.getStepAction()));
        // Blocks until the start's first load is done, so getNodes is filled before any test body
        // runs.
        awaitStart(loads);
    }

    @After
    public void tearDown() {
        // These statics outlive the test instance, so one test's settings would otherwise reach
        // the next.
        ServerManager.minServerCount = 10;
        ServerFilter.blockedHosts.clear();
        backend.resetServers();
        backend.clearRequests();
    }

    /** Runs the pipeline again and returns the steps it broadcast. */
    private List<Integer> reload() throws Exception {
        steps.clear();
        // Taken before the call, so only a load that completes after it ends the wait.
        final int before = loads.count;
        AppVpn.getInstance().loadServers(true);
        await(() -> loads.count > before);
        // A copy, so steps broadcast later do not change the list the test inspects.
        return new ArrayList<>(steps);
    }

    private static Set<String> hostsOf(List<Server> servers) {
        Set<String> hosts = new HashSet<>();
        for (Server server : servers) {
            hosts.add(server.host);
        }
        return hosts;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(java.util.Arrays.asList(values));
    }

    @Test
    public void startLoadsReachableServersPostsPingAndKeepsFailedHosts() throws Exception {
        AppVpn vpn = AppVpn.getInstance();
        // The dead JP server (127.0.0.5) is dropped; the others are nodes, fastest first.
        assertEquals(set("127.0.0.1", "127.0.0.2", "127.0.0.3", "127.0.0.4"), hosts(vpn.getNodes()));
        for (VpnNode node : vpn.getNodes()) {
            assertTrue(node.getServer().delay >= 0 && node.getServer().getSignalLevel() > 0);
        }
        // The start's first server_list request must have been answered 200 and carried the
        // activation's uid and token.
        StandInBackend.Request list = backend.getRequests("server_list").get(0);
        assertEquals(200, list.status);
        assertEquals(GlobalConfig.activation.uid, list.body.getString("uid"));
        assertEquals(GlobalConfig.activation.token, list.body.getString("token"));

        // The ping report may arrive after the nodes have loaded, so it is awaited on its own.
        await(() -> !backend.getRequests("ping_result").isEmpty());
        JSONObject ping = backend.getRequests("ping_result").get(0).body;
        assertEquals(4, ping.getJSONArray("valid").length());
        assertEquals("[\"127.0.0.5\"]", ping.getJSONArray("invalid").toString());
        assertEquals("[\"127.0.0.5\"]", FileUtils.read(AppUtils.resolvePath(app, "server_failed.json"), "UTF-8"));

        // The run's events reach the tracker named by the app's GA_TRACKER_ID setting.
        boolean tracked = false;
        // A match needs the message to begin with the tracker id plus a space and to contain the
        // event's action.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            tracked |= item.msg.startsWith("GA_PLACEHOLDER_TRACKER_ID ") && item.msg.contains("action=stat_3_3_0_user_get_server_from_api");
        }
        assertTrue(tracked);

        // loadServers(true) runs the whole pipeline again.
        backend.clearRequests();
        // Step 5 marks the list coming from the API. Exactly one activate request after
        // clearRequests shows the rerun activated again.
        assertTrue(reload().contains(5));
        assertEquals(1, backend.getRequests("activate").size());
        assertEquals(4, vpn.getNodes().size());
    }

    @Test
    public void httpsRefusesACertificateNobodySignedInTheClientAndTheRestOfTheProcess() throws Exception {
        // A server on this machine whose certificate nobody signed.
        File store = new File(app.getCacheDir(), "self-signed.p12");
        // Removes any store from an earlier run, since keytool refuses to add an alias that
        // already exists.
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "self",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the defaults; the server only needs its own
        // key.
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Every path answers 200 with a two-byte JSON body, so any client that got past the
        // handshake would succeed.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        // Port 0 above let the system pick a free port, which is read back here.
        String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            try {
                // HttpClient must fail the handshake with an IOException.
                HttpClient.getInstance().get(url, null);
                fail("the client accepted a certificate nobody signed");
            } catch (IOException expected) {
            }
            // The start's requests left every other connection of the process its own checks.
            try {
                // A plain URLConnection uses the process-wide defaults, so this checks that the
                // start's requests left those defaults unchanged.
                new URL(url).openConnection().getInputStream().close();
                fail("another connection accepted a certificate nobody signed");
            } catch (IOException expected) {
            }
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server listening.
            server.stop(0);
        }
    }

    @Test
    public void listComesFromApiThenRemoteConfigThenCacheThenAsset() throws Exception {
        // Saved so the finally block can restore the app's own override.
        JSONObject original = AnalyticsManager.getConfigOverride();
        // With server_list down, the list must come from the remote config override.
        backend.setDown("server_list");
        // The FR entry points at a port the backend listens on, so its node can be reached and
        // kept.
        int port = backend.getEndpoints().get(0).port;
        // Copying through toString keeps the other override keys and leaves the saved original
        // untouched.
        JSONObject config = original == null ? new JSONObject() : new JSONObject(original.toString());
        config.put("server_list", new JSONObject().put("servers", new JSONArray().put(new JSONObject()
                .put("country", "FR").put("host", "127.0.0.1")
                .put("config", new JSONObject().put("ports", new JSONObject().put("tcp", new JSONArray().put(port)))))));
        AnalyticsManager.setConfigOverride(config);
        try {
            List<Integer> run = reload();
            // Step 6 marks the remote-config source, and the absence of 5 shows the API supplied
            // nothing.
            assertTrue(run.contains(6) && !run.contains(5));
            assertEquals("FR", AppVpn.getInstance().getNodes().get(0).getServer().country);
        } finally {
            AnalyticsManager.setConfigOverride(original);
        }

        // With the override restored, the saved cache supplies the list as step 7. Its 5 servers
        // are the start's API list, the dead host included, not the single FR entry.
        List<Integer> run = reload();
        assertTrue(run.contains(7) && !run.contains(6));
        assertEquals(5, GlobalConfig.servers.size());

        // Deleting every file ending in _server.json leaves only the bundled asset, which reports
        // step 8.
        for (File file : app.getFilesDir().listFiles()) {
            if (file.getName().endsWith("_server.json")) {
                assertTrue(file.delete());
            }
        }
        run = reload();
        assertTrue(run.contains(8) && !run.contains(7));
        Set<String> countries = new HashSet<>();
        for (Server server : GlobalConfig.servers) {
            countries.add(server.country);
        }
        // The asset's servers must cover exactly the country codes AppUtils lists for the app.
        assertEquals(new HashSet<>(AppUtils.getCountryCodes(app)), countries);
    }

    @Test
    public void selectionTakesTopLoadsPerCountryAndFallsBackToFailedAndBlocked() throws Exception {
        backend.clearServers();
        backend.addServer("US", "127.0.0.1", 10, true, false, true);
        backend.addServer("US", "127.0.0.2", 40, true, false, true);
        backend.addServer("US", "127.0.0.3", 30, false, true, true);
        backend.addServer("US", "127.0.0.4", 20, true, false, true);
        backend.addServer("GB", "127.0.0.5", 5, true, false, true);
        backend.addServer("DE", "127.0.0.6", 50, true, false, true);
        backend.addServer("FR", "127.0.0.7", 50, true, false, true);
        // blockedHosts is static; tearDown clears it.
        ServerFilter.blockedHosts.add("127.0.0.6");
        FileUtils.write(AppUtils.resolvePath(app, "server_failed.json"), "[\"127.0.0.7\"]", "UTF-8");

        // A minimum of zero means no fallback is added, so only the per-country picks remain.
        ServerManager.minServerCount = 0;
        reload();
        assertEquals(set("127.0.0.2", "127.0.0.3", "127.0.0.4", "127.0.0.5"), hostsOf(GlobalConfig.selected));

        // Fewer than minServerCount: failed, then blocked servers are added as fallbacks.
        ServerManager.minServerCount = 10;
        reload();
        assertEquals(set("127.0.0.2", "127.0.0.3", "127.0.0.4", "127.0.0.5", "127.0.0.6", "127.0.0.7"),
                hostsOf(GlobalConfig.selected));
    }

    @Test
    public void connectedNodeIsRecordedWithItsConnectTime() throws Exception {
        // A null prepare result means VPN permission counts as granted, so connect proceeds
        // without asking.
        ShadowVpnService.setPrepareResult(null);
        AppVpn vpn = AppVpn.getInstance();
        VpnNode node = vpn.getNodes().get(0);
        vpn.connect(node);
        // connect has already written the chosen endpoint's host, port and protocol to
        // vpn_node.json when it returns.
        JSONObject config = new JSONObject(FileUtils.read(AppUtils.resolvePath(app, "vpn_node.json"), "UTF-8"));
        assertEquals(node.getEndpoint().host, config.getString("host"));
        assertEquals(node.getEndpoint().port, config.getInt("port"));
        assertEquals(node.getEndpoint().protocol, config.getString("protocol"));

        // What OpenVpnService broadcasts once the tunnel is connected.
        app.sendBroadcast(new Intent(AppBroadcasts.getStatusAction()).putExtra("status", 8));
        // The status-8 broadcast is what leads to the conn_record request.
        await(() -> !backend.getRequests("conn_record").isEmpty());
        StandInBackend.Request record = backend.getRequests("conn_record").get(0);
        assertEquals(200, record.status);
        assertEquals(node.getServer().host, record.body.getString("host"));
        assertEquals(node.getEndpoint().port, record.body.getInt("port"));
        long connTime = record.body.getLong("conn_time");
        // conn_time is taken as milliseconds since the connect; it must be under a minute because
        // connect was just called.
        assertTrue(connTime >= 0 && connTime < 60000);
    }
}
