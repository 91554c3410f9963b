/*
 * Shows the signed-in borrower's borrowed books and keeps a notification badge current while the
 * screen is open. onCreate reads the name and borrower ID from the "UserPrefs" preferences and
 * wires the drawer, menu, notification and back handlers. It then starts one Retrofit request
 * whose result fills a list shared with BorrowedBookAdapter, and a main-thread loop that refetches
 * notifications every 30 seconds. Each request outcome ends in updateEmptyState, which sets the
 * count badge and switches between the list and the empty message. onDestroy stops the loop.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BorrowedBooksActivity extends AppCompatActivity {

    // UI
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private RecyclerView rvBorrowedBooks;
    private TextView tvEmptyBorrowedBooks, tvBorrowedCountBadge;

    // Adapter
    private BorrowedBookAdapter adapter;
    /**
     * The adapter holds this same list, so it is only cleared and refilled in place and never
     * reassigned; a new list would leave the adapter drawing the old one.
     */
    private final List<Transaction> transactions = new ArrayList<>();

    // Session
    private int borrowerId;

    // Notifications
    private final Handler pollingHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so onDestroy can remove exactly this runnable from pollingHandler.
     */
    private Runnable pollingRunnable;

    // ================================
    // LIFECYCLE
    // ================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrowed_books);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        ImageView btnMenu = findViewById(R.id.btnMenu);
        View btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);

        rvBorrowedBooks = findViewById(R.id.rvBorrowedBooks);
        tvEmptyBorrowedBooks = findViewById(R.id.tvEmptyBorrowedBooks);
        tvBorrowedCountBadge = findViewById(R.id.tvBorrowedCountBadge);

        rvBorrowedBooks.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BorrowedBookAdapter(this, transactions);
        rvBorrowedBooks.setAdapter(adapter);

        SharedPreferences sharedPref = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        String fullName = sharedPref.getString("USER_NAME", "User");
        // Falls back to 0 when no ID is stored, and that value is still passed to
        // NotificationHelper unchanged.
        borrowerId = sharedPref.getInt("BORROWER_ID", 0);

        setupNavigationDrawer(fullName);

        if (btnMenu != null)
            btnMenu.setOnClickListener(v -> {
                if (drawerLayout != null)
                    drawerLayout.openDrawer(GravityCompat.START);
            });
        if (btnNotificationsFrame != null)
            btnNotificationsFrame
                    .setOnClickListener(v -> NotificationHelper.showNotifications(this, v, borrowerId,
                            unreadCount -> updateNotifBadge(unreadCount)));

        // With the drawer open, Back only closes it. Otherwise the callback disables itself before
        // dispatching again, so the dispatcher skips it and runs the default Back handling instead
        // of re-entering this method.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        // Both calls return at once: the book list arrives later through the Retrofit callback,
        // and the first notification fetch runs on the next pass of the main looper.
        loadBorrowedBooks();
        startNotificationPolling();
    }

    // ================================
    // NOTIFICATIONS (Polling)
    // ================================
    private void startNotificationPolling() {
        // Each run fetches once and then re-posts itself 30000 ms later on the main looper, so the
        // loop continues until onDestroy removes it. The badge update arrives through the fetch
        // callback, not from this method.
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                NotificationHelper.fetchNotifications(BorrowedBooksActivity.this, borrowerId,
                        unreadCount -> updateNotifBadge(unreadCount));

                pollingHandler.postDelayed(this, 30000); // refresh every 30s
            }
        };

        pollingHandler.post(pollingRunnable);
    }

    private void updateNotifBadge(int unreadCount) {
        // The badge is looked up on every call, and the method does nothing if the layout has no
        // such view.
        TextView tvNotifBadge = findViewById(R.id.tvNotifBadge);
        if (tvNotifBadge == null)
            return;

        if (unreadCount > 0) {
            tvNotifBadge.setVisibility(View.VISIBLE);
            tvNotifBadge.setText(String.valueOf(unreadCount));
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so the bell icon does not shift
            // when the count reaches zero.
            tvNotifBadge.setVisibility(View.INVISIBLE);
        }
    }

    // ========================================================
    // NAVIGATION DRAWER SETUP
    // ========================================================
    private void setupNavigationDrawer(String fullName) {
        // Header text is set only when the drawer has a header; the checked item and listener
        // below are set regardless.
        if (navigationView != null && navigationView.getHeaderCount() > 0) {
            View headerView = navigationView.getHeaderView(0);
            TextView tvNavUserName = headerView.findViewById(R.id.tvUserName);
            TextView tvNavAvatar = headerView.findViewById(R.id.tvAvatar);

            if (tvNavUserName != null)
                tvNavUserName.setText(fullName);

            if (tvNavAvatar != null && !fullName.isEmpty()) {
                // Locale.ROOT gives the same initial on any device locale; for example "maria"
                // shows "M", and the default "User" shows "U".
                tvNavAvatar.setText(String.valueOf(fullName.charAt(0)).toUpperCase(Locale.ROOT));
            }

            ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
            if (btnCloseDrawer != null) {
                btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
            }
        }

        if (navigationView != null) {
            navigationView.setCheckedItem(R.id.nav_borrowed_books);
            navigationView.setNavigationItemSelectedListener(item -> {
                handleNavigation(item.getItemId());
                drawerLayout.closeDrawer(GravityCompat.START);
                // Only the borrowed-books item returns true and stays checked. Other choices
                // return false, so the highlight does not move while this activity finishes.
                return item.getItemId() == R.id.nav_borrowed_books;
            });
        }
    }

    /**
     * Logout is left to LogoutHelper. Every other known item starts its activity and finishes this
     * one, and an unmatched ID does nothing. Both transaction items open TransactionsActivity,
     * told apart by the FILTER extra.
     */
    private void handleNavigation(int itemId) {
        if (itemId == R.id.nav_logout) {
            LogoutHelper.confirmAndLogout(this);
        } else {
            Class<?> activityClass = null;
            String filter = null;
            if (itemId == R.id.nav_dashboard)
                activityClass = DashboardActivity.class;
            else if (itemId == R.id.nav_account)
                activityClass = BorrowerAccountActivity.class;
            else if (itemId == R.id.nav_opac)
                activityClass = OpacActivity.class;
            else if (itemId == R.id.nav_ebook)
                activityClass = EBookSharingActivity.class;
            else if (itemId == R.id.nav_forum)
                activityClass = DiscussionForumActivity.class;
            else if (itemId == R.id.nav_borrowed_books) {
                activityClass = TransactionsActivity.class;
                filter = "BORROWED";
            } else if (itemId == R.id.nav_my_reservations) {
                activityClass = TransactionsActivity.class;
                filter = "RESERVATION";
            } else if (itemId == R.id.nav_reports)
                activityClass = LostDamageReportsActivity.class;
            else if (itemId == R.id.nav_fines)
                activityClass = OverdueFinesActivity.class;
            else if (itemId == R.id.nav_recommendations)
                activityClass = RecommendationsActivity.class;
            else if (itemId == R.id.nav_cart)
                activityClass = MyCartActivity.class;

            if (activityClass != null) {
                Intent intent = new Intent(BorrowedBooksActivity.this, activityClass);
                if (filter != null)
                    intent.putExtra("FILTER", filter);
                startActivity(intent);
                // Finishing here means moving through the drawer replaces screens instead of
                // stacking them.
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this removal the self-reposting runnable would keep firing after the activity is
        // gone and keep a reference to it.
        if (pollingRunnable != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
        }
    }

    /**
     * The request is enqueued, and the callbacks run on the main thread, so they may touch the
     * list and views directly. Success, an HTTP error and a network failure all end in
     * updateEmptyState, so the badge and visibility always match the list.
     */
    private void loadBorrowedBooks() {
        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);

        Call<BorrowedBooksResponse> call = apiService.getBorrowedBooks();
        call.enqueue(new Callback<BorrowedBooksResponse>() {
            @Override
            public void onResponse(Call<BorrowedBooksResponse> call,
                    Response<BorrowedBooksResponse> response) {

                if (response.isSuccessful() && response.body() != null) {
                    List<Transaction> borrowedBooks = response.body().getBorrowedBooks();
                    // The list is cleared before adding, so a null borrowedBooks field in a
                    // successful reply shows the empty state.
                    transactions.clear();

                    if (borrowedBooks != null) {
                        transactions.addAll(borrowedBooks);
                    }

                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                } else {
                    Log.e("BORROWED_BOOKS", "API ERROR: HTTP " + response.code());

                    try {
                        // Reading the error body can throw an IOException; it is caught so the
                        // list is still cleared below.
                        if (response.errorBody() != null) {
                            Log.e("BORROWED_BOOKS", response.errorBody().string());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // After a failed call the list is emptied rather than left as before, so the
                    // screen shows the empty message.
                    transactions.clear();
                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                }
            }

            @Override
            public void onFailure(Call<BorrowedBooksResponse> call, Throwable t) {
                Log.e("BORROWED_BOOKS", "REQUEST FAILED", t);

                transactions.clear();
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }

    private void updateEmptyState() {
        if (tvBorrowedCountBadge != null) {
            int count = transactions.size();
            // Singular only for exactly one: 0 gives "0 Books", 1 gives "1 Book" and 3 gives "3
            // Books".
            tvBorrowedCountBadge.setText(count + (count == 1 ? " Book" : " Books"));
        }
        if (transactions.isEmpty()) {
            rvBorrowedBooks.setVisibility(View.GONE);
            tvEmptyBorrowedBooks.setVisibility(View.VISIBLE);
        } else {
            rvBorrowedBooks.setVisibility(View.VISIBLE);
            tvEmptyBorrowedBooks.setVisibility(View.GONE);
        }
    }
}
