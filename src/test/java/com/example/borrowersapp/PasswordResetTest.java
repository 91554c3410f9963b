/*
 * Walks the three password-reset screens against the stub server and checks their local input
 * rules. The main path sends a code for the seeded e-mail and reads the code the server recorded
 * as sent. VerifyCodeActivity passes the e-mail and code to NewPasswordActivity as intent extras,
 * and a new password is set. After that the old password must be refused and the new one accepted.
 * The other tests trip each field check and a server refusal.
 */
package com.example.borrowersapp;

import static com.example.borrowersapp.TestSupport.click;
import static com.example.borrowersapp.TestSupport.freshServer;
import static com.example.borrowersapp.TestSupport.nextStarted;
import static com.example.borrowersapp.TestSupport.type;
import static com.example.borrowersapp.TestSupport.waitFor;
import static com.example.borrowersapp.TestSupport.waitForSnackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import librarystub.LibraryServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Password reset: e-mail, the e-mailed code, the new password; the old one stops working. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {
    /**
     * Kept from freshServer so the test can read the code the server recorded as sent, in place of
     * an e-mail inbox.
     */
    private LibraryServer server;

    @Before
    public void seed() {
        server = freshServer();
    }

    @Test
    public void emailedCodeSetsANewPasswordThatSignsIn() {
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(reset, R.id.etResetEmail, TestSupport.EMAIL);
        click(reset, R.id.btnSendCode);
        // The code request goes to the server, so the test waits until the next activity has been
        // started instead of reading it straight after the click.
        waitFor(() -> Shadows.shadowOf(reset).peekNextStartedActivity() != null);
        Intent toCode = nextStarted(reset);
        assertEquals(VerifyCodeActivity.class.getName(), toCode.getComponent().getClassName());

        VerifyCodeActivity verify = Robolectric.buildActivity(VerifyCodeActivity.class, toCode).setup().get();
        // The code the server sent is typed in, and the verify screen forwards it, together with
        // the e-mail, as the extras the new-password screen needs.
        type(verify, R.id.etVerificationCode, server.lastCodeSentTo(TestSupport.EMAIL));
        click(verify, R.id.btnVerifyCode);
        Intent toNewPassword = nextStarted(verify);
        assertEquals(TestSupport.EMAIL, toNewPassword.getStringExtra("email"));
        assertEquals(server.lastCodeSentTo(TestSupport.EMAIL), toNewPassword.getStringExtra("code"));

        NewPasswordActivity newPassword = Robolectric.buildActivity(NewPasswordActivity.class, toNewPassword).setup().get();
        type(newPassword, R.id.etNewPassword, "shelfmark99");
        type(newPassword, R.id.etConfirmPassword, "shelfmark99");
        click(newPassword, R.id.btnResetPassword);
        waitFor(() -> Shadows.shadowOf(newPassword).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextStarted(newPassword).getComponent().getClassName());

        // The seeded password now fails with the server's message. Signing in with the new one
        // through TestSupport.signIn shows the change took effect.
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(login, R.id.etUsername, TestSupport.EMAIL);
        type(login, R.id.etPassword, TestSupport.PASSWORD);
        click(login, R.id.btnSignIn);
        waitForSnackbar(login, "Invalid username or password.");

        TestSupport.signIn(TestSupport.EMAIL, "shelfmark99");
    }

    @Test
    public void emailIsCheckedBeforeAnyRequest() {
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        EditText email = reset.findViewById(R.id.etResetEmail);

        // Both errors are set on the field itself and nothing is started, so these checks run
        // before any request is sent.
        click(reset, R.id.btnSendCode);
        assertEquals("Email is required", email.getError().toString());

        email.setText("not-an-address");
        click(reset, R.id.btnSendCode);
        assertEquals("Please enter a valid email address", email.getError().toString());
        assertNull(nextStarted(reset));
    }

    @Test
    public void newPasswordChecksAndAWrongCodeAreRefused() {
        Intent intent = new Intent(TestSupport.app(), NewPasswordActivity.class)
                .putExtra("email", TestSupport.EMAIL).putExtra("code", "000000");
        NewPasswordActivity newPassword = Robolectric.buildActivity(NewPasswordActivity.class, intent).setup().get();
        EditText first = newPassword.findViewById(R.id.etNewPassword);
        EditText confirm = newPassword.findViewById(R.id.etConfirmPassword);

        // "short" has 5 characters, below the 8-character minimum. The mismatch error goes on the
        // confirm field, not the first one.
        first.setText("short");
        click(newPassword, R.id.btnResetPassword);
        assertEquals("Password must be at least 8 characters", first.getError().toString());

        first.setText("shelfmark99");
        confirm.setText("shelfmark98");
        click(newPassword, R.id.btnResetPassword);
        assertEquals("Passwords do not match", confirm.getError().toString());

        // No code was ever sent: the server refuses, and the screen says the code may be expired.
        confirm.setText("shelfmark99");
        // With both fields valid the request is sent. nextStarted stays null, so a refused code
        // keeps the user here instead of moving on to sign-in as the main path does.
        click(newPassword, R.id.btnResetPassword);
        waitForSnackbar(newPassword, "Failed to update password. Code may be expired.");
        assertNull(nextStarted(newPassword));
    }
}
