package com.example.borrowersapp;

import static com.example.borrowersapp.TestSupport.nextStarted;
import static com.example.borrowersapp.TestSupport.waitForSnackbar;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-in (MainActivity). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void signInWithEmptyFieldsAsksForThemAndStartsNothing() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        activity.findViewById(R.id.btnSignIn).performClick();

        waitForSnackbar(activity, "Please fill in all fields");
        assertNull(nextStarted(activity));
    }
}
