/*
 * Checks MainActivity's sign-in in four cases: empty fields caught on the device, a seeded account
 * that stores its session in SharedPreferences and opens the dashboard, a password the server
 * refuses, and the 50-character cap on the username. Every test builds the screen through launch.
 * Only the tests that reach the server call freshServer first.
 */
package com.example.borrowersapp;

import static com.example.borrowersapp.TestSupport.click;
import static com.example.borrowersapp.TestSupport.freshServer;
import static com.example.borrowersapp.TestSupport.nextStarted;
import static com.example.borrowersapp.TestSupport.text;
import static com.example.borrowersapp.TestSupport.type;
import static com.example.borrowersapp.TestSupport.waitFor;
import static com.example.borrowersapp.TestSupport.waitForSnackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in (MainActivity). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * forgetSnackbars runs before the activity exists. The activity is then built from an
     * ACTION_MAIN intent in the LAUNCHER category, the intent a home-screen launch sends.
     */
    private MainActivity launch() {
        TestSupport.forgetSnackbars();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void signInWithEmptyFieldsAsksForThemAndStartsNothing() {
        MainActivity activity = launch();

        // No server is set up in this test, so the message and the absence of a started activity
        // show the empty fields are caught before any request.
        activity.findViewById(R.id.btnSignIn).performClick();

        waitForSnackbar(activity, "Please fill in all fields");
        assertNull(nextStarted(activity));
    }

    @Test
    public void seededAccountSignsInAndOpensTheDashboard() {
        freshServer();
        MainActivity activity = launch();
        type(activity, R.id.etUsername, TestSupport.EMAIL);
        type(activity, R.id.etPassword, TestSupport.PASSWORD);
        click(activity, R.id.btnSignIn);

        // The activity finishes itself after a good sign-in, so the started intent is read only
        // once isFinishing turns true.
        waitFor(activity::isFinishing);
        Intent next = nextStarted(activity);
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // The session lands in the private UserPrefs file: a token longer than 20 characters and
        // the seeded profile. The dashboard then shows the name and unique ID from that profile.
        SharedPreferences prefs = activity.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        assertTrue(prefs.getString("API_TOKEN", "").length() > 20);
        assertEquals("Maria Santos", prefs.getString("USER_NAME", null));
        assertEquals(TestSupport.EMAIL, prefs.getString("USER_EMAIL", null));
        assertEquals("2021-00123", prefs.getString("UNIQUE_ID", null));
        assertEquals(1, prefs.getInt("BORROWER_ID", 0));
        assertEquals(1, prefs.getInt("ROLE_ID", 0));
        assertEquals("BS Computer Science", prefs.getString("PROGRAM", null));

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        assertEquals("Maria Santos", text(dashboard, R.id.tvProfileName));
        assertEquals("Unique ID: 2021-00123", text(dashboard, R.id.tvUniqueId));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndKeepsTheButtonEnabled() {
        freshServer();
        MainActivity activity = launch();
        type(activity, R.id.etUsername, TestSupport.EMAIL);
        type(activity, R.id.etPassword, "not-the-password");
        click(activity, R.id.btnSignIn);

        // The message text comes from the server's refusal. The button being enabled afterwards
        // shows the screen re-enables it when the request fails.
        waitForSnackbar(activity, "Invalid username or password.");
        assertTrue(activity.findViewById(R.id.btnSignIn).isEnabled());
        assertNull(nextStarted(activity));
    }

    @Test
    public void usernameIsCutAtFiftyCharactersWithOneDialog() {
        MainActivity activity = launch();
        EditText username = activity.findViewById(R.id.etUsername);

        // Setting 60 characters leaves 50 and shows a warning dialog. Appending one more character
        // must not open a second dialog, so the latest dialog is still the same object.
        username.setText("x".repeat(60));

        assertEquals(50, username.getText().length());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        username.append("y");
        assertEquals("one dialog, not a stack", dialog, ShadowDialog.getLatestDialog());
    }
}
