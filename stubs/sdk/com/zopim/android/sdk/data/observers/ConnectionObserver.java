// Stand-in for the Zopim connection observer.
package com.zopim.android.sdk.data.observers;

import com.zopim.android.sdk.model.Connection;

public abstract class ConnectionObserver {
    public abstract void update(Connection connection);
}
