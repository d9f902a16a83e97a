/*
 * Drives the main screen of a VPN client and reacts to the shared AppVpn instance. A tap on the
 * connect image starts a connection, and the inner VpnStateListener moves the UI between idle,
 * connecting, connected and failed states. A 20–25 second progress-bar animation doubles as the
 * connect timeout: the activity listens for its end and either completes the connected transition
 * or rotates to the next node. Delayed work runs as numbered messages on one Handler, including
 * the once-a-second clock, ad display, drawer navigation and retries while AppService is not yet
 * bound. A boost mode is active while the persisted countdownEndTime lies in the future, and it
 * swaps the hare image for rocket animations. Lifecycle methods record background time so onStart
 * can decide on launch statistics, the boost card and a return ad.
 */
package com.garsatia.turbovpn.free.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mellevel.lib.AppVpn;
import co.mellevel.lib.VpnCallback;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.AnalyticsManager;
import co.mellevel.lib.util.AppBroadcasts;
import co.mellevel.lib.util.AppUtils;

import com.garsatia.turbovpn.free.R;
import com.garsatia.turbovpn.free.ad.interstitial.AdManager;
import com.garsatia.turbovpn.free.ad.interstitial.AdProvider;
import com.garsatia.turbovpn.free.nativead.StringCallback;
import com.garsatia.turbovpn.free.application.AppContext;
import com.garsatia.turbovpn.free.fragment.NativeAdFragment;
import com.garsatia.turbovpn.free.fragment.RateFragment;
import com.garsatia.turbovpn.free.service.AppService;
import com.garsatia.turbovpn.free.task.NetworkCheckThread;
import com.garsatia.turbovpn.free.util.MessageUtils;
import com.garsatia.turbovpn.free.util.NotificationHelper;
import com.garsatia.turbovpn.free.util.VersionUtils;
import com.garsatia.turbovpn.free.views.HareImageView;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.mobvista.msdk.out.MvWallHandler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class VpnMainActivity extends AppCompatActivity
        implements Animator.AnimatorListener, NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener {
    /**
     * Callback registered with vpnManager in onCreate and removed in onDestroy; its methods update
     * this activity's UI state and node fields.
     */
    private VpnStateListener vpnListener = new VpnStateListener();

    /**
     * Set to this activity in onCreate and used as the Context for toasts, dialogs, intents and
     * analytics, including from anonymous inner classes.
     */
    private Context context;
    private AppVpn vpnManager;
    private NotificationHelper notificationHelper;

    /**
     * True between onPause and onResume; handler message 7 checks it so the connected ad is only
     * shown while the screen is in the foreground.
     */
    private boolean paused = false;
    /**
     * True from startConnecting until the connected, disconnected, error or timeout path clears
     * it. It guards re-entry into startConnecting, blocks server changes, keeps back from
     * finishing the activity, and decides whether boost views fade or snap.
     */
    private boolean connecting = false;
    /**
     * Read from the "first_time_connect" preference in onCreate; the first connect success or
     * failure logs a one-off event and clears it.
     */
    private boolean firstTimeConnect = true;
    /**
     * Wall-clock start of the current connection in ms; 0 means not yet known, and message 13 then
     * reloads it from "vpn_start_connect_time".
     */
    private long connectStartTime = 0;
    /**
     * End time in ms of the 30-minute boost countdown; boost mode is on while it is later than
     * now. 0 means not loaded yet, and the stored default is the current time, which counts as
     * expired.
     */
    private long countdownEndTime = 0;
    /**
     * Set by the display listener's a_ handler in showIncentiveAd and consumed once in onStart,
     * where it triggers the boost dialog.
     */
    private boolean incentiveRewarded = false;
    /**
     * Counts connect failures (timeouts and errors) since the last success; at 4 or more,
     * showPromoteDialog may show its dialog and reset it to 0.
     */
    private int failCount = 0;

    private TextView statusTextView;
    private ProgressBar connectProgressBar;

    /**
     * Filled in once the bound connection delivers the binder; it stays null until then, so every
     * use either checks for null or retries through a delayed handler message.
     */
    private AppService appService;

    //primary views
    private ImageView connectImageView;
    /**
     * Custom view whose methods switch or animate hareStatusImg while boost mode is off.
     */
    private HareImageView hareImageView;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    //ProgressAnimator, when click to connectNode
    private ObjectAnimator connectProgressAnimator;

    /**
     * Endless wiggle animation of the app-wall action view; cancelAnimators stops it and clears
     * the field.
     */
    private Animator appWallAnimator;
    /**
     * Endless hat-and-ears animation used by the alternate action view; also stopped by
     * cancelAnimators.
     */
    private AnimatorSet earAnimatorSet;
    private TextView tipMsgTextView;

    private ImageView hareStatusImg;
    private TextView connectTimeTextView;

    //loading dialog
    private ProgressDialog loadingDialog;
    /**
     * Created lazily; its first creation also schedules the timed text updates and the 28-second
     * failure message.
     */
    private ProgressDialog scanningDialog;
    /**
     * Node used for the next connect when the user has not picked one. onNodesLoaded, onConnecting
     * and onNodeChanged update it, and each timeout rotates it.
     */
    private VpnNode selectedNode;
    /**
     * Node the user picked on the server list (request code 2). When set it takes precedence over
     * selectedNode in onClick and supplies the flag icon while disconnected.
     */
    private VpnNode chosenNode;
    private TextView countdownTextView;
    private LinearLayout boostConnectingLayout;
    private ImageView boostConnectingFireImg;
    private ImageView boostConnectedImg;
    private ImageView boostConnectRocketImg;
    private ImageView boostConnectFireImg;
    private ImageView boostConnectHareImg;
    private ObjectAnimator fireAlphaAnimator;
    private ObjectAnimator connectingTranslateAnimator;
    private ObjectAnimator connectedTranslateAnimator;
    private ObjectAnimator rocketAlphaAnimator;
    /**
     * Only onServiceConnected does work: it stores the service from the binder so handler messages
     * 11, 12 and 16 and the native-ad fragment can reach it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            appService = ((AppService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    private TextView boostTextView;

    /**
     * All deferred UI work runs through this handler, keyed by msg.what. Codes 0–5 are drawer
     * destinations sent after the drawer closes, and codes 7, 12, 13 and 16 post themselves again
     * until their condition holds.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Updates the scanning dialog text scheduled by showScanningDialog; it does
                // nothing once the dialog is gone.
                case 9:
                    if (scanningDialog != null && scanningDialog.isShowing()) {
                        if (msg.obj != null) {
                            scanningDialog.setMessage((String) msg.obj);
                        }
                    }
                    break;
                // Fires 28 s after the scanning dialog was first created, unless
                // dismissScanningDialog removed it first; it is treated as no network.
                case 10:
                    MessageUtils.showToast(context, getString(R.string.no_available_network));
                    dismissScanningDialog();
                    break;
                // Shows the main interstitial after a connect. If none is ready, the screen is
                // paused or a connect is running, it polls again every 500 ms until onStop,
                // onDestroy or a disconnect tap removes code 7.
                case 7: {
                    AdProvider fullAd;
                    if ((fullAd = AdManager.getMainAd(true)) != null && !paused && !connecting) {
                        AnalyticsManager.logEvent(context, "stat_1_3_2_connected_ad_open");
                        fullAd.show();
                    } else {
                        handler.sendEmptyMessageDelayed(7, 500);
                    }
                }
                break;
                // Finishes the connected transition; onConnected sends it directly, or
                // onAnimationEnd sends it 200 ms after the progress animation ends while
                // connected.
                case 6: {
                    connectStartTime = System.currentTimeMillis();
                    // Persisted so message 13 can recover the elapsed time after the activity is
                    // recreated with the VPN still up.
                    AppContext.getAppPrefs().edit().putLong("vpn_start_connect_time", connectStartTime).apply();
                    connectTimeTextView.setVisibility(View.VISIBLE);
                    // Starts the once-a-second clock right away instead of waiting one tick.
                    handler.sendEmptyMessage(13);

                    connectImageView.setSelected(true);

                    statusTextView.setText(getString(R.string.check_status_connected));
                    statusTextView.setTextColor(getResources().getColor(R.color.connected_text_green));
                    connectProgressBar.setVisibility(View.INVISIBLE);
                    connectImageView.setVisibility(View.VISIBLE);
                    // In boost mode the connecting animation is swapped for the connected one.
                    // Otherwise the hare view receives the connecting flag while it is still true;
                    // the flag is cleared only afterwards.
                    if (countdownEndTime > System.currentTimeMillis()) {
                        stopConnectingAnimation();
                        startConnectedAnimation();
                    } else {
                        hareImageView.updateConnectImage(hareStatusImg, connecting);
                    }
                    connecting = false;

                    // Read after onConnected has stored its increment, so this count includes the
                    // current connection (subject to the reset at 20).
                    long count = AppContext.getAppPrefs().getLong("connected_count", 0);
                    // The rate card appears unless the user has rated ("rating_client") or
                    // dismissed it ("cancel_rate_card"); in both of those cases the tip text is
                    // shown instead.
                    if (!AppContext.getAppPrefs().getBoolean("rating_client", false)) {
                        boolean cancelShowRateCard = AppContext.getAppPrefs().getBoolean("cancel_rate_card", false);
                        if (!cancelShowRateCard) {
                            AnalyticsManager.logEvent(context, "stat_1_0_6_rate_card_show");
                            if (!isFinishing()) {
                                try {
                                    FrameLayout rateLayout = findViewById(R.id.rateFragmentLayout);
                                    RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) rateLayout.getLayoutParams());
                                    // Bottom margin of 6 dp in boost mode and -6 dp otherwise; at
                                    // density 2.0 that is 12 px or -12 px.
                                    if (countdownEndTime > System.currentTimeMillis()) {
                                        params.setMargins(0, 0, 0, (int) (6 * Resources.getSystem().getDisplayMetrics().density));
                                    } else {
                                        params.setMargins(0, 0, 0, -(int) (6 * Resources.getSystem().getDisplayMetrics().density));
                                    }
                                    rateLayout.setLayoutParams(params);

                                    // Reuses the fragment tagged "rate" when it exists, so
                                    // repeated connects show the same card instead of stacking new
                                    // ones; commitAllowingStateLoss avoids an exception when the
                                    // state has already been saved.
                                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("rate");
                                    if (fragment == null) {
                                        getSupportFragmentManager().beginTransaction().add(R.id.rateFragmentLayout, new RateFragment(), "rate").commitAllowingStateLoss();
                                    } else {
                                        getSupportFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();
                                    }
                                } catch (Exception e) {
                                    AnalyticsManager.logEvent(context, "rate_fragment_illegal_state_exception");
                                }
                            }
                        } else {
                            showTipMessage();
                        }
                    } else {
                        showTipMessage();
                    }

                    // The connected ad is scheduled only after more than three successful
                    // connections, i.e. from the fourth on.
                    if (count > 3) {
                        AnalyticsManager.logEvent(context, "stat_1_3_2_all_ad_show_in_theory");
                        AnalyticsManager.logEvent(context, "stat_1_3_2_connected_ad_show_in_theory");
                        handler.sendEmptyMessageDelayed(7, 300);
                    }
                    // Ad loading is deferred one second, until the connected UI has settled.
                    handler.sendEmptyMessageDelayed(11, 1000);
                }
                break;
                // Sent 1 s after onCreate. When the "connect_when_vpn_starts" preference is set
                // and the VPN is not up, it auto-connects by simulating a tap on the connect
                // image.
                case 8:
                    if (AppContext.getAppPrefs().getBoolean("connect_when_vpn_starts", false)) {
                        if (!vpnManager.isConnected()) {
                            onClick(connectImageView);
                        }
                    }
                    break;
                case 11:
                    if (appService != null) {
                        appService.loadAds(context, true);
                    }
                    break;
                // Polls every 200 ms until the service is bound, then hands it this activity for
                // statistics.
                case 12:
                    if (appService != null) {
                        appService.initStatistics(VpnMainActivity.this);
                    } else {
                        handler.sendEmptyMessageDelayed(12, 200);
                    }
                    break;
                // Once-a-second ticker for both the connection clock and the boost countdown.
                // hasMessage keeps it to at most one follow-up 13 per tick, and it stops posting
                // once neither clock is needed.
                case 13: {
                    boolean hasMessage = false;
                    if (vpnManager.isConnected()) {
                        if (connectStartTime == 0) {
                            connectStartTime = AppContext.getAppPrefs().getLong("vpn_start_connect_time", System.currentTimeMillis());
                        }

                        // Formats the elapsed time as hh:mm:ss by subtracting whole hours and
                        // minutes. For example 3,725,000 ms gives 1 h, 62 − 60 = 2 min and 3725 −
                        // 3720 = 5 s, so "01:02:05".
                        long time = System.currentTimeMillis() - connectStartTime;
                        String duration = String.format(Locale.US, "%02d:%02d:%02d",
                                TimeUnit.MILLISECONDS.toHours(time),
                                TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)),
                                TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));

                        connectTimeTextView.setText(duration);
                        handler.sendEmptyMessageDelayed(13, 1000);
                        hasMessage = true;
                    } else {
                        connectTimeTextView.setVisibility(View.INVISIBLE);
                    }

                    if (countdownEndTime == 0) {
                        countdownEndTime = AppContext.getAppPrefs().getLong("start_count_down_time", System.currentTimeMillis());
                    }
                    // The countdown shows mm:ss only. With 754,000 ms left that is 12 min and 754
                    // − 720 = 34 s, so "12:34"; the countdown is set to 30 minutes, so minutes
                    // stay under 60.
                    if (countdownEndTime - System.currentTimeMillis() > 0) {
                        long time = countdownEndTime - System.currentTimeMillis();
                        String duration = String.format(Locale.US, "%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(time),
                                TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
                        countdownTextView.setText(duration);
                        countdownTextView.setVisibility(View.VISIBLE);
                        if (!hasMessage) {
                            handler.sendEmptyMessageDelayed(13, 1000);
                        }
                    } else {
                        // The countdown has expired. When connected, the boost views are torn down
                        // and the normal connected hare and non-boost margins are restored; when
                        // idle and not connecting, the rocket is stopped and the connect hare is
                        // shown.
                        countdownTextView.setVisibility(View.INVISIBLE);
                        if (vpnManager.isConnected()) {
                            hareStatusImg.setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) tipMsgTextView.getLayoutParams());
                            params.setMargins(0, 0, 0, -(int) (6 * Resources.getSystem().getDisplayMetrics().density));
                            tipMsgTextView.setLayoutParams(params);

                            FrameLayout rateLayout = findViewById(R.id.rateFragmentLayout);
                            RelativeLayout.LayoutParams rateParams = (RelativeLayout.LayoutParams) rateLayout.getLayoutParams();
                            rateParams.setMargins(0, 0, 0, 0);
                            rateLayout.setLayoutParams(rateParams);

                            hareStatusImg.setImageResource(R.drawable.ic_hare_connected);
                            stopConnectedAnimation();
                        } else {
                            // While a connect is running, the connecting animation owns
                            // hareStatusImg, so it is left alone here.
                            if (!connecting) {
                                hareStatusImg.setVisibility(View.VISIBLE);
                                hareStatusImg.setImageResource(R.drawable.ic_hare_connect);
                                stopRocketAnimation();
                            }
                        }
                    }
                }
                break;
                // Codes 0 to 5 are the drawer destinations that onNavigationItemSelected stores as
                // the drawer tag.
                case 1:
                    startActivity(new Intent(context, FaqActivity.class));
                    break;
                case 5:
                    startActivity(new Intent(context, ShareActivity.class));
                    break;
                // Opening the store listing also marks the user as having rated, which permanently
                // suppresses the rate card in message 6.
                case 3:
                    VersionUtils.openMarket(context, context.getPackageName());
                    AppContext.getAppPrefs().edit().putBoolean("rating_client", true).apply();
                    AnalyticsManager.logEvent(context, "stat_1_0_0_user_rating");
                    break;
                case 4:
                    startActivity(new Intent(context, SettingsActivity.class));
                    break;
                case 0:
                    startActivity(new Intent(context, LeaveMessageActivity.class));
                    break;
                case 2:
                    startActivity(VersionUtils.getFacebookIntent(context, getString(R.string.facebook_page_id)));
                    AppContext.getAppPrefs().edit().putBoolean("like_facebook", true).apply();
                    break;
                // Closes the loading dialog shown before a return ad; dismiss can throw when the
                // window is gone, so errors are swallowed.
                case 15:
                    try {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                // Finishes the activity after the exit ad closes (see onBackPressed).
                case 14:
                    finish();
                    break;
                // Like code 12, it polls every 200 ms until the service is bound, then loads ads
                // with false instead of the true used by code 11.
                case 16:
                    if (appService != null) {
                        appService.loadAds(context, false);
                    } else {
                        handler.sendEmptyMessageDelayed(16, 200);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Builds the screen, wires up the drawer, registers the VPN callback, and starts and binds
     * AppService. initViews must run before the drawer toggle is created because initViews assigns
     * drawerLayout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        vpnManager = AppVpn.getInstance();

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initViews();

        // Drawer items only store a message code as the drawer tag. The code is sent here once the
        // drawer has fully closed and then cleared, so a plain close does nothing.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                if (drawerLayout.getTag() != null) {
                    handler.sendEmptyMessage((Integer) drawerLayout.getTag());
                    drawerLayout.setTag(null);
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        vpnManager.addCallback(vpnListener);

        // Binding delivers the service into appService; the separate startService call keeps the
        // service running after unbindService in onDestroy.
        bindService(new Intent(context, AppService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        handler.sendEmptyMessageDelayed(8, 1000);
        startService(new Intent(context, AppService.class));

        // Only the very first launch reads true, because the preference is flipped to false
        // immediately.
        firstTimeConnect = AppContext.getAppPrefs().getBoolean("first_time_connect", true);
        if (firstTimeConnect) {
            AppContext.getAppPrefs().edit().putBoolean("first_time_connect", false).apply();
        }
        notificationHelper = NotificationHelper.getInstance(getApplicationContext());
    }

    /**
     * Builds the listeners and passes them to the ad object from AppContext through its a(...)
     * call. Only the display and click listeners do work; the others are empty. If AppContext
     * returns no ad object, nothing is shown.
     */
    private void showIncentiveAd() {
        WeakReference<Activity> activity = new WeakReference<>(this);
        com.applovin.c.e rewardListener = new com.applovin.c.e() {
            @Override
            public void a(com.applovin.c.a_2 appLovinAd, Map map) {

            }

            @Override
            public void b(com.applovin.c.a_2 appLovinAd, Map map) {

            }

            @Override
            public void c(com.applovin.c.a_2 appLovinAd, Map map) {

            }

            @Override
            public void a(com.applovin.c.a_2 appLovinAd, int i) {

            }

            @Override
            public void c_(com.applovin.c.a_2 ad) {
            }
        };
        com.applovin.c.j videoListener = new com.applovin.c.j() {
            @Override
            public void b_(com.applovin.c.a_2 ad) {

            }

            @Override
            public void a(com.applovin.c.a_2 ad, double percentViewed, boolean fullyWatched) {

            }
        };
        com.applovin.c.c displayListener = new com.applovin.c.c() {
            @Override
            public void b(com.applovin.c.a_2 appLovinAd) {
                AnalyticsManager.logEvent(context, "stat_1_2_6_incent_ad_display");
            }

            // Marks the reward for onStart and sets the background time one hour ahead. The next
            // onStart then computes a negative time in background, so it neither logs a launch
            // (over 10 s) nor shows a return ad (30 s or more).
            @Override
            public void a_(com.applovin.c.a_2 appLovinAd) {
                AnalyticsManager.logEvent(context, "stat_1_2_6_incent_ad_dismiss");

                incentiveRewarded = true;
                ((AppContext) getApplication()).setBackgroundTime(System.currentTimeMillis() + 60 * 60 * 1000L);
            }
        };
        com.applovin.c.b_2 clickListener = new com.applovin.c.b_2() {
            @Override
            public void a(com.applovin.c.a_2 appLovinAd) {
                AnalyticsManager.logEvent(context, "stat_1_2_6_incent_ad_click");
            }
        };
        ((AppContext) getApplication()).setEnabled(false);
        com.applovin.adview.c incentivizedAd = ((AppContext) getApplication()).getAd();
        if (incentivizedAd != null) {
            incentivizedAd.a(activity.get(), rewardListener, videoListener, displayListener, clickListener);
        }
    }

    /**
     * Restarts the clock ticker that onPause removed; message 13 itself decides whether to keep
     * ticking.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (vpnManager.isConnected()) {
            connectTimeTextView.setVisibility(View.VISIBLE);
        }
        handler.sendEmptyMessage(13);

        // Preloads the app wall only when connected or on Wi-Fi.
        if (vpnManager.isConnected() || VersionUtils.isWifi(this)) {
            preloadAppWall();
        }
    }

    /**
     * Preloads app-wall content through the MobVista SDK, with unit and placement IDs read from
     * manifest metadata; images are preloaded only while the VPN is connected.
     */
    public void preloadAppWall() {
        MobVistaSDK mobVistaSdk = MobVistaSDKFactory.getMobVistaSDK();
        Map<String, Object> preloadMap = new HashMap<>();
        preloadMap.put("layout_type", 3);
        preloadMap.put("unit_id", VersionUtils.getMetaData(this, "mob_vista_app_wall_unit_id"));
        preloadMap.put("facebook_placementid", VersionUtils.getMetaData(this, "mob_vista_facebook_id"));
        if (vpnManager.isConnected()) {
            preloadMap.put("isPreloadImg", true);
        } else {
            preloadMap.put("isPreloadImg", false);
        }
        mobVistaSdk.preload(preloadMap);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // Stops the ticker so no view updates run while paused; onResume restarts it.
        handler.removeMessages(13);
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Looks up the views and sets the initial boost or normal state from the stored countdown and
     * the current connection, so a recreated activity matches a VPN that is already running.
     */
    private void initViews() {
        connectImageView = findViewById(R.id.connectImageView);
        hareImageView = findViewById(R.id.hareImageView);
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);

        connectImageView.setOnClickListener(this);

        statusTextView = findViewById(R.id.statusTextView);

        connectProgressBar = findViewById(R.id.connectProgressBar);
        hareStatusImg = findViewById(R.id.hareStatusImg);
        tipMsgTextView = findViewById(R.id.tipMsgTextView);
        connectTimeTextView = findViewById(R.id.connectTimeTextView);

        countdownTextView = findViewById(R.id.countdownTextView);

        boostTextView = findViewById(R.id.boostTextView);
        boostTextView.setOnClickListener(this);
        boostConnectingLayout = findViewById(R.id.boostConnectingLayout);
        boostConnectRocketImg = findViewById(R.id.boostConnectRocketImg);
        boostConnectFireImg = findViewById(R.id.boostConnectFireImg);
        boostConnectHareImg = findViewById(R.id.boostConnectHareImg);
        boostConnectedImg = findViewById(R.id.boostConnectedImg);
        boostConnectingFireImg = findViewById(R.id.boostConnectingFireImg);
        RelativeLayout boostLayout = findViewById(R.id.boostHareLayout);

        // Loads the persisted countdown end; a missing value defaults to now, which counts as
        // expired.
        if (countdownEndTime == 0) {
            countdownEndTime = AppContext.getAppPrefs().getLong("start_count_down_time", System.currentTimeMillis());
        }
        connectImageView.setSelected(vpnManager.isConnected());
        // In boost mode the hare image is hidden and the boost layout shows the connected
        // animation if the VPN is up, or the rocket otherwise.
        if (countdownEndTime > System.currentTimeMillis()) {
            boostLayout.setVisibility(View.VISIBLE);
            hareStatusImg.setVisibility(View.INVISIBLE);
            if (vpnManager.isConnected()) {
                stopRocketAnimation();
                startConnectedAnimation();
                statusTextView.setText(getString(R.string.check_status_connected));
                statusTextView.setTextColor(getResources().getColor(R.color.connected_text_green));
            } else {
                startRocketAnimation();
            }
        } else {
            hareStatusImg.setVisibility(View.VISIBLE);
            if (vpnManager.isConnected()) {
                statusTextView.setText(getString(R.string.check_status_connected));
                hareStatusImg.setImageResource(R.drawable.ic_hare_connected);
                statusTextView.setTextColor(getResources().getColor(R.color.connected_text_green));
            }
        }

        // Starts from the manager's current node; a later onNodesLoaded or onConnecting may
        // replace it.
        selectedNode = vpnManager.getCurrentNode();
    }

    /**
     * Shows one reusable, non-cancellable progress dialog with the given text. It returns true
     * only if this call made the dialog visible, and callers use that to decide whether to
     * schedule its dismissal.
     */
    private boolean showLoadingDialog(String labelText) {
        boolean result = false;
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(labelText);
        try {
            // The dialog is not shown when the activity is finishing or the dialog is already
            // visible. A show on a dead window throws, is swallowed, and the method returns false.
            if (!isFinishing() && !loadingDialog.isShowing()) {
                loadingDialog.show();
                result = true;
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Makes the tip text visible, fading it in over 300 ms only when it was hidden, and sets its
     * bottom margin to 5 dp in boost mode or -6 dp otherwise.
     */
    private void showTipMessage() {
        if (tipMsgTextView.getVisibility() != View.VISIBLE) {
            tipMsgTextView.setVisibility(View.VISIBLE);
            tipMsgTextView.setAlpha(0);
            tipMsgTextView.animate().alpha(1).setDuration(300);
        }
        tipMsgTextView.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) tipMsgTextView.getLayoutParams());
        if (countdownEndTime > System.currentTimeMillis()) {
            params.setMargins(0, 0, 0, (int) (5 * Resources.getSystem().getDisplayMetrics().density));
        } else {
            params.setMargins(0, 0, 0, -(int) (6 * Resources.getSystem().getDisplayMetrics().density));
        }
        tipMsgTextView.setLayoutParams(params);
    }

    /**
     * Shows the non-cancellable scanning dialog while the manager has no nodes yet.
     */
    private void showScanningDialog() {
        // Timed messages are scheduled only on first creation: text updates at 4, 8 and 11 s, and
        // the no-network failure (code 10) at 28 s. Later calls just show the same dialog again.
        if (scanningDialog == null) {
            scanningDialog = new ProgressDialog(context);
            scanningDialog.setMessage(getString(R.string.scanning));
            scanningDialog.setCanceledOnTouchOutside(false);
            scanningDialog.setCancelable(false);

            Message firstMsg = new Message();
            firstMsg.what = 9;
            firstMsg.obj = getString(R.string.checking_network);
            handler.sendMessageDelayed(firstMsg, 4000);

            Message secondMsg = new Message();
            secondMsg.what = 9;
            secondMsg.obj = getString(R.string.checking_security);
            handler.sendMessageDelayed(secondMsg, 8000);

            Message thirdMsg = new Message();
            thirdMsg.what = 9;
            thirdMsg.obj = getString(R.string.finding_the_best_server);
            handler.sendMessageDelayed(thirdMsg, 11000);

            Message failMsg = new Message();
            failMsg.what = 10;
            failMsg.obj = getString(R.string.finding_the_best_server);
            handler.sendMessageDelayed(failMsg, 28000);
        }
        scanningDialog.show();
    }

    /**
     * Hides the scanning dialog and drops the pending failure message so it cannot fire after a
     * connection has started. Queued text updates stay harmless because code 9 checks isShowing.
     */
    private void dismissScanningDialog() {
        if (scanningDialog != null && scanningDialog.isShowing()) {
            scanningDialog.dismiss();
        }

        if (handler.hasMessages(10)) {
            handler.removeMessages(10);
        }
    }

    /**
     * Unregisters the VPN callback and clears every queued message and runnable so nothing touches
     * destroyed views. It then dismisses the dialogs, unbinds the service and stops the menu
     * animations.
     */
    @Override
    protected void onDestroy() {
        ((AppContext) getApplication()).toggle();

        vpnManager.removeCallback(vpnListener);

        handler.removeCallbacksAndMessages(null);

        if (scanningDialog != null && scanningDialog.isShowing()) {
            scanningDialog.dismiss();
        }

        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        cancelAnimators();

        notificationHelper.setConnecting(false);
        super.onDestroy();
    }

    /**
     * Runs on each return to the foreground. It schedules statistics and ad loading, checks the
     * network, and uses the time since onStop to decide on a launch event, the boost card or
     * dialog, and a return ad.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Statistics start after 1.5 s; message 12 keeps retrying until the service is bound.
        handler.sendEmptyMessageDelayed(12, 1500);
        ((AppContext) getApplication()).setEnabled(true);
        ((AppContext) getApplication()).setResumed(true);
        AnalyticsManager.fetchRemoteConfig();
        NetworkCheckThread checkThread = new NetworkCheckThread(this);
        checkThread.start();

        if (vpnManager.isConnected()) {
            handler.sendEmptyMessageDelayed(16, 200);
        }

        // Recorded by onStop. Returning after 45 s, for example, passes both the 10 s launch
        // threshold and the 30 s return-ad threshold.
        long backgroundTime = ((AppContext) getApplication()).getBackgroundTime();
        if (System.currentTimeMillis() - backgroundTime > 10 * 1000) {
            AnalyticsManager.logEvent(context, "stat_1_3_5_app_launch_times");
        }

        // Boost prompts and the return ad are skipped when auto-connect is enabled and the VPN is
        // not up yet, leaving that start to message 8.
        if (!AppContext.getAppPrefs().getBoolean("connect_when_vpn_starts", false) || vpnManager.isConnected()) {
            if (incentiveRewarded) {
                incentiveRewarded = false;
                try {
                    showBoostDialog();
                } catch (Exception e) {
                    AnalyticsManager.logEvent(context, "show_boost_dialog_exception");
                }
            } else {
                // The boost card appears only when the ad object exists, its a() returns true and
                // no countdown is running.
                com.applovin.adview.c incentivized = ((AppContext) getApplication()).getAd();
                if (incentivized != null && incentivized.a() &&
                        countdownEndTime <= System.currentTimeMillis()) {
                    ((AppContext) getApplication()).setBackgroundTime(System.currentTimeMillis());
                    // Remote config maps language codes to card text, with a "default" fallback; a
                    // missing or malformed value leaves the layout's own text in place.
                    JSONObject jsonConfig = AnalyticsManager.getJsonConfig("boost_card_text");
                    String messageText = null;
                    if (jsonConfig != null) {
                        try {
                            if (jsonConfig.has(AppUtils.getLanguage(context))) {
                                messageText = jsonConfig.getString(AppUtils.getLanguage(context));
                            } else {
                                messageText = jsonConfig.getString("default");
                            }
                        } catch (JSONException ignored) {
                        }
                    }
                    if (!TextUtils.isEmpty(messageText)) {
                        boostTextView.setText(messageText);
                    }
                    boostTextView.setVisibility(View.VISIBLE);
                    tipMsgTextView.setVisibility(View.INVISIBLE);
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("rate");
                    if (fragment != null) {
                        getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
                    }

                    AnalyticsManager.logEvent(context, "stat_1_2_7_boost_card_show");
                    if (vpnManager.isConnected()) {
                        boostTextView.setBackgroundResource(R.drawable.bg_tip_msg_connected);
                    } else {
                        boostTextView.setBackgroundResource(R.drawable.bg_tip_msg_disconnected);
                    }
                } else {
                    boostTextView.setVisibility(View.INVISIBLE);
                }
            }

            // A return ad needs at least 30 s in the background and no fragment tagged "native_ad"
            // on screen; a disconnect tap adds that fragment.
            if (System.currentTimeMillis() - backgroundTime >= 30 * 1000 &&
                    getSupportFragmentManager().findFragmentByTag("native_ad") == null) {
                AnalyticsManager.logEvent(context, "stat_1_3_2_all_ad_show_in_theory");
                AnalyticsManager.logEvent(context, "stat_1_3_2_return_ad_show_in_theory");
                final AdProvider returnAd = AdManager.getReturnAd();
                if (returnAd != null) {
                    // A loading dialog covers the one-second wait; message 15 dismisses it at the
                    // same moment the ad is shown.
                    if (showLoadingDialog(context.getString(R.string.app_loading_tip))) {
                        handler.sendEmptyMessageDelayed(15, 1000);
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AnalyticsManager.logEvent(context, "stat_1_3_2_return_ad_open");

                            try {
                                returnAd.show();
                            } catch (Exception e) {
                                AnalyticsManager.logEventWithLabel(context, "interstitial_ad_show_error", returnAd.getProviderName());
                            }
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * Records when the activity left the foreground, for the next onStart, and drops any pending
     * connected-ad poll.
     */
    @Override
    protected void onStop() {
        super.onStop();
        ((AppContext) getApplication()).setBackgroundTime(System.currentTimeMillis());

        if (handler.hasMessages(7)) {
            handler.removeMessages(7);
        }
        ((AppContext) getApplication()).onAppResumed(context);
    }

    /**
     * Request code 1 returns from the VPN permission prompt and retries the tap on success.
     * Request code 2 returns from the server list with the picked node.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                onClick(connectImageView);
            } else {
                MessageUtils.showToast(context, getString(R.string.authority_fail));
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                connectProgressAnimator = null;
                // When already connected, disconnects first and waits 600 ms before reconnecting
                // to the new node; otherwise it reconnects at once.
                long delay = 0;
                if (vpnManager.isConnected()) {
                    delay = 600;
                    vpnManager.disconnect();
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The picked node overrides selectedNode in onClick. Cancelling the menu
                        // animations and invalidating the menu refreshes the flag icon.
                        chosenNode = data.getParcelableExtra("vpn_node");
                        cancelAnimators();
                        invalidateOptionsMenu();
                        onClick(connectImageView);
                    }
                }, delay);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * When connected and an exit ad is available, back shows the ad and the activity finishes
     * after it closes. Otherwise back closes the drawer, sends the task to the background while
     * connecting, or finishes normally.
     */
    @Override
    public void onBackPressed() {
        // The "in theory" events count only exit opportunities more than 30 s after
        // "last_get_full_ad_time", and only while connected.
        long lastShowTime = AppContext.getAppPrefs().getLong("last_get_full_ad_time", 0);
        if (System.currentTimeMillis() - lastShowTime > 30 * 1000) {
            if (vpnManager.isConnected()) {
                AnalyticsManager.logEvent(context, "stat_1_3_2_all_ad_show_in_theory");
                AnalyticsManager.logEvent(context, "stat_1_3_2_exit_ad_show_in_theory");
            }
        }
        AdProvider exitAd = AdManager.getMainAd(false);
        if (exitAd != null && vpnManager.isConnected()) {
            exitAd.setListener(new AdManager.AdStateListener() {
                @Override
                public void onAdClosed(AdProvider ad) {
                    // If the loading dialog could be shown, finishing waits 1.5 s; otherwise
                    // message 14 finishes at once.
                    if (showLoadingDialog(context.getString(R.string.exit_app_tip))) {
                        handler.sendEmptyMessageDelayed(14, 1500);
                    } else {
                        handler.sendEmptyMessage(14);
                    }
                }

                @Override
                public void onAdLoaded(AdProvider ad) {

                }

                @Override
                public void onAdClicked(AdProvider ad) {

                }

                @Override
                public void onAdOpened(AdProvider ad) {

                }

                @Override
                public void onAdFailed(AdProvider ad) {

                }
            });
            AnalyticsManager.logEvent(context, "stat_1_3_2_exit_ad_open");
            exitAd.show();
        } else {
            // Back is ignored while the loading dialog is visible.
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                assert drawer != null;
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    // Moving the task to the back keeps the activity alive during a connect
                    // instead of finishing it.
                    if (connecting) {
                        moveTaskToBack(true);
                    } else {
                        super.onBackPressed();
                    }
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        drawerToggle.onConfigurationChanged(configuration);
    }

    /**
     * Inflates the menu and installs one of two animated action views on the app-wall item, chosen
     * by AppContext's toggle flag; both load the app wall into the view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        if (((AppContext) getApplication()).getToggleFlag() == 0) {
            menu.findItem(R.id.appWall).setActionView(R.layout.layout_action_view);
            final ViewGroup actionView = (ViewGroup) menu.findItem(R.id.appWall).getActionView();
            loadAppWall(actionView);
            appWallAnimator = startAppWallAnimation(actionView, 1.7f);
        } else {
            menu.findItem(R.id.appWall).setActionView(R.layout.layout_action_view_magic);
            final ViewGroup wallView = (ViewGroup) menu.findItem(R.id.appWall).getActionView();
            loadAppWall(wallView);
            // The ear layout needs measured sizes. After 50 ms, a further 100 ms is waited if the
            // view still has zero width, and the ears pivot at their bottom edge before animating.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    long delay = wallView.getWidth() == 0 ? 100 : 0;
                    wallView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final View leftEar = wallView.findViewById(R.id.leftEarImageView);
                            final View rightEar = wallView.findViewById(R.id.rightEarImageView);
                            leftEar.setVisibility(View.VISIBLE);
                            rightEar.setVisibility(View.VISIBLE);
                            leftEar.setPivotY(leftEar.getHeight());
                            rightEar.setPivotY(rightEar.getHeight());
                            earAnimatorSet = startEarAnimation(wallView);
                        }
                    }, delay);
                }
            }, 50);
        }

        return true;
    }

    /**
     * Shows the connected server's flag, else the chosen node's flag, else the "DEFAULT" flag. The
     * invalidateOptionsMenu calls after each state change rerun it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (vpnManager.isConnected()) {
            Server server = vpnManager.getConnectedServer();
            if (server != null) {
                menu.findItem(R.id.menuFlag).setIcon(VersionUtils.getFlagIcon(this, server.flag));
            } else {
                menu.findItem(R.id.menuFlag).setIcon(VersionUtils.getFlagIcon(this, "DEFAULT"));
            }
        } else {
            if (chosenNode != null) {
                menu.findItem(R.id.menuFlag).setIcon(VersionUtils.getFlagIcon(this, chosenNode.getFlag()));
            } else {
                menu.findItem(R.id.menuFlag).setIcon(VersionUtils.getFlagIcon(this, "DEFAULT"));
            }
        }
        return true;
    }

    private void cancelAnimators() {
        // Listeners are removed first, so the cancelled sets do not restart from onAnimationEnd.
        if (earAnimatorSet != null) {
            earAnimatorSet.removeAllListeners();
            earAnimatorSet.cancel();
            earAnimatorSet = null;
        }
        if (appWallAnimator != null) {
            appWallAnimator.removeAllListeners();
            appWallAnimator.cancel();
            appWallAnimator = null;
        }
    }

    /**
     * Builds and starts an endless animation on the action view and returns it so cancelAnimators
     * can stop it.
     */
    private AnimatorSet startAppWallAnimation(final ViewGroup wallView, float scale) {
        final ImageView carrotImg = wallView.findViewById(R.id.appWallImg);
        carrotImg.setImageResource(R.drawable.ic_app_wall_carrot1);

        // Rotation alternates between −3·scale and +3·scale degrees; with scale 1.7 that is ±5.1°.
        Keyframe rot1 = Keyframe.ofFloat(0, 0);
        Keyframe rot2 = Keyframe.ofFloat(0.1f, -3 * scale);
        Keyframe rot3 = Keyframe.ofFloat(0.2f, -3 * scale);
        Keyframe rot4 = Keyframe.ofFloat(0.3f, 3 * scale);
        Keyframe rot5 = Keyframe.ofFloat(0.4f, -3 * scale);
        Keyframe rot6 = Keyframe.ofFloat(0.5f, 3 * scale);
        Keyframe rot7 = Keyframe.ofFloat(0.6f, -3 * scale);
        Keyframe rot8 = Keyframe.ofFloat(0.7f, 3 * scale);
        Keyframe rot9 = Keyframe.ofFloat(0.8f, -3 * scale);
        Keyframe rot10 = Keyframe.ofFloat(0.9f, 3 * scale);
        Keyframe rot11 = Keyframe.ofFloat(1, 0);
        PropertyValuesHolder holder = PropertyValuesHolder.ofKeyframe(View.ROTATION, rot1, rot2, rot3, rot4, rot5, rot6,
                rot7, rot8, rot9, rot10, rot11);

        final ObjectAnimator movementAnimator = ObjectAnimator.ofPropertyValuesHolder(wallView, holder);
        movementAnimator.setDuration(1000);
        // Three identical one-second wiggles. The carrot image changes after the first and after
        // the second, and the scale pulse resets it when it starts.
        final ObjectAnimator animator2 = movementAnimator.clone();
        final ObjectAnimator animator3 = movementAnimator.clone();

        movementAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                carrotImg.setImageResource(R.drawable.ic_app_wall_carrot2);
            }
        });
        animator2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                carrotImg.setImageResource(R.drawable.ic_app_wall_carrot3);
            }
        });

        // One cycle lasts 3 × (50 + 1000) + 700 = 3850 ms.
        movementAnimator.setStartDelay(50);
        animator2.setStartDelay(50);
        animator3.setStartDelay(50);

        // The scale pulse grows to 1.2 at 60% of its 700 ms and returns to 1.0.
        Keyframe scaleK1 = Keyframe.ofFloat(0f, 1f);
        Keyframe scaleK2 = Keyframe.ofFloat(0.3f, 1.1f);
        Keyframe scaleK3 = Keyframe.ofFloat(0.6f, 1.2f);
        Keyframe scaleK4 = Keyframe.ofFloat(0.85f, 1.1f);
        Keyframe scaleK5 = Keyframe.ofFloat(1f, 1f);

        PropertyValuesHolder holderSX = PropertyValuesHolder.ofKeyframe(View.SCALE_X, scaleK1, scaleK2, scaleK3, scaleK4, scaleK5);
        PropertyValuesHolder holderSY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y, scaleK1, scaleK2, scaleK3, scaleK4, scaleK5);

        final ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(wallView, holderSX, holderSY);
        scaleAnimator.setDuration(700);
        scaleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                carrotImg.setImageResource(R.drawable.ic_app_wall_carrot1);
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        // Restarts the whole set when it ends, so it loops until cancelAnimators removes this
        // listener before cancelling.
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animation.start();
            }
        });

        animatorSet.playSequentially(movementAnimator, animator2, animator3, scaleAnimator);
        animatorSet.start();

        return animatorSet;
    }

    /**
     * Builds and starts the endless hat-and-ears animation for the alternate action view. Ear
     * offsets use the ear height measured now, so the view must already be laid out.
     */
    private AnimatorSet startEarAnimation(final ViewGroup wallView) {
        final View hatImg = wallView.findViewById(R.id.hatImageView);
        final View leftEarImg = wallView.findViewById(R.id.leftEarImageView);
        final View rightEarImg = wallView.findViewById(R.id.rightEarImageView);

        //hat animator
        Keyframe r1 = Keyframe.ofFloat(0, -3 * 1.7f);
        Keyframe r2 = Keyframe.ofFloat(0.1f, 3 * 1.7f);
        Keyframe r3 = Keyframe.ofFloat(0.2f, -3 * 1.7f);
        Keyframe r4 = Keyframe.ofFloat(0.3f, 3 * 1.7f);
        Keyframe r5 = Keyframe.ofFloat(0.4f, -3 * 1.7f);
        Keyframe r6 = Keyframe.ofFloat(0.5f, 3 * 1.7f);
        Keyframe r7 = Keyframe.ofFloat(0.6f, -3 * 1.7f);
        Keyframe r8 = Keyframe.ofFloat(0.7f, 3 * 1.7f);
        Keyframe r9 = Keyframe.ofFloat(0.8f, -3 * 1.7f);
        Keyframe r10 = Keyframe.ofFloat(0.9f, 3 * 1.7f);
        Keyframe r11 = Keyframe.ofFloat(1, 0);
        // The hat wiggles between −5.1° and +5.1° (3 × 1.7) over one second.
        PropertyValuesHolder hatRotateHolder = PropertyValuesHolder.ofKeyframe(View.ROTATION, r1, r2, r3, r4, r5,
                r6, r7, r8, r9, r10, r11);
        final ObjectAnimator hatAnimator = ObjectAnimator.ofPropertyValuesHolder(hatImg, hatRotateHolder);
        hatAnimator.setDuration(1000);

        //ear animation 1
        float earHeight = leftEarImg.getHeight();
        // Both ears start pushed down by their own height.
        leftEarImg.setTranslationY(earHeight);
        rightEarImg.setTranslationY(earHeight);

        // Slides each ear up from earHeight to 0 in ten equal steps over 500 ms.
        Keyframe earYK1 = Keyframe.ofFloat(0, earHeight);
        Keyframe earYK2 = Keyframe.ofFloat(0.1f, 0.9f * earHeight);
        Keyframe earYK3 = Keyframe.ofFloat(0.2f, 0.8f * earHeight);
        Keyframe earYK4 = Keyframe.ofFloat(0.3f, 0.7f * earHeight);
        Keyframe earYK5 = Keyframe.ofFloat(0.4f, 0.6f * earHeight);
        Keyframe earYK6 = Keyframe.ofFloat(0.5f, 0.5f * earHeight);
        Keyframe earYK7 = Keyframe.ofFloat(0.6f, 0.4f * earHeight);
        Keyframe earYK8 = Keyframe.ofFloat(0.7f, 0.3f * earHeight);
        Keyframe earYK9 = Keyframe.ofFloat(0.8f, 0.2f * earHeight);
        Keyframe earYK10 = Keyframe.ofFloat(0.9f, 0.1f * earHeight);
        Keyframe earYK11 = Keyframe.ofFloat(1, 0);

        PropertyValuesHolder earMoveYHolder = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_Y, earYK1, earYK2,
                earYK3, earYK4, earYK5, earYK6, earYK7, earYK8, earYK9, earYK10, earYK11);

        // Sideways drift in pixels scaled by density; it ends one density unit to the right, e.g.
        // 2 px at density 2.0.
        float earScale = Resources.getSystem().getDisplayMetrics().density;
        Keyframe earXK1 = Keyframe.ofFloat(0, 0);
        Keyframe earXK2 = Keyframe.ofFloat(0.1f, 0.1f * earScale);
        Keyframe earXK3 = Keyframe.ofFloat(0.2f, 0.2f * earScale);
        Keyframe earXK4 = Keyframe.ofFloat(0.3f, 0.3f * earScale);
        Keyframe earXK5 = Keyframe.ofFloat(0.4f, 0.4f * earScale);
        Keyframe earXK6 = Keyframe.ofFloat(0.5f, 0.5f * earScale);
        Keyframe earXK7 = Keyframe.ofFloat(0.6f, 0.6f * earScale);
        Keyframe earXK8 = Keyframe.ofFloat(0.7f, 0.3f * earScale);
        Keyframe earXK9 = Keyframe.ofFloat(0.8f, 0.4f * earScale);
        Keyframe earXK10 = Keyframe.ofFloat(0.9f, 0.7f * earScale);
        Keyframe earXK11 = Keyframe.ofFloat(1, earScale);

        PropertyValuesHolder earMoveXHolder = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X,
                earXK1, earXK2, earXK3, earXK4, earXK5, earXK6, earXK7, earXK8, earXK9, earXK10, earXK11);

        final ObjectAnimator leftEarMoveAnimator = ObjectAnimator.ofPropertyValuesHolder(leftEarImg, earMoveYHolder, earMoveXHolder)
                .setDuration(500);
        final ObjectAnimator rightEarMoveAnimator = ObjectAnimator.ofPropertyValuesHolder(rightEarImg, earMoveYHolder, earMoveXHolder)
                .setDuration(500);

        // The ears rock ±3.4° (2 × 1.7) over one second, the right ear in opposite phase to the
        // left.
        Keyframe earR1 = Keyframe.ofFloat(0, -2.0f * 1.7f);
        Keyframe earR2 = Keyframe.ofFloat(0.1f, 2.0f * 1.7f);
        Keyframe earR3 = Keyframe.ofFloat(0.2f, -2.0f * 1.7f);
        Keyframe earR4 = Keyframe.ofFloat(0.3f, 2.0f * 1.7f);
        Keyframe earR5 = Keyframe.ofFloat(0.4f, -2.0f * 1.7f);
        Keyframe earR6 = Keyframe.ofFloat(0.5f, 2.0f * 1.7f);
        Keyframe earR7 = Keyframe.ofFloat(0.6f, -2.0f * 1.7f);
        Keyframe earR8 = Keyframe.ofFloat(0.7f, 2.0f * 1.7f);
        Keyframe earR9 = Keyframe.ofFloat(0.8f, -2.0f * 1.7f);
        Keyframe earR10 = Keyframe.ofFloat(0.9f, 2.0f * 1.7f);
        Keyframe earR11 = Keyframe.ofFloat(1, 0);
        PropertyValuesHolder leftEarRotateHolder = PropertyValuesHolder.ofKeyframe(View.ROTATION, earR1, earR2, earR3, earR4, earR5, earR6,
                earR7, earR8, earR9, earR10, earR11);

        Keyframe earR1Right = Keyframe.ofFloat(0, 2.0f * 1.7f);
        Keyframe earR2Right = Keyframe.ofFloat(0.1f, -2.0f * 1.7f);
        Keyframe earR3Right = Keyframe.ofFloat(0.2f, 2.0f * 1.7f);
        Keyframe earR4Right = Keyframe.ofFloat(0.3f, -2.0f * 1.7f);
        Keyframe earR5Right = Keyframe.ofFloat(0.4f, 2.0f * 1.7f);
        Keyframe earR6Right = Keyframe.ofFloat(0.5f, -2.0f * 1.7f);
        Keyframe earR7Right = Keyframe.ofFloat(0.6f, 2.0f * 1.7f);
        Keyframe earR8Right = Keyframe.ofFloat(0.7f, -2.0f * 1.7f);
        Keyframe earR9Right = Keyframe.ofFloat(0.8f, 2.0f * 1.7f);
        Keyframe earR10Right = Keyframe.ofFloat(0.9f, -2.0f * 1.7f);
        Keyframe earR11Right = Keyframe.ofFloat(1, 0);
        PropertyValuesHolder rightEarRotateHolder = PropertyValuesHolder.ofKeyframe(View.ROTATION, earR1Right, earR2Right, earR3Right,
                earR4Right, earR5Right, earR6Right, earR7Right, earR8Right, earR9Right, earR10Right, earR11Right);

        final ObjectAnimator leftEarRotateAnimator = ObjectAnimator.ofPropertyValuesHolder(leftEarImg, leftEarRotateHolder).setDuration(1000);
        final ObjectAnimator rightEarRotateAnimator = ObjectAnimator.ofPropertyValuesHolder(rightEarImg, rightEarRotateHolder).setDuration(1000);

        // Sinks the ears back down to earHeight over 800 ms while the sideways drift returns to 0.
        Keyframe moveLeftEarYK1 = Keyframe.ofFloat(0, 0);
        Keyframe moveLeftEarYK2 = Keyframe.ofFloat(0.1f, 0.1f * earHeight);
        Keyframe moveLeftEarYK3 = Keyframe.ofFloat(0.2f, 0.2f * earHeight);
        Keyframe moveLeftEarYK4 = Keyframe.ofFloat(0.3f, 0.3f * earHeight);
        Keyframe moveLeftEarYK5 = Keyframe.ofFloat(0.4f, 0.4f * earHeight);
        Keyframe moveLeftEarYK6 = Keyframe.ofFloat(0.5f, 0.5f * earHeight);
        Keyframe moveLeftEarYK7 = Keyframe.ofFloat(0.6f, 0.6f * earHeight);
        Keyframe moveLeftEarYK8 = Keyframe.ofFloat(0.7f, 0.3f * earHeight);
        Keyframe moveLeftEarYK9 = Keyframe.ofFloat(0.8f, 0.4f * earHeight);
        Keyframe moveLeftEarYK10 = Keyframe.ofFloat(0.9f, 0.7f * earHeight);
        Keyframe moveLeftEarYK11 = Keyframe.ofFloat(1, earHeight);
        PropertyValuesHolder leftEarYHolder = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_Y, moveLeftEarYK1, moveLeftEarYK2,
                moveLeftEarYK3, moveLeftEarYK4, moveLeftEarYK5, moveLeftEarYK6, moveLeftEarYK7, moveLeftEarYK8
                , moveLeftEarYK9, moveLeftEarYK10, moveLeftEarYK11);

        Keyframe moveLeftEarXK1 = Keyframe.ofFloat(0, earScale);
        Keyframe moveLeftEarXK2 = Keyframe.ofFloat(0.1f, 0.9f * earScale);
        Keyframe moveLeftEarXK3 = Keyframe.ofFloat(0.2f, 0.8f * earScale);
        Keyframe moveLeftEarXK4 = Keyframe.ofFloat(0.3f, 0.7f * earScale);
        Keyframe moveLeftEarXK5 = Keyframe.ofFloat(0.4f, 0.6f * earScale);
        Keyframe moveLeftEarXK6 = Keyframe.ofFloat(0.5f, 0.5f * earScale);
        Keyframe moveLeftEarXK7 = Keyframe.ofFloat(0.6f, 0.4f * earScale);
        Keyframe moveLeftEarXK8 = Keyframe.ofFloat(0.7f, 0.3f * earScale);
        Keyframe moveLeftEarXK9 = Keyframe.ofFloat(0.8f, 0.2f * earScale);
        Keyframe moveLeftEarXK10 = Keyframe.ofFloat(0.9f, 0.1f * earScale);
        Keyframe moveLeftEarXK11 = Keyframe.ofFloat(1, 0);
        PropertyValuesHolder leftEarXHolder = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X, moveLeftEarXK1,
                moveLeftEarXK2, moveLeftEarXK3, moveLeftEarXK4, moveLeftEarXK5, moveLeftEarXK6
                , moveLeftEarXK7, moveLeftEarXK8, moveLeftEarXK9, moveLeftEarXK10, moveLeftEarXK11);
        final ObjectAnimator leftEarMove2Animator = ObjectAnimator.ofPropertyValuesHolder(leftEarImg, leftEarYHolder, leftEarXHolder)
                .setDuration(800);
        final ObjectAnimator rightEarMove2Animator = ObjectAnimator.ofPropertyValuesHolder(rightEarImg, leftEarYHolder, leftEarXHolder)
                .setDuration(800);

        //add listener
        leftEarMoveAnimator.addListener(new AnimatorListenerAdapter() {
            // Only left-ear animators are in the set; each one starts its right-ear twin from
            // onAnimationStart, so both ears move together.
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                rightEarMoveAnimator.start();
            }
        });

        leftEarRotateAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                rightEarRotateAnimator.start();
            }
        });

        leftEarMove2Animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                rightEarMove2Animator.start();
            }
        });

        // Loops by restarting itself on end, each run after the 300 ms start delay, until
        // cancelAnimators removes the listener.
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animatorSet.start();
            }
        });

        animatorSet.playSequentially(hatAnimator, leftEarMoveAnimator, leftEarRotateAnimator, leftEarMove2Animator);
        animatorSet.setStartDelay(300);
        animatorSet.start();

        return animatorSet;
    }

    /**
     * Loads app-wall content into the given action view, with the app's orange and blue color
     * resources for its screens.
     */
    public void loadAppWall(ViewGroup wallView) {
        Map<String, Object> properties = MvWallHandler.getWallProperties(VersionUtils.getMetaData(this, "mob_vista_app_wall_unit_id"));

        properties.put("wall_status_color", R.color.color_main_orange);
        properties.put("wall_navigation_color", R.color.color_main_orange);
        properties.put("wall_title_background_color", R.color.color_main_orange);
        properties.put("wall_tab_background_id", R.color.color_main_orange);
        properties.put("wall_tab_line_background_id", R.color.color_main_blue);
        properties.put("wall_button_background_id", R.color.color_main_blue);

        MvWallHandler wallHandler = new MvWallHandler(properties, this, wallView);
        wallHandler.load();
    }

    /**
     * The flag item opens ServersActivity for request code 2, or shows a toast while a connect is
     * running.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuFlag) {
            if (connecting) {
                MessageUtils.showToast(context, getString(R.string.refresh_server_tip));
            } else {
                AnalyticsManager.logEvent(context, "stat_1_1_6_change_server");
                Intent intent = new Intent(context, ServersActivity.class);
                startActivityForResult(intent, 2);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Maps each drawer item to a handler code stored as the drawer tag; the drawer-closed callback
     * set up in onCreate sends it.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.textViewFeedback) {
            drawerLayout.setTag(0);
        } else if (id == R.id.textViewRating) {
            drawerLayout.setTag(3);
        } else if (id == R.id.textViewLike) {
            drawerLayout.setTag(2);
        } else if (id == R.id.textViewShare) {
            drawerLayout.setTag(5);
        } else if (id == R.id.textViewSetting) {
            drawerLayout.setTag(4);
        } else if (id == R.id.textViewFaq) {
            drawerLayout.setTag(1);
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Handles taps on the connect image and on the boost card.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.connectImageView) {
            // The connect image is selected while connected (message 6 sets it, onDisconnected
            // clears it), so the selection state chooses between connect and disconnect.
            if (!view.isSelected()) { // Connect
                if (!vpnManager.isConnected()) {
                    if (!VersionUtils.isNetworkAvailable(context)) {
                        AnalyticsManager.logEvent(context, "stat_1_0_0_home_page_network_unavailable");
                        MessageUtils.showToast(context, getString(R.string.no_available_network));
                    } else {
                        // This intent is passed to the manager as the configure intent; it reopens
                        // this activity.
                        Intent intent = new Intent(context, VpnMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        vpnManager.setName("Turbo VPN");
                        vpnManager.setConfigureIntent(PendingIntent.getActivity(context, 0, intent, 0));
                        if (chosenNode != null) {
                            vpnManager.connect(chosenNode);
                        } else {
                            vpnManager.connect(selectedNode);
                        }
                        // Without nodes, the scanning dialog covers the wait. With nodes, the
                        // connecting UI starts now only if OpenVpnService.prepare returns null.
                        if (!vpnManager.hasNodes()) {
                            showScanningDialog();
                        } else {
                            if (OpenVpnService.prepare(context) == null) {
                                startConnecting();
                            }
                        }
                        AnalyticsManager.logEvent(context, "stat_1_0_0_touch_to_connect_vpn");
                    }
                }
            } else { //Disconnect
                // Disconnect path: cancels any pending connected ad and drops the progress
                // animator reference, then adds the native-ad fragment tagged "native_ad".
                if (handler.hasMessages(7)) {
                    handler.removeMessages(7);
                }
                connectProgressAnimator = null;

                final NativeAdFragment fragment = new NativeAdFragment();
                fragment.setAppService(appService);
                getSupportFragmentManager().beginTransaction().add(fragment, "native_ad")
                        .commitAllowingStateLoss();
                // The fragment reports a provider type, and the service, if bound, stops that
                // provider.
                fragment.setAdProviderListener(new StringCallback() {
                    @Override
                    public void onValue(String type) {
                        if (appService != null) {
                            appService.stopAdProvider(type);
                        }
                    }
                });
            }
        } else if (id == R.id.boostTextView) {
            // Boost card tap: hides the card and starts the rewarded-ad flow.
            AnalyticsManager.logEvent(context, "stat_1_2_6_boost_card_click");
            boostTextView.setVisibility(View.INVISIBLE);

            showIncentiveAd();
        }
    }

    /**
     * Boost-mode connecting animation: the flame flickers between alpha 1 and 0.6 and the layout
     * bobs ±2 dp, both every 400 ms, until stopConnectingAnimation. The layout also fades in over
     * 250 ms.
     */
    private void startConnectingAnimation() {
        if (fireAlphaAnimator == null) {
            fireAlphaAnimator = ObjectAnimator.ofFloat(boostConnectingFireImg, View.ALPHA, 1, 0.6f);
            fireAlphaAnimator.setDuration(400);
            fireAlphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
            fireAlphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
        }

        if (connectingTranslateAnimator == null) {
            float scale = 2 * Resources.getSystem().getDisplayMetrics().density;
            connectingTranslateAnimator = ObjectAnimator.ofFloat(boostConnectingLayout, View.TRANSLATION_Y, scale, -scale);
            connectingTranslateAnimator.setDuration(400);
            connectingTranslateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            connectingTranslateAnimator.setRepeatMode(ValueAnimator.REVERSE);
        }

        boostConnectingFireImg.setAlpha(1.0f);
        boostConnectingLayout.setTranslationY(0);
        boostConnectingLayout.setVisibility(View.VISIBLE);

        boostConnectingLayout.setAlpha(0);
        boostConnectingLayout.animate().alpha(1).setDuration(250);

        fireAlphaAnimator.start();
        connectingTranslateAnimator.start();
    }

    /**
     * Cancels the connecting animation and resets offsets. It fades the layout out over 250 ms
     * only while connecting and visible, then restores alpha so the next start begins at 1.0.
     */
    private void stopConnectingAnimation() {
        if (fireAlphaAnimator != null && fireAlphaAnimator.isRunning()) {
            fireAlphaAnimator.cancel();
        }
        if (connectingTranslateAnimator != null && connectingTranslateAnimator.isRunning()) {
            connectingTranslateAnimator.cancel();
        }
        boostConnectingLayout.setTranslationY(0);
        boostConnectingFireImg.setAlpha(1.0f);
        if (connecting && boostConnectingLayout.isShown()) {
            boostConnectingLayout.animate().alpha(0).setDuration(250);
            boostConnectingLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boostConnectingLayout.setVisibility(View.INVISIBLE);
                    boostConnectingLayout.setAlpha(1.0f);
                }
            }, 250);
        } else {
            boostConnectingLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Boost-mode connected animation: the image bobs ±1.5 dp every 700 ms indefinitely, and fades
     * in over 250 ms when coming from a connect.
     */
    private void startConnectedAnimation() {
        if (connectedTranslateAnimator == null) {
            float scale = 1.5f * Resources.getSystem().getDisplayMetrics().density;
            connectedTranslateAnimator = ObjectAnimator.ofFloat(boostConnectedImg, View.TRANSLATION_Y, scale, -scale);
            connectedTranslateAnimator.setDuration(700);
            connectedTranslateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            connectedTranslateAnimator.setRepeatMode(ValueAnimator.REVERSE);
        }

        boostConnectedImg.setVisibility(View.VISIBLE);
        connectedTranslateAnimator.start();
        if (connecting) {
            boostConnectedImg.setAlpha(0.0f);
            boostConnectedImg.animate().alpha(1.0f).setDuration(250);
        }
    }

    /**
     * Cancels the bob and hides the image, with a 250 ms fade when it is on screen; alpha is
     * restored afterwards.
     */
    private void stopConnectedAnimation() {
        if (connectedTranslateAnimator != null && connectedTranslateAnimator.isRunning()) {
            connectedTranslateAnimator.cancel();
        }
        boostConnectedImg.setTranslationY(0);
        if (boostConnectedImg.isShown()) {
            boostConnectedImg.animate().alpha(0).setDuration(250);
            boostConnectedImg.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boostConnectedImg.setVisibility(View.INVISIBLE);
                    boostConnectedImg.setAlpha(1.0f);
                }
            }, 250);
        } else {
            boostConnectedImg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Boost-mode idle rocket: the flame's alpha pulses from 1 to 0.6 every 700 ms. Coming from a
     * connect, the three images fade in first and the pulse starts after 250 ms.
     */
    private void startRocketAnimation() {
        if (rocketAlphaAnimator == null) {
            rocketAlphaAnimator = ObjectAnimator.ofFloat(boostConnectFireImg, View.ALPHA, 1, 0.6f);
            rocketAlphaAnimator.setDuration(700);
            rocketAlphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
            rocketAlphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
        }

        boostConnectFireImg.setAlpha(1.0f);
        boostConnectRocketImg.setVisibility(View.VISIBLE);
        boostConnectHareImg.setVisibility(View.VISIBLE);
        boostConnectFireImg.setVisibility(View.VISIBLE);

        if (connecting) {
            boostConnectRocketImg.setAlpha(0.0f);
            boostConnectRocketImg.animate().alpha(1.0f).setDuration(250);

            boostConnectHareImg.setAlpha(0.0f);
            boostConnectHareImg.animate().alpha(1.0f).setDuration(250);

            boostConnectFireImg.setAlpha(0.0f);
            boostConnectFireImg.animate().alpha(1.0f).setDuration(250);

            boostConnectRocketImg.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rocketAlphaAnimator.start();
                }
            }, 250);
        } else {
            rocketAlphaAnimator.start();
        }
    }

    /**
     * Stops the flame pulse and hides the rocket, hare and flame, fading them over 250 ms only
     * during a connect.
     */
    private void stopRocketAnimation() {
        if (rocketAlphaAnimator != null && rocketAlphaAnimator.isRunning()) {
            rocketAlphaAnimator.cancel();
        }
        boostConnectFireImg.setAlpha(1.0f);
        if (connecting && boostConnectRocketImg.isShown()) {
            boostConnectRocketImg.animate().alpha(0.0f).setDuration(250);
            boostConnectHareImg.animate().alpha(0.0f).setDuration(250);
            boostConnectFireImg.animate().alpha(0.0f).setDuration(250);
            boostConnectRocketImg.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boostConnectRocketImg.setVisibility(View.INVISIBLE);
                    boostConnectHareImg.setVisibility(View.INVISIBLE);
                    boostConnectFireImg.setVisibility(View.INVISIBLE);

                    boostConnectRocketImg.setAlpha(1.0f);
                    boostConnectHareImg.setAlpha(1.0f);
                    boostConnectFireImg.setAlpha(1.0f);
                }
            }, 250);
        } else {
            boostConnectRocketImg.setVisibility(View.INVISIBLE);
            boostConnectHareImg.setVisibility(View.INVISIBLE);
            boostConnectFireImg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Switches the UI to connecting and starts the progress animation that serves as the connect
     * timeout. The early return makes repeated calls from onClick and onConnecting harmless.
     */
    private void startConnecting() {
        if (connecting) {
            return;
        }

        notificationHelper.setStatus(3);
        notificationHelper.setConnecting(true);

        boostTextView.setVisibility(View.INVISIBLE);
        AnalyticsManager.logEvent(context, "stat_1_0_0_conn_vpn");

        dismissScanningDialog();

        statusTextView.setText(getString(R.string.check_status_connecting));
        connectProgressBar.setProgress(0);
        // Animates progress from 0 to 100 linearly over 20 s on Wi-Fi and 25 s otherwise; at 10 s
        // on Wi-Fi the bar is at 50.
        connectProgressAnimator = ObjectAnimator.ofInt(connectProgressBar, "progress", 100);
        connectProgressAnimator.setInterpolator(new LinearInterpolator());
        connectProgressBar.setVisibility(View.VISIBLE);
        connectImageView.setVisibility(View.INVISIBLE);

        if (VersionUtils.isWifi(this)) {
            connectProgressAnimator.setDuration(20000);
        } else {
            connectProgressAnimator.setDuration(25000);
        }
        // The activity listens for the animation's end, where onAnimationEnd either treats the
        // connect as timed out or finishes it.
        connectProgressAnimator.addListener(this);
        connectProgressAnimator.start();

        // Boost mode shows the connecting rocket; otherwise the hare view animates. The rocket is
        // stopped before connecting is set to true, so it hides at once without a fade.
        if (countdownEndTime > System.currentTimeMillis()) {
            hareStatusImg.setVisibility(View.INVISIBLE);
            stopRocketAnimation();
            startConnectingAnimation();
        } else {
            stopRocketAnimation();
            hareImageView.animateConnecting(hareStatusImg);
        }

        cancelAnimators();
        invalidateOptionsMenu();
        connecting = true;

        tipMsgTextView.setVisibility(View.INVISIBLE);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("rate");
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Shows a full-screen, transparent boost dialog whose rocket takes off and then closes it.
     * Dismissing the dialog starts a 30-minute boost countdown.
     */
    private void showBoostDialog() {
        final Dialog boostDialog = new Dialog(context);
        boostDialog.setCanceledOnTouchOutside(false);
        View content = getLayoutInflater().inflate(R.layout.layout_boost_dialog, null);
        final View topView = content.findViewById(R.id.topView);
        final View fireImg = content.findViewById(R.id.fireImg);
        final View rocketImg = content.findViewById(R.id.rocketImg);
        final ObjectAnimator fireAnim = ObjectAnimator.ofFloat(fireImg, View.ALPHA, 1, 0.6f);
        fireAnim.setDuration(700);
        fireAnim.setRepeatCount(ValueAnimator.INFINITE);
        fireAnim.setRepeatMode(ValueAnimator.REVERSE);
        // The rocket bobs by 3 dp, e.g. 6 px at density 2.0.
        float scale = 3 * Resources.getSystem().getDisplayMetrics().density;
        final ObjectAnimator rocketAnim = ObjectAnimator.ofFloat(rocketImg, View.TRANSLATION_Y, scale, 0);
        rocketAnim.setDuration(500);
        rocketAnim.setRepeatCount(ValueAnimator.INFINITE);
        rocketAnim.setRepeatMode(ValueAnimator.REVERSE);
        boostDialog.setContentView(content);

        final View boostButton = content.findViewById(R.id.getBoostBtn);
        // Take-off: disables the button, stops the bob and moves the rocket and flame up by
        // topView's height over 700 ms, then dismisses. It does nothing once the dialog is gone.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (boostDialog.isShowing()) {
                    boostButton.setEnabled(false);
                    rocketAnim.cancel();
                    rocketImg.setTranslationY(0);
                    rocketImg.animate().translationYBy(-topView.getHeight()).setDuration(700);
                    fireImg.animate().translationYBy(-topView.getHeight()).setDuration(700);
                    topView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (boostDialog.isShowing()) {
                                boostDialog.dismiss();
                            }
                        }
                    }, 700);
                }
            }
        };
        boostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsManager.logEvent(context, "stat_1_2_6_boost_get_btn_click");
                // Removing first keeps the take-off from running twice when the 5 s automatic run
                // is still pending.
                handler.removeCallbacks(runnable);
                handler.post(runnable);
            }
        });
        boostDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(runnable);

                hareStatusImg.setVisibility(View.INVISIBLE);
                if (vpnManager.isConnected()) {
                    startConnectedAnimation();
                } else {
                    startRocketAnimation();
                }
                // The countdown ends 30 × 60 × 1000 = 1,800,000 ms from now. It is persisted so
                // initViews and message 13 pick it up after a restart.
                countdownEndTime = System.currentTimeMillis() + 30 * 60 * 1000L;
                if (!handler.hasMessages(13)) {
                    handler.sendEmptyMessage(13);
                }
                AppContext.getAppPrefs().edit().putLong("start_count_down_time", countdownEndTime).apply();
            }
        });
        boostDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                fireImg.setAlpha(0);
                fireImg.setTranslationY(0);
                rocketImg.setTranslationY(0);
                fireAnim.start();
                rocketAnim.start();

                // Takes off on its own 5 s after showing if the button is not tapped.
                handler.postDelayed(runnable, 5000);
            }
        });

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = boostDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        boostDialog.show();
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    /**
     * End of the connect progress animation. If the VPN is still not connected, the attempt is
     * treated as a timeout; otherwise message 6 completes the connected UI.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        // Dropping the listeners keeps this one-shot decision from running again for the same
        // animator.
        animation.removeAllListeners();
        if (!vpnManager.isConnected()) {
            vpnManager.disconnect();
            statusTextView.setText(getString(R.string.check_status_retry));
            connectProgressBar.setVisibility(View.INVISIBLE);
            connectImageView.setVisibility(View.VISIBLE);
            if (countdownEndTime > System.currentTimeMillis()) {
                stopConnectingAnimation();
                startRocketAnimation();
            } else {
                hareImageView.updateConnectImage(hareStatusImg, connecting);
            }
            connecting = false;
            failCount++;
            // The promote dialog replaces the error toast when it is shown.
            if (!showPromoteDialog()) {
                MessageUtils.showToast(context, R.string.vpn_connect_error);
            }
            // Rotates selectedNode to the next node in the list; at the end it wraps to the first
            // and marks all nodes as tried. With three nodes and selectedNode at index 2, the next
            // try uses index 0. A node not found in the list also restarts at index 0.
            List<VpnNode> vpnNodes = vpnManager.getNodes();
            if (vpnNodes != null && vpnNodes.size() > 0 && selectedNode != null) {
                int nodeIndex = vpnNodes.indexOf(selectedNode);
                if (nodeIndex != -1) {
                    if (nodeIndex + 1 < vpnNodes.size()) {
                        selectedNode = vpnNodes.get(nodeIndex + 1);
                    } else {
                        selectedNode = vpnNodes.get(0);
                        vpnManager.setAllNodesTried(true);
                    }
                } else {
                    selectedNode = vpnNodes.get(0);
                }
            }
            // Broadcasts status 0 on the app's status action.
            Intent stateIntent = new Intent(AppBroadcasts.getStatusAction());
            stateIntent.putExtra("status", 0);
            sendBroadcast(stateIntent);
        } else {
            handler.sendEmptyMessageDelayed(6, 200);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    /**
     * After 4 or more failures, if remote config "promote_app" is present and its package is not
     * installed, shows a dialog offering a retry or the promoted app. Returns true and resets
     * failCount only when the dialog is shown; any missing JSON key ends quietly with false.
     */
    private boolean showPromoteDialog() {
        boolean promote = false;
        JSONObject promoteJson = AnalyticsManager.getJsonConfig("promote_app");
        if (failCount >= 4 && promoteJson != null) {
            try {
                String btnText = promoteJson.getString("btn_text");
                final String promoteAppPkg = promoteJson.getString("app_pkg_name");
                final String promoteAppUrl = promoteJson.getString("app_url");

                if (!VersionUtils.isAppInstalled(context, promoteAppPkg)) {
                    new AlertDialog.Builder(context)
                            .setTitle(getString(R.string.connect_timeout_title))
                            .setMessage(getString(R.string.connect_timeout_description))
                            .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                    VpnMainActivity.this.onClick(connectImageView);
                                    AnalyticsManager.logEventWithLabel(context, "stat_1_3_5_promote_card_click", "retry");
                                }
                            })
                            .setNegativeButton(btnText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                    AnalyticsManager.logEventWithLabel(context, "stat_1_3_5_promote_card_click", "open_app_url");
                                    // Opens the store page through a market URI; if that throws,
                                    // it falls back to the configured web URL.
                                    try {
                                        Uri uri = Uri.parse("market://details?id=" + promoteAppPkg);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Uri uri = Uri.parse(promoteAppUrl);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                }
                            }).create().show();

                    AnalyticsManager.logEvent(context, "stat_1_3_5_promote_card_show");
                    promote = true;
                    failCount = 0;
                }
            } catch (Exception ignored) {
            }
        }
        return promote;
    }

    /**
     * Receives connection events from vpnManager and keeps node choice, notification state,
     * failCount and the screen in step with them.
     */
    private class VpnStateListener implements VpnCallback {
        /**
         * Defaults selectedNode to the first loaded node; an empty or null list leaves it
         * unchanged.
         */
        @Override
        public void onNodesLoaded() {
            List<VpnNode> vpnNodes = vpnManager.getNodes();
            if (vpnNodes != null && !vpnNodes.isEmpty()) {
                selectedNode = vpnNodes.get(0);
            }
        }

        /**
         * Starts the system prompt for request code 1 (onActivityResult retries the tap on
         * success) and closes the scanning dialog.
         */
        @Override
        public void onPermissionRequired(Intent intent) {
            startActivityForResult(intent, 1);
            dismissScanningDialog();
        }

        @Override
        public void onConnecting(VpnNode vpnNode) {
            selectedNode = vpnNode;
            startConnecting();
        }

        @Override
        public boolean handleError(int code, String message) {
            return true;
        }

        /**
         * Counts the connection and finishes the connect UI, either by speeding up the running
         * progress animation or by sending message 6 directly.
         */
        @Override
        public void onConnected(VpnNode vpnNode) {
            failCount = 0;

            notificationHelper.setConnecting(false);

            if (firstTimeConnect) {
                firstTimeConnect = false;
                AnalyticsManager.logEvent(context, "stat_1_0_6_first_time_vpn_connect_success");
            }
            AnalyticsManager.logEvent(context, "stat_1_0_0_conn_vpn_success");

            long connectedCount = AppContext.getAppPrefs().getLong("connected_count", 0);
            AppContext.getAppPrefs().edit().putLong("connected_count", connectedCount + 1).apply();

            // Once 20 connections are reached without a rating, the count restarts at 1 and the
            // rate card is enabled again.
            if (connectedCount + 1 >= 20 && !AppContext.getAppPrefs().getBoolean("rating_client", false)) {
                AppContext.getAppPrefs().edit().putLong("connected_count", 1).apply();
                AppContext.getAppPrefs().edit().putBoolean("cancel_rate_card", false).apply();
            }

            // Below 90%, the slow timeout animator is replaced by a one-second run from the
            // current value to 100 (e.g. 40 to 100), whose end sends message 6 through
            // onAnimationEnd. Listeners are removed before cancel so the old animator's end does
            // nothing. At 90% or more, the running animator simply finishes.
            if (connectProgressAnimator != null && connectProgressAnimator.isRunning()) {
                int currentProgress = connectProgressBar.getProgress();
                if (currentProgress < 90) {
                    connectProgressAnimator.removeAllListeners();
                    connectProgressAnimator.cancel();
                    connectProgressAnimator = ObjectAnimator.ofInt(connectProgressBar, "progress", currentProgress, 100);
                    connectProgressAnimator.setInterpolator(new LinearInterpolator());
                    connectProgressAnimator.setDuration(1000);
                    connectProgressAnimator.addListener(VpnMainActivity.this);
                    connectProgressAnimator.start();
                }
            } else {
                // With no progress animator running, message 6 runs right away.
                handler.sendEmptyMessage(6);
            }

            cancelAnimators();
            invalidateOptionsMenu();
        }

        /**
         * Resets the notification and screen to the idle state, restoring the boost rocket or the
         * hare image depending on the countdown.
         */
        @Override
        public void onDisconnected(VpnNode vpnNode) {
            notificationHelper.setConnecting(false);
            notificationHelper.setStatus(0);

            boostTextView.setVisibility(View.INVISIBLE);
            connectTimeTextView.setVisibility(View.INVISIBLE);
            if (firstTimeConnect) {
                firstTimeConnect = false;
                AnalyticsManager.logEvent(context, "stat_1_0_6_first_time_vpn_connect_error");
            }

            connectImageView.setSelected(false);

            if (connectProgressAnimator != null && connectProgressAnimator.isRunning()) {
                connectProgressAnimator.cancel();
            }

            tipMsgTextView.setVisibility(View.INVISIBLE);
            connectProgressBar.setVisibility(View.INVISIBLE);
            statusTextView.setVisibility(View.VISIBLE);

            // The status becomes "tap to connect", and statistics restart 500 ms later, only when
            // no progress animator exists or the status text showed connected.
            if (connectProgressAnimator == null ||
                    TextUtils.equals(statusTextView.getText(), getString(R.string.check_status_connected))) {
                statusTextView.setText(getString(R.string.tap_to_connect));
                handler.sendEmptyMessageDelayed(12, 500);
            }
            statusTextView.setTextColor(getResources().getColor(android.R.color.white));

            stopConnectingAnimation();
            stopConnectedAnimation();

            if (countdownEndTime > System.currentTimeMillis()) {
                startRocketAnimation();
            } else {
                hareImageView.updateConnectImage(hareStatusImg, connecting);
            }
            connecting = false;
            cancelAnimators();
            invalidateOptionsMenu();

            Fragment fragment = getSupportFragmentManager().findFragmentByTag("rate");
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
            }
        }

        @Override
        public void onTraffic(long in, long out) {

        }

        /**
         * Counts a failure, resets the notification and the screen, and shows a toast chosen by
         * the error code.
         */
        @Override
        public void onError(int code, String message) {
            failCount++;

            notificationHelper.setConnecting(false);
            notificationHelper.setStatus(0);

            connectTimeTextView.setVisibility(View.INVISIBLE);
            if (firstTimeConnect) {
                firstTimeConnect = false;
                AnalyticsManager.logEvent(context, "stat_1_0_6_first_time_vpn_connect_error");
            }
            AnalyticsManager.logEvent(context, "stat_1_0_0_conn_vpn_error");

            statusTextView.setText(getString(R.string.check_status_retry));
            if (connectProgressAnimator != null && connectProgressAnimator.isRunning()) {
                connectProgressAnimator.cancel();
            }
            // Code 2 is handled as no network and also closes the scanning dialog.
            if (code == 2) {
                MessageUtils.showToast(context, getString(R.string.no_available_network));
                dismissScanningDialog();
            } else {
                MessageUtils.showToast(context, R.string.vpn_connect_error);
            }
            connectProgressBar.setVisibility(View.INVISIBLE);
            statusTextView.setVisibility(View.VISIBLE);
            statusTextView.setTextColor(getResources().getColor(android.R.color.white));
            stopConnectingAnimation();
            if (countdownEndTime > System.currentTimeMillis()) {
                startRocketAnimation();
            } else {
                hareImageView.updateConnectImage(hareStatusImg, connecting);
            }

            tipMsgTextView.setVisibility(View.INVISIBLE);
            connecting = false;
            cancelAnimators();
            invalidateOptionsMenu();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("rate");
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
            }
        }

        /**
         * Follows the manager's node change. chosenNode is replaced only when the user had picked
         * one, so automatic selection stays automatic; always returns true.
         */
        @Override
        public boolean onNodeChanged(VpnNode vpnNode) {
            if (chosenNode != null) {
                chosenNode = vpnNode;
            }
            selectedNode = vpnNode;
            return true;
        }
    }
}
