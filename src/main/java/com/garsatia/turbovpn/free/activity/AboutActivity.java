/*
 * Shows the app version and two tappable rows. Tapping the version row shows a checking message
 * and then, 4000 ms later, always a no-update follow-up. Tapping the privacy row opens
 * PrivacyPolicyActivity. One click listener serves both rows and branches on the view id.
 */
package com.garsatia.turbovpn.free.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.garsatia.turbovpn.free.R;
import com.garsatia.turbovpn.free.util.MessageUtils;
import com.garsatia.turbovpn.free.util.VersionUtils;

public class AboutActivity extends BaseActivity {

    /**
     * Shared by the two rows wired in setupViews; a click from any other id does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.textViewVersion) {
                MessageUtils.showMessage(AboutActivity.this, R.string.settings_version_checking);
                // A Handler built without a Looper posts to the thread that creates it, here the
                // UI thread, so the follow-up message can safely show UI.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MessageUtils.showFollowUpMessage(AboutActivity.this, R.string.settings_version_no_update);
                    }
                }, 4000);
            } else if (id == R.id.textViewPrivacyPolicy) {
                openPrivacyPolicy();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupViews();
    }

    private void setupViews() {
        // Prefixed with "V ", so a version name of 2.1 is shown as "V 2.1".
        String currentVersion = "V " + VersionUtils.getVersionName(this);
        TextView textView = findViewById(R.id.textViewCurrentVersion);
        textView.setText(currentVersion);


        findViewById(R.id.textViewVersion).setOnClickListener(clickListener);
        findViewById(R.id.textViewPrivacyPolicy).setOnClickListener(clickListener);
    }

    private void openPrivacyPolicy() {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(intent);
    }


}
