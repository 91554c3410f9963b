/*
 * Walks the sign-up path screen by screen: the school e-mail check, the six-digit code, the new
 * password, and finally a sign-in with the new account. Screens are chained by taking the intent
 * each one started and building the next activity from it, so extras such as master_list_id pass
 * on exactly as the app sent them. The code is read from the server's mailbox, which keeps the
 * last code mailed to each address. Refusals show up either as field errors set on the click
 * itself or as snackbars that carry the server's message.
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

/** Sign-up: school e-mail, the e-mailed code, the password, then the new account signs in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * Must be on the enrolment list and have no account yet; otherwise the server refuses to send
     * a code. The tests expect its enrolment id to be 3.
     */
    private static final String NEW_EMAIL = "ana.cruz@campus.example";
    /**
     * Kept so tests can read the codes the server mailed.
     */
    private LibraryServer server;

    @Before
    public void seed() {
        server = freshServer();
    }

    /**
     * Returns the code screen for NEW_EMAIL, already past the e-mail step, with a code waiting in
     * the server's mailbox.
     */
    private RegistrationOtpActivity codeScreen() {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.etEmail, NEW_EMAIL);
        click(signUp, R.id.btnVerify);
        // peek leaves the intent queued. Polling with nextStarted would take it off the queue, and
        // the read just below would then get null.
        waitFor(() -> org.robolectric.Shadows.shadowOf(signUp).peekNextStartedActivity() != null);
        Intent toOtp = nextStarted(signUp);
        assertEquals(RegistrationOtpActivity.class.getName(), toOtp.getComponent().getClassName());
        // The id the server returned must travel in the extras, because the later steps name the
        // enrolment record only by this id.
        assertEquals(3, toOtp.getIntExtra("master_list_id", 0));
        return Robolectric.buildActivity(RegistrationOtpActivity.class, toOtp).setup().get();
    }

    @Test
    public void enrolledAddressGetsAnAccountThatSignsIn() {
        RegistrationOtpActivity otp = codeScreen();
        // The server accepts only the last code it mailed for this address, and it deletes the
        // code once it is used.
        type(otp, R.id.etOtpHidden, server.lastCodeSentTo(NEW_EMAIL));
        click(otp, R.id.btnVerifyOtp);
        waitFor(otp::isFinishing);
        Intent toPassword = nextStarted(otp);
        assertEquals(RegistrationCreatePasswordActivity.class.getName(), toPassword.getComponent().getClassName());

        RegistrationCreatePasswordActivity password = Robolectric.buildActivity(RegistrationCreatePasswordActivity.class, toPassword).setup().get();
        type(password, R.id.etPassword, "bookworm2024");
        type(password, R.id.etConfirmPassword, "bookworm2024");
        click(password, R.id.btnCreateAccount);
        waitFor(password::isFinishing);
        Intent toLogin = nextStarted(password);
        assertEquals(MainActivity.class.getName(), toLogin.getComponent().getClassName());
        // Masking out the one flag checks that the login screen replaces the whole task, whatever
        // other flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, toLogin.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // This sign-in works only if the account was stored with this password. The server copied
        // the first and last names from the enrolment record when creating the account, and the
        // test expects them saved together under USER_NAME.
        TestSupport.signIn(NEW_EMAIL, "bookworm2024");
        assertEquals("Ana Cruz", TestSupport.app().getSharedPreferences("UserPrefs", 0).getString("USER_NAME", null));
    }

    @Test
    public void addressOutsideTheSchoolIsRefusedBeforeAnyRequest() {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.etEmail, "ana.cruz@gmail.com");
        click(signUp, R.id.btnVerify);

        // The domain check runs on the click with no looper run. The empty mailbox entry shows no
        // code was sent, since only the server's mail step fills it.
        assertEquals("Please use your school Office 365 Email", ((EditText) signUp.findViewById(R.id.etEmail)).getError().toString());
        assertNull(server.lastCodeSentTo("ana.cruz@gmail.com"));
        assertNull(nextStarted(signUp));
    }

    @Test
    public void addressNotOnTheEnrolmentListShowsTheServersMessage() {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.etEmail, "stranger@campus.example");
        click(signUp, R.id.btnVerify);

        // The server's 404 text is shown as it was sent.
        waitForSnackbar(signUp, "This e-mail is not on the school's enrolment list.");
        assertNull(nextStarted(signUp));
    }

    @Test
    public void shortOrWrongCodeIsRefused() {
        RegistrationOtpActivity otp = codeScreen();
        // Three digits are refused by the screen itself, with a message of its own.
        type(otp, R.id.etOtpHidden, "123");
        click(otp, R.id.btnVerifyOtp);
        waitForSnackbar(otp, "Please enter the full 6-digit code");

        String code = server.lastCodeSentTo(NEW_EMAIL);
        // Picks a six-digit code sure to differ from the real one. If the mailed code is 000000 it
        // types 111111; otherwise it types 000000. Either way the server's comparison fails and it
        // answers 422 with this message.
        type(otp, R.id.etOtpHidden, code.equals("000000") ? "111111" : "000000");
        click(otp, R.id.btnVerifyOtp);
        waitForSnackbar(otp, "Invalid or expired code.");
        assertNull(nextStarted(otp));
    }

    @Test
    public void shortOrMismatchedPasswordIsRefusedBeforeAnyRequest() {
        // Built straight from an intent with master_list_id 3 and no verified code, so the server
        // would refuse any request. Both refusals checked here come from the screen before it
        // sends anything.
        Intent intent = new Intent(TestSupport.app(), RegistrationCreatePasswordActivity.class).putExtra("master_list_id", 3);
        RegistrationCreatePasswordActivity password = Robolectric.buildActivity(RegistrationCreatePasswordActivity.class, intent).setup().get();
        EditText first = password.findViewById(R.id.etPassword);
        EditText confirm = password.findViewById(R.id.etConfirmPassword);

        first.setText("short");
        confirm.setText("short");
        click(password, R.id.btnCreateAccount);
        // "short" has 5 characters, under the minimum of 8.
        assertEquals("Password must be at least 8 characters", first.getError().toString());

        first.setText("bookworm2024");
        confirm.setText("bookworm2025");
        click(password, R.id.btnCreateAccount);
        // The length check passes (12 characters each), so the mismatch is reported, and on the
        // confirm field.
        assertEquals("Passwords do not match", confirm.getError().toString());
        assertNull(nextStarted(password));
    }
}
