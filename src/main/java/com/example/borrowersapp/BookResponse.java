/*
 * Gson mapping of a reply holding a success flag and a "books" object. That object carries one
 * page of Book items along with the current and last page numbers.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BookResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("books")
    private BooksData books;

    public boolean isSuccess() { return success; }
    public BooksData getBooks() { return books; }

    // Inner class to map the paginated books payload
    public static class BooksData {
        @SerializedName("data")
        private List<Book> data;

        /**
         * A missing page number stays at the int default of 0.
         */
        @SerializedName("current_page")
        private int currentPage;

        @SerializedName("last_page")
        private int lastPage;

        /**
         * Returns null when the "data" key is absent, so callers must check for null before
         * iterating.
         */
        public List<Book> getData() { return data; }
        public int getCurrentPage() { return currentPage; }
        public int getLastPage() { return lastPage; }
    }
}
