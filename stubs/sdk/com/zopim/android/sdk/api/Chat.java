// Stand-in for the Zopim chat session: no chat server. A chat runs on this device from the
// visitor's first message on; its messages stay in memory.
package com.zopim.android.sdk.api;

import java.util.ArrayList;
import java.util.List;

public class Chat {
    private final List<String> messages = new ArrayList<>();

    public boolean hasEnded() {
        return messages.isEmpty();
    }

    public void send(String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }
}
