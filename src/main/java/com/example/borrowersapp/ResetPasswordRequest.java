package com.example.borrowersapp;

/**
 * New password with the e-mailed reset code. Field names double as the JSON keys.
 */
public class ResetPasswordRequest {
    private String email;
    private String code;
    private String password;

    public ResetPasswordRequest(String email, String code, String password) {
        this.email = email;
        this.code = code;
        this.password = password;
    }
}
