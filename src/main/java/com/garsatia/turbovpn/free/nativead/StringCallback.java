/*
 * Single-method interface that hands one String value to its implementer.
 */
package com.garsatia.turbovpn.free.nativead;

public interface StringCallback {
    void onValue(String value);
}
