package co.mellevel.lib.util;

import co.mellevel.lib.model.ActivationInfo;
import co.mellevel.lib.model.Server;

import java.util.ArrayList;
import java.util.List;

/**
 * The server pipeline's results: the activation, the whole server list, the servers selected for
 * pinging (after a ping, the reachable ones) and the reachable VIP servers.
 */
public class GlobalConfig {
    public static ActivationInfo activation;
    public static List<Server> servers = new ArrayList<>();
    public static List<Server> selected = new ArrayList<>();
    public static List<Server> vipServers = new ArrayList<>();

    public static boolean isVipUser() {
        return activation != null && activation.vip && !activation.expired;
    }
}
