package co.mellevel.lib.openvpn;

/**
 * Idle timeout: stops the VPN once no packet went either way for the given number of seconds.
 */
public class TimeoutThread extends Thread {

    private final OpenVpnService service;
    private final long timeoutMillis;
    private volatile boolean active = true;

    public TimeoutThread(OpenVpnService service, int seconds) {
        super("TimeoutThread");
        this.service = service;
        this.timeoutMillis = seconds * 1000L;
    }

    /**
     * True until the thread ends, by the timeout or by an interrupt.
     */
    public boolean isActive() {
        return active && isAlive();
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        try {
            while (!isInterrupted()) {
                Thread.sleep(1000);
                long idleSince = Math.max(start, ClientThread.lastActive);
                if (System.currentTimeMillis() - idleSince >= timeoutMillis) {
                    active = false;
                    if (OpenVpnService.getInstance() == service) {
                        OpenVpnService.stopVpn();
                    }
                    return;
                }
            }
        } catch (InterruptedException e) {
            // stopped with the service
        }
        active = false;
    }
}
