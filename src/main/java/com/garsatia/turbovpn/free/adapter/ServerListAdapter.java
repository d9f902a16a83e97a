/*
 * List adapter for the server picker: one row per country plus a leading "fastest server" row.
 * buildServerList groups GlobalConfig.servers by country and keeps each country's first server
 * after sorting. It seeds every country code from AppUtils, so countries without servers still
 * appear as placeholders. A row is highlighted if it is the fastest entry or the current server's
 * country, depending on AppState.autoSelectServer. The current server is read once in the
 * constructor, so refresh rebuilds the rows but keeps the same highlighted country.
 */
package com.garsatia.turbovpn.free.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.AppVpn;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.util.AppUtils;
import co.mellevel.lib.util.GlobalConfig;

import com.garsatia.turbovpn.free.R;
import com.garsatia.turbovpn.free.state.AppState;
import com.garsatia.turbovpn.free.util.VersionUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListAdapter extends BaseAdapter {
    private List<Server> servers = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Indexed by Server.getSignalLevel(), so levels must fall in 0 to 4; index 0 is the
     * full-signal icon, and index 4 is also used for the fastest row.
     */
    private Drawable[] signalIcons;
    private Context context;
    private Server currentServer;

    public ServerListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);

        signalIcons = new Drawable[5];

        signalIcons[0] = context.getResources().getDrawable(R.drawable.server_signal_full);
        signalIcons[1] = context.getResources().getDrawable(R.drawable.server_signal_1);
        signalIcons[2] = context.getResources().getDrawable(R.drawable.server_signal_2);
        signalIcons[3] = context.getResources().getDrawable(R.drawable.server_signal_3);
        signalIcons[4] = context.getResources().getDrawable(R.drawable.server_signal_4);

        servers = buildServerList();
        currentServer = AppVpn.getInstance().getCurrentServer();
    }

    /**
     * One entry per country (its first server after sorting, or a placeholder),
     * preceded by a "fastest server" entry. Empty if no country has a server.
     */
    private List<Server> buildServerList() {
        Map<String, List<Server>> countryServers = new HashMap<>();

        // Seeding empty lists makes every known country code produce a row even with no servers.
        for (String country : AppUtils.getCountryCodes(context)) {
            countryServers.put(country, new ArrayList<Server>());
        }

        for (Server item : GlobalConfig.servers) {
            List<Server> list = countryServers.get(item.country);
            // A server whose country is not among the seeded codes gets a new list, so it adds a
            // row too.
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(item);
            countryServers.put(item.country, list);
        }

        Collection<List<Server>> cList = countryServers.values();
        for (List<Server> list : cList) {
            // Sorting uses Server's natural order, and the first element becomes the country's
            // row, so that order decides which server each country shows.
            Collections.sort(list);
        }

        List<Server> tmpServers = new ArrayList<>();
        // Stays true only if every country list is empty; the placeholder rows are then dropped
        // and the result is empty, with no fastest row.
        boolean allEmpty = true;
        for (String country : countryServers.keySet()) {
            List<Server> list = countryServers.get(country);
            if (list == null || list.size() <= 0) {
                // Placeholder Server built from the country code alone.
                tmpServers.add(new Server(country));
            } else {
                tmpServers.add(list.get(0));
                allEmpty = false;
            }
        }

        if (allEmpty) {
            tmpServers.clear();
        }
        // Country rows come from a HashMap, so this sort fixes their order before the fastest row
        // is inserted at index 0. For example, three countries, one without servers, give three
        // rows plus the fastest row, four in all.
        Collections.sort(tmpServers);
        if (tmpServers.size() != 0) {
            Server fastestServer = new Server();
            // Type 2 marks the synthetic fastest row, which getServerView and getItemViewType both
            // read.
            fastestServer.type = 2;
            tmpServers.add(0, fastestServer);
        }
        return tmpServers;
    }

    public void refresh() {
        servers = buildServerList();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return servers == null ? 0 : servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return servers.get(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Server server = servers.get(position);

        // A null list entry yields a null view.
        return server == null ? null : getServerView(server, convertView);
    }

    private View getServerView(Server server, View convertView) {
        ViewHolder holder;

        // One layout serves both kinds of row. A recycled view gets its text, signal icon and
        // background set again below.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.activity_network_listitem, null);
            holder.nameText = convertView.findViewById(R.id.textViewServer);
            holder.signalIcon = convertView.findViewById(R.id.imageViewSignal);
            holder.flagIcon = convertView.findViewById(R.id.imageViewFlag);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (server.type == 2) {
            holder.nameText.setText(context.getString(R.string.select_fastest_server));
            holder.flagIcon.setImageResource(R.drawable.ic_default_flag);
            holder.signalIcon.setImageDrawable(signalIcons[4]);
            // The fastest row is highlighted while the user is in fastest mode.
            if (AppState.autoSelectServer) {
                convertView.setBackgroundResource(R.color.color_gray_light);
            } else {
                convertView.setBackgroundResource(R.drawable.selector_network_item_background);
            }
        } else {
            holder.nameText.setText(server.name);
            try {
                // The flag is loaded by URL from VersionUtils.getFlagUrl; a failure is printed and
                // the flag view is left as it was.
                ImageLoader.getInstance().displayImage(VersionUtils.getFlagUrl(server.country), holder.flagIcon);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            holder.signalIcon.setImageDrawable(signalIcons[server.getSignalLevel()]);

            // Highlighted only outside fastest mode and when the row's country matches the current
            // server's, ignoring case, so "US" matches "us"; placeholder rows can match too.
            if (!AppState.autoSelectServer && currentServer != null
                    && currentServer.country.equalsIgnoreCase(server.country)) {
                convertView.setBackgroundResource(R.color.color_gray_light);
            } else {
                convertView.setBackgroundResource(R.drawable.selector_network_item_background);
            }
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView nameText;
        ImageView signalIcon;
        ImageView flagIcon;
    }
}
