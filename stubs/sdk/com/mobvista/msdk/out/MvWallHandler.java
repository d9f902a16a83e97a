// Stand-in for the Mobvista app wall: no ad server, so the wall has no offers to fetch. load makes
// the entrance open a plain wall, titled in the colour given as wall_title_background_color.
package com.mobvista.msdk.out;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class MvWallHandler {

    private final Map<String, Object> properties;
    private final Context context;
    private final ViewGroup entrance;

    public MvWallHandler(Map<String, Object> properties, Context context, ViewGroup entrance) {
        this.properties = properties;
        this.context = context;
        this.entrance = entrance;
    }

    public static Map<String, Object> getWallProperties(String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("unit_id", unitId);
        return properties;
    }

    public void load() {
        entrance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView title = new TextView(context);
                title.setText("App wall");
                title.setTextColor(Color.WHITE);
                title.setTextSize(20);
                int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
                title.setPadding(padding, padding, padding, padding);
                Object color = properties.get("wall_title_background_color");
                if (color instanceof Integer) {
                    title.setBackgroundColor(context.getResources().getColor((Integer) color));
                }
                new AlertDialog.Builder(context)
                        .setCustomTitle(title)
                        .setMessage("No offers right now.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
