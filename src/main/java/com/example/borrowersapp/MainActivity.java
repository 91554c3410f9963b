/*
 * Sign-in screen: it caps the username at 50 characters with an alert, requires both fields to be
 * non-blank after trimming, and posts the credentials to the login endpoint through Retrofit. When
 * a reply comes back with its success flag set, the token and the borrower's profile fields are
 * written to the UserPrefs preferences that other screens read, and the user moves to the
 * dashboard while this activity finishes. The sign-in button is disabled while a request is in
 * flight and re-enabled on every reply or failure. Two links open the sign-up and password-reset
 * screens.
 */
package com.example.borrowersapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    private EditText etUsername, etPassword;
    private Button btnSignIn;
    private boolean isDialogShowing = false; // Prevents stacking multiple limit dialogs

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        // Adjust padding for system bars (Status bar / Navigation bar)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            // With edge-to-edge on, padding the root by the system bar insets keeps the content
            // out from under the status and navigation bars.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        KeyboardUtils.adjustForKeyboard(this);

        // Initializing UI Elements
        btnSignIn = findViewById(R.id.btnSignIn);
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        TextView tvSignUp = findViewById(R.id.tvSignUpLink);
        TextView tvForgotPassword = findViewById(R.id.tvForgotPassword);

        // --- USERNAME CHARACTER LIMIT (50) WITH ALERT ---
        etUsername.addTextChangedListener(new TextWatcher() {
            // Deleting text from the Editable calls afterTextChanged again, so this flag stops the
            // watcher from reacting to its own truncation.
            private boolean isInternalChange = false;

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (isInternalChange) return; // Ignore if we are changing text manually

                // The alert fires on reaching exactly 50 characters, not only on going past 50;
                // for example, pasting 57 characters first trims the text to 50 and then shows the
                // alert.
                if (s.length() >= 50) {
                    // Force remove the extra character if it somehow exceeded
                    if (s.length() > 50) {
                        isInternalChange = true;
                        // Keeps indices 0 to 49; with 57 characters, this removes the last 7.
                        s.delete(50, s.length());
                        isInternalChange = false;
                    }

                    // Only the OK button clears the flag, and the dialog cannot be cancelled, so
                    // it can't be dismissed in a way that leaves the flag stuck at true.
                    if (!isDialogShowing) {
                        isDialogShowing = true;
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Character Limit Reached")
                                .setMessage("Username cannot exceed 50 characters.")
                                .setPositiveButton("OK", (dialog, which) -> isDialogShowing = false)
                                .setCancelable(false)
                                .show();
                    }
                }
            }
        });

        btnSignIn.setOnClickListener(v -> {
            // Both values are trimmed, so input made only of whitespace counts as empty, and the
            // trimmed password is the one sent to the server.
            String user = etUsername.getText().toString().trim();
            String pass = etPassword.getText().toString().trim();

            if (!user.isEmpty() && !pass.isEmpty()) {
                performLogin(user, pass);
            } else {
                SnackbarUtil.showError(findViewById(android.R.id.content), "Please fill in all fields");
            }
        });

        if (tvSignUp != null) tvSignUp.setOnClickListener(v -> startActivity(new Intent(this, SignUpActivity.class)));
        if (tvForgotPassword != null) tvForgotPassword.setOnClickListener(v -> startActivity(new Intent(this, ResetPasswordActivity.class)));
    }

    private void performLogin(String username, String password) {
        // Hide keyboard immediately upon clicking sign in
        View view = this.getCurrentFocus();
        // getCurrentFocus returns null when no view has focus, and then no keyboard needs hiding.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Blocks a second login request while one is still pending.
        btnSignIn.setEnabled(false);
        SnackbarUtil.showInfo(findViewById(android.R.id.content), "Connecting...");

        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        LoginRequest loginRequest = new LoginRequest(username, password);
        Call<LoginResponse> call = apiService.login(loginRequest);

        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // Re-enabled before the result is checked, so a rejected login lets the user try
                // again; on success the activity finishes anyway.
                btnSignIn.setEnabled(true);

                if (response.isSuccessful() && response.body() != null) {
                    LoginResponse loginResponse = response.body();
                    // An HTTP success is not enough: the body's own success flag decides, and
                    // otherwise the server's message is shown.
                    if (loginResponse.isSuccess()) {

                        String token = loginResponse.getToken();
                        LoginResponse.Borrower b = loginResponse.getBorrower();

                        // Null-safe data extraction
                        String firstName = (b != null) ? b.getFirstName() : "User";
                        String lastName = (b != null) ? b.getLastName() : "";
                        String fullName = firstName + " " + lastName;
                        String uId = (b != null) ? b.getUniqueID() : "N/A";

                        // ID ko int format mein extract karte hain
                        int bId = (b != null) ? b.getBorrowerID() : 0;
                        int roleId = (b != null) ? b.getBorrowerRoleID() : 0;
                        String program = (b != null) ? b.getProgram() : "";
                        String email = (b != null) ? b.getEmail() : "";

                        SharedPreferences sharedPref = getSharedPreferences("UserPrefs", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("API_TOKEN", token);
                        editor.putString("USER_NAME", fullName);
                        editor.putString("USER_EMAIL", email);
                        editor.putString("UNIQUE_ID", uId);

                        // Storage key aur data type ka match zaruri hai
                        editor.putInt("BORROWER_ID", bId);

                        editor.putInt("ROLE_ID", roleId);
                        editor.putString("PROGRAM", program);
                        // apply writes to disk in the background but updates the in-memory
                        // preferences at once, so the dashboard started next already sees these
                        // values.
                        editor.apply();

                        SnackbarUtil.showSuccess(findViewById(android.R.id.content), "Welcome, " + firstName + "!");

                        Intent intent = new Intent(MainActivity.this, DashboardActivity.class);
                        startActivity(intent);
                        // Finishing removes the login screen from the back stack, so going back
                        // from the dashboard does not return here.
                        finish();
                    } else {
                        SnackbarUtil.showError(findViewById(android.R.id.content), loginResponse.getMessage());
                    }
                } else {
                    // Covers a non-2xx status or an empty body.
                    SnackbarUtil.showError(findViewById(android.R.id.content), "Invalid credentials or server error");
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // Reached when no HTTP reply is obtained at all, for example when the network is
                // unavailable.
                btnSignIn.setEnabled(true);
                SnackbarUtil.showError(findViewById(android.R.id.content), "Check your internet connection");
            }
        });
    }
}
