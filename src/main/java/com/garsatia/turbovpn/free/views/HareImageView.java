/*
 * An image view that cross-fades between a connecting frame animation on its own background and a
 * separate hare image passed in, using 250 ms fades. The hare shows the connected or connect icon
 * according to the VPN state.
 */
package com.garsatia.turbovpn.free.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import co.mellevel.lib.AppVpn;

import com.garsatia.turbovpn.free.R;

public class HareImageView extends ImageView {
    public HareImageView(Context context) {
        super(context);
    }

    public HareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Fades the given hare out, then after 250 ms hides it and restores full alpha so it is opaque
     * when shown again. Meanwhile this view fades in and starts its frame animation.
     */
    public void animateConnecting(final ImageView imgHare) {
        imgHare.animate().alpha(0f).setDuration(250);
        imgHare.postDelayed(new Runnable() {
            @Override
            public void run() {
                imgHare.setVisibility(INVISIBLE);
                imgHare.setAlpha(1f);
            }
        }, 250);

        setAlpha(0f);
        setVisibility(VISIBLE);
        // The cast below requires hare_connect to be an animation drawable.
        setBackgroundResource(R.drawable.hare_connect);
        animate().alpha(1f).setDuration(250);
        ((AnimationDrawable) getBackground()).start();
    }


    /**
     * With animation, the hare fades in while this view fades out, and after 250 ms the frame
     * animation stops and the background is cleared; without it, the same cleanup happens at once.
     */
    public void updateConnectImage(final ImageView hare, boolean withAnim) {
        hare.setVisibility(VISIBLE);
        if (AppVpn.getInstance().isConnected()) {
            hare.setImageResource(R.drawable.ic_hare_connected);
        } else {
            hare.setImageResource(R.drawable.ic_hare_connect);
        }
        if (withAnim) {
            hare.setAlpha(0f);
            hare.animate().alpha(1f).setDuration(250);

            animate().alpha(0f).setDuration(250);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A missing background is skipped, and a background that is not an
                        // animation only has its failed cast printed.
                        AnimationDrawable connectAnim = (AnimationDrawable) getBackground();
                        if (connectAnim != null) {
                            connectAnim.stop();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    setVisibility(INVISIBLE);
                    setBackgroundResource(0);
                    setAlpha(1f);
                }
            }, 250);
        } else {
            try {
                AnimationDrawable connectAnim = (AnimationDrawable) getBackground();
                if (connectAnim != null) {
                    connectAnim.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            setVisibility(INVISIBLE);
            setBackgroundResource(0);
        }
    }
}
