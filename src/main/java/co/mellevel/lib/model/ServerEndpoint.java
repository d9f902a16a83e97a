package co.mellevel.lib.model;

/**
 * One way to reach a server: its host with a protocol ("tcp" or "udp") and a port. The delay is
 * the last probe's round trip in ms, negative while unmeasured.
 */
public class ServerEndpoint {
    public String host;
    public String protocol;
    public int port;
    public int delay = -1;

    public ServerEndpoint(String host, String protocol, int port) {
        this.host = host;
        this.protocol = protocol;
        this.port = port;
    }

    public boolean isUdp() {
        return "udp".equalsIgnoreCase(protocol);
    }
}
