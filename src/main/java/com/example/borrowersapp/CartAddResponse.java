package com.example.borrowersapp;

/**
 * Reply to adding a book to the reservation cart.
 */
public class CartAddResponse {
    private boolean success;
    private String message;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
}
