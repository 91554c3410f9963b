/*
 * Holds the parsed notifications reply: a success flag and the list of notifications, read through
 * getters.
 */
package com.example.borrowersapp;

import java.util.List;

public class NotificationResponse {
    private boolean success;
    private List<Notification> notifications;

    public boolean isSuccess() {
        return success;
    }

    public List<Notification> getNotifications() {
        return notifications;
    }
}
