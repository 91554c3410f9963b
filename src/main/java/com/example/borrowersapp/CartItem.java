/*
 * Holds one cart entry: a fixed cart ID, the book, a changeable quantity and a selection flag.
 */
package com.example.borrowersapp;

// Model class for a cart item (includes local selection state)
public class CartItem {
  private final int reservationCartId;
  private Book book;
  private int quantity;
  /**
   * Every new item starts unselected, since the constructor takes no selection value; only
   * setSelected changes it.
   */
  private boolean selected = false;

  public CartItem(int reservationCartId, Book book, int quantity) {
    this.reservationCartId = reservationCartId;
    this.book = book;
    this.quantity = quantity;
  }

  public int getReservationCartId() {
    return reservationCartId;
  }

  public Book getBook() {
    return book;
  }

  public int getQuantity() {
    return quantity;
  }

  public void setQuantity(int qty) {
    this.quantity = qty;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }
}
