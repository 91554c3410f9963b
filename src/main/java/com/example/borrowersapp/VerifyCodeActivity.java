package com.example.borrowersapp;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Middle step of the password reset: takes the code e-mailed to the "email" extra and hands both
 * on to NewPasswordActivity, where the server checks the code with the new password.
 */
public class VerifyCodeActivity extends AppCompatActivity {

    private static final int CODE_LENGTH = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_code);
        KeyboardUtils.adjustForKeyboard(this);

        String email = getIntent().getStringExtra("email");
        TextView tvCodeSentTo = findViewById(R.id.tvCodeSentTo);
        EditText etCode = findViewById(R.id.etVerificationCode);
        Button btnVerifyCode = findViewById(R.id.btnVerifyCode);

        tvCodeSentTo.setText("We sent a 6-digit code to " + email);

        btnVerifyCode.setOnClickListener(v -> {
            String code = etCode.getText().toString().trim();
            if (code.length() < CODE_LENGTH) {
                SnackbarUtil.showError(findViewById(android.R.id.content), "Please enter the full 6-digit code");
                return;
            }
            Intent intent = new Intent(this, NewPasswordActivity.class);
            intent.putExtra("email", email);
            intent.putExtra("code", code);
            startActivity(intent);
        });
    }
}
