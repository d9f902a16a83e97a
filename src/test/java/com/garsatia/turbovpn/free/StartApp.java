package com.garsatia.turbovpn.free;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import co.mellevel.lib.AppVpn;

import com.garsatia.turbovpn.free.service.AppService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import standin.backend.StandInBackend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: Robolectric hosts the app. It starts the stand-in back end (the manifest's
 * vpn_sdk_api setting points at it), lets Robolectric create the application from the manifest,
 * opens the launcher activity, waits for the server list and writes target/main-screen.png.
 * Not part of the default test run: `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @BeforeClass
    public static void startBackend() {
        StandInBackend.ensureStarted();
    }

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        Class<? extends Activity> launcherClass = Class.forName(found.get(0).activityInfo.name)
                .asSubclass(Activity.class);
        // The screen's endless animations would keep Robolectric's frame clock running for ever:
        // frames come only when the run moves the clock.
        ShadowChoreographer.setPaused(true);
        // Robolectric binds no service by itself: hand it AppService's binder, as a device would.
        AppService service = Robolectric.buildService(AppService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AppService.class), service.onBind(launcher));
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();

        long deadline = System.currentTimeMillis() + 60000;
        while (!AppVpn.getInstance().hasNodes() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // A few frames, so the toolbar's menu (flag, app wall) is built.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue("the server list did not load", AppVpn.getInstance().hasNodes());
        System.out.println("Server list loaded: " + AppVpn.getInstance().getNodes().size() + " nodes");

        // Frames are paused, so lay the window out once at the screen's size before drawing it.
        View root = activity.getWindow().getDecorView();
        android.util.DisplayMetrics screen = context.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, screen.widthPixels, screen.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen written to " + png.getAbsolutePath());
        assertTrue(png.length() > 0);
    }
}
