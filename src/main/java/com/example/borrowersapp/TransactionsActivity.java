/*
 * Shows the signed-in borrower's loans and reservations in four modes, chosen by currentFilter
 * (books or reservations) and showHistoryTab (active or past). Each mode change goes through
 * fetchData, which clears the shared allTransactions list and starts either one history request or
 * two parallel requests. Each answer is classified and de-duplicated by processTransaction, then
 * filter picks the rows for the current mode, and updateCountAndEmptyState ends the loading state.
 * A generation counter drops answers from superseded fetches. Separately, a Handler loop refreshes
 * the notification badge every 30 seconds until the activity is destroyed.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TransactionsActivity extends AppCompatActivity {

    // ── Views ──────────────────────────────────────────────────────────────
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TextView tvHeaderTitle, tvHeaderTitleLarge, tvHeaderSubtitle, tvHeaderCount;
    private ImageView ivHeaderIcon;
    private View btnNotificationsFrame, progressLoading;
    private View layoutReservationToggle;
    private TextView tvToggleActive, tvToggleHistory;
    private TextView tvEmptyTransactions;
    private RecyclerView rvTransactions;

    // ── State ──────────────────────────────────────────────────────────────
    private int borrowerId;
    /**
     * Holds every classified row merged from all requests of the current fetch, before mode
     * filtering; fetchData empties it at the start of each fetch.
     */
    private final List<Transaction> allTransactions = new ArrayList<>();
    private TransactionAdapter adapter;
    /**
     * Created during construction, so it posts to that thread's looper; it drives the
     * self-rescheduling pollingRunnable.
     */
    private final Handler pollingHandler = new Handler();
    private Runnable pollingRunnable;

    // BORROWED = borrowed/overdue books (or returned in history); RESERVATION = reservations only
    private Transaction.Status currentFilter = Transaction.Status.BORROWED;
    /**
     * Together with currentFilter this picks one of four views: borrowed/overdue, returned, active
     * reservations or final-state reservations.
     */
    private boolean showHistoryTab = false;
    // Bumped by each fetchData; answers to an earlier fetch are dropped.
    private int fetchGeneration = 0;

    // ─────────────────────────────────────────────────────────────────────
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);

        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        // Falls back to 0 when no id was stored, and that 0 is then sent to the history,
        // reservation and notification calls.
        borrowerId = prefs.getInt("BORROWER_ID", 0);

        // Read intent extra to decide which mode to show initially
        String filterExtra = getIntent().getStringExtra("FILTER");
        // Without the extra the field defaults stay in force: borrowed books, active tab.
        if (filterExtra != null) {
            if ("RESERVATION".equals(filterExtra)) {
                currentFilter = Transaction.Status.RESERVATION;
            } else if ("HISTORY".equals(filterExtra)) {
                // History intent starts with BORROWED + showHistoryTab = true
                currentFilter = Transaction.Status.BORROWED;
                showHistoryTab = true;
            } else {
                // Any other value also means borrowed books, with showHistoryTab left false.
                currentFilter = Transaction.Status.BORROWED;
            }
        }

        drawerLayout    = findViewById(R.id.drawer_layout);
        navigationView  = findViewById(R.id.nav_view);
        ImageView btnMenu = findViewById(R.id.btnMenu);
        tvHeaderTitle   = findViewById(R.id.tvHeaderTitle);
        tvHeaderTitleLarge = findViewById(R.id.tvHeaderTitleLarge);
        tvHeaderSubtitle = findViewById(R.id.tvHeaderSubtitle);
        tvHeaderCount   = findViewById(R.id.tvHeaderCount);
        tvEmptyTransactions = findViewById(R.id.tvEmptyTransactions);
        progressLoading = findViewById(R.id.progressLoading);
        ivHeaderIcon    = findViewById(R.id.ivHeaderIcon);
        btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);

        // Reservation toggle
        layoutReservationToggle = findViewById(R.id.layoutReservationToggle);
        tvToggleActive  = findViewById(R.id.tvToggleActive);
        tvToggleHistory = findViewById(R.id.tvToggleHistory);

        // Both toggles keep currentFilter and only flip the history flag, so one toggle serves
        // books and reservations alike; each tap redraws the header and refetches from scratch.
        if (tvToggleActive != null) {
            tvToggleActive.setOnClickListener(v -> {
                showHistoryTab = false;
                updateHeaderUI();
                fetchData();
            });
        }
        if (tvToggleHistory != null) {
            tvToggleHistory.setOnClickListener(v -> {
                showHistoryTab = true;
                updateHeaderUI();
                fetchData();
            });
        }

        if (btnMenu != null) btnMenu.setOnClickListener(v -> {
            if (drawerLayout != null) drawerLayout.openDrawer(GravityCompat.START);
        });

        if (btnNotificationsFrame != null) {
            // The badge updater is handed in as a callback so the badge count can be refreshed
            // from this activity.
            btnNotificationsFrame.setOnClickListener(v ->
                NotificationHelper.showNotifications(this, v, borrowerId, this::updateNotifBadge));
        }

        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(item -> {
                handleNavigation(item.getItemId(), item.getTitle().toString());
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            });
            // Runs only here because updateHeaderUI returns at once without a navigation view, and
            // the toggle styling and subtitle are skipped with it.
            updateHeaderUI();
            View headerView = navigationView.getHeaderView(0);
            if (headerView != null) {
                ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
                if (btnCloseDrawer != null)
                    btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
            }
        }

        rvTransactions = findViewById(R.id.rvTransactions);
        rvTransactions.setLayoutManager(new LinearLayoutManager(this));
        // Starts empty; tapping cancel on a row routes to confirmCancelReservation, which asks
        // before calling the server.
        adapter = new TransactionAdapter(new ArrayList<>(), this::confirmCancelReservation);
        rvTransactions.setAdapter(adapter);

        // Must come after the adapter is set, because fetchData calls adapter.updateList right
        // away.
        fetchData();

        getOnBackPressedDispatcher().addCallback(this,
            new OnBackPressedCallback(true) {
                @Override public void handleOnBackPressed() {
                    if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    } else {
                        // Disabling this callback before re-dispatching lets the default back
                        // handling run instead of looping back into this method.
                        setEnabled(false);
                        getOnBackPressedDispatcher().onBackPressed();
                    }
                }
            });

        startNotificationPolling();
    }

    // ── Data fetching ──────────────────────────────────────────────────────
    private void fetchData() {
        ApiService api = RetrofitClient.getClient().create(ApiService.class);
        // Clearing both the data and the visible list first keeps rows from the previous mode from
        // showing while the new requests run.
        allTransactions.clear();
        adapter.updateList(new ArrayList<>());
        // Each callback compares its captured value against the field. For example, tapping
        // History (generation 1) and then Active (generation 2) makes a late history answer see 1
        // != 2 and return, so returned books never leak into the active list.
        final int generation = ++fetchGeneration;

        if (progressLoading != null) progressLoading.setVisibility(View.VISIBLE);
        if (tvEmptyTransactions != null) tvEmptyTransactions.setVisibility(View.GONE);
        if (rvTransactions != null) rvTransactions.setVisibility(View.GONE);

        // Only the borrowing-history view takes this branch; reservation history uses the else
        // branch and relies on filter to keep the final-state reservations.
        if (currentFilter == Transaction.Status.BORROWED && showHistoryTab) {
            // History mode — only fetch borrowing history
            api.getBorrowingHistory(borrowerId).enqueue(new Callback<List<Transaction>>() {
                @Override public void onResponse(Call<List<Transaction>> call,
                                                  Response<List<Transaction>> response) {
                    if (generation != fetchGeneration) return;
                    if (response.isSuccessful() && response.body() != null) {
                        for (Transaction t : response.body()) processTransaction(t);
                    }
                    // A single request, so the filter runs straight away, on failure too, so the
                    // spinner is always hidden.
                    runOnUiThread(() -> applyCurrentFilter());
                }
                @Override public void onFailure(Call<List<Transaction>> call, Throwable t) {
                    if (generation != fetchGeneration) return;
                    runOnUiThread(() -> applyCurrentFilter());
                }
            });
        } else {
            // Active mode — fetch borrowed/overdue + reservations in parallel
            AtomicInteger callsPending = new AtomicInteger(2);

            // Fetched without borrowerId, unlike the other two calls; its rows arrive wrapped in a
            // response object whose list may be null.
            api.getBorrowedBooks().enqueue(new Callback<BorrowedBooksResponse>() {
                @Override public void onResponse(Call<BorrowedBooksResponse> call,
                                                  Response<BorrowedBooksResponse> response) {
                    if (generation != fetchGeneration) return;
                    if (response.isSuccessful() && response.body() != null) {
                        List<Transaction> body = response.body().getBorrowedBooks();
                        if (body != null) for (Transaction t : body) processTransaction(t);
                    }
                    // Each of the two callbacks decrements exactly once, on success or failure;
                    // the counter goes 2 to 1 to 0 and the filter runs only on the second arrival.
                    decrementCalls(callsPending);
                }
                @Override public void onFailure(Call<BorrowedBooksResponse> call, Throwable t) {
                    if (generation != fetchGeneration) return;
                    decrementCalls(callsPending);
                }
            });

            api.getMyReservations(borrowerId).enqueue(new Callback<List<Transaction>>() {
                @Override public void onResponse(Call<List<Transaction>> call,
                                                  Response<List<Transaction>> response) {
                    if (generation != fetchGeneration) return;
                    if (response.isSuccessful() && response.body() != null) {
                        List<Transaction> reservations = response.body();
                        for (Transaction t : reservations) processTransaction(t);
                    }
                    decrementCalls(callsPending);
                }
                @Override public void onFailure(Call<List<Transaction>> call, Throwable t) {
                    if (generation != fetchGeneration) return;
                    decrementCalls(callsPending);
                }
            });
        }
    }

    /**
     * Sets each row's type from its status text, whichever endpoint it came from, then appends it
     * unless already present; synchronized because both parallel callbacks write to the shared
     * list.
     */
    private synchronized void processTransaction(Transaction t) {
        String statusText = t.getStatusText() != null
            ? t.getStatusText().toLowerCase() : "";

        // Reservation words are checked first, so any text containing reserve, reject, cancel or
        // expire is a reservation even if it also mentions overdue. Null or unmatched text, e.g.
        // "active", falls through to BORROWED.
        if (statusText.contains("reserve") || statusText.contains("reject") ||
            statusText.contains("cancel")  || statusText.contains("expire")) {
            t.setType(Transaction.Status.RESERVATION);
        } else if (statusText.contains("returned")) {
            t.setType(Transaction.Status.RETURNED);
        } else if (statusText.contains("overdue")) {
            t.setType(Transaction.Status.OVERDUE);
        } else {
            t.setType(Transaction.Status.BORROWED);
        }

        // Deduplicate
        for (Transaction existing : allTransactions) {
            // A duplicate needs the same type and the same nonzero id; rows with id 0 are always
            // added, and the same id under two types is kept twice.
            if (existing.getType() == t.getType() &&
                existing.getTransactionId() == t.getTransactionId() &&
                t.getTransactionId() != 0) return;
        }
        allTransactions.add(t);
    }

    private void decrementCalls(AtomicInteger counter) {
        // Reaching zero means both parallel calls have answered, so the list is complete enough to
        // filter.
        if (counter.decrementAndGet() <= 0) runOnUiThread(this::applyCurrentFilter);
    }

    /**
     * Reapplies the stored mode; used once the answers for the current fetch are in.
     */
    private void applyCurrentFilter() { filter(currentFilter); }

    /**
     * Rebuilds the visible list from allTransactions on every call without changing it, so a
     * toggle needs only this filter once data is loaded, though the callers here refetch anyway.
     */
    private void filter(Transaction.Status status) {
        currentFilter = status;
        List<Transaction> filteredList = new ArrayList<>();

        for (Transaction t : allTransactions) {
            if (status == Transaction.Status.BORROWED) {
                // Book mode tab logic
                if (showHistoryTab) {
                    // History tab: show only returned books
                    if (t.getType() == Transaction.Status.RETURNED) filteredList.add(t);
                } else {
                    // Active tab: show borrowed & overdue (never returned)
                    if (t.getType() == Transaction.Status.BORROWED ||
                        t.getType() == Transaction.Status.OVERDUE)
                        filteredList.add(t);
                }
            } else {
                // Reservation mode: respect the history toggle
                if (t.getType() != status) continue;
                // Applies the same substring rules as processTransaction, but only to split
                // reservations into active and past.
                String st = t.getStatusText() != null ? t.getStatusText().toLowerCase() : "";
                boolean isFinalState = st.contains("reject") || st.contains("cancel") || st.contains("expire");
                // Final-state rows go to the history tab and all others to the active tab; for
                // example "cancelled" shows only under history, "reserved" only under active.
                if (isFinalState == showHistoryTab) filteredList.add(t);
            }
        }

        adapter.updateList(filteredList);
        // The same size is passed twice, so the empty message depends only on what this mode
        // shows.
        updateCountAndEmptyState(filteredList.size(), filteredList.size());
    }

    private void updateCountAndEmptyState(int filteredCount, int totalCountInMode) {
        // This is where every fetch path ends its loading spinner.
        if (progressLoading != null) progressLoading.setVisibility(View.GONE);

        boolean isReservations = currentFilter == Transaction.Status.RESERVATION;
        boolean isReservationHistory = isReservations && showHistoryTab;
        boolean isBorrowedHistory = currentFilter == Transaction.Status.BORROWED && showHistoryTab;

        if (tvHeaderCount != null) {
            String label;
            if (isReservationHistory) {
                // The singular form is used only for exactly 1, so an empty list reads as "0 Past
                // Reservations".
                label = filteredCount == 1 ? "Past Reservation" : "Past Reservations";
            } else if (isReservations) {
                label = filteredCount == 1 ? "Reservation" : "Reservations";
            } else if (isBorrowedHistory) {
                label = filteredCount == 1 ? "Record" : "Records";
            } else {
                label = filteredCount == 1 ? "Book" : "Books";
            }
            tvHeaderCount.setText(filteredCount + " " + label);
        }

        if (tvEmptyTransactions != null && rvTransactions != null) {
            // The message and icon follow the same four-mode order as the count label above.
            if (totalCountInMode == 0) {
                String msg;
                int icon;
                if (isReservationHistory) {
                    msg = "No reservation history yet\nRejected, cancelled, or expired reservations will appear here.";
                    icon = R.drawable.ic_history;
                } else if (isReservations) {
                    msg = "No active reservations\nBooks you reserve from the library will appear here.";
                    icon = R.drawable.ic_reserved;
                } else if (isBorrowedHistory) {
                    msg = "No borrowing history yet\nBooks you've returned will show up here.";
                    icon = R.drawable.ic_history;
                } else {
                    msg = "No borrowed books yet\nBooks you borrow from the library will appear here.";
                    icon = R.drawable.ic_book;
                }
                tvEmptyTransactions.setText(msg);
                // The second argument places the icon above the text.
                tvEmptyTransactions.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
                tvEmptyTransactions.setVisibility(View.VISIBLE);
                rvTransactions.setVisibility(View.GONE);
            } else {
                tvEmptyTransactions.setVisibility(View.GONE);
                rvTransactions.setVisibility(View.VISIBLE);
            }
        }
    }

    // ── Cancel reservation ─────────────────────────────────────────────────
    private void confirmCancelReservation(Transaction transaction) {
        // The negative button has no listener, so choosing it only dismisses the dialog.
        new AlertDialog.Builder(this)
            .setTitle("Cancel Reservation")
            .setMessage("Cancel your reservation for \"" + transaction.getTitle() + "\"?")
            .setPositiveButton("Yes, Cancel", (d, w) -> cancelReservation(transaction))
            .setNegativeButton("Keep Reservation", null)
            .show();
    }

    /**
     * Sends the cancel request by transaction id; there is no generation check, and a success
     * reloads the whole current mode through fetchData.
     */
    private void cancelReservation(Transaction transaction) {
        ApiService api = RetrofitClient.getClient().create(ApiService.class);
        api.cancelReservation(transaction.getTransactionId())
            .enqueue(new Callback<ApiResponse>() {
                @Override public void onResponse(Call<ApiResponse> call,
                                                 Response<ApiResponse> response) {
                    // Success needs an HTTP success, a body, and the body's own success flag all
                    // together.
                    if (response.isSuccessful() && response.body() != null
                            && response.body().isSuccess()) {
                        SnackbarUtil.showSuccess(findViewById(android.R.id.content),
                            "Reservation cancelled.");
                        fetchData();
                    } else {
                        // A server body's message wins; only when there is no body is the message
                        // pulled from the raw response, with a default text.
                        String message = response.body() != null
                            ? response.body().getMessage()
                            : ApiErrorUtil.extractMessage(response, "Could not cancel this reservation.");
                        SnackbarUtil.showError(findViewById(android.R.id.content),
                            message);
                    }
                }
                @Override public void onFailure(Call<ApiResponse> call, Throwable t) {
                    SnackbarUtil.showError(findViewById(android.R.id.content),
                        "Error: " + t.getMessage());
                }
            });
    }

    // ── Notifications ──────────────────────────────────────────────────────
    private void startNotificationPolling() {
        // Each run starts a notification fetch and then schedules itself again 30000 ms (30
        // seconds) later, so the loop never ends on its own.
        pollingRunnable = new Runnable() {
            @Override public void run() {
                NotificationHelper.fetchNotifications(
                    TransactionsActivity.this, borrowerId,
                    TransactionsActivity.this::updateNotifBadge);
                pollingHandler.postDelayed(this, 30000);
            }
        };
        // Posting at once makes the first badge update happen right after start-up instead of
        // after the first 30 seconds.
        pollingHandler.post(pollingRunnable);
    }

    private void updateNotifBadge(int unreadCount) {
        // Looks up the badge on every call rather than caching it in a field.
        TextView tvBadge = findViewById(R.id.tvNotifBadge);
        if (tvBadge != null) {
            if (unreadCount > 0) {
                tvBadge.setVisibility(View.VISIBLE);
                tvBadge.setText(String.valueOf(unreadCount));
            } else {
                // INVISIBLE rather than GONE keeps the badge's layout space when there are no
                // unread items.
                tvBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable breaks the 30-second loop so it stops posting after the
        // activity is gone.
        if (pollingHandler != null && pollingRunnable != null)
            pollingHandler.removeCallbacks(pollingRunnable);
    }

    // ── Navigation ─────────────────────────────────────────────────────────
    private void updateHeaderUI() {
        // Without a navigation view nothing here runs, including updateToggleUI.
        if (navigationView == null) return;

        // Always show the toggle in this activity
        if (layoutReservationToggle != null)
            layoutReservationToggle.setVisibility(View.VISIBLE);

        // Both reservation tabs share one title and icon; only the subtitle set in updateToggleUI
        // tells them apart.
        if (currentFilter == Transaction.Status.RESERVATION) {
            navigationView.setCheckedItem(R.id.nav_my_reservations);
            if (tvHeaderTitle      != null) tvHeaderTitle.setText("My Reservations");
            if (tvHeaderTitleLarge != null) tvHeaderTitleLarge.setText("My Reservations");
            if (ivHeaderIcon       != null) ivHeaderIcon.setImageResource(R.drawable.ic_assignment);
        } else {
            // Keeps the drawer's checked item in step with the mode shown, since both book views
            // belong to the borrowed-books entry.
            navigationView.setCheckedItem(R.id.nav_borrowed_books);
            if (showHistoryTab) {
                if (tvHeaderTitle      != null) tvHeaderTitle.setText("Borrowing History");
                if (tvHeaderTitleLarge != null) tvHeaderTitleLarge.setText("Borrowing History");
                if (ivHeaderIcon       != null) ivHeaderIcon.setImageResource(R.drawable.ic_history);
            } else {
                if (tvHeaderTitle      != null) tvHeaderTitle.setText("Borrowed Books");
                if (tvHeaderTitleLarge != null) tvHeaderTitleLarge.setText("My Borrowed Books");
                if (ivHeaderIcon       != null) ivHeaderIcon.setImageResource(R.drawable.ic_book);
            }
        }

        updateToggleUI();
    }

    private void updateToggleUI() {
        if (tvToggleActive == null || tvToggleHistory == null) return;
        // The selected toggle gets the outlined chip and the first color, the other toggle no
        // background and the muted color.
        int colorActive   = Color.parseColor("#004D9E");
        int colorInactive = Color.parseColor("#64748B");

        if (showHistoryTab) {
            tvToggleActive.setBackground(null);
            tvToggleActive.setTextColor(colorInactive);
            tvToggleHistory.setBackgroundResource(R.drawable.bg_chip_outline_blue);
            tvToggleHistory.setTextColor(colorActive);
        } else {
            tvToggleHistory.setBackground(null);
            tvToggleHistory.setTextColor(colorInactive);
            tvToggleActive.setBackgroundResource(R.drawable.bg_chip_outline_blue);
            tvToggleActive.setTextColor(colorActive);
        }

        if (tvHeaderSubtitle == null) return;
        // The subtitle is picked from both mode flags, so it must be refreshed after either one
        // changes.
        if (currentFilter == Transaction.Status.RESERVATION) {
            tvHeaderSubtitle.setText(showHistoryTab
                ? "View your past reservations that were rejected."
                : "View all your active book reservations.");
        } else {
            tvHeaderSubtitle.setText(showHistoryTab
                ? "View books you've already returned."
                : "View all your currently borrowed books.");
        }
    }

    /**
     * The two transaction entries stay in this activity, switching mode and resetting to the
     * active tab before refetching. Other known entries open their screen and finish this one, and
     * unknown ids do nothing.
     */
    private void handleNavigation(int id, String title) {
        if (id == R.id.nav_logout) {
            LogoutHelper.confirmAndLogout(this);
        } else if (id == R.id.nav_borrowed_books) {
            currentFilter = Transaction.Status.BORROWED;
            showHistoryTab = false;
            updateHeaderUI();
            fetchData();
        } else if (id == R.id.nav_my_reservations) {
            currentFilter = Transaction.Status.RESERVATION;
            showHistoryTab = false;
            updateHeaderUI();
            fetchData();
        } else {
            Class<?> target = null;
            if      (id == R.id.nav_dashboard)        target = DashboardActivity.class;
            else if (id == R.id.nav_reports)            target = LostDamageReportsActivity.class;
            else if (id == R.id.nav_fines)              target = OverdueFinesActivity.class;
            else if (id == R.id.nav_recommendations)    target = RecommendationsActivity.class;
            else if (id == R.id.nav_account)            target = BorrowerAccountActivity.class;
            else if (id == R.id.nav_opac)               target = OpacActivity.class;
            else if (id == R.id.nav_ebook)              target = EBookSharingActivity.class;
            else if (id == R.id.nav_forum)              target = DiscussionForumActivity.class;
            else if (id == R.id.nav_cart)               target = MyCartActivity.class;
            else return;
            // finish() removes this screen from the back stack, so back from the target does not
            // return here.
            startActivity(new Intent(this, target));
            finish();
        }
    }
}
