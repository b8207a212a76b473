/*
 * Drives the app from its launcher activity as the Android host would, with no device. Each pass
 * runs the main looper and takes the next intent the app started. If that intent names a
 * component, the pass pauses and stops the current activity and builds the named one. Every launch
 * restarts the quiet timer, so the run ends only after 6 s with no new activity, and the last
 * activity built is drawn to target/screen.png.
 */
package com.quamerex.mikrotek_manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.NewsServer;
import standin.RouterServer;

/**
 * The start (mvn -q test-compile exec:exec): does the Android host's part under Robolectric and no
 * more. It starts the stand-in servers in stubs/, launches the launcher activity _1000, runs the
 * main thread as Android would and launches each activity the app asks for, until nothing new is
 * asked for 6 s; then it saves a screenshot of the screen reached to target/screen.png and prints
 * which activity that is.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        RouterServer.start();
        NewsServer.start();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(_1000.class).setup();
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 6000) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                controller.pause().stop();
                // The target class comes from the intent's component name, so any activity in the
                // app can be followed, and building with the intent passes its extras on.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                controller = Robolectric.buildActivity(type, next).setup();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
        Activity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the picture covers the whole window
        // as it was last drawn.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen reached: " + activity.getClass().getSimpleName() + " (target/screen.png)");
    }
}
