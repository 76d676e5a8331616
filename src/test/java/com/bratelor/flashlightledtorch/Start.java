/*
 * Launches MainActivity on Robolectric with native drawing, renders its window into
 * target/screen.png and prints the power label with the checked mode. It also holds device(),
 * which MainActivityTest calls before building an activity.
 */
package com.bratelor.flashlightledtorch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RadioButton;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app on its host, Robolectric, as a user starts it: {@code mvn -q test -Dtest=Start}.
 * Draws the screen into target/screen.png and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** The host's part: Robolectric's device has no camera flash and decodes no media. */
    static void device(boolean cameraAllowed) {
        // Reports a camera flash, so the activity passes its flash check.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Leaving the grant out lets tests see the permission request.
        if (cameraAllowed) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        // Registers empty media info for both raw sounds under their android.resource URI, so
        // Robolectric's MediaPlayer accepts those sources.
        for (int id : new int[] {R.raw.on_off, R.raw.click}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                    "android.resource://" + app.getPackageName() + "/" + id), new ShadowMediaPlayer.MediaInfo());
        }
    }

    @Test
    public void start() throws Exception {
        device(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // setup() has already laid out the decor view, so its width and height size the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root under Maven.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Finds the checked radio button so its label can be printed.
        RadioButton mode = (RadioButton) activity.findViewById(activity.radioGroup.getCheckedRadioButtonId());
        System.out.println(activity.on_off_text.getText() + ", mode " + mode.getText());
    }
}
