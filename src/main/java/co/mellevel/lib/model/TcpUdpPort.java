package co.mellevel.lib.model;

/**
 * A plain port of a server's "ports" config.
 */
public class TcpUdpPort extends ServerEndpoint {
    public TcpUdpPort(String host, String protocol, int port) {
        super(host, protocol, port);
    }
}
