/*
 * Verifies the six-digit registration code sent to the user's email and hands off to password
 * creation. One hidden EditText holds the typed code and a text watcher mirrors it into six
 * display boxes. A 60-second countdown keeps the resend link disabled; a successful resend starts
 * it again. A successful verification passes master_list_id on to
 * RegistrationCreatePasswordActivity and closes this screen.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistrationOtpActivity extends AppCompatActivity {

    private static final int OTP_LENGTH = 6;

    /**
     * Taken from the "email" extra; it is null if that extra is missing, and it is only used for
     * resend requests.
     */
    private String email;
    /**
     * Defaults to 0 when the "master_list_id" extra is absent; it is sent with verification and
     * forwarded to the next screen.
     */
    private int masterListId;

    /**
     * Shows only the text; the real input is etOtpHidden, so the boxes never take focus or
     * keyboard input.
     */
    private TextView[] otpDisplayBoxes;
    private EditText etOtpHidden;
    private Button btnVerifyOtp;
    private TextView tvResendOtp;
    private CountDownTimer resendTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_otp);
        KeyboardUtils.adjustForKeyboard(this);

        email = getIntent().getStringExtra("email");
        masterListId = getIntent().getIntExtra("master_list_id", 0);

        btnVerifyOtp = findViewById(R.id.btnVerifyOtp);
        tvResendOtp = findViewById(R.id.tvResendOtp);
        etOtpHidden = findViewById(R.id.etOtpHidden);

        otpDisplayBoxes = new TextView[]{
                findViewById(R.id.tvOtp1), findViewById(R.id.tvOtp2), findViewById(R.id.tvOtp3),
                findViewById(R.id.tvOtp4), findViewById(R.id.tvOtp5), findViewById(R.id.tvOtp6)
        };

        setupOtpInput();

        tvResendOtp.setOnClickListener(v -> resendOtp());
        btnVerifyOtp.setOnClickListener(v -> {
            String otp = etOtpHidden.getText().toString().trim();
            // Only a trimmed code shorter than OTP_LENGTH is rejected here; any other code is sent
            // as typed.
            if (otp.length() < OTP_LENGTH) {
                SnackbarUtil.showError(findViewById(android.R.id.content), "Please enter the full 6-digit code");
            } else {
                verifyOtp(otp);
            }
        });

        startResendCountdown();
    }

    private void setupOtpInput() {
        // Focus goes to the hidden field so typing fills it straight away.
        etOtpHidden.requestFocus();
        etOtpHidden.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                renderOtpDisplay(s.toString());
            }
        });
        // Draws the empty state once, so the first box is highlighted before anything is typed.
        renderOtpDisplay("");
    }

    private void renderOtpDisplay(String otp) {
        // Highlights the box for the next digit, capped at the last box: 3 digits highlight index
        // 3, and 6 digits keep index 5 highlighted.
        int activeIndex = Math.min(otp.length(), OTP_LENGTH - 1);
        for (int i = 0; i < otpDisplayBoxes.length; i++) {
            // Boxes past the typed length are cleared, which also blanks digits removed by
            // backspace.
            String digit = i < otp.length() ? String.valueOf(otp.charAt(i)) : "";
            otpDisplayBoxes[i].setText(digit);
            otpDisplayBoxes[i].setBackgroundResource(i == activeIndex ? R.drawable.bg_otp_box_active : R.drawable.bg_otp_box_default);
        }
    }

    private void startResendCountdown() {
        // The link stays unclickable until onFinish, so a resend cannot be requested during the
        // countdown.
        tvResendOtp.setClickable(false);
        tvResendOtp.setFocusable(false);
        // Cancelling the old timer first stops two timers from writing to the same label after a
        // resend.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        resendTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 59400 ms left shows as 59 seconds.
                long seconds = millisUntilFinished / 1000;
                tvResendOtp.setText("Resend code in " + seconds + " seconds");
            }
            @Override
            public void onFinish() {
                tvResendOtp.setText("Resend Code");
                tvResendOtp.setClickable(true);
                tvResendOtp.setFocusable(true);
            }
        }.start();
    }

    private void resendOtp() {
        ApiService api = RetrofitClient.getClient().create(ApiService.class);
        api.sendRegistrationOtp(new EmailRequest(email)).enqueue(new Callback<SendOtpResponse>() {
            @Override
            public void onResponse(Call<SendOtpResponse> call, Response<SendOtpResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    SnackbarUtil.showSuccess(findViewById(android.R.id.content), "A new code has been sent to your email.");
                    // Only a confirmed resend restarts the countdown; on an error or failure the
                    // link stays clickable.
                    startResendCountdown();
                } else {
                    String msg = ApiErrorUtil.extractMessage(response, "Could not resend the code. Please try again.");
                    SnackbarUtil.showError(findViewById(android.R.id.content), msg);
                }
            }

            @Override
            public void onFailure(Call<SendOtpResponse> call, Throwable t) {
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
            }
        });
    }

    private void verifyOtp(String otp) {
        // Disabled while the request is pending so repeated taps cannot send duplicate
        // verifications; both callbacks turn it back on.
        btnVerifyOtp.setEnabled(false);
        ApiService api = RetrofitClient.getClient().create(ApiService.class);
        api.verifyRegistrationOtp(new VerifyOtpRequest(masterListId, otp)).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                btnVerifyOtp.setEnabled(true);
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Intent intent = new Intent(RegistrationOtpActivity.this, RegistrationCreatePasswordActivity.class);
                    intent.putExtra("master_list_id", masterListId);
                    startActivity(intent);
                    // Finishing keeps back navigation from returning to a code that has already
                    // been used.
                    finish();
                } else {
                    // A body present here means the server answered but reported failure, so its
                    // own message is shown; otherwise the message comes from the error response,
                    // with a fixed fallback.
                    String msg = response.body() != null
                            ? response.body().getMessage()
                            : ApiErrorUtil.extractMessage(response, "Invalid or expired code.");
                    SnackbarUtil.showError(findViewById(android.R.id.content), msg);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                btnVerifyOtp.setEnabled(true);
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks from updating the label after the screen is destroyed.
        if (resendTimer != null) resendTimer.cancel();
    }
}
