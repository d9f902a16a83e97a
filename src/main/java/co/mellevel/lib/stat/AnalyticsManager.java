/*
 * Puts analytics and remote configuration behind static methods that share the context, tracker ID
 * and category set by init, which must run first. Config lookups prefer a JSON override set
 * through setConfigOverride, then Umeng online config. JSON lookups can also fall back to a second
 * source, but only after the task started in fetchRemoteConfig has completed successfully. Each
 * event is sent to a lazily created Google Analytics tracker and to Flurry. A sink whose key is
 * empty is skipped, so events are silently dropped until init finds a tracker ID or startFlurry
 * supplies a key.
 */
package co.mellevel.lib.stat;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import co.mellevel.lib.util.AppUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.b.f;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;


public class AnalyticsManager {

    /**
     * Package name, used as the category of every tracker hit.
     */
    private static String category;
    private static String trackerId;
    private static String flurryKey;
    private static Context appContext;
    /**
     * Written by the completion callback: it stays false until a task succeeds and returns to
     * false after a later failure.
     */
    private static boolean fetchSucceeded = false;
    /**
     * One tracker per TrackerType, created on first use in getTracker.
     */
    private static HashMap<TrackerType, Tracker> trackers = new HashMap();
    /**
     * When set, its keys take precedence over online config in getConfigString and getJsonConfig.
     */
    private static JSONObject configOverride;

    public static void init(Context context) {
        appContext = context;
        // Missing GA_TRACKER_ID meta-data gives null, which makes getTracker return null and
        // disables tracker events.
        trackerId = AppUtils.getMetaData(context, "GA_TRACKER_ID", null);
        category = context.getPackageName();
    }

    public static String getConfigString(String key) {
        String value;
        // An override key wins even when its value is not a string, because optString converts it
        // to text.
        if (configOverride != null && configOverride.has(key)) {
            value = configOverride.optString(key, "");
        } else {
            try {
                value =  OnlineConfigAgent.getInstance().getConfigParams(appContext, key) ;
            } catch (Throwable e) {
                e.printStackTrace();
                // Any exception from Umeng yields an empty string instead of propagating.
                value = "";
            }
        }
        return value;
    }

