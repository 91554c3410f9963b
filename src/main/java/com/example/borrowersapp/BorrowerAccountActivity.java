/*
 * Shows the stored account details of the signed-in borrower and hosts the same drawer and
 * notification polling as the other screens. onCreate reads the name, email, program, unique ID
 * and borrower ID from "UserPrefs" and writes them into the header and details cards. It then
 * wires the drawer and starts a main-thread loop that refetches the notification badge every 30
 * seconds until onDestroy removes it. Drawer choices other than this screen start the matching
 * activity and finish this one.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public class BorrowerAccountActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView btnMenu;
    private View btnNotificationsFrame;
    private int borrowerId;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so the polling and badge updates run there.
     */
    private Handler pollingHandler = new Handler();
    private Runnable pollingRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrower_account);

        SharedPreferences sharedPref = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        // Falls back to 0 when no ID is stored, and that value is still used for the notification
        // calls.
        borrowerId = sharedPref.getInt("BORROWER_ID", 0);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        btnMenu = findViewById(R.id.btnMenu);
        btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);

        TextView tvAccountName = findViewById(R.id.tvAccountName);
        TextView tvAccountEmail = findViewById(R.id.tvAccountEmail);
        TextView tvAccountId = findViewById(R.id.tvAccountId);
        TextView tvAvatar = findViewById(R.id.tvAvatar);
        TextView tvDetailFullName = findViewById(R.id.tvDetailFullName);
        TextView tvDetailProgram = findViewById(R.id.tvDetailProgram);
        TextView tvDetailEmail = findViewById(R.id.tvDetailEmail);

        // Retrieve stored user data
        String fullName = sharedPref.getString("USER_NAME", "User");
        // Empty defaults show blank fields. The program alone is replaced by "Not Set" when empty.
        String email = sharedPref.getString("USER_EMAIL", "");
        String program = sharedPref.getString("PROGRAM", "");

        // Account header card
        if (tvAccountName != null)
            tvAccountName.setText(fullName);
        if (tvAccountEmail != null)
            tvAccountEmail.setText(email);
        if (tvAccountId != null)
            tvAccountId.setText(sharedPref.getString("UNIQUE_ID", ""));

        // Avatar initial
        if (tvAvatar != null && !fullName.isEmpty()) {
            // Uppercases the first character using the device's default locale.
            tvAvatar.setText(String.valueOf(fullName.charAt(0)).toUpperCase());
        }

        // Account details card
        if (tvDetailFullName != null)
            tvDetailFullName.setText(fullName);
        if (tvDetailProgram != null)
            tvDetailProgram.setText(program.isEmpty() ? "Not Set" : program);
        if (tvDetailEmail != null)
            tvDetailEmail.setText(email);

        // navigationView is used here without a null check, so the layout must contain nav_view.
        navigationView.setCheckedItem(R.id.nav_account);

        if (btnMenu != null)
            btnMenu.setOnClickListener(v -> {
                if (drawerLayout != null)
                    drawerLayout.openDrawer(GravityCompat.START);
            });

        if (btnNotificationsFrame != null)
            btnNotificationsFrame.setOnClickListener(
                    v -> NotificationHelper.showNotifications(this, v, borrowerId, unreadCount -> {
                        updateNotifBadge(unreadCount);
                    }));

        // Returns true for every item, so the tapped item becomes checked. Tapping the account
        // item only closes the drawer, because handleNavigation returns early for it.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                handleNavigation(item.getItemId(), item.getTitle() != null ? item.getTitle().toString() : "");
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            }
        });

        // The null check covers a drawer built without a header view.
        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
            if (btnCloseDrawer != null)
                btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
        }

        startNotificationPolling();
    }

    /**
     * Same self-reposting loop as the other screens: each run fetches once and queues the next run
     * 30000 ms later.
     */
    private void startNotificationPolling() {
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                NotificationHelper.fetchNotifications(BorrowerAccountActivity.this, borrowerId,
                        unreadCount -> updateNotifBadge(unreadCount));
                pollingHandler.postDelayed(this, 30000); // refresh every 30 seconds
            }
        };
        pollingHandler.post(pollingRunnable); // run immediately on start
    }

    private void updateNotifBadge(int unreadCount) {
        TextView tvNotifBadge = findViewById(R.id.tvNotifBadge);
        if (tvNotifBadge != null) {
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
        // Removing the runnable ends the loop. Without it, fetches would keep running against a
        // destroyed activity.
        if (pollingHandler != null && pollingRunnable != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
        }
    }

    @Override
    protected void onResume() {
        // Restores the account highlight when the screen returns to the front, in case a drawer
        // tap moved it.
        super.onResume();
        if (navigationView != null) {
            navigationView.setCheckedItem(R.id.nav_account);
        }
    }

    /**
     * Logout and this screen's own item return early. Borrowed books opens TransactionsActivity
     * with no FILTER extra, while reservations passes "RESERVATION". Unknown IDs leave
     * activityClass null and nothing happens.
     */
    private void handleNavigation(int itemId, String title) {
        if (itemId == R.id.nav_logout) {
            LogoutHelper.confirmAndLogout(this);
            return;
        }

        if (itemId == R.id.nav_account)
            return;

        Class<?> activityClass = null;
        String filter = null;

        if (itemId == R.id.nav_dashboard)
            activityClass = DashboardActivity.class;
        else if (itemId == R.id.nav_opac)
            activityClass = OpacActivity.class;
        else if (itemId == R.id.nav_ebook)
            activityClass = EBookSharingActivity.class;
        else if (itemId == R.id.nav_forum)
            activityClass = DiscussionForumActivity.class;
        else if (itemId == R.id.nav_borrowed_books)
            activityClass = TransactionsActivity.class;
        else if (itemId == R.id.nav_my_reservations) {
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
            Intent intent = new Intent(BorrowerAccountActivity.this, activityClass);
            if (filter != null)
                intent.putExtra("FILTER", filter);
            startActivity(intent);
            // Finishing keeps drawer moves from stacking screens on the back stack.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the first Back press. Only a closed drawer lets Back leave the
        // screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
