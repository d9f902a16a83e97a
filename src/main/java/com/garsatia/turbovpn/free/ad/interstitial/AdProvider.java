/*
 * Common contract for interstitial providers: load, show, readiness check, name, plus an optional
 * event listener.
 */
package com.garsatia.turbovpn.free.ad.interstitial;

public abstract class AdProvider {

    AdManager.AdStateListener listener;

    public abstract String getProviderName();

    public abstract void load();

    public abstract boolean show();

    public abstract boolean isLoaded();

    public void setListener(AdManager.AdStateListener listener) {
        this.listener = listener;
    }
}
