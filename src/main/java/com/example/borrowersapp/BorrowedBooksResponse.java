/*
 * Gson model of the borrowed-books reply: a success flag plus the transaction list, which stays
 * null when the key is absent.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BorrowedBooksResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("borrowedBooks")
    private List<Transaction> borrowedBooks;

    public boolean isSuccess() {
        return success;
    }

    public List<Transaction> getBorrowedBooks() {
        return borrowedBooks;
    }
}
