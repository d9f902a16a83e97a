// Stand-in for the Zopim connection state.
package com.zopim.android.sdk.model;

public class Connection {
    private final Status status;

    public Connection(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public enum Status {
        DISCONNECTED, CONNECTED
    }
}
