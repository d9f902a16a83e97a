/*
 * Zopim chat screen that records in AppContext when the app went to the background on pause. It
 * also clears AppContext's enabled and resumed flags each time the screen starts.
 */
package com.garsatia.turbovpn.free.activity;

import com.garsatia.turbovpn.free.application.AppContext;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

public class ChatActivity extends ZopimChatActivity {


    @Override
    protected void onPause() {
        super.onPause();
        ((AppContext) getApplication()).setBackgroundTime(System.currentTimeMillis());
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((AppContext) getApplication()).setEnabled(false);
        ((AppContext) getApplication()).setResumed(false);
    }
}
