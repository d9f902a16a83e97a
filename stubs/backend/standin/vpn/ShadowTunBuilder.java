/*
 * Stands in for the phone's tun device, which Robolectric does not have (VpnService.Builder.establish
 * returns null there): establish() hands back a descriptor that is one end of a loopback socket
 * pair, and the run holds the other end (getHeldEnd). What the run writes there is what the app
 * reads from the interface (packets going out); what the app writes to the interface comes out
 * there. Unlike a tun device it is a stream, so a run writes one packet and waits for it before
 * the next. Registered in src/test/resources/robolectric.properties.
 */
package standin.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    private static volatile SocketChannel heldEnd;
    /** The app's ends, kept so that none is collected and closed under the app. */
    private static final List<SocketChannel> deviceEnds = new CopyOnWriteArrayList<>();

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ServerSocketChannel server = ServerSocketChannel.open();
        try {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            SocketChannel held = SocketChannel.open(server.getLocalAddress());
            SocketChannel device = server.accept();
            held.socket().setTcpNoDelay(true);
            device.socket().setTcpNoDelay(true);
            deviceEnds.add(device);
            heldEnd = held;
            return new ParcelFileDescriptor(fileDescriptor(device));
        } finally {
            server.close();
        }
    }

    /** The run's end of the last interface built, or null before any. */
    public static SocketChannel getHeldEnd() {
        return heldEnd;
    }

    /**
     * The channel's descriptor. The JDK keeps it private and java.base is not open to reflection,
     * so it is read through Unsafe, which the jdk.unsupported module offers.
     */
    private static FileDescriptor fileDescriptor(SocketChannel channel) throws IOException {
        try {
            Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            Field fd = channel.getClass().getDeclaredField("fd");
            return (FileDescriptor) unsafe.getObject(channel, unsafe.objectFieldOffset(fd));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
