/*
 * Tests the server picker, ServersActivity, once the app's start has loaded the server list from
 * StandInBackend. setUp waits for that load before each test, and rowOf finds a country's row in
 * the adapter the picker fills. The tests cover the row layout, taps that refuse, return a node or
 * choose automatic selection, the refresh menu, and the main screen taking a picked node, writing
 * it to vpn_node.json and starting OpenVpnService. AppState.autoSelectServer is static, so the
 * first test sets it back when done.
 */
package com.garsatia.turbovpn.free.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import co.mellevel.lib.AppVpn;
import co.mellevel.lib.ServerListTest;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.util.AppUtils;
import co.mellevel.lib.util.FileUtils;

import com.garsatia.turbovpn.free.R;
import com.garsatia.turbovpn.free.service.AppService;
import com.garsatia.turbovpn.free.state.AppState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import standin.backend.StandInBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server picker, opened once the app's start has loaded the stand-in back end's list.
 */
@RunWith(RobolectricTestRunner.class)
public class ServersActivityTest {
    @BeforeClass
    public static void startBackend() {
        // The server set is reset once per class, before any test loads the list, so the counts
        // and hosts below hold.
        StandInBackend.ensureStarted().resetServers();
    }

    @Before
    public void setUp() throws Exception {
        // Waits for the app's start to finish loading the list, so the picker always opens on a
        // filled adapter.
        ServerListTest.awaitStart(new ServerListTest.Loads());
    }

    private static int rowOf(ListView list, String country) {
        // Linear search by country code; if no row has it, an AssertionError names the missing
        // code.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (country.equals(((Server) list.getAdapter().getItem(i)).country)) {
                return i;
            }
        }
        throw new AssertionError(country);
    }

    @Test
    public void listsFastestRowAndCountriesAndReturnsThePick() {
        Activity activity = Robolectric.buildActivity(ServersActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // A set, so GB and DE count once even if the device's country codes already include them.
        Set<String> countries = new HashSet<>(AppUtils.getCountryCodes(activity));
        countries.add("GB");
        countries.add("DE");
        // One row per country, plus the fastest-server row: for codes US and JP, the set is {US,
        // JP, GB, DE} and the list has 5 rows.
        assertEquals(countries.size() + 1, list.getAdapter().getCount());
        // Row 0 is the fastest-server row, marked by type 2.
        assertEquals(2, ((Server) list.getAdapter().getItem(0)).type);

        // JP's only server did not answer the ping: no delay, so the refresh message.
        shadowOf(list).performItemClick(rowOf(list, "JP"));
        // The toast is posted, so the looper must run before it can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.network_notify_refresh), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        int gb = rowOf(list, "GB");
        // GB's server answered the ping, so it has a signal level above zero and can be picked.
        assertTrue(((Server) list.getAdapter().getItem(gb)).getSignalLevel() > 0);
        shadowOf(list).performItemClick(gb);
        // A pick ends the screen with RESULT_OK and the chosen node in the "vpn_node" extra.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        VpnNode node = shadowOf(activity).getResultIntent().getParcelableExtra("vpn_node");
        assertEquals("127.0.0.3", node.getServer().host);
        // A manual pick turns automatic selection off.
        assertFalse(AppState.autoSelectServer);

        Activity second = Robolectric.buildActivity(ServersActivity.class).setup().get();
        shadowOf((ListView) second.findViewById(R.id.listView)).performItemClick(0);
        // Row 0 turns automatic selection on and closes the picker.
        assertTrue(AppState.autoSelectServer && second.isFinishing());
        // Static state, reset so later tests in the run do not start with automatic selection on.
        AppState.autoSelectServer = false;
    }

    @Test
    public void menuRefreshSpinsUntilTheListIsLoaded() throws Exception {
        Activity activity = Robolectric.buildActivity(ServersActivity.class).setup().get();
        final SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // The refresh menu starts the spinner at once; await then waits for the reload to stop it.
        assertTrue(swipe.isRefreshing());
        ServerListTest.await(() -> !swipe.isRefreshing());
    }

    @Test
    public void mainScreenConnectsToThePickedServer() throws Exception {
        // A null prepare result means the VPN permission is already granted, so connecting asks
        // for nothing.
        ShadowVpnService.setPrepareResult(null);
        // The main screen's app-wall animation restarts itself forever: frames follow the clock.
        ShadowChoreographer.setPaused(true);
        // The main screen binds AppService at start, so the binder is registered before the
        // activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AppService.class),
                Robolectric.setupService(AppService.class).onBind(null));
        VpnMainActivity main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menuFlag);
        // peek leaves the intent in the queue; it is needed as the request to answer with a
        // result.
        Intent picker = shadowOf(main).peekNextStartedActivity();
        assertEquals(ServersActivity.class.getName(), picker.getComponent().getClassName());

        VpnNode picked = AppVpn.getInstance().getNodes().get(AppVpn.getInstance().getNodes().size() - 1);
        // Delivered as the picker's answer to the request the flag menu made.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("vpn_node", picked));
        // Gives the screen time to write the node's file and start the VPN.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        JSONObject config = new JSONObject(FileUtils.read(AppUtils.resolvePath(main, "vpn_node.json"), "UTF-8"));
        // The config file holds the picked node's endpoint, host and port.
        assertEquals(picked.getEndpoint().host, config.getString("host"));
        assertEquals(picked.getEndpoint().port, config.getInt("port"));
        Intent service;
        do {
            // Other services may have been started first; with none left this returns null and the
            // loop fails with an exception.
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (service.getComponent() == null || !service.getComponent().getClassName().endsWith("OpenVpnService"));
    }
}
