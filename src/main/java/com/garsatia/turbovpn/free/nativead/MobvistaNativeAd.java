/*
 * Adapts a Mobvista MvNativeHandler to BaseNativeAd, treating the first campaign the handler
 * returns as the current ad. init() builds a handler from the configured native id with ad_num set
 * to 1 and clears the campaign; load() attaches the ad and tracking listeners and then starts the
 * request. isAdLoaded() only checks whether a campaign has arrived. registerView() hands the
 * container and its install view to the handler, and a click unregisters them before the caller is
 * notified.
 */
package com.garsatia.turbovpn.free.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.garsatia.turbovpn.free.R;
import com.garsatia.turbovpn.free.application.AppContext;
import com.garsatia.turbovpn.free.util.VersionUtils;
import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.Frame;
import com.mobvista.msdk.out.MvNativeHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import co.mellevel.lib.stat.AnalyticsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobvistaNativeAd extends BaseNativeAd {
    /**
     * Set by registerView(); while it is still null, unregisterView() does nothing.
     */
    private View installView;
    /**
     * Current ad, null from init() until onAdLoaded receives a non-empty list; image downloads
     * compare against this reference.
     */
    private Campaign campaign;
    private Context context;
    private MvNativeHandler handler;
    /**
     * Kept here rather than in the base field; init() resets it to null.
     */
    private ClickListener adClickListener;

    /**
     * Reused list; registerView() clears it first, so only the latest container and its install
     * view are passed to the handler.
     */
    private List<View> clickableViews = new ArrayList<>();

    public MobvistaNativeAd( Context context ) {
        this.context = context;
        init();
    }

    @Override
    public void setClickListener( ClickListener clickListener ) {
        adClickListener = clickListener;
    }

    private void init() {
        adClickListener = null;
        icon = null;
        coverImage = null;
        // The properties map returned by the library gets ad_num set to 1, and onAdLoaded reads
        // only index 0 of the result.
        Map<String, Object> properties = MvNativeHandler.getNativeProperties( VersionUtils.getConfigValue( context, "mob_vista_app_wall_native_id" ) );
        properties.put( "ad_num", 1 );
        handler = new MvNativeHandler( properties, context );
        // Reset so isAdLoaded() reports false until the new handler delivers a campaign.
        campaign = null;
    }

    @Override
    public String getPlatform() {
        return "mobvista";
    }

    @Override
    public void load() {
        // Listeners are set on each load(), since init() builds the handler without any.
        handler.setAdListener( new MvNativeHandler.NativeAdListener() {
            @Override
            public void onAdLoaded( List<Campaign> campaigns, int template ) {
                // An empty list leaves the previous campaign and fields in place and logs nothing.
                if ( !campaigns.isEmpty() ) {
                    campaign = campaigns.get( 0 );
                    icon = null;
                    coverImage = null;
                    bindAdData();
                    AnalyticsManager.logEventWithParam( AppContext.getInstance(), "stat_3_4_0_native_ad_loaded", "platform", getPlatform() );
                }
            }

            // Logs the failure event with platform "mobvista"; the campaign stays as it was.
            @Override
            public void onAdLoadError( String message ) {
                AnalyticsManager.logEventWithParam( AppContext.getInstance(), "stat_3_4_0_native_ad_load_failed", "platform", getPlatform() );
            }

            @Override
            public void onAdFramesLoaded( List<Frame> frames ) {
            }

            // The view is unregistered before the caller's listener runs; with no listener set, a
            // click only unregisters.
            @Override
            public void onAdClick( Campaign campaign ) {
                unregisterView();
                if ( adClickListener != null ) {
                    adClickListener.onClick();
                }
            }
        } );

        handler.setTrackingListener( new MvNativeHandler.NativeTrackingListener() {
            @Override
            public void onStartRedirection( Campaign campaign, String url ) {

            }

            @Override
            public void onRedirectionFailed( Campaign campaign, String url ) {

            }

            @Override
            public void onFinishRedirection( Campaign campaign, String url ) {

            }

            @Override
            public void onDownloadStart( Campaign campaign ) {

            }

            @Override
            public void onDownloadFinish( Campaign campaign ) {

            }

            @Override
            public void onDownloadProgress( int process ) {

            }

            @Override
            public boolean onInterceptDefaultLoadingDialog() {
                return false;
            }

            @Override
            public void onShowLoading( Campaign campaign ) {

            }

            @Override
            public void onDismissLoading( Campaign campaign ) {

            }
        } );

        // Runs after both listeners are set, so the response has a listener to reach.
        handler.load();
    }

    @Override
    public boolean isAdLoaded() {
        return campaign != null;
    }

    @Override
    public void reload() {
        // init() discards the handler, the campaign and adClickListener. Callers must set the
        // listener and register the view again.
        init();
        load();
    }

    @Override
    public void registerView( View container ) {
        clickableViews.clear();
        clickableViews.add( container );
        // The container must hold a view with id layoutInstall; it is both a click target and the
        // view handed to the handler.
        installView = container.findViewById( R.id.layoutInstall );
        clickableViews.add( installView );
        // Passes the current campaign as-is, so registration expects isAdLoaded() to be true.
        handler.registerView( installView, clickableViews, campaign );
    }

    @Override
    public void unregisterView() {
        // Unregisters with the same view, list and campaign fields that the last registerView()
        // used.
        if ( installView != null ) {
            handler.unregisterView( installView, clickableViews, campaign );
        }
    }

    private void bindAdData() {
        // Called only from onAdLoaded right after campaign is set, so campaign is non-null here.
        title = campaign.getAppName();
        body = campaign.getAppDesc();
        callToAction = campaign.getAdCall();
        iconUrl = campaign.getIconUrl();
        imageUrl = campaign.getImageUrl();
        rating = ( float ) campaign.getRating();

        // A download that finishes after a reload has replaced the campaign is dropped.
        final Campaign boundCampaign = campaign;
        // A null or empty URL skips the download and leaves that bitmap null.
        if ( !TextUtils.isEmpty( iconUrl ) ) {
            ImageLoader.getInstance().loadImage( iconUrl, new MobvistaImageListener() {
                @Override
                public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage ) {
                    if ( boundCampaign == campaign ) {
                        icon = loadedImage;
                    }
                }
            } );
        }

        if ( !TextUtils.isEmpty( imageUrl ) ) {
            ImageLoader.getInstance().loadImage( imageUrl, new MobvistaImageListener() {
                @Override
                public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage ) {
                    if ( boundCampaign == campaign ) {
                        coverImage = loadedImage;
                    }
                }
            } );
        }
    }

    @Override
    public String toString() {
        // For example "mobvista (AppName)" after a campaign is bound, or just "mobvista" before
        // any title is set.
        return getPlatform() + ( title == null ? "" : " (" + title + ")" );
    }

    /**
     * Adapter with no-op callbacks so each download overrides only onLoadingComplete; failed or
     * cancelled downloads leave the bitmap null.
     */
    public abstract class MobvistaImageListener implements ImageLoadingListener {
        @Override public void onLoadingStarted( String imageUri, View view ) {}

        @Override public void onLoadingFailed( String imageUri, View view, FailReason failReason ) {}

        @Override public void onLoadingComplete( String imageUri, View view, Bitmap bitmap ) {}

        @Override public void onLoadingCancelled( String imageUri, View view ) {}
    }
}
