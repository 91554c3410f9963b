/*
 * Request body for a book reservation, serialized by Gson under the server's field names ISBN,
 * Quantity, PickupDate, PickupTime and ReservationCartID.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

public class ReservationRequest {

    @SerializedName("ISBN")
    private String isbn;
    @SerializedName("Quantity")
    private int quantity;
    @SerializedName("PickupDate")
    private String pickupDate;
    @SerializedName("PickupTime")
    private String pickupTime;
    /**
     * The only nullable field; quantity is a primitive int and always carries a value.
     */
    @SerializedName("ReservationCartID")
    private Integer reservationCartId;

    public ReservationRequest(String isbn, int quantity, String pickupDate, String pickupTime) {
        // Delegates to the full constructor with a null cart ID; the cart ID is the one field with
        // no getter.
        this(isbn, quantity, pickupDate, pickupTime, null);
    }

    public ReservationRequest(String isbn, int quantity, String pickupDate, String pickupTime, Integer reservationCartId) {
        this.isbn = isbn;
        this.quantity = quantity;
        this.pickupDate = pickupDate;
        this.pickupTime = pickupTime;
        this.reservationCartId = reservationCartId;
    }

    public String getIsbn() {
        return isbn;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getPickupDate() {
        return pickupDate;
    }

    public String getPickupTime() {
        return pickupTime;
    }

}
