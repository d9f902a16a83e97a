package co.mellevel.lib.openvpn;

/**
 * Traffic cap of a session: stops the VPN once the bytes relayed both ways reach the threshold.
 */
public class TrafficThread extends Thread {

    private final long threshold;

    public TrafficThread(int threshold) {
        super("TrafficThread");
        this.threshold = threshold;
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                Thread.sleep(1000);
                if (ClientThread.bytesIn + ClientThread.bytesOut >= threshold) {
                    OpenVpnService.stopVpn();
                    return;
                }
            }
        } catch (InterruptedException e) {
            // stopped with the service
        }
    }
}
