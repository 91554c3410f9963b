/*
 * A RecyclerView adapter that shows a filtered view of a book list. filter() rebuilds the shown
 * list from the full list using a text query, a category and a status. Each bound row shows a meta
 * line and an availability badge, chosen first by whether the title is in the borrowed-titles set
 * and then by copy count. Each row also shows a cover, an add-to-cart button that calls the API,
 * and a tap target that opens the details screen. filter() and setBorrowedTitles() both call
 * notifyDataSetChanged(), so every row is rebound.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BookAdapter extends RecyclerView.Adapter<BookAdapter.BookViewHolder> {

    /**
     * Holds the caller's list by reference and never changes it; each filter() call reads its
     * current contents.
     */
    private List<Book> bookList;
    /**
     * Holds the rows actually shown, and adapter positions index into this list rather than
     * bookList.
     */
    private List<Book> filteredList;
    /**
     * Titles the user currently has borrowed, compared with books' titles ignoring case.
     */
    private Set<String> borrowedTitles = new HashSet<>();

    public BookAdapter(List<Book> bookList) {
        this.bookList = bookList;
        // Starts unfiltered, so every book shows before the first filter() call; a null bookList
        // makes the ArrayList constructor throw NullPointerException.
        this.filteredList = new ArrayList<>(bookList);
    }

    public void setBorrowedTitles(Set<String> titles) {
        // Null becomes an empty set, so onBindViewHolder can loop without a null check. The given
        // set is kept by reference, not copied.
        this.borrowedTitles = (titles != null) ? titles : new HashSet<>();
        notifyDataSetChanged();
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_book, parent, false);
        return new BookViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        Book book = filteredList.get(position);

        holder.tvBookTitle.setText(book.getTitle() != null ? book.getTitle() : "No Title");
        holder.tvAuthor.setText(book.getAuthor() != null ? book.getAuthor() : "Unknown Author");

        // Meta: publisher · year
        String publisher = (book.getPublisher() != null && !book.getPublisher().isEmpty())
                ? book.getPublisher() : null;
        String year = (book.getPublicationYear() != null && !book.getPublicationYear().isEmpty())
                ? book.getPublicationYear() : null;
        String metaLine;
        // Empty strings count as absent. For example, publisher "Penguin" with year "1999" gives
        // "Penguin · 1999", and a year alone gives "1999".
        if (publisher != null && year != null) metaLine = publisher + " \u00b7 " + year;
        else if (publisher != null) metaLine = publisher;
        else if (year != null) metaLine = year;
        else metaLine = "";
        holder.tvMetaLine.setText(metaLine);
        // The line is hidden when both parts are absent, so it leaves no blank gap.
        holder.tvMetaLine.setVisibility(metaLine.isEmpty() ? View.GONE : View.VISIBLE);

        // Inline availability
        boolean isBorrowedByUserTemp = false;
        // A linear scan replaces borrowedTitles.contains because contains would be case-sensitive;
        // the cost grows with the set's size on every bind.
        if (book.getTitle() != null && borrowedTitles != null) {
            for (String t : borrowedTitles) {
                if (t != null && t.equalsIgnoreCase(book.getTitle())) {
                    isBorrowedByUserTemp = true;
                    break;
                }
            }
        }
        // Effectively final copy for use in the click listener below
        boolean isBorrowedByUser = isBorrowedByUserTemp;
        int copies = book.getAvailableCopies();
        // Borrowed-by-user wins over the copy count. A count of zero or below falls to the amber
        // "All copies on loan" badge.
        if (isBorrowedByUser) {
            holder.tvAvailabilityText.setText("Borrowed");
            // Rows are recycled, so every branch must set tvCopies visibility again, or a stale
            // copy count from another book would show.
            holder.tvCopies.setVisibility(View.GONE);
            holder.layoutAvailability.setBackgroundResource(R.drawable.bg_badge_soft_red);
            holder.ivAvailIcon.setImageResource(R.drawable.ic_close);
            holder.ivAvailIcon.setColorFilter(Color.parseColor("#B42318"));
            holder.tvAvailabilityText.setTextColor(Color.parseColor("#B42318"));
        } else if (copies > 0) {
            holder.tvAvailabilityText.setText("Available");
            // Example: 1 gives "· 1 copy" and 3 gives "· 3 copies".
            holder.tvCopies.setText("\u00b7 " + copies + (copies == 1 ? " copy" : " copies"));
            holder.tvCopies.setVisibility(View.VISIBLE);
            holder.tvCopies.setTextColor(Color.parseColor("#167044"));
            holder.layoutAvailability.setBackgroundResource(R.drawable.bg_badge_soft_green);
            holder.ivAvailIcon.setImageResource(R.drawable.ic_check);
            holder.ivAvailIcon.setColorFilter(Color.parseColor("#167044"));
            holder.tvAvailabilityText.setTextColor(Color.parseColor("#167044"));
        } else {
            holder.tvAvailabilityText.setText("All copies on loan");
            holder.tvCopies.setVisibility(View.GONE);
            holder.layoutAvailability.setBackgroundResource(R.drawable.bg_badge_soft_amber);
            holder.ivAvailIcon.setImageResource(R.drawable.ic_clock_outline);
            holder.ivAvailIcon.setColorFilter(Color.parseColor("#8A5A00"));
            holder.tvAvailabilityText.setTextColor(Color.parseColor("#8A5A00"));
        }

        // Cover — CoverURL when set, otherwise a proper book-shaped icon
        String coverUrl = book.getCoverUrl();
        if (coverUrl != null && !coverUrl.isEmpty()) {
            // This resets the padding and scale type, because a recycled row may still carry the
            // padded FIT_CENTER set by the no-cover branch.
            holder.imgCover.setPadding(0, 0, 0, 0);
            holder.imgCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // ic_book shows while the image loads and stays if the load fails.
            Picasso.get()
                    .load(coverUrl)
                    .placeholder(R.drawable.ic_book)
                    .error(R.drawable.ic_book)
                    .into(holder.imgCover);
        } else {
            // This converts 18dp to pixels; for example, a density of 2.0 gives 36px of padding on
            // each side.
            int pad = (int) (18 * holder.itemView.getResources().getDisplayMetrics().density);
            holder.imgCover.setPadding(pad, pad, pad, pad);
            holder.imgCover.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A cover still loading for the book this recycled row showed before would replace it.
            Picasso.get().cancelRequest(holder.imgCover);
            holder.imgCover.setImageResource(R.drawable.ic_book);
        }

        // Add to Cart
        holder.btnAddToCart.setOnClickListener(v -> {
            // Disabling the button blocks repeat taps while the request is pending; both callbacks
            // enable it again.
            v.setEnabled(false);
            // Opens the cart screen, and is shared by the success snackbar and the "already in
            // cart" snackbar.
            View.OnClickListener viewCart = view ->
                    v.getContext().startActivity(new Intent(v.getContext(), MyCartActivity.class));
            ApiService apiService = RetrofitClient.getClient(v.getContext()).create(ApiService.class);
            // The item is identified by the book's ISBN, and the reply comes back asynchronously
            // through the callback below.
            apiService.addToCart(new CartAddRequest(book.getIsbn(), 1))
                    .enqueue(new Callback<CartAddResponse>() {
                        @Override
                        public void onResponse(Call<CartAddResponse> call, Response<CartAddResponse> response) {
                            v.setEnabled(true);
                            // Success needs all three conditions: an HTTP success code, a parsed
                            // body, and the body's own success flag.
                            if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                                SnackbarUtil.showSuccessWithAction(v, "\"" + book.getTitle() + "\" added to cart",
                                        "VIEW CART", viewCart);
                            } else {
                                // The server's message in the body is used first; otherwise
                                // ApiErrorUtil.extractMessage is given the response and a fallback
                                // text naming the book.
                                String message = (response.body() != null && response.body().getMessage() != null)
                                        ? response.body().getMessage()
                                        : ApiErrorUtil.extractMessage(response, "Could not add \"" + book.getTitle() + "\" to cart.");
                                // This is a plain substring match on the server's wording, so if
                                // that text changes, the reply falls through to the error
                                // snackbar.
                                if (message.contains("already in your reservation cart")) {
                                    SnackbarUtil.showInfoWithAction(v, message, "VIEW CART", viewCart);
                                } else {
                                    SnackbarUtil.showError(v, message);
                                }
                            }
                        }
                        @Override
                        public void onFailure(Call<CartAddResponse> call, Throwable t) {
                            v.setEnabled(true);
                            SnackbarUtil.showError(v, "Error: " + t.getMessage());
                        }
                    });
        });

        // Open BookDetailsActivity
        View.OnClickListener openDetails = v -> {
            Intent intent = new Intent(v.getContext(), BookDetailsActivity.class);
            intent.putExtra("BOOK_OBJECT", book);
            intent.putExtra("BOOK_TITLE", book.getTitle());
            intent.putExtra("BOOK_AUTHOR", book.getAuthor());
            intent.putExtra("BOOK_DESCRIPTION", book.getDescription());
            intent.putExtra("BOOK_SUBJECT", book.getSubject());
            intent.putExtra("BOOK_ISBN", book.getIsbn());
            intent.putExtra("BOOK_PUBLISHER", book.getPublisher());
            intent.putExtra("BOOK_DDC", book.getDdc());
            intent.putExtra("BOOK_AVAILABLE", book.getAvailableCopies());
            intent.putExtra("BOOK_TOTAL", book.getTotalCopies());
            intent.putExtra("BOOK_BORROWED", book.getBorrowedCopies());
            intent.putExtra("BOOK_IS_BORROWED_BY_USER", isBorrowedByUser);
            intent.putExtra("BOOK_YEAR", book.getPublicationYear());
            intent.putExtra("BOOK_GENRE", book.getCategory());
            intent.putExtra("BOOK_ACCESSION_DATE", book.getAccessionDate());
            intent.putExtra("BOOK_EDITION", book.getEdition());
            intent.putExtra("BOOK_SHELF", book.getLocation());
            intent.putExtra("BOOK_CALL_NUMBER", book.getCallNumber());
            intent.putExtra("BOOK_COVER_URL", book.getCoverUrl());
            intent.putExtra("BOOK_STATUS", book.getStatus());
            v.getContext().startActivity(intent);
        };

        // The same listener is set on three views, so a tap on the cover, on the title or anywhere
        // on the row opens the details.
        holder.imgCover.setOnClickListener(openDetails);
        holder.tvBookTitle.setOnClickListener(openDetails);
        holder.itemView.setOnClickListener(openDetails);
    }

    @Override
    public int getItemCount() { return filteredList.size(); }

    /**
     * Looks up each child view once per inflated row, so binds reuse the stored references.
     */
    public static class BookViewHolder extends RecyclerView.ViewHolder {
        ImageView imgCover, ivAvailIcon;
        TextView tvBookTitle, tvAuthor, tvMetaLine, tvAvailabilityText, tvCopies;
        View layoutAvailability;
        Button btnAddToCart;

        public BookViewHolder(View itemView) {
            super(itemView);
            imgCover = itemView.findViewById(R.id.imgCover);
            tvBookTitle = itemView.findViewById(R.id.tvBookTitle);
            tvAuthor = itemView.findViewById(R.id.tvAuthor);
            tvMetaLine = itemView.findViewById(R.id.tvMetaLine);
            layoutAvailability = itemView.findViewById(R.id.layoutAvailability);
            ivAvailIcon = itemView.findViewById(R.id.ivAvailIcon);
            tvAvailabilityText = itemView.findViewById(R.id.tvAvailabilityText);
            tvCopies = itemView.findViewById(R.id.tvCopies);
            btnAddToCart = itemView.findViewById(R.id.btnAddToCart);
        }
    }

    /**
     * Clears filteredList and rebuilds it from bookList, keeping a book only if it passes all
     * three tests. For example, the query " Tolk " trims and lowercases to "tolk", which matches
     * the author "J.R.R. Tolkien".
     */
    public void filter(String query, String category, String availability) {
        filteredList.clear();

        String lowerQuery = (query == null) ? "" : query.toLowerCase().trim();
        // A null category, or "All Categories" in any case, turns off the category test; the same
        // holds for availability with "All".
        boolean isAllCategories = (category == null || category.equalsIgnoreCase("All Categories"));
        boolean isAllAvailability = (availability == null || availability.equalsIgnoreCase("All"));

        for (Book book : bookList) {
            String title        = (book.getTitle() != null)    ? book.getTitle().toLowerCase()    : "";
            String author       = (book.getAuthor() != null)   ? book.getAuthor().toLowerCase()   : "";
            String ddc          = (book.getDdc() != null)      ? book.getDdc().toLowerCase()      : "";
            // Category and status are not lowercased here, because they are compared with
            // equalsIgnoreCase below.
            String bookCategory = (book.getCategory() != null) ? book.getCategory()               : "";
            String status       = (book.getStatus() != null)   ? book.getStatus()                 : "";

            // An empty query matches every book. Otherwise the query only needs to appear as a
            // substring of the title, the author or the DDC string.
            boolean matchesSearch       = lowerQuery.isEmpty()
                    || title.contains(lowerQuery)
                    || author.contains(lowerQuery)
                    || ddc.contains(lowerQuery);

            boolean matchesCategory     = isAllCategories
                    || bookCategory.equalsIgnoreCase(category);

            boolean matchesAvailability = isAllAvailability
                    || status.equalsIgnoreCase(availability);

            if (matchesSearch && matchesCategory && matchesAvailability) {
                filteredList.add(book);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps every status, so only the query and category narrow the list.
     */
    public void filter(String query, String category) {
        filter(query, category, "All");
    }

    /**
     * Keeps every category and status, so only the query narrows the list.
     */
    public void filter(String query) {
        filter(query, "All Categories", "All");
    }
}
