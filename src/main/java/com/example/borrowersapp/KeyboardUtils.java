package com.example.borrowersapp;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Keeps form fields visible above the soft keyboard.
 */
public class KeyboardUtils {

    /**
     * The window shrinks to the space above the keyboard, so a scrolling form can bring the focused
     * field into view. The keyboard does not open by itself when the screen starts.
     */
    public static void adjustForKeyboard(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
}
