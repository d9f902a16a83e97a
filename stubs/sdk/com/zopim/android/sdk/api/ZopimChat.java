// Stand-in for the Zopim chat entry point: no chat server. One chat per application; the account,
// pre-chat form, department and tags have nowhere to go, the visitor's name labels their messages.
package com.zopim.android.sdk.api;

import android.app.Application;
import android.support.v4.app.FragmentActivity;

import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;

import java.io.Serializable;

public class ZopimChat {
    private static Application owner;
    private static Chat chat;
    private static VisitorInfo visitorInfo;

    public static DefaultConfig init(String accountKey) {
        return new DefaultConfig();
    }

    public static void setVisitorInfo(VisitorInfo info) {
        visitorInfo = info;
    }

    public static VisitorInfo getVisitorInfo() {
        return visitorInfo;
    }

    public static synchronized Chat resume(FragmentActivity activity) {
        if (chat == null || owner != activity.getApplication()) {
            owner = activity.getApplication();
            chat = new Chat();
        }
        return chat;
    }

    public static class DefaultConfig {
        public DefaultConfig preChatForm(PreChatForm form) {
            return this;
        }

        public DefaultConfig department(String department) {
            return this;
        }

        public DefaultConfig tags(String... tags) {
            return this;
        }

        public void build() {
        }
    }

    public static class SessionConfig implements Serializable {
    }
}
