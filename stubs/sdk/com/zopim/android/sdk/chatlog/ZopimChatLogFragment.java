// Stand-in for the Zopim chat log: no chat server. A view built in code shows the chat's messages
// with a field and a send button; the first message starts the chat. The host, when it is a
// ChatListener, gets the chat when the view is created and hears when the chat starts.
package com.zopim.android.sdk.chatlog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zopim.android.sdk.api.Chat;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.ChatListener;

public class ZopimChatLogFragment extends Fragment {
    private TextView logView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Chat chat = ZopimChat.resume(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        logView = new TextView(getActivity());
        final EditText messageView = new EditText(getActivity());
        messageView.setHint("Message");
        Button sendButton = new Button(getActivity());
        sendButton.setText("Send");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = messageView.getText().toString().trim();
                if (TextUtils.isEmpty(message)) {
                    return;
                }
                boolean starting = chat.hasEnded();
                VisitorInfo visitor = ZopimChat.getVisitorInfo();
                chat.send((visitor == null ? "" : visitor.getName() + ": ") + message);
                messageView.setText("");
                showMessages(chat);
                if (starting && getActivity() instanceof ChatListener) {
                    ((ChatListener) getActivity()).onChatInitialized();
                }
            }
        });
        layout.addView(logView);
        layout.addView(messageView);
        layout.addView(sendButton);
        showMessages(chat);
        if (getActivity() instanceof ChatListener) {
            ((ChatListener) getActivity()).onChatLoaded(chat);
        }
        return layout;
    }

    private void showMessages(Chat chat) {
        logView.setText(TextUtils.join("\n", chat.getMessages()));
    }
}
