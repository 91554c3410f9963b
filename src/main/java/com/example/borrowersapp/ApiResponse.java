/*
 * Carries a success flag and a message, each exposed through a getter.
 */
package com.example.borrowersapp;

public class ApiResponse {
    private boolean success;

    private String message;

    // Getters
    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
}
