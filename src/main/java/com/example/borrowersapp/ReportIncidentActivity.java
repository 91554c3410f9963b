/*
 * Lets a borrower report one borrowed book as lost or damaged. onCreate reads the borrower ID and
 * name from the UserPrefs preferences, fills the book card from intent extras, and wires up the
 * drawer, the notification bell and the type toggle. The chosen type lives in selectedType: the
 * two toggle views change it, updateSelectionUI redraws it, and submitReport reads it along with
 * the description and transaction ID to post an incident report through Retrofit. A main-thread
 * handler refreshes the unread-notification badge every 30 seconds, starting in onCreate, until
 * onDestroy removes the callback.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportIncidentActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private View btnNotificationsFrame;
    private int borrowerId;

    private TextView tvReportBookTitle;
    private TextView tvBookAuthor;
    private TextView tvBookISBN;
    private TextView tvBorrowDate;
    private TextView tvDueDate;

    private View btnTypeLost;
    private View btnTypeDamaged;

    private EditText etReportDescription;
    private MaterialButton btnSubmitReport;
    private MaterialButton btnCancel;

    /**
     * Starts as "Lost", so the Lost option is selected until the user taps Damaged;
     * updateSelectionUI draws any other value as Damaged.
     */
    private String selectedType = "Lost";
    /**
     * Read from the TRANSACTION_ID extra; it stays 0 when the extra is missing, and submitReport
     * rejects 0.
     */
    private int transactionId;
    /**
     * Bound to the main looper, so the polling runnable and the badge updates it triggers run on
     * the UI thread.
     */
    private final Handler pollingHandler = new Handler(Looper.getMainLooper());
    private Runnable pollingRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_incident);

        SharedPreferences sharedPref = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        // Defaults to 0 if no borrower ID was saved; the value is passed unchanged to the
        // notification calls.
        borrowerId = sharedPref.getInt("BORROWER_ID", 0);
        String fullName = sharedPref.getString("USER_NAME", "User");

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        ImageView btnMenu = findViewById(R.id.btnMenu);
        btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);

        tvReportBookTitle = findViewById(R.id.tvReportBookTitle);
        tvBookAuthor = findViewById(R.id.tvBookAuthor);
        tvBookISBN = findViewById(R.id.tvBookISBN);
        tvBorrowDate = findViewById(R.id.tvBorrowDate);
        tvDueDate = findViewById(R.id.tvDueDate);

        btnTypeLost = findViewById(R.id.btnTypeLost);
        btnTypeDamaged = findViewById(R.id.btnTypeDamaged);

        etReportDescription = findViewById(R.id.etReportDescription);
        btnSubmitReport = findViewById(R.id.btnSubmitReport);
        btnCancel = findViewById(R.id.btnCancel);

        transactionId = getIntent().getIntExtra("TRANSACTION_ID", 0);
        tvReportBookTitle.setText(getIntent().getStringExtra("BOOK_TITLE"));
        tvBookAuthor.setText(getIntent().getStringExtra("BOOK_AUTHOR"));
        tvBookISBN.setText("ISBN: " + getIntent().getStringExtra("BOOK_ISBN"));
        tvBorrowDate.setText(getIntent().getStringExtra("BORROW_DATE"));
        tvDueDate.setText(getIntent().getStringExtra("DUE_DATE"));

        if (btnMenu != null) {
            btnMenu.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        }

        if (btnNotificationsFrame != null) {
            // The bell click hands updateNotifBadge to NotificationHelper as the callback that
            // receives an unread count.
            btnNotificationsFrame.setOnClickListener(v ->
                    NotificationHelper.showNotifications(this, v, borrowerId, this::updateNotifBadge)
            );
        }

        setupNavigation(fullName);
        setupSelectionLogic();

        btnSubmitReport.setOnClickListener(v -> submitReport());
        btnCancel.setOnClickListener(v -> finish());

        // The first fetch is posted at once, not after the 30-second delay, so the badge is filled
        // soon after the screen opens.
        startNotificationPolling();
    }

    private void setupNavigation(String fullName) {
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(item -> {
                handleNavigation(item.getItemId());
                // Every item selection closes the drawer and consumes the event; returning true
                // also shows the tapped item as checked.
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            });

            // Marks nav_reports as the checked drawer entry while this screen is shown.
            navigationView.setCheckedItem(R.id.nav_reports);

            View headerView = navigationView.getHeaderView(0);
            if (headerView != null) {
                TextView tvNavUserName = headerView.findViewById(R.id.tvUserName);
                TextView tvNavAvatar = headerView.findViewById(R.id.tvAvatar);

                if (tvNavUserName != null) tvNavUserName.setText(fullName);
                // Shows the first letter, uppercased, so the default name "User" gives "U".
                // Locale.ROOT keeps the uppercasing the same on any device locale. An empty name
                // leaves the avatar text as laid out and avoids charAt(0) on an empty string.
                if (tvNavAvatar != null && !fullName.isEmpty()) {
                    tvNavAvatar.setText(String.valueOf(fullName.charAt(0)).toUpperCase(Locale.ROOT));
                }

                ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
                if (btnCloseDrawer != null) {
                    btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
                }
            }
        }
    }

    private void setupSelectionLogic() {
        // Drawn once before any click so the initial "Lost" selection is visible.
        updateSelectionUI();
        btnTypeLost.setOnClickListener(v -> {
            selectedType = "Lost";
            updateSelectionUI();
        });
        btnTypeDamaged.setOnClickListener(v -> {
            selectedType = "Damaged";
            updateSelectionUI();
        });
    }

    private void updateSelectionUI() {
        if ("Lost".equals(selectedType)) {
            btnTypeLost.setBackgroundResource(R.drawable.bg_report_type_lost);
            btnTypeDamaged.setBackgroundResource(R.drawable.bg_report_type_unselected);
        } else {
            btnTypeLost.setBackgroundResource(R.drawable.bg_report_type_unselected);
            btnTypeDamaged.setBackgroundResource(R.drawable.bg_report_type_damaged);
        }
    }

    private void startNotificationPolling() {
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                NotificationHelper.fetchNotifications(ReportIncidentActivity.this, borrowerId, ReportIncidentActivity.this::updateNotifBadge);
                // The runnable reposts itself 30000 ms (30 s) after each run, forming a loop that
                // only removeCallbacks in onDestroy stops.
                pollingHandler.postDelayed(this, 30000);
            }
        };
        pollingHandler.post(pollingRunnable);
    }

    private void updateNotifBadge(int unreadCount) {
        // Looked up on each call rather than cached; if the layout has no badge view, the call
        // does nothing.
        TextView tvNotifBadge = findViewById(R.id.tvNotifBadge);
        if (tvNotifBadge != null) {
            if (unreadCount > 0) {
                tvNotifBadge.setVisibility(View.VISIBLE);
                tvNotifBadge.setText(String.valueOf(unreadCount));
            } else {
                // INVISIBLE hides the badge but keeps its layout space; zero and negative counts
                // both hide it.
                tvNotifBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void handleNavigation(int id) {
        if (id == R.id.nav_logout) {
            LogoutHelper.confirmAndLogout(this);
        } else {
            // Menu IDs not matched below, including nav_reports, leave targetClass null, so
            // choosing them only closes the drawer.
            Class<?> targetClass = null;
            String filter = null;

            // Maps each menu ID to its screen. Only My Reservations adds an extra: FILTER set to
            // "RESERVATION" for TransactionsActivity.
            if (id == R.id.nav_dashboard) targetClass = DashboardActivity.class;
            else if (id == R.id.nav_borrowed_books) targetClass = BorrowedBooksActivity.class;
            else if (id == R.id.nav_my_reservations) { targetClass = TransactionsActivity.class; filter = "RESERVATION"; }
            else if (id == R.id.nav_account) targetClass = BorrowerAccountActivity.class;
            else if (id == R.id.nav_opac) targetClass = OpacActivity.class;
            else if (id == R.id.nav_ebook) targetClass = EBookSharingActivity.class;
            else if (id == R.id.nav_forum) targetClass = DiscussionForumActivity.class;
            else if (id == R.id.nav_fines) targetClass = OverdueFinesActivity.class;
            else if (id == R.id.nav_recommendations) targetClass = RecommendationsActivity.class;
            else if (id == R.id.nav_cart) targetClass = MyCartActivity.class;

            if (targetClass != null) {
                Intent intent = new Intent(this, targetClass);
                if (filter != null) intent.putExtra("FILTER", filter);
                startActivity(intent);
                // Finishing after starting the target keeps drawer navigation from piling report
                // screens onto the back stack.
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the self-reposting runnable stops polling. Without this, the handler would keep
        // fetching and keep a reference to this activity after it is destroyed.
        if (pollingHandler != null && pollingRunnable != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
        }
    }

    private void submitReport() {
        // Rejects 0, the default when TRANSACTION_ID was not passed, and negative IDs before any
        // network call.
        if (transactionId <= 0) {
            SnackbarUtil.showError(findViewById(android.R.id.content), "Invalid transaction.");
            return;
        }

        String description = etReportDescription.getText().toString().trim();
        // The text is trimmed first, so a description of only spaces counts as empty and the field
        // is flagged.
        if (TextUtils.isEmpty(description)) {
            etReportDescription.setError("Please enter a description.");
            etReportDescription.requestFocus();
            return;
        }

        String reportType = selectedType;
        // Disabled while the request is in flight so repeated taps cannot send duplicate reports;
        // both callbacks re-enable it.
        btnSubmitReport.setEnabled(false);
        btnSubmitReport.setText("Submitting...");

        IncidentReportRequest request = new IncidentReportRequest(transactionId, reportType, description);

        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        Call<ApiResponse> call = apiService.submitIncidentReport(request);

        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                btnSubmitReport.setEnabled(true);
                btnSubmitReport.setText("Submit Report");

                if (response.isSuccessful()) {
                    SnackbarUtil.showSuccess(findViewById(android.R.id.content), "Report submitted successfully.");
                    Intent intent = new Intent(ReportIncidentActivity.this, LostDamageReportsActivity.class);
                    // With CLEAR_TOP, if a LostDamageReportsActivity is already in this task, the
                    // activities above it are closed instead of a new copy being stacked on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    String message = "Unable to submit report.";
                    // Only 422 and 404 get specific messages; every other non-2xx code keeps the
                    // generic text.
                    if (response.code() == 422) {
                        message = "You already have a pending report for this book.";
                    } else if (response.code() == 404) {
                        message = "This transaction is no longer active.";
                    }
                    SnackbarUtil.showError(findViewById(android.R.id.content), message);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                btnSubmitReport.setEnabled(true);
                btnSubmitReport.setText("Submit Report");
                // Network and conversion failures land here, and the throwable's message is shown
                // after the prefix.
                SnackbarUtil.showError(findViewById(android.R.id.content), "Connection error: " + t.getMessage());
            }
        });
    }
}
