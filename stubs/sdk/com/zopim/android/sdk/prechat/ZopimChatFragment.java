// Stand-in for the Zopim new-chat fragment: no chat server; the same view as the chat log, the
// chat starting with the visitor's first message. A session config has nothing to set.
package com.zopim.android.sdk.prechat;

import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.chatlog.ZopimChatLogFragment;

public class ZopimChatFragment extends ZopimChatLogFragment {

    public static ZopimChatFragment newInstance(ZopimChat.SessionConfig config) {
        return new ZopimChatFragment();
    }
}
