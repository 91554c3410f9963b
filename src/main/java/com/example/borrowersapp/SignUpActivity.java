/*
 * First step of registration. It checks that the entered email ends with the school domain and
 * asks the server to send a registration OTP. On success it opens RegistrationOtpActivity with the
 * email and the master_list_id from the reply; this screen stays underneath it on the back stack.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpActivity extends AppCompatActivity {

    private EditText etEmail;
    private Button btnVerify;
    private TextView tvBackToLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        KeyboardUtils.adjustForKeyboard(this);

        etEmail = findViewById(R.id.etEmail);
        btnVerify = findViewById(R.id.btnVerify);
        tvBackToLogin = findViewById(R.id.tvBackToLogin);

        if (tvBackToLogin != null) {
            tvBackToLogin.setOnClickListener(v -> finish());
        }

        if (btnVerify != null) {
            btnVerify.setOnClickListener(v -> performEmailVerification());
        }
    }

    private void performEmailVerification() {
        String email = etEmail.getText().toString().trim();

        if (email.isEmpty()) {
            etEmail.setError("Email is required");
            etEmail.requestFocus();
            return;
        }

        // endsWith is case-sensitive, so the suffix must match exactly as written. Any other
        // address stops here, before a request is made.
        if (!email.endsWith("@campus.example")) {
            etEmail.setError("Please use your school Office 365 Email");
            etEmail.requestFocus();
            return;
        }

        // Disabled during the request and re-enabled in both callbacks, which blocks duplicate OTP
        // sends.
        btnVerify.setEnabled(false);
        SnackbarUtil.showInfo(findViewById(android.R.id.content), "Verifying email...");

        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        EmailRequest request = new EmailRequest(email);

        apiService.sendRegistrationOtp(request).enqueue(new Callback<SendOtpResponse>() {
            @Override
            public void onResponse(Call<SendOtpResponse> call, Response<SendOtpResponse> response) {
                btnVerify.setEnabled(true);

                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    SnackbarUtil.showSuccess(findViewById(android.R.id.content), response.body().getMessage());

                    Intent intent = new Intent(SignUpActivity.this, RegistrationOtpActivity.class);
                    intent.putExtra("email", email);
                    // Taken from SendOtpResponse; it is 0 if the reply omitted master_list_id.
                    intent.putExtra("master_list_id", response.body().getMasterListId());
                    startActivity(intent);

                } else {
                    // A 2xx body whose success flag is false shows its own message. For non-2xx
                    // replies Retrofit leaves body() null, so ApiErrorUtil extracts a message from
                    // the error response, with the given text as the fallback.
                    String errorMsg = response.body() != null
                            ? response.body().getMessage()
                            : ApiErrorUtil.extractMessage(response, "Could not verify this email. Please try again.");
                    SnackbarUtil.showError(findViewById(android.R.id.content), errorMsg);
                }
            }

            @Override
            public void onFailure(Call<SendOtpResponse> call, Throwable t) {
                btnVerify.setEnabled(true);
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
            }
        });
    }
}
