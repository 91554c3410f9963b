package com.example.borrowersapp;

/**
 * Sign-in body. Field names double as the JSON keys. The username is the school e-mail or the
 * borrower's unique ID.
 */
public class LoginRequest {
    private String username;
    private String password;

    public LoginRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
