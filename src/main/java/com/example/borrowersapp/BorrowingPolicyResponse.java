package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

/**
 * The library's borrowing policy. Missing keys read as 0, which callers treat as unknown.
 */
public class BorrowingPolicyResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("MaximumBooks")
    private int maximumBooks;

    @SerializedName("MaximumBorrowDays")
    private int maximumBorrowDays;

    public boolean isSuccess() { return success; }
    public int getMaximumBooks() { return maximumBooks; }
    public int getMaximumBorrowDays() { return maximumBorrowDays; }
}
