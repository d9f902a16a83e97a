/*
 * Lists VPN servers and returns the user's pick to the caller through setResult. Pull-down, the
 * empty-view button and the action bar all trigger a refresh through refresh. When a VPN
 * connection is up, refresh first asks the user to disconnect; otherwise it shows the spinner and
 * asks AppVpn to reload. A receiver on the AppBroadcasts step action, registered in onCreate and
 * unregistered in onDestroy, stops the spinner and reloads the adapter when a broadcast carries
 * step 19.
 */
package com.garsatia.turbovpn.free.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import co.mellevel.lib.AppVpn;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.util.AppBroadcasts;
import co.mellevel.lib.util.AppUtils;
import co.mellevel.lib.stat.AnalyticsManager;

import com.garsatia.turbovpn.free.R;
import com.garsatia.turbovpn.free.adapter.ServerListAdapter;
import com.garsatia.turbovpn.free.state.AppState;
import com.garsatia.turbovpn.free.util.MessageUtils;

public class ServersActivity extends BaseActivity {
    private SwipeRefreshLayout swipeRefreshLayout;
    private ServerListAdapter serverAdapter;
    private AppVpn vpnManager;
    private ServerRefreshReceiver refreshReceiver;
    /**
     * Holds this activity so the anonymous listeners can log analytics with it.
     */
    private Context context;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vpnManager = AppVpn.getInstance();
        context = this;

        setContentView(R.layout.activate_servers);

        refreshReceiver = new ServerRefreshReceiver();
        registerReceiver(refreshReceiver, new IntentFilter(AppBroadcasts.getStepAction()));

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        ListView listView = findViewById(R.id.listView);
        View emptyView = getLayoutInflater().inflate(R.layout.layout_server_empty, null);
        emptyView.findViewById(R.id.layoutRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh("refresh_btn");
            }
        });
        // Added with the list's layout params so it covers the list's area; the list shows it only
        // while the adapter has no items.
        this.addContentView(emptyView, listView.getLayoutParams());
        listView.setEmptyView(emptyView);
        serverAdapter = new ServerListAdapter(this);
        listView.setAdapter(serverAdapter);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh("pull_down");
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Server server = (Server) serverAdapter.getItem(position);

                // type 2 is the automatic server choice
                if (server.type == 2) {
                    AnalyticsManager.logEventWithLabel(context, "stat_1_1_6_select_a_server", "auto");
                    AppState.autoSelectServer = true;
                    Intent intent = new Intent();
                    ServersActivity.this.setResult(Activity.RESULT_OK, intent);
                    ServersActivity.this.finish();
                } else {
                    // The name is logged only when it is non-empty.
                    if (!TextUtils.isEmpty(server.name)) {
                        AnalyticsManager.logEventWithLabel(context, "stat_1_1_6_select_a_server", server.name);
                    }
                    // A negative delay is treated as an unusable measurement. The user is told to
                    // refresh, and the screen stays open with no result.
                    if (server.delay < 0) {
                        MessageUtils.showMessage(ServersActivity.this, R.string.network_notify_refresh);
                    } else if (!TextUtils.isEmpty(server.host)) {
                        // A server with a host is returned only when the VPN is down, has no
                        // current server, or is on a server with another name. Picking the server
                        // already in use does nothing and keeps the list open.
                        if (!AppVpn.getInstance().isConnected()
                                || vpnManager.getCurrentServer() == null
                                || !server.name.equals(vpnManager.getCurrentServer().name)) {
                            AppState.autoSelectServer = false;
                            Intent intent = new Intent();
                            // The chosen server travels serialized under "vpn_node". The auto
                            // choice instead returns an empty intent and sets
                            // AppState.autoSelectServer.
                            intent.putExtra("vpn_node", AppUtils.serialize(server));
                            ServersActivity.this.setResult(Activity.RESULT_OK, intent);
                            ServersActivity.this.finish();
                        }
                    }
                }
            }
        });

    }


    private void refresh(final String source) {
        if (vpnManager.isConnected()) {
            showDisconnectDialog(source);
        } else {
            // The spinner stays on until the receiver sees step 19.
            swipeRefreshLayout.setRefreshing(true);
            vpnManager.loadServers(true);
        }
    }

    private void showDisconnectDialog(final String source) {

        DialogInterface.OnClickListener onButtonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After disconnecting, refresh runs again 1000 ms later; if the VPN still reports
                // connected then, the dialog is shown again.
                vpnManager.disconnect();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refresh(source);
                    }
                }, 1000);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.disconnect_to_refresh);
        // Cancel only closes the dialog, and no refresh happens.
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.setPositiveButton(R.string.dialog_disconnect, onButtonClickListener);
        builder.show();

        // Turns off a spinner the pull gesture may already have started, since no load has begun
        // while the dialog waits.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh_server, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_refresh) {

            // A refresh already running is not started twice, and the repair event is logged only
            // when one actually starts.
            if (!swipeRefreshLayout.isRefreshing()) {
                refresh("action_bar");
                AnalyticsManager.logEvent(context, "stat_1_1_6_repair_button_click");
            }
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private class ServerRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int step = intent.getIntExtra("step", 0);

            // Other steps carried by the step broadcast are ignored here.
            if (step == 19) {
                swipeRefreshLayout.setRefreshing(false);
                serverAdapter.refresh();
            }
        }
    }

}
