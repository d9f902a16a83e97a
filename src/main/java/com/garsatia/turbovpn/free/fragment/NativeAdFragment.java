/*
 * A disconnect confirmation whose view also shows a native ad when one has been loaded. Both
 * setters must be called before the dialog is created, because onCreateDialog binds the ad right
 * away. Clicking the ad dismisses the dialog. The ad that was bound is kept until dismissal so it
 * can be reported.
 */
package com.garsatia.turbovpn.free.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.AppVpn;

import com.garsatia.turbovpn.free.R;
import com.garsatia.turbovpn.free.nativead.BaseNativeAd;
import com.garsatia.turbovpn.free.nativead.ClickListener;
import com.garsatia.turbovpn.free.nativead.StringCallback;
import com.garsatia.turbovpn.free.service.AppService;

/**
 * Asks whether to disconnect, showing the first loaded native ad of the service's providers. When
 * it closes it removes itself and tells the listener the platform of the ad it showed.
 */
public class NativeAdFragment extends DialogFragment {
    private AppService appService;
    private StringCallback adProviderListener;
    /**
     * Stays null when no provider had an ad loaded; onDismiss then reports nothing.
     */
    private BaseNativeAd shownAd;

    public void setAppService(AppService appService) {
        this.appService = appService;
    }

    public void setAdProviderListener(StringCallback adProviderListener) {
        this.adProviderListener = adProviderListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = getActivity().getLayoutInflater().inflate(R.layout.fragment_native_ad, null);
        bindAd(content);
        // The negative button has no listener, so it only closes the dialog. The positive button
        // disconnects the VPN and then closes it.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.disconnect_confirm)
                .setView(content)
                .setPositiveButton(R.string.dialog_disconnect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppVpn.getInstance().disconnect();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
    }

    private void bindAd(View content) {
        View adLayout = content.findViewById(R.id.adLayout);
        if (appService != null) {
            // Providers are tried in the service's order, and the first one with a loaded ad wins.
            for (BaseNativeAd ad : appService.getAdProviders()) {
                if (ad.isAdLoaded()) {
                    shownAd = ad;
                    break;
                }
            }
        }
        if (shownAd == null) {
            // With no service or no loaded ad, the ad area is hidden and no click listener is set.
            adLayout.setVisibility(View.GONE);
            return;
        }
        ((TextView) content.findViewById(R.id.adTitleTextView)).setText(shownAd.title);
        ((TextView) content.findViewById(R.id.adBodyTextView)).setText(shownAd.body);
        ((TextView) content.findViewById(R.id.adActionTextView)).setText(shownAd.callToAction);
        if (shownAd.icon != null) {
            ((ImageView) content.findViewById(R.id.adIconImageView)).setImageBitmap(shownAd.icon);
        }
        shownAd.setClickListener(new ClickListener() {
            @Override
            public void onClick() {
                // The loss-allowing variant lets the dialog close even if the click comes after
                // the activity has saved its state.
                dismissAllowingStateLoss();
            }
        });
        shownAd.registerView(adLayout);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every kind of close: a button, cancelling, or an ad click.
        if (shownAd != null && adProviderListener != null) {
            adProviderListener.onValue(shownAd.getPlatform());
        }
    }
}
