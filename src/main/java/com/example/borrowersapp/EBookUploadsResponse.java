/*
 * Gson model for the borrower's own uploads reply: a success flag plus an uploads list, null when
 * absent.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EBookUploadsResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("uploads")
    private List<EBook> uploads;

    public boolean isSuccess() { return success; }
    public List<EBook> getUploads() { return uploads; }
}
