/*
 * Provides an input method that never shows its input view. Both hooks return false whatever the
 * superclass computes, so while it is active no on-screen keyboard appears.
 */
package com.dortarix.keyboardtoggle;

import android.inputmethodservice.InputMethodService;

public class EmptyKeyboard extends InputMethodService {
    public static final String CLASSPATH = "com.dortarix.keyboardtoggle/.EmptyKeyboard";

    @Override
    public boolean onEvaluateInputViewShown() {
        super.onEvaluateInputViewShown();

        return false;
    }

    @Override
    public boolean onShowInputRequested(int flags, boolean configChange) {
        super.onShowInputRequested(flags, configChange);

        return false;
    }

    @Override
    public void onWindowShown() {
        super.onWindowShown();
    }
}
