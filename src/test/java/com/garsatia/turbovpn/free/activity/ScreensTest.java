/*
 * Runs the app's secondary screens under Robolectric, each reached the way a user reaches it, and
 * checks what they show, save and start. openMain hands a created AppService's binder to the
 * shadow application, so VpnMainActivity's bindService is answered as on a device. idle moves the
 * paused main looper in 16 ms slices, and open checks that a started intent names the expected
 * class before building that screen from it. setUp pauses the choreographer before every test, so
 * frames and animations advance only as the tests move the clock. Results are read from the app's
 * preferences, the "online_config" preferences, shadow queues of started activities and the
 * analytics log tag.
 */
package com.garsatia.turbovpn.free.activity;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garsatia.turbovpn.free.R;
import com.garsatia.turbovpn.free.adapter.FaqAdapter;
import com.garsatia.turbovpn.free.application.AppContext;
import com.garsatia.turbovpn.free.service.AppService;
import com.garsatia.turbovpn.free.util.NotificationHelper;
import com.facebook.FacebookActivity;
import com.flurry.android.FlurryAgent;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.chatlog.ZopimChatLogFragment;
import com.zopim.android.sdk.prechat.ZopimChatFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Locale;

import standin.backend.StandInBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The secondary screens, each opened as the app opens it: the main screen's drawer, then the screen
 * before.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The Application Robolectric built from the manifest for the current test; reassigned in
     * setUp before each test.
     */
    private Application app;

    @BeforeClass
    public static void startBackend() {
        // Runs once per class, before any test builds a screen, so the app's start can reach the
        // back end.
        StandInBackend.ensureStarted();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // logged() searches ShadowLog under the "FlurryAgent" tag, so the share test's bonus check
        // relies on the agent writing its events to the log.
        FlurryAgent.setLogEnabled(true);
        // The main screen's app-wall animation restarts itself forever: frames follow the clock.
        ShadowChoreographer.setPaused(true);
    }

    /** The main screen, its AppService bound the way the system would bind it. */
    static VpnMainActivity openMain() {
        // Built inside the method rather than taken from the field, because the other test classes
        // in this package call it statically.
        Application app = RuntimeEnvironment.getApplication();
        // The service is only created, not started: its onBind result is the binder the activity
        // will receive.
        AppService service = Robolectric.buildService(AppService.class).create().get();
        // Registers that binder for AppService's component, so any bindService to it connects at
        // once with this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class), service.onBind(null));
        // setup() runs create, start, postCreate, resume and makes the window visible, as a launch
        // would.
        return Robolectric.buildActivity(VpnMainActivity.class).setup().get();
    }

    /** Runs the main looper for a while, frame by frame. */
    static void idle(long millis) {
        // Steps of at most 16 ms, the last one shorter: for 100 ms that is six 16 ms steps and one
        // of 4 ms, so delayed messages run in time order.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - t)));
        }
        // Runs whatever is now due without moving the clock further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void install(String packageName) {
        // Only the package name is set, which is enough for code that checks whether a package is
        // present.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static boolean logged(String text) {
        // Returns true on the first message containing the text and false when none does,
        // including when the tag has no messages.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    private static <T extends Activity> T open(Class<T> type, Intent started) {
        // A null intent or one without a component ends in an exception here rather than in an
        // assertion message.
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    @Test
    public void drawerOpensEachTargetAfterClosing() {
        VpnMainActivity main = openMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Paired by index with targets: each drawer item and what it should start.
        int[] items = {R.id.textViewFeedback, R.id.textViewRating, R.id.textViewLike, R.id.textViewShare,
                R.id.textViewSetting, R.id.textViewFaq};
        // Class names for screens started with an explicit component; data strings for the market
        // and page links.
        String[] targets = {LeaveMessageActivity.class.getName(), "market://details?id=" + app.getPackageName(),
                "https://www.facebook.com/" + app.getString(R.string.facebook_page_id),
                ShareActivity.class.getName(), SettingsActivity.class.getName(), FaqActivity.class.getName()};
        // Empties the queue, so the first item's check sees only what the drawer started and not
        // anything from the main screen's own start.
        shadowOf(main).clearNextStartedActivities();
        for (int i = 0; i < items.length; i++) {
            // Opened without animation, so the drawer is fully open before the tap.
            drawer.openDrawer(GravityCompat.START, false);
            idle(100);
            // Goes through the navigation menu's listener, as a tap on the item would.
            nav.getMenu().performIdentifierAction(items[i], 0);
            // Nothing is started at the tap itself: the target waits until the drawer has closed.
            assertNull(shadowOf(main).peekNextStartedActivity());
            // The host draws no frames: each frame's scroll step is run here.
            for (int frame = 0; frame < 60; frame++) {
                // 60 frames of 16 ms, about 960 ms; computeScroll moves the drawer's close
                // animation one step per frame.
                idle(16);
                drawer.computeScroll();
            }
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            Intent started = shadowOf(main).getNextStartedActivity();
            // Explicit intents are compared by class, link intents by their data string.
            assertEquals(targets[i], started.getComponent() != null ? started.getComponent().getClassName() : started.getDataString());
        }
        // The rating item, which opens the market link, also records that the user went to rate.
        assertTrue(AppContext.getAppPrefs().getBoolean("rating_client", false));
    }

    @Test
    public void settingsSaveSwitchesAndAutoConnectWaitsOneSecond() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        TextView connect = settings.findViewById(R.id.connect_vpn_starts_btn);
        TextView notify = settings.findViewById(R.id.switchNotification);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Status 3 posts the status notification, so turning notifications off can be seen to
        // remove it.
        NotificationHelper.getInstance(app).updateStatus(3);
        assertEquals(1, shadowOf(notifications).size());

        // Both switches are assumed off by default, so a single click turns connect-on-start on
        // and notifications off.
        connect.performClick();
        notify.performClick();
        assertTrue(AppContext.getAppPrefs().getBoolean("connect_when_vpn_starts", false));
        assertFalse(AppContext.getAppPrefs().getBoolean("notification_status", true));
        // Turning notifications off also cancels the one already shown.
        assertEquals(0, shadowOf(notifications).size());
        // Saved values load again.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A new settings screen reads the saved values back into its switches.
        assertTrue(((android.widget.Checkable) again.findViewById(R.id.connect_vpn_starts_btn)).isChecked());
        assertFalse(((android.widget.Checkable) again.findViewById(R.id.switchNotification)).isChecked());

        settings.findViewById(R.id.textview_about_us).performClick();
        // open fails if the about row started anything other than AboutActivity.
        open(AboutActivity.class, shadowOf(settings).getNextStartedActivity());

        // The main screen taps connect by itself one second after it opens: the VPN permission.
        VpnMainActivity main = openMain();
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
        // Half a second in, the main screen has not yet asked for the VPN permission.
        idle(500);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        idle(600);
        // At 1.1 s the permission request has come, with request code 1, the same code the connect
        // tap uses in VpnMainActivityTest.
        assertEquals(1, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void aboutShowsVersionChecksUpdatesAndOpensPrivacyPolicy() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The text is built from the app's version name.
        assertEquals("V 1.0.0", ((TextView) about.findViewById(R.id.textViewCurrentVersion)).getText().toString());

        about.findViewById(R.id.textViewVersion).performClick();
        idle(100);
        // The checking message shows right after the tap; the no-update message only after the
        // check has finished, within the next 4 s.
        assertEquals(about.getString(R.string.settings_version_checking), ShadowToast.getTextOfLatestToast());
        idle(4000);
        assertEquals(about.getString(R.string.settings_version_no_update), ShadowToast.getTextOfLatestToast());

        about.findViewById(R.id.textViewPrivacyPolicy).performClick();
        PrivacyPolicyActivity privacy = open(PrivacyPolicyActivity.class, shadowOf(about).getNextStartedActivity());
        WebView web = privacy.findViewById(R.id.privacy_policy_webview);
        // The policy is a page bundled in assets, loaded through the file URL for the assets
        // folder.
        assertEquals("file:///android_asset/privacy/privacy_policy.html", ((ShadowWebView) shadowOf(web)).getLastLoadedUrl());
        // open throws if the asset is missing, which fails the test.
        assertNotNull(app.getAssets().open("privacy/privacy_policy.html"));
    }

    @Test
    public void faqListsBundledQuestionsExpandsAndOpensFeedback() throws Exception {
        // The bundled FAQ, read straight from assets, is what the screen shows when no remote FAQ
        // is configured.
        JSONObject bundled = new JSONObject(com.garsatia.turbovpn.free.util.VersionUtils.readAssetFile(app, "faq.json"));
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        ExpandableListView list = faq.findViewById(R.id.faq_listview);
        // One group per entry of the bundled "general" list.
        assertEquals(bundled.getJSONArray("general").length(), list.getExpandableListAdapter().getGroupCount());

        list.expandGroup(0);
        // The child view is built directly from the adapter, so the answer's text can be read
        // without a layout pass.
        View answer = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals(bundled.getJSONArray("general").getJSONObject(0).getString("A"),
                ((TextView) answer.findViewById(R.id.faq_answer_textview)).getText().toString());
        assertTrue(list.isGroupExpanded(0));

        faq.findViewById(R.id.iv_app_icon).performClick();
        // The icon both finishes the FAQ screen and starts the feedback screen.
        assertTrue(faq.isFinishing());
        open(LeaveMessageActivity.class, shadowOf(faq).getNextStartedActivity());
    }

    @Test
    public void faqPicksRemoteConfigByLocaleThenBundledFile() throws Exception {
        // The default locale is global to the JVM: it is saved here and restored in finally, so
        // later tests keep theirs.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            JSONObject faq = new JSONObject();
            for (String key : new String[]{"en_US", "en", "default"}) {
                // Each key's single question text is the key itself, so getGroup(0) shows which
                // key the adapter chose.
                faq.put(key, new JSONObject().put("vip", new org.json.JSONArray().put(new JSONObject().put("Q", key).put("A", "a"))));
            }
            String[] expected = {"en_US", "en", "default"};
            // After each check the chosen key is removed, so the next lookup falls back one step:
            // en_US, then en, then default.
            for (String key : expected) {
                setOnlineConfig("faq", faq.toString());
                assertEquals(key, new FaqAdapter(app, "vip").getGroup(0));
                faq.remove(key);
            }
            // Neither locale nor default: the bundled file, which has no "vip" list.
            setOnlineConfig("faq", faq.put("fr", new JSONObject()).toString());
            // The bundled file has no "vip" list, so the adapter has zero groups rather than
            // failing.
            assertEquals(0, new FaqAdapter(app, "vip").getGroupCount());
            // The same fallback still serves the bundled "general" list.
            assertTrue(new FaqAdapter(app, "general").getGroupCount() > 0);

            // The screen's type extra names the list.
            setOnlineConfig("faq", new JSONObject().put("default", new JSONObject().put("vip",
                    new org.json.JSONArray().put(new JSONObject().put("Q", "q").put("A", "a")))).toString());
            // The "type" extra picks which list of the remote FAQ the screen shows; here "vip"
            // from the default entry.
            Intent intent = new Intent(app, FaqActivity.class).putExtra("type", "vip");
            FaqActivity screen = Robolectric.buildActivity(FaqActivity.class, intent).setup().get();
            assertEquals("q", ((ExpandableListView) screen.findViewById(R.id.faq_listview)).getExpandableListAdapter().getGroup(0));
        } finally {
            Locale.setDefault(saved);
        }
    }

    private void setOnlineConfig(String key, String value) {
        // commit writes before returning, so a FaqAdapter built on the next line already sees the
        // value.
        app.getSharedPreferences("online_config", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    @Test
    public void feedbackShowsNewChatThenTheRunningChatsLog() {
        LeaveMessageActivity first = Robolectric.buildActivity(LeaveMessageActivity.class).setup().get();
        // With no chat under way, the feedback screen opens a new chat.
        assertEquals(ZopimChatFragment.class,
                first.getSupportFragmentManager().findFragmentById(R.id.chat_fragment_container).getClass());

        // Sending a message starts a chat, so the next feedback screen shows the running chat's
        // log instead.
        ZopimChat.resume(first).send("hello");
        LeaveMessageActivity second = Robolectric.buildActivity(LeaveMessageActivity.class).setup().get();
        assertEquals(ZopimChatLogFragment.class,
                second.getSupportFragmentManager().findFragmentById(R.id.chat_fragment_container).getClass());

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // ChatActivity puts the chat log straight into the window's content view, with no
        // container of its own.
        assertTrue(chat.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ZopimChatLogFragment);
    }

    @Test
    public void shareTargetsFollowInstalledAppsAndStartTheirIntents() {
        ShareActivity without = Robolectric.buildActivity(ShareActivity.class).setup().get();
        // Without those apps installed, their share rows are hidden.
        assertEquals(View.GONE, without.findViewById(R.id.tv_facebook_share).getVisibility());
        assertEquals(View.GONE, without.findViewById(R.id.tv_whatsapp_share).getVisibility());

        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        // Installed before a new screen is built: the first screen, built without them, keeps its
        // rows hidden.
        install("com.facebook.katana");
        install("com.whatsapp");
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class).setup();
        ShareActivity share = controller.get();

        share.findViewById(R.id.tv_facebook_share).performClick();
        // The social share goes through the SDK's own activity rather than an installed app.
        assertEquals(FacebookActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());

        share.findViewById(R.id.tv_whatsapp_share).performClick();
        Intent whatsapp = shadowOf(share).getNextStartedActivity();
        // The messaging share is a plain ACTION_SEND aimed at that app's package.
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals(Intent.ACTION_SEND, whatsapp.getAction());

        share.findViewById(R.id.tv_bluetooth_share).performClick();
        Intent bluetooth = shadowOf(share).getNextStartedActivity();
        assertEquals("com.android.bluetooth", bluetooth.getPackage());
        // The Bluetooth share sends the app's own installed file, the path in sourceDir, as the
        // stream extra.
        assertEquals(app.getApplicationInfo().sourceDir, ((android.net.Uri) bluetooth.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        share.findViewById(R.id.tv_anyshare_share).performClick();
        // While the app is absent, its row opens that app's market page.
        assertEquals("market://details?id=com.lenovo.anyshare.gps", shadowOf(share).getNextStartedActivity().getDataString());
        // Installing it without building a new screen shows the check is made at click time, not
        // when the screen is built.
        install("com.lenovo.anyshare");
        share.findViewById(R.id.tv_anyshare_share).performClick();
        assertEquals("com.lenovo.anyshare", shadowOf(share).getNextStartedActivity().getPackage());

        share.findViewById(R.id.tv_more_share).performClick();
        // The last row leaves the choice of target to the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(share).getNextStartedActivity().getAction());

        // Coming back after a share asks for the bonus, once.
        assertFalse(logged("request_bonus"));
        // A full leave-and-return cycle on the same screen, as after coming back from a share
        // target.
        controller.pause().stop().restart().start().resume();
        assertTrue(logged("request_bonus"));
    }
}
