/*
 * Stands in for the system's marking of a UDP socket as outside the VPN: the real
 * VpnService.protect(DatagramSocket) reaches an Android-only method on the JVM. Like Robolectric's
 * protect(Socket) it answers true; everything else is Robolectric's ShadowVpnService.
 * Registered in src/test/resources/robolectric.properties.
 */
package standin.vpn;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowVpnProtect extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
