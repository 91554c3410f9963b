package com.example.borrowersapp;

/**
 * Body holding one e-mail address, for the registration and password-reset codes.
 */
public class EmailRequest {
    private String email;

    public EmailRequest(String email) {
        this.email = email;
    }
}
