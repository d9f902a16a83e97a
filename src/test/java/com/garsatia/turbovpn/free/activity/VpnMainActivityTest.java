/*
 * Tests the main screen's connect flow, cards, dialogs and ads on VpnMainActivity, started as the
 * app starts it. setUp binds a created AppService, grants the VPN permission through a null
 * prepare result, pauses frames and waits for the server list; tearDown stops the VPN and waits
 * until it is down, so each test starts disconnected. The app reads the wall clock, so timePasses
 * moves its stored times back instead of moving the clock, and leaveAndReturn uses it to simulate
 * time spent away. connect plays the system's part by running the OpenVpnService the tap started,
 * while failToConnect never runs it. start must come before any helper that reads main.
 */
package com.garsatia.turbovpn.free.activity;

import android.animation.Animator;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.AppVpn;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.AnalyticsManager;

import com.garsatia.turbovpn.free.R;
import com.garsatia.turbovpn.free.application.AppContext;
import com.garsatia.turbovpn.free.service.AppService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.backend.StandInBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's cards, dialogs and ads, on the screen started as the app starts it, with the
 * stand-in back end's servers loaded and VPN permission granted.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnMainActivityTest {
    /**
     * Reassigned in setUp before each test.
     */
    private Application app;
    private SharedPreferences prefs;
    /**
     * controller and main are replaced by each start(); the previous screen is left in whatever
     * state it had.
     */
    private ActivityController<VpnMainActivity> controller;
    private VpnMainActivity main;

    @BeforeClass
    public static void startBackend() {
        StandInBackend.ensureStarted();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = AppContext.getAppPrefs();
        // Robolectric runs no service by itself: the bound AppService is handed to the binding.
        AppService service = Robolectric.setupService(AppService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class), service.onBind(null));
        // Null means permission is already granted; the permission test sets an intent to make the
        // screen ask.
        ShadowVpnService.setPrepareResult(null);
        // Frames come with the clock, not at once: the app wall's animation never ends.
        ShadowChoreographer.setPaused(true);
        // Connecting needs a loaded server list.
        await(() -> AppVpn.getInstance().hasNodes());
    }

    @After
    public void tearDown() throws Exception {
        // Stops the connection a test left up, so the next test's connect starts from
        // disconnected.
        OpenVpnService.stopVpn();
        await(() -> !AppVpn.getInstance().isConnected());
    }

    /** Lets time pass in steps short enough for every frame and message to come in turn. */
    private static void idleFor(long millis) {
        // 50 ms steps, the last one shorter: 26000 ms is 520 steps, each running the messages due
        // by then.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - t)));
        }
    }

    /**
     * The app reads the wall clock, which a test cannot move: the times it stored move back
     * instead, as if that much time had passed since.
     */
    private void timePasses(long millis) {
        // The background time moves back by the same amount, so returning after timePasses(31000)
        // looks like 31 s away.
        AppContext context = (AppContext) app;
        context.setBackgroundTime(context.getBackgroundTime() - millis);
        for (String key : new String[]{"last_get_full_ad_time", "start_count_down_time"}) {
            // Only stored times are moved: an unset key stays 0, which reads as never.
            if (prefs.getLong(key, 0) > 0) {
                // For example, an ad time T becomes T - 30000, so the app sees 30 s since the last
                // ad.
                prefs.edit().putLong(key, prefs.getLong(key, 0) - millis).apply();
            }
        }
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // At most 1000 polls, 20 ms of real sleep each, so roughly 20 s of wall time plus the
        // looper's work.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a timeout fails with "timed out" rather than
        // passing silently.
        assertTrue("timed out", done.call());
    }

    private void start() {
        // A new screen each call, built through create, start, resume and visible.
        controller = Robolectric.buildActivity(VpnMainActivity.class).setup();
        main = controller.get();
        // Lets the screen's delayed start-up work run before the test looks at it.
        idleFor(100);
    }

    private String status() {
        return ((TextView) main.findViewById(R.id.statusTextView)).getText().toString();
    }

    /** Taps connect and plays the system's part: it runs the VPN service the tap started. */
    private void connect() throws Exception {
        main.findViewById(R.id.connectImageView).performClick();
        // The tap only starts the service; Robolectric runs no started service by itself.
        runVpnService();
    }

    private void runVpnService() throws Exception {
        Intent started;
        do {
            // Other services may come first; if the queue runs out this returns null and the loop
            // fails with an exception.
            started = shadowOf(app).getNextStartedService();
        } while (!new ComponentName(app, OpenVpnService.class).equals(started.getComponent()));
        // Creates the service with the tap's intent and delivers its start command, flags 0 and
        // start id 1.
        Robolectric.buildService(OpenVpnService.class, started).create().startCommand(0, 1);
        await(() -> AppVpn.getInstance().isConnected());
        // The connected status shows on the screen some time after the connection is up.
        idleFor(2500);
        assertEquals(main.getString(R.string.check_status_connected), status());
    }

    /** Taps connect while the service never comes up, until the progress runs out. */
    private void failToConnect() {
        main.findViewById(R.id.connectImageView).performClick();
        // The service is never run, so the connect progress runs to its end, within 26 s, and the
        // status changes to retry.
        idleFor(26000);
        assertEquals(main.getString(R.string.check_status_retry), status());
    }

    private void leaveAndReturn(long awayMillis) {
        // The 100 ms idle lets the stop's posted work run before stored times are moved.
        controller.pause().stop();
        idleFor(100);
        timePasses(awayMillis);
        // start and resume without restart; returning is what the return-ad and boost checks react
        // to.
        controller.start().resume();
    }

    @Test
    public void connectAsksForVpnPermissionAndTheGrantReplaysTheTap() throws Exception {
        start();
        Intent permission = new Intent("android.net.vpn.SETUP_VPN");
        // A non-null prepare result makes the screen ask for permission instead of connecting.
        ShadowVpnService.setPrepareResult(permission);
        main.findViewById(R.id.connectImageView).performClick();
        idleFor(100);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // Request code 1 is how the screen knows the result answers its permission request.
        assertEquals(1, asked.requestCode);
        assertEquals(permission.getAction(), asked.intent.getAction());
        // The user presses OK in the system dialog.
        ShadowVpnService.setPrepareResult(null);
        // Answering OK makes the screen repeat the connect tap by itself, so the service is
        // started without another click.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        runVpnService();
    }

    @Test
    public void disconnectDialogShowsANativeAdAndDisconnects() throws Exception {
        start();
        connect();
        // A tap while connected shows the disconnect dialog, under the fragment tag "native_ad",
        // instead of disconnecting.
        main.findViewById(R.id.connectImageView).performClick();
        idleFor(100);
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("native_ad");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        View adLayout = dialog.findViewById(R.id.adLayout);
        assertEquals("Sponsored", ((TextView) dialog.findViewById(R.id.adTitleTextView)).getText().toString());
        // The ad layout is clickable while the dialog is up.
        assertTrue(adLayout.hasOnClickListeners());

        // Cancel keeps the connection; the ad's provider is stopped and the fragment goes.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(100);
        // Cancel removes the ad layout's click listener and the fragment, and leaves the
        // connection up.
        assertFalse(adLayout.hasOnClickListeners());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("native_ad"));
        assertTrue(AppVpn.getInstance().isConnected());

        main.findViewById(R.id.connectImageView).performClick();
        idleFor(100);
        fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("native_ad");
        ((AlertDialog) fragment.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !AppVpn.getInstance().isConnected());
        idleFor(100);
        assertEquals(main.getString(R.string.tap_to_connect), status());
    }

    @Test
    public void rateCardOpensTheMarketAndTheFiveStarGuide() throws Exception {
        start();
        connect();
        Fragment rate = main.getSupportFragmentManager().findFragmentByTag("rate");
        // After a connection the rate card shows inside its own container, rateFragmentLayout.
        assertTrue(rate.isVisible());
        assertEquals(R.id.rateFragmentLayout, ((View) rate.getView().getParent()).getId());

        rate.getView().findViewById(R.id.rateButton).performClick();
        idleFor(100);
        // The rate button records that the user rated and removes the card.
        assertTrue(prefs.getBoolean("rating_client", false));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("rate"));
        // The guide screen is started first and the market page second, both on the application's
        // queue.
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(RateHintActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());

        // The guide runs: after the hint, the row of stars comes up.
        RateHintActivity hint = Robolectric.buildActivity(RateHintActivity.class, guide).setup().get();
        // The star row appears only after the hint has shown, within 2 s.
        idleFor(2000);
        assertEquals(View.VISIBLE, hint.findViewById(R.id.starLayout).getVisibility());
    }

    @Test
    public void rateCardStaysClosedUntilTheTwentiethConnection() throws Exception {
        // A closed rate card stays away on the next connection; the tip message shows in its
        // place.
        prefs.edit().putBoolean("cancel_rate_card", true).apply();
        start();
        connect();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("rate"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tipMsgTextView).getVisibility());

        AppVpn.getInstance().disconnect();
        await(() -> !AppVpn.getInstance().isConnected());
        idleFor(100);
        // Set to 19 so the next connection is the twentieth.
        prefs.edit().putLong("connected_count", 19).apply();
        connect();
        Fragment rate = main.getSupportFragmentManager().findFragmentByTag("rate");
        assertTrue(rate.isVisible());
        // The twentieth connection brings the card back and starts the count again at 1.
        assertEquals(1, prefs.getLong("connected_count", 0));

        rate.getView().findViewById(R.id.closeRateImageView).performClick();
        idleFor(100);
        // Closing the card, unlike rating, sets the cancel flag and leaves rating_client false.
        assertTrue(prefs.getBoolean("cancel_rate_card", false));
        assertFalse(prefs.getBoolean("rating_client", false));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("rate"));
    }

    @Test
    public void connectedAdAfterThreeConnectionsAndExitAdThirtySecondsLater() throws Exception {
        // Stored before the screen starts, so the next connection counts past three and shows the
        // connected ad.
        prefs.edit().putLong("connected_count", 4).apply();
        start();
        connect();
        // The time of that ad; the exit ad is judged against it.
        long shown = prefs.getLong("last_get_full_ad_time", 0);
        assertTrue(shown > 0);

        // Back within 30 s of the connected ad: no exit ad, the screen just closes.
        main.onBackPressed();
        // Back within 30 s of the last ad shows no exit ad: the time is unchanged and the screen
        // finishes.
        assertEquals(shown, prefs.getLong("last_get_full_ad_time", 0));
        assertTrue(main.isFinishing());

        start();
        // The stored ad time moves back 30 s, so a new screen's back press sees it as old enough.
        timePasses(30000);
        main.onBackPressed();
        // A new ad time was stored, later than the moved one, and the screen stays open while the
        // exit ad runs.
        assertTrue(prefs.getLong("last_get_full_ad_time", 0) > shown - 30000);
        assertFalse(main.isFinishing());
        idleFor(100);
        assertEquals(main.getString(R.string.exit_app_tip), shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        // The exit tip shows in a progress dialog, then the screen finishes within 1.6 s.
        idleFor(1600);
        assertTrue(main.isFinishing());
    }

    @Test
    public void returnAdOnlyAfterThirtySecondsAway() {
        start();
        leaveAndReturn(10000);
        idleFor(1500);
        long before = prefs.getLong("last_get_full_ad_time", 0);
        // getLatestDialog may be null when no dialog has been shown at all, which also counts as
        // no ad.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // 31 s away passes the 30 s limit, so the return brings the loading dialog.
        leaveAndReturn(31000);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        idleFor(1500);
        assertFalse(loading.isShowing());
        // Compared with the moved value: the stored time was moved back 31 s and then replaced by
        // a newer one.
        assertTrue(prefs.getLong("last_get_full_ad_time", 0) > before - 31000);
    }

    @Test
    public void boostCardShowsTheRewardedAdThenCountsDownThirtyMinutes() throws Exception {
        // The config override supplies the card's text through its "default" entry.
        AnalyticsManager.setConfigOverride(new JSONObject("{\"boost_card_text\":{\"default\":\"Go faster\"}}"));
        start();
        // The boost card is shown on a return to the screen.
        leaveAndReturn(0);
        TextView boost = main.findViewById(R.id.boostTextView);
        assertEquals(View.VISIBLE, boost.getVisibility());
        assertEquals("Go faster", boost.getText().toString());
        // No countdown: only the plain hare shows.
        assertTrue(main.findViewById(R.id.hareStatusImg).isShown());
        for (int id : new int[]{R.id.boostConnectRocketImg, R.id.boostConnectHareImg, R.id.boostConnectFireImg, R.id.boostConnectedImg}) {
            assertFalse(main.findViewById(id).isShown());
        }

        boost.performClick();
        idleFor(100);
        // A tap hides the card; the rewarded ad comes on the next return.
        assertEquals(View.INVISIBLE, boost.getVisibility());
        leaveAndReturn(0);
        Dialog boostDialog = ShadowDialog.getLatestDialog();
        assertTrue(boostDialog.isShowing());
        // Within 6 s the ad's dialog closes and the countdown starts, shown by the rocket and hare
        // images.
        idleFor(6000);
        assertFalse(boostDialog.isShowing());
        assertFalse(main.findViewById(R.id.hareStatusImg).isShown());
        assertTrue(main.findViewById(R.id.boostConnectRocketImg).isShown());
        assertTrue(main.findViewById(R.id.boostConnectHareImg).isShown());
        TextView countdown = main.findViewById(R.id.countdownTextView);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        long left = prefs.getLong("start_count_down_time", 0) - System.currentTimeMillis();
        // About 30 minutes remain, a little less because time has passed since the countdown
        // began.
        assertTrue(left > 29 * 60 * 1000L && left < 30 * 60 * 1000L);

        // Kept across a restart, the card staying away, until the countdown runs out.
        controller.pause().stop().destroy();
        // Leaves about one second of the countdown for the new screen.
        timePasses(left - 1000);
        start();
        countdown = main.findViewById(R.id.countdownTextView);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // While the countdown runs, a new screen shows it and keeps the card hidden.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.boostTextView).getVisibility());
        // A real sleep, since the countdown is judged against the wall clock, not the looper's
        // clock.
        Thread.sleep(1000);
        idleFor(1000);
        // The countdown has run out and its text is hidden; the next return brings the card back.
        assertEquals(View.INVISIBLE, countdown.getVisibility());
        leaveAndReturn(0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.boostTextView).getVisibility());
    }

    @Test
    public void boostWhileConnectedShowsTheConnectedImage() throws Exception {
        start();
        connect();
        main.findViewById(R.id.boostTextView).performClick();
        idleFor(100);
        leaveAndReturn(0);
        idleFor(6000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Boosting while connected ends on the connected image instead of the rocket.
        assertTrue(main.findViewById(R.id.boostConnectedImg).isShown());
        assertFalse(main.findViewById(R.id.boostConnectRocketImg).isShown());
    }

    /** The entrance's looping animation, carrot or ears: the screen keeps it in a private field. */
    private Animator wallAnimation() throws Exception {
        // Lets the entrance be built and its animation started before the fields are read.
        idleFor(300);
        // The screen keeps one of two animations, depending on which entrance it built; the first
        // non-null field is returned.
        for (String name : new String[]{"appWallAnimator", "earAnimatorSet"}) {
            Field field = VpnMainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            if (field.get(main) != null) {
                return (Animator) field.get(main);
            }
        }
        throw new AssertionError("no app-wall animation");
    }

    @Test
    public void appWallAlternatesCarrotAndHatEachTimeTheScreenIsDestroyed() throws Exception {
        // Read before the screen starts: the flag picks which entrance this screen shows.
        int first = ((AppContext) app).getToggleFlag();
        start();
        Animator animation = wallAnimation();
        assertTrue(animation.isStarted());
        View wall = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.appWall).getActionView();
        // Flag 0 gives the carrot entrance, any other value the hat.
        assertEquals(first == 0, wall.findViewById(R.id.appWallImg) != null);
        assertEquals(first != 0, wall.findViewById(R.id.hatImageView) != null);
        // Tapping the entrance opens the wall.
        Dialog before = ShadowDialog.getLatestDialog();
        wall.performClick();
        // A new dialog, not the one shown before, is the wall.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Destroying the screen stops the loop for good.
        controller.pause().stop().destroy();
        idleFor(1000);
        // Destroying the screen stops its animation, so the loop no longer runs.
        assertFalse(animation.isStarted());
        start();
        wall = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.appWall).getActionView();
        // The flag has flipped since the previous screen was destroyed, so the other entrance
        // shows.
        assertEquals(first != 0, wall.findViewById(R.id.appWallImg) != null);
        assertEquals(first == 0, wall.findViewById(R.id.hatImageView) != null);
        animation = wallAnimation();
        controller.pause().stop().destroy();
        idleFor(1000);
        assertFalse(animation.isStarted());
    }

    private static void promote(String pkg) throws Exception {
        // Config naming the promoted app, its button text and its link.
        AnalyticsManager.setConfigOverride(new JSONObject().put("promote_app", new JSONObject()
                .put("btn_text", "Get it").put("app_pkg_name", pkg).put("app_url", "https://example.com/")));
    }

    @Test
    public void promoteDialogAfterFourFailuresUnlessTheAppIsInstalled() throws Exception {
        // The promoted package is the app itself, which is installed, so failures bring no dialog.
        promote(app.getPackageName());
        start();
        for (int i = 0; i < 4; i++) {
            failToConnect();
        }
        // Four failures with the app installed have shown no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());

        promote("com.example.promoted");
        // With an app that is not installed, the fifth failure shows the promote dialog.
        failToConnect();
        AlertDialog promote = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(promote.isShowing());
        assertEquals("Get it", promote.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        promote.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(100);
        // The button opens the promoted package's market page.
        assertEquals("market://details?id=com.example.promoted", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
