package co.mellevel.lib.openvpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import co.mellevel.lib.util.AppUtils;
import co.mellevel.lib.util.FileUtils;

import org.json.JSONObject;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Brings one tunnel up: reads the endpoint that AppVpn wrote at configPath, connects to it outside
 * the VPN, builds the interface and hands both to the client thread. Status: 3 connecting,
 * 4 interface up (the service starts the client thread), 8 connected, 0 ended. Errors: 1 the
 * endpoint refused or did not answer, 2 no network, 5 the interface could not be built.
 */
public class VpnManager implements Runnable {

    public interface StatusListener {
        void onStatusChanged(int status);

        void onError(int code, String msg);
    }

    private static final int CONNECT_TIMEOUT = 10000;
    private static final String ADDRESS = "10.8.0.2";

    static String configPath;
    /** The manager of the session being brought up; the client thread takes its connection. */
    static volatile VpnManager current;
    private static String startHost;
    private static int startStatus = 3;

    private final VpnService service;
    private final VpnService.Builder builder;
    private final StatusListener listener;
    private volatile int status;
    private volatile boolean stopped;
    private Socket socket;
    private DatagramSocket datagramSocket;
    private ParcelFileDescriptor tun;

    public VpnManager(VpnService service, VpnService.Builder builder, StatusListener listener) {
        this.service = service;
        this.builder = builder;
        this.listener = listener;
    }

    /**
     * The next session connects to host in place of the configured one and reports status, in
     * place of 3, as it starts; adultRegion is not used by this tunnel.
     */
    public static void start(String host, int status, boolean adultRegion) {
        startHost = host;
        startStatus = status > 0 ? status : 3;
    }

    public void start() {
        current = this;
        ClientThread.bytesIn = 0;
        ClientThread.bytesOut = 0;
        ClientThread.lastActive = System.currentTimeMillis();
        new Thread(this, "VpnManager").start();
    }

    public int getStatus() {
        return status;
    }

    Socket getSocket() {
        return socket;
    }

    DatagramSocket getDatagramSocket() {
        return datagramSocket;
    }

    ParcelFileDescriptor getInterface() {
        return tun;
    }

    @Override
    public void run() {
        String host = startHost;
        int first = startStatus;
        startHost = null;
        startStatus = 3;
        if (!report(first)) return;
        try {
            JSONObject config = new JSONObject(FileUtils.read(configPath, "UTF-8"));
            if (host == null) host = config.getString("host");
            String protocol = config.optString("protocol", "tcp");
            int port = config.getInt("port");

            if (!AppUtils.hasNetwork(service)) {
                fail(2, "No network");
                return;
            }

            InetSocketAddress address = new InetSocketAddress(host, port);
            try {
                if ("udp".equalsIgnoreCase(protocol)) {
                    datagramSocket = new DatagramSocket();
                    service.protect(datagramSocket);
                    datagramSocket.connect(address);
                    // The endpoint answers every datagram; a one-byte probe tells whether it is there.
                    datagramSocket.setSoTimeout(CONNECT_TIMEOUT);
                    datagramSocket.send(new DatagramPacket(new byte[1], 1));
                    datagramSocket.receive(new DatagramPacket(new byte[1], 1));
                    datagramSocket.setSoTimeout(0);
                } else {
                    socket = new Socket();
                    socket.connect(address, CONNECT_TIMEOUT);
                    service.protect(socket);
                    socket.setTcpNoDelay(true);
                }
            } catch (Exception e) {
                fail(1, "Endpoint " + host + ":" + port + " " + e.getMessage());
                return;
            }
            if (stopped) {
                disconnect();
                return;
            }

            try {
                builder.addAddress(InetAddress.getByName(ADDRESS), 32);
                builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
                builder.setSession(host);
                tun = builder.establish();
            } catch (Exception e) {
                Log.w("openvpn", "Build interface exception:" + e.getMessage());
            }
            if (stopped) {
                disconnect();
                return;
            }
            if (tun == null) {
                fail(5, "The VPN interface could not be built");
                return;
            }
            report(4);
        } catch (Exception e) {
            fail(1, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Called by the client thread once it relays packets.
     */
    void onClientStarted() {
        report(8);
    }

    /**
     * Ends the session at any step: a connect in progress fails on the closed socket and reports
     * nothing. The end is reported as status 0 unless it was reported already.
     */
    public void disconnect() {
        boolean report;
        synchronized (this) {
            stopped = true;
            report = status != 0;
            status = 0;
        }
        if (current == this) current = null;
        close(socket);
        close(datagramSocket);
        close(tun);
        if (report) listener.onStatusChanged(0);
    }

    private boolean report(int newStatus) {
        synchronized (this) {
            if (stopped) return false;
            status = newStatus;
        }
        listener.onStatusChanged(newStatus);
        return true;
    }

    private void fail(int code, String msg) {
        if (stopped) return;
        listener.onError(code, msg);
        report(0);
    }

    static void close(Object closeable) {
        try {
            if (closeable instanceof Closeable) ((Closeable) closeable).close();
        } catch (Exception e) {
            // already closed
        }
    }
}
