/*
 * Gson model for a borrower's fines reply: top-level totals plus two lists, current overdue books
 * and past payment records. Both nested types reuse Transaction.Book for the book details. Missing
 * numeric or boolean keys leave 0 or false, and missing lists stay null, so callers must check the
 * lists before use.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.util.List;

// Response model for a borrower's fines
public class FineResponse {
    @SerializedName("success")
    private boolean success;

    /**
     * Top-level keys are camelCase while nested record keys are capitalized, so each annotation
     * must match the server's spelling exactly.
     */
    @SerializedName("totalOutstanding")
    private double totalOutstanding;

    @SerializedName("totalPaid")
    private double totalPaid;

    @SerializedName("overdueBooks")
    private List<OverdueFine> overdueBooks;

    @SerializedName("paymentHistory")
    private List<FinePayment> paymentHistory;

    public boolean isSuccess() { return success; }
    public double getTotalOutstanding() { return totalOutstanding; }
    public double getTotalPaid() { return totalPaid; }
    public List<OverdueFine> getOverdueBooks() { return overdueBooks; }
    public List<FinePayment> getPaymentHistory() { return paymentHistory; }

    // Overdue book with fine
    public static class OverdueFine {
        @SerializedName("TransactionID")
        private int transactionId;

        @SerializedName("book")
        private Transaction.Book book;

        @SerializedName("DueDate")
        private String dueDate;

        @SerializedName("DaysOverdue")
        private int daysOverdue;

        /**
         * Taken as sent by the server; nothing here computes it from DaysOverdue.
         */
        @SerializedName("FineAmount")
        private double fineAmount;

        public int getTransactionId() { return transactionId; }
        public Transaction.Book getBook() { return book; }
        public String getDueDate() { return dueDate; }
        public int getDaysOverdue() { return daysOverdue; }
        public double getFineAmount() { return fineAmount; }
    }

    // Payment history record
    public static class FinePayment {
        @SerializedName("TransactionID")
        private int transactionId;

        @SerializedName("book")
        private Transaction.Book book;

        @SerializedName("DueDate")
        private String dueDate;

        @SerializedName("ReturnDate")
        private String returnDate;

        @SerializedName("FineAmount")
        private double fineAmount;

        /**
         * FineAmount is the charge and AmountPaid the sum paid against it, while IsPaid arrives as
         * a separate flag.
         */
        @SerializedName("AmountPaid")
        private double amountPaid;

        @SerializedName("PenaltyType")
        private String penaltyType;

        @SerializedName("WasOverdue")
        private boolean wasOverdue;

        @SerializedName("IsPaid")
        private boolean isPaid;

        public int getTransactionId() { return transactionId; }
        public Transaction.Book getBook() { return book; }
        public String getDueDate() { return dueDate; }
        public String getReturnDate() { return returnDate; }
        public double getFineAmount() { return fineAmount; }
        public double getAmountPaid() { return amountPaid; }
        public String getPenaltyType() { return penaltyType; }
        /**
         * Named wasOverdue rather than isWasOverdue. Gson reads the field directly, so getter
         * names do not affect parsing.
         */
        public boolean wasOverdue() { return wasOverdue; }
        public boolean isPaid() { return isPaid; }
    }
}
