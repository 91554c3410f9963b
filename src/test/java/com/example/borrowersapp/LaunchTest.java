/*
 * Starts the app the way a device launcher does and saves a picture of the first screen. The
 * launch intent comes from the package manager, so the test fails if the manifest names no
 * LAUNCHER activity or names one other than MainActivity. The activity is then built from that
 * intent, drawn with native graphics into a bitmap the size of its window, and written out as a
 * PNG.
 */
package com.example.borrowersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host: the manifest's LAUNCHER activity, started the way a device starts
 * it, drawn to target/launch-screen.png (the README's start command runs this test alone).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchTest {

    @Test
    public void launcherStartsTheLoginScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("the manifest names a LAUNCHER activity", launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup()) {
            Activity activity = controller.get();
            assertNotNull(activity.findViewById(R.id.btnSignIn));

            View root = activity.getWindow().getDecorView();
            // The Config qualifiers fix the window size, so the bitmap has the same dimensions on
            // every run.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The screenshot.dir system property picks the folder, defaulting to target. The
            // length check after the stream closes confirms PNG data was written.
            File out = new File(System.getProperty("screenshot.dir", "target"), "launch-screen.png");
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            assertTrue(out.length() > 0);
        }
    }
}
