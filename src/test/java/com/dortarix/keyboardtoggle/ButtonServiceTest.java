/*
 * Checks the floating toggle button that ButtonService puts on screen, on a phone prepared by
 * Phone with Latin active and also chosen in the app's preferences. Each test writes preferences
 * first and then creates a fresh service, so the service sees them when it starts. The overlays
 * helper reads back the views added through the window manager, and startButton takes the first of
 * them. Taps, drags and broadcasts are then judged by the secure input-method settings and by the
 * button's selected state. The tests expect that state to be on when the chosen keyboard is
 * active.
 */
package com.dortarix.keyboardtoggle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ButtonServiceTest {
    /**
     * Shared application context, used to send broadcasts and to write secure settings before a
     * test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Default shared preferences, where the tests write the size, position, visibility, drag and
     * chosen keyboard that each new service is expected to pick up.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void setUp() {
        Phone.setUp();
        // Latin is chosen here and is also active after Phone.setUp, so a fresh button starts
        // selected and its first tap moves to the empty keyboard.
        preferences.edit().putString("default_input", Phone.LATIN).apply();
    }

    private static List<View> overlays(ServiceController<ButtonService> controller) {
        // The shadow lists every view the service has added and not yet removed, so the list is
        // empty after destroy.
        ShadowWindowManagerImpl windowManager = Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private static DragableImageView startButton() {
        // Builds and creates a new service on every call, so preferences must be written first;
        // the button is the only overlay, hence index 0.
        return (DragableImageView) overlays(Robolectric.buildService(ButtonService.class).create()).get(0);
    }

    private static WindowManager.LayoutParams dragBy(View button, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        // All three events share one timestamp, and down lands at (5, 5) inside the view, so only
        // the offsets dx and dy decide how far the move goes.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5 + dx, 5 + dy, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5 + dx, 5 + dy, 0));
        shadowOf(Looper.getMainLooper()).idle(); // runs the click that a release may post
        return button.getViewRootImpl().mWindowAttributes; // where the window manager has the overlay
    }

    @Test
    public void showsTheButtonFromTheSettingsAndRemovesItOnDestroy() {
        // No pos_y is written, so y keeps its default of 10 while x takes the stored 30.
        preferences.edit().putString("size", "160").putInt("pos_x", 30).apply();
        ServiceController<ButtonService> controller = Robolectric.buildService(ButtonService.class).create();
        List<View> overlays = overlays(controller);

        assertEquals(1, overlays.size());
        View button = overlays.get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        assertEquals(160, params.width);
        assertEquals(30, params.x);
        assertEquals(10, params.y);
        assertTrue(button.isSelected());
        assertEquals(View.VISIBLE, button.getVisibility());

        // Destroying the service must take the overlay out of the window manager, which leaves the
        // list empty.
        controller.destroy();
        assertTrue(overlays(controller).isEmpty());
    }

    @Test
    public void buttonIsHiddenAndOffWhenSetSo() {
        // Swift is chosen but Latin stays active from Phone.setUp, so the button starts
        // unselected.
        preferences.edit().putBoolean("visible", false).putString("default_input", Phone.SWIFT).apply();
        View button = startButton();
        assertEquals(View.GONE, button.getVisibility());
        assertFalse(button.isSelected());
    }

    @Test
    public void tapSwapsTheChosenAndTheEmptyKeyboard() {
        View button = startButton();

        button.performClick();
        // The first tap makes the empty keyboard active and appends it to the enabled list, which
        // Phone.setUp left holding only Latin and Swift.
        assertEquals(EmptyKeyboard.CLASSPATH, Phone.secure(Settings.Secure.DEFAULT_INPUT_METHOD));
        String enabled = Phone.LATIN + ":" + Phone.SWIFT + ":" + EmptyKeyboard.CLASSPATH;
        assertEquals(enabled, Phone.secure(Settings.Secure.ENABLED_INPUT_METHODS));
        assertFalse(button.isSelected());

        // The second tap restores the chosen keyboard and leaves the enabled list as it was, with
        // no second entry for the empty keyboard.
        button.performClick();
        assertEquals(Phone.LATIN, Phone.secure(Settings.Secure.DEFAULT_INPUT_METHOD));
        assertEquals(enabled, Phone.secure(Settings.Secure.ENABLED_INPUT_METHODS));
        assertTrue(button.isSelected());
    }

    @Test
    public void tapWithNoChosenKeyboardKeepsTheEmptyOne() {
        // With no chosen keyboard and the empty one already active, a tap has nothing to switch
        // back to.
        preferences.edit().remove("default_input").apply();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, EmptyKeyboard.CLASSPATH);

        startButton().performClick();
        assertEquals(EmptyKeyboard.CLASSPATH, Phone.secure(Settings.Secure.DEFAULT_INPUT_METHOD));
        // The enabled list stays untouched here, because the empty keyboard was made active
        // directly without ever being enabled.
        assertEquals(Phone.LATIN + ":" + Phone.SWIFT, Phone.secure(Settings.Secure.ENABLED_INPUT_METHODS));
    }

    @Test
    public void dragMovesTheButtonAndSavesWhereItIs() {
        // From the default (10, 10), a drag of (20, 30) ends at (30, 40), both on the window and
        // in pos_x and pos_y.
        WindowManager.LayoutParams params = dragBy(startButton(), 20, 30);
        assertEquals(30, params.x);
        assertEquals(40, params.y);
        assertEquals(30, preferences.getInt("pos_x", 0));
        assertEquals(40, preferences.getInt("pos_y", 0));
        assertEquals(Phone.LATIN, Phone.secure(Settings.Secure.DEFAULT_INPUT_METHOD)); // a drag is no tap
    }

    @Test
    public void withDragOffTheButtonStaysPut() {
        // With drag off the move is ignored: the window stays at (10, 10), nothing new is saved,
        // and the release on the button counts as a click.
        preferences.edit().putBoolean("drag", false).apply();
        WindowManager.LayoutParams params = dragBy(startButton(), 20, 30);
        assertEquals(10, params.x);
        assertEquals(10, params.y);
        assertEquals(10, preferences.getInt("pos_x", 0));
        assertEquals(EmptyKeyboard.CLASSPATH, Phone.secure(Settings.Secure.DEFAULT_INPUT_METHOD)); // released on it: a tap
    }

    @Test
    public void broadcastSetsTheKeyboard() {
        View button = startButton();

        // STATE false selects the empty keyboard and true selects the chosen one, setting the
        // state outright rather than toggling it as a tap does.
        context.sendBroadcast(new Intent("com.dortarix.keyboardtoogle.SET").putExtra("STATE", false));
        // Idling the main looper delivers the broadcast to the service before the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EmptyKeyboard.CLASSPATH, Phone.secure(Settings.Secure.DEFAULT_INPUT_METHOD));
        assertFalse(button.isSelected());

        context.sendBroadcast(new Intent("com.dortarix.keyboardtoogle.SET").putExtra("STATE", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Phone.LATIN, Phone.secure(Settings.Secure.DEFAULT_INPUT_METHOD));
        assertTrue(button.isSelected());
    }
}
