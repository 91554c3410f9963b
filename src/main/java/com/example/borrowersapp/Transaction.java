/*
 * Gson model of one loan or reservation record from the server, holding a nested book, dates,
 * status text and an optional reservation link. Getters flatten the nested objects so callers read
 * the title, author and reservation status directly. Each of these returns null when its nested
 * object is missing.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

public class Transaction {

    public enum Status {
        BORROWED, RETURNED, OVERDUE, RESERVATION, HISTORY
    }

    @SerializedName("book")
    private Book book;

    /**
     * Holds the record's top-level ISBN value, separate from the nested book's own ISBN.
     */
    @SerializedName("ISBN")
    private String copyId;

    @SerializedName("BorrowDate")
    private String borrowDate;

    @SerializedName("DueDate")
    private String dueDate;

    @SerializedName("ReturnDate")
    private String returnDate;

    @SerializedName("TransactionID")
    private int transactionId;

    @SerializedName("StatusText")
    private String statusText;

    @SerializedName("Quantity")
    private Integer quantity;

    @SerializedName("ExtraInfo")
    private String extraInfo;

    @SerializedName("RejectionReason")
    private String rejectionReason;

    @SerializedName("reservation")
    private ReservationLink reservation;

    /**
     * Carries no SerializedName; callers assign it through setType.
     */
    private Status type;

    public String getTitle() {
        return book != null ? book.getTitle() : null;
    }

    public String getAuthor() {
        return book != null ? book.getAuthor() : null;
    }

    /**
     * Returns the borrow date; getDate2 returns the due date.
     */
    public String getDate1() {
        return borrowDate;
    }

    public String getDate2() {
        return dueDate;
    }

    public String getReturnDate() {
        return returnDate;
    }

    public String getCopyId() {
        return copyId;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public String getStatusText() {
        return statusText;
    }

    public int getQuantity() {
        // A missing Quantity leaves the Integer null, which is read here as 1; an explicit 0 is
        // returned as 0.
        return quantity != null ? quantity : 1;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public String getRejectionReason() {
        return rejectionReason;
    }

    public String getReservationStatus() {
        return reservation != null ? reservation.status : null;
    }

    public Status getType() {
        return type;
    }

    public void setType(Status type) {
        this.type = type;
    }

    public static class Book {
        @SerializedName("ISBN")
        private String isbn;

        @SerializedName("Title")
        private String title;

        @SerializedName("Author")
        private String author;

        public String getIsbn() {
            return isbn;
        }

        public String getTitle() {
            return title;
        }

        public String getAuthor() {
            return author;
        }
    }

    /**
     * Private, so its Status value is exposed only through getReservationStatus.
     */
    private static class ReservationLink {
        @SerializedName("Status")
        String status;
    }
}
