/*
 * Settings screen with two switches backed by the app preferences and a link to AboutActivity. The
 * switches are loaded from "connect_when_vpn_starts" (default off) and "notification_status"
 * (default on). After loading, every change is written back through one shared listener.
 */
package com.garsatia.turbovpn.free.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.garsatia.turbovpn.free.R;
import com.garsatia.turbovpn.free.application.AppContext;
import com.garsatia.turbovpn.free.util.NotificationHelper;
import co.mellevel.lib.stat.AnalyticsManager;

public class SettingsActivity extends BaseActivity {

    private Context context;

    /**
     * Serves both switches and tells them apart by view id; writes use apply, so they are saved
     * asynchronously.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.connect_vpn_starts_btn) {
                AppContext.getAppPrefs().edit().putBoolean("connect_when_vpn_starts", isChecked).apply();
                // The label is "on" or "off" to match the new switch state.
                AnalyticsManager.logEventWithLabel(context, "stat_2_8_0_auto_connect_vpn_start", isChecked ? "on" : "off");
            } else if (buttonView.getId() == R.id.switchNotification) {
                AppContext.getAppPrefs().edit().putBoolean("notification_status", isChecked).apply();
                if (!isChecked) {
                    // Turning notifications off also calls NotificationHelper's cancel; turning
                    // them on only saves the flag.
                    NotificationHelper.getInstance(getApplicationContext()).cancel();
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        context = this;
        setupViews();
    }

    private void setupViews() {
        findViewById(R.id.textview_about_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.this.startActivity(new Intent(context, AboutActivity.class));

            }
        });

        SwitchCompat connectSwitch = findViewById(R.id.connect_vpn_starts_btn);
        SwitchCompat notificationSwitch = findViewById(R.id.switchNotification);

        boolean autoConnect = AppContext.getAppPrefs().getBoolean("connect_when_vpn_starts", false);
        boolean shouldNotify = AppContext.getAppPrefs().getBoolean("notification_status", true);
        // The listeners are attached only after these setChecked calls, so loading the saved
        // values neither rewrites them nor logs an analytics event.
        connectSwitch.setChecked(autoConnect);
        notificationSwitch.setChecked(shouldNotify);

        connectSwitch.setOnCheckedChangeListener(checkedChangeListener);
        notificationSwitch.setOnCheckedChangeListener(checkedChangeListener);
    }
}
