/*
 * Shows the signed-in borrower's notifications, one tappable row each, and fetches them again on
 * every resume. The borrower id is read from UserPrefs at creation. RetrofitClient delivers
 * replies on the main thread, so the callbacks build rows directly. A tap sends a mark-read
 * request without waiting and hands the notice to NotificationHelper to open its screen; the row's
 * colour catches up on the next reload.
 */
package com.example.borrowersapp;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every notice of the borrower, newest as the server orders them. Tapping one marks it read when
 * it was unread and opens the screen it is about, as the bell's dropdown does.
 */
public class NotificationsActivity extends AppCompatActivity {

    private LinearLayout llAllNotifications;
    private TextView tvNoNotifications;
    private int borrowerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        // Defaults to 0 when no id is stored; the request is still made with that value.
        borrowerId = prefs.getInt("BORROWER_ID", 0);

        llAllNotifications = findViewById(R.id.llAllNotifications);
        tvNoNotifications = findViewById(R.id.tvNoNotifications);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so notices read on another screen show as read here.
        loadNotifications();
    }

    private void loadNotifications() {
        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        apiService.getNotifications(borrowerId).enqueue(new Callback<NotificationResponse>() {
            @Override
            public void onResponse(@NonNull Call<NotificationResponse> call, @NonNull Response<NotificationResponse> response) {
                // A 2xx reply with no list counts as a failure: the error shows and any rows
                // already on screen stay.
                if (response.isSuccessful() && response.body() != null && response.body().getNotifications() != null) {
                    showNotifications(response.body().getNotifications());
                } else {
                    // Prefers the server's own message from the error body, and uses the fixed
                    // text otherwise.
                    SnackbarUtil.showError(findViewById(android.R.id.content),
                            ApiErrorUtil.extractMessage(response, "Failed to load notifications"));
                }
            }

            @Override
            public void onFailure(@NonNull Call<NotificationResponse> call, @NonNull Throwable t) {
                // No reply reached the app, so there is no server message to show.
                SnackbarUtil.showError(findViewById(android.R.id.content), "Failed to load notifications");
            }
        });
    }

    private void showNotifications(List<Notification> notifications) {
        // Clearing first keeps a reload from adding a second copy of each row.
        llAllNotifications.removeAllViews();
        tvNoNotifications.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);

        LayoutInflater inflater = LayoutInflater.from(this);
        for (Notification item : notifications) {
            // The row is inflated against the list to get its layout parameters but is not
            // attached; addView below attaches it.
            View row = inflater.inflate(R.layout.item_notification, llAllNotifications, false);
            ((TextView) row.findViewById(R.id.tvNotifTitle)).setText(NotificationHelper.resolveTitle(item));
            ((TextView) row.findViewById(R.id.tvNotifMessage)).setText(item.getMessage());
            ((TextView) row.findViewById(R.id.tvNotifTime)).setText(NotificationHelper.formatRelativeTime(item.getCreatedAt()));
            // Unread notices stand out on a tinted row.
            row.setBackgroundColor(Color.parseColor(item.isRead() ? "#FFFFFF" : "#EFF6FF"));
            row.setOnClickListener(v -> {
                // Already-read notices send no request. Navigation does not wait for the reply, so
                // the tint changes only when onResume reloads.
                if (!item.isRead()) markAsRead(item.getId());
                NotificationHelper.navigateToSource(this, item);
            });
            llAllNotifications.addView(row);
        }
    }

    private void markAsRead(int notificationId) {
        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        apiService.markAsRead(notificationId).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse> call, @NonNull Response<ApiResponse> response) {}

            @Override
            public void onFailure(@NonNull Call<ApiResponse> call, @NonNull Throwable t) {}
        });
    }
}
