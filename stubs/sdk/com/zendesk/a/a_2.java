// Stand-in for the chat SDK's logger: a(enabled) turns logging on or off, c(tag, message) logs
// an info line.
package com.zendesk.a;

import android.util.Log;

public class a_2 {
    private static boolean enabled;

    public static void a(boolean loggable) {
        enabled = loggable;
    }

    public static void c(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }
}
