/*
 * Application subclass that stores itself as a static singleton and initializes analytics, the VPN
 * SDK, ad and chat SDKs, an image loader and a notification receiver, all only in the main
 * process. Keys and IDs come from manifest meta-data through VersionUtils.getMetaData. Activities
 * feed it lifecycle state: BaseActivity writes the background time on pause and clears enabled and
 * resumed on start, and onAppResumed reads resumed to decide whether to load return ads.
 */
package com.garsatia.turbovpn.free.application;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import co.mellevel.lib.AppVpn;
import co.mellevel.lib.util.AppBroadcasts;
import co.mellevel.lib.util.AppUtils;
import co.mellevel.lib.stat.AnalyticsManager;

import com.garsatia.turbovpn.free.ad.interstitial.AdManager;
import com.garsatia.turbovpn.free.env.AppEnvironment;
import com.garsatia.turbovpn.free.util.VersionUtils;
import com.garsatia.turbovpn.free.receiver.NotificationReceiver;
import com.applovin.adview.c;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.facebook.FacebookSdk;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;

import java.io.File;
import java.util.Map;

public class AppContext extends Application {
    /**
     * Assigned only in the main process; in other processes it stays null, so the static helpers
     * throw NullPointerException there.
     */
    private static AppContext instance;
    private c ad;
    /**
     * Wall-clock milliseconds of the last onPause of any BaseActivity; zero until the first pause.
     */
    private long backgroundTime = 0;

    /**
     * Starts at 0 and flips between 0 and 1 on each toggle call.
     */
    private int toggleFlag = 0;
    private boolean enabled = true;
    /**
     * Starts true. BaseActivity.onStart sets it false, and onAppResumed uses up that false once.
     */
    private boolean resumed = true;

    /**
     * 获取app首选项
     */
    public static SharedPreferences getAppPrefs() {
        // Each call fetches the same private preferences file, named app.prefs.
        return instance.getSharedPreferences("app.prefs", Context.MODE_PRIVATE);
    }

    /**
     * 获取内存绝对路径
     */
    public static String getFilePath(String name) {
        // Only builds the path string; the file is neither created nor checked.
        return instance.getFilesDir().getAbsolutePath() + File.separator + name;
    }

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Application.onCreate runs once in every process of the app, so this check skips all SDK
        // setup outside the process named after the package.
        String curProcessName = VersionUtils.getProcessName(this, android.os.Process.myPid());
        if (TextUtils.equals(curProcessName, getPackageName())) {
            instance = this;
        } else {
            return;
        }

        AnalyticsManager.init(this);

        b.a.a.a.c.a(this, new com.a.a.a_2());

        // init Flurry
        AnalyticsManager.startFlurry(VersionUtils.getMetaData(AppContext.this, "FLURRY_API_KEY"));

        AnalyticsManager.setConfigOverride(AppEnvironment.getConfig());

        FacebookSdk.sdkInitialize(getApplicationContext());

        com.duapps.ad.base.a_2.a(this, "{\"native\":[{\"pid\":\"YOUR_DU_PID\"}]}");

        // init Vpn SDK
        AppVpn.init(this);
        AppVpn.getInstance().configure(VersionUtils.getMetaData(AppContext.this, "vpn_sdk_api"), null);
        AppVpn.getInstance().start();

        // image loader setup
        DisplayImageOptions imageDisplayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(500))
                .build();
        ImageLoaderConfiguration loaderConfig = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(imageDisplayOptions)
                .threadPoolSize(3)
                .build();
        ImageLoader.getInstance().init(loaderConfig);

        // init mobvista sdk
        MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
        // The app id and the key both come from manifest meta-data, and the resulting map is
        // passed to init.
        Map<String, String> map = sdk.getMVConfigurationMap(VersionUtils.getMetaData(AppContext.this, "mob_vista_app_id"), VersionUtils.getMetaData(AppContext.this, "mob_vista_api_key"));
        sdk.init(map, AppContext.this);

        // the rewarded ad behind the main screen's boost card, and the interstitials it shows
        ad = new c(this);
        AdManager.loadMainAds(this);
        AdManager.preloadFirstMainAd();

        // The receiver is bound to the application for the whole process and reacts to the action
        // returned by AppBroadcasts.getNotificationAction.
        registerReceiver(new NotificationReceiver(), new IntentFilter(AppBroadcasts.getNotificationAction()));

        com.zendesk.a.a_2.a(true);

        PreChatForm preChatForm = new PreChatForm.Builder()
                .name(PreChatForm.Field.OPTIONAL)
                .email(PreChatForm.Field.OPTIONAL)
                .phoneNumber(PreChatForm.Field.OPTIONAL)
                .department(PreChatForm.Field.OPTIONAL)
                .message(PreChatForm.Field.OPTIONAL)
                .build();

        ZopimChat.init("YOUR_ZOPIM_ACCOUNT_KEY")
                .preChatForm(preChatForm)
                .department("A department")
                .tags("tag1", "tag2")
                .build();

        // When no account email is found, a fixed address is used, so the visitor info always
        // carries an email.
        String email = AppUtils.getAccountEmail(this);
        if (TextUtils.isEmpty(email)) {
            email = "visitor@example.com";
        }
        // The visitor name is the device model from Build.MODEL.
        ZopimChat.setVisitorInfo(new VisitorInfo.Builder()
                .name(Build.MODEL)
                .email(email)
                .phoneNumber("0123456789")
                .build());
    }

    /**
     * 设置进入后台的时间
     */
    public void setBackgroundTime(long time) {
        backgroundTime = time;
    }

    /**
     * 获取进入后台的时间
     */
    public long getBackgroundTime() {
        return backgroundTime;
    }


    public void toggle() {
        toggleFlag = toggleFlag == 0 ? 1 : 0;
    }

    public int getToggleFlag() {
        return toggleFlag;
    }

    public c getAd() {
        return ad;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    /**
     * When resumed is true, return ads are loaded and preloaded. When it is false, as set by
     * BaseActivity.onStart, the method only sets it back to true. So the first call after an
     * activity start skips ads, and later calls load them.
     */
    public void onAppResumed(Context context) {
        if (resumed) {
            AdManager.loadReturnAds(context);
            AdManager.preloadReturnAds();
        } else {
            resumed = true;
        }
    }
}
