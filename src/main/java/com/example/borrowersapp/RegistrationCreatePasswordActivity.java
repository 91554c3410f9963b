/*
 * Checks the chosen password on screen, then sends it with the master list id from the intent as a
 * CreateAccountRequest. The button is disabled while the request is out and re-enabled by either
 * callback, so one tap sends at most one request at a time. Any refusal shows as a snackbar, with
 * the server's text where one can be read.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Last step of sign-up: the password for the verified master list entry ("master_list_id" extra).
 * On success the account exists and the login screen opens on a fresh task.
 */
public class RegistrationCreatePasswordActivity extends AppCompatActivity {

    private int masterListId;
    private Button btnCreateAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_create_password);
        KeyboardUtils.adjustForKeyboard(this);

        // This is 0 when the extra is missing, and it is sent as it stands.
        masterListId = getIntent().getIntExtra("master_list_id", 0);

        EditText etPassword = findViewById(R.id.etPassword);
        EditText etConfirmPassword = findViewById(R.id.etConfirmPassword);
        btnCreateAccount = findViewById(R.id.btnCreateAccount);

        // The same checks as the password reset, made before any request is sent.
        btnCreateAccount.setOnClickListener(v -> {
            // Both fields are trimmed, so spaces at the ends do not count: " abc1234 " leaves
            // seven characters and is refused.
            String password = etPassword.getText().toString().trim();
            String confirm = etConfirmPassword.getText().toString().trim();

            // Only the first failing check sets an error, so a mismatch is reported only once the
            // password itself passes.
            if (password.isEmpty()) {
                etPassword.setError("Field cannot be empty");
            } else if (password.length() < 8) {
                etPassword.setError("Password must be at least 8 characters");
            } else if (!password.equals(confirm)) {
                etConfirmPassword.setError("Passwords do not match");
            } else {
                createAccount(password, confirm);
            }
        });
    }

    private void createAccount(String password, String confirm) {
        btnCreateAccount.setEnabled(false);
        SnackbarUtil.showInfo(findViewById(android.R.id.content), "Creating your account...");

        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        apiService.createAccount(new CreateAccountRequest(masterListId, password, confirm)).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                btnCreateAccount.setEnabled(true);
                // Success needs all three conditions: a 2xx status, a parsed body, and a success
                // flag set to true.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Intent intent = new Intent(RegistrationCreatePasswordActivity.this, MainActivity.class);
                    // Clearing the task removes the sign-up screens, so Back cannot return to
                    // them.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    // A 2xx body with success false supplies its own message. A non-2xx reply has
                    // no parsed body in Retrofit, so the error body is read instead.
                    String msg = response.body() != null
                            ? response.body().getMessage()
                            : ApiErrorUtil.extractMessage(response, "Could not create your account. Please try again.");
                    SnackbarUtil.showError(findViewById(android.R.id.content), msg);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                btnCreateAccount.setEnabled(true);
                // Covers network and conversion failures; the throwable's text is shown after
                // "Error: ".
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
            }
        });
    }
}
