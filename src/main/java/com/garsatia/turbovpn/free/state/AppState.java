package com.garsatia.turbovpn.free.state;

/**
 * Choices shared between screens for the life of the process.
 */
public class AppState {
    /**
     * True when the user picked the "fastest server" row, so the next connection selects the server.
     */
    public static boolean autoSelectServer = false;
}
