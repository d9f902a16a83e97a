/*
 * Displays the privacy policy page bundled in the app's assets in a WebView. The view has a
 * transparent background, largest single-column text and JavaScript enabled.
 */
package com.garsatia.turbovpn.free.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garsatia.turbovpn.free.R;

public class PrivacyPolicyActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        webView = findViewById(R.id.privacy_policy_webview);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        configureWebView();
    }

    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        // Overview mode together with a wide viewport scales the page to the screen width, and the
        // single-column layout then reflows its text to fit.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setTextSize(WebSettings.TextSize.LARGEST);
        settings.setJavaScriptEnabled(true);
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        // Color 0 is fully transparent, so the layout's own background shows behind the page.
        webView.setBackgroundColor(0);
        webView.loadUrl("file:///android_asset/privacy/privacy_policy.html");
    }
}
