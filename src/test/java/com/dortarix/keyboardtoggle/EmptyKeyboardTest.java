/*
 * Checks that the manifest declares EmptyKeyboard as the app's only input method, guarded by the
 * bind permission, and that the keyboard never asks to show an input view.
 */
package com.dortarix.keyboardtoggle;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.inputmethod.InputMethodInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class EmptyKeyboardTest {
    @Test
    public void systemListsTheKeyboardAndItShowsNoInputView() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the standard input-method action; the app must declare exactly one service for it,
        // with the metadata that InputMethodInfo reads.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent("android.view.InputMethod"), PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        assertEquals(android.Manifest.permission.BIND_INPUT_METHOD, services.get(0).serviceInfo.permission);
        // Builds the system's description from that manifest entry, whose id must equal the
        // CLASSPATH the other tests expect in the secure settings.
        InputMethodInfo info = new InputMethodInfo(context, services.get(0));
        assertEquals(EmptyKeyboard.CLASSPATH, info.getId());
        assertEquals("Empty Keyboard", info.loadLabel(context.getPackageManager()).toString());

        EmptyKeyboard keyboard = Robolectric.buildService(EmptyKeyboard.class).create().get();
        // Both return false, so the keyboard can take input focus while drawing nothing on screen.
        assertFalse(keyboard.onEvaluateInputViewShown());
        assertFalse(keyboard.onShowInputRequested(0, false));
    }
}
