// Stand-in for the Zopim chat listener that a chat fragment's host activity implements.
package com.zopim.android.sdk.prechat;

import com.zopim.android.sdk.api.Chat;

public interface ChatListener {
    void onChatLoaded(Chat chat);

    void onChatInitialized();

    void onChatEnded();
}
