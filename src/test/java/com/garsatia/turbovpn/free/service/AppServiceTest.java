package com.garsatia.turbovpn.free.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.format.Formatter;

import co.mellevel.lib.openvpn.OpenVpnService;

import com.garsatia.turbovpn.free.R;
import com.garsatia.turbovpn.free.activity.VpnMainActivity;
import com.garsatia.turbovpn.free.nativead.BaseNativeAd;
import com.garsatia.turbovpn.free.task.NetworkCheckThread;
import com.garsatia.turbovpn.free.util.NotificationHelper;
import com.flurry.android.FlurryAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import standin.backend.StandInBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AppService as the main screen starts and binds it, and the network check the main screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {
    private Application app;
    private ServiceController<AppService> controller;

    @BeforeClass
    public static void startBackend() {
        StandInBackend.ensureStarted();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FlurryAgent.setLogEnabled(true);
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildService(AppService.class).create();
    }

    @After
    public void tearDown() {
        NotificationHelper.getInstance(app).updateStatus(0);
        controller.destroy();
        ShadowTrafficStats.restoreDefaults();
    }

    /** Opens the main screen; the system binds it to this test's service. */
    private ActivityController<VpnMainActivity> openMain() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class),
                controller.get().onBind(null));
        return Robolectric.buildActivity(VpnMainActivity.class).setup();
    }

    private void setConfig(String key, String json) {
        app.getSharedPreferences("online_config", Context.MODE_PRIVATE).edit().putString(key, json).commit();
    }

    /** Runs the main looper (its clock along with real time) until the condition holds or the deadline passes. */
    private static boolean await(long deadline, Callable<Boolean> condition) throws Exception {
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return true;
            Thread.sleep(100);
        }
        return false;
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private String traffic(long in, long out) {
        return app.getString(R.string.notification_traffic, Formatter.formatShortFileSize(app, in), Formatter.formatShortFileSize(app, out));
    }

    @Test
    public void mainScreenStartsServiceWhichPollsTrafficAndStopsVpnForP2pAppsBySwitch() throws Exception {
        PackageInfo torrent = new PackageInfo();
        torrent.packageName = "com.utorrent.client";
        shadowOf(app.getPackageManager()).installPackage(torrent);
        setConfig("drop_p2p", "{\"check_p2p_app\":false}");
        OpenVpnService vpn = Robolectric.buildService(OpenVpnService.class).create().get();
        ShadowTrafficStats.setTotalRxBytes(10000);
        ShadowTrafficStats.setTotalTxBytes(2000);

        ActivityController<VpnMainActivity> main = openMain();
        // Bound (the binding's intent is recorded too) and started.
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(AppService.class.getName())) {
                intents.add(intent);
            }
        }
        assertEquals(2, intents.size());
        boolean bound = false;
        for (Object connection : shadowOf(app).getBoundServiceConnections()) {
            bound |= connection.getClass().getName().startsWith(VpnMainActivity.class.getName());
        }
        assertTrue(bound);
        Intent started = intents.get(1);
        controller.withIntent(started).startCommand(0, 1);
        long start = System.currentTimeMillis();
        // The service outlives the screen.
        main.pause().stop().destroy();

        // Connected: each second the traffic since the last poll; the first poll takes the baseline.
        NotificationHelper.getInstance(app).setStatus(8);
        assertEquals(null, notificationText());
        await(System.currentTimeMillis() + 10000, () -> traffic(0, 0).equals(notificationText()));
        assertEquals(traffic(0, 0), notificationText());
        ShadowTrafficStats.setTotalRxBytes(12500);
        ShadowTrafficStats.setTotalTxBytes(3000);
        await(System.currentTimeMillis() + 10000, () -> traffic(2500, 1000).equals(notificationText()));
        assertEquals(traffic(2500, 1000), notificationText());

        // Screen off: no polls, so no traffic reaches the notification.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        await(System.currentTimeMillis() + 1200, () -> false);
        String shown = notificationText();
        ShadowTrafficStats.setTotalRxBytes(20000);
        assertFalse(await(System.currentTimeMillis() + 2500, () -> !shown.equals(notificationText())));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await(System.currentTimeMillis() + 10000, () -> traffic(7500, 0).equals(notificationText()));
        assertEquals(traffic(7500, 0), notificationText());

        // The check at about 30 s finds the app but the switch is off.
        String reason = app.getString(R.string.main_notify_no_p2p);
        await(start + 44000, () -> false);
        assertFalse(ShadowToast.showedToast(reason));
        assertFalse(shadowOf(vpn).isStoppedBySelf());

        // With the switch on, the check at about 60 s stops the VPN and says why.
        setConfig("drop_p2p", "{\"check_p2p_app\":true}");
        assertTrue(await(start + 75000, () -> ShadowToast.showedToast(reason)));
        assertTrue(shadowOf(vpn).isStoppedBySelf());

        // Destroyed, the service polls no more: no traffic reaches the notification again.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationHelper.getInstance(app).updateStatus(0);
        NotificationHelper.getInstance(app).setStatus(8);
        assertFalse(await(System.currentTimeMillis() + 2500, () -> notificationText() != null));
        // A new one for tearDown to destroy.
        controller = Robolectric.buildService(AppService.class).create();
    }

    private List<String> load(String config, boolean reload) {
        setConfig("native_ad_config", config);
        controller.get().loadAds(app, reload);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (BaseNativeAd ad : controller.get().getAdProviders()) {
            names.add(ad.getPlatform() + (ad.isAdLoaded() ? "+" : ""));
        }
        return names;
    }

    @Test
    public void nativeAdListFollowsCountryAndCountFallingBackToFacebookAndDu() {
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            // The country's list wins over the default; the count counts names read, known or not.
            assertEquals("[du+]", load("{\"count\":2,\"de\":[\"x\",\"du\",\"facebook\"],\"default\":[\"mobvista\"]}", true).toString());
            // Without a reload the list stays, and only the Facebook ones load.
            assertEquals("[du+]", load("{\"default\":[\"facebook\"]}", false).toString());
            // No country list: the default one, three names when no count is given.
            assertEquals("[mobvista+, du+, facebook]",
                    load("{\"default\":[\"mobvista\",\"du\",\"facebook\",\"du\"]}", true).toString());
            // A count of 0 reads every name.
            assertEquals("[du+, facebook, mobvista+, du+]",
                    load("{\"count\":0,\"default\":[\"du\",\"facebook\",\"mobvista\",\"du\"]}", true).toString());
            // Neither list: Facebook and Du; a load without reload then loads the Facebook one.
            assertEquals("[facebook, du+]", load("{\"fr\":[\"du\"]}", true).toString());
            assertEquals("[facebook+, du+]", load("", false).toString());
        } finally {
            Locale.setDefault(saved);
        }
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            if (item.msg.startsWith("network_check") && item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void mainScreenChecksTheNetworkAndReportsIt() throws Exception {
        openMain();
        assertTrue(await(System.currentTimeMillis() + 10000, () -> logged("reachable=true")));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Thread check = new NetworkCheckThread(app);
        check.start();
        check.join(10000);
        assertTrue(logged("type=none"));
        assertTrue(logged("reachable=false"));
    }
}
