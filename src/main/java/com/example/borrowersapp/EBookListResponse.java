/*
 * Gson model for the e-book list reply: a success flag plus the list, which is null when absent.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EBookListResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("ebooks")
    private List<EBook> ebooks;

    public boolean isSuccess() { return success; }
    public List<EBook> getEbooks() { return ebooks; }
}
