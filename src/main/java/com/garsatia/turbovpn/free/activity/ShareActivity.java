/*
 * Shows share targets and starts the matching share flow for each one, logging a
 * "stat_4_2_0_share" analytics event per action. The Facebook and com.whatsapp buttons are hidden
 * unless those packages are installed. The Bluetooth and anyshare targets send the installed APK
 * file, while the other targets send the intent from VersionUtils.getShareIntent. Two flags carry
 * a bonus request across the lifecycle: a click sets shareClicked, the next onStop turns it into
 * bonusPending, and the next onStart logs "request_bonus" once and clears it.
 */
package com.garsatia.turbovpn.free.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.garsatia.turbovpn.free.R;
import com.garsatia.turbovpn.free.util.VersionUtils;
import co.mellevel.lib.stat.AnalyticsManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;

public class ShareActivity extends BaseActivity {
    /**
     * Set on every share click before the target method runs, so it is true even when that target
     * returns without launching anything; onStop clears it.
     */
    private boolean shareClicked;
    /**
     * True from the onStop that follows a share click until the next onStart, which logs the bonus
     * request and clears it.
     */
    private boolean bonusPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // Checked only once here, so installing the app while this screen exists shows no button
        // until the activity is recreated.
        if (!VersionUtils.isAppInstalled(this, "com.facebook.katana")) {
            findViewById(R.id.tv_facebook_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_facebook_share).setOnClickListener(shareClickListener);
        }

        if (!VersionUtils.isAppInstalled(this, "com.whatsapp")) {
            findViewById(R.id.tv_whatsapp_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_whatsapp_share).setOnClickListener(shareClickListener);
        }
        // These three buttons are shown whatever apps are installed; the anyshare path opens the
        // market when its app is missing.
        findViewById(R.id.tv_bluetooth_share).setOnClickListener(shareClickListener);
        findViewById(R.id.tv_anyshare_share).setOnClickListener(shareClickListener);
        findViewById(R.id.tv_more_share).setOnClickListener(shareClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // returning after a share left this screen counts as a bonus request
        if (bonusPending) {
            bonusPending = false;
            AnalyticsManager.logEventWithParam(ShareActivity.this, "stat_4_2_0_share", "action", "request_bonus");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (shareClicked) {
            shareClicked = false;
            bonusPending = true;
        }
    }

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Set before the switch, so a click on an unmatched id still marks a share.
            shareClicked = true;
            switch (v.getId()) {
                case R.id.tv_facebook_share:
                    shareToFacebook();
                    break;

                case R.id.tv_whatsapp_share:
                    shareToWhatsapp();
                    break;

                case R.id.tv_bluetooth_share:
                    shareToBluetooth();
                    break;

                case R.id.tv_anyshare_share:
                    shareToShareit();
                    break;

                case R.id.tv_more_share:
                    shareToMore();
                    break;

                default:
                    break;
            }


        }
    };

    private void shareToFacebook() {
        ShareDialog shareDialog = new ShareDialog(this);
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(VersionUtils.getAppName(ShareActivity.this))
                .setContentUrl(Uri.parse(VersionUtils.getShareUrl(ShareActivity.this)))
                .build();
        // When the dialog cannot show the content, nothing is shown and no click event is logged,
        // though shareClicked is already set.
        if (shareDialog.canShow(content)) {
            shareDialog.show(content);
            AnalyticsManager.logEventWithParam(ShareActivity.this, "stat_4_2_0_share", "action", "click_facebook");
        }
    }

    private void shareToWhatsapp() {
        Intent intent = VersionUtils.getShareIntent(this);
        // Limiting the intent to com.whatsapp means startActivity throws if that package has no
        // matching activity; the button exists only if the package was installed at onCreate.
        intent.setPackage("com.whatsapp");
        startActivity(intent);
        AnalyticsManager.logEventWithParam(ShareActivity.this, "stat_4_2_0_share", "action", "click_whatsapp");
    }

    private void shareViaPackage(String packageName, String tag) {
        // A null Uri means the APK lookup failed or the file is missing; the share is then dropped
        // with no event logged.
        Uri apkUri = getApkUri();
        if (apkUri == null) {
            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The wildcard MIME type lets the target package take the APK as a generic file stream.
        sendIntent.setType("*/*");
        sendIntent.putExtra(Intent.EXTRA_STREAM, apkUri);
        sendIntent.setPackage(packageName);
        startActivity(sendIntent);
        AnalyticsManager.logEventWithParam(ShareActivity.this, "stat_4_2_0_share", "action", tag);
    }

    private void shareToBluetooth() {
        // Any failure from building or launching the intent is caught and only printed.
        try {
            shareViaPackage("com.android.bluetooth", "click_bluetooth");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void shareToShareit() {
        // The package without the .gps suffix is checked first, then the .gps one; each logs its
        // own tag so the two can be told apart.
        if (VersionUtils.isAppInstalled(ShareActivity.this, "com.lenovo.anyshare")) {
            shareViaPackage("com.lenovo.anyshare", "click_shareit");
        } else if (VersionUtils.isAppInstalled(ShareActivity.this, "com.lenovo.anyshare.gps")) {
            shareViaPackage("com.lenovo.anyshare.gps", "click_shareit(google)");
        } else {
            VersionUtils.openMarket(ShareActivity.this, "com.lenovo.anyshare.gps");
            AnalyticsManager.logEventWithParam(ShareActivity.this, "stat_4_2_0_share", "action", "click_shareit_install");
        }
    }

    private void shareToMore() {
        Intent intent = VersionUtils.getShareIntent(this);
        startActivity(Intent.createChooser(intent, getString(R.string.settings_share)));
        AnalyticsManager.logEventWithParam(ShareActivity.this, "stat_4_2_0_share", "action", "click_more");
    }

    private Uri getApkUri() {
        try {
            // sourceDir is the path of the installed base APK, which is the file that gets shared.
            File file = new File(getPackageManager().getApplicationInfo(getPackageName(), 0).sourceDir);
            if (file.exists()) {
                return Uri.fromFile(file);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

}
