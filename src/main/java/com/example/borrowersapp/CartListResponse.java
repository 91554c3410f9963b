/*
 * Gson fills these two fields from the "success" and "items" JSON keys.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.util.List;

// Response model for cart list API
public class CartListResponse {
  @SerializedName("success")
  private boolean success;

  @SerializedName("items")
  private List<CartEntry> items;

  public boolean isSuccess() {
    return success;
  }

  /**
   * If the JSON has no "items" key, Gson leaves this field null.
   */
  public List<CartEntry> getItems() {
    return items;
  }
}
