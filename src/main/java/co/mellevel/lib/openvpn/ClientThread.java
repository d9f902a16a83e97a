/*
 * Runs in two threads: run reads packets from the interface and sends them to the endpoint, and a
 * ClientReceiver thread reads from the endpoint and writes into the interface. Both use the socket
 * and interface of the VpnManager that was current when this object was built. The static counters
 * it updates are read by the traffic and idle-timeout threads. Whichever direction ends first
 * calls finish, which closes both interface channels. The stopped flag makes every later finish
 * return at once.
 */
package co.mellevel.lib.openvpn;

import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Relays packets both ways between the VPN interface and the endpoint connection of the session
 * the manager brought up: over TCP a packet goes as a 2-byte big-endian length and its bytes, over
 * UDP one datagram is one packet. The listener hears when the relay ends by itself, not after
 * stopClient.
 */
public class ClientThread extends Thread {

    public interface ClientListener {
        void onStarted();

        void onStopped();

        void onError(String msg);
    }

    /**
     * The outgoing read buffer; a packet of this size still fits the 2-byte length prefix.
     */
    private static final int MAX_PACKET = 32767;

    /** Bytes of this session from the endpoint and to it, and when the last packet went by. */
    static volatile long bytesIn;
    /**
     * VpnManager.start resets both counters to 0 and lastActive to the current time for each
     * session.
     */
    static volatile long bytesOut;
    static volatile long lastActive;

    private final VpnManager manager;
    private ClientListener listener;
    private volatile boolean stopped;
    private FileChannel tunIn;
    private FileChannel tunOut;

    public ClientThread(OpenVpnService service) {
        super("ClientThread");
        // Taken at construction, so a later session that replaces current does not change this
        // thread's connection.
        manager = VpnManager.current;
    }

    public void setListener(ClientListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // A missing manager or interface ends the relay at once with an error.
        ParcelFileDescriptor tun = manager == null ? null : manager.getInterface();
        if (tun == null) {
            finish("No VPN interface");
            return;
        }
        final Socket socket = manager.getSocket();
        final DatagramSocket datagramSocket = manager.getDatagramSocket();
        // Shares the lock with stopClient. If stopClient ran first, no channels are opened;
        // otherwise stopClient will find and close these.
        synchronized (this) {
            if (stopped) return;
            tunIn = new FileInputStream(tun.getFileDescriptor()).getChannel();
            tunOut = new FileOutputStream(tun.getFileDescriptor()).getChannel();
        }
        new Thread("ClientReceiver") {
            @Override
            public void run() {
                receive(socket, datagramSocket);
            }
        }.start();
        if (listener != null) listener.onStarted();
        // Tells VpnManager to report status 8, connected.
        manager.onClientStarted();

        String error = null;
        try {
            // A null socket means the session is UDP and datagrams are sent instead.
            OutputStream out = socket == null ? null : socket.getOutputStream();
            ByteBuffer packet = ByteBuffer.allocate(MAX_PACKET);
            while (!stopped) {
                packet.clear();
                // Blocks until the interface yields a packet. -1 means the interface is closed.
                int n = tunIn.read(packet);
                if (n < 0) break;
                if (n == 0) continue;
                if (out != null) {
                    byte[] frame = new byte[n + 2];
                    // Big-endian length. Example: n = 1300 gives the bytes 0x05 and 0x14.
                    frame[0] = (byte) (n >> 8);
                    frame[1] = (byte) n;
                    System.arraycopy(packet.array(), 0, frame, 2, n);
                    out.write(frame);
                } else {
                    datagramSocket.send(new DatagramPacket(packet.array(), n));
                }
                bytesOut += n;
                lastActive = System.currentTimeMillis();
            }
        } catch (Exception e) {
            error = String.valueOf(e);
        }
        finish(error);
    }

    private void receive(Socket socket, DatagramSocket datagramSocket) {
        String error = null;
        try {
            // 65535 is the largest length an unsigned 2-byte prefix can give.
            byte[] buffer = new byte[65535];
            if (socket != null) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (!stopped) {
                    // Reads the frame length, 0 to 65535. The end of the stream throws
                    // EOFException, which ends the relay without an error.
                    int n = in.readUnsignedShort();
                    in.readFully(buffer, 0, n);
                    write(buffer, n);
                }
            } else {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                while (!stopped) {
                    // receive shrinks the packet's length to the datagram it got, so the length is
                    // reset before each call.
                    packet.setLength(buffer.length);
                    datagramSocket.receive(packet);
                    // Empty datagrams are skipped.
                    if (packet.getLength() > 0) write(buffer, packet.getLength());
                }
            }
        } catch (EOFException e) {
            // the endpoint ended the connection
        } catch (Exception e) {
            error = String.valueOf(e);
        }
        finish(error);
    }

    private void write(byte[] buffer, int length) throws Exception {
        ByteBuffer packet = ByteBuffer.wrap(buffer, 0, length);
        // Loops because one write may not take the whole packet.
        while (packet.hasRemaining()) {
            tunOut.write(packet);
        }
        bytesIn += length;
        lastActive = System.currentTimeMillis();
    }

    /**
     * Ends the relay once, from either direction; the listener hears it unless stopClient came first.
     */
    private void finish(String error) {
        // Locked with stopClient so only one caller closes the channels and changes the flag.
        synchronized (this) {
            if (stopped) return;
            stopped = true;
            VpnManager.close(tunIn);
            VpnManager.close(tunOut);
        }
        if (listener == null) return;
        if (error != null) {
            listener.onError(error);
        } else {
            listener.onStopped();
        }
    }

    /**
     * Setting stopped first means a finish that follows is silent, so the listener is not told
     * about a stop it asked for. The interrupt is for a thread that is still waiting.
     */
    public synchronized void stopClient() {
        stopped = true;
        VpnManager.close(tunIn);
        VpnManager.close(tunOut);
        interrupt();
    }
}
