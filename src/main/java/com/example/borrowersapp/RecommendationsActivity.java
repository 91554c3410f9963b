/*
 * Shows the signed-in borrower a list of book recommendations and keeps the notification badge in
 * the header up to date. onCreate reads the borrower id from the "UserPrefs" preferences, wires
 * the drawer, notification button and back handling, fills the list once, then starts a
 * self-reposting poll. The poll and the notification popup both report unread counts through
 * updateNotifBadge. onDestroy removes the pending poll so the handler stops reposting after the
 * screen is gone.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

public class RecommendationsActivity extends AppCompatActivity {

    /**
     * Shared by the menu button, the drawer's close button, the navigation listener and the back
     * callback.
     */
    private DrawerLayout drawerLayout;
    private LinearLayout llRecommendations;
    /**
     * Stays 0 when "BORROWER_ID" has never been stored; that value is still passed to the
     * notification calls.
     */
    private int borrowerId;

    /**
     * Runs the polling runnable on the thread that created it, which is the main thread here, so
     * the badge can be updated directly from it.
     */
    private final Handler pollingHandler = new Handler();
    /**
     * Kept in a field so onDestroy can remove exactly this runnable from the handler.
     */
    private Runnable pollingRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommendations);

        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        borrowerId = prefs.getInt("BORROWER_ID", 0);

        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        ImageView btnMenu = findViewById(R.id.btnMenu);
        View btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);
        llRecommendations = findViewById(R.id.llRecommendations);

        btnMenu.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        navigationView.setCheckedItem(R.id.nav_recommendations);
        // Returning true only for the recommendations item keeps the drawer's highlight on this
        // screen; any other choice either leaves or does nothing.
        navigationView.setNavigationItemSelectedListener(item -> {
            handleNavigation(item.getItemId());
            drawerLayout.closeDrawer(GravityCompat.START);
            return item.getItemId() == R.id.nav_recommendations;
        });

        if (btnNotificationsFrame != null) {
            // The popup reports back through updateNotifBadge, so the badge matches whatever the
            // popup just loaded.
            btnNotificationsFrame.setOnClickListener(v -> NotificationHelper.showNotifications(this, v, borrowerId, this::updateNotifBadge));
        }

        loadRecommendations();

        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
            if (btnCloseDrawer != null) {
                btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
            }
        }

        // Closes an open drawer first; otherwise this callback turns itself off and re-dispatches,
        // so the default back behaviour runs instead of coming back into this same handler.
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

        // Start notification polling
        startNotificationPolling();
    }

    private void startNotificationPolling() {
        // Poll every 30 seconds
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                NotificationHelper.fetchNotifications(RecommendationsActivity.this, borrowerId,
                        unreadCount -> updateNotifBadge(unreadCount));
                pollingHandler.postDelayed(this, 30000);
            }
        };
        pollingHandler.post(pollingRunnable);
    }

    private void updateNotifBadge(int unreadCount) {
        TextView tvNotifBadge = findViewById(R.id.tvNotifBadge);
        if (tvNotifBadge != null) {
            // A count of 0 or less hides the badge; INVISIBLE keeps the badge's layout space, so
            // the header does not shift when it appears.
            if (unreadCount > 0) {
                tvNotifBadge.setVisibility(View.VISIBLE);
                tvNotifBadge.setText(String.valueOf(unreadCount));
            } else {
                tvNotifBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pollingRunnable != null) {
            // Without this the runnable would keep reposting itself and fetching notifications for
            // a finished activity.
            pollingHandler.removeCallbacks(pollingRunnable);
        }
    }

    private void loadRecommendations() {
        // Builds a fixed list of three entries in code; each call appends three more rows to the
        // container, and it is called once from onCreate.
        List<Recommendation> recommendations = new ArrayList<>();
        recommendations.add(new Recommendation("The Pragmatic Programmer", "David Thomas", "92%", "Software Engineering", "Available", "Based on your interest in software development books"));
        recommendations.add(new Recommendation("Introduction to Algorithms", "Thomas H. Cormen", "87%", "Computer Science", "Available", "Popular among students with similar borrowing history"));
        recommendations.add(new Recommendation("Calculus: Early Transcendentals", "James Stewart", "75%", "Mathematics", "Available", "Frequently borrowed with your previous selections"));

        for (Recommendation rec : recommendations) {
            // Inflating with the container as parent but attachToRoot false gives the row the
            // container's layout params; it is attached explicitly by addView at the end of the
            // loop.
            View itemView = LayoutInflater.from(this).inflate(R.layout.item_recommendation, llRecommendations, false);

            TextView tvTitle = itemView.findViewById(R.id.tvRecTitle);
            TextView tvAuthor = itemView.findViewById(R.id.tvRecAuthor);
            TextView tvMatch = itemView.findViewById(R.id.tvMatchBadge);
            TextView tvCategory = itemView.findViewById(R.id.tvRecCategory);
            TextView tvStatus = itemView.findViewById(R.id.tvRecStatus);
            TextView tvReason = itemView.findViewById(R.id.tvRecReason);
            MaterialButton btnView = itemView.findViewById(R.id.btnViewDetails);

            tvTitle.setText(rec.title);
            tvAuthor.setText(rec.author);
            tvMatch.setText(rec.match);
            tvCategory.setText(rec.category);
            tvStatus.setText(rec.status);
            // Wraps the reason in literal double quotes, so "Based on your interest..." is shown
            // with its quotation marks.
            tvReason.setText(String.format("\"%s\"", rec.reason));

            btnView.setOnClickListener(v -> {
                // Only the title and author travel to the details screen; no book id is passed.
                Intent intent = new Intent(this, BookDetailsActivity.class);
                intent.putExtra("BOOK_TITLE", rec.title);
                intent.putExtra("BOOK_AUTHOR", rec.author);
                startActivity(intent);
            });

            llRecommendations.addView(itemView);
        }
    }

    private void handleNavigation(int itemId) {
        if (itemId == R.id.nav_logout) {
            LogoutHelper.confirmAndLogout(this);
        } else if (itemId == R.id.nav_dashboard) {
            // CLEAR_TOP reuses an existing dashboard in the back stack, and finish drops this
            // screen so it is not left underneath.
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (itemId == R.id.nav_recommendations) {
            // Already here
        } else {
            // Each remaining item maps to a target activity; the two transaction items share one
            // activity and differ only by the FILTER extra. An unmatched id leaves target null and
            // nothing happens.
            Class<?> target = null;
            String filter = null;
            if (itemId == R.id.nav_borrowed_books) { target = TransactionsActivity.class; filter = "BORROWED"; }
            else if (itemId == R.id.nav_my_reservations) { target = TransactionsActivity.class; filter = "RESERVATION"; }
            else if (itemId == R.id.nav_account) { target = BorrowerAccountActivity.class; }
            else if (itemId == R.id.nav_opac) { target = OpacActivity.class; }
            else if (itemId == R.id.nav_ebook) { target = EBookSharingActivity.class; }
            else if (itemId == R.id.nav_forum) { target = DiscussionForumActivity.class; }
            else if (itemId == R.id.nav_reports) { target = LostDamageReportsActivity.class; }
            else if (itemId == R.id.nav_fines) { target = OverdueFinesActivity.class; }
            else if (itemId == R.id.nav_cart) { target = MyCartActivity.class; }

            if (target != null) {
                Intent intent = new Intent(this, target);
                if (filter != null) intent.putExtra("FILTER", filter);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Holds one row's text; match is already a formatted percentage string such as "92%" and is
     * shown as is.
     */
    private static class Recommendation {
        String title, author, match, category, status, reason;
        Recommendation(String title, String author, String match, String category, String status, String reason) {
            this.title = title; this.author = author; this.match = match; this.category = category; this.status = status; this.reason = reason;
        }
    }
}
