// Stand-in for the Mobvista SDK: no ad server, so init and preload have nothing to set up or fetch.
package com.mobvista.msdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MobVistaSDK {
    public Map<String, String> getMVConfigurationMap(String appId, String apiKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", apiKey);
        return map;
    }

    public void init(Map<String, String> configuration, Context context) {
    }

    public void preload(Map<String, Object> properties) {
    }
}
