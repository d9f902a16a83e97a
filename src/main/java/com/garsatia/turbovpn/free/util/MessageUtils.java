package com.garsatia.turbovpn.free.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short messages to the user. Every call may come from any thread: the toast is shown on the main
 * thread. A follow-up message replaces the message still showing.
 */
public class MessageUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Toast message;

    public static void showToast(Context context, String text) {
        show(context.getApplicationContext(), text, Toast.LENGTH_SHORT, false);
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showMessage(Context context, int resId) {
        show(context, context.getString(resId), Toast.LENGTH_LONG, false);
    }

    public static void showFollowUpMessage(Context context, int resId) {
        show(context, context.getString(resId), Toast.LENGTH_LONG, true);
    }

    private static void show(final Context context, final String text, final int duration, final boolean replace) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (replace && message != null) {
                    message.cancel();
                }
                message = Toast.makeText(context, text, duration);
                message.show();
            }
        });
    }
}
