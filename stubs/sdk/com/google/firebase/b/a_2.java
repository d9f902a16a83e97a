// Stand-in for Firebase remote config: no config server. A fetch completes at once (a real
// completed Task) with nothing new, so activating changes nothing and every key reads as "".
package com.google.firebase.b;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class a_2 {
    private static final a_2 instance = new a_2();
    private f settings = new f.a_2().a();

    public static a_2 a() {
        return instance;
    }

    public void a(f settings) {
        this.settings = settings;
    }

    public d c() {
        return new d(settings);
    }

    /** Fetch, values older than cacheExpirationSeconds counting as stale. */
    public Task<Void> a(long cacheExpirationSeconds) {
        return Tasks.forResult(null);
    }

    /** Activate the last fetched values: there are none. */
    public boolean b() {
        return false;
    }

    public String a(String key) {
        return "";
    }
}
