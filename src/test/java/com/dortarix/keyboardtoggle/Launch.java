/*
 * Runs as a one-off program rather than as a check, since it asserts nothing and can fail only
 * when the activity can't start or the file can't be written. It prepares the phone, opens
 * MainActivity through the package's launcher intent, prints one row per top-level preference and
 * renders the window's decor view into a PNG.
 */
package com.dortarix.keyboardtoggle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The start command (see README): opens the app as a phone's launcher does, on a phone that {@link Phone} sets up,
 * prints the settings screen and saves a picture of it to target/settings.png.
 * Surefire's default names leave it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        Phone.setUp();
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the activity the manifest marks for the launcher; without such an entry this
        // returns null and the build below fails.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs create, start and resume and makes the window visible, so the decor view
        // has been measured and has a size to draw.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        System.out.println("== " + activity.getTitle());
        PreferenceScreen screen = activity.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            // Preferences that are neither lists nor check boxes print an empty value.
            String value = "";
            if (preference instanceof ListPreference)
                value = ((ListPreference) preference).getValue() + " of " + Arrays.toString(((ListPreference) preference).getEntries());
            else if (preference instanceof CheckBoxPreference)
                value = String.valueOf(((CheckBoxPreference) preference).isChecked());
            System.out.println(preference.getTitle() + " | " + value + " | " + (preference.isEnabled() ? "enabled" : "disabled"));
        }

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode set on the class is what makes this draw real pixels into the
        // bitmap.
        window.draw(new Canvas(picture));
        // The path is relative to the working directory; try-with-resources closes the stream even
        // if compress throws.
        try (OutputStream out = new FileOutputStream("target/settings.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/settings.png");
    }
}
