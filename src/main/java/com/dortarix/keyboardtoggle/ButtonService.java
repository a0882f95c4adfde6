/*
 * Runs a floating overlay button that switches the system's default input method between the
 * keyboard chosen in the preferences and EmptyKeyboard, which shows no input view. onCreate reads
 * the preferences, builds a DragableImageView, adds it to the window manager and registers a
 * receiver. Both the click listener and the receiver go through setKeyboardState, which writes the
 * secure settings via setKeyboard and appendToSetting and then updates the button's selected
 * state. onDestroy removes the view and unregisters the receiver.
 */
package com.dortarix.keyboardtoggle;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;

public class ButtonService extends Service {
    private static final String TAG = "ButtonService";
    private WindowManager windowManager;
    private DragableImageView button;
    private ChangeStateReceiver changeStateReceiver;

    /**
     * Class path of the keyboard picked in the "default_input" preference. It is read only in
     * onCreate, so a later change takes effect after the service is recreated. While it is null,
     * setKeyboardState(true) does nothing.
     */
    private String defaultKeyboard = null;

    public ButtonService() {
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        defaultKeyboard = sharedPreferences.getString("default_input", null);

        // The size preference is stored as a string, so it is parsed here. The value is used as
        // both the width and the height of the overlay window, and defaults to 120 when unset.
        int size = Integer.valueOf(sharedPreferences.getString("size", "120"));

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        button = new DragableImageView(this);
        button.setCanDrag(sharedPreferences.getBoolean("drag", true));

        //Loads the current button state
        String activeKeyboard = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // Selected means the input method active right now equals the chosen default keyboard.
        button.setSelected(TextUtils.equals(activeKeyboard, defaultKeyboard));

        //Setup the layout parameters for the button view
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                size,
                size,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        // TOP|LEFT gravity makes params.x and params.y offsets from the top-left corner. These are
        // the same coordinates DragableImageView writes while dragging and saves as pos_x/pos_y.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = sharedPreferences.getInt("pos_x", 10);
        params.y = sharedPreferences.getInt("pos_y", 10);
        // Must run before any touch arrives. Dragging mutates this same params object, and
        // prevX/prevY are seeded from it. The window manager is needed for updateViewLayout during
        // a drag.
        button.setLocationParams(params);
        button.setWindowManager(windowManager);

        //Setup the logic when button is clicked
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Load the current state of the active keyboard
                String activeKeyboard = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);

                //if the dummy keyboard is active, change it to the default keyboard
                if (TextUtils.equals(activeKeyboard, EmptyKeyboard.CLASSPATH)) {
                    setKeyboardState(true);
                }
                //if a normal keyboard is active, change it to the dummy keyboard
                else {
                    setKeyboardState(false);
                }
            }
        });

        // When "visible" is false the view is still added but laid out as GONE, which leaves the
        // broadcast receiver as the way to toggle.
        button.setVisibility(sharedPreferences.getBoolean("visible", true) ? View.VISIBLE : View.GONE);
        windowManager.addView(button, params);


        changeStateReceiver = new ChangeStateReceiver();
        // Only broadcasts with exactly this action reach setKeyboardState, and only while the
        // service is alive.
        registerReceiver(changeStateReceiver, new IntentFilter(ChangeStateReceiver.ACTION));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view and the receiver are created in onCreate and released here, so the overlay does
        // not outlive the service.
        if (button != null)
            windowManager.removeView(button);

        if (changeStateReceiver != null)
            unregisterReceiver(changeStateReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Changes the keyboard state to either the default keyboard or the empty keyboard
     *
     * @param normal normal or not
     */
    public void setKeyboardState(boolean normal) {
        // true writes the default keyboard and marks the button selected. false writes
        // EmptyKeyboard and clears the selection.
        if (normal) {
            if (defaultKeyboard == null)
                return; //no keyboard chosen in the settings yet: keep the active one

            setKeyboard(defaultKeyboard);

            if (button != null)
                button.setSelected(true);
        } else {
            setKeyboard(EmptyKeyboard.CLASSPATH);

            if (button != null)
                button.setSelected(false);
        }
    }

    /**
     * Sets the keyboard and appends it to the enabled keyboards
     *
     * @param keyboardName the keyboard to set
     */
    private void setKeyboard(String keyboardName) {
        // The enabled list is updated first, so the keyboard is already listed in
        // ENABLED_INPUT_METHODS when it becomes DEFAULT_INPUT_METHOD.
        appendToSetting(getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, keyboardName);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, keyboardName);
    }

    /**
     * Append the new keyboard if it's not already in the list
     *
     * @param contentResolver the resolver used to access the settings
     * @param settingName     the settings name
     * @param keyboardName    the keyboard name
     */
    public static void appendToSetting(ContentResolver contentResolver, String settingName, String keyboardName) {
        // The setting holds colon-separated ids, and tokens are compared exactly. For example,
        // "a/.X:b/.Y" with "c/.Z" becomes "a/.X:b/.Y:c/.Z". Passing "b/.Y" writes nothing, so
        // duplicates are never added.
        String settingValue = Settings.Secure.getString(contentResolver, settingName);
        String[] tokens = settingValue.split(":");
        if (!Arrays.asList(tokens).contains(keyboardName)) {
            if (tokens.length > 0)
                settingValue = settingValue + ":" + keyboardName;
            else
                settingValue = settingValue + keyboardName;

            Settings.Secure.putString(contentResolver, settingName, settingValue);
        }
    }

    /**
     * Receives the change state intent
     */
    private class ChangeStateReceiver extends BroadcastReceiver {
        /**
         * Senders must use this exact action string. EXTRA_STATE true restores the default
         * keyboard; false selects EmptyKeyboard.
         */
        public static final String ACTION = "com.dortarix.keyboardtoogle.SET";
        public static final String EXTRA_STATE = "STATE";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ACTION.equals(intent.getAction())) {
                // A broadcast without the extra counts as false and selects EmptyKeyboard.
                boolean state = intent.getBooleanExtra(EXTRA_STATE, false);
                setKeyboardState(state);
            }
        }
    }
}
