package com.garsatia.turbovpn.free.env;

import com.garsatia.turbovpn.free.application.AppContext;
import com.garsatia.turbovpn.free.util.VersionUtils;

import org.json.JSONObject;

/**
 * Settings shipped with the app that take the place of the online and remote config.
 */
public class AppEnvironment {
    /**
     * The bundled asset config.json, a JSON object of config keys; null when the app ships none.
     */
    public static JSONObject getConfig() {
        try {
            return new JSONObject(VersionUtils.readAssetFile(AppContext.getInstance(), "config.json"));
        } catch (Exception e) {
            return null;
        }
    }
}
