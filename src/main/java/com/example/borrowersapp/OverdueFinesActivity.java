/*
 * Shows a borrower's fines on a screen with three tabs (summary, payment history and overdue
 * books), inside a navigation drawer and with a notification badge. onCreate binds the views,
 * wires the tab, toggle, drawer and back-press handlers, then calls loadFines, which fetches one
 * FineResponse for the stored borrower id and passes it to renderFines. renderFines fills every
 * section from that single response: totals, account status, progress bar, the active-overdue
 * list, a payment history filtered to overdue records, the full history and a merged
 * recent-activity list. The tabs and the active/history toggle only change visibility, so
 * switching them never triggers another request.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One activity owns every fines view; the lists are rebuilt by inflating row layouts into
 * LinearLayouts rather than through an adapter.
 */
public class OverdueFinesActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Read once from preferences in onCreate and used for both the fines request and the
     * notification calls; if nothing is stored, 0 is used and sent unchanged.
     */
    private int borrowerId;

    // Tab buttons and sections
    private MaterialButton btnSummary, btnHistory, btnOverdueBooks;
    private LinearLayout layoutSummary, layoutHistory, layoutOverdueBooks;

    // Summary tab views
    private LinearLayout llRecentActivityList;
    private TextView tvRecentActivityEmpty;

    // Account status card
    private MaterialCardView cardAccountStatus;
    private ImageView ivAccountStatus;
    private TextView tvAccountStatusTitle, tvAccountStatusMessage;
    private TextView tvOverviewTotalFines, tvOverviewAmountPaid, tvOverviewRemainingBalance;
    private LinearProgressIndicator progressPayment;
    private TextView tvPaymentProgressLabel;
    private TextView tvSummaryOutstanding, tvSummaryTotalPaid;
    private TextView tvSummaryTotalFines, tvHistoryTotalPaid, tvHistoryEmpty;
    private LinearLayout llPaymentHistoryList;

    // Overdue book list
    private LinearLayout llOverdueBooksList;
    private TextView tvActiveOverdueSummary;
    private LinearLayout layoutOverdueEmpty;

    // Overdue History section
    private LinearLayout layoutOverdueHistoryEmpty, llOverdueHistoryList;
    private TextView tvOverdueHistorySummary;

    // Overdue toggle views
    private TextView tvOverdueToggleActive, tvOverdueToggleHistory;
    private LinearLayout llActiveOverdueContainer, llHistoryOverdueContainer;
    /**
     * Shared by the two toggle listeners and updateOverdueToggleUI: the listeners set it and then
     * call that method, which reads it to choose styles and which container is visible.
     */
    private boolean showOverdueHistory = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overdue_fines);

        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        // The id must be read before the notification and fines calls below, because both capture
        // the value of this field.
        borrowerId = prefs.getInt("BORROWER_ID", 0);

        // Drawer
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        ImageView btnMenu = findViewById(R.id.btnMenu);
        View btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);

        // Tabs
        btnSummary = findViewById(R.id.btnFinesSummary);
        btnHistory = findViewById(R.id.btnPaymentHistory);
        btnOverdueBooks = findViewById(R.id.btnOverdueBooks);
        layoutSummary = findViewById(R.id.layoutFinesSummary);
        layoutHistory = findViewById(R.id.layoutPaymentHistory);
        layoutOverdueBooks = findViewById(R.id.layoutOverdueBooks);

        // Summary views
        tvSummaryOutstanding = findViewById(R.id.tvSummaryOutstanding);
        tvSummaryTotalPaid = findViewById(R.id.tvSummaryTotalPaid);
        tvSummaryTotalFines = findViewById(R.id.tvSummaryTotalFines);

        // Overview views
        cardAccountStatus = findViewById(R.id.cardAccountStatus);
        ivAccountStatus = findViewById(R.id.ivAccountStatus);
        tvAccountStatusTitle = findViewById(R.id.tvAccountStatusTitle);
        tvAccountStatusMessage = findViewById(R.id.tvAccountStatusMessage);
        tvOverviewTotalFines = findViewById(R.id.tvOverviewTotalFines);
        tvOverviewAmountPaid = findViewById(R.id.tvOverviewAmountPaid);
        tvOverviewRemainingBalance = findViewById(R.id.tvOverviewRemainingBalance);
        progressPayment = findViewById(R.id.progressPayment);
        tvPaymentProgressLabel = findViewById(R.id.tvPaymentProgressLabel);
        llRecentActivityList = findViewById(R.id.llRecentActivityList);
        tvRecentActivityEmpty = findViewById(R.id.tvRecentActivityEmpty);

        // History views
        tvHistoryTotalPaid = findViewById(R.id.tvHistoryTotalPaid);
        tvHistoryEmpty = findViewById(R.id.tvHistoryEmpty);
        llPaymentHistoryList = findViewById(R.id.llPaymentHistoryList);

        // Overdue Books views
        layoutOverdueEmpty = findViewById(R.id.layoutOverdueEmpty);
        llOverdueBooksList = findViewById(R.id.llOverdueBooksList);
        tvActiveOverdueSummary = findViewById(R.id.tvActiveOverdueSummary);

        // Overdue History views
        layoutOverdueHistoryEmpty = findViewById(R.id.layoutOverdueHistoryEmpty);
        llOverdueHistoryList = findViewById(R.id.llOverdueHistoryList);
        tvOverdueHistorySummary = findViewById(R.id.tvOverdueHistorySummary);

        // Toggle views
        tvOverdueToggleActive = findViewById(R.id.tvOverdueToggleActive);
        tvOverdueToggleHistory = findViewById(R.id.tvOverdueToggleHistory);
        llActiveOverdueContainer = findViewById(R.id.llActiveOverdueContainer);
        llHistoryOverdueContainer = findViewById(R.id.llHistoryOverdueContainer);

        // These views are null-checked, unlike the tab views, so a layout without the overdue
        // toggle still works and simply has no toggle behaviour.
        if (tvOverdueToggleActive != null) {
            tvOverdueToggleActive.setOnClickListener(v -> {
                showOverdueHistory = false;
                updateOverdueToggleUI();
            });
        }
        if (tvOverdueToggleHistory != null) {
            tvOverdueToggleHistory.setOnClickListener(v -> {
                showOverdueHistory = true;
                updateOverdueToggleUI();
            });
        }

        btnMenu.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        // Sync highlighted nav item with this screen
        navigationView.setCheckedItem(R.id.nav_fines);
        // Each tap is routed through handleNavigation and then closes the drawer.
        navigationView.setNavigationItemSelectedListener(item -> {
            handleNavigation(item.getItemId(), item.getTitle().toString());
            drawerLayout.closeDrawer(GravityCompat.START);
            // Keep the checkmark on this screen, not on the tapped item
            return item.getItemId() == R.id.nav_fines;
        });

        // The badge update is passed as a method reference, so NotificationHelper can refresh the
        // count both when the list is shown and after the initial fetch.
        if (btnNotificationsFrame != null)
            btnNotificationsFrame.setOnClickListener(v ->
                NotificationHelper.showNotifications(this, v, borrowerId, this::updateNotifBadge));
        NotificationHelper.fetchNotifications(this, borrowerId, this::updateNotifBadge);

        // Tab listeners
        btnSummary.setOnClickListener(v -> showSection(0));
        btnHistory.setOnClickListener(v -> showSection(1));
        btnOverdueBooks.setOnClickListener(v -> showSection(2));

        // Default tab
        showSection(0);
        // With showOverdueHistory still false, this puts the active list on screen and hides the
        // history list.
        updateOverdueToggleUI(); // Initialize toggle state

        loadFines();

        // Back press — drawer closes first, then default back behaviour
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START))
                    drawerLayout.closeDrawer(GravityCompat.START);
                else {
                    // Disabling this callback first stops the re-dispatched press from reaching it
                    // again, so the dispatcher falls through to the default handling.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        // Header index 0 is only looked up, with null checks, so a drawer with no header or no
        // close button is skipped.
        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
            if (btnCloseDrawer != null)
                btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
        }
    }

    /**
     * The request is asynchronous, so the views keep their layout defaults until a response
     * arrives. An HTTP error, an empty body and a network failure all produce the same snackbar,
     * and nothing is rendered in any of those cases.
     */
    private void loadFines() {
        ApiService api = RetrofitClient.getClient(this).create(ApiService.class);
        api.getFines(borrowerId).enqueue(new Callback<FineResponse>() {
            @Override
            public void onResponse(Call<FineResponse> call, Response<FineResponse> response) {
                // renderFines changes views directly, which depends on Retrofit delivering
                // callbacks on the Android main thread, as it does by default.
                if (response.isSuccessful() && response.body() != null)
                    renderFines(response.body());
                else
                    SnackbarUtil.showError(findViewById(android.R.id.content), "Failed to load fines.");
            }

            @Override
            public void onFailure(Call<FineResponse> call, Throwable t) {
                SnackbarUtil.showError(findViewById(android.R.id.content), "Failed to load fines.");
            }
        });
    }

    /**
     * Each displayed figure is computed here from one response. The active-overdue total is summed
     * from the overdue items instead of using getTotalOutstanding, so the two can differ if the
     * server's figures disagree.
     */
    private void renderFines(FineResponse data) {
        double outstanding = data.getTotalOutstanding();
        double totalPaid = data.getTotalPaid();
        // The grand total is derived rather than read from the server. With an outstanding balance
        // of 50 and 30 paid, it is 80 and shows as ₱80.00.
        double totalFines = outstanding + totalPaid;

        // The default locale controls the decimal separator, so a comma-decimal locale renders
        // ₱12,50.
        String outstandingStr = String.format(Locale.getDefault(), "₱%.2f", outstanding);
        String paidStr = String.format(Locale.getDefault(), "₱%.2f", totalPaid);
        String totalFinesStr = String.format(Locale.getDefault(), "₱%.2f", totalFines);

        if (tvSummaryOutstanding != null) tvSummaryOutstanding.setText(outstandingStr);
        if (tvSummaryTotalPaid != null) tvSummaryTotalPaid.setText(paidStr);
        if (tvSummaryTotalFines != null) tvSummaryTotalFines.setText(totalFinesStr);
        if (tvHistoryTotalPaid != null) tvHistoryTotalPaid.setText(paidStr);

        updateAccountStatus(outstanding);
        updatePaymentOverview(totalFines, totalPaid, outstanding);

        List<FineResponse.OverdueFine> overdueBooks = data.getOverdueBooks();
        List<FineResponse.FinePayment> paymentHistory = data.getPaymentHistory();

        // Active Overdue list
        populateOverdueList(llOverdueBooksList, overdueBooks);
        boolean hasOverdue = overdueBooks != null && !overdueBooks.isEmpty();
        if (layoutOverdueEmpty != null) layoutOverdueEmpty.setVisibility(hasOverdue ? View.GONE : View.VISIBLE);

        // Active Overdue summary
        int activeCount = overdueBooks != null ? overdueBooks.size() : 0;
        // Sum of each overdue item's fine. For example, two books with fines of 10 and 5.5 give "2
        // Books · ₱15.50 Outstanding", and one book uses the singular "Book".
        double activeOutstanding = 0;
        if (overdueBooks != null) {
            for (FineResponse.OverdueFine f : overdueBooks) activeOutstanding += f.getFineAmount();
        }
        if (tvActiveOverdueSummary != null) {
            tvActiveOverdueSummary.setText(String.format(Locale.getDefault(), "%d %s · ₱%.2f Outstanding",
                activeCount, (activeCount == 1 ? "Book" : "Books"), activeOutstanding));
        }

        // Overdue History — filter wasOverdue from full history
        List<FineResponse.FinePayment> overdueHistory = new ArrayList<>();
        if (paymentHistory != null) {
            for (FineResponse.FinePayment p : paymentHistory) {
                if (p.wasOverdue()) overdueHistory.add(p);
            }
        }
        populatePaymentHistory(llOverdueHistoryList, overdueHistory);
        if (layoutOverdueHistoryEmpty != null) layoutOverdueHistoryEmpty.setVisibility(overdueHistory.isEmpty() ? View.VISIBLE : View.GONE);

        // Overdue History summary
        int historyCount = overdueHistory.size();
        double historyPaidAmount = 0;
        // Unpaid records are counted in historyCount but add nothing to the amount. Three records,
        // of which the paid ones total 20 and 15, give "3 Records · ₱35.00 Paid".
        for (FineResponse.FinePayment p : overdueHistory) {
            if (p.isPaid()) historyPaidAmount += p.getFineAmount();
        }
        if (tvOverdueHistorySummary != null) {
            tvOverdueHistorySummary.setText(String.format(Locale.getDefault(), "%d %s · ₱%.2f Paid",
                historyCount, (historyCount == 1 ? "Record" : "Records"), historyPaidAmount));
        }

        // Full History
        populatePaymentHistory(llPaymentHistoryList, paymentHistory);
        boolean hasHistory = paymentHistory != null && !paymentHistory.isEmpty();
        if (tvHistoryEmpty != null) tvHistoryEmpty.setVisibility(hasHistory ? View.GONE : View.VISIBLE);

        // Recent Activity
        populateRecentActivity(overdueBooks, paymentHistory);
    }

    /**
     * Any balance above zero selects the warning styling and message; zero or a negative balance
     * selects the good-standing branch.
     */
    private void updateAccountStatus(double outstanding) {
        boolean hasBalance = outstanding > 0;

        if (cardAccountStatus != null) {
            cardAccountStatus.setCardBackgroundColor(
                    Color.parseColor(hasBalance ? "#FFF1F2" : "#F0FDF4"));
        }
        if (ivAccountStatus != null) {
            ivAccountStatus.setImageResource(
                    hasBalance ? R.drawable.ic_warning_red : R.drawable.ic_check_circle);
            ivAccountStatus.setImageTintList(ColorStateList.valueOf(
                    Color.parseColor(hasBalance ? "#E11D48" : "#16A34A")));
        }
        if (tvAccountStatusTitle != null) {
            tvAccountStatusTitle.setText(hasBalance
                    ? "Outstanding Balance" : "Account in Good Standing");
            tvAccountStatusTitle.setTextColor(
                    Color.parseColor(hasBalance ? "#9F1239" : "#166534"));
        }
        if (tvAccountStatusMessage != null) {
            if (hasBalance) {
                // The message reuses the same two-decimal currency format as the totals, so the
                // amount matches the summary figures.
                tvAccountStatusMessage.setText(String.format(Locale.getDefault(),
                        "You have an outstanding balance of ₱%.2f. Please settle your fines soon.",
                        outstanding));
            } else {
                tvAccountStatusMessage.setText(
                        "No unpaid fines. You're all clear!");
            }
            tvAccountStatusMessage.setTextColor(
                    Color.parseColor(hasBalance ? "#9F1239" : "#166534"));
        }
    }

    /**
     * Called with the derived total, so totalFines equals totalPaid plus remaining, and the
     * progress percentage is the paid share of that total.
     */
    private void updatePaymentOverview(double totalFines, double totalPaid, double remaining) {
        if (tvOverviewTotalFines != null) {
            tvOverviewTotalFines.setText(String.format(Locale.getDefault(), "₱%.2f", totalFines));
        }
        if (tvOverviewAmountPaid != null) {
            tvOverviewAmountPaid.setText(String.format(Locale.getDefault(), "₱%.2f", totalPaid));
        }
        if (tvOverviewRemainingBalance != null) {
            tvOverviewRemainingBalance.setText(
                    String.format(Locale.getDefault(), "₱%.2f", remaining));
            tvOverviewRemainingBalance.setTextColor(
                    Color.parseColor(remaining > 0 ? "#E11D48" : "#16A34A"));
        }

        int percent = 0;
        if (totalFines > 0) {
            // The percentage is floored, never rounded up. With 150 in fines and 100 paid, 66.67
            // becomes 66.
            percent = (int) Math.floor((totalPaid / totalFines) * 100.0);
        }
        // The clamp covers a negative balance, where paid exceeds the derived total. For example,
        // paid 100 against a total of 90 gives 111, which is cut to 100.
        percent = Math.max(0, Math.min(100, percent));
        // Floating-point addition can make the ratio reach exactly 1 while a tiny balance remains,
        // such as a very large paid amount plus 1. This caps the bar at 99 so it never reads 100%
        // while anything is owed.
        if (remaining > 0 && percent >= 100) percent = 99;

        if (progressPayment != null) progressPayment.setProgress(percent);
        if (tvPaymentProgressLabel != null) {
            // When the total is zero or below, the percentage stays 0 and the label reads "No
            // fines recorded" instead of "0% paid".
            tvPaymentProgressLabel.setText(totalFines > 0
                    ? percent + "% paid" : "No fines recorded");
        }
    }

    /**
     * Merges both record types into ActivityEntry objects so they can be sorted and shown in one
     * list. Active fines are always marked unpaid and dated by due date, while payment records are
     * dated by return date and keep their own paid flag.
     */
    private void populateRecentActivity(List<FineResponse.OverdueFine> overdue,
                                        List<FineResponse.FinePayment> history) {
        // Without the container there is nowhere to add rows, so the empty-state text is also left
        // unchanged.
        if (llRecentActivityList == null) return;

        List<ActivityEntry> activities = new ArrayList<>();

        if (overdue != null) {
            for (FineResponse.OverdueFine f : overdue) {
                ActivityEntry e = new ActivityEntry();
                e.title = f.getBook() != null ? f.getBook().getTitle() : "Unknown Book";
                e.reason = "Overdue";
                e.date = f.getDueDate();
                e.amount = f.getFineAmount();
                e.paid = false;
                activities.add(e);
            }
        }
        if (history != null) {
            for (FineResponse.FinePayment p : history) {
                ActivityEntry e = new ActivityEntry();
                e.title = p.getBook() != null ? p.getBook().getTitle() : "Unknown Book";
                // A missing penalty type falls back to "Overdue", the same label used for active
                // fines.
                e.reason = p.getPenaltyType() != null ? p.getPenaltyType() : "Overdue";
                e.date = p.getReturnDate();
                e.amount = p.getFineAmount();
                e.paid = p.isPaid();
                activities.add(e);
            }
        }

        // Newest first
        activities.sort((a, b) -> {
            String da = a.date == null ? "" : a.date;
            String db = b.date == null ? "" : b.date;
            return db.compareTo(da);
        });

        // Clearing first keeps the rows from a previous render from piling up, even though
        // onCreate loads only once.
        llRecentActivityList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        for (ActivityEntry a : activities) {
            // Inflating with the parent and attachToRoot false applies the row's layout params,
            // and addView below attaches the row.
            View row = inflater.inflate(R.layout.item_fine_activity, llRecentActivityList, false);
            TextView tvTitle = row.findViewById(R.id.tvActivityBookTitle);
            TextView tvReason = row.findViewById(R.id.tvActivityReason);
            TextView tvDate = row.findViewById(R.id.tvActivityDate);
            TextView tvAmount = row.findViewById(R.id.tvActivityAmount);
            TextView tvStatus = row.findViewById(R.id.tvActivityStatus);

            tvTitle.setText(a.title);
            tvReason.setText(a.reason);
            // A null date shows "-" here, while the sort above placed that entry at the end.
            tvDate.setText(a.date != null ? a.date : "-");
            tvAmount.setText(String.format(Locale.getDefault(), "₱%.2f", a.amount));

            // Paid and unpaid rows set both the badge drawable and its tint, so each status gets
            // its own background shape and fill.
            if (a.paid) {
                tvStatus.setText("Paid");
                tvStatus.setBackgroundResource(R.drawable.bg_badge_green);
                tvStatus.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#F0FDF4")));
                tvStatus.setTextColor(Color.parseColor("#16A34A"));
            } else {
                tvStatus.setText("Unpaid");
                tvStatus.setBackgroundResource(R.drawable.bg_badge_red);
                tvStatus.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFF1F2")));
                tvStatus.setTextColor(Color.parseColor("#E11D48"));
            }
            llRecentActivityList.addView(row);
        }

        if (tvRecentActivityEmpty != null) {
            // Set after the loop, based on the merged list, so the text appears only when both
            // sources were null or empty.
            tvRecentActivityEmpty.setVisibility(activities.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Clears the container before the null check, so passing null empties it and leaves no stale
     * rows behind.
     */
    private void populateOverdueList(LinearLayout container, List<FineResponse.OverdueFine> fines) {
        if (container == null) return;
        container.removeAllViews();
        if (fines == null) return;

        LayoutInflater inflater = LayoutInflater.from(this);
        for (FineResponse.OverdueFine fine : fines) {
            View row = inflater.inflate(R.layout.item_fine_overdue, container, false);
            TextView tvTitle = row.findViewById(R.id.tvFineBookTitle);
            TextView tvAuthor = row.findViewById(R.id.tvFineBookAuthor);
            TextView tvDue = row.findViewById(R.id.tvFineDueDate);
            TextView tvDays = row.findViewById(R.id.tvFineDaysOverdue);
            TextView tvAmount = row.findViewById(R.id.tvFineAmount);

            String title = fine.getBook() != null ? fine.getBook().getTitle() : "Unknown Book";
            // A missing book gives an empty author line, while the title falls back to "Unknown
            // Book".
            String author = fine.getBook() != null ? fine.getBook().getAuthor() : "";
            tvTitle.setText(title);
            tvAuthor.setText(author);
            tvDue.setText(fine.getDueDate());
            // Exactly 1 gives "1 day"; 0 and every other count, negatives included, take "days".
            tvDays.setText(fine.getDaysOverdue() + (fine.getDaysOverdue() == 1 ? " day" : " days"));
            tvAmount.setText(String.format(Locale.getDefault(), "₱%.2f", fine.getFineAmount()));
            container.addView(row);
        }
    }

    /**
     * Used for both the full payment history and the overdue-only subset, so any change to the row
     * layout or styling affects both lists.
     */
    private void populatePaymentHistory(LinearLayout container, List<FineResponse.FinePayment> history) {
        if (container == null) return;
        container.removeAllViews();
        if (history == null) return;

        LayoutInflater inflater = LayoutInflater.from(this);
        for (FineResponse.FinePayment payment : history) {
            View row = inflater.inflate(R.layout.item_fine_payment, container, false);
            TextView tvTitle = row.findViewById(R.id.tvPaymentBookTitle);
            TextView tvAmount = row.findViewById(R.id.tvPaymentAmount);
            TextView tvReturnDate = row.findViewById(R.id.tvPaymentReturnDate);
            TextView tvType = row.findViewById(R.id.tvPaymentType);
            TextView tvStatus = row.findViewById(R.id.tvPaymentStatus);
            View statusBadge = row.findViewById(R.id.layoutPaymentStatusBadge);
            ImageView ivStatusIcon = row.findViewById(R.id.ivPaymentStatusIcon);
            View amountBox = row.findViewById(R.id.layoutPaymentAmountBox);

            String title = payment.getBook() != null ? payment.getBook().getTitle() : "Unknown Book";
            tvTitle.setText(title);
            tvAmount.setText(String.format(Locale.getDefault(), "₱%.2f", payment.getFineAmount()));
            tvReturnDate.setText(payment.getReturnDate());
            tvType.setText(payment.getPenaltyType());

            // Each branch sets the text, badge background, icon, tint, amount box and amount
            // colour together, so no styling carries over from one row state to the other.
            if (payment.isPaid()) {
                tvStatus.setText("Paid");
                statusBadge.setBackgroundResource(R.drawable.bg_badge_soft_green);
                ivStatusIcon.setImageResource(R.drawable.ic_check);
                ivStatusIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#167044")));
                tvStatus.setTextColor(Color.parseColor("#167044"));

                // Neutral Amount Box for Paid
                amountBox.setBackgroundResource(R.drawable.bg_date_box);
                tvAmount.setTextColor(Color.parseColor("#0F172A"));
            } else {
                tvStatus.setText("Unpaid");
                statusBadge.setBackgroundResource(R.drawable.bg_overdue_badge);
                ivStatusIcon.setImageResource(R.drawable.ic_error);
                ivStatusIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#B42318")));
                tvStatus.setTextColor(Color.parseColor("#B42318"));

                // Red Amount Box for Unpaid
                amountBox.setBackgroundResource(R.drawable.bg_badge_soft_red);
                tvAmount.setTextColor(Color.parseColor("#B42318"));
            }
            container.addView(row);
        }
    }

    /**
     * Gets the count from NotificationHelper callbacks. Any count of zero or below hides the badge
     * with INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    private void updateNotifBadge(int count) {
        TextView badge = findViewById(R.id.tvNotifBadge);
        if (badge != null) {
            if (count > 0) { badge.setVisibility(View.VISIBLE); badge.setText(String.valueOf(count)); }
            else badge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides all three sections and resets all three buttons before showing one. Only 0, 1 and 2
     * are handled, and any other value leaves every section hidden and no button highlighted.
     */
    private void showSection(int section) {
        layoutSummary.setVisibility(View.GONE);
        layoutHistory.setVisibility(View.GONE);
        layoutOverdueBooks.setVisibility(View.GONE);
        resetButton(btnSummary); resetButton(btnHistory); resetButton(btnOverdueBooks);
        switch (section) {
            case 0: layoutSummary.setVisibility(View.VISIBLE); setActiveButton(btnSummary); break;
            case 1: layoutHistory.setVisibility(View.VISIBLE); setActiveButton(btnHistory); break;
            case 2: layoutOverdueBooks.setVisibility(View.VISIBLE); setActiveButton(btnOverdueBooks); break;
        }
    }

    private void updateOverdueToggleUI() {
        // If either toggle label is missing, the method returns before touching the containers, so
        // their visibility stays as the layout defines it.
        if (tvOverdueToggleActive == null || tvOverdueToggleHistory == null) return;

        int activeColor = Color.parseColor("#004D9E");
        int inactiveColor = Color.parseColor("#64748B");

        if (showOverdueHistory) {
            tvOverdueToggleActive.setBackground(null);
            tvOverdueToggleActive.setTextColor(inactiveColor);
            tvOverdueToggleHistory.setBackgroundResource(R.drawable.bg_chip_outline_blue);
            tvOverdueToggleHistory.setTextColor(activeColor);
        } else {
            tvOverdueToggleHistory.setBackground(null);
            tvOverdueToggleHistory.setTextColor(inactiveColor);
            tvOverdueToggleActive.setBackgroundResource(R.drawable.bg_chip_outline_blue);
            tvOverdueToggleActive.setTextColor(activeColor);
        }

        // Animate transition
        if (llActiveOverdueContainer != null && llActiveOverdueContainer.getParent() instanceof ViewGroup) {
            TransitionManager.beginDelayedTransition((ViewGroup) llActiveOverdueContainer.getParent(), 
                new AutoTransition().setDuration(150));
        }
        
        // The two containers are always set to opposite visibility, so exactly one is shown
        // whenever both exist.
        if (llActiveOverdueContainer != null) llActiveOverdueContainer.setVisibility(showOverdueHistory ? View.GONE : View.VISIBLE);
        if (llHistoryOverdueContainer != null) llHistoryOverdueContainer.setVisibility(showOverdueHistory ? View.VISIBLE : View.GONE);
    }

    /**
     * The stroke width is set to 0 because resetButton gives every button a 1-pixel stroke, which
     * would otherwise stay on the active one.
     */
    private void setActiveButton(MaterialButton btn) {
        btn.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        btn.setTextColor(Color.WHITE);
        btn.setStrokeWidth(0);
    }

    private void resetButton(MaterialButton btn) {
        btn.setBackgroundColor(Color.TRANSPARENT);
        btn.setTextColor(Color.parseColor("#64748B"));
        btn.setStrokeColorResource(android.R.color.darker_gray);
        btn.setStrokeWidth(1);
    }

    /**
     * Most destinations start the target screen and then call finish, so this screen does not
     * remain on the back stack. The dashboard also uses CLEAR_TOP, so an existing dashboard
     * instance higher in the stack is reused and everything above it is removed.
     */
    private void handleNavigation(int itemId, String title) {
        if (itemId == R.id.nav_logout) {
            // Logout is left entirely to LogoutHelper, including confirmation, and this screen is
            // not finished here.
            LogoutHelper.confirmAndLogout(this);
        } else if (itemId == R.id.nav_dashboard) {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (itemId == R.id.nav_fines) {
            // Already here
        } else if (itemId == R.id.nav_borrowed_books) {
            startActivity(new Intent(this, TransactionsActivity.class));
            finish();
        } else if (itemId == R.id.nav_reports) {
            startActivity(new Intent(this, LostDamageReportsActivity.class));
            finish();
        } else if (itemId == R.id.nav_account) {
            startActivity(new Intent(this, BorrowerAccountActivity.class));
            finish();
        } else if (itemId == R.id.nav_cart) {
            startActivity(new Intent(this, MyCartActivity.class));
            finish();
        } else if (itemId == R.id.nav_my_reservations) {
            // Opens the same screen as borrowed books, with a FILTER extra set to "RESERVATION" to
            // tell the two entries apart.
            Intent intent = new Intent(this, TransactionsActivity.class);
            intent.putExtra("FILTER", "RESERVATION");
            startActivity(intent);
            finish();
        } else if (itemId == R.id.nav_opac) {
            startActivity(new Intent(this, OpacActivity.class));
            finish();
        } else if (itemId == R.id.nav_forum) {
            startActivity(new Intent(this, DiscussionForumActivity.class));
            finish();
        } else if (itemId == R.id.nav_ebook) {
            startActivity(new Intent(this, EBookSharingActivity.class));
            finish();
        } else if (itemId == R.id.nav_recommendations) {
            startActivity(new Intent(this, RecommendationsActivity.class));
            finish();
        } else {
            // Items without a matching branch do nothing except show their title in an info
            // snackbar.
            SnackbarUtil.showInfo(findViewById(android.R.id.content), "Opening " + title);
        }
    }

    /**
     * A mutable holder that gives active fines and payment records one shape for sorting and
     * display. It is private to this screen and filled field by field in populateRecentActivity.
     */
    private static class ActivityEntry {
        String title;
        String reason;
        String date;
        double amount;
        boolean paid;
    }
}
