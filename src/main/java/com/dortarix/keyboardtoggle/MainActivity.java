/*
 * Provides the settings screen that prepares the toggle. Once overlay permission is confirmed, it
 * adds EmptyKeyboard to the enabled input methods and loads the preference XML. It then fills the
 * "default_input" list with every other enabled keyboard and wires the start and stop entries to
 * ButtonService. Without the permission, setup returns early after opening the system overlay
 * screen, and onActivityResult calls setup again when that screen closes. refreshServiceState
 * keeps exactly one of start and stop enabled, depending on whether the service is running.
 */
package com.dortarix.keyboardtoggle;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ExportedPreferenceActivity")
public class MainActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
    private static final int DRAW_OVERLAY_REQUEST_CODE = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.app_name);

        setup();
    }

    /**
     * Adds the default keyboard to the enabled keyboard list and setup the default settings
     */
    private void setup() {

        //Check for draw overlay permission
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkDrawOverlayPermission()) {
            // This makes EmptyKeyboard an enabled method before the service ever switches to it.
            ButtonService.appendToSetting(getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, EmptyKeyboard.CLASSPATH);
        } else {
            // Returning before addPreferencesFromResource leaves the screen empty until
            // onActivityResult retries setup.
            return;
        }

        addPreferencesFromResource(R.xml.preference);

        findPreference("start_service").setOnPreferenceClickListener(this);
        findPreference("stop_service").setOnPreferenceClickListener(this);

        InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> enabledKeyboards = inputMethodManager.getEnabledInputMethodList();

        ArrayList<CharSequence> enabledKeyboardNames = new ArrayList<CharSequence>();
        ArrayList<CharSequence> enabledKeyboardClassPaths = new ArrayList<CharSequence>();

        PackageManager pm = getPackageManager();
        String activeInputMethodId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        String defaultInputMethod = null;

        // EmptyKeyboard is left out so it cannot be chosen as the keyboard to return to. Names and
        // class paths are added in the same order, so entry i and value i describe the same
        // keyboard.
        for (InputMethodInfo inputMethodInfo : enabledKeyboards)
            if (!inputMethodInfo.getComponent().flattenToShortString().equals(EmptyKeyboard.CLASSPATH)) {
                enabledKeyboardNames.add(inputMethodInfo.loadLabel(pm));
                enabledKeyboardClassPaths.add(inputMethodInfo.getComponent().flattenToShortString());

                // Only a listed keyboard can be preselected. If EmptyKeyboard is active,
                // defaultInputMethod stays null and the stored choice is untouched.
                if (inputMethodInfo.getComponent().flattenToShortString().equals(activeInputMethodId)) {
                    defaultInputMethod = inputMethodInfo.getComponent().flattenToShortString();
                }
            }


        ((ListPreference) findPreference("default_input")).setEntries(enabledKeyboardNames.toArray(new CharSequence[enabledKeyboardNames.size()]));
        ((ListPreference) findPreference("default_input")).setEntryValues(enabledKeyboardClassPaths.toArray(new CharSequence[enabledKeyboardClassPaths.size()]));

        // ListPreference.setValue persists the value, so opening this screen stores the active
        // keyboard as "default_input". ButtonService reads it on its next onCreate.
        if (defaultInputMethod != null) {
            ((ListPreference) findPreference("default_input")).setValue(defaultInputMethod);
            findPreference("default_input").setDefaultValue(defaultInputMethod);
        }

        refreshServiceState();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkDrawOverlayPermission() {
        // From Android M on, this permission is needed for the overlay window ButtonService adds.
        // The toast asks the user to come back afterwards.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "Allow this app to draw over other apps and press the back button!", Toast.LENGTH_LONG).show();
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), DRAW_OVERLAY_REQUEST_CODE);
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DRAW_OVERLAY_REQUEST_CODE) {
            // The result code is ignored because setup checks the permission again itself. If the
            // permission is still missing, setup opens the settings screen once more.
            setup(); //Retry setup after coming back from system overlay settings
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Both entries refresh the enabled state right after the start or stop request. Returning
        // false leaves any default click handling in place.
        switch (preference.getKey()) {
            case "start_service":
                startService(new Intent(this, ButtonService.class));
                refreshServiceState();
                break;
            case "stop_service":
                stopService(new Intent(this, ButtonService.class));
                refreshServiceState();
                break;
        }

        return false;
    }

    /**
     * Enables and disables buttons for start and stop service
     */
    private void refreshServiceState() {
        if (isMyServiceRunning(ButtonService.class)) {
            findPreference("start_service").setEnabled(false);
            findPreference("stop_service").setEnabled(true);
        } else {
            findPreference("start_service").setEnabled(true);
            findPreference("stop_service").setEnabled(false);
        }
    }


    /**
     * Checks if the service is running
     *
     * @param serviceClass the service class to look for
     * @return true if a running service has that class
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Matches running services by fully qualified class name. Integer.MAX_VALUE asks for every
        // entry the system will return.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null)
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        return false;
    }


}
