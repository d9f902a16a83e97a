/*
 * Adapts an ad object from the duapps library to BaseNativeAd. The constructor builds that object
 * and attaches one anonymous listener, whose callbacks log loaded or failed events, copy text,
 * URLs and rating into the public fields and start icon and cover downloads through ImageLoader. A
 * click unregisters the view before the caller's listener runs. reload() swaps in a fresh library
 * object, which is why bitmaps and the click listener must be set up again.
 */
package com.garsatia.turbovpn.free.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.garsatia.turbovpn.free.application.AppContext;
import com.duapps.ad.c_2;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import co.mellevel.lib.stat.AnalyticsManager;

public class DuNativeAd extends BaseNativeAd {
    private com.duapps.ad.e nativeAd;
    private Context context;
    private ClickListener adClickListener;
    /**
     * One listener instance shared across reloads: reload() detaches it from the old library
     * object and init() attaches it to the new one.
     */
    private com.duapps.ad.c_2 adListener = new c_2() {
        // Only logs a failure event tagged with platform "du"; the public fields keep whatever the
        // previous ad left in them.
        @Override
        public void a( com.duapps.ad.e duNativeAd, com.duapps.ad.a_2 duAdError ) {
            AnalyticsManager.logEventWithParam( AppContext.getInstance(), "stat_3_4_0_native_ad_load_failed", "platform", getPlatform() );
        }

        @Override
        public void a( com.duapps.ad.e duNativeAd ) {
            // Cleared before binding so the previous ad's images are not kept beside the new text
            // while downloads run.
            icon = null;
            coverImage = null;
            bindAdData();
            AnalyticsManager.logEventWithParam( AppContext.getInstance(), "stat_3_4_0_native_ad_loaded", "platform", getPlatform() );
        }

        // Calls unregisterView before the caller's listener; with no listener set, a click only
        // unregisters.
        @Override
        public void b( com.duapps.ad.e duNativeAd ) {
            unregisterView();
            if ( adClickListener != null ) {
                adClickListener.onClick();
            }
        }
    };

    @Override
    public void setClickListener( ClickListener clickListener ) {
        // Kept in adClickListener, not the base field. init() clears it, so set it again after
        // every reload().
        adClickListener = clickListener;
    }

    public DuNativeAd( Context context ) {
        this.context = context;
        init();
    }

    private void init() {
        adClickListener = null;
        icon = null;
        coverImage = null;
        // A new object on every init, so the reference check in bindAdData can tell a replaced ad
        // from the current one.
        nativeAd = new com.duapps.ad.e( context, 14370, 1 );
        nativeAd.a( adListener );
    }

    @Override
    public String getPlatform() {
        return "du";
    }

    @Override
    public void load() {
        nativeAd.c();
    }

    @Override
    public boolean isAdLoaded() {
        return nativeAd.a();
    }

    @Override
    public void reload() {
        if ( nativeAd != null ) {
            // The same call unregisterView makes, then the shared listener is detached from the
            // object about to be discarded.
            nativeAd.b();
            nativeAd.a( ( c_2 ) null );
        }

        // init() also clears adClickListener, icon and coverImage, then load() requests a new ad.
        init();
        load();
    }

    @Override
    public void registerView( View container ) {
        if ( nativeAd != null ) {
            nativeAd.a( container );
        }
    }

    @Override
    public void unregisterView() {
        if ( nativeAd != null ) {
            nativeAd.b();
        }
    }

    private void bindAdData() {

        title = nativeAd.d();
        body = nativeAd.e();
        callToAction = nativeAd.i();
        iconUrl = nativeAd.f();
        imageUrl = nativeAd.g();
        rating = nativeAd.h();

        // A download that finishes after a reload has replaced the ad is dropped.
        final com.duapps.ad.e boundAd = nativeAd;
        // A null or empty URL skips the download and leaves that bitmap null.
        if ( !TextUtils.isEmpty( iconUrl ) ) {
            ImageLoader.getInstance().loadImage( iconUrl, new DuImageListener() {
                @Override
                public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage ) {
                    if ( boundAd == nativeAd ) {
                        icon = loadedImage;
                    }
                }
            } );
        }

        if ( !TextUtils.isEmpty( imageUrl ) ) {
            ImageLoader.getInstance().loadImage( imageUrl, new DuImageListener() {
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
        // For example "du (Cleaner)" once a title is bound, or just "du" before any ad has loaded.
        return getPlatform() + ( title == null ? "" : " (" + title + ")" );
    }

    /**
     * Adapter with no-op callbacks so each download overrides only onLoadingComplete; a failed or
     * cancelled download leaves the bitmap null.
     */
    abstract class DuImageListener implements ImageLoadingListener {
        @Override public void onLoadingStarted( String imageUri, View view ) {}

        @Override public void onLoadingFailed( String imageUri, View view, FailReason failReason ) {}

        @Override public void onLoadingComplete( String imageUri, View view, Bitmap bitmap ) {}

        @Override public void onLoadingCancelled( String imageUri, View view ) {}
    }
}
