/*
 * Gson reply to an OTP send; fields map by their exact names, and master_list_id is 0 when absent.
 */
package com.example.borrowersapp;

public class SendOtpResponse {
    private boolean success;
    private String message;
    private int master_list_id;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public int getMasterListId() { return master_list_id; }
}
