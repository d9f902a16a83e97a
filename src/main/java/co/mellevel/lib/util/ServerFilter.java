package co.mellevel.lib.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts that the selection moves behind the other servers, to be used only as fallbacks.
 */
public class ServerFilter {
    public static List<String> blockedHosts = new ArrayList<>();
}
