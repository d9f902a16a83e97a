/*
 * Device and app facts (network, country, language, version, meta-data) feed the activation
 * request, whose answer is parsed, kept in GlobalConfig.activation and written to activation.json.
 * Server lists go as JSON arrays to two files in the app's files directory: the whole list and the
 * reachable servers of a ping. At start, loadState reads both back into GlobalConfig and lets the
 * whole list share Server objects with the selection. Pipeline timestamps sit in the "vpn_sdk"
 * preferences, and isFresh measures them against a one-hour window. Most helpers catch their
 * failures and give null, false, empty or default values; generateAuthToken and endpointJson throw
 * instead.
 */
package co.mellevel.lib.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.model.ActivationInfo;
import co.mellevel.lib.model.PriorPort;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.model.ServerEndpoint;
import co.mellevel.lib.model.TcpUdpPort;
import co.mellevel.lib.net.HttpClient;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the VPN library: device and app facts, the API calls of activation, the pipeline's
 * timestamps and the files that keep its results between runs.
 */
public class AppUtils {
    /** A pipeline result younger than this counts as fresh. */
    private static final long FRESH_TIME = 60 * 60 * 1000L;
    /**
     * Name of the shared preferences file that holds the pipeline timestamps read by getTimestamp
     * and written by putTimestamp.
     */
    private static final String PREFS = "vpn_sdk";
    /**
     * Files kept under getFilesDir through resolvePath: the last activation, the last whole server
     * list, and the last ping's reachable servers.
     */
    private static final String ACTIVATION_FILE = "activation.json";
    private static final String CACHE_FILE = "server_cache.json";
    private static final String SAVED_FILE = "server_saved.json";

    /**
     * A timestamp saved 30 minutes ago has age 1,800,000, below 3,600,000, so it is fresh. A
     * missing key gives 0 and fails time > 0. A time ahead of the clock gives a negative age and
     * is not fresh either.
     */
    public static boolean isFresh(long time) {
        long age = System.currentTimeMillis() - time;
        return time > 0 && age >= 0 && age < FRESH_TIME;
    }

    /**
     * Returns 0 when the key was never stored, which isFresh treats as stale.
     */
    public static long getTimestamp(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(key, 0);
    }

