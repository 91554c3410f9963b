/*
 * Starts a password reset. The user enters an email, which is checked locally and then sent to the
 * server's reset-code endpoint. On a successful reply the screen opens VerifyCodeActivity with the
 * address in the "email" extra. This screen is not finished, so going back returns here.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResetPasswordActivity extends AppCompatActivity {

    private EditText etResetEmail;
    private Button btnSendCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        KeyboardUtils.adjustForKeyboard(this);

        TextView tvBackToLogin = findViewById(R.id.tvBackToLogin);
        etResetEmail = findViewById(R.id.etResetEmail);
        btnSendCode = findViewById(R.id.btnSendCode);

        tvBackToLogin.setOnClickListener(v -> finish());

        btnSendCode.setOnClickListener(v -> {
            // Trimmed before the checks, so leading or trailing spaces do not fail the email
            // pattern.
            String email = etResetEmail.getText().toString().trim();

            // Validate Email
            if (email.isEmpty()) {
                etResetEmail.setError("Email is required");
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                etResetEmail.setError("Please enter a valid email address");
            } else {
                sendResetCode(email);
            }
        });
    }

    private void sendResetCode(String email) {
        // Disabled until a callback fires so only one code request runs at a time; both onResponse
        // and onFailure re-enable it.
        btnSendCode.setEnabled(false);
        SnackbarUtil.showInfo(findViewById(android.R.id.content), "Sending code...");

        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        EmailRequest request = new EmailRequest(email);

        Call<ApiResponse> call = apiService.sendResetCode(request);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                btnSendCode.setEnabled(true);
                // Success needs a 2xx status, a body, and the body's own success flag. If the flag
                // is false, the server's message is shown. A non-2xx reply or an empty body shows
                // the fixed text instead.
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().isSuccess()) {
                        SnackbarUtil.showSuccess(findViewById(android.R.id.content), "Verification code sent!");
                        Intent intent = new Intent(ResetPasswordActivity.this, VerifyCodeActivity.class);
                        intent.putExtra("email", email);
                        startActivity(intent);
                    } else {
                        SnackbarUtil.showError(findViewById(android.R.id.content), response.body().getMessage());
                    }
                } else {
                    SnackbarUtil.showError(findViewById(android.R.id.content), "Failed to send code. Check if email exists.");
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                btnSendCode.setEnabled(true);
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
            }
        });
    }
}
