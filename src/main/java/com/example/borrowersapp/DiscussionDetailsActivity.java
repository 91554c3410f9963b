/*
 * Shows one forum post handed over through the launching Intent, lists its replies, and sends a
 * new reply to the server, adding it to the list when the server accepts it. onCreate reads the
 * post, binds views and listeners, then starts a notification poll that repeats every 30 seconds
 * until onDestroy removes it. The reply adapter is built on the list returned by
 * post.getComments(), and submitReply adds the returned comment through the post before telling
 * the adapter which position is new. Picking a drawer destination starts that screen and finishes
 * this one.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DiscussionDetailsActivity extends AppCompatActivity {

    private TextView tvTitle, tvAuthorTime, tvContent, tvAvatar;
    private RecyclerView rvReplies;
    private EditText etReply;
    private ImageView btnSendReply;
    private View btnNotificationsFrame;
    private int borrowerId;
    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity, the UI
     * thread, and polling callbacks may touch views directly.
     */
    private final Handler pollingHandler = new Handler();
    /**
     * Kept in a field so onDestroy can remove this exact instance from the handler queue.
     */
    private Runnable pollingRunnable;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    private ForumPost post;
    private ReplyAdapter adapter;
    /**
     * The same list object the adapter displays; insert positions are computed from its size.
     */
    private List<ForumComment> replyList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discussion_details);

        // Null when the extra is absent; the activity then finishes before binding any view, since
        // every later step reads post.
        post = (ForumPost) getIntent().getSerializableExtra("DISCUSSION_DATA");
        if (post == null) {
            finish();
            return;
        }
        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        // Falls back to 0 when no id was stored; the value is only passed on to the notification
        // helpers.
        borrowerId = prefs.getInt("BORROWER_ID", 0);

        tvTitle = findViewById(R.id.tvDetailTitle);
        tvAuthorTime = findViewById(R.id.tvDetailAuthorTime);
        tvContent = findViewById(R.id.tvDetailContent);
        tvAvatar = findViewById(R.id.tvDetailAvatar);
        rvReplies = findViewById(R.id.rvReplies);
        etReply = findViewById(R.id.etReply);
        btnSendReply = findViewById(R.id.btnSendReply);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        ImageView btnMenu = findViewById(R.id.btnMenu);
        View btnClosePost = findViewById(R.id.btnClosePost);
        btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);
        // The close button may be missing from the layout, so its listener is attached only when
        // the view exists.
        if (btnClosePost != null) {
            btnClosePost.setOnClickListener(v -> finish());
        }

        tvTitle.setText(post.getTitle());
        // Produces text of the form "by <author> • <relative time>", with the time formatted from
        // the post's creation timestamp.
        tvAuthorTime.setText("by " + post.getAuthorName() + " • " + NotificationHelper.formatRelativeTime(post.getCreatedAt()));
        tvContent.setText(post.getBody());
        tvAvatar.setText(AvatarUtil.initial(post.getAuthorName()));

        replyList = post.getComments();
        adapter = new ReplyAdapter(replyList);
        rvReplies.setLayoutManager(new LinearLayoutManager(this));
        rvReplies.setAdapter(adapter);

        if (btnNotificationsFrame != null) {
            btnNotificationsFrame.setOnClickListener(v ->
                    NotificationHelper.showNotifications(this, v, borrowerId, this::updateNotifBadge));
        }

        // The details screen belongs to the forum section, so the forum drawer item stays
        // highlighted.
        navigationView.setCheckedItem(R.id.nav_forum);

        btnMenu.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        navigationView.setNavigationItemSelectedListener(item -> {
            handleNavigation(item.getItemId(), item.getTitle().toString());
            drawerLayout.closeDrawer(GravityCompat.START);
            // Returning true only for the forum item keeps it highlighted; other items return
            // false, since their handlers finish this screen anyway.
            return item.getItemId() == R.id.nav_forum;
        });

        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
            if (btnCloseDrawer != null) {
                btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
            }
        }

        // Text is trimmed first, so input made only of spaces counts as empty and shows an error
        // instead of sending a request.
        btnSendReply.setOnClickListener(v -> {
            String replyText = etReply.getText().toString().trim();
            if (!replyText.isEmpty()) {
                submitReply(replyText);
            } else {
                SnackbarUtil.showError(findViewById(android.R.id.content), "Please type a reply");
            }
        });

        startNotificationPolling();
    }

    private void submitReply(String body) {
        // The button is disabled and dimmed while the request is in flight to block duplicate
        // replies; both callbacks restore it.
        btnSendReply.setEnabled(false);
        btnSendReply.setAlpha(0.5f);
        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        apiService.submitForumComment(post.getForumPostId(), new ForumCommentRequest(body))
                .enqueue(new Callback<ForumCommentResponse>() {
                    @Override
                    public void onResponse(Call<ForumCommentResponse> call, Response<ForumCommentResponse> response) {
                        btnSendReply.setEnabled(true);
                        btnSendReply.setAlpha(1.0f);
                        // All four checks must pass before the reply is shown; any other answer
                        // shows the server's message, or the fallback text when none can be
                        // extracted.
                        if (response.isSuccessful()
                                && response.body() != null
                                && response.body().isSuccess()
                                && response.body().getComment() != null) {
                            post.addComment(response.body().getComment());
                            // After the append the new reply sits at the last index, e.g. with 3
                            // existing replies the list grows to 4 and position 3 is inserted and
                            // scrolled to.
                            adapter.notifyItemInserted(replyList.size() - 1);
                            rvReplies.scrollToPosition(replyList.size() - 1);
                            etReply.setText("");
                            SnackbarUtil.showSuccess(findViewById(android.R.id.content), "Reply posted!");
                        } else {
                            SnackbarUtil.showError(findViewById(android.R.id.content),
                                    ApiErrorUtil.extractMessage(response, "Could not post your reply."));
                        }
                    }

                    @Override
                    public void onFailure(Call<ForumCommentResponse> call, Throwable t) {
                        btnSendReply.setEnabled(true);
                        btnSendReply.setAlpha(1.0f);
                        // Transport failures, such as no connection, report the exception message;
                        // the typed text stays in the box for another try.
                        SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
                    }
                });
    }

    /**
     * Maps a drawer item id to a screen. Logout is delegated to a confirmation helper, the forum
     * item just finishes back to the list, and every other known id starts its target and finishes
     * this activity. Reservations and borrowed books open the same screen, told apart only by the
     * FILTER extra.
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
            finish();
        }
    }

    /**
     * The runnable fetches once immediately, then reschedules itself 30000 ms (30 seconds) after
     * each run, so the chain continues until onDestroy removes it.
     */
    private void startNotificationPolling() {
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                NotificationHelper.fetchNotifications(DiscussionDetailsActivity.this, borrowerId,
                        count -> updateNotifBadge(count));
                pollingHandler.postDelayed(this, 30000);
            }
        };
        pollingHandler.post(pollingRunnable);
    }

    /**
     * A count above 0 shows the number; 0 or less hides the badge with INVISIBLE, which keeps its
     * layout space. A layout without the badge view is ignored.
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
        // pollingRunnable is still null when onCreate finished early for a missing post, so the
        // check avoids removing an absent callback.
        if (pollingRunnable != null) pollingHandler.removeCallbacks(pollingRunnable);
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
