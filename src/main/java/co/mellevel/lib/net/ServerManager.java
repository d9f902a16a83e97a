/*
 * Runs, on its own thread, the sequence that produces a usable VPN server list: activate the user,
 * fetch a server list from the API or from fallback sources, pick a subset per country, then ping
 * that subset in batches and save the servers that answer. Each stage stores its output in
 * GlobalConfig (activation, servers, selected), and the next stage reads it there, so run() uses
 * the starting step to skip stages whose output already exists. Progress goes out as numbered step
 * broadcasts, and most steps are also logged as analytics events named from STAT_KEYS by step
 * number. A static instance field marks whether a run is in progress.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import co.mellevel.lib.model.ActivationInfo;
import co.mellevel.lib.model.PriorPort;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.model.ServerEndpoint;
import co.mellevel.lib.model.TcpUdpPort;
import co.mellevel.lib.AppVpn;
import co.mellevel.lib.util.ApiEndpoints;
import co.mellevel.lib.util.AppBroadcasts;
import co.mellevel.lib.util.AppUtils;
import co.mellevel.lib.util.FileUtils;
import co.mellevel.lib.util.GlobalConfig;
import co.mellevel.lib.util.ServerFilter;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.AnalyticsManager;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerManager extends Thread {
    /**
     * Indexed by step number: logStat uses the step passed to broadcastStep as the index, so entry
     * 1 is logged for step 1 and so on; steps outside 0 to 18, such as the final step 19, are
     * never logged.
     */
    private static final String[] STAT_KEYS = {"stat_3_3_0_user_init", "stat_3_3_0_user_activate", "stat_3_3_0_user_activate_error", "stat_3_3_0_user_activate_success", "stat_3_3_0_user_get_server", "stat_3_3_0_user_get_server_from_api", "stat_3_3_0_user_get_server_from_firebase", "stat_3_3_0_user_get_server_from_cache", "stat_3_3_0_user_get_server_from_apk", "stat_3_3_0_user_get_server_failed", "stat_3_3_0_user_get_server_success", "stat_3_3_0_user_filter_server", "stat_3_3_0_user_filter_server_blocked", "stat_3_3_0_user_filter_server_failed", "stat_3_3_0_user_filter_server_success", "stat_3_3_0_user_ping_server", "stat_3_3_0_user_ping_server_cancel", "stat_3_3_0_user_ping_server_error", "stat_3_3_0_user_ping_server_success"};
    /**
     * Set by the constructor and cleared at the end of run(), always under the class lock;
     * isRunning reads it.
     */
    private static ServerManager instance;
    /**
     * Selection thresholds: when there are fewer than minServerCount per-country picks, failed and
     * blocked servers are appended and the list is cut to maxServerCount.
     */
    public static int minServerCount = 10;
    public static int maxServerCount = 20;
    /**
     * Most servers kept from each country by pickTopPerCountry.
     */
    public static int perCountryLimit = 3;
    /**
     * Number of servers handed to one ServerPinger at a time.
     */
    public static int batchSize = 80;
    /**
     * Hosts flagged is_bad in any parsed list; static, and nothing in this class removes entries,
     * so they stay blocked for the life of the process.
     */
    private static final Set<String> badHosts = new HashSet();
    private static boolean debug = false;
    private static boolean dumpServerList = false;
    private static boolean forceVipFetch = false;
    private Context context;
    /**
     * Shared port config from the last parsed list that carried one, or the common config; later
     * parses in this instance reuse it for servers without their own config.
     */
    private JSONObject config;
    /**
     * Base for the elapsed seconds sent with analytics; events more than 120 seconds after
     * construction are dropped.
     */
    private long startTime;
    /**
     * Starting step given to the constructor; broadcastStep overwrites it as the run moves on.
     */
    private int step;
    private boolean useBackupDomain;

    /**
     * True from construction, not from start(), until run() finishes.
     */
    public static boolean isRunning() {
        boolean running;
        synchronized (ServerManager.class) {
            running = instance != null;
        }
        return running;
    }

    /**
     * A ping result counts as fresh when the saved ping time passes AppUtils.isFresh and an
     * activation exists; VIP users also need that activation not to be expired.
     */
    public static boolean hasFreshPingResult(Context context) {
        boolean fresh = AppUtils.isFresh(AppUtils.getTimestamp(context, "server_ping_time"));
        if (AppVpn.getInstance().isVip()) {
            return fresh && GlobalConfig.activation != null && !GlobalConfig.activation.expired;
        }
        return fresh && GlobalConfig.activation != null;
    }

    /**
     * A new run is allowed only when none is in progress and no fresh ping result exists.
     */
    public static boolean canStart(Context context) {
        return !isRunning() && !hasFreshPingResult(context);
    }

    /**
     * Registers itself as the running instance at once, so isRunning is true even before start()
     * is called; step chooses which stages run() may skip.
     */
    public ServerManager(Context context, int step) {
        this.context = context;
        this.step = step;
        this.startTime = System.currentTimeMillis();
        synchronized (ServerManager.class) {
            instance = this;
        }
    }

    public ServerManager(Context context) {
        this(context, 0);
    }

    /**
     * Each stage runs when the starting step is at or below its first step number, or when the
     * data it produces is still missing. For example, step 12 with an activation, a server list
     * and a selection already present runs only the ping stage.
     */
    @Override
    public void run() {
        FlurryAgent.onStartSession(this.context);
        try {
            if (AppUtils.hasNetwork(this.context)) {
                if (this.step <= 1 || GlobalConfig.activation == null) {
                    activateUser();
                }
                if (this.step <= 4 || GlobalConfig.servers.size() == 0) {
                    fetchServerList();
                }
                if (this.step <= 11 || GlobalConfig.selected.size() == 0) {
                    selectServers();
                }
                // The ping stage also runs whenever GlobalConfig.vipServers is empty, whatever the
                // starting step.
                if (this.step <= 15 || GlobalConfig.vipServers.size() == 0) {
                    pingServers();
                }
            } else {
                AnalyticsManager.logEventWithParam(this.context, "stat_4_5_0_server_list", "error", "no_network");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Throwable is caught above, so the instance is always cleared and step 19 is always
        // broadcast, which tells listeners the run has ended.
        synchronized (ServerManager.class) {
            instance = null;
        }
        broadcastStep(19);
        FlurryAgent.onEndSession(this.context);
    }

    /**
     * Stores the step and broadcasts it as the int extra "step".
     */
    private void broadcastStep(int step) {
        this.step = step;
        Intent intent = new Intent(AppBroadcasts.getStepAction());
        intent.putExtra("step", step);
        this.context.sendBroadcast(intent);
    }

    /**
     * Sends step 1, then 2 on failure or 3 on success; the return value reports whether any
     * activation exists afterward, which may be one saved earlier.
     */
    private boolean activateUser() {
        broadcastStep(1);
        logStep(1);
        int stepCode = 2;
        if (activate()) {
            stepCode = 3;
        }
        broadcastStep(stepCode);
        logStep(stepCode);
        return GlobalConfig.activation != null;
    }

    /**
     * Tries the sources in order: the API (which needs an activation), remote config, the cached
     * response file, then the bundled asset, stopping at the first that yields a list; steps 5 to
     * 8 mark which one did. forceVipFetch makes the asset replace whatever came before it.
     */
    private void fetchServerList() {
        List<Server> servers = null;
        broadcastStep(4);
        logStep(4);
        if (GlobalConfig.activation != null) {
            servers = fetchFromApi(GlobalConfig.activation);
            if (servers != null) {
                broadcastStep(5);
                logStatCount(5, "count", servers.size());
            }
        }
        if (servers == null) {
            servers = loadFromRemoteConfig();
            if (servers != null) {
                broadcastStep(6);
                logStatCount(6, "count", servers.size());
            }
        }
        if (servers == null) {
            servers = loadFromFile();
            if (servers != null) {
                broadcastStep(7);
                logStatCount(7, "count", servers.size());
            }
        }
        if (servers == null || forceVipFetch) {
            servers = loadFromAssets();
            if (servers != null) {
                broadcastStep(8);
                logStatCount(8, "count", servers.size());
            }
        }
        // When every source fails, step 9 is sent and GlobalConfig.servers keeps its previous
        // value.
        if (servers == null || servers.size() == 0) {
            broadcastStep(9);
            logStatCount(9, "count", 0);
            return;
        }
        // On success the list is cached, published to GlobalConfig and step 10 is sent.
        AppUtils.cacheServers(this.context, servers);
        GlobalConfig.servers = servers;
        broadcastStep(10);
        logStatCount(10, "count", servers.size());
    }

    /**
     * Requests an activation from the primary or backup endpoint. A non-VIP user keeps any result;
     * a VIP user keeps it only if the remain check passes. With no result, a gateway error event
     * is logged with the gateway and country, and ApiEndpoints is told of the error for whichever
     * domain was used.
     */
    private boolean activate() {
        AppUtils.resetState();
        String url = this.useBackupDomain ? ApiEndpoints.getBackupUrl(ApiEndpoints.Endpoint.ACTIVATE) : ApiEndpoints.getUrl(ApiEndpoints.Endpoint.ACTIVATE);
        ActivationInfo result = AppUtils.fetchActivation(this.context, url);
        if (result != null) {
            if (!AppVpn.getInstance().isVip()) {
                AppUtils.saveActivation(this.context, result);
                return true;
            } else if (AppUtils.checkRemain(result, this.useBackupDomain ? ApiEndpoints.getBackupUrl(ApiEndpoints.Endpoint.REMAIN) : ApiEndpoints.getUrl(ApiEndpoints.Endpoint.REMAIN))) {
                AppUtils.saveActivation(this.context, result);
                return true;
            } else {
                return false;
            }
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("gateway", ApiEndpoints.getGateway());
            params.put("country", AppUtils.getCountry(this.context));
            AnalyticsManager.logEventWithParams(this.context, "activate_gateway_error", params);
            if (this.useBackupDomain) {
                ApiEndpoints.onBackupGatewayError();
                return false;
            }
            ApiEndpoints.onGatewayError();
            return false;
        }
    }

    /**
     * Posts the activation credentials, a random nonce with its auth token, and the app identity
     * to the server-list endpoint. A non-empty parsed list is returned and the raw response saved
     * to the versioned file that loadFromFile reads; an empty list or any exception gives null, so
     * fetchServerList falls through to the next source.
     */
    private List<Server> fetchFromApi(ActivationInfo activation) {
        List<Server> servers = null;
        try {
            JSONObject data = new JSONObject();
            data.put("uid", activation.uid);
            data.put("token", activation.token);
            if (activation.userId > 0) {
                data.put("user_id", activation.userId);
            }
            String url = this.useBackupDomain ? ApiEndpoints.getBackupUrl(ApiEndpoints.Endpoint.SERVER_LIST) : ApiEndpoints.getUrl(ApiEndpoints.Endpoint.SERVER_LIST);
            // Nonce in the range 0 to 9999999; the auth header is derived from it, so both are
            // sent in the same request.
            String nonce = String.valueOf(new SecureRandom().nextInt(10000000));
            String authToken = AppUtils.generateAuthToken(this.context, nonce);
            data.put("nonce", nonce);
            data.put("app_package_name", this.context.getPackageName());
            data.put("app_ver_code", AppUtils.getVersionCode(this.context));
            data.put("app_ver_name", AppUtils.getVersionName(this.context));
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept-Encoding", "gzip");
            headers.put("X-Auth-Token", authToken);
            JSONObject response = new JSONObject(HttpClient.getInstance().postJson(url, headers, data));
            servers = parseServers(response);
            if (servers != null && servers.size() != 0) {
                // Written before normalizeLoad runs, so the cached file keeps the real load
                // values.
                FileUtils.write(getServerListPath(), response.toString(), "UTF-8");
                AppUtils.putTimestamp(this.context, "server_list_time", System.currentTimeMillis());
                if (dumpServerList) {
                    // The dump has every load set to 0 by normalizeLoad, which edits the response
                    // object in place.
                    String path = Environment.getExternalStorageDirectory().getPath() + "/server.json";
                    FileUtils.write(path, normalizeLoad(response).toString(), "UTF-8");
                    Log.w("VPN", "Server list(load removed) written to:" + path);
                }
            } else {
                servers = null;
            }
        } catch (UnauthorizedException e) {
            // Unauthorized replies get their own analytics event; all other failures are silent.
            AnalyticsManager.logEvent(this.context, "get_server_list_api_unauthorized");
            servers = null;
        } catch (Exception e) {
            servers = null;
        }
        return servers;
    }

    private List<Server> loadFromRemoteConfig() {
        List<Server> servers = null;
        try {
            JSONObject json = AnalyticsManager.getJsonConfig("server_list");
            // A null or empty config leaves the result null, and a config that parses to no
            // servers is turned into null as well.
            if (json != null && json.length() != 0 && (servers = parseServers(json)) != null && servers.size() == 0) {
                servers = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return servers;
    }

    /**
     * Reads the response that fetchFromApi saved for this app version; a missing file or a parse
     * error gives null.
     */
    private List<Server> loadFromFile() {
        List<Server> servers = null;
        try {
            String path = getServerListPath();
            if (new File(path).exists()) {
                servers = parseServers(new JSONObject(FileUtils.read(path, "UTF-8")));
                if (servers != null && servers.size() == 0) {
                    servers = null;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return servers;
    }

    /**
     * Last fallback: the server.json bundled in the app's assets.
     */
    private List<Server> loadFromAssets() {
        List<Server> servers = null;
        try {
            String json = AppUtils.readAsset(this.context, "server.json");
            if (json != null) {
                servers = parseServers(new JSONObject(json));
                if (servers != null && servers.size() == 0) {
                    servers = null;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return servers;
    }

    /**
     * Works on a copy of GlobalConfig.servers: blocked and failed hosts are moved out, then up to
     * perCountryLimit non-VIP servers per country are picked. With fewer than minServerCount
     * picks, failed then blocked servers are added back and the list is cut to maxServerCount; for
     * example 6 picks plus 8 failed plus 10 blocked gives 24, cut to 20. VIP users, or runs on the
     * backup domain, get every VIP server prepended.
     */
    private List<Server> selectServers() {
        List<Server> selected = new ArrayList<>(GlobalConfig.servers);
        broadcastStep(11);
        List<Server> blocked = extractBlocked(selected);
        broadcastStep(12);
        List<Server> failed = extractFailed(selected);
        broadcastStep(13);
        List<Server> serversSelected = new ArrayList<>();
        serversSelected.addAll(pickTopPerCountry(selected, perCountryLimit, false));
        if (serversSelected.size() < minServerCount) {
            serversSelected.addAll(failed);
            serversSelected.addAll(blocked);
            if (serversSelected.size() > maxServerCount) {
                serversSelected = serversSelected.subList(0, maxServerCount);
            }
        }
        if (GlobalConfig.isVipUser() || this.useBackupDomain) {
            serversSelected.addAll(0, filterVip(GlobalConfig.servers));
        }
        broadcastStep(14);
        // GlobalConfig gets the deduplicated list, while the caller gets the list before dedupe.
        GlobalConfig.selected = dedupe(serversSelected);
        return serversSelected;
    }

    /**
     * Keeps one server per host, the last one seen; the result follows the hash map's iteration
     * order, not the input order.
     */
    private List<Server> dedupe(List<Server> serverList) {
        Map<String, Server> map = new HashMap<>();
        for (Server server : serverList) {
            map.put(server.host, server);
        }
        return new ArrayList(map.values());
    }

    /**
     * Removes from the given list, and returns, servers whose host is in badHosts or in
     * ServerFilter.blockedHosts.
     */
    private List<Server> extractBlocked(List<Server> servers) {
        List<Server> blocked = new ArrayList<>();
        Iterator<Server> iter = servers.iterator();
        while (iter.hasNext()) {
            Server server = iter.next();
            if (badHosts.contains(server.host)) {
                blocked.add(server);
                iter.remove();
            } else {
                for (String blockedHost : ServerFilter.blockedHosts) {
                    if (server.host.equals(blockedHost)) {
                        blocked.add(server);
                        iter.remove();
                    }
                }
            }
        }
        return blocked;
    }

    /**
     * Removes and returns servers whose host is listed in server_failed.json, the invalid hosts
     * saved by an earlier ping run; a missing or unreadable file removes nothing.
     */
    private List<Server> extractFailed(List<Server> servers) {
        List<Server> failed = new ArrayList<>();
        try {
            String path = getFilePath("server_failed.json");
            if (new File(path).exists()) {
                JSONArray jsonArray = new JSONArray(FileUtils.read(path, "UTF-8"));
                Set<String> failedSet = new HashSet<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    failedSet.add(jsonArray.getString(i));
                }
                Iterator<Server> iter = servers.iterator();
                while (iter.hasNext()) {
                    Server server = iter.next();
                    if (failedSet.contains(server.host)) {
                        failed.add(server);
                        iter.remove();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return failed;
    }

    /**
     * Groups the servers whose vip flag equals vip by country and takes up to limit from each
     * group, highest load first. With limit 3, loads 10, 40, 40, 20, 5 give 40, 40, 20, with the
     * two 40s in random order. Groups are visited in hash map order.
     */
    private List<Server> pickTopPerCountry(List<Server> servers, int limit, boolean vip) {
        Map<String, List<Server>> groups = new HashMap<>();
        for (Server server : servers) {
            if (server.vip == vip) {
                if (!groups.containsKey(server.country)) {
                    groups.put(server.country, new ArrayList<>());
                }
                groups.get(server.country).add(server);
            }
        }
        // Higher load first; equal loads keep the random order of the shuffle before the sort
        Comparator<Server> comparator = new Comparator<Server>() {
            @Override
            public int compare(Server a, Server b) {
                return compareServers(a, b);
            }

            public int compareServers(Server a, Server b) {
                if (a.load > b.load) {
                    return -1;
                }
                if (a.load < b.load) {
                    return 1;
                }
                return 0;
            }
        };
        List<Server> picked = new ArrayList<>();
        for (List<Server> group : groups.values()) {
            // Collections.sort is stable, so the shuffle decides the order among servers with
            // equal load.
            Collections.shuffle(group);
            Collections.sort(group, comparator);
            picked.addAll(group.subList(0, Math.min(limit, group.size())));
        }
        return picked;
    }

    /**
     * Returns the VIP-flagged servers in input order.
     */
    private List<Server> filterVip(List<Server> servers) {
        List<Server> vipServers = new ArrayList<>();
        for (Server server : servers) {
            if (server.vip) {
                vipServers.add(server);
            }
        }
        return vipServers;
    }

    /**
     * Skipped when the VPN service status is anything other than 0. Step 16 means nothing was
     * saved (an empty selection, or the status changed during the pings), 17 means no server kept
     * an endpoint, and 18 means at least one did.
     */
    private void pingServers() {
        if (OpenVpnService.getStatus() != 0) {
            if (debug) {
                Log.w("VPN", "Stop ping servers, vpn status:" + OpenVpnService.getStatus());
                return;
            }
            return;
        }
        broadcastStep(15);
        logStatCount(15, "count", GlobalConfig.selected.size());
        List<Server> serversPinged = pingAndSave(GlobalConfig.selected);
        if (serversPinged == null) {
            broadcastStep(16);
            logStep(16);
            return;
        }
        int stepCode = serversPinged.size() > 0 ? 18 : 17;
        broadcastStep(stepCode);
        logStatCount(stepCode, "count", serversPinged.size());
    }

    /**
     * Pings the list in batches of batchSize; 170 servers with a batch of 80 run as 0-80, 80-160
     * and 160-170. Afterward, servers that still have endpoints count as valid and the rest as
     * invalid; both sets are reported to the ping endpoint and the valid servers are saved.
     * Returns null when the list is empty or the VPN status became non-zero.
     */
    private List<Server> pingAndSave(List<Server> serverList) {
        if (serverList == null || serverList.size() == 0) {
            return null;
        }
        for (int from = 0; from < serverList.size(); from += batchSize) {
            int to = from + batchSize;
            if (to > serverList.size()) {
                to = serverList.size();
            }
            if (debug) {
                Log.w("VPN", "Ping test from " + from + " to " + to);
            }
            ServerPinger pinger = new ServerPinger();
            pinger.setServers(serverList.subList(from, to));
            pinger.execute();
            if (debug) {
                Log.w("VPN", "Ping channels:" + pinger.getChannelCount() + ", failed:" + pinger.getFailedCount());
            }
            if (pinger.getFailedCount() > 0) {
                // Channel count rounded down to whole hundreds for the event, so 257 is sent as
                // "200+".
                int bucket = (pinger.getChannelCount() / 100) * 100;
                AnalyticsManager.logEventWithParam(this.context, "stat_4_2_0_server_test", "channel_err", bucket + "+");
            }
        }
        // Checked again because the pings take time and the VPN may have started meanwhile; in
        // that case the results are discarded.
        if (OpenVpnService.getStatus() != 0) {
            if (debug) {
                Log.w("VPN", "Stop save ping result, vpn status:" + OpenVpnService.getStatus());
            }
            return null;
        }
        List<Server> serversPinged = new ArrayList<>();
        JSONArray emptyChannels = new JSONArray();
        JSONArray validChannels = new JSONArray();
        int vipCount = 0;
        for (Server server : serverList) {
            if (server.getEndpoints() != null && server.getEndpoints().size() > 0) {
                serversPinged.add(server);
                validChannels.put(server.host);
                if (server.vip) {
                    vipCount++;
                }
            } else {
                emptyChannels.put(server.host);
            }
        }
        if (debug) {
            Log.w("VPN", "Ping test finished, valid:" + validChannels.length() + "(vip:" + vipCount + "), invalid:" + emptyChannels.length());
        }
        try {
            JSONObject result = new JSONObject();
            result.put("country", AppUtils.getCountry(this.context));
            result.put("network", AppUtils.getNetworkType(this.context));
            result.put("valid", validChannels);
            result.put("invalid", emptyChannels);
            sendPingResult(result);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (GlobalConfig.isVipUser()) {
            AnalyticsManager.logEventWithParam(this.context, "stat_4_5_0_server_list", "ping", "vip_server:" + vipCount);
        }
        // The invalid-host file is rewritten only when its last write is no longer fresh, so
        // within that window the earlier failed set stays in use.
        if (!AppUtils.isFresh(AppUtils.getTimestamp(this.context, "server_failed_time"))) {
            AppUtils.putTimestamp(this.context, "server_failed_time", System.currentTimeMillis());
            try {
                FileUtils.write(getFilePath("server_failed.json"), emptyChannels.toString(), "UTF-8");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        AppUtils.saveServers(this.context, serversPinged);
        // The ping time is stamped only when at least one server is valid, so a run where every
        // server failed does not count as fresh for hasFreshPingResult.
        if (serversPinged.size() > 0) {
            AppUtils.putTimestamp(this.context, "server_ping_time", System.currentTimeMillis());
        }
        return serversPinged;
    }

    /**
     * Sets load to 0 on every entry of the servers and vip_servers arrays, changing the given
     * object, and returns it.
     */
    private JSONObject normalizeLoad(JSONObject jsonObject) {
        resetLoad(jsonObject.optJSONArray("servers"));
        resetLoad(jsonObject.optJSONArray("vip_servers"));
        return jsonObject;
    }

    private void resetLoad(JSONArray array) {
        if (array != null && array.length() != 0) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject server = array.optJSONObject(i);
                if (server != null) {
                    try {
                        server.put("load", 0);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * A config in the object replaces the shared one; otherwise an earlier one is reused, falling
     * back to the common config. The servers array is required and getJSONArray throws if it is
     * missing; vip_servers is optional and is appended with the VIP flag.
     */
    private List<Server> parseServers(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("config")) {
            this.config = jsonObject.getJSONObject("config");
        }
        if (this.config == null) {
            this.config = loadCommonConfig();
        }
        JSONArray array = jsonObject.getJSONArray("servers");
        List<Server> servers = parseServerArray(array, false);
        if (jsonObject.has("vip_servers")) {
            servers.addAll(parseServerArray(jsonObject.getJSONArray("vip_servers"), true));
        }
        return servers;
    }

    /**
     * country and host are required, and getString throws JSONException when either is absent;
     * load defaults to 0. A server's own config overrides the shared one for its ports.
     */
    private ArrayList<Server> parseServerArray(JSONArray array, boolean vip) throws JSONException {
        ArrayList<Server> servers = new ArrayList<>();
        if (array.length() != 0) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonServer = array.getJSONObject(i);
                Server server = new Server(jsonServer.getString("country"));
                server.host = jsonServer.getString("host");
                server.load = jsonServer.optInt("load");
                server.vip = vip;
                if (jsonServer.optBoolean("is_bad", false)) {
                    badHosts.add(server.host);
                }
                if (jsonServer.has("config")) {
                    parsePorts(server, jsonServer.getJSONObject("config"));
                } else {
                    parsePorts(server, this.config);
                }
                servers.add(server);
            }
        }
        return servers;
    }

    /**
     * Builds the endpoint list in the order plain TCP, plain UDP, prior TCP, prior UDP; prior
     * ports also carry the obscure-key and control-channel-mtu values of their block. Entries that
     * are not numbers become port 0 through optInt, and a config with neither block leaves the
     * server with no endpoints.
     */
    private void parsePorts(Server server, JSONObject portConfig) {
        List<ServerEndpoint> channels = new ArrayList<>();
        if (portConfig.has("ports")) {
            JSONObject ports = portConfig.optJSONObject("ports");
            JSONArray tcpPorts = ports.optJSONArray("tcp");
            if (tcpPorts != null) {
                for (int i = 0; i < tcpPorts.length(); i++) {
                    channels.add(new TcpUdpPort(server.host, "tcp", tcpPorts.optInt(i)));
                }
            }
            JSONArray udpPorts = ports.optJSONArray("udp");
            if (udpPorts != null) {
                for (int i = 0; i < udpPorts.length(); i++) {
                    channels.add(new TcpUdpPort(server.host, "udp", udpPorts.optInt(i)));
                }
            }
        }
        if (portConfig.has("prior_ports")) {
            JSONObject priorPorts = portConfig.optJSONObject("prior_ports");
            String key = priorPorts.optString("obscure-key");
            int mtu = priorPorts.optInt("control-channel-mtu");
            JSONArray priorTcpPorts = priorPorts.optJSONArray("tcp");
            if (priorTcpPorts != null) {
                for (int i = 0; i < priorTcpPorts.length(); i++) {
                    channels.add(new PriorPort(key, mtu, server.host, "tcp", priorTcpPorts.optInt(i)));
                }
            }
            JSONArray priorUdpPorts = priorPorts.optJSONArray("udp");
            if (priorUdpPorts != null) {
                for (int i = 0; i < priorUdpPorts.length(); i++) {
                    channels.add(new PriorPort(key, mtu, server.host, "udp", priorUdpPorts.optInt(i)));
                }
            }
        }
        server.setEndpoints(channels);
    }

    private JSONObject loadCommonConfig() {
        return AnalyticsManager.getJsonConfig("common_config.json");
    }

    private String getFilePath(String filename) {
        return AppUtils.resolvePath(this.context, filename);
    }

    /**
     * The file name includes the app version name, so a list cached under another version is not
     * read.
     */
    private String getServerListPath() {
        return AppUtils.resolvePath(this.context, AppUtils.getVersionName(this.context) + "_server.json");
    }

    /**
     * Sends the STAT_KEYS event for the step with VPN, Wi-Fi and country parameters plus the
     * optional key and value, and the seconds since construction as its value; an index outside
     * the array or a time beyond 120 seconds sends nothing.
     */
    private void logStat(int stepIndex, String key, String value) {
        if (stepIndex >= 0 && stepIndex < STAT_KEYS.length) {
            int elapsedSeconds = (int) ((System.currentTimeMillis() - this.startTime) / 1000);
            if (elapsedSeconds >= 0 && elapsedSeconds <= 120) {
                Map<String, String> params = new HashMap<>();
                params.put("vpn_connected", OpenVpnService.isConnected() ? "yes" : "no");
                params.put("is_wifi", AppUtils.isWifi(this.context) ? "yes" : "no");
                params.put("country", AppUtils.getCountry(this.context));
                if (!(key == null || value == null)) {
                    params.put(key, value);
                }
                AnalyticsManager.logEventWithValue(this.context, STAT_KEYS[stepIndex], params, elapsedSeconds);
                if (debug) {
                    Log.w("VPN", "Activate step:" + STAT_KEYS[stepIndex] + ", key:" + key + ", value:" + value);
                }
            }
        }
    }

    private void logStatCount(int stepIndex, String key, int value) {
        logStat(stepIndex, key, String.valueOf(value));
    }

    private void logStep(int stepIndex) {
        logStat(stepIndex, null, null);
    }

    /**
     * Posts on a separate thread so the run does not wait for the reply; failures are only logged.
     */
    private void sendPingResult(final JSONObject data) {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (ServerManager.debug) {
                        Log.w("VPN", "Send ping result:" + String.valueOf(data));
                    }
                    String resp = HttpClient.getInstance().postJson(ApiEndpoints.getUrl(ApiEndpoints.Endpoint.SERVER_PING), data);
                    if (ServerManager.debug) {
                        Log.w("VPN", "Send ping result resp:" + resp);
                    }
                } catch (Throwable e) {
                    Log.w("VPN", "sendPingResult Exception:" + e.getMessage());
                }
            }
        }.start();
    }
}
