/*
 * Callback the ad classes invoke after a shown ad is clicked.
 */
package com.garsatia.turbovpn.free.nativead;

public interface ClickListener {
    void onClick();
}
