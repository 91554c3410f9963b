/*
 * Loads a borrower's notifications from the server and reports the unread count through a
 * listener. It can also show them in a dropdown popup under an anchor view. Inside the popup,
 * tapping an item marks it read and opens the screen that matches its type, and "mark all read"
 * reloads the list. The popup is sized and placed so it stays within the screen margins. Every
 * request is asynchronous, so the listener is called whenever a response arrives, possibly more
 * than once for a single popup.
 */
package com.example.borrowersapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationHelper {

    /**
     * Receives the number of notifications whose read flag is false after each successful load,
     * for example to update a badge.
     */
    public interface OnNotificationUpdateListener {
        void onUpdate(int unreadCount);
    }

    /**
     * Only counts unread items; nothing is shown. A failed request or an unsuccessful response is
     * ignored and the listener is not called.
     */
    public static void fetchNotifications(Context context, int borrowerId, OnNotificationUpdateListener listener) {
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        apiService.getNotifications(borrowerId).enqueue(new Callback<NotificationResponse>() {
            @Override
            public void onResponse(@NonNull Call<NotificationResponse> call, @NonNull Response<NotificationResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    List<Notification> notifs = response.body().getNotifications();
                    int unreadCount = 0;
                    for (Notification n : notifs) {
                        if (!n.isRead()) unreadCount++;
                    }
                    if (listener != null) {
                        listener.onUpdate(unreadCount);
                    }
                }
            }

            @Override public void onFailure(@NonNull Call<NotificationResponse> call, @NonNull Throwable t) {}
        });
    }

    /**
     * The list fills in asynchronously after the popup is already shown, so the popup may first
     * appear empty and then grow.
     */
    public static void showNotifications(Activity activity, View anchorView, int borrowerId, OnNotificationUpdateListener updateListener) {
        View popupView = LayoutInflater.from(activity).inflate(R.layout.layout_notifications_dropdown, null);
        LinearLayout listContainer = popupView.findViewById(R.id.llNotificationsList);
        ScrollView scrollView = popupView.findViewById(R.id.svNotificationsList);
        Button tvMarkAllRead = popupView.findViewById(R.id.tvMarkAllRead);

        // Caps the list at 360dp; on a density-2 screen that is 720px.
        int maxListHeightPx = (int) (360 * activity.getResources().getDisplayMetrics().density);
        loadDropdownNotifications(activity, borrowerId, updateListener, listContainer, scrollView, tvMarkAllRead, maxListHeightPx);

        if (tvMarkAllRead != null) {
            final Button btn = tvMarkAllRead;
            final LinearLayout container = listContainer;
            btn.setOnClickListener(v -> {
                ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
                // The list is reloaded after any server response, even an unsuccessful one, so the
                // dropdown always reflects what the server now holds; a network failure leaves it
                // unchanged.
                apiService.markAllAsRead().enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<ApiResponse> call, @NonNull Response<ApiResponse> response) {
                        loadDropdownNotifications(activity, borrowerId, updateListener, container, scrollView, btn, maxListHeightPx);
                    }
                    @Override public void onFailure(@NonNull Call<ApiResponse> call, @NonNull Throwable t) {}
                });
            });
        }

        // Calculate a popup width that fits within the screen margins
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        float density = dm.density;
        int margin = (int)(16 * density); // side margin
        int defaultWidth = (int) (320 * density);
        // Uses 320dp unless the screen is narrower than that plus the two 16dp margins. At density
        // 2 on a 600px-wide screen: 640 versus 600 - 64 = 536, so the width is 536.
        int width = Math.min(defaultWidth, dm.widthPixels - (margin * 2));

        // The last argument makes the popup focusable, so touches outside it dismiss it; the
        // transparent background lets the layout's own background and the elevation shadow show.
        PopupWindow popupWindow = new PopupWindow(popupView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setElevation(15f);

        Button btnClear = popupView.findViewById(R.id.btnClearNotifs);
        if (btnClear != null) {
            btnClear.setOnClickListener(v -> {
                // Any exception from starting the activity is swallowed, and the popup is
                // dismissed either way.
                try {
                    Intent i = new Intent(activity, NotificationsActivity.class);
                    activity.startActivity(i);
                } catch (Exception e) {
                }
                popupWindow.dismiss();
            });
        }

        // Calculate UI anchoring relative to anchorView, but ensure popup stays on screen
        int[] loc = new int[2];
        anchorView.getLocationOnScreen(loc);
        int anchorRight = loc[0] + anchorView.getWidth();

        // Desired right edge aligned with anchor, but keep a screen margin
        int desiredLeft = Math.max(margin, anchorRight - width);
        // showAsDropDown measures offsets from the anchor's left edge, so the screen position is
        // turned into a relative one; in the example above, 44 - 500 = -456.
        int xOffset = desiredLeft - loc[0];
        int yOffset = 10; // small vertical gap under the anchor

        popupWindow.showAsDropDown(anchorView, xOffset, yOffset);
    }

    /**
     * Rebuilds the dropdown from scratch on each successful response. It updates the mark-all
     * button and the listener, then adds either a placeholder or one row per notification, and
     * finally limits the scroll height.
     */
    private static void loadDropdownNotifications(Activity activity, int borrowerId, OnNotificationUpdateListener updateListener, LinearLayout listContainer, ScrollView scrollView, Button tvMarkAllRead, int maxListHeightPx) {
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        apiService.getNotifications(borrowerId).enqueue(new Callback<NotificationResponse>() {
            @Override
            public void onResponse(@NonNull Call<NotificationResponse> call, @NonNull Response<NotificationResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    List<Notification> notifs = response.body().getNotifications();
                    // Old rows are cleared first, so a reload after "mark all read" replaces the
                    // list instead of appending to it.
                    listContainer.removeAllViews();
                    int unreadCount = 0;

                    for (Notification n : notifs) {
                        if (!n.isRead()) unreadCount++;
                    }

                    if (tvMarkAllRead != null) {
                        // The mark-all button is shown only while at least one notification is
                        // unread.
                        tvMarkAllRead.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
                    }

                    if (updateListener != null) {
                        updateListener.onUpdate(unreadCount);
                    }

                    if (notifs.isEmpty()) {
                        TextView emptyTv = new TextView(activity);
                        emptyTv.setText("No notifications");
                        emptyTv.setTextColor(Color.parseColor("#64748B"));
                        emptyTv.setPadding(24, 32, 24, 32);
                        listContainer.addView(emptyTv);
                    }

                    for (final Notification item : notifs) {
                        View itemView = LayoutInflater.from(activity).inflate(R.layout.item_notification, null);
                        TextView titleTv = itemView.findViewById(R.id.tvNotifTitle);
                        TextView msgTv = itemView.findViewById(R.id.tvNotifMessage);
                        TextView timeTv = itemView.findViewById(R.id.tvNotifTime);

                        titleTv.setText(resolveTitle(item));
                        msgTv.setText(item.getMessage());
                        timeTv.setText(formatRelativeTime(item.getCreatedAt()));

                        // The item is marked read in the background and navigation starts at once,
                        // without waiting for the server to respond.
                        itemView.setOnClickListener(v -> {
                            if (!item.isRead()) {
                                markAsRead(item.getId(), activity, updateListener, borrowerId);
                            }
                            navigateToSource(activity, item);
                        });

                        listContainer.addView(itemView);
                    }

                    // Ensure dropdown height doesn't exceed maxListHeightPx
                    listContainer.post(() -> {
                        int height = listContainer.getHeight();
                        if (height > maxListHeightPx) {
                            ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
                            lp.height = maxListHeightPx;
                            scrollView.setLayoutParams(lp);
                        }
                    });
                }
            }

            @Override
            public void onFailure(@NonNull Call<NotificationResponse> call, @NonNull Throwable t) {
                // Unlike fetchNotifications, a failed dropdown load is reported to the user.
                SnackbarUtil.showError(activity.findViewById(android.R.id.content), "Failed to load notifications");
            }
        });
    }

    /**
     * On success only the unread count is refreshed through the listener; rows already shown in
     * the dropdown are not rebuilt.
     */
    private static void markAsRead(int notificationId, Activity activity, OnNotificationUpdateListener listener, int borrowerId) {
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        apiService.markAsRead(notificationId).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse> call, @NonNull Response<ApiResponse> response) {
                if (response.isSuccessful()) {
                    fetchNotifications(activity, borrowerId, listener);
                }
            }
            @Override public void onFailure(@NonNull Call<ApiResponse> call, @NonNull Throwable t) {}
        });
    }

    /**
     * A non-blank title from the server wins. Otherwise the type picks a fixed label, and a null
     * or unknown type falls back to "Notification".
     */
    static String resolveTitle(Notification item) {
        if (item.getTitle() != null && !item.getTitle().trim().isEmpty()) return item.getTitle();
        String type = item.getType();
        if (type == null) return "Notification";
        switch (type) {
            case "Reservation": return "Reservation Update";
            case "Borrow":      return "Book Borrowed";
            case "Return":      return "Book Returned";
            case "IncidentReport": return "Incident Report";
            case "Due Reminder": return "Book Due Reminder";
            case "EBook":       return "E-Book Update";
            case "Forum":       return "Discussion Reply";
            case "Account":     return "Account Update";
            default:            return "Notification";
        }
    }

    /**
     * Types "Reservation", "Borrow" and "Return" all open the transactions screen, with a FILTER
     * extra selecting the tab. A null or unknown type does nothing.
     */
    static void navigateToSource(Activity activity, Notification item) {
        String type = item.getType();
        if (type == null) return;
        Class<?> destination;
        String filter = null;
        switch (type) {
            case "Reservation":
                destination = TransactionsActivity.class;
                filter = "RESERVATION";
                break;
            case "Borrow":
                destination = TransactionsActivity.class;
                filter = "BORROWED";
                break;
            case "Return":
                destination = TransactionsActivity.class;
                filter = "HISTORY";
                break;
            case "IncidentReport":
                destination = LostDamageReportsActivity.class;
                break;
            case "Due Reminder":
                destination = OverdueFinesActivity.class;
                break;
            case "EBook":
                destination = EBookSharingActivity.class;
                break;
            case "Forum":
                destination = DiscussionForumActivity.class;
                break;
            case "Account":
                destination = BorrowerAccountActivity.class;
                break;
            default: return;
        }
        Intent intent = new Intent(activity, destination);
        if (filter != null) intent.putExtra("FILTER", filter);

        // For forum replies the first quoted text in the message is passed on as the post title to
        // open.
        if (destination == DiscussionForumActivity.class) {
            String postTitle = extractQuotedTitle(item.getMessage());
            if (postTitle != null) intent.putExtra("OPEN_POST_TITLE", postTitle);
        }

        activity.startActivity(intent);
    }

    /**
     * Returns the text between the first two double quotes. For example, the message `New reply on
     * "Exam tips"` gives Exam tips. With fewer than two quotes it returns null.
     */
    private static String extractQuotedTitle(String message) {
        if (message == null) return null;
        int start = message.indexOf('"');
        int end   = message.indexOf('"', start + 1);
        if (start != -1 && end != -1) return message.substring(start + 1, end);
        return null;
    }

    /**
     * The pattern needs seconds and a zone offset such as +08:00 or Z. Input it cannot parse, such
     * as a timestamp with fractional seconds, is returned unchanged.
     */
    static String formatRelativeTime(String isoDate) {
        if (isoDate == null || isoDate.isEmpty()) return "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
            Date date = sdf.parse(isoDate);
            if (date == null) return isoDate;

            long diffMs = System.currentTimeMillis() - date.getTime();
            // A time in the future is clamped to zero, so it shows "Just now".
            if (diffMs < 0) diffMs = 0;
            long minutes = diffMs / (1000 * 60);
            long hours   = diffMs / (1000 * 60 * 60);
            long days    = diffMs / (1000 * 60 * 60 * 24);

            if (minutes < 1)  return "Just now";
            // The thresholds are checked from smallest to largest, so 90 minutes fails the minute
            // check and gives hours = 1, shown as "1 hour ago".
            if (minutes < 60) return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
            if (hours < 24)   return hours   + (hours   == 1 ? " hour ago"   : " hours ago");
            if (days < 7)     return days    + (days    == 1 ? " day ago"    : " days ago");

            // From 7 days on, the absolute date is shown instead, as a short English month name,
            // the day and the year.
            SimpleDateFormat display = new SimpleDateFormat("MMM d, yyyy", Locale.US);
            return display.format(date);
        } catch (ParseException e) {
            return isoDate;
        }
    }
}
