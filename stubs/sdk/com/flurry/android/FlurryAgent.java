// Stand-in for the Flurry analytics agent: no analytics server; with logging on, sessions and
// events go to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static boolean logEnabled = true;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        log("init");
    }

    public static void onStartSession(Context context) {
        log("session start");
    }

    public static void onEndSession(Context context) {
        log("session end");
    }

    public static void logEvent(String event) {
        log(event);
    }

    public static void logEvent(String event, Map<String, String> params) {
        log(event + " " + params);
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.d("FlurryAgent", message);
        }
    }
}
