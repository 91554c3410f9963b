/*
 * Gson model of one server cart row, holding its reservation cart ID, the requested quantity and
 * the nested Book, exposed read-only through getters.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

public class CartEntry {

    @SerializedName("ReservationCartID")
    private int reservationCartId;

    @SerializedName("Quantity")
    private int quantity;

    @SerializedName("Book")
    private Book book;

    public int  getReservationCartId() { return reservationCartId; }
    public int  getQuantity()          { return quantity; }
    public Book getBook()              { return book; }
}
