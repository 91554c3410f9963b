/*
 * Body of an incident report tied to one borrowing transaction: Gson writes the transaction id,
 * type and description under PascalCase keys, and the getters return the same values set by the
 * constructor.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

public class IncidentReportRequest {
    @SerializedName("TransactionID") private int transactionId;
    @SerializedName("Type") private String type;
    @SerializedName("Description") private String description;

    public IncidentReportRequest(int transactionId, String type, String description) {
        this.transactionId = transactionId;
        this.type = type;
        this.description = description;
    }

    public int getTransactionId() { return transactionId; }
    public String getType() { return type; }
    public String getDescription() { return description; }
}
