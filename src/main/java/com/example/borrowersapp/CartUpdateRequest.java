package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

// Request model for updating cart quantity
public class CartUpdateRequest {
  /**
   * Capitalised key; the server expects "Quantity" exactly.
   */
  @SerializedName("Quantity")
  private final int quantity;

  public CartUpdateRequest(int quantity) {
    this.quantity = quantity;
  }
}
