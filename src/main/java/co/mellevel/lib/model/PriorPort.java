package co.mellevel.lib.model;

/**
 * A port of a server's "prior_ports" config, which also carries the obscure key and the control
 * channel MTU shared by all prior ports of that server.
 */
public class PriorPort extends ServerEndpoint {
    public String obscureKey;
    public int mtu;

    public PriorPort(String obscureKey, int mtu, String host, String protocol, int port) {
        super(host, protocol, port);
        this.obscureKey = obscureKey;
        this.mtu = mtu;
    }
}
