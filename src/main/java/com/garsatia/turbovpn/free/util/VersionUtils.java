package com.garsatia.turbovpn.free.util;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.text.TextUtils;

import com.garsatia.turbovpn.free.R;
import com.garsatia.turbovpn.free.application.AppContext;

import co.mellevel.lib.net.HttpClient;
import co.mellevel.lib.util.AppUtils;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * App-wide helpers: package and manifest information, installed apps, network state, the market,
 * share and Facebook intents, flags, traffic counters and bundled assets.
 */
public class VersionUtils {
    /**
     * Peer-to-peer (torrent) clients whose presence makes the P2P check stop the VPN.
     */
    private static final String[] P2P_APPS = {
            "com.utorrent.client", "com.utorrent.client.pro", "com.bittorrent.client",
            "com.bittorrent.client.pro", "com.frostwire.android", "com.vuze.torrent.downloader",
            "hu.tagsoft.ttorrent.lite", "com.delphicoder.flud", "org.proninyaroslav.libretorrent"
    };

    /**
     * A manifest meta-data value as text, or null when the key is absent.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(key) != null) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The ad unit ids and other configured keys, read from the manifest meta-data.
     */
    public static String getConfigValue(Context context, String key) {
        return getMetaData(context, key);
    }

    public static boolean isFacebookAdEnabled(Context context) {
        return !TextUtils.isEmpty(getConfigValue(context, "AD_FACEBOOK_AD_PLACEMENT_ID"));
    }

    public static String getProcessName(Context context, int pid) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return null;
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getVersionName(Context context) {
        return AppUtils.getVersionName(context);
    }

    public static String getCountry(Context context) {
        return AppUtils.getUserCountry(context);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isP2pAppInstalled(Context context) {
        for (String packageName : P2P_APPS) {
            if (isAppInstalled(context, packageName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        return AppUtils.hasNetwork(context);
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = AppUtils.getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Opens the app's market page, or its web page when no market app is there.
     */
    public static void openMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    public static String getShareUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public static Intent getShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getAppName(context));
        intent.putExtra(Intent.EXTRA_TEXT, getAppName(context) + " " + getShareUrl(context));
        return intent;
    }

    /**
     * The Facebook app's page view when that app is installed, else the page on the web.
     */
    public static Intent getFacebookIntent(Context context, String pageId) {
        if (isAppInstalled(context, "com.facebook.katana")) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + pageId));
    }

    /**
     * The drawable flag_xx for a flag or country code, or the default flag when there is none.
     */
    public static int getFlagIcon(Context context, String flag) {
        int id = 0;
        if (!TextUtils.isEmpty(flag)) {
            id = context.getResources().getIdentifier("flag_" + flag.toLowerCase(Locale.US), "drawable", context.getPackageName());
        }
        return id != 0 ? id : R.drawable.ic_default_flag;
    }

    /**
     * The flag as an image-loader URI of the drawable that getFlagIcon picks.
     */
    public static String getFlagUrl(String country) {
        return "drawable://" + getFlagIcon(AppContext.getInstance(), country);
    }

    /**
     * Bytes received and sent by the device since boot: {rx, tx}.
     */
    public static long[] getTrafficStats(Context context) {
        return new long[]{TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes()};
    }

    public static String readAssetFile(Context context, String name) throws java.io.IOException {
        InputStream in = context.getAssets().open(name);
        try {
            return new String(HttpClient.readAll(in), "UTF-8");
        } finally {
            in.close();
        }
    }
}