    public static void fetchRemoteConfig() {
        // The Umeng update runs only once init has set appContext; the remaining steps run
        // regardless.
        if (appContext != null) {
            OnlineConfigAgent.getInstance().updateOnlineConfig(appContext);
        }
        final com.google.firebase.b.a_2 firebaseConfig = com.google.firebase.b.a_2.a();
        f configSettings = new f.a_2().a(false).a();
        firebaseConfig.a(configSettings);

        long cacheExpiration;
        // The cache expiration is 0 when the flag read from the current settings is set, and 3600
        // seconds otherwise.
        if (firebaseConfig.c().getConfigSettings().a()) {
            cacheExpiration = 0L;
        } else {
            cacheExpiration = 3600L; // 1 hour in seconds.
        }
        firebaseConfig.a(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Only a successful task calls b() and sets fetchSucceeded, which
                        // getJsonConfig checks before using fetchJsonFromRemote.
                        if (task.isSuccessful()) {
                            firebaseConfig.b();
                            fetchSucceeded = true;
                        } else {
                            fetchSucceeded = false;
                        }
                    }
                });
    }

    public static void setConfigOverride(JSONObject json) {
        configOverride = json;
    }

    public static JSONObject getConfigOverride() {
        return configOverride;
    }

    /**
     * Without an override, tries online config, then the remote source if that gave null and
     * fetchSucceeded is true. With an override, tries the exact key, then the text before the
     * first dot, then online config, and never the remote source. Example: key ads.json with only
     * an ads entry returns the ads object. A non-object value at either override key yields null.
     */
    public static JSONObject getJsonConfig(@NonNull String key) {
        JSONObject json;
        if (configOverride == null) {
            json = fetchJsonFromOnlineConfig(key);
            if (json == null && fetchSucceeded) {
                json = fetchJsonFromRemote(key);
            }
        } else {
            if (configOverride.has(key)) {
                json = configOverride.optJSONObject(key);
            } else {
                String parentKey = key.split("\\.")[0];
                if (configOverride.has(parentKey)) {
                    json = configOverride.optJSONObject(parentKey);
                } else {
                    json = fetchJsonFromOnlineConfig(key);
                }
            }
        }
        return json;
    }

    private static JSONObject fetchJsonFromRemote(String key) {
        try {
            String configParams;
            // Cuts from the first .json onward: ads.json and ads.json.v2 both become ads, and a
            // key without .json is used unchanged.
            int index = key.indexOf(".json");
            String remoteKey = index != -1 ? key.substring(0, index) : key;
            configParams = com.google.firebase.b.a_2.a().a(remoteKey);
            // An empty value or a parse failure makes the method return null.
            if(!TextUtils.isEmpty(configParams))
                return new JSONObject(configParams);
        } catch (Exception ignored) {
        }
        return null;
    }

    private static JSONObject fetchJsonFromOnlineConfig(String key) {
        JSONObject json = null;
        try {
            String configParams = OnlineConfigAgent.getInstance().getConfigParams(appContext, key);
            // Empty values and parse failures both leave json null.
            if(!TextUtils.isEmpty(configParams))
                json = new JSONObject(configParams);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Setting flurryKey turns on the Flurry calls below, which return early while it is empty.
     */
    public static void startFlurry(String apiKey) {
        flurryKey = apiKey;
        com.flurry.android.FlurryAgent.setLogEnabled(false);
        com.flurry.android.FlurryAgent.init(appContext, apiKey);
    }

    public static void logEvent(Context context, String event) {
        sendTrackerEvent(event, null);
        logFlurryEvent(event, "");
    }

    public static void logEventWithLabel(Context context, String event, String label) {
        sendTrackerEvent(event, label);
        logFlurryEvent(event, label);
    }

    public static void logEventWithParam(Context context, String event, String key, String value) {
        Map<String, String> params = new HashMap();
        params.put(key, value);
        logEventWithParams(context, event, params);
    }

    public static void logEventWithParams(Context context, String event, Map<String, String> params) {
        sendTrackerEventWithParams(event, null, params);
        logFlurryEventWithParams(event, params);
        logValueEvent(event, 0, params);
    }

    public static void logEventWithValue(Context context, String event, Map<String, String> params, int value) {
        // Adds _value to the caller's map before sending, so the tracker and Flurry both receive
        // it; a value of 3 becomes the string 3.
        params.put("_value", String.valueOf(value));
        sendTrackerEventWithParams(event, null, params);
        logFlurryEventWithParams(event, params);
        logValueEvent(event, value, params);
    }

    public static void logFlurryEvent(String event, String label) {
        if (TextUtils.isEmpty(flurryKey)) return;
        if (TextUtils.isEmpty(label)) {
            com.flurry.android.FlurryAgent.logEvent(event);
        } else {
            Map<String, String> params = new HashMap();
            // A non-empty label goes to Flurry as the single parameter named param.
            params.put("param", label);
            com.flurry.android.FlurryAgent.logEvent(event, params);
        }
    }

    public static void logFlurryEventWithParams(String event, Map<String, String> params) {
        if (TextUtils.isEmpty(flurryKey)) return;

        com.flurry.android.FlurryAgent.logEvent(event, params);
    }

    private static void sendTrackerEvent(String event, String label) {
        Tracker tracker = getTracker(TrackerType.APP_TRACKER);
        if (tracker != null) {
            tracker.send(buildEventHit(event, label));
        }
    }

    private static void sendTrackerEventWithParams(String event, String label, Map<String, String> params) {
        Tracker tracker = getTracker(TrackerType.APP_TRACKER);
        if (tracker != null) {
            // The hit is built first, so a param with the same key as a built field overwrites
            // that field.
            Map hit = buildEventHit(event, label);
            hit.putAll(params);
            tracker.send(hit);
        }
    }

    private static void logValueEvent(String event, int value, Map<String, String> params) {
    }

    private static Map<String, String> buildEventHit(String event, String label) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(category);
        builder.setAction(event);
        if (!TextUtils.isEmpty(label)) builder.setLabel(label);
        return builder.build();
    }

    private synchronized static Tracker getTracker(TrackerType trackerType) {
        // With no tracker ID, nothing is created or cached, so every call repeats this check and
        // returns null.
        if (TextUtils.isEmpty(trackerId)) return null;

        // Synchronized so that concurrent first calls create only one tracker per type; dry run is
        // switched off before the tracker is made.
        if (!trackers.containsKey(trackerType)) {
            GoogleAnalytics analytics = getGoogleAnalytics();
            analytics.setDryRun(false);
            Tracker t = analytics.newTracker(trackerId);
            trackers.put(trackerType, t);
        }
        return trackers.get(trackerType);
    }

    private static GoogleAnalytics getGoogleAnalytics() {
        return GoogleAnalytics.getInstance(appContext);
    }

    public enum TrackerType {
        APP_TRACKER
    }

}
