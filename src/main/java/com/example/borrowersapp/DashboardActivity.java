/*
 * Shows a borrower's dashboard. onCreate reads the name, unique ID and borrower ID from the
 * "UserPrefs" preferences, fills the header and drawer, then starts three API calls at once:
 * borrowed books, reservations and fines. The callbacks write into shared one-element arrays and a
 * map, and an AtomicInteger counts down the finished calls. The last call to finish, whether it
 * succeeded or failed, sends the totals to the stat views. A main-thread Handler polls
 * notifications every 30 seconds to refresh the unread badge until onDestroy removes its callback;
 * drawer items open other activities, some with a "FILTER" extra.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// Dashboard screen with stats, borrowed books table, and navigation
public class DashboardActivity extends AppCompatActivity {

  private DrawerLayout drawerLayout;
  private NavigationView navigationView;

  // Dashboard stat TextViews
  private TextView tvBorrowedCount, tvReservedCount, tvFinesAmount;
  private LinearLayout tableRowContainer;

  // Notification polling
  private final Handler pollingHandler = new Handler(Looper.getMainLooper());
  private Runnable pollingRunnable;
  /**
   * Read once in onCreate and 0 when the preference is missing. The reservations call, the fines
   * call and the notification calls all use it.
   */
  private int borrowerId;

  // Initializes the dashboard with navigation drawer and data loading
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_dashboard);

    // Find Views
    drawerLayout = findViewById(R.id.drawer_layout);
    navigationView = findViewById(R.id.nav_view);
    ImageView btnMenu = findViewById(R.id.btnMenu);
    View btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);
    View profileDropdown = findViewById(R.id.profileDropdown);

    // Find dashboard content views
    tableRowContainer = findViewById(R.id.tableRowContainer);
    TextView tvWelcomeBack = findViewById(R.id.tvWelcomeBack);
    TextView tvUniqueId = findViewById(R.id.tvUniqueId);
    TextView tvProfileName = findViewById(R.id.tvProfileName);

    tvBorrowedCount = findViewById(R.id.tvBorrowedCount);
    tvReservedCount = findViewById(R.id.tvReservedCount);
    tvFinesAmount = findViewById(R.id.tvFinesAmount);

    // Load Data from SharedPreferences
    SharedPreferences sharedPref = getSharedPreferences("UserPrefs", MODE_PRIVATE);
    // The defaults "User" and "N/A" still let the header render when no session values were
    // stored.
    String fullName = sharedPref.getString("USER_NAME", "User");
    String idCode = sharedPref.getString("UNIQUE_ID", "N/A");
    // Load Borrower ID
    borrowerId = sharedPref.getInt("BORROWER_ID", 0);

    // Populate Views
    if (tvWelcomeBack != null) tvWelcomeBack.setText("Welcome Back,");
    if (tvProfileName != null) tvProfileName.setText(fullName);
    if (tvUniqueId != null) tvUniqueId.setText(String.format(Locale.getDefault(), "Unique ID: %s", idCode));

    // Setup Navigation Drawer
    setupNavigationDrawer(fullName);

    // Event Listeners
    if (btnMenu != null) btnMenu.setOnClickListener(v -> {if (drawerLayout != null) drawerLayout.openDrawer(GravityCompat.START);});

      // Notification Icon Click - Uses centralized Helper
    if (btnNotificationsFrame != null) btnNotificationsFrame.setOnClickListener(v ->
        NotificationHelper.showNotifications(this, v, borrowerId, this::updateNotifBadge));

      // Profile Dropdown Click - Centralized Navigation
    if (profileDropdown != null) profileDropdown.setOnClickListener(v ->
        startActivity(new Intent(this, BorrowerAccountActivity.class)));

      // Back Press Logic using OnBackPressedDispatcher
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        // The first back press closes an open drawer. Only when the drawer is closed does the
        // press move on to the rest of the back-press chain.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
        else {
          // The callback disables itself before it re-dispatches. Otherwise onBackPressed would
          // call this same callback again and loop instead of reaching the default handling.
          setEnabled(false);
          getOnBackPressedDispatcher().onBackPressed();
        }
      }
    });

    // Load Dashboard Data from API
    loadDashboardData();

    // Start notification polling (every 30s)
    startNotificationPolling();
  }

  // Polls for new notifications every 30 seconds and updates badge
  private void startNotificationPolling() {
    // The runnable reposts itself at the end of each run, so fetches repeat every 30 seconds for
    // as long as it stays queued on the handler.
    pollingRunnable = new Runnable() {
      @Override
      public void run() {
        NotificationHelper.fetchNotifications(DashboardActivity.this, borrowerId, count -> updateNotifBadge(count));
        // The next run is scheduled as soon as the fetch is started, not when it finishes. Runs
        // are spaced 30 seconds apart no matter how long a response takes.
        pollingHandler.postDelayed(this, 30000);
      }
    };
    // post rather than postDelayed makes the first fetch run right away, so the badge fills in
    // without a 30-second wait.
    pollingHandler.post(pollingRunnable);
  }

  // Updates the notification badge count on the dashboard
  private void updateNotifBadge(int unreadCount) {
    // The badge view is looked up on every call, so a layout without tvNotifBadge just skips the
    // update.
    TextView badge = findViewById(R.id.tvNotifBadge);
    if (badge == null) return;
    if (unreadCount > 0) {
      badge.setVisibility(View.VISIBLE);
      badge.setText(String.valueOf(unreadCount));
    } else {
      // INVISIBLE rather than GONE keeps the badge's layout space, so the icon does not shift when
      // the count drops to zero.
      badge.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Removing the self-reposting runnable stops the polling. Without this, the main-looper
    // handler would keep fetching after the screen is gone.
    if (pollingRunnable != null) pollingHandler.removeCallbacks(pollingRunnable);
  }

  // Initializes the Navigation Drawer header and item click listeners
  private void setupNavigationDrawer(String fullName) {
    // Header views are only touched when the drawer actually has a header.
    if (navigationView != null && navigationView.getHeaderCount() > 0) {
      View headerView = navigationView.getHeaderView(0);
      TextView tvNavUserName = headerView.findViewById(R.id.tvUserName);
      TextView tvNavAvatar = headerView.findViewById(R.id.tvAvatar);
      if (tvNavUserName != null) tvNavUserName.setText(fullName);
      // The avatar shows the name's first character in upper case; for example, "alex" gives "A".
      // An empty name is skipped because charAt(0) would throw.
      if (tvNavAvatar != null && !fullName.isEmpty()) tvNavAvatar.setText(String.valueOf(fullName.charAt(0)).toUpperCase(Locale.ROOT));
      ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
      if (btnCloseDrawer != null) btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
    }
    if (navigationView != null) {
      navigationView.setCheckedItem(R.id.nav_dashboard);
      navigationView.setNavigationItemSelectedListener(item -> {
        handleNavigation(item.getItemId());
        drawerLayout.closeDrawer(GravityCompat.START);
        // Returning true only for the dashboard item means only it is shown as selected. Other
        // items open another screen and leave the dashboard checked.
        return item.getItemId() == R.id.nav_dashboard;
      });
    }
  }

  // Loads borrowed books, reservations, and fines data from API
  private void loadDashboardData() {
    // Old rows are cleared first, so a reload does not stack duplicate borrowed rows.
    if (tableRowContainer != null) tableRowContainer.removeAllViews();

    ApiService apiService = RetrofitClient.getClient(DashboardActivity.this).create(ApiService.class);

    // These are one-element arrays because the anonymous callbacks can only capture final
    // variables but still need to change these totals.
    final int[] borrowed = {0};
    final double[] totalFines = {0.0};

    // The starting value 3 must match the number of calls enqueued below. A smaller value would
    // show stats before every result is in, and a larger one would never show them.
    AtomicInteger callsPending = new AtomicInteger(3);
    // Track counted reserved transaction IDs to avoid double-counting
    java.util.Map<Integer, Integer> countedReservedIds = new java.util.concurrent.ConcurrentHashMap<>();

    apiService.getBorrowedBooks().enqueue(new Callback<BorrowedBooksResponse>() {
      @Override
      public void onResponse(Call<BorrowedBooksResponse> call, Response<BorrowedBooksResponse> response) {
        if (response.isSuccessful() && response.body() != null) {
          java.util.List<Transaction> transactions = response.body().getBorrowedBooks();
          if (transactions != null) {
            for (Transaction t : transactions) {
              // A null status becomes "", which matches neither "reserve" nor "returned", so that
              // transaction is counted as borrowed.
              String status = t.getStatusText() != null ? t.getStatusText().toLowerCase() : "";
              // The substring test matches any status containing "reserve" in lower case, such as
              // "Reserved" or "Reservation".
              if (status.contains("reserve")) {
                // Reserved books: track by transaction ID to avoid double-counting
                countedReservedIds.put(t.getTransactionId(), t.getQuantity());
              } else if (status.contains("returned")) {
                // Returned books: exclude from both counts
              } else {
                // Currently borrowed books
                borrowed[0]++;
                // Rows are added while results are being processed, so the table fills in before
                // the stat counts are shown.
                addBorrowedBookRow(t);
              }
            }
          }
        }
        // Each callback passes the totals as they are at that moment. Only the call that brings
        // the counter to zero displays them, and by then all three results have been written.
        checkAllCallsDone(callsPending, borrowed[0], sumQuantities(countedReservedIds), totalFines[0]);
      }
      @Override
      public void onFailure(Call<BorrowedBooksResponse> call, Throwable t) {
        // A failure still counts down, so the stats appear using whatever the other calls
        // gathered, with zero for this one.
        checkAllCallsDone(callsPending, borrowed[0], sumQuantities(countedReservedIds), totalFines[0]);
      }
    });

    apiService.getMyReservations(borrowerId).enqueue(new Callback<java.util.List<Transaction>>() {
      @Override
      public void onResponse(Call<java.util.List<Transaction>> call, Response<java.util.List<Transaction>> response) {
        if (response.isSuccessful() && response.body() != null) {
          java.util.List<Transaction> transactions = response.body();
          for (Transaction t : transactions) {
            String status = t.getStatusText() != null ? t.getStatusText().toLowerCase() : "";
            // Only count active/pending reservations (exclude rejected/cancelled/expired)
            if (!status.contains("reject") && !status.contains("cancel") && !status.contains("expire")) {
              // A transaction ID already added from the borrowed list is replaced here rather than
              // added twice.
              countedReservedIds.put(t.getTransactionId(), t.getQuantity());
            }
          }
        }
        checkAllCallsDone(callsPending, borrowed[0], sumQuantities(countedReservedIds), totalFines[0]);
      }
      @Override
      public void onFailure(Call<java.util.List<Transaction>> call, Throwable t) {
        checkAllCallsDone(callsPending, borrowed[0], sumQuantities(countedReservedIds), totalFines[0]);
      }
    });

    apiService.getFines(borrowerId).enqueue(new Callback<FineResponse>() {
      @Override
      public void onResponse(Call<FineResponse> call, Response<FineResponse> response) {
        // If the call fails or the body is missing, fines stay at 0.0 and display as zero.
        if (response.isSuccessful() && response.body() != null) totalFines[0] = response.body().getTotalOutstanding();
        checkAllCallsDone(callsPending, borrowed[0], sumQuantities(countedReservedIds), totalFines[0]);
      }
      @Override
      public void onFailure(Call<FineResponse> call, Throwable t) {
        checkAllCallsDone(callsPending, borrowed[0], sumQuantities(countedReservedIds), totalFines[0]);
      }
    });
  }

  // Decrements the pending call counter and updates the dashboard when all complete
  private void checkAllCallsDone(AtomicInteger callsPending, int borrowed, int reserved, double fines) {
    // Only the decrement that reaches zero passes the <= 0 test and updates the views.
    // runOnUiThread makes sure the views change on the main thread.
    if (callsPending.decrementAndGet() <= 0) runOnUiThread(() -> updateDashboardStats(borrowed, reserved, fines));
  }

  // Sums the quantity values from a map of transaction IDs to quantities
  private int sumQuantities(java.util.Map<Integer, Integer> map) {
    // An empty map sums to 0; for example, quantities 2 and 1 give 3.
    int total = 0;
    for (int qty : map.values()) total += qty;
    return total;
  }

  // Creates and adds a borrowed book row to the dashboard table
  private void addBorrowedBookRow(Transaction transaction) {
    if (tableRowContainer == null) return;

    // The row is inflated with attachToRoot false, so it gets the container's layout params but is
    // only attached by the addView call at the end.
    View rowView = LayoutInflater.from(this).inflate(R.layout.item_dashboard_borrowed_row, tableRowContainer, false);
    TextView tvRowTitle = rowView.findViewById(R.id.tvRowTitle);
    TextView tvRowBorrowDate = rowView.findViewById(R.id.tvRowBorrowDate);
    TextView tvRowDueDate = rowView.findViewById(R.id.tvRowDueDate);
    TextView tvRowStatus = rowView.findViewById(R.id.tvRowStatus);

    tvRowTitle.setText(transaction.getTitle());
    // date1 goes in the borrow-date column and date2 in the due-date column. The same date2 value
    // also drives the overdue check below.
    tvRowBorrowDate.setText(transaction.getDate1());
    tvRowDueDate.setText(transaction.getDate2());

    // Check if the book is overdue based on due date
    boolean overdue = isOverdue(transaction.getDate2());
    if (overdue) {
      tvRowStatus.setText("Overdue");
      tvRowStatus.setBackgroundResource(R.drawable.bg_overdue_badge);
      tvRowStatus.setTextColor(Color.parseColor("#B91C1C"));
    } else {
      tvRowStatus.setText("Borrowed");
      tvRowStatus.setBackgroundResource(R.drawable.bg_badge_green);
      tvRowStatus.setTextColor(Color.WHITE);
    }

    tableRowContainer.addView(rowView);
  }

  // Checks if a due date string is past the current date
  private boolean isOverdue(String dueDateStr) {
    // Missing, empty or "-" due dates count as not overdue, before any parsing is tried.
    if (dueDateStr == null || dueDateStr.isEmpty() || dueDateStr.equals("-")) return false;
    try {
      // Try "yyyy-MM-dd" format first
      java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
      java.util.Date dueDate = sdf.parse(dueDateStr);
      // Today at midnight, so a book due today is not yet overdue.
      java.util.Date today = sdf.parse(sdf.format(new java.util.Date()));
      // after() is strict, so a book due today gives equal dates and false; only a due date before
      // today returns true.
      return today.after(dueDate);
    } catch (Exception e) {
      try {
        // Try "MMM dd, yyyy" format (formatted date)
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        java.util.Date dueDate = sdf.parse(dueDateStr);
        java.util.Date today = sdf.parse(sdf.format(new java.util.Date()));
        return today.after(dueDate);
      } catch (Exception e2) {
        // A string that matches neither pattern is treated as not overdue instead of failing the
        // row.
        return false;
      }
    }
  }

  // Routes navigation drawer item clicks to the corresponding Activity
  private void handleNavigation(int itemId) {
    // Logout asks for confirmation through the helper. Choosing the dashboard item does nothing,
    // because this screen is already open.
    if (itemId == R.id.nav_logout) LogoutHelper.confirmAndLogout(DashboardActivity.this);
    else if (itemId != R.id.nav_dashboard) {
      Class<?> targetClass = null;
      String filterExtra = null;

      // Each drawer ID maps to one activity class. Borrowed books and reservations share
      // TransactionsActivity and are told apart by the "FILTER" extra.
      if (itemId == R.id.nav_account) targetClass = BorrowerAccountActivity.class;
      else if (itemId == R.id.nav_opac) targetClass = OpacActivity.class;
      else if (itemId == R.id.nav_ebook) targetClass = EBookSharingActivity.class;
      else if (itemId == R.id.nav_forum) targetClass = DiscussionForumActivity.class;
      else if (itemId == R.id.nav_borrowed_books) { targetClass = TransactionsActivity.class; filterExtra = "BORROWED"; }
      else if (itemId == R.id.nav_my_reservations) { targetClass = TransactionsActivity.class; filterExtra = "RESERVATION"; }
      else if (itemId == R.id.nav_reports) targetClass = LostDamageReportsActivity.class;
      else if (itemId == R.id.nav_fines) targetClass = OverdueFinesActivity.class;
      else if (itemId == R.id.nav_recommendations) targetClass = RecommendationsActivity.class;
      else if (itemId == R.id.nav_cart) targetClass = MyCartActivity.class;

      // An item ID missing from the chain leaves targetClass null, so nothing is started.
      if (targetClass != null) {
        Intent intent = new Intent(this, targetClass);
        if (filterExtra != null) intent.putExtra("FILTER", filterExtra);
        startActivity(intent);
      }
    }
  }

  // Updates the TextView elements on the dashboard with current counts
  private void updateDashboardStats(int borrowed, int reserved, double fines) {
    // A value of -1 leaves that view's existing text unchanged; each view is also skipped when it
    // is missing from the layout.
    if (borrowed != -1 && tvBorrowedCount != null)
      tvBorrowedCount.setText(String.valueOf(borrowed));
    if (reserved != -1 && tvReservedCount != null)
      tvReservedCount.setText(String.valueOf(reserved));
    if (fines != -1 && tvFinesAmount != null)
      tvFinesAmount.setText(String.format(Locale.getDefault(), "₱%.2f", fines));
  }
}
