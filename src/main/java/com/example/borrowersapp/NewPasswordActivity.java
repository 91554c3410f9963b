/*
 * Collects and checks a new password, then sends it to the server together with the email and code
 * passed in from the previous screen. The click listener validates both fields in order and only
 * calls performPasswordReset once all checks pass. That call disables the button until the request
 * finishes, and on success it opens the main screen in a fresh task.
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

public class NewPasswordActivity extends AppCompatActivity {

    private String email;
    private String code;
    private Button btnResetPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password);

        KeyboardUtils.adjustForKeyboard(this);

        // Both extras are read once here and later sent unchanged in the reset request; if either
        // extra is missing it is sent as null.
        email = getIntent().getStringExtra("email");
        code = getIntent().getStringExtra("code");

        EditText etNewPassword = findViewById(R.id.etNewPassword);
        EditText etConfirmPassword = findViewById(R.id.etConfirmPassword);
        btnResetPassword = findViewById(R.id.btnResetPassword);

        btnResetPassword.setOnClickListener(v -> {
            // Both values are trimmed, so a password with leading or trailing spaces is stored
            // without them, and " 1234567 " counts as 7 characters.
            String newPass = etNewPassword.getText().toString().trim();
            String confirmPass = etConfirmPassword.getText().toString().trim();

            // The checks run in order and only the first failure is shown: empty, then shorter
            // than 8, then mismatch with the confirmation field.
            if (newPass.isEmpty()) {
                etNewPassword.setError("Field cannot be empty");
            } else if (newPass.length() < 8) {
                etNewPassword.setError("Password must be at least 8 characters");
            } else if (!newPass.equals(confirmPass)) {
                etConfirmPassword.setError("Passwords do not match");
            } else {
                performPasswordReset(newPass);
            }
        });
    }

    private void performPasswordReset(String newPassword) {
        // Disabling the button stops repeated taps from sending duplicate requests; both callbacks
        // turn it back on.
        btnResetPassword.setEnabled(false);
        SnackbarUtil.showInfo(findViewById(android.R.id.content), "Updating password...");

        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        ResetPasswordRequest request = new ResetPasswordRequest(email, code, newPassword);

        Call<ApiResponse> call = apiService.resetPassword(request);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                btnResetPassword.setEnabled(true);
                // An HTTP error or an empty body gets a fixed message, while a server reply with
                // success false shows the server's own message.
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().isSuccess()) {
                        SnackbarUtil.showSuccess(findViewById(android.R.id.content), "Password updated successfully!");
                        // Go to the main screen in a fresh task, clearing the back stack
                        Intent intent = new Intent(NewPasswordActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        SnackbarUtil.showError(findViewById(android.R.id.content), response.body().getMessage());
                    }
                } else {
                    SnackbarUtil.showError(findViewById(android.R.id.content), "Failed to update password. Code may be expired.");
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                btnResetPassword.setEnabled(true);
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
            }
        });
    }
}
