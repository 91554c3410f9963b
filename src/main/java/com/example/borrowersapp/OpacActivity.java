/*
 * Shows the library catalogue as a list of books fetched page by page from the server, with a
 * search box and a category dropdown that filter the loaded books on the device. onCreate wires
 * the views, starts the first page load, fetches the borrower's loan history to mark
 * already-borrowed titles, and starts a 30-second notification poll that onDestroy cancels. Each
 * successful page response goes into bookList; buildCategoryDropdown then rebuilds the categories
 * from it, and applyFilters recomputes what the adapter shows, the found count, and which of list,
 * empty state and skeleton is visible. currentPage and lastPage, shared by both loaders, decide
 * whether Load More appears.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OpacActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView btnMenu;
    private View btnNotificationsFrame;
    private EditText etSearch;
    private ImageView btnClearSearch;
    private TextView tvBooksFound;
    private RecyclerView rvBooks;
    private BookAdapter adapter;
    /**
     * Every book loaded so far, in server order; the activity clears it only on a successful
     * page-1 load and appends to it on each later page.
     */
    private List<Book> bookList;

    // Filter dropdowns + skeleton + load more
    private Spinner spinnerCategory;
    /**
     * Always "All Categories" at index 0, followed by the distinct trimmed categories of bookList;
     * spinner positions index straight into this list.
     */
    private List<String> categoryList = new ArrayList<>();
    private View searchContainer;
    /**
     * Label handed to the adapter's filter together with the search text; reset to "All
     * Categories" when a rebuilt category list no longer contains it.
     */
    private String selectedCategory = "All Categories";
    private LinearLayout layoutSkeleton;
    private LinearLayout layoutEmptyState;
    private MaterialButton btnLoadMore;
    private FloatingActionButton fabScrollTop;
    private NestedScrollView scrollOpac;

    /**
     * Read from preferences in onCreate, 0 when none is saved, which skips the loan-history
     * request.
     */
    private int borrowerId;
    /**
     * Page numbers as reported by the server; further pages exist while currentPage is below
     * lastPage.
     */
    private int currentPage = 1;
    private int lastPage = 1;
    /**
     * Set while a next-page request is in flight so repeated taps cannot start overlapping
     * requests.
     */
    private boolean isLoadingMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opac);

        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        borrowerId = prefs.getInt("BORROWER_ID", 0);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        btnMenu = findViewById(R.id.btnMenu);
        btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);
        etSearch = findViewById(R.id.etSearch);
        searchContainer = findViewById(R.id.searchContainer);
        btnClearSearch = findViewById(R.id.btnClearSearch);
        tvBooksFound = findViewById(R.id.tvBooksFound);
        rvBooks = findViewById(R.id.rvBooks);

        spinnerCategory  = findViewById(R.id.spinnerCategory);
        layoutSkeleton   = findViewById(R.id.layoutSkeleton);
        layoutEmptyState = findViewById(R.id.layoutEmptyState);

        btnLoadMore   = findViewById(R.id.btnLoadMore);
        fabScrollTop  = findViewById(R.id.fabScrollTop);
        scrollOpac    = findViewById(R.id.scrollOpac);

        bookList = new ArrayList<>();
        // The adapter is given bookList itself; the load callbacks change this list and then call
        // applyFilters to refresh what the adapter shows.
        adapter = new BookAdapter(bookList);
        rvBooks.setLayoutManager(new LinearLayoutManager(this));
        rvBooks.setAdapter(adapter);

        // === Load More Books button ===
        if (btnLoadMore != null) {
            btnLoadMore.setOnClickListener(v -> loadMoreBooks());
        }

        // === Scroll to Top FAB (appears after scrolling 600px) ===
        if (fabScrollTop != null) {
            fabScrollTop.setOnClickListener(v -> scrollOpac.smoothScrollTo(0, 0));
        }
        if (scrollOpac != null) {
            // The cast selects NestedScrollView's listener overload, since a bare lambda with five
            // parameters would also match View's own scroll listener.
            scrollOpac.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)
                    (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                        if (fabScrollTop == null) return;
                        // The threshold is strict: scrollY 601 shows the button, 600 hides it.
                        fabScrollTop.setVisibility(scrollY > 600 ? View.VISIBLE : View.GONE);
                    });
        }

        loadBooks();

        // History is fetched only for a saved borrower; titles are lowercased into a set before
        // being handed to the adapter, so two loans of the same book give one entry.
        if (borrowerId > 0) {
            ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
            apiService.getBorrowedBooks().enqueue(new Callback<BorrowedBooksResponse>() {
                @Override
                public void onResponse(Call<BorrowedBooksResponse> call, Response<BorrowedBooksResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        BorrowedBooksResponse data = response.body();
                        List<Transaction> history = data.getBorrowedBooks();
                        if (history != null) {
                            java.util.Set<String> borrowedTitles = new java.util.HashSet<>();
                            for (Transaction t : history) {
                                if (t.getTitle() != null) {
                                    borrowedTitles.add(t.getTitle().toLowerCase());
                                }
                            }
                            adapter.setBorrowedTitles(borrowedTitles);
                        }
                    }
                }
                @Override
                public void onFailure(Call<BorrowedBooksResponse> call, Throwable t) {}
            });
        }

        // === Search (text also re-applies filters) ===
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (btnClearSearch != null) {
                    btnClearSearch.setVisibility((s != null && s.length() > 0) ? View.VISIBLE : View.GONE);
                }
                applyFilters();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Focus → activated state on the search container
        etSearch.setOnFocusChangeListener((v, hasFocus) -> {
            if (searchContainer != null) {
                searchContainer.setActivated(hasFocus);
            }
        });

        // Clear button — single tap clears the field
        if (btnClearSearch != null) {
            // Setting empty text goes through the watcher above, which hides this button and
            // re-filters with an empty query.
            btnClearSearch.setOnClickListener(v -> etSearch.setText(""));
        }

        // Notifications — shared helper
        if (btnNotificationsFrame != null) {
            // updateNotifBadge is passed so the shared helper can refresh the badge count after
            // showing the list.
            btnNotificationsFrame.setOnClickListener(v ->
                    NotificationHelper.showNotifications(this, v, borrowerId, this::updateNotifBadge));
        }

        navigationView.setCheckedItem(R.id.nav_opac);

        btnMenu.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        // Returning true only for the OPAC item keeps it checked; any other item opens or confirms
        // something else and leaves the selection unchanged.
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            handleNavigation(menuItem.getItemId(), menuItem.getTitle() != null ? menuItem.getTitle().toString() : "");
            drawerLayout.closeDrawer(GravityCompat.START);
            return menuItem.getItemId() == R.id.nav_opac;
        });

        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
            if (btnCloseDrawer != null) {
                btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
            }
        }

        startNotificationPolling();
    }

    // ── Notification polling ──────────────────────────────────────────
    private Handler pollingHandler = new Handler();
    private Runnable pollingRunnable;

    /**
     * Runs the fetch once immediately, then the runnable re-posts itself every 30000 ms (30
     * seconds), so the loop continues until onDestroy removes it.
     */
    private void startNotificationPolling() {
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                NotificationHelper.fetchNotifications(OpacActivity.this, borrowerId,
                        count -> updateNotifBadge(count));
                pollingHandler.postDelayed(this, 30000);
            }
        };
        pollingHandler.post(pollingRunnable);
    }

    /**
     * A positive count shows the number; zero or less uses INVISIBLE, which hides the badge but
     * keeps its space in the layout.
     */
    private void updateNotifBadge(int count) {
        TextView tvNotifBadge = findViewById(R.id.tvNotifBadge);
        if (tvNotifBadge != null) {
            if (count > 0) {
                tvNotifBadge.setVisibility(View.VISIBLE);
                tvNotifBadge.setText(String.valueOf(count));
            } else {
                tvNotifBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable ends the self-rescheduling loop; without it the poll would
        // keep firing after the screen is gone.
        if (pollingHandler != null && pollingRunnable != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
        }
    }

    // Initial / refresh load (page 1)
    private void loadBooks() {
        // Resets paging to page 1 before requesting it; on success the list is replaced and the
        // page numbers come from the response. When the body lacks book data the list stays empty
        // and both page values stay 1, so Load More is hidden.
        showSkeleton();
        currentPage = 1;
        lastPage = 1;
        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        apiService.getBooks("", currentPage).enqueue(new Callback<BookResponse>() {
            @Override
            public void onResponse(Call<BookResponse> call, Response<BookResponse> response) {
                // Success needs the HTTP status, a body and the body's own success flag; anything
                // else shows the status code and leaves list and empty state hidden from
                // showSkeleton.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    bookList.clear();
                    if (response.body().getBooks() != null && response.body().getBooks().getData() != null) {
                        bookList.addAll(response.body().getBooks().getData());
                        currentPage = response.body().getBooks().getCurrentPage();
                        lastPage = response.body().getBooks().getLastPage();
                    }
                    buildCategoryDropdown();
                    applyFilters();
                    updateLoadMoreVisibility();
                } else {
                    // The skeleton is hidden here because applyFilters, which normally hides it,
                    // is not reached on this path.
                    hideSkeleton();
                    SnackbarUtil.showError(findViewById(android.R.id.content),
                            "Unable to load books. Code: " + response.code());
                }
            }
            @Override
            public void onFailure(Call<BookResponse> call, Throwable t) {
                hideSkeleton();
                SnackbarUtil.showError(findViewById(android.R.id.content),
                        "Connection error: " + t.getMessage());
            }
        });
    }

    // Pagination: fetch next page and append
    private void loadMoreBooks() {
        // Example: currentPage 2 and lastPage 3 requests page 3, and the response then sets
        // currentPage to 3, which hides the button; with currentPage 3 the method returns at once.
        if (isLoadingMore || currentPage >= lastPage) return;
        isLoadingMore = true;
        int nextPage = currentPage + 1;

        if (btnLoadMore != null) {
            btnLoadMore.setEnabled(false);
            btnLoadMore.setText("Loading...");
        }

        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        apiService.getBooks("", nextPage).enqueue(new Callback<BookResponse>() {
            @Override
            public void onResponse(Call<BookResponse> call, Response<BookResponse> response) {
                // The flag and button are reset before the outcome is checked, so after a failure
                // currentPage is unchanged and tapping again retries the same page.
                isLoadingMore = false;
                resetLoadMoreButton();

                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()
                        && response.body().getBooks() != null
                        && response.body().getBooks().getData() != null) {
                    bookList.addAll(response.body().getBooks().getData());
                    currentPage = response.body().getBooks().getCurrentPage();
                    lastPage = response.body().getBooks().getLastPage();
                    // Rebuilt because the appended page may introduce categories not seen before.
                    buildCategoryDropdown();
                    applyFilters();
                    updateLoadMoreVisibility();
                } else {
                    SnackbarUtil.showError(findViewById(android.R.id.content),
                            "Unable to load more books. Code: " + response.code());
                }
            }
            @Override
            public void onFailure(Call<BookResponse> call, Throwable t) {
                isLoadingMore = false;
                resetLoadMoreButton();
                SnackbarUtil.showError(findViewById(android.R.id.content),
                        "Connection error: " + t.getMessage());
            }
        });
    }

    /**
     * Restores the label and enabled state changed at the start of loadMoreBooks.
     */
    private void resetLoadMoreButton() {
        if (btnLoadMore != null) {
            btnLoadMore.setEnabled(true);
            btnLoadMore.setText("Load More Books");
        }
    }

    private void updateLoadMoreVisibility() {
        if (btnLoadMore != null) {
            btnLoadMore.setVisibility(currentPage < lastPage ? View.VISIBLE : View.GONE);
        }
    }

    // Skeleton helpers
    private void showSkeleton() {
        // Hides the list and the empty state while loading; applyFilters or the error paths hide
        // the skeleton again.
        if (layoutSkeleton != null) layoutSkeleton.setVisibility(View.VISIBLE);
        if (rvBooks != null) rvBooks.setVisibility(View.GONE);
        if (layoutEmptyState != null) layoutEmptyState.setVisibility(View.GONE);
    }

    private void hideSkeleton() {
        if (layoutSkeleton != null) layoutSkeleton.setVisibility(View.GONE);
    }

    // Build per-category dropdown — custom-styled Spinner with checkmark on selected
    private void buildCategoryDropdown() {
        // A LinkedHashSet keeps first-seen order and drops repeats after trimming, so "Science "
        // and "Science" become one entry; null or blank categories are skipped.
        if (spinnerCategory == null) return;
        java.util.Set<String> cats = new java.util.LinkedHashSet<>();
        for (Book b : bookList) {
            String c = b.getCategory();
            if (c != null && !c.trim().isEmpty()) cats.add(c.trim());
        }
        categoryList.clear();
        categoryList.add("All Categories");
        categoryList.addAll(cats);
        // Keeps the user's choice across page loads while that category still exists in the loaded
        // books.
        if (!categoryList.contains(selectedCategory)) selectedCategory = "All Categories";

        // Custom dropdown adapter — shows checkmark on selected item, white background
        ArrayAdapter<String> dropAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, categoryList) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(android.graphics.Color.parseColor("#475569"));
                tv.setTypeface(null, android.graphics.Typeface.NORMAL);
                tv.setTextSize(11.5f);
                tv.setPadding(0, 0, 0, 0);
                tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
                tv.setSingleLine(true);
                return tv;
            }

            @Override
            public View getDropDownView(int position, View convertView, android.view.ViewGroup parent) {
                // Inflate the custom dropdown row for checkmark + selection highlight
                View row = convertView;
                if (row == null) {
                    row = getLayoutInflater().inflate(R.layout.item_dropdown_category, parent, false);
                }
                TextView tvName = row.findViewById(R.id.tvCategoryName);
                ImageView ivCheck = row.findViewById(R.id.ivCheck);
                tvName.setText(getItem(position));

                // Compared with the spinner's selection at the moment the row is drawn, so the
                // checkmark follows the latest pick each time the list opens.
                boolean isSelected = (position == spinnerCategory.getSelectedItemPosition());
                if (isSelected) {
                    row.setBackgroundColor(android.graphics.Color.parseColor("#F4F8FD"));
                    tvName.setTextColor(android.graphics.Color.parseColor("#004D9E"));
                    tvName.setTypeface(null, android.graphics.Typeface.BOLD);
                    ivCheck.setColorFilter(android.graphics.Color.parseColor("#004D9E"));
                    ivCheck.setVisibility(View.VISIBLE);
                } else {
                    row.setBackgroundColor(android.graphics.Color.WHITE);
                    tvName.setTextColor(android.graphics.Color.parseColor("#1E293B"));
                    tvName.setTypeface(null, android.graphics.Typeface.NORMAL);
                    ivCheck.setVisibility(View.INVISIBLE);
                }
                return row;
            }
        };
        dropAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategory.setAdapter(dropAdapter);

        // indexOf never returns -1 here because the check above guarantees selectedCategory is in
        // the list; false suppresses the selection animation.
        spinnerCategory.setSelection(categoryList.indexOf(selectedCategory), false);
        spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Stores the label rather than the position, since positions shift when a later
                // page rebuilds the list.
                selectedCategory = categoryList.get(pos);
                applyFilters();
            }
            @Override
            public void onNothingSelected(AdapterView<?> p) {}
        });
    }

    // Apply search + category filter together
    private void applyFilters() {
        // Query and category are applied together, and the count is read from the adapter after
        // filtering. The empty state shows only when books are loaded but none match; with no
        // books loaded, both list and empty state stay hidden. Example: 20 loaded, 0 match gives
        // the empty state.
        if (adapter == null) return;
        String query = (etSearch != null) ? etSearch.getText().toString() : "";
        adapter.filter(query, selectedCategory);
        int count = adapter.getItemCount();
        updateBooksFoundCount(count);

        boolean hasBooks = !bookList.isEmpty();
        if (layoutEmptyState != null) {
            layoutEmptyState.setVisibility(hasBooks && count == 0 ? View.VISIBLE : View.GONE);
        }
        if (rvBooks != null) {
            rvBooks.setVisibility(hasBooks && count > 0 ? View.VISIBLE : View.GONE);
        }
        hideSkeleton();
    }

    private void updateBooksFoundCount(int count) {
        if (tvBooksFound != null) {
            // Exactly one gives "1 book found"; zero and every other count use the plural, as in
            // "0 books found".
            tvBooksFound.setText(count + (count == 1 ? " book found" : " books found"));
        }
    }

    /**
     * Logout goes through the confirmation helper and OPAC does nothing. Borrowed books and
     * reservations open the same TransactionsActivity and differ only in the FILTER extra,
     * "BORROWED" or "RESERVATION"; an id matching no branch leaves nextActivity null and does
     * nothing.
     */
    private void handleNavigation(int itemId, String title) {
        if (itemId == R.id.nav_logout) {
            LogoutHelper.confirmAndLogout(this);
            return;
        }

        if (itemId == R.id.nav_opac) return;

        Class<?> nextActivity = null;
        String filterType = null;

        if (itemId == R.id.nav_dashboard) nextActivity = DashboardActivity.class;
        else if (itemId == R.id.nav_account) nextActivity = BorrowerAccountActivity.class;
        else if (itemId == R.id.nav_ebook) nextActivity = EBookSharingActivity.class;
        else if (itemId == R.id.nav_forum) nextActivity = DiscussionForumActivity.class;
        else if (itemId == R.id.nav_borrowed_books) { nextActivity = TransactionsActivity.class; filterType = "BORROWED"; }
        else if (itemId == R.id.nav_my_reservations) { nextActivity = TransactionsActivity.class; filterType = "RESERVATION"; }
        else if (itemId == R.id.nav_reports) nextActivity = LostDamageReportsActivity.class;
        else if (itemId == R.id.nav_fines) nextActivity = OverdueFinesActivity.class;
        else if (itemId == R.id.nav_recommendations) nextActivity = RecommendationsActivity.class;
        else if (itemId == R.id.nav_cart) nextActivity = MyCartActivity.class;

        if (nextActivity != null) {
            Intent intent = new Intent(this, nextActivity);
            if (filterType != null) intent.putExtra("FILTER", filterType);
            startActivity(intent);
            // This screen is finished after the next one starts, so switching between drawer
            // screens does not leave it on the back stack.
            if (nextActivity != BookDetailsActivity.class) finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks the OPAC item on return, because the drawer's checked item may have been
        // changed while this screen was in the background.
        navigationView.setCheckedItem(R.id.nav_opac);
    }
}
