/*
 * Holds an ID, a password and its confirmation, all set by the constructor, with no getter or
 * setter.
 */
package com.example.borrowersapp;

// Request class for Account Creation
public class CreateAccountRequest {
  private int master_list_id;
  private String password;
  private String password_confirmation;

  public CreateAccountRequest(int id, String pw, String confirm) {
    this.master_list_id = id;
    this.password = pw;
    this.password_confirmation = confirm;
  }
}
