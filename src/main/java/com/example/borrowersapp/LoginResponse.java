/*
 * Gson fills this reply by name: success, message and token at the top level, and the nested
 * profile from the capitalised keys given in @SerializedName.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

/**
 * Sign-in reply: the bearer token and the borrower's profile. borrower stays null when the key is
 * absent, as on a refused sign-in.
 */
public class LoginResponse {
    private boolean success;
    private String message;
    /**
     * RetrofitClient sends this value as the bearer token once it is stored in UserPrefs under
     * API_TOKEN.
     */
    private String token;
    private Borrower borrower;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public String getToken() { return token; }
    public Borrower getBorrower() { return borrower; }

    public static class Borrower {
        @SerializedName("BorrowerID") private int borrowerId;
        @SerializedName("BorrowerRoleID") private int borrowerRoleId;
        @SerializedName("UniqueID") private String uniqueId;
        @SerializedName("FirstName") private String firstName;
        @SerializedName("LastName") private String lastName;
        @SerializedName("Email") private String email;
        @SerializedName("Program") private String program;

        /**
         * These getters spell ID in capitals while the fields do not; only the annotations decide
         * the JSON keys.
         */
        public int getBorrowerID() { return borrowerId; }
        public int getBorrowerRoleID() { return borrowerRoleId; }
        public String getUniqueID() { return uniqueId; }
        public String getFirstName() { return firstName; }
        public String getLastName() { return lastName; }
        public String getEmail() { return email; }
        public String getProgram() { return program; }
    }
}
