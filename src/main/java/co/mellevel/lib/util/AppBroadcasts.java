package co.mellevel.lib.util;

import android.content.Context;

/**
 * Broadcast actions of the VPN library, named after the app's package. The VPN status goes out on
 * the status action, which is also the notification action, so the notification receiver gets
 * every status change; ServerManager's pipeline steps go out on the step action.
 */
public class AppBroadcasts {
    private static String statusAction;
    private static String stepAction;
    private static String serviceAction;

    public static void init(Context context) {
        String prefix = context.getPackageName() + ".vpn.";
        statusAction = prefix + "STATUS";
        stepAction = prefix + "STEP";
        serviceAction = prefix + "SERVICE";
    }

    public static String getStatusAction() {
        return statusAction;
    }

    public static String getStepAction() {
        return stepAction;
    }

    public static String getServiceAction() {
        return serviceAction;
    }

    public static String getNotificationAction() {
        return statusAction;
    }
}
