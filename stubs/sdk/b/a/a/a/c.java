// Stand-in for the crash reporting SDK's entry point: no crash report server, so starting its
// kits sets nothing up and crashes are left to the platform.
package b.a.a.a;

import android.content.Context;

public class c {

    public static void a(Context context, com.a.a.a_2... kits) {
    }
}
