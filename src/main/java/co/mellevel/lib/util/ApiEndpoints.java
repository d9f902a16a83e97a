package co.mellevel.lib.util;

import android.net.Uri;
import android.util.Log;

/**
 * URLs of the VPN API, relative to the base that AppVpn.configure sets. No backup domain is
 * configured, so the backup URLs are the main ones.
 */
public class ApiEndpoints {
    public enum Endpoint {
        ACTIVATE("activate"), REMAIN("remain"), SERVER_LIST("server_list"), SERVER_PING("ping_result"), CONN_RECORD("conn_record");

        final String path;

        Endpoint(String path) {
            this.path = path;
        }
    }

    private static String baseUrl = "";

    public static void setBaseUrl(String url) {
        baseUrl = url == null ? "" : (url.endsWith("/") ? url : url + "/");
    }

    public static String getUrl(Endpoint endpoint) {
        return baseUrl + endpoint.path;
    }

    public static String getBackupUrl(Endpoint endpoint) {
        return getUrl(endpoint);
    }

    /**
     * The host the API is reached at, for error reports.
     */
    public static String getGateway() {
        return String.valueOf(Uri.parse(baseUrl).getHost());
    }

    public static void onGatewayError() {
        Log.w("VPN", "Gateway error: " + baseUrl);
    }

    public static void onBackupGatewayError() {
        Log.w("VPN", "Backup gateway error: " + getBackupUrl(Endpoint.ACTIVATE));
    }
}
