/*
 * Launches the app as the launcher would and saves a picture of the first screen. It resolves the
 * launcher activity from the package manifest and builds it with that intent. A StandInDevice then
 * advertises so the scan can find and connect to it, and the main looper idles so the connection
 * steps run. The window is drawn into a bitmap and saved as PNG, and the connection flag, read
 * through MainActivity.mainActivity, is printed.
 */
package com.dortavan.dmsplusplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dortavan.dmsplusplus.stubs.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start: mvn -q test -Dtest=StartApp. The screen is tall enough to show every row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h900dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInDevice dms = new StandInDevice();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(found.activityInfo.packageName, found.activityInfo.name);
        // The class is loaded by name from the resolved info, so whichever activity the manifest
        // marks as launcher is started.
        Activity activity = Robolectric.buildActivity(Class.forName(found.activityInfo.name).asSubclass(Activity.class), launcher)
                .setup().get();
        dms.advertise();
        // Without this idle the posted scan result never runs and the status would print as not
        // connected.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // The size comes from the decor view as laid out by setup; the h900dp qualifier makes it
        // tall enough for every row.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        boolean connected = MainActivity.mainActivity.getDrivermateService().getConnectedStatus();
        System.out.println((connected ? "Connected to DMS " : "Not connected to DMS ") + StandInDevice.ADDRESS
                + "; screen saved to target/screen.png");
    }
}
