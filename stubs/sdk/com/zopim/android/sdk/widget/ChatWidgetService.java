// Stand-in for the Zopim floating chat widget service: no chat server; nothing to show.
package com.zopim.android.sdk.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ChatWidgetService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
