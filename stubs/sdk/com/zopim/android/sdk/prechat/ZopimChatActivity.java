// Stand-in for the Zopim chat screen: no chat server; shows the chat log of a running chat, else
// the new-chat fragment, in a view built in code.
package com.zopim.android.sdk.prechat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.chatlog.ZopimChatLogFragment;

public class ZopimChatActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Fragment fragment = ZopimChat.resume(this).hasEnded() ? new ZopimChatFragment() : new ZopimChatLogFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
