// Stand-in for the Zopim chat API: no chat server, so the connection never changes and the
// observers kept here are never told of one.
package com.zopim.android.sdk.api;

import com.zopim.android.sdk.data.observers.ConnectionObserver;

import java.util.ArrayList;
import java.util.List;

public class ZopimChatApi {
    private static final DataSource dataSource = new DataSource();

    public static DataSource getDataSource() {
        return dataSource;
    }

    public static class DataSource {
        private final List<ConnectionObserver> observers = new ArrayList<>();

        public void addConnectionObserver(ConnectionObserver observer) {
            observers.add(observer);
        }

        public void deleteConnectionObserver(ConnectionObserver observer) {
            observers.remove(observer);
        }
    }
}
