/*
 * Hosts a Zopim chat inside this app's own activity. On a fresh start it shows either the log of a
 * chat still running or a new-chat form; after recreation the fragment manager restores whichever
 * fragment was showing. A connection observer, added in onCreate and removed in onDestroy, sends
 * an ordered broadcast once the connection reports CONNECTED. While visible, the screen stops
 * ChatWidgetService and updates shared AppContext flags, and the ChatListener callbacks keep the
 * chat reference and initialized flag current.
 */
package com.garsatia.turbovpn.free.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MenuItem;

import com.garsatia.turbovpn.free.R;
import com.garsatia.turbovpn.free.application.AppContext;
import com.zopim.android.sdk.api.Chat;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.api.ZopimChatApi;
import com.zopim.android.sdk.chatlog.ZopimChatLogFragment;
import com.zopim.android.sdk.data.observers.ConnectionObserver;
import com.zopim.android.sdk.model.Connection;
import com.zopim.android.sdk.prechat.ChatListener;
import com.zopim.android.sdk.prechat.ZopimChatFragment;
import com.zopim.android.sdk.widget.ChatWidgetService;

public class LeaveMessageActivity extends BaseActivity implements ChatListener {

    /**
     * Replaced by onChatLoaded once the chat fragment delivers its Chat.
     */
    private Chat chat;

    /**
     * Kept across recreation under "CHAT_INITIALIZED"; becomes true when a running chat is found
     * or onChatInitialized fires.
     */
    private boolean chatInitialized = false;

    ConnectionObserver connectionObserver = new ConnectionObserver() {
        @Override
        public void update(Connection connection) {
            try {
                // The status is compared as text. Any exception, such as one from a missing
                // status, is swallowed so a bad update cannot break the observer callback.
                if (TextUtils.equals("CONNECTED", connection.getStatus().toString())) {
                    Intent intent = new Intent();
                    intent.setAction("zopim.action.CREATE_REQUEST");
                    sendOrderedBroadcast(intent, null);
                }
            } catch (Exception ignored) {
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_leave_message);

        // After recreation the fragments come back from saved state, so only the flag and the Chat
        // reference are restored here; adding fragments again would duplicate them.
        if (savedInstanceState != null) {
            chatInitialized = savedInstanceState.getBoolean("CHAT_INITIALIZED", false);
            chat = ZopimChat.resume(this);
        } else {
            if (getIntent() != null && "zopim.action.RESUME_CHAT".equals(getIntent().getAction())) {
                com.zendesk.a.a_2.c("ZopimChatActivity", "Resume chat request received");
            }
            chat = ZopimChat.resume(this);
            // A chat that has not ended counts as already initialized, so it is resumed rather
            // than a new one being requested.
            chatInitialized = !chat.hasEnded();

            if (!chat.hasEnded()) {
                // resuming existing chat
                com.zendesk.a.a_2.c("ZopimChatActivity", "Resuming chat log");
                FragmentManager manager = getSupportFragmentManager();
                ZopimChatLogFragment zopimChatLogFragment = (ZopimChatLogFragment) manager.findFragmentByTag(ZopimChatLogFragment.class.getName());

                // The tag lookup keeps a second log fragment from being added when one is already
                // attached.
                if (zopimChatLogFragment == null) {
                    zopimChatLogFragment = new ZopimChatLogFragment();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(R.id.chat_fragment_container, zopimChatLogFragment, ZopimChatLogFragment.class.getName());
                    transaction.commit();
                }
            } else {
                // starting new session
                com.zendesk.a.a_2.c("ZopimChatActivity", "Starting new chat");
                FragmentManager manager = getSupportFragmentManager();
                ZopimChatFragment zopimChatFragment = (ZopimChatFragment) manager.findFragmentByTag(ZopimChatFragment.class.getName());

                if (zopimChatFragment == null) {
                    ZopimChat.SessionConfig config = null;

                    // An optional serialized SessionConfig under "CHAT_CONFIG" configures the new
                    // chat; without it the fragment is created with its defaults.
                    if (getIntent() != null && getIntent().hasExtra("CHAT_CONFIG")) {
                        config = (ZopimChat.SessionConfig) getIntent().getSerializableExtra("CHAT_CONFIG");
                    }
                    if (config != null) {
                        zopimChatFragment = ZopimChatFragment.newInstance(config);
                    } else {
                        zopimChatFragment = new ZopimChatFragment();
                    }
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(R.id.chat_fragment_container, zopimChatFragment, ZopimChatFragment.class.getName());
                    transaction.commit();
                }
            }

        }
        // Runs on every creation, including recreation, and is paired with the removal in
        // onDestroy so the observer does not outlive the activity.
        ZopimChatApi.getDataSource().addConnectionObserver(connectionObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZopimChatApi.getDataSource().deleteConnectionObserver(connectionObserver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // ChatWidgetService is stopped each time the screen becomes visible.
        stopService(new Intent(this, ChatWidgetService.class));
        ((AppContext) getApplication()).setEnabled(false);
        ((AppContext) getApplication()).setResumed(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((AppContext) getApplication()).setBackgroundTime(System.currentTimeMillis());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("CHAT_INITIALIZED", chatInitialized);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        // Only the up button is handled: it finishes the screen and returns what the superclass
        // reports. Every other item returns false, leaving it unconsumed.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                consumed = super.onOptionsItemSelected(item);
                break;
            default:
        }
        return consumed;
    }

    /**
     * Retrieve {@link Chat} reference, when chat is loaded
     *
     * @param chat chat
     */
    @Override
    public void onChatLoaded(Chat chat) {
        this.chat = chat;
    }

    /**
     * Sets the initialized flag to true
     */
    @Override
    public void onChatInitialized() {
        chatInitialized = true;
    }

    @Override
    public void onChatEnded() {
        // A chat ended from the Zopim side closes this screen.
        finish();
    }
}
