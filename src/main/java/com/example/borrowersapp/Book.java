/*
 * A book record that Gson fills from JSON keys named by the annotations. Getters flatten the
 * nested "ddc" and "status" objects into plain strings. The class is Serializable so that
 * BookAdapter can put a whole Book into an Intent extra. Only the "Copy" count is mapped, and the
 * total and borrowed figures are built from it.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

// IMPORTANT: implements Serializable is required for passing object through Intent
public class Book implements Serializable {

    /**
     * When "BookID" is missing from the JSON, this stays at the int default of 0.
     */
    @SerializedName("BookID")
    private int bookId;

    @SerializedName("Title")
    private String title;

    @SerializedName("Author")
    private String author;

    @SerializedName("Description")
    private String description;

    /**
     * Gson matches key names case-sensitively, so lowercase "ddc" (a nested object with Category
     * and Subject) and uppercase "DDC" (a plain string) map to separate fields.
     */
    @SerializedName("ddc")
    private Ddc ddcObject;

    @SerializedName("DDC")
    private String ddc;

    @SerializedName("ShelfLocation")
    private String location;

    @SerializedName("status")
    private Status statusObject;

    @SerializedName("ISBN")
    private String isbn;

    @SerializedName("Publisher")
    private String publisher;

    @SerializedName("PublicationYear")
    private String publicationYear;

    @SerializedName("Edition")
    private String edition;

    @SerializedName("AccessionDate")
    private String accessionDate;

    @SerializedName("CallNumber")
    private String callNumber;

    /**
     * When "Copy" is absent this stays 0, which BookAdapter shows as "All copies on loan".
     */
    @SerializedName("Copy")
    private int availableCopies;

    @SerializedName("CoverURL")
    private String coverUrl;

    public int getBookId() { return bookId; }
    public String getTitle() { return title; }
    public String getAuthor() { return author; }
    public String getDescription() { return description; }

    // Safely extract Category and Subject from nested objects
    public String getCategory() {
        // Gives an empty string when the "ddc" object is absent; a present object with no Category
        // still returns null.
        return (ddcObject != null) ? ddcObject.getCategory() : "";
    }

    public String getSubject() {
        return (ddcObject != null) ? ddcObject.getSubject() : "";
    }

    public String getDdc() { return ddc; }
    public String getLocation() { return location; }

    // Safely extract StatusName
    public String getStatus() {
        return (statusObject != null) ? statusObject.getStatusName() : "";
    }

    public String getIsbn() { return isbn; }
    public String getPublisher() { return publisher; }

    // Only the "Copy" count is parsed; total and borrowed copies are derived from it
    public int getAvailableCopies() { return availableCopies; }
    /**
     * The total equals the available count, and the borrowed count is always 0, so total minus
     * borrowed always equals available.
     */
    public int getTotalCopies() { return availableCopies; }
    public int getBorrowedCopies() { return 0; }
    /**
     * Example: a count of 3 gives "3 available".
     */
    public String getCopiesString() { return availableCopies + " available"; }

    public String getPublicationYear() { return publicationYear; }
    public String getEdition() { return edition; }
    public String getAccessionDate() { return accessionDate; }
    public String getCallNumber() { return callNumber; }
    public String getCoverUrl() { return coverUrl; }

    // Nested class for Category parsing
    public static class Ddc implements Serializable {
        @SerializedName("Category") private String category;
        @SerializedName("Subject") private String subject;
        public String getCategory() { return category; }
        public String getSubject() { return subject; }
    }

    // Nested class for Status parsing
    public static class Status implements Serializable {
        /**
         * Read through Book.getStatus(), which BookAdapter.filter compares against the
         * availability choice.
         */
        @SerializedName("StatusName") private String statusName;
        public String getStatusName() { return statusName; }
    }
}
