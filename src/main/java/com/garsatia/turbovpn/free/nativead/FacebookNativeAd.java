/*
 * Adapts a Facebook NativeAd to BaseNativeAd. init() reads the enabled flag and placement id from
 * config and creates a NativeAd carrying the shared AdListener; load() asks for an ad only when
 * enabled and none is loaded. The listener fills the public fields and starts bitmap downloads on
 * load, logs errors, and on a click unregisters the view before calling the caller's listener.
 * reload() replaces the NativeAd and drops the click listener and bitmaps.
 */
package com.garsatia.turbovpn.free.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.garsatia.turbovpn.free.application.AppContext;
import com.garsatia.turbovpn.free.util.VersionUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import co.mellevel.lib.stat.AnalyticsManager;

public class FacebookNativeAd extends BaseNativeAd {
    private Context context;
    private NativeAd nativeAd;
    /**
     * Used instead of the base clickListener; init() resets it to null.
     */
    private ClickListener adClickListener;
    /**
     * Read once per init(); while false, load() never requests an ad.
     */
    private boolean enabled;

    @Override
    public void setClickListener( ClickListener clickListener ) {
        adClickListener = clickListener;
    }

    private AdListener adListener = new AdListener() {
        @Override
        public void onError( Ad ad, AdError adError ) {
            // Logs two events, the second tagged with platform "facebook" like the other
            // providers' failure event.
            AnalyticsManager.logEvent( context, "stat_1_3_6_fb_native_ad_load_error" );
            AnalyticsManager.logEventWithParam( AppContext.getInstance(), "stat_3_4_0_native_ad_load_failed", "platform", getPlatform() );
        }

        @Override
        public void onAdLoaded( Ad ad ) {
            AnalyticsManager.logEvent( context, "stat_1_3_6_fb_native_ad_load_success" );
            // Cleared before binding so images from the previous ad are not kept while new ones
            // download.
            icon = null;
            coverImage = null;
            bindAdData();
            AnalyticsManager.logEventWithParam( AppContext.getInstance(), "stat_3_4_0_native_ad_loaded", "platform", getPlatform() );
        }

        @Override
        public void onAdClicked( Ad ad ) {
            AnalyticsManager.logEvent( context, "stat_1_3_6_fb_native_ad_click" );
            // The view is unregistered before the caller hears of the click.
            unregisterView();
            if ( adClickListener != null ) {
                adClickListener.onClick();
            }
        }
    };

    public FacebookNativeAd( Context context ) {
        this.context = context;
        init();
    }

    private void init() {
        adClickListener = null;
        icon = null;
        coverImage = null;
        enabled = VersionUtils.isFacebookAdEnabled( context );
        // A new NativeAd per init, so bindAdData's reference check rejects downloads started for
        // an earlier one.
        nativeAd = new NativeAd( context, VersionUtils.getConfigValue( AppContext.getInstance(), "AD_FACEBOOK_NATIVE_AD_PLACEMENT_ID" ) );
        nativeAd.setAdListener( adListener );
    }


    /**
     * Returns the current instance; reload() replaces it, so a reference held across a reload goes
     * stale.
     */
    public NativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    public String getPlatform() {
        return "facebook";
    }

    @Override
    public void load() {
        // Skips the request when an ad is already loaded, so repeated load() calls keep the
        // current ad.
        if ( enabled && !nativeAd.isAdLoaded() ) {
            nativeAd.loadAd();
            AnalyticsManager.logEvent( context, "stat_1_3_6_fb_native_ad_load" );
        }
    }

    @Override
    public boolean isAdLoaded() {
        return nativeAd.isAdLoaded();
    }

    @Override
    public void reload() {
        if ( nativeAd != null ) {
            // The old ad is unregistered and its listener removed so the shared listener ends up
            // attached only to the new NativeAd.
            nativeAd.unregisterView();
            nativeAd.setAdListener( null );
        }

        // init() drops adClickListener and the bitmaps, then load() requests a new ad.
        init();
        load();
    }

    @Override
    public void registerView( View container ) {
        if ( nativeAd != null ) {
            // Logs a display event every time a view is registered, including repeated
            // registrations of the same ad.
            nativeAd.registerViewForInteraction( container );
            AnalyticsManager.logEvent( context, "stat_1_3_6_fb_native_ad_display" );
        }
    }

    @Override
    public void unregisterView() {
        if ( nativeAd != null ) {
            nativeAd.unregisterView();
        }
    }

    private void bindAdData() {

        title = nativeAd.getAdTitle();
        body = nativeAd.getAdBody();
        callToAction = nativeAd.getAdCallToAction();
        iconUrl = nativeAd.getAdIcon().getUrl();
        imageUrl = nativeAd.getAdCoverImage().getUrl();
        // Without a star rating the ad shows 5.0; otherwise the double value is narrowed, so 4.5
        // becomes 4.5f.
        if ( nativeAd.getAdStarRating() == null ) {
            rating = 5.0f;
        } else {
            rating = ( float ) nativeAd.getAdStarRating().getValue();
        }

        // A download that finishes after a reload has replaced the ad is dropped.
        final NativeAd boundAd = nativeAd;
        // A null or empty URL skips the download and leaves that bitmap null.
        if ( !TextUtils.isEmpty( iconUrl ) ) {
            ImageLoader.getInstance().loadImage( iconUrl, new FbImageListener() {
                @Override
                public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage ) {
                    if ( boundAd == nativeAd ) {
                        icon = loadedImage;
                    }
                }
            } );
        }

        if ( !TextUtils.isEmpty( imageUrl ) ) {
            ImageLoader.getInstance().loadImage( imageUrl, new FbImageListener() {
                @Override
                public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage ) {
                    if ( boundAd == nativeAd ) {
                        coverImage = loadedImage;
                    }
                }
            } );
        }
    }

    @Override
    public String toString() {
        // For example "facebook (Title)" after an ad is bound, or just "facebook" before any title
        // is set.
        return getPlatform() + ( title == null ? "" : " (" + title + ")" );
    }

    /**
     * Adapter with no-op callbacks so each download overrides only onLoadingComplete; failures
     * leave the bitmap null.
     */
    abstract class FbImageListener implements ImageLoadingListener {
        @Override public void onLoadingStarted( String imageUri, View view ) {}

        @Override public void onLoadingFailed( String imageUri, View view, FailReason failReason ) {}

        @Override public void onLoadingComplete( String imageUri, View view, Bitmap bitmap ) {}

        @Override public void onLoadingCancelled( String imageUri, View view ) {}
    }
}
