/*
 * Lists forum posts fetched from the server, lets the borrower draft a new post in a dialog, and
 * can open a single post's details when launched with a post title extra. onCreate binds views
 * around an empty adapter, then loadForum fills it asynchronously; each answered request also
 * calls openPostFromNotificationIfRequested, which consumes the title extra and starts
 * DiscussionDetailsActivity for the matching post. New posts flow from showStartDiscussionDialog,
 * which validates the fields, into submitPost; a successful submit only shows a message and does
 * not reload the list. A notification badge poll runs every 30 seconds from onCreate until
 * onDestroy.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DiscussionForumActivity extends AppCompatActivity {

    /**
     * Constructed on the UI thread, so polling callbacks run there and can update the badge view.
     */
    private Handler pollingHandler = new Handler();
    /**
     * Stored so onDestroy can cancel the pending repeat of this same runnable.
     */
    private Runnable pollingRunnable;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView btnMenu;
    private View btnNotificationsFrame;
    private Button btnStartDiscussion;
    /**
     * Read from preferences with 0 as the default and passed to every notification call.
     */
    private int borrowerId;
    private RecyclerView rvDiscussions;
    private DiscussionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);

        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        borrowerId = prefs.getInt("BORROWER_ID", 0);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        btnMenu = findViewById(R.id.btnMenu);
        btnStartDiscussion = findViewById(R.id.btnStartDiscussion);
        rvDiscussions = findViewById(R.id.rvDiscussions);
        btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);

        // Starts empty so the list is visible immediately; loadForum replaces its contents once
        // the server answers.
        adapter = new DiscussionAdapter(new ArrayList<>());
        rvDiscussions.setLayoutManager(new LinearLayoutManager(this));
        rvDiscussions.setAdapter(adapter);

        btnStartDiscussion.setOnClickListener(v -> showStartDiscussionDialog());

        if (btnNotificationsFrame != null) {
            btnNotificationsFrame.setOnClickListener(v ->
                    NotificationHelper.showNotifications(this, v, borrowerId, this::updateNotifBadge));
        }

        // Highlights the forum item since this screen is the forum section's entry point.
        navigationView.setCheckedItem(R.id.nav_forum);

        btnMenu.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                handleNavigation(item.getItemId(), item.getTitle().toString());
                drawerLayout.closeDrawer(GravityCompat.START);
                // Returns true only for the forum item, so no other item stays highlighted while
                // its handler leaves this screen.
                return item.getItemId() == R.id.nav_forum;
            }
        });

        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
            if (btnCloseDrawer != null) {
                btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
            }
        }

        // Both calls are asynchronous, so the list and the badge fill in whatever order their
        // responses arrive.
        loadForum();
        startNotificationPolling();
    }

    private void loadForum() {
        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        apiService.getForumPosts().enqueue(new Callback<ForumListResponse>() {
            @Override
            public void onResponse(Call<ForumListResponse> call, Response<ForumListResponse> response) {
                // An error status, an empty body or a null post list all become an empty list, so
                // the adapter is cleared instead of keeping stale rows and the notification check
                // still runs, finding no match.
                List<ForumPost> posts = response.isSuccessful() && response.body() != null && response.body().getPosts() != null
                        ? response.body().getPosts()
                        : new ArrayList<>();
                adapter.updateList(posts);
                openPostFromNotificationIfRequested(posts);
            }

            @Override
            public void onFailure(Call<ForumListResponse> call, Throwable t) {
                // Only a transport failure lands here; the adapter keeps its current rows and the
                // title extra stays on the Intent because the lookup is skipped.
                SnackbarUtil.showError(findViewById(android.R.id.content), "Failed to load discussions.");
            }
        });
    }

    /**
     * Opens the details screen for a post named in the launch Intent, for example after tapping a
     * notification, once the list has loaded.
     */
    private void openPostFromNotificationIfRequested(List<ForumPost> posts) {
        String postTitle = getIntent().getStringExtra("OPEN_POST_TITLE");
        if (postTitle == null) {
            return;
        }
        // The extra is removed before searching, so the request is acted on at most once, even
        // when no post matches.
        getIntent().removeExtra("OPEN_POST_TITLE");

        for (ForumPost post : posts) {
            // Matching ignores case and stops at the first hit, so when two posts share a title
            // the earlier one in the server's order opens; a post with a null title never matches.
            if (postTitle.equalsIgnoreCase(post.getTitle())) {
                Intent intent = new Intent(this, DiscussionDetailsActivity.class);
                // The post travels as a Serializable extra under the key that
                // DiscussionDetailsActivity reads, and that screen finishes at once if the extra
                // is missing.
                intent.putExtra("DISCUSSION_DATA", post);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Fetches the unread count immediately, then re-posts itself every 30000 ms (30 seconds) until
     * onDestroy removes it.
     */
    private void startNotificationPolling() {
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                NotificationHelper.fetchNotifications(DiscussionForumActivity.this, borrowerId,
                        count -> updateNotifBadge(count));
                pollingHandler.postDelayed(this, 30000);
            }
        };
        pollingHandler.post(pollingRunnable);
    }

    /**
     * Shows the unread count when it is above 0 and hides the badge with INVISIBLE otherwise,
     * keeping its layout space; a missing badge view is skipped.
     */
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
        // Removing the callback stops the self-rescheduling poll so it does not keep running after
        // the screen is gone.
        if (pollingHandler != null && pollingRunnable != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
        }
    }

    /**
     * Builds the new-post dialog from its own layout; the dialog stays open until the user
     * cancels, closes it, or submits valid input.
     */
    private void showStartDiscussionDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_start_discussion, null);
        AlertDialog dialog = new MaterialAlertDialogBuilder(this, R.style.Theme_BorrowersApp)
                .setView(dialogView)
                .create();

        if (dialog.getWindow() != null) {
            // A transparent window background lets the dialog layout's own background and shape
            // show instead of the default frame.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        EditText etTitle = dialogView.findViewById(R.id.etDiscussionTitle);
        EditText etResourceUrl = dialogView.findViewById(R.id.etDiscussionResourceUrl);
        EditText etMessage = dialogView.findViewById(R.id.etDiscussionMessage);
        Button btnSubmit = dialogView.findViewById(R.id.btnSubmitPost);
        Button btnCancel = dialogView.findViewById(R.id.btnCancelPost);
        ImageView btnClose = dialogView.findViewById(R.id.btnCloseDialog);

        btnSubmit.setOnClickListener(v -> {
            String title = etTitle.getText().toString().trim();
            String resourceUrl = etResourceUrl.getText().toString().trim();
            String message = etMessage.getText().toString().trim();
            // Title and message are required after trimming; the resource URL is optional.
            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(message)) {
                // The snackbar is anchored to the dialog's view so it appears inside the
                // still-open dialog.
                SnackbarUtil.showError(dialogView, "Please fill in the title and message.");
                return;
            }
            // The dialog closes before the request starts, so the result is reported on the
            // activity's content view rather than the dialog.
            dialog.dismiss();
            // A blank resource URL is sent as null rather than as an empty string.
            submitPost(title, message, resourceUrl.isEmpty() ? null : resourceUrl);
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnClose.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void submitPost(String title, String body, String resourceUrl) {
        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        apiService.submitForumPost(new ForumPostRequest(title, body, resourceUrl))
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        // Success requires an OK status, a body and a true success flag; otherwise
                        // the server's message or the fallback text is shown.
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            SnackbarUtil.showSuccess(findViewById(android.R.id.content), "Post submitted for librarian review.");
                        } else {
                            SnackbarUtil.showError(findViewById(android.R.id.content),
                                    ApiErrorUtil.extractMessage(response, "Could not submit your post."));
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
                    }
                });
    }

    /**
     * Maps a drawer item id to a screen. Logout goes through a confirmation helper, the forum item
     * does nothing, and each other known id starts its target and finishes this activity. Any
     * unrecognised id falls through to an informational message naming the item's title.
     */
    private void handleNavigation(int itemId, String title) {
        if (itemId == R.id.nav_logout) {
            LogoutHelper.confirmAndLogout(this);
        } else if (itemId == R.id.nav_dashboard) {
            startActivity(new Intent(this, DashboardActivity.class));
            finish();
        } else if (itemId == R.id.nav_account) {
            startActivity(new Intent(this, BorrowerAccountActivity.class));
            finish();
        } else if (itemId == R.id.nav_opac) {
            startActivity(new Intent(this, OpacActivity.class));
            finish();
        } else if (itemId == R.id.nav_ebook) {
            startActivity(new Intent(this, EBookSharingActivity.class));
            finish();
        } else if (itemId == R.id.nav_cart) {
            startActivity(new Intent(this, MyCartActivity.class));
            finish();
        } else if (itemId == R.id.nav_my_reservations) {
            Intent intent = new Intent(this, TransactionsActivity.class);
            intent.putExtra("FILTER", "RESERVATION");
            startActivity(intent);
            finish();
        } else if (itemId == R.id.nav_borrowed_books) {
            Intent intent = new Intent(this, TransactionsActivity.class);
            startActivity(intent);
            finish();
        } else if (itemId == R.id.nav_reports) {
            startActivity(new Intent(this, LostDamageReportsActivity.class));
            finish();
        } else if (itemId == R.id.nav_fines) {
            startActivity(new Intent(this, OverdueFinesActivity.class));
            finish();
        } else if (itemId == R.id.nav_recommendations) {
            startActivity(new Intent(this, RecommendationsActivity.class));
            finish();
        } else if (itemId == R.id.nav_forum) {
            // Already here
        } else {
            // Reached only for ids not listed above; shows e.g. "Opening <item title>" without
            // navigating.
            SnackbarUtil.showInfo(findViewById(android.R.id.content), "Opening " + title);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-highlights the forum item whenever the screen returns to the foreground, for example
        // after coming back from a post's details.
        navigationView.setCheckedItem(R.id.nav_forum);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is already
        // closed.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
