// Stand-in for the Du ad SDK's native ad: no ad server; c() loads plain placeholder content
// (answered on the main looper, no image URLs), a(View) registers a view for clicks, b()
// unregisters it.
package com.duapps.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class e {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private c_2 listener;
    private boolean loaded;
    private View registeredView;

    public e(Context context, int pid, int cacheSize) {
    }

    public void a(c_2 listener) {
        this.listener = listener;
    }

    public void c() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.a(e.this);
                }
            }
        });
    }

    public boolean a() {
        return loaded;
    }

    public void a(View view) {
        b();
        registeredView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.b(e.this);
                }
            }
        });
    }

    public void b() {
        if (registeredView != null) {
            registeredView.setOnClickListener(null);
            registeredView = null;
        }
    }

    /** Title. */
    public String d() {
        return loaded ? "Sponsored" : null;
    }

    /** Short description. */
    public String e() {
        return loaded ? "Placeholder ad (no ad server)" : null;
    }

    /** Icon URL: none. */
    public String f() {
        return null;
    }

    /** Cover image URL: none. */
    public String g() {
        return null;
    }

    /** Star rating: none. */
    public float h() {
        return 0;
    }

    /** Call to action. */
    public String i() {
        return loaded ? "Open" : null;
    }
}
