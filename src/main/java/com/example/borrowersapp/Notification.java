package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

/**
 * One notice for the borrower. Type names the event ("Reservation", "Borrow", "Return",
 * "IncidentReport", "Due Reminder", "EBook", "Forum", "Account"); Title may be blank.
 */
public class Notification {
    @SerializedName("NotificationID") private int id;
    @SerializedName("Type") private String type;
    @SerializedName("Title") private String title;
    @SerializedName("Message") private String message;
    @SerializedName("IsRead") private boolean read;
    @SerializedName("CreatedAt") private String createdAt;

    public int getId() { return id; }
    public String getType() { return type; }
    public String getTitle() { return title; }
    public String getMessage() { return message; }
    public boolean isRead() { return read; }
    public String getCreatedAt() { return createdAt; }
}
