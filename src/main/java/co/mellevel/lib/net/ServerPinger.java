/*
 * Works on the servers' own endpoint objects. Probes run on a pool of up to 32 threads and each
 * probe writes its endpoint's delay. execute waits at most twice TIMEOUT, then keeps only
 * endpoints with a non-negative delay. channelCount and failedCount give the totals of the last
 * run.
 */
package co.mellevel.lib.net;

import co.mellevel.lib.model.Server;
import co.mellevel.lib.model.ServerEndpoint;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Probes every endpoint of the servers at once: a TCP endpoint must accept a connection, a UDP
 * endpoint must answer a datagram, each within TIMEOUT ms. Endpoints that fail are dropped from
 * their server; the rest are ordered fastest first, and the server's delay is its fastest one
 * (-1 when none is left).
 */
public class ServerPinger {
    /**
     * Applies to each connect or receive; the pool wait is twice this, 6000 ms.
     */
    private static final int TIMEOUT = 3000;
    private List<Server> servers = new ArrayList<>();
    private int channelCount;
    private int failedCount;

    public void setServers(List<Server> servers) {
        this.servers = servers;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public void execute() {
        List<ServerEndpoint> all = new ArrayList<>();
        for (Server server : servers) {
            all.addAll(server.getEndpoints());
        }
        channelCount = all.size();
        failedCount = 0;
        // With no endpoints, every server is marked unmeasured and failedCount stays 0.
        if (all.isEmpty()) {
            for (Server server : servers) {
                server.delay = -1;
            }
            return;
        }
        // Example: 10 endpoints get 10 threads. 100 endpoints share 32 threads in turns, and a
        // probe still queued when the wait ends keeps delay -1 and counts as failed.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(32, all.size()));
        for (final ServerEndpoint endpoint : all) {
            // Reset before the probe is queued, so an endpoint whose probe never finishes reads as
            // failed below.
            endpoint.delay = -1;
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    endpoint.delay = probe(endpoint);
                }
            });
        }
        pool.shutdown();
        try {
            // Returns when every probe is done or after 6000 ms, whichever comes first.
            pool.awaitTermination(TIMEOUT * 2, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
        }
        // Interrupts probes still running so pool threads do not linger.
        pool.shutdownNow();
        for (Server server : servers) {
            List<ServerEndpoint> alive = new ArrayList<>();
            for (ServerEndpoint endpoint : server.getEndpoints()) {
                // A delay of 0 ms counts as alive, since only a negative delay marks a failure.
                if (endpoint.delay >= 0) {
                    alive.add(endpoint);
                } else {
                    failedCount++;
                }
            }
            Collections.sort(alive, new Comparator<ServerEndpoint>() {
                @Override
                public int compare(ServerEndpoint a, ServerEndpoint b) {
                    // Subtraction cannot overflow here: every delay kept is between 0 and a few
                    // seconds.
                    return a.delay - b.delay;
                }
            });
            server.setEndpoints(alive);
            // Example: alive endpoints of 40 and 120 ms give the server a delay of 40.
            server.delay = alive.isEmpty() ? -1 : alive.get(0).delay;
        }
    }

    /**
     * The round trip in ms, or -1 when the endpoint did not answer.
     */
    private static int probe(ServerEndpoint endpoint) {
        // The time measured includes resolving the host name as well as the connect or the round
        // trip.
        long start = System.nanoTime();
        try {
            InetSocketAddress address = new InetSocketAddress(endpoint.host, endpoint.port);
            if (endpoint.isUdp()) {
                // Succeeds only if some datagram comes back within TIMEOUT; any reply counts.
                DatagramSocket socket = new DatagramSocket();
                try {
                    socket.setSoTimeout(TIMEOUT);
                    socket.connect(address);
                    // Shaped as a client's session reset: opcode, random session id, no acks,
                    // packet id 0.
                    byte[] probe = new byte[14];
                    // Bytes 1 to 8 stay random; byte 0 and bytes 9 to 13 are set just below.
                    new SecureRandom().nextBytes(probe);
                    probe[0] = 0x38;
                    for (int i = 9; i < probe.length; i++) {
                        probe[i] = 0;
                    }
                    socket.send(new DatagramPacket(probe, probe.length));
                    // Only the arrival of a reply matters; its content is not read.
                    socket.receive(new DatagramPacket(new byte[1500], 1500));
                } finally {
                    socket.close();
                }
            } else {
                Socket socket = new Socket();
                try {
                    // The TCP probe ends once the connection is made; no data is sent.
                    socket.connect(address, TIMEOUT);
                } finally {
                    socket.close();
                }
            }
            // Nanoseconds to milliseconds. Example: 42,500,000 ns gives 42.
            return (int) ((System.nanoTime() - start) / 1000000L);
        } catch (Throwable e) {
            // A timeout, an unresolved host, a refusal or any other error all give -1.
            return -1;
        }
    }
}