    public static void putTimestamp(Context context, String key, long time) {
        // apply writes to disk in the background, so a read right after this call already sees the
        // new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(key, time).apply();
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the system has no connectivity service or no active network; the callers below
        // treat null as no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean hasNetwork(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // Looks only at the type, not at isConnected, so a Wi-Fi network that is still connecting
        // also counts.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getNetworkType(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null) {
            return "none";
        }
        // Any type other than Wi-Fi, not only cellular, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    /** The SIM's country, else the locale's, upper case. */
    public static String getCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getSimCountryIso();
        // A missing or empty SIM country falls back to the locale; either way Locale.US
        // upper-cases it, so "us" becomes "US".
        return (TextUtils.isEmpty(country) ? getUserCountry(context) : country).toUpperCase(Locale.US);
    }

    /** The country of the user's locale. */
    public static String getUserCountry(Context context) {
        return Locale.getDefault().getCountry();
    }

    public static String getLanguage(Context context) {
        return Locale.getDefault().getLanguage();
    }

    public static int getVersionCode(Context context) {
        try {
            // Falls back to 0 when the package manager cannot find the app's own package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getMetaData(Context context, String key, String defaultValue) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle or a missing key gives defaultValue, and so does any
            // exception while reading.
            String value = info.metaData == null ? null : info.metaData.getString(key);
            return value == null ? defaultValue : value;
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    public static String getAccountEmail(Context context) {
        try {
            // Returns the first Google account whose name holds an "@", null when there is none or
            // the lookup throws.
            for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
                if (account.name.contains("@")) {
                    return account.name;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String readAsset(Context context, String name) {
        try {
            InputStream in = context.getAssets().open(name);
            try {
                // Reads the whole asset as UTF-8. Any failure, such as a missing asset, gives
                // null.
                return new String(HttpClient.readAll(in), "UTF-8");
            } finally {
                in.close();
            }
        } catch (Throwable e) {
            return null;
        }
    }

    public static String resolvePath(Context context, String name) {
        return new File(context.getFilesDir(), name).getPath();
    }

    /**
     * The countries of the bundled server list, so the picker has a row for each of them.
     */
    public static List<String> getCountryCodes(Context context) {
        // A LinkedHashSet drops repeated countries but keeps the order of first appearance,
        // servers before vip_servers.
        Set<String> codes = new LinkedHashSet<>();
        try {
            JSONObject json = new JSONObject(readAsset(context, "server.json"));
            for (String key : new String[]{"servers", "vip_servers"}) {
                JSONArray array = json.optJSONArray(key);
                // An absent array gives null and skips the loop. A failure in the middle of the
                // loop still returns the codes found before it.
                for (int i = 0; array != null && i < array.length(); i++) {
                    codes.add(array.getJSONObject(i).getString("country"));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return new ArrayList<>(codes);
    }

    public static VpnNode serialize(Server server) {
        return new VpnNode(server);
    }

    /**
     * The X-Auth-Token for a nonce: hex SHA-256 of "package:nonce".
     */
    public static String generateAuthToken(Context context, String nonce) {
        try {
            // SHA-256 gives 32 bytes. Masking with 0xff makes a negative byte such as -1 print as
            // "ff", so the token is always 64 lowercase hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((context.getPackageName() + ":" + nonce).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // The failure is rethrown unchecked instead of returning a token that no one can
            // check.
            throw new IllegalStateException(e);
        }
    }

    public static void resetState() {
        // Clears only the in-memory activation; the server lists and activation.json are left
        // alone.
        GlobalConfig.activation = null;
    }

    /**
     * Asks the API at url for an activation; null when it fails or the answer lacks uid or token.
     */
    public static ActivationInfo fetchActivation(Context context, String url) {
        try {
            JSONObject data = new JSONObject();
            // The request carries the device's ANDROID_ID together with the app and locale facts
            // gathered above.
            data.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            data.put("app_package_name", context.getPackageName());
            data.put("app_ver_code", getVersionCode(context));
            data.put("app_ver_name", getVersionName(context));
            data.put("country", getCountry(context));
            data.put("language", getLanguage(context));
            // A network error, a body that is not JSON, or a missing uid or token all end in null.
            return parseActivation(new JSONObject(HttpClient.getInstance().postJson(url, data)));
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    private static ActivationInfo parseActivation(JSONObject json) {
        // optString turns an absent key into "", so an answer without uid or token is rejected.
        // The other fields are optional: user_id defaults to 0, and vip and expired default to
        // false.
        if (TextUtils.isEmpty(json.optString("uid")) || TextUtils.isEmpty(json.optString("token"))) {
            return null;
        }
        ActivationInfo info = new ActivationInfo();
        info.uid = json.optString("uid");
        info.token = json.optString("token");
        info.userId = json.optLong("user_id");
        info.vip = json.optBoolean("vip");
        info.expired = json.optBoolean("expired");
        return info;
    }

    /**
     * Asks the API how much VIP time the activation has left; marks it expired when none.
     */
    public static boolean checkRemain(ActivationInfo activation, String url) {
        try {
            JSONObject data = new JSONObject();
            data.put("uid", activation.uid);
            data.put("token", activation.token);
            // A missing "remain" reads as 0, so both an absent key and a value of 0 or less mark
            // the activation expired. For example, remain 3600 leaves it unexpired and returns
            // true.
            activation.expired = new JSONObject(HttpClient.getInstance().postJson(url, data)).optLong("remain") <= 0;
            return !activation.expired;
        } catch (Throwable e) {
            e.printStackTrace();
            // On failure the call returns false but leaves activation.expired as it was.
            return false;
        }
    }

    public static void saveActivation(Context context, ActivationInfo activation) {
        // The in-memory activation is set before the write, so it is in place even when writing
        // the file fails.
        GlobalConfig.activation = activation;
        try {
            JSONObject json = new JSONObject();
            json.put("uid", activation.uid);
            json.put("token", activation.token);
            json.put("user_id", activation.userId);
            json.put("vip", activation.vip);
            json.put("expired", activation.expired);
            // Writes the same keys that parseActivation reads back in loadState. The uid and token
            // checks apply again on load.
            FileUtils.write(resolvePath(context, ACTIVATION_FILE), json.toString(), "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Keeps the whole server list for the next start. */
    public static void cacheServers(Context context, List<Server> servers) {
        // Replaces the whole-list file and leaves GlobalConfig.servers untouched.
        writeServers(context, CACHE_FILE, servers);
    }

    /** Keeps the reachable servers of a ping, which become the selection. */
    public static void saveServers(Context context, List<Server> servers) {
        // Sets both the selection and its VIP subset before writing, so they match the saved file.
        GlobalConfig.selected = servers;
        GlobalConfig.vipServers = filterVip(servers);
        writeServers(context, SAVED_FILE, servers);
    }

    /**
     * Puts back the activation and the server lists that the last run kept, or empty ones.
     */
    public static void loadState(Context context) {
        try {
            File file = new File(resolvePath(context, ACTIVATION_FILE));
            // When there is no file, or parsing throws, or the saved data lacks a uid or token,
            // the activation is null.
            GlobalConfig.activation = file.exists() ? parseActivation(new JSONObject(FileUtils.read(file.getPath(), "UTF-8"))) : null;
        } catch (Throwable e) {
            GlobalConfig.activation = null;
        }
        GlobalConfig.servers = readServers(context, CACHE_FILE);
        GlobalConfig.selected = readServers(context, SAVED_FILE);
        // The list shares the reachable servers with the selection, as after a run.
        for (Server saved : GlobalConfig.selected) {
            // Every cached server with the same host, duplicates included, is replaced by the
            // saved object. For example, with cache A, B, C and saved B, servers.get(1) becomes
            // the saved B, with its ping delays.
            for (int i = 0; i < GlobalConfig.servers.size(); i++) {
                if (GlobalConfig.servers.get(i).host.equals(saved.host)) {
                    GlobalConfig.servers.set(i, saved);
                }
            }
        }
        // Built from the selection, as saveServers does, so VIP servers are always a subset of the
        // reachable ones.
        GlobalConfig.vipServers = filterVip(GlobalConfig.selected);
    }

    private static List<Server> filterVip(List<Server> servers) {
        // Returns a new list in the input's order; the input list is left unchanged.
        List<Server> vip = new ArrayList<>();
        for (Server server : servers) {
            if (server.vip) {
                vip.add(server);
            }
        }
        return vip;
    }

    /** An endpoint's protocol and port, with a prior port's key and MTU. */
    public static JSONObject endpointJson(ServerEndpoint endpoint) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("protocol", endpoint.protocol);
        json.put("port", endpoint.port);
        // The obscure_key key is what readServers uses to rebuild a PriorPort instead of a
        // TcpUdpPort, so it must only be written for prior ports.
        if (endpoint instanceof PriorPort) {
            json.put("obscure_key", ((PriorPort) endpoint).obscureKey);
            json.put("mtu", ((PriorPort) endpoint).mtu);
        }
        return json;
    }

    private static void writeServers(Context context, String name, List<Server> servers) {
        try {
            JSONArray array = new JSONArray();
            for (Server server : servers) {
                JSONObject json = new JSONObject();
                json.put("country", server.country);
                json.put("host", server.host);
                json.put("load", server.load);
                json.put("vip", server.vip);
                json.put("delay", server.delay);
                JSONArray endpoints = new JSONArray();
                for (ServerEndpoint endpoint : server.getEndpoints()) {
                    // Adds the endpoint's delay on top of endpointJson's fields, so delays survive
                    // a restart.
                    endpoints.put(endpointJson(endpoint).put("delay", endpoint.delay));
                }
                json.put("endpoints", endpoints);
                array.put(json);
            }
            // Rewrites the whole file each time. Any failure is logged and leaves the file as the
            // write left it.
            FileUtils.write(resolvePath(context, name), array.toString(), "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static List<Server> readServers(Context context, String name) {
        List<Server> servers = new ArrayList<>();
        try {
            String path = resolvePath(context, name);
            if (!new File(path).exists()) {
                // A missing file gives an empty list, which loadState relies on for a first run.
                return servers;
            }
            JSONArray array = new JSONArray(FileUtils.read(path, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // country, host, endpoints, protocol and port are required: getString,
                // getJSONArray and getInt throw when they are absent. load defaults to 0, and both
                // delays default to -1.
                Server server = new Server(json.getString("country"));
                server.host = json.getString("host");
                server.load = json.optInt("load");
                server.vip = json.optBoolean("vip");
                server.delay = json.optInt("delay", -1);
                JSONArray endpoints = json.getJSONArray("endpoints");
                for (int j = 0; j < endpoints.length(); j++) {
                    JSONObject e = endpoints.getJSONObject(j);
                    ServerEndpoint endpoint = e.has("obscure_key")
                            ? new PriorPort(e.getString("obscure_key"), e.optInt("mtu"), server.host, e.getString("protocol"), e.getInt("port"))
                            : new TcpUdpPort(server.host, e.getString("protocol"), e.getInt("port"));
                    endpoint.delay = e.optInt("delay", -1);
                    server.getEndpoints().add(endpoint);
                }
                servers.add(server);
            }
        } catch (Throwable e) {
            // A bad entry stops the read; the servers parsed before it are still returned.
            e.printStackTrace();
        }
        return servers;
    }
}
