// Stand-in for the Mobvista app wall: no ad server, so the wall has no offers to fetch; load
// leaves the entrance view as the app drew it.
package com.mobvista.msdk.out;

import android.content.Context;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class MvWallHandler {

    public MvWallHandler(Map<String, Object> properties, Context context, ViewGroup entrance) {
    }

    public static Map<String, Object> getWallProperties(String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("unit_id", unitId);
        return properties;
    }

    public void load() {
    }
}
