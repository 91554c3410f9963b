/*
 * Gson model for one e-book record: each field is filled from the JSON key named in its
 * SerializedName annotation, for example "PDFUrl" into pdfUrl, and is exposed through read-only
 * getters. A key missing from the JSON leaves the Java default, so strings stay null, the id stays
 * 0 and allowDownload stays false.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

public class EBook {
    @SerializedName("EBookID")
    private int ebookId;

    @SerializedName("Title")
    private String title;

    @SerializedName("Author")
    private String author;

    @SerializedName("Description")
    private String description;

    @SerializedName("PDFUrl")
    private String pdfUrl;

    @SerializedName("Status")
    private String status;

    @SerializedName("AccessLevel")
    private String accessLevel;

    @SerializedName("AllowDownload")
    private boolean allowDownload;

    @SerializedName("UploadedDate")
    private String uploadedDate;

    public int getEbookId() { return ebookId; }
    public String getTitle() { return title; }
    public String getAuthor() { return author; }
    public String getDescription() { return description; }
    public String getPdfUrl() { return pdfUrl; }
    public String getStatus() { return status; }
    public String getAccessLevel() { return accessLevel; }
    public boolean isAllowDownload() { return allowDownload; }
    public String getUploadedDate() { return uploadedDate; }
}
