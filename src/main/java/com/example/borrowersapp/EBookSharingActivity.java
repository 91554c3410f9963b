/*
 * Runs the e-book sharing screen. It lists available e-books through EBookAdapter, lists the
 * borrower's own submissions with status badges, and lets the borrower submit a new PDF. onCreate
 * wires the views, the PDF picker and the drawer, then starts both list loads and notification
 * polling. The submit dialog and the picker callback share selectedPdfUri and tvSelectedPdfName,
 * so a pick updates the open dialog. Confirming reads the file into memory and posts it as a
 * multipart request, and a successful upload reloads the submissions. Polling repeats every 30
 * seconds until onDestroy removes it.
 */
package com.example.borrowersapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EBookSharingActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private View btnNotificationsFrame;
    private RecyclerView rvEBooks;
    private Button btnShareEBook;
    private TextView tvAvailableCount, tvPendingCount;
    private LinearLayout llMySubmissions;
    private View tvNoSubmissions;

    private EBookAdapter adapter;
    /**
     * Read from UserPrefs in onCreate, defaulting to 0 when no BORROWER_ID is stored; it is used
     * only for notification calls.
     */
    private int borrowerId;

    /**
     * Set by the picker callback and cleared each time the submit dialog opens, so a file chosen
     * for an earlier dialog is never reused.
     */
    private Uri selectedPdfUri;
    /**
     * Points at the label in the most recently opened dialog. It is null until the first dialog
     * opens, which is why the picker callback checks it.
     */
    private TextView tvSelectedPdfName;

    /**
     * Created with the no-argument constructor during activity construction, so it binds to the
     * main looper and the polling runnable runs on the UI thread.
     */
    private final Handler pollingHandler = new Handler();
    /**
     * Kept so onDestroy can remove the exact runnable that keeps reposting itself.
     */
    private Runnable pollingRunnable;

    /**
     * One launcher, reused by every dialog's Choose PDF button.
     */
    private ActivityResultLauncher<String[]> pdfPickerLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebook_sharing);

        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        borrowerId = prefs.getInt("BORROWER_ID", 0);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        ImageView btnMenu = findViewById(R.id.btnMenu);
        btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);
        rvEBooks = findViewById(R.id.rvEBooks);
        btnShareEBook = findViewById(R.id.btnShareEBook);
        tvAvailableCount = findViewById(R.id.tvAvailableCount);
        tvPendingCount = findViewById(R.id.tvPendingCount);
        llMySubmissions = findViewById(R.id.llMySubmissions);
        tvNoSubmissions = findViewById(R.id.tvNoSubmissions);

        // Starts empty; loadEBooks fills it asynchronously.
        adapter = new EBookAdapter(new ArrayList<>());
        rvEBooks.setLayoutManager(new LinearLayoutManager(this));
        rvEBooks.setAdapter(adapter);

        // Register the file picker launcher once
        pdfPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                uri -> {
                    // AndroidX requires launchers to be registered before the activity starts,
                    // hence onCreate rather than the dialog. A cancelled pick delivers null and
                    // leaves the previous choice and label untouched.
                    if (uri != null) {
                        selectedPdfUri = uri;
                        if (tvSelectedPdfName != null) {
                            tvSelectedPdfName.setText(queryFileName(uri));
                            tvSelectedPdfName.setTextColor(Color.parseColor("#0F172A"));
                        }
                    }
                }
        );

        // Share E-Book button opens the submission dialog
        btnShareEBook.setOnClickListener(v -> showSubmitDialog());

        // The frame may be absent, so the notification panel is wired only when it is found.
        if (btnNotificationsFrame != null) {
            btnNotificationsFrame.setOnClickListener(v ->
                    NotificationHelper.showNotifications(EBookSharingActivity.this,
                            v, borrowerId, this::updateNotifBadge));
        }

        navigationView.setCheckedItem(R.id.nav_ebook);

        btnMenu.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        // Drawer navigation
        navigationView.setNavigationItemSelectedListener(item -> {
            // Returning true only for the e-book item keeps it as the highlighted entry. Other
            // items start another screen and finish this one in handleNavigation.
            handleNavigation(item.getItemId());
            drawerLayout.closeDrawer(GravityCompat.START);
            return item.getItemId() == R.id.nav_ebook;
        });

        // Close button for the drawer header
        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
            if (btnCloseDrawer != null) {
                btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
            }
        }

        // Both loads and the first notification fetch run asynchronously after setup, and their
        // callbacks update the views found above.
        loadEBooks();
        loadMyUploads();
        startNotificationPolling();
    }

    // ── Load available e-books ─────────────────────────────────────────────────

    private void loadEBooks() {
        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        apiService.getEBooks().enqueue(new Callback<EBookListResponse>() {
            @Override
            public void onResponse(Call<EBookListResponse> call, Response<EBookListResponse> response) {
                // An unsuccessful reply, a null body or a null list all fall back to an empty
                // list, so the adapter clears and the count shows 0.
                List<EBook> list = (response.isSuccessful() && response.body() != null
                        && response.body().getEbooks() != null)
                        ? response.body().getEbooks() : new ArrayList<>();
                adapter.updateList(list);
                if (tvAvailableCount != null) tvAvailableCount.setText(String.valueOf(list.size()));
            }
            @Override
            public void onFailure(Call<EBookListResponse> call, Throwable t) {
                // On a network failure the list and count keep whatever was shown before.
                SnackbarUtil.showError(findViewById(android.R.id.content), "Failed to load e-books.");
            }
        });
    }

    // ── Load my uploads ────────────────────────────────────────────────────────

    private void loadMyUploads() {
        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        apiService.getMyEBookUploads().enqueue(new Callback<EBookUploadsResponse>() {
            @Override
            public void onResponse(Call<EBookUploadsResponse> call, Response<EBookUploadsResponse> response) {
                List<EBook> uploads = (response.isSuccessful() && response.body() != null
                        && response.body().getUploads() != null)
                        ? response.body().getUploads() : new ArrayList<>();
                renderMyUploads(uploads);
            }
            // A failure leaves the existing submission rows and pending count unchanged.
            @Override
            public void onFailure(Call<EBookUploadsResponse> call, Throwable t) {
                // silently fail
            }
        });
    }

    private void renderMyUploads(List<EBook> uploads) {
        if (llMySubmissions == null) return;
        // Clearing first lets this run again after each upload without duplicating rows.
        llMySubmissions.removeAllViews();

        int pendingCount = 0;
        // The match ignores case, so statuses "pending", "Approved" and "PENDING" give a count of
        // 2. A null status is not counted.
        for (EBook e : uploads) if ("Pending".equalsIgnoreCase(e.getStatus())) pendingCount++;
        if (tvPendingCount != null) tvPendingCount.setText(String.valueOf(pendingCount));

        if (tvNoSubmissions != null) {
            tvNoSubmissions.setVisibility(uploads.isEmpty() ? View.VISIBLE : View.GONE);
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        for (EBook e : uploads) {
            View row = inflater.inflate(R.layout.item_ebook_submission_row, llMySubmissions, false);
            TextView tvTitle = row.findViewById(R.id.tvSubmissionTitle);
            TextView tvDate = row.findViewById(R.id.tvSubmissionDate);
            TextView tvStatus = row.findViewById(R.id.tvSubmissionStatus);

            tvTitle.setText(e.getTitle());
            tvDate.setText(e.getUploadedDate() != null ? e.getUploadedDate() : "-");
            tvStatus.setText(e.getStatus());

            // Approved and Rejected each get their own badge drawable and text color. Any other
            // value, including Pending or null, falls through to the amber badge.
            if ("Approved".equalsIgnoreCase(e.getStatus())) {
                tvStatus.setBackgroundResource(R.drawable.bg_badge_soft_green);
                tvStatus.setTextColor(Color.parseColor("#167044"));
            } else if ("Rejected".equalsIgnoreCase(e.getStatus())) {
                tvStatus.setBackgroundResource(R.drawable.bg_badge_red);
                tvStatus.setTextColor(Color.WHITE);
            } else {
                tvStatus.setBackgroundResource(R.drawable.bg_badge_soft_amber);
                tvStatus.setTextColor(Color.parseColor("#8A5A00"));
            }

            llMySubmissions.addView(row);
        }
    }

    // ── Submission dialog ──────────────────────────────────────────────────────

    private void showSubmitDialog() {
        // Cleared so the Confirm check below requires a file picked for this dialog.
        selectedPdfUri = null;

        // Inflated without a parent because the AlertDialog hosts it. The window background is
        // then made transparent so only the layout's own drawing shows.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_submit_ebook, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        EditText etTitle = dialogView.findViewById(R.id.etEBookTitle);
        EditText etAuthor = dialogView.findViewById(R.id.etEBookAuthor);
        EditText etDescription = dialogView.findViewById(R.id.etEBookDescription);
        RelativeLayout btnChoosePdf = dialogView.findViewById(R.id.btnChoosePdf);
        // Stored in the field so the picker callback registered in onCreate can show the chosen
        // file name in this dialog.
        tvSelectedPdfName = dialogView.findViewById(R.id.tvSelectedPdfName);
        MaterialButton btnCancel = dialogView.findViewById(R.id.btnSubmitEBookCancel);
        MaterialButton btnConfirm = dialogView.findViewById(R.id.btnSubmitEBookConfirm);

        btnChoosePdf.setOnClickListener(v ->
                pdfPickerLauncher.launch(new String[]{"application/pdf"}));

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // Checks run in order: title, author, then file. The first missing one shows its error on
        // the dialog, which stays open; the description may be empty.
        btnConfirm.setOnClickListener(v -> {
            String title = etTitle.getText().toString().trim();
            String author = etAuthor.getText().toString().trim();
            String description = etDescription.getText().toString().trim();

            if (title.isEmpty()) {
                SnackbarUtil.showError(dialogView, "Please enter the book title.");
                return;
            }
            if (author.isEmpty()) {
                SnackbarUtil.showError(dialogView, "Please enter the author.");
                return;
            }
            if (selectedPdfUri == null) {
                SnackbarUtil.showError(dialogView, "Please choose a PDF file.");
                return;
            }

            // The dialog closes before reading and uploading, so later messages are shown on the
            // activity's content view.
            dialog.dismiss();
            uploadEBook(title, author, description, selectedPdfUri);
        });

        dialog.show();
    }

    // ── Upload via multipart ───────────────────────────────────────────────────

    private void uploadEBook(String title, String author, String description, Uri pdfUri) {
        byte[] pdfBytes;
        // Reads the whole file into memory in 8192-byte chunks. A null stream or any read error
        // shows one message and returns before any request is built.
        try (InputStream is = getContentResolver().openInputStream(pdfUri)) {
            if (is == null) throw new IOException("Could not open file.");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[8192];
            int n;
            while ((n = is.read(data)) != -1) buffer.write(data, 0, n);
            pdfBytes = buffer.toByteArray();
        } catch (Exception e) {
            SnackbarUtil.showError(findViewById(android.R.id.content),
                    "Could not read the selected PDF file.");
            return;
        }

        SnackbarUtil.showInfo(findViewById(android.R.id.content), "Uploading e-book...");

        // Each text field is sent as its own text/plain part. The PDF goes under the form name
        // PDF, with the picked display name as its file name.
        RequestBody titlePart = RequestBody.create(title, MediaType.parse("text/plain"));
        RequestBody authorPart = RequestBody.create(author, MediaType.parse("text/plain"));
        RequestBody descPart = RequestBody.create(description, MediaType.parse("text/plain"));
        RequestBody pdfPart = RequestBody.create(pdfBytes, MediaType.parse("application/pdf"));
        MultipartBody.Part pdfBody = MultipartBody.Part.createFormData(
                "PDF", queryFileName(pdfUri), pdfPart);

        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        apiService.submitEBook(titlePart, authorPart, descPart, pdfBody)
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        // Success needs an HTTP success code, a body, and success true inside it.
                        // Otherwise ApiErrorUtil supplies the error text, given a default message.
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            SnackbarUtil.showSuccess(findViewById(android.R.id.content),
                                    "Your e-book was submitted for librarian approval.");
                            // Only the submissions list is reloaded, so the new entry and the
                            // updated pending count appear.
                            loadMyUploads();
                        } else {
                            SnackbarUtil.showError(findViewById(android.R.id.content),
                                    ApiErrorUtil.extractMessage(response, "Could not submit your e-book."));
                        }
                    }
                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        SnackbarUtil.showError(findViewById(android.R.id.content),
                                "Error: " + t.getMessage());
                    }
                });
    }

    private String queryFileName(Uri uri) {
        // Returned when the query yields no cursor, no row, no DISPLAY_NAME column or a blank
        // name, or when it throws.
        String result = "document.pdf";
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String s = cursor.getString(idx);
                    if (s != null && !s.trim().isEmpty()) result = s;
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    // ── Notifications polling ──────────────────────────────────────────────────

    private void startNotificationPolling() {
        // Each run fetches the unread count and then reposts itself 30000 ms later, so the first
        // fetch happens at once and then repeats every 30 seconds.
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                NotificationHelper.fetchNotifications(EBookSharingActivity.this,
                        borrowerId, (count) -> updateNotifBadge(count));
                pollingHandler.postDelayed(this, 30000);
            }
        };
        pollingHandler.post(pollingRunnable);
    }

    private void updateNotifBadge(int unreadCount) {
        TextView badge = findViewById(R.id.tvNotifBadge);
        if (badge != null) {
            // A count of zero or less hides the badge with INVISIBLE, which unlike GONE keeps its
            // layout space.
            if (unreadCount > 0) {
                badge.setVisibility(View.VISIBLE);
                badge.setText(String.valueOf(unreadCount));
            } else {
                badge.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this removal, the self-reposting runnable would keep firing after the activity
        // is destroyed.
        if (pollingRunnable != null) pollingHandler.removeCallbacks(pollingRunnable);
    }

    // ── Drawer navigation ──────────────────────────────────────────────────────

    private void handleNavigation(int itemId) {
        // Logout is passed to LogoutHelper, and this screen is not finished here.
        if (itemId == R.id.nav_logout) {
            LogoutHelper.confirmAndLogout(this);
            return;
        }
        if (itemId == R.id.nav_ebook) return; // already here

        Class<?> activityClass = null;
        String filter = null;

        // Both borrowed books and reservations open TransactionsActivity, and reservations add
        // FILTER=RESERVATION. An id matching none of these leaves activityClass null, so nothing
        // happens.
        if (itemId == R.id.nav_dashboard) activityClass = DashboardActivity.class;
        else if (itemId == R.id.nav_opac) activityClass = OpacActivity.class;
        else if (itemId == R.id.nav_account) activityClass = BorrowerAccountActivity.class;
        else if (itemId == R.id.nav_forum) activityClass = DiscussionForumActivity.class;
        else if (itemId == R.id.nav_borrowed_books) activityClass = TransactionsActivity.class;
        else if (itemId == R.id.nav_my_reservations) { activityClass = TransactionsActivity.class; filter = "RESERVATION"; }
        else if (itemId == R.id.nav_reports) activityClass = LostDamageReportsActivity.class;
        else if (itemId == R.id.nav_fines) activityClass = OverdueFinesActivity.class;
        else if (itemId == R.id.nav_recommendations) activityClass = RecommendationsActivity.class;
        else if (itemId == R.id.nav_cart) activityClass = MyCartActivity.class;

        if (activityClass != null) {
            Intent intent = new Intent(this, activityClass);
            if (filter != null) intent.putExtra("FILTER", filter);
            startActivity(intent);
            // Finishing replaces this screen rather than keeping it beneath the new one.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-marks the e-book item whenever the screen returns to the foreground.
        navigationView.setCheckedItem(R.id.nav_ebook);
    }
}
