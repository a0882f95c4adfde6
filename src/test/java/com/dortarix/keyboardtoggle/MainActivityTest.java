/*
 * Checks the settings activity against the phone from Phone.setUp. It covers the keyboard list the
 * activity offers, the enabling of the empty keyboard, the overlay-permission round trip, and the
 * start and stop entries. Each test builds the activity with setup(), so the whole create path
 * runs before the asserts. Robolectric shadows stand in for the permission check, the toast,
 * started activities and services, and the running-services list.
 */
package com.dortarix.keyboardtoggle;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @Test
    public void settingsScreenListsTheOtherKeyboardsAndSavesTheActiveOne() {
        // Adds the app's own keyboard to the enabled list the input method manager reports, so the
        // test can check that the list preference leaves it out.
        Phone.setUp(new InputMethodInfo(context.getPackageName(), EmptyKeyboard.class.getName(), "Empty Keyboard", null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Keyboard Toggle", activity.getTitle().toString());
        // The activity appended the empty keyboard to the secure enabled list, after the two
        // written by Phone.setUp.
        assertEquals(Phone.LATIN + ":" + Phone.SWIFT + ":" + EmptyKeyboard.CLASSPATH, Phone.secure(Settings.Secure.ENABLED_INPUT_METHODS));
        ListPreference defaultInput = (ListPreference) activity.findPreference("default_input");
        // Labels become the entries and ids become the entry values, in the manager's order and
        // without the app's own keyboard.
        assertArrayEquals(new CharSequence[]{"Latin", "Swift"}, defaultInput.getEntries());
        assertArrayEquals(new CharSequence[]{Phone.LATIN, Phone.SWIFT}, defaultInput.getEntryValues());
        // With no saved choice, the activity stores the keyboard active at start, Latin, as
        // default_input.
        assertEquals(Phone.LATIN, PreferenceManager.getDefaultSharedPreferences(context).getString("default_input", null));
    }

    @Test
    public void withoutOverlayPermissionItAsksForItAndSetsUpOnReturn() {
        // Denying the overlay permission before create sends the activity down the request path
        // instead of building the settings entries.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(ShadowToast.getLatestToast());
        assertNull(activity.findPreference("start_service"));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // The permission screen is started for a result with request code 6, and receiveResult
        // below replays that same intent.
        assertEquals(6, request.requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        // Result code 0 is passed, so the test expects the activity to check the now-granted
        // permission itself before building the screen and enabling the empty keyboard.
        shadowOf(activity).receiveResult(request.intent, 0, null);
        assertNotNull(activity.findPreference("start_service"));
        assertTrue(Phone.secure(Settings.Secure.ENABLED_INPUT_METHODS).endsWith(EmptyKeyboard.CLASSPATH));
    }

    @Test
    public void startAndStopEntriesFollowTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The service is not yet listed as running, so start is enabled and stop is disabled.
        Preference start = activity.findPreference("start_service"), stop = activity.findPreference("stop_service");
        assertTrue(start.isEnabled());
        assertFalse(stop.isEnabled());

        ShadowActivityManager activityManager = shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, ButtonService.class);
        activityManager.setServices(Collections.singletonList(running)); // as the phone lists it once started
        // Calling the listener directly stands in for a tap; it must start ButtonService and then
        // set both entries from the running list, which now holds the service.
        start.getOnPreferenceClickListener().onPreferenceClick(start);
        assertEquals(ButtonService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertFalse(start.isEnabled());
        assertTrue(stop.isEnabled());

        // The list is cleared before the stop click, so the entries flip back once the activity
        // reads it again.
        activityManager.setServices(Collections.emptyList());
        stop.getOnPreferenceClickListener().onPreferenceClick(stop);
        assertEquals(ButtonService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(start.isEnabled());
        assertFalse(stop.isEnabled());
    }
}
