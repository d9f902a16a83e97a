/*
 * Runs the connect path end to end. connect calls AppVpn.connect, then builds and starts the
 * OpenVpnService it requested, and relay checks that bytes written on ShadowTunBuilder's held end
 * reach the backend endpoint and echo back. Events records AppVpn's callbacks in order.
 * awaitEvents waits for a count, lets late events settle, then compares the whole list, so an
 * extra or reordered event fails. setUp reuses ServerListTest.awaitStart so nodes are loaded
 * first. tearDown stops the VPN and clears the config override and backend servers, so no session
 * or setting reaches the next test.
 */
package co.mellevel.lib.openvpn;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.format.Formatter;

import co.mellevel.lib.AppVpn;
import co.mellevel.lib.ServerListTest;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.stat.AnalyticsManager;
import co.mellevel.lib.util.AppBroadcasts;
import co.mellevel.lib.util.FileUtils;

import com.garsatia.turbovpn.free.R;
import com.garsatia.turbovpn.free.application.AppContext;
import com.garsatia.turbovpn.free.util.NotificationHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.backend.StandInBackend;
import standin.vpn.ShadowTunBuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Connect, status, disconnect, the status notification and the service's guards, from the app's
 * start (AppContext sets up AppVpn and loads the stand-in back end's nodes) through OpenVpnService
 * as the system would start it, with the tun device's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Static, so one backend is used by every test in the class; tearDown resets its servers.
     */
    private static StandInBackend backend;
    private final Events events = new Events();
    private Application app;
    private AppVpn vpn;

    /** What AppVpn tells its callbacks, in order. */
    static class Events extends ServerListTest.Loads {
        /**
         * Written from callbacks while the test thread reads it, so a copy-on-write list is used.
         */
        final List<String> list = new CopyOnWriteArrayList<>();

        public void onConnecting(VpnNode node) {
            list.add("connecting");
        }

        public void onConnected(VpnNode node) {
            list.add("connected");
        }

        public void onDisconnected(VpnNode node) {
            list.add("disconnected");
        }

        public void onError(int code, String message) {
            // The code is recorded, so tests can tell a refused endpoint (error 1) from no network
            // (error 2).
            list.add("error " + code);
        }
    }

    @BeforeClass
    public static void startBackend() {
        backend = StandInBackend.ensureStarted();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        vpn = AppVpn.getInstance();
        // Registers events as a callback, so it receives every later event, and waits for the
        // first load.
        ServerListTest.awaitStart(events);
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() {
        OpenVpnService.stopVpn();
        AnalyticsManager.setConfigOverride(null);
        backend.resetServers();
    }

    private VpnNode node(String host) {
        for (VpnNode node : vpn.getNodes()) {
            if (node.getServer().host.equals(host)) return node;
        }
        // Fails the test, naming the host, when no loaded node has that host.
        throw new AssertionError(host);
    }

    /** AppVpn.connect, then the start of the service it asked for. */
    private ServiceController<OpenVpnService> connect(VpnNode node) {
        vpn.connect(node);
        // getNextStartedService returns the intent connect started. The service is built from it
        // and gets create and one startCommand with start id 1.
        return Robolectric.buildService(OpenVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private void awaitEvents(final String... expected) throws Exception {
        // Waits only for the count, then sleeps 200 ms and idles once more, so an unexpected extra
        // event shows up in the comparison.
        ServerListTest.await(() -> events.list.size() >= expected.length);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(expected), events.list);
    }

    private Notification notification() {
        // Idling first delivers pending broadcasts; id 1 is the id NotificationHelper posts under.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** Writes a packet on the device's held end; it reaches the endpoint and its echo comes back. */
    private void relay(VpnNode node, byte[] packet) throws Exception {
        // The device end held by ShadowTunBuilder; bytes written here reach the service as if read
        // from the tun device.
        SocketChannel device = ShadowTunBuilder.getHeldEnd();
        device.write(ByteBuffer.wrap(packet));
        // Polls the packets the backend received on the node's endpoint until one equals the bytes
        // sent.
        ServerListTest.await(() -> {
            for (byte[] got : backend.getPackets(node.getEndpoint().host, node.getEndpoint().protocol, node.getEndpoint().port)) {
                if (Arrays.equals(got, packet)) return true;
            }
            return false;
        });
        // Reads without blocking for at most 5 s, so a missing echo fails the assertion instead of
        // hanging. A negative read means the channel closed and also ends the loop.
        device.configureBlocking(false);
        ByteBuffer echo = ByteBuffer.allocate(packet.length);
        long end = System.currentTimeMillis() + 5000;
        while (echo.hasRemaining() && device.read(echo) >= 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Blocking mode is restored for the writes of later relays.
        device.configureBlocking(true);
        assertArrayEquals(packet, echo.array());
    }

    @Test
    public void connectRelaysPacketsShowsNotificationAndDisconnects() throws Exception {
        VpnNode node = node("127.0.0.2");
        ServiceController<OpenVpnService> service = connect(node);
        awaitEvents("connecting", "connected");
        assertTrue(vpn.isConnected());
        assertEquals(node.getServer(), vpn.getConnectedServer());
        assertEquals(app.getString(R.string.check_status_connected),
                notification().extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

        relay(node, new byte[]{0x45, 0, 0, 24, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20});

        // A second connect while connected starts no second session.
        vpn.connect(node);
        // Start id 2 delivers the second request to the running service; after 300 ms the event
        // list must be unchanged.
        service.startCommand(0, 2);
        Thread.sleep(300);
        awaitEvents("connecting", "connected");
        assertTrue(vpn.isConnected());

        vpn.disconnect();
        awaitEvents("connecting", "connected", "disconnected");
        assertFalse(vpn.isConnected());
        // Disconnect must end with the service stopping itself and notification id 1 gone.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notification());
    }

    @Test
    public void udpEndpointRelaysDatagrams() throws Exception {
        VpnNode node = node("127.0.0.3");
        assertEquals("udp", node.getEndpoint().protocol);
        connect(node);
        awaitEvents("connecting", "connected");
        relay(node, new byte[]{0x45, 0, 0, 8, 1, 2, 3, 4});
    }

    @Test
    public void refusedEndpointAndMissingNetworkEndTheAttemptWithAnError() throws Exception {
        VpnNode node = node("127.0.0.4");
        // Closing the node's TCP endpoint makes the attempt fail with error 1.
        backend.getEndpoint(node.getEndpoint().host, "tcp", node.getEndpoint().port).close();
        ServiceController<OpenVpnService> service = connect(node);
        awaitEvents("connecting", "error 1", "disconnected");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        events.list.clear();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next attempt fails with error 2.
        shadowOf(cm).setActiveNetworkInfo(null);
        connect(node("127.0.0.2"));
        awaitEvents("connecting", "error 2", "disconnected");
    }

    @Test
    public void disconnectWhileConnectingEndsTheAttemptWithoutError() throws Exception {
        // A UDP endpoint that never answers keeps the attempt at "connecting".
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A config file aimed at the silent socket; setConfigPath makes the service read this
        // file.
        File config = new File(app.getFilesDir(), "silent.json");
        FileUtils.write(config.getPath(), new JSONObject().put("host", "127.0.0.1").put("protocol", "udp")
                .put("port", silent.getLocalPort()).toString(), "UTF-8");
        OpenVpnService.setConfigPath(config.getPath());
        // The service is started directly, without AppVpn.connect.
        ServiceController<OpenVpnService> service = Robolectric.buildService(OpenVpnService.class).create().startCommand(0, 1);
        awaitEvents("connecting");
        // Status 3 is the value the notification shows as connecting.
        assertEquals(3, OpenVpnService.getStatus());

        vpn.disconnect();
        awaitEvents("connecting", "disconnected");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        silent.close();
    }

    @Test
    public void notificationFollowsStatusAndSetting() throws Exception {
        NotificationHelper helper = NotificationHelper.getInstance(app);
        // Status broadcasts on the notification action drive the helper; notification() idles so
        // they are delivered before reading.
        app.sendBroadcast(new Intent(AppBroadcasts.getNotificationAction()).putExtra("status", 3));
        assertEquals(app.getString(R.string.check_status_connecting), notification().extras.getString(Notification.EXTRA_TITLE));

        app.sendBroadcast(new Intent(AppBroadcasts.getNotificationAction()).putExtra("status", 8));
        shadowOf(Looper.getMainLooper()).idle();
        // Accepted only because the status is now 8; the text must show 2048 and 512 through
        // formatShortFileSize.
        helper.updateTraffic(2048, 512);
        assertEquals(app.getString(R.string.notification_traffic, Formatter.formatShortFileSize(app, 2048),
                Formatter.formatShortFileSize(app, 512)), notification().extras.getString(Notification.EXTRA_TEXT));
        helper.cancel();
        assertNull(notification());

        app.sendBroadcast(new Intent(AppBroadcasts.getNotificationAction()).putExtra("status", 3));
        // Status 0 cancels the connecting notification posted by the broadcast before it.
        app.sendBroadcast(new Intent(AppBroadcasts.getNotificationAction()).putExtra("status", 0));
        assertNull(notification());

        // commit writes at once, so the next show reads false and cancels instead of posting.
        AppContext.getAppPrefs().edit().putBoolean("notification_status", false).commit();
        app.sendBroadcast(new Intent(AppBroadcasts.getNotificationAction()).putExtra("status", 8));
        assertNull(notification());
    }

    @Test
    public void trafficThresholdAndIdleTimeoutStopTheVpn() throws Exception {
        // With traffic_threshold at 10, relaying one 12-byte packet must be enough to end the
        // session by itself.
        AnalyticsManager.setConfigOverride(new JSONObject().put("traffic_threshold", "10"));
        VpnNode node = node("127.0.0.2");
        connect(node);
        awaitEvents("connecting", "connected");
        relay(node, new byte[]{0x45, 0, 0, 12, 1, 2, 3, 4, 5, 6, 7, 8});
        awaitEvents("connecting", "connected", "disconnected");

        events.list.clear();
        AnalyticsManager.setConfigOverride(null);
        ServiceController<OpenVpnService> service = connect(node);
        awaitEvents("connecting", "connected");
        // TimeoutThread is created with 1 for the running service. It reports active once started
        // and inactive after the session has ended.
        TimeoutThread timeout = new TimeoutThread(service.get(), 1);
        timeout.start();
        assertTrue(timeout.isActive());
        awaitEvents("connecting", "connected", "disconnected");
        assertFalse(timeout.isActive());
    }

    @Test
    public void networkLossStopsAfterTheDelayAndWatcherFollowsTheService() throws Exception {
        ServiceController<OpenVpnService> service = connect(node("127.0.0.2"));
        awaitEvents("connecting", "connected");
        // Connecting schedules an alarm whose intent targets OpenVpnService.
        assertEquals(OpenVpnService.class.getName(), shadowOf(shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Four minutes after the network is lost the VPN must still be connected; the fifth minute
        // must stop it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(vpn.isConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        awaitEvents("connecting", "connected", "disconnected");

        // Destroying the service must leave no alarm scheduled.
        service.destroy();
        assertNull(shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }
}
