/*
 * Common shape for one provider's native ad: subclasses fill the public text, URL, rating and
 * bitmap fields when an ad arrives, and callers load it, show it through registerView and hear
 * clicks.
 */
package com.garsatia.turbovpn.free.nativead;

import android.graphics.Bitmap;
import android.view.View;

public abstract class BaseNativeAd {
    public String title;
    public String body;
    public String callToAction;
    public float rating = 0;
    public String iconUrl;
    public String imageUrl;
    public Bitmap icon;
    public Bitmap coverImage;
    /**
     * The subclasses here ignore this field and keep their own listener.
     */
    protected ClickListener clickListener;

    public abstract void load();

    public void setClickListener( ClickListener clickListener ) {
        this.clickListener = clickListener;
    }

    public abstract boolean isAdLoaded();

    public abstract void reload();

    public abstract String getPlatform();

    public abstract void registerView( View container );

    public abstract void unregisterView();
}
