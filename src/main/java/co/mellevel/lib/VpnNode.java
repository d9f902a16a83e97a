/*
 * Wraps a Server so it can be passed between components. Equality and hash use only the host.
 * writeToParcel writes the server fields, then an endpoint count and each endpoint with a flag
 * telling PriorPort from a plain port. CREATOR reads them back in the same order and rebuilds
 * every endpoint with the server's host. Name and flag are not written: the Server constructor
 * derives them again from the country. type is not written either, so it comes back as 0.
 */
package co.mellevel.lib;

import android.os.Parcel;
import android.os.Parcelable;

import co.mellevel.lib.model.PriorPort;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.model.ServerEndpoint;
import co.mellevel.lib.model.TcpUdpPort;

import java.util.ArrayList;
import java.util.List;

/**
 * A server the VPN can connect to, through its first endpoint (the fastest one after a ping).
 * Two nodes are equal when they name the same host.
 */
public class VpnNode implements Parcelable {
    private final Server server;

    public VpnNode(Server server) {
        this.server = server;
    }

    public Server getServer() {
        return server;
    }

    public ServerEndpoint getEndpoint() {
        // Null for a server with no endpoints.
        return server.getEndpoints().isEmpty() ? null : server.getEndpoints().get(0);
    }

    public String getFlag() {
        return server.flag;
    }

    @Override
    public boolean equals(Object o) {
        // A node whose host is null equals nothing, itself included, so indexOf cannot find it.
        return o instanceof VpnNode && server.host != null && server.host.equals(((VpnNode) o).server.host);
    }

    @Override
    public int hashCode() {
        // Uses the same host field as equals, so equal nodes hash alike.
        return server.host == null ? 0 : server.host.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel exactly.
        out.writeString(server.country);
        out.writeString(server.host);
        out.writeInt(server.load);
        out.writeInt(server.vip ? 1 : 0);
        out.writeInt(server.delay);
        out.writeInt(server.getEndpoints().size());
        for (ServerEndpoint endpoint : server.getEndpoints()) {
            // The flag tells the reader whether to expect the two extra PriorPort fields.
            boolean prior = endpoint instanceof PriorPort;
            out.writeInt(prior ? 1 : 0);
            out.writeString(endpoint.protocol);
            out.writeInt(endpoint.port);
            out.writeInt(endpoint.delay);
            if (prior) {
                out.writeString(((PriorPort) endpoint).obscureKey);
                out.writeInt(((PriorPort) endpoint).mtu);
            }
        }
    }

    public static final Creator<VpnNode> CREATOR = new Creator<VpnNode>() {
        @Override
        public VpnNode createFromParcel(Parcel in) {
            // The constructor fills name and flag from the country read here.
            Server server = new Server(in.readString());
            server.host = in.readString();
            server.load = in.readInt();
            server.vip = in.readInt() == 1;
            server.delay = in.readInt();
            List<ServerEndpoint> endpoints = new ArrayList<>();
            // The count written by writeToParcel sets how many endpoints are read.
            for (int i = in.readInt(); i > 0; i--) {
                boolean prior = in.readInt() == 1;
                String protocol = in.readString();
                int port = in.readInt();
                int delay = in.readInt();
                // The PriorPort starts with a null key and an MTU of 0, and both are filled from
                // the parcel just below.
                ServerEndpoint endpoint = prior ? new PriorPort(null, 0, server.host, protocol, port)
                        : new TcpUdpPort(server.host, protocol, port);
                if (prior) {
                    ((PriorPort) endpoint).obscureKey = in.readString();
                    ((PriorPort) endpoint).mtu = in.readInt();
                }
                // The probe delay is restored, so the order of endpoints and getEndpoint's choice
                // stay as they were.
                endpoint.delay = delay;
                endpoints.add(endpoint);
            }
            server.setEndpoints(endpoints);
            return new VpnNode(server);
        }

        @Override
        public VpnNode[] newArray(int size) {
            return new VpnNode[size];
        }
    };
}
