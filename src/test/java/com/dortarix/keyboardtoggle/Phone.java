/*
 * Gives every test the same starting phone by writing the secure input-method settings, the input
 * method manager's enabled list and the overlay permission. The secure helper reads one of those
 * settings back, and it yields null for a setting that was never written.
 */
package com.dortarix.keyboardtoggle;

import android.content.Context;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The state a phone holds before the app runs: two keyboards installed and enabled, the first one active,
 * and "draw over other apps" allowed.
 */
final class Phone {
    /**
     * Ids in the short package/.Class form, matching the ids of the two InputMethodInfo entries
     * below.
     */
    static final String LATIN = "com.example.latin/.LatinIME";
    static final String SWIFT = "com.example.swift/.SwiftIME";

    /** @param alsoEnabled keyboards the phone lists as enabled besides the two */
    static void setUp(InputMethodInfo... alsoEnabled) {
        // Copied into an ArrayList because Arrays.asList is fixed-size, and addAll on it would
        // throw.
        List<InputMethodInfo> keyboards = new ArrayList<>(Arrays.asList(
                new InputMethodInfo("com.example.latin", "com.example.latin.LatinIME", "Latin", null),
                new InputMethodInfo("com.example.swift", "com.example.swift.SwiftIME", "Swift", null)));
        keyboards.addAll(Arrays.asList(alsoEnabled));
        Context context = RuntimeEnvironment.getApplication();
        // Only Latin and Swift go into the colon-separated secure string; the keyboards passed as
        // alsoEnabled appear only in the manager's list.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, LATIN + ":" + SWIFT);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, LATIN);
        shadowOf((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).setEnabledInputMethodInfoList(keyboards);
        ShadowSettings.setCanDrawOverlays(true);
    }

    static String secure(String name) {
        return Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), name);
    }
}
