/*
 * Gson model for one lost-or-damaged incident report, mapping the server's JSON keys onto fields.
 * Book details come from a nested book object, and the free-text status is turned into a fixed
 * three-value enum.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

public class Report {

    public enum Status { PENDING, APPROVED, REJECTED }

    @SerializedName("IncidentID")
    private int incidentId;

    @SerializedName("Type")
    private String reportType;

    @SerializedName("Description")
    private String reason;

    @SerializedName("DateReported")
    private String submittedDate;

    @SerializedName("Status")
    private String statusRaw;

    @SerializedName("Remarks")
    private String remarks;

    @SerializedName("DueDate")
    private String dueDate;

    @SerializedName("book")
    private Transaction.Book book;

    @SerializedName("TransactionID")
    private int transactionId;

    public int getIncidentId() { return incidentId; }
    /**
     * The title, author and ISBN getters return null when the report has no nested book.
     */
    public String getTitle() { return book != null ? book.getTitle() : null; }
    public String getAuthor() { return book != null ? book.getAuthor() : null; }
    public String getIsbn() { return book != null ? book.getIsbn() : null; }
    public String getReportType() { return reportType; }
    public String getReason() { return reason; }
    public String getSubmittedDate() { return submittedDate; }
    public String getDueDate() { return dueDate; }
    public int getTransactionId() { return transactionId; }
    public String getRemarks() { return remarks; }

    public Status getStatus() {
        // Matching ignores case; any other value, including null, counts as PENDING.
        if ("Approved".equalsIgnoreCase(statusRaw)) return Status.APPROVED;
        if ("Rejected".equalsIgnoreCase(statusRaw)) return Status.REJECTED;
        return Status.PENDING;
    }
}
