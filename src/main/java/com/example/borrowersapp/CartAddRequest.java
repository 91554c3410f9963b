/*
 * Gson request body carrying a book's ISBN and a quantity under the keys "ISBN" and "Quantity",
 * both fixed at construction.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

public class CartAddRequest {

    @SerializedName("ISBN")
    private final String isbn;

    @SerializedName("Quantity")
    private final int quantity;

    public CartAddRequest(String isbn, int quantity) {
        this.isbn     = isbn;
        this.quantity = quantity;
    }
}
