package com.example.borrowersapp;

/**
 * Registration code check for one master list entry. Field names double as the JSON keys.
 */
public class VerifyOtpRequest {
    private int master_list_id;
    private String otp;

    public VerifyOtpRequest(int masterListId, String otp) {
        this.master_list_id = masterListId;
        this.otp = otp;
    }
}
