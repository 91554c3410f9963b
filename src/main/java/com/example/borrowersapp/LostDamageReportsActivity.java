/*
 * Screen listing the signed-in borrower's lost and damage reports, split into an Active tab for
 * pending reports and a History tab for all others. onCreate reads the borrower id from the
 * UserPrefs preferences, wires up the drawer, the notification bell and the tab toggles, and then
 * fetches the reports once through Retrofit into allReports. Each tab click and each HTTP reply
 * runs applyFilter, which rebuilds the adapter list from allReports and showHistoryTab and then
 * restyles the toggles. Separately, a handler polls the unread notification count every 30 seconds
 * until onDestroy removes the callback.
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LostDamageReportsActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private RecyclerView rvReports;
    private View emptyState, btnNotificationsFrame;
    private TextView tvToggleActive, tvToggleHistory;
    private ReportAdapter adapter;
    /**
     * Becomes 0 when no login has stored an id; the same value is used for both the report fetch
     * and the notification calls.
     */
    private int borrowerId;

    /**
     * Created while the activity is being constructed, so it posts to the main thread's looper and
     * the polling runnable can touch views directly.
     */
    private Handler pollingHandler = new Handler();
    private Runnable pollingRunnable;
    /**
     * Unfiltered result of the last fetch, replaced as a whole on each reply; the tabs only ever
     * filter a copy of it.
     */
    private List<Report> allReports = new ArrayList<>();
    /**
     * false selects the Active (pending) tab, true selects the History tab.
     */
    private boolean showHistoryTab = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lost_damage_reports);

        SharedPreferences sharedPref = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        borrowerId = sharedPref.getInt("BORROWER_ID", 0);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        ImageView btnMenu = findViewById(R.id.btnMenu);
        btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);

        btnMenu.setOnClickListener(v -> {
            if (drawerLayout != null) drawerLayout.openDrawer(GravityCompat.START);
        });

        if (btnNotificationsFrame != null) {
            // updateNotifBadge is passed as the callback so the helper can push a fresh unread
            // count to the badge after the bell is used.
            btnNotificationsFrame.setOnClickListener(v -> NotificationHelper.showNotifications(this, v, borrowerId, this::updateNotifBadge));
        }

        navigationView.setNavigationItemSelectedListener(item -> {
            handleNavigation(item.getItemId(), item.getTitle().toString());
            drawerLayout.closeDrawer(GravityCompat.START);
            // Returning true only for the reports item keeps it marked as selected; every other
            // item either logs out or opens another screen and finishes this one.
            return item.getItemId() == R.id.nav_reports;
        });
        navigationView.setCheckedItem(R.id.nav_reports);

        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
            if (btnCloseDrawer != null) btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
        }

        rvReports = findViewById(R.id.rvReports);
        emptyState = findViewById(R.id.emptyReportsState);
        rvReports.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty list; loadReports fills it asynchronously once the reply arrives.
        adapter = new ReportAdapter(new ArrayList<>());
        rvReports.setAdapter(adapter);

        // --- Setup Filter Tabs ---
        tvToggleActive  = findViewById(R.id.tvReportToggleActive);
        tvToggleHistory = findViewById(R.id.tvReportToggleHistory);

        // Either toggle may be absent from the layout, so each is null-checked; updateToggleUI
        // then skips styling entirely.
        if (tvToggleActive != null) {
            tvToggleActive.setOnClickListener(v -> {
                showHistoryTab = false;
                applyFilter();
            });
        }
        if (tvToggleHistory != null) {
            tvToggleHistory.setOnClickListener(v -> {
                showHistoryTab = true;
                applyFilter();
            });
        }

        // Reports are fetched only here, once per creation; the polling loop refreshes
        // notifications, not reports.
        loadReports();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    // Disabling this callback before dispatching again lets the dispatcher fall
                    // through to the default back action instead of calling this handler a second
                    // time.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        startNotificationPolling();
    }

    private void startNotificationPolling() {
        // Because post runs the first pass at once, the count is fetched right away and then every
        // 30000 ms, which is 30 seconds.
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                NotificationHelper.fetchNotifications(LostDamageReportsActivity.this, borrowerId, count -> updateNotifBadge(count));
                // Reposting from inside run keeps the loop alive; the only thing that stops it is
                // removeCallbacks in onDestroy.
                pollingHandler.postDelayed(this, 30000);
            }
        };
        pollingHandler.post(pollingRunnable);
    }

    private void loadReports() {
        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        apiService.getIncidentReports(borrowerId).enqueue(new Callback<List<Report>>() {
            @Override
            public void onResponse(Call<List<Report>> call, Response<List<Report>> response) {
                // A non-2xx status or a missing body counts as no reports, so the empty state is
                // shown instead of an error.
                allReports = (response.isSuccessful() && response.body() != null)
                        ? response.body() : new ArrayList<>();
                applyFilter();
            }
            @Override
            public void onFailure(Call<List<Report>> call, Throwable t) {
                // On a network failure, allReports and the list stay as they were and no filtering
                // runs.
                SnackbarUtil.showError(findViewById(android.R.id.content), "Failed to load reports.");
            }
        });
    }

    /** Active tab = PENDING reports; History tab = reports with any other status. */
    private void applyFilter() {
        List<Report> filtered = new ArrayList<>();
        for (Report r : allReports) {
            boolean isPending = (r.getStatus() == Report.Status.PENDING);
            // Keeps a report when its pending state matches the tab: with showHistoryTab false, a
            // pending report passes (true == true) and a non-pending one fails; with true, the
            // result is the reverse.
            if (isPending == !showHistoryTab) {
                filtered.add(r);
            }
        }
        adapter.updateList(filtered);
        // The empty view and the list swap visibility, so exactly one of them is visible.
        if (emptyState != null && rvReports != null) {
            boolean empty = filtered.isEmpty();
            emptyState.setVisibility(empty ? View.VISIBLE : View.GONE);
            rvReports.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
        // Restyles the tabs after every filter, so the highlighted tab always matches
        // showHistoryTab.
        updateToggleUI();
    }

    private void updateToggleUI() {
        if (tvToggleActive == null || tvToggleHistory == null) return;
        // The selected tab gets the outlined chip background and the active color, while the other
        // tab loses its background and turns to the inactive color.
        int activeColor   = Color.parseColor("#004D9E");
        int inactiveColor = Color.parseColor("#64748B");
        if (showHistoryTab) {
            tvToggleActive.setBackground(null);
            tvToggleActive.setTextColor(inactiveColor);
            tvToggleHistory.setBackgroundResource(R.drawable.bg_chip_outline_blue);
            tvToggleHistory.setTextColor(activeColor);
        } else {
            tvToggleHistory.setBackground(null);
            tvToggleHistory.setTextColor(inactiveColor);
            tvToggleActive.setBackgroundResource(R.drawable.bg_chip_outline_blue);
            tvToggleActive.setTextColor(activeColor);
        }
    }

    private void updateNotifBadge(int unreadCount) {
        // Looked up on every call rather than cached in a field.
        TextView tvNotifBadge = findViewById(R.id.tvNotifBadge);
        if (tvNotifBadge != null) {
            // A count of zero or less hides the badge with INVISIBLE, which keeps its layout
            // space, so the top bar does not shift.
            if (unreadCount > 0) { tvNotifBadge.setVisibility(View.VISIBLE); tvNotifBadge.setText(String.valueOf(unreadCount)); }
            else { tvNotifBadge.setVisibility(View.INVISIBLE); }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable ends the 30-second loop, so fetches stop once the screen
        // is destroyed.
        if (pollingHandler != null && pollingRunnable != null) pollingHandler.removeCallbacks(pollingRunnable);
    }

    private void handleNavigation(int itemId, String title) {
        // Logout goes through the confirmation helper; selecting the reports item does nothing
        // because this screen is already showing.
        if (itemId == R.id.nav_logout) LogoutHelper.confirmAndLogout(this);
        else if (itemId != R.id.nav_reports) {
            Class<?> targetClass = null; String filterParam = null;
            if (itemId == R.id.nav_dashboard) targetClass = DashboardActivity.class;
            else if (itemId == R.id.nav_borrowed_books) targetClass = BorrowedBooksActivity.class;
            else if (itemId == R.id.nav_my_reservations) { targetClass = TransactionsActivity.class; filterParam = "RESERVATION"; }
            else if (itemId == R.id.nav_account) targetClass = BorrowerAccountActivity.class;
            else if (itemId == R.id.nav_opac) targetClass = OpacActivity.class;
            else if (itemId == R.id.nav_ebook) targetClass = EBookSharingActivity.class;
            else if (itemId == R.id.nav_forum) targetClass = DiscussionForumActivity.class;
            else if (itemId == R.id.nav_fines) targetClass = OverdueFinesActivity.class;
            else if (itemId == R.id.nav_recommendations) targetClass = RecommendationsActivity.class;
            else if (itemId == R.id.nav_cart) targetClass = MyCartActivity.class;
            // An id matching none of the branches leaves targetClass null, so nothing happens.
            if (targetClass != null) {
                Intent intent = new Intent(this, targetClass);
                if (filterParam != null) intent.putExtra("FILTER", filterParam);
                // Finishing here makes drawer navigation replace this screen instead of stacking
                // screens on the back stack.
                startActivity(intent); finish();
            }
        }
    }
}
