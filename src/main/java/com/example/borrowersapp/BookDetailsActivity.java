/*
 * Shows one library book's details, taken from intent extras, with an availability badge, and lets
 * a signed-in borrower add the book to a cart or reserve copies for pickup. Reserving runs in
 * stages: showReservationDialog refreshes the available-copy count by ISBN, and
 * buildAndShowReservationDialog opens a form whose quantity cap is recomputed as the
 * borrowing-policy, borrowed-book and reservation responses arrive. After the user confirms a
 * second time, reserveBook sends the request and refreshes the badge. The fields availableCopies
 * and maximumBorrowDays carry cached server values between these callbacks. A Handler polls unread
 * notifications from onCreate until onDestroy removes the callback, and the side drawer replaces
 * this screen with others.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.CompositeDateValidator;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BookDetailsActivity extends AppCompatActivity {
    private ImageView ivBookCover, btnMenu;
    private LinearLayout btnBackToSearch;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TextView tvBookTitle, tvAuthor, tvBookDescription, tvIsbn, tvYear, tvGenre, tvDdc, tvAccessionDate;
    private TextView tvPublisher, tvEdition, tvSubject, tvShelf, tvCallNumber;
    private TextView tvStatusLine;
    private View layoutBookDescription;
    private View layoutAvailability;
    private ImageView ivAvailIcon;
    private MaterialButton btnReserveBook, btnAddToCart;
    private View btnNotificationsFrame;
    /**
     * Set from the BOOK_ISBN extra. It keys both the availability lookup and the reservation
     * request, and a null or blank value makes showReservationDialog skip the lookup.
     */
    private String currentIsbn;
    /**
     * Read from shared preferences, where a missing entry gives 0. Only a value above 0 triggers
     * the borrowed-book title check and the per-user counts in the reservation dialog.
     */
    private int borrowerId;
    /**
     * Starts from the BOOK_AVAILABLE extra. It is overwritten by the lookup in
     * showReservationDialog and again after a successful reservation, so a failed lookup falls
     * back to the last known value.
     */
    private int availableCopies = 0;
    private int totalCopies = 0;
    private int borrowedCopies = 0;
    /**
     * A value of 0 means the policy is not yet known, and refreshExpectedReturn then shows
     * fallback text instead of a date. The policy callback in the dialog sets it, and a failed
     * policy call resets it to 0.
     */
    private int maximumBorrowDays = 0; // cached borrowing policy: maximum borrow days
    /**
     * Created while the activity is constructed on the main thread, so the polling runnable also
     * runs on the main thread, where touching views is allowed.
     */
    private final Handler pollingHandler = new Handler();
    /**
     * Kept in a field so onDestroy can remove exactly this callback and end the self-rescheduling
     * chain.
     */
    private Runnable pollingRunnable;

    /**
     * Binds the views, fills them from intent extras, decides whether reserving is allowed, wires
     * every click listener and finally starts notification polling.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_details);

        // A borrowerId of 0, the default when nothing is stored, is treated as not signed in
        // throughout this class.
        SharedPreferences sharedPref = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        borrowerId = sharedPref.getInt("BORROWER_ID", 0);
        String fullName = sharedPref.getString("USER_NAME", "User");

        // Sidebar Setup
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        btnMenu = findViewById(R.id.btnMenu);

        ivBookCover = findViewById(R.id.ivBookCover);
        btnBackToSearch = findViewById(R.id.btnBackToSearch);
        btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);
        
        tvBookTitle = findViewById(R.id.tvBookTitle);
        tvAuthor = findViewById(R.id.tvAuthor);
        tvStatusLine = findViewById(R.id.tvStatusLine);
        layoutBookDescription = findViewById(R.id.layoutBookDescription);
        tvBookDescription = findViewById(R.id.tvBookDescription);
        layoutAvailability = findViewById(R.id.layoutAvailability);
        ivAvailIcon = findViewById(R.id.ivAvailIcon);
        
        tvIsbn = findViewById(R.id.tvIsbn);
        tvYear = findViewById(R.id.tvYear);
        tvGenre = findViewById(R.id.tvGenre);
        tvDdc = findViewById(R.id.tvDdc);
        tvAccessionDate = findViewById(R.id.tvAccessionDate);
        tvPublisher = findViewById(R.id.tvPublisher);
        tvEdition = findViewById(R.id.tvEdition);
        tvSubject = findViewById(R.id.tvSubject);
        tvShelf = findViewById(R.id.tvShelf);
        tvCallNumber = findViewById(R.id.tvCallNumber);
        
        btnReserveBook = findViewById(R.id.btnReserveBook);
        btnAddToCart = findViewById(R.id.btnAddToCart);

        Intent intent = getIntent();
        // The serialized Book object is used only by the add-to-cart button. When this extra is
        // absent, that button gets no click listener.
        final Book currentBook = (Book) intent.getSerializableExtra("BOOK_OBJECT");
        if (intent != null) {
            String title = intent.getStringExtra("BOOK_TITLE");
            String author = intent.getStringExtra("BOOK_AUTHOR");
            String coverUrl = intent.getStringExtra("BOOK_COVER_URL");
            currentIsbn = intent.getStringExtra("BOOK_ISBN");

            // checkValue treats null, blank or the literal text "null" as missing. For example,
            // "null" shows "No Title", while " Dune " is kept as is, untrimmed.
            tvBookTitle.setText(checkValue(title, "No Title"));
            tvAuthor.setText(checkValue(author, "Unknown Author"));

            // Description
            String description = intent.getStringExtra("BOOK_DESCRIPTION");
            // The null check lets the layout leave out the description block. A blank description
            // hides the block instead of showing an empty box.
            if (layoutBookDescription != null) {
                if (description != null && !description.trim().isEmpty()) {
                    tvBookDescription.setText(description.trim());
                    layoutBookDescription.setVisibility(View.VISIBLE);
                } else {
                    layoutBookDescription.setVisibility(View.GONE);
                }
            }

            // Book Cover
            if (coverUrl != null && !coverUrl.isEmpty()) {
                // Reset padding, CENTER_CROP fills the tile edge-to-edge
                ivBookCover.setPadding(0, 0, 0, 0);
                ivBookCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Picasso loads the cover off the main thread, shows ic_book while loading and
                // keeps ic_book if the load fails. Without a URL, the layout's default image and
                // padding stay untouched.
                Picasso.get()
                    .load(coverUrl)
                    .placeholder(R.drawable.ic_book)
                    .error(R.drawable.ic_book)
                    .into(ivBookCover);
            }

            // Details Mapping
            tvIsbn.setText(checkValue(currentIsbn, "N/A"));
            tvYear.setText(checkValue(intent.getStringExtra("BOOK_YEAR"), "N/A"));
            tvGenre.setText(checkValue(intent.getStringExtra("BOOK_GENRE"), "N/A"));
            tvDdc.setText(checkValue(intent.getStringExtra("BOOK_DDC"), "N/A"));
            tvAccessionDate.setText(checkValue(intent.getStringExtra("BOOK_ACCESSION_DATE"), "N/A"));
            tvPublisher.setText(checkValue(intent.getStringExtra("BOOK_PUBLISHER"), "N/A"));
            tvEdition.setText(checkValue(intent.getStringExtra("BOOK_EDITION"), "N/A"));
            tvSubject.setText(checkValue(intent.getStringExtra("BOOK_SUBJECT"), "N/A"));
            tvShelf.setText(checkValue(intent.getStringExtra("BOOK_SHELF"), "N/A"));
            tvCallNumber.setText(checkValue(intent.getStringExtra("BOOK_CALL_NUMBER"), "N/A"));

            // Status (green/amber, icon + label)
            availableCopies = intent.getIntExtra("BOOK_AVAILABLE", 0);
            totalCopies = intent.getIntExtra("BOOK_TOTAL", 1);
            borrowedCopies = intent.getIntExtra("BOOK_BORROWED", 0);

            if (tvStatusLine != null) {
                // Singular and plural are chosen from the count: 1 gives "Available · 1 copy" and
                // 4 gives "Available · 4 copies". Zero or a negative count takes the amber branch.
                if (availableCopies > 0) {
                    tvStatusLine.setText("Available · " + availableCopies + " " + (availableCopies == 1 ? "copy" : "copies"));
                    if (layoutAvailability != null) layoutAvailability.setBackgroundResource(R.drawable.bg_badge_soft_green);
                    if (ivAvailIcon != null) {
                        ivAvailIcon.setImageResource(R.drawable.ic_check);
                        ivAvailIcon.setColorFilter(Color.parseColor("#167044"));
                    }
                    tvStatusLine.setTextColor(Color.parseColor("#167044"));
                } else {
                    tvStatusLine.setText("All copies on loan");
                    if (layoutAvailability != null) layoutAvailability.setBackgroundResource(R.drawable.bg_badge_soft_amber);
                    if (ivAvailIcon != null) {
                        ivAvailIcon.setImageResource(R.drawable.ic_clock_outline);
                        ivAvailIcon.setColorFilter(Color.parseColor("#8A5A00"));
                    }
                    tvStatusLine.setTextColor(Color.parseColor("#8A5A00"));
                }
            }
        }

        // Disable reserving when the user already has this book borrowed
        // (from the intent flag, or matched by title among the user's borrowed books).
        boolean passedBorrowedFlag = getIntent().getBooleanExtra("BOOK_IS_BORROWED_BY_USER", false);
        // The intent flag takes priority. The server lookup below runs only when the flag is false
        // and a borrower is signed in.
        if (passedBorrowedFlag) {
            if (btnReserveBook != null) {
                btnReserveBook.setEnabled(false);
                btnReserveBook.setText("Already Borrowed");
                btnReserveBook.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#E2E8F0")));
            }
        } else if (borrowerId > 0 && tvBookTitle != null) {
            // This lookup runs in the background, so the reserve button starts out enabled and is
            // disabled only once a matching title comes back.
            ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
            apiService.getBorrowedBooks().enqueue(new Callback<BorrowedBooksResponse>() {
                @Override
                public void onResponse(Call<BorrowedBooksResponse> call, Response<BorrowedBooksResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        BorrowedBooksResponse borrowedBooksResponse = response.body();
                        List<Transaction> transactions = borrowedBooksResponse.getBorrowedBooks();
                        if (transactions != null) {
                            // Matching compares lowercased titles for exact equality, not ISBNs.
                            // "Dune" matches "dune", but a title stored with an extra space does
                            // not, because the shown title is not trimmed. When no title arrived,
                            // the compared text is the "No Title" fallback.
                            String title = tvBookTitle.getText() != null ? tvBookTitle.getText().toString().toLowerCase() : "";
                            for (Transaction t : transactions) {
                                if (t.getTitle() != null && t.getTitle().toLowerCase().equals(title)) {
                                    if (btnReserveBook != null) {
                                        btnReserveBook.setEnabled(false);
                                        btnReserveBook.setText("Already Borrowed");
                                        btnReserveBook.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#E2E8F0")));
                                    }
                                    // Stops at the first match, since one borrowed copy is enough
                                    // to block reserving.
                                    break;
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<BorrowedBooksResponse> call, Throwable t) {
                    // Default state remains enabled
                }
            });
        }

        if (btnBackToSearch != null) {
            // Only closes this screen, so the user returns to whatever activity opened it.
            btnBackToSearch.setOnClickListener(v -> finish());
        }
        
        // Sidebar Listeners
        if (btnMenu != null) {
            // Opens the drawer from the start edge, which is the left side in left-to-right
            // layouts.
            btnMenu.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        }

        if (btnReserveBook != null) {
            // Every tap starts a fresh availability lookup before the dialog is built.
            btnReserveBook.setOnClickListener(v -> showReservationDialog());
        }
        // The listener needs the Book object for its ISBN and title, so without that extra the
        // button does nothing.
        if (btnAddToCart != null && currentBook != null) {
            btnAddToCart.setOnClickListener(v -> {
                // Disabled while the request runs so repeated taps don't add duplicate items. Both
                // callbacks enable it again.
                btnAddToCart.setEnabled(false);
                ApiService cartService = RetrofitClient.getClient(this).create(ApiService.class);
                // Always adds a quantity of 1, using the ISBN from the Book object rather than
                // currentIsbn.
                cartService.addToCart(new CartAddRequest(currentBook.getIsbn(), 1))
                        .enqueue(new Callback<CartAddResponse>() {
                            @Override
                            public void onResponse(Call<CartAddResponse> call, Response<CartAddResponse> response) {
                                btnAddToCart.setEnabled(true);
                                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                                    SnackbarUtil.showSuccess(findViewById(android.R.id.content),
                                            "\"" + currentBook.getTitle() + "\" added to cart");
                                } else {
                                    // Error text is chosen in order: first the server's message in
                                    // the body, then whatever ApiErrorUtil extracts from the
                                    // response, then the fixed default text.
                                    String msg = (response.body() != null && response.body().getMessage() != null)
                                            ? response.body().getMessage()
                                            : ApiErrorUtil.extractMessage(response, "Could not add to cart.");
                                    SnackbarUtil.showError(findViewById(android.R.id.content), msg);
                                }
                            }

                            @Override
                            public void onFailure(Call<CartAddResponse> call, Throwable t) {
                                btnAddToCart.setEnabled(true);
                                SnackbarUtil.showError(findViewById(android.R.id.content),
                                        "Error: " + t.getMessage());
                            }
                        });
            });
        }
        
        // Open Notifications Panel
        if (btnNotificationsFrame != null) {
            btnNotificationsFrame.setOnClickListener(v -> {
                // Passes updateNotifBadge as the callback, so the panel can update the badge count
                // after the user opens or reads notifications.
                NotificationHelper.showNotifications(this, v, borrowerId, this::updateNotifBadge);
            });
        }

        if (navigationView != null) {
            // Fills the drawer header with the stored user name, which defaults to "User" when
            // none is saved.
            setupNavigationHeader(fullName);
            navigationView.setNavigationItemSelectedListener(item -> {
                handleNavigation(item.getItemId());
                // The drawer closes after any item, even an id that handleNavigation does not
                // handle.
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            });
        }

        // Adjust Metadata TextViews for glMetadata
        try {
            // The lookup can return null or a non-group view, and the instanceof test covers both
            // cases before the cast.
            View glRaw = findViewById(R.id.glMetadata);
            if (glRaw instanceof ViewGroup) {
                ViewGroup gl = (ViewGroup) glRaw;
                // Restyles the text views in the metadata grid once, after the extras have been
                // written into them.
                adjustMetadataText(gl);
            }
        } catch (Exception e) {
            // Ignore if the view doesn't exist
        }

        // Start notification polling every 30 seconds
        startNotificationPolling();
    }

    /**
     * Shrinks label/value texts inside the glMetadata grid for a cleaner look.
     */
    private void adjustMetadataText(ViewGroup container) {
        // Walks exactly three levels: container, then column groups, then row groups, then the
        // TextViews inside the rows. TextViews at any other depth are left alone.
        for (int i = 0; i < container.getChildCount(); i++) {
            View col = container.getChildAt(i);
            if (col instanceof ViewGroup) {
                ViewGroup colGroup = (ViewGroup) col;
                for (int r = 0; r < colGroup.getChildCount(); r++) {
                    View row = colGroup.getChildAt(r);
                    if (row instanceof ViewGroup) {
                        ViewGroup rowGroup = (ViewGroup) row;
                        for (int c = 0; c < rowGroup.getChildCount(); c++) {
                            View v = rowGroup.getChildAt(c);
                            if (v instanceof TextView) {
                                TextView tv = (TextView) v;
                                // A text counts as a label when its red, green and blue bytes
                                // match the label color, whatever its alpha. For example,
                                // 0x8064748B matches 0xFF64748B.
                                int currentColor = tv.getCurrentTextColor();
                                // Labels have color #64748B; every other text is treated as a value
                                if (isApproximatelyColor(currentColor, 0xFF64748B) || currentColor == Color.parseColor("#64748B")) {
                                    // This is a Label
                                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
                                    tv.setTextColor(Color.parseColor("#64748B"));
                                } else {
                                    // This is a Value
                                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
                                    // Passing the current typeface keeps the font family and only
                                    // adds bold.
                                    tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
                                    // Long values are cut with an ellipsis after two lines, which
                                    // keeps grid rows from growing without limit.
                                    tv.setEllipsize(TextUtils.TruncateAt.END);
                                    tv.setMaxLines(2);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the low 24 bits, meaning red, green and blue, are equal. The alpha byte
     * never takes part in the comparison.
     */
    private boolean isApproximatelyColor(int actualColor, int targetRGB) {
        int actualRGB = actualColor | 0xFF000000; // make opaque
        return (actualRGB & 0x00FFFFFF) == (targetRGB & 0x00FFFFFF);
    }

    /**
     * A value counts as missing when it is null, all whitespace or "null" in any letter case. For
     * example, "NULL" returns the default. Other values come back unchanged.
     */
    private String checkValue(String value, String defaultValue) {
        if (value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null")) {
            return defaultValue;
        }
        return value;
    }

    private void setupNavigationHeader(String fullName) {
        // Only the first header view is configured. A drawer without a header is skipped entirely.
        if (navigationView != null && navigationView.getHeaderCount() > 0) {
            View headerView = navigationView.getHeaderView(0);
            TextView tvNavUserName = headerView.findViewById(R.id.tvUserName);
            TextView tvNavAvatar = headerView.findViewById(R.id.tvAvatar);

            if (tvNavUserName != null) tvNavUserName.setText(fullName);
            // The avatar shows the uppercased first character, so a name starting with "k" shows
            // "K". An empty name leaves the avatar's layout text in place.
            if (tvNavAvatar != null && !fullName.isEmpty()) {
                tvNavAvatar.setText(String.valueOf(fullName.charAt(0)).toUpperCase());
            }

            ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
            if (btnCloseDrawer != null) {
                // Gives the header its own close control in addition to swiping or tapping outside
                // the drawer.
                btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
            }
        }
    }

    // =========================================================================
    // NOTIFICATION POLLING
    // =========================================================================

    private void startNotificationPolling() {
        // The runnable schedules itself again on every run, so after the first immediate post it
        // repeats about every 30 seconds for as long as the callback stays registered.
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                // The fetch result is handed to updateNotifBadge, which shows or hides the unread
                // count.
                NotificationHelper.fetchNotifications(BookDetailsActivity.this, borrowerId,
                        count -> updateNotifBadge(count));
                // The next run is scheduled whatever the fetch outcome, so polling goes on through
                // network errors.
                pollingHandler.postDelayed(this, 30000); // Every 30 seconds
            }
        };
        pollingHandler.post(pollingRunnable);
    }

    private void updateNotifBadge(int unreadCount) {
        // Looked up on each call rather than cached. A layout without the badge makes this method
        // do nothing.
        TextView tvNotifBadge = findViewById(R.id.tvNotifBadge);
        if (tvNotifBadge != null) {
            if (unreadCount > 0) {
                tvNotifBadge.setVisibility(View.VISIBLE);
                tvNotifBadge.setText(String.valueOf(unreadCount));
            } else {
                // INVISIBLE keeps the badge's space in the layout, so the header does not shift
                // when the count drops to zero.
                tvNotifBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this removal, the runnable would keep rescheduling itself after the screen is
        // destroyed and keep a reference to this activity.
        if (pollingRunnable != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
        }
    }

    // =========================================================================
    // NAVIGATION HANDLER
    // =========================================================================

    private void handleNavigation(int itemId) {
        // Logout is delegated, including its confirmation step, and it does not finish this screen
        // directly.
        if (itemId == R.id.nav_logout) {
            LogoutHelper.confirmAndLogout(this);
        } else {
            Class<?> activityClass = null;
            String filter = null;

            if (itemId == R.id.nav_dashboard) {
                activityClass = DashboardActivity.class;
            } else if (itemId == R.id.nav_opac) {
                activityClass = OpacActivity.class;
            } else if (itemId == R.id.nav_account) {
                activityClass = BorrowerAccountActivity.class;
            } else if (itemId == R.id.nav_ebook) {
                activityClass = EBookSharingActivity.class;
            } else if (itemId == R.id.nav_forum) {
                activityClass = DiscussionForumActivity.class;
            } else if (itemId == R.id.nav_borrowed_books) {
                // Borrowed books and reservations open the same activity, which is told apart by
                // the FILTER extra.
                activityClass = TransactionsActivity.class;
                filter = "BORROWED";
            } else if (itemId == R.id.nav_my_reservations) {
                activityClass = TransactionsActivity.class;
                filter = "RESERVATION";
            } else if (itemId == R.id.nav_reports) {
                activityClass = LostDamageReportsActivity.class;
            } else if (itemId == R.id.nav_fines) {
                activityClass = OverdueFinesActivity.class;
            } else if (itemId == R.id.nav_recommendations) {
                activityClass = RecommendationsActivity.class;
            } else if (itemId == R.id.nav_cart) {
                activityClass = MyCartActivity.class;
            }

            // Ids with no mapping, including this screen's own, do nothing.
            if (activityClass != null) {
                Intent intent = new Intent(this, activityClass);
                if (filter != null) {
                    intent.putExtra("FILTER", filter);
                }
                startActivity(intent);
                // Finishing removes this screen from the back stack, so Back from the new screen
                // does not return here.
                finish();
            }
        }
    }

    /**
     * Opens the reservation form only after trying to refresh the available-copy count, because
     * that count caps how many copies can be requested.
     */
    private void showReservationDialog() {
        // Fetch the latest available-copy count for this book from the server
        // so the dialog's copy cap is up to date.
        if (currentIsbn == null || currentIsbn.trim().isEmpty()) {
            // Without an ISBN nothing can be looked up, so the dialog uses the cached count right
            // away.
            buildAndShowReservationDialog(availableCopies);
            return;
        }

        ApiService api = RetrofitClient.getClient().create(ApiService.class);
        // The search by ISBN can return several books, so an exact ISBN match, ignoring letter
        // case, is picked from the results below.
        api.getBooks(currentIsbn).enqueue(new Callback<BookResponse>() {
            @Override
            public void onResponse(Call<BookResponse> call, Response<BookResponse> response) {
                // Stays at the cached count when the response fails, is empty or contains no
                // matching ISBN.
                int latestAvailable = availableCopies; // safe fallback
                // Any exception while reading the nested response is swallowed, and the fallback
                // count is used.
                try {
                    if (response.isSuccessful() && response.body() != null
                            && response.body().getBooks() != null
                            && response.body().getBooks().getData() != null
                            && !response.body().getBooks().getData().isEmpty()) {
                        for (Book b : response.body().getBooks().getData()) {
                            if (b.getIsbn() != null && b.getIsbn().equalsIgnoreCase(currentIsbn)) {
                                latestAvailable = b.getAvailableCopies();
                                break;
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Keep fallback value
                }
                // Updating the field lets the next dialog opening, or a later failed lookup, start
                // from this fresher count.
                availableCopies = latestAvailable;
                buildAndShowReservationDialog(latestAvailable);
            }

            @Override
            public void onFailure(Call<BookResponse> call, Throwable t) {
                // On failure, show the dialog with the cached availableCopies as a safe fallback
                buildAndShowReservationDialog(availableCopies);
            }
        });
    }

    /**
     * Builds and shows the reservation dialog using the given available copy count.
     */
    private void buildAndShowReservationDialog(int currentAvailable) {
        // The lookup may answer after the user has left the screen; a dialog needs a live window.
        if (isFinishing() || isDestroyed()) return;

        // Inflated without a parent because the AlertDialog supplies its own container through
        // setView.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_reserve_book, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        if (dialog.getWindow() != null) {
            // A transparent window background lets the layout's own background show without the
            // default dialog frame behind it.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        ImageView btnClose = dialogView.findViewById(R.id.btnClose);
        TextView tvDialogBookTitle = dialogView.findViewById(R.id.tvDialogBookTitle);
        TextView tvDialogISBN = dialogView.findViewById(R.id.tvDialogISBN);
        TextView tvDialogAvailableCopies = dialogView.findViewById(R.id.tvDialogAvailableCopies);
        TextView tvSummaryBookTitle = dialogView.findViewById(R.id.tvSummaryBookTitle);

        ImageView btnMinus = dialogView.findViewById(R.id.btnMinus);
        ImageView btnPlus = dialogView.findViewById(R.id.btnPlus);
        TextView tvQuantity = dialogView.findViewById(R.id.tvQuantity);
        TextView tvMaxAllowed = dialogView.findViewById(R.id.tvMaxAllowed);
        TextView tvCurrentlyBorrowed = dialogView.findViewById(R.id.tvCurrentlyBorrowed);
        TextView tvActiveReservations = dialogView.findViewById(R.id.tvActiveReservations);
        TextView tvRemainingAllowed = dialogView.findViewById(R.id.tvRemainingAllowed);

        View btnSelectDate = dialogView.findViewById(R.id.btnSelectDate);
        TextView tvSelectedDate = dialogView.findViewById(R.id.tvSelectedDate);
        Spinner spinnerPickupTime = dialogView.findViewById(R.id.spinnerPickupTime);
        TextView tvExpectedReturnDate = dialogView.findViewById(R.id.tvExpectedReturnDate);

        // One-element arrays act as mutable holders, because the lambdas and anonymous callbacks
        // below can only capture effectively final locals, yet they must update these values.
        int[] pickupQuantity = {1};
        // The available copy count caps the reservable quantity
        int cappedAvailable = currentAvailable;
        // Default values (local fallback). These will be updated by policy/servers when available.
        int defaultMaxAllowed = 3; // fallback maximum allowed by policy
        if (tvMaxAllowed != null) {
            // The layout's initial text in tvMaxAllowed can set the default limit. Text that is
            // not a number keeps the fallback of 3.
            try { defaultMaxAllowed = Integer.parseInt(tvMaxAllowed.getText().toString()); } catch (Exception ignored) {}
        }
        int[] remainingAllowed = new int[1];
        int[] maximumAllowedBooks = {defaultMaxAllowed};
        int[] currentlyBorrowedCount = {0};
        int[] activeReservationsCount = {0};
        // Remaining allowance is the limit minus borrowed plus active reservations, floored at 0.
        // For example, 3 - (1 + 1) = 1, and 3 - (2 + 2) gives 0 instead of -1.
        remainingAllowed[0] = Math.max(0, maximumAllowedBooks[0] - (currentlyBorrowedCount[0] + activeReservationsCount[0]));
        int[] maxQuantity = {Math.min(cappedAvailable, remainingAllowed[0])};
        // Enforce hard ceiling of 3 copies per reservation
        final int MAX_RESERVE_QTY = 3;
        maxQuantity[0] = Math.max(0, Math.min(maxQuantity[0], MAX_RESERVE_QTY));

        // Date picker holder (expected return date computed after pickup + days from policy)
        final Calendar pickupDateCal = Calendar.getInstance();
        // Produces "yyyy-MM-dd" text, and the confirm check later tests the selected-date text
        // against placeholder patterns.
        final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        // Track whether the user has explicitly selected a pickup date
        final boolean[] pickupDateSelected = {false};

        // Fetch borrowing policy (maximum books / borrow days) from the server and update UI when available.
        ApiService policyApiService = RetrofitClient.getClient(this).create(ApiService.class);
        // The policy is fetched again each time the dialog opens. It answers in the background
        // while the dialog is already visible.
        Call<BorrowingPolicyResponse> policyCall = policyApiService.getBorrowingPolicy();
        policyCall.enqueue(new Callback<BorrowingPolicyResponse>() {
            @Override
            public void onResponse(Call<BorrowingPolicyResponse> call, Response<BorrowingPolicyResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // Cache the maximum borrow days so refreshExpectedReturn() can use it immediately
                    maximumBorrowDays = response.body().getMaximumBorrowDays();
                    // If the user already picked a date, recompute the expected return now
                    if (pickupDateSelected[0]) {
                        // Covers the case where the user picked a date before the policy arrived,
                        // which at first showed the fallback text.
                        refreshExpectedReturn(dialogView, pickupDateCal, tvExpectedReturnDate, sdfDate);
                    }
                    int bookPolicyLimit = response.body().getMaximumBooks();
                    // A limit of zero or less is ignored, so the layout value or the fallback of 3
                    // stays in force.
                    if (bookPolicyLimit > 0) {
                        // Update maximum allowed books and recompute remaining allowed and max reserve quantity
                        maximumAllowedBooks[0] = bookPolicyLimit;
                        if (tvMaxAllowed != null) tvMaxAllowed.setText(String.valueOf(maximumAllowedBooks[0]));
                        remainingAllowed[0] = Math.max(0, maximumAllowedBooks[0] - (currentlyBorrowedCount[0] + activeReservationsCount[0]));
                        int src = Math.min(cappedAvailable, remainingAllowed[0]);
                        maxQuantity[0] = Math.max(0, Math.min(src, MAX_RESERVE_QTY));
                        if (tvRemainingAllowed != null) tvRemainingAllowed.setText(String.valueOf(remainingAllowed[0]));
                        // The plus button stays enabled only while the current quantity is below
                        // the recomputed cap.
                        if (btnPlus != null) btnPlus.setEnabled(pickupQuantity[0] < maxQuantity[0]);
                    }
                }
            }

            @Override
            public void onFailure(Call<BorrowingPolicyResponse> call, Throwable t) {
                // Fallback: maximum days remain 0 (unknown until policy is retrieved)
                maximumBorrowDays = 0;
            }
        });

        // Set UI and populate with default/local values
        if (tvDialogBookTitle != null) tvDialogBookTitle.setText(tvBookTitle.getText());
        if (tvSummaryBookTitle != null) tvSummaryBookTitle.setText(tvBookTitle.getText());
        // Shows the text of the ISBN view, so a missing ISBN shows as "ISBN: N/A".
        if (tvDialogISBN != null) tvDialogISBN.setText(String.format("ISBN: %s", tvIsbn.getText()));
        if (tvDialogAvailableCopies != null) tvDialogAvailableCopies.setText(String.format("Available: %s", currentAvailable));

        // Show available copies
        android.widget.EditText etAvailableCopies = dialogView.findViewById(R.id.etAvailableCopies);
        // The count shown is the one passed in: the refreshed value, or the cached one when the
        // lookup failed.
        if (etAvailableCopies != null) etAvailableCopies.setText(String.valueOf(currentAvailable));

        // Initialize view counters with defaults
        if (tvMaxAllowed != null) tvMaxAllowed.setText(String.valueOf(maximumAllowedBooks[0]));
        // These first values are the local defaults, and the server callbacks below overwrite
        // them.
        if (tvCurrentlyBorrowed != null) tvCurrentlyBorrowed.setText(String.valueOf(currentlyBorrowedCount[0]));
        if (tvActiveReservations != null) tvActiveReservations.setText(String.valueOf(activeReservationsCount[0]));
        if (tvRemainingAllowed != null) tvRemainingAllowed.setText(String.valueOf(remainingAllowed[0]));

        // If authenticated, attempt to fetch server counts for accuracy (override local fallback)
        if (borrowerId > 0) {
            ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
            // Fetch currently borrowed books count
            Call<BorrowedBooksResponse> borrowedCall = apiService.getBorrowedBooks();
            borrowedCall.enqueue(new Callback<BorrowedBooksResponse>() {
                @Override
                public void onResponse(Call<BorrowedBooksResponse> call, Response<BorrowedBooksResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        BorrowedBooksResponse borrowedBooksResponse = response.body();
                        List<Transaction> transactions = borrowedBooksResponse.getBorrowedBooks();
                        if (transactions != null) {
                            // Counts borrowed transactions by list size, one per entry, whatever
                            // quantity each entry holds.
                            currentlyBorrowedCount[0] = transactions.size();
                            if (tvCurrentlyBorrowed != null) tvCurrentlyBorrowed.setText(String.valueOf(currentlyBorrowedCount[0]));
                            // Each callback recomputes from all three shared holders, so the final
                            // cap is the same whichever response arrives last.
                            remainingAllowed[0] = Math.max(0, maximumAllowedBooks[0] - (currentlyBorrowedCount[0] + activeReservationsCount[0]));
                            int srcMax = Math.min(cappedAvailable, remainingAllowed[0]);
                            maxQuantity[0] = Math.max(0, Math.min(srcMax, MAX_RESERVE_QTY));
                            if (tvRemainingAllowed != null) tvRemainingAllowed.setText(String.valueOf(remainingAllowed[0]));
                            // adjust current pickup quantity if needed
                            if (pickupQuantity[0] > maxQuantity[0]) {
                                // Pulls the chosen quantity down to the new cap but never below 1.
                                // For example, 3 with a new cap of 1 becomes 1, and a cap of 0
                                // also leaves 1, which the confirm checks then reject.
                                pickupQuantity[0] = Math.max(1, maxQuantity[0]);
                                if (tvQuantity != null) tvQuantity.setText(String.valueOf(pickupQuantity[0]));
                            }
                            if (btnPlus != null) btnPlus.setEnabled(pickupQuantity[0] < maxQuantity[0]);
                        }
                    }
                }

                @Override
                public void onFailure(Call<BorrowedBooksResponse> call, Throwable t) {
                    // Keep local fallback values (already set above)
                }
            });

            // Fetch active reservations count
            Call<List<Transaction>> resCall = apiService.getMyReservations(borrowerId);
            resCall.enqueue(new Callback<List<Transaction>>() {
                @Override
                public void onResponse(Call<List<Transaction>> call, Response<List<Transaction>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        int activeCount = 0;
                        for (Transaction r : response.body()) {
                            // Reservations whose status text contains "reject", "cancel" or
                            // "expire" are excluded, and the others add their quantities. For
                            // example, Pending×2 plus Cancelled×1 counts 2.
                            String status = r.getStatusText() != null ? r.getStatusText().toLowerCase() : "";
                            if (!status.contains("reject") && !status.contains("cancel") && !status.contains("expire")) {
                                activeCount += r.getQuantity();
                            }
                        }
                        activeReservationsCount[0] = activeCount;
                        if (tvActiveReservations != null) tvActiveReservations.setText(String.valueOf(activeReservationsCount[0]));
                        remainingAllowed[0] = Math.max(0, maximumAllowedBooks[0] - (currentlyBorrowedCount[0] + activeReservationsCount[0]));
                        int srcMax = Math.min(cappedAvailable, remainingAllowed[0]);
                        maxQuantity[0] = Math.max(0, Math.min(srcMax, MAX_RESERVE_QTY));
                        if (tvRemainingAllowed != null) tvRemainingAllowed.setText(String.valueOf(remainingAllowed[0]));
                        // adjust current pickup quantity if needed
                        if (pickupQuantity[0] > maxQuantity[0]) {
                            pickupQuantity[0] = Math.max(1, maxQuantity[0]);
                            if (tvQuantity != null) tvQuantity.setText(String.valueOf(pickupQuantity[0]));
                        }
                        if (btnPlus != null) btnPlus.setEnabled(pickupQuantity[0] < maxQuantity[0]);
                    }
                }

                @Override
                public void onFailure(Call<List<Transaction>> call, Throwable t) {
                    // Keep local fallback values
                }
            });
        }

        // Quantity Listeners
        if (btnMinus != null) {
            btnMinus.setOnClickListener(v -> {
                // The quantity never goes below 1.
                if (pickupQuantity[0] > 1) {
                    pickupQuantity[0]--;
                    // tvQuantity is used without a null check here, so the layout must contain it
                    // whenever the minus button exists.
                    tvQuantity.setText(String.valueOf(pickupQuantity[0]));
                    // live-update the summary Quantity based on the new quantity
                    TextView tvSummaryQuantity = dialogView.findViewById(R.id.tvSummaryQuantity);
                    if (tvSummaryQuantity != null) tvSummaryQuantity.setText(String.valueOf(pickupQuantity[0]));
                    // Lowering the quantity below the cap enables the plus button again.
                    if (btnPlus != null) btnPlus.setEnabled(pickupQuantity[0] < maxQuantity[0]);
                }
            });
        }

        if (btnPlus != null) {
            btnPlus.setOnClickListener(v -> {
                // Increments only up to maxQuantity, which by then may already include the
                // server's counts.
                if (pickupQuantity[0] < maxQuantity[0]) {
                    pickupQuantity[0]++;
                    tvQuantity.setText(String.valueOf(pickupQuantity[0]));
                    // live-update the summary Quantity based on the new quantity
                    TextView tvSummaryQuantity = dialogView.findViewById(R.id.tvSummaryQuantity);
                    if (tvSummaryQuantity != null) tvSummaryQuantity.setText(String.valueOf(pickupQuantity[0]));
                    if (btnPlus != null) btnPlus.setEnabled(pickupQuantity[0] < maxQuantity[0]);
                } else {
                    // Provide immediate visual feedback when user attempts to exceed allowance
                    SnackbarUtil.showError(dialogView, "Cannot reserve more than your remaining allowance");
                    // Disabled after a blocked attempt. Minus, or a callback that raises the cap,
                    // enables it again.
                    if (btnPlus != null) btnPlus.setEnabled(false);
                }
            });
        }

        // Date Picker Listener — past dates and Sundays are disabled client-side
        if (btnSelectDate != null) {
            btnSelectDate.setOnClickListener(v -> {
                // Both validators must pass: the date is today or later, and it is not a Sunday.
                CalendarConstraints.Builder constraintsBuilder = new CalendarConstraints.Builder()
                        .setValidator(
                            CompositeDateValidator.allOf(java.util.Arrays.asList(
                                DateValidatorPointForward.now(),
                                new NotSundayDateValidator()
                            ))
                        );
                
                // Preselects today, expressed as UTC midnight in milliseconds, which is the form
                // MaterialDatePicker works in.
                MaterialDatePicker<Long> datePicker = MaterialDatePicker.Builder.datePicker()
                        .setTitleText("Select Pickup Date")
                        .setCalendarConstraints(constraintsBuilder.build())
                        .setSelection(MaterialDatePicker.todayInUtcMilliseconds())
                        .build();

                datePicker.addOnPositiveButtonClickListener(selection -> {
                    // The selection is UTC midnight, so reading its fields in UTC keeps the chosen
                    // day. Read in a zone such as UTC-5, the same instant falls on the previous
                    // evening.
                    Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    utcCal.setTimeInMillis(selection);
                    
                    // Only year, month and day are copied, which keeps the local time of day from
                    // Calendar.getInstance(). The formatted output uses only the date part.
                    pickupDateCal.set(Calendar.YEAR, utcCal.get(Calendar.YEAR));
                    pickupDateCal.set(Calendar.MONTH, utcCal.get(Calendar.MONTH));
                    pickupDateCal.set(Calendar.DATE, utcCal.get(Calendar.DATE));
                    
                    // Marks the date as chosen, so a policy response arriving later recomputes the
                    // return date.
                    pickupDateSelected[0] = true;
                    tvSelectedDate.setText(sdfDate.format(pickupDateCal.getTime()));
                    // Resets the color that a failed confirm attempt may have set to the error
                    // color.
                    tvSelectedDate.setTextColor(Color.parseColor("#0F172A"));
                    // live-update the summary Pickup Date when user selects a date
                    TextView tvSummaryPickupDate = dialogView.findViewById(R.id.tvSummaryPickupDate);
                    if (tvSummaryPickupDate != null) tvSummaryPickupDate.setText(sdfDate.format(pickupDateCal.getTime()));
                    
                    // Update expected return date from the cached borrowing policy
                    refreshExpectedReturn(dialogView, pickupDateCal, tvExpectedReturnDate, sdfDate);
                });

                // The tag names the fragment in the support fragment manager. A new picker is
                // built on every tap.
                datePicker.show(getSupportFragmentManager(), "PICKUP_DATE_PICKER");
            });
        }

        // Setup custom Spinner with placeholder-style hint
        String[] times = getResources().getStringArray(R.array.pickup_times);
        // Subclassed so that the closed spinner shows entry 0 in a muted hint color and real
        // choices in the normal text color.
        android.widget.ArrayAdapter<String> timeAdapter = new android.widget.ArrayAdapter<String>(this, R.layout.spinner_item, times) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                tv.setTextColor(position == 0 ? Color.parseColor("#94A3B8") : Color.parseColor("#0F172A"));
                return tv;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                // The open list shows every entry, including the hint, in the same color.
                tv.setTextColor(Color.parseColor("#0F172A"));
                return tv;
            }
        };
        timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPickupTime.setAdapter(timeAdapter);
        // Starts on the hint entry, which the confirm check treats as no time chosen.
        spinnerPickupTime.setSelection(0);
        spinnerPickupTime.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // A "12:00 PM" entry is refused and the spinner goes back to the hint. That second
                // selection of position 0 runs this listener again, which then changes nothing.
                if (position != 0 && "12:00 PM".equals(parent.getItemAtPosition(position).toString())) {
                    SnackbarUtil.showError(dialogView, "The library is closed for lunch break (12:00 PM - 1:00 PM). Please choose another pickup time.");
                    spinnerPickupTime.setSelection(0);
                    return;
                }
                
                if (position != 0) {
                    // Clears the error tint that a failed confirm attempt may have applied.
                    spinnerPickupTime.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
                }
                // live-update the summary Pickup Time when user selects a time
                TextView tvSummaryPickupTime = dialogView.findViewById(R.id.tvSummaryPickupTime);
                // The summary changes only for real choices, so going back to the hint keeps the
                // last real time shown.
                if (tvSummaryPickupTime != null && position != 0) {
                    tvSummaryPickupTime.setText(parent.getItemAtPosition(position).toString());
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {

            }
        });

        // Close Dialog
        if (btnClose != null) {
            // Closing the dialog sends nothing. Server callbacks that are still pending only
            // update views of the dismissed dialog.
            btnClose.setOnClickListener(v -> dialog.dismiss());
        }

        // Submit Reservation (triggered by confirmation dialog)
        MaterialButton btnConfirm = dialogView.findViewById(R.id.btnConfirmReservation);
        if (btnConfirm != null) {
            btnConfirm.setOnClickListener(v -> {
                // The date is read back from the view's text, so an unpicked date is spotted by
                // its placeholder text or empty text.
                String date = tvSelectedDate != null ? tvSelectedDate.getText().toString() : "";
                
                boolean isDateInvalid = date.isEmpty() ||
                                        date.equals("mm/dd/yyyy") ||
                                        date.equals("dd/mm/yyyy");
                // Position 0 is the hint entry, so it counts as no pickup time chosen.
                boolean isTimeInvalid = spinnerPickupTime.getSelectedItemPosition() == 0;

                // When both are missing, both fields are marked in the error color and one
                // combined message is shown.
                if (isDateInvalid && isTimeInvalid) {
                    if (tvSelectedDate != null) tvSelectedDate.setTextColor(Color.parseColor("#DC2626"));
                    spinnerPickupTime.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#FEE2E2")));
                    SnackbarUtil.showError(dialogView, "Please select pick-up date and time");
                    return;
                } else if (isDateInvalid) {
                    if (tvSelectedDate != null) tvSelectedDate.setTextColor(Color.parseColor("#DC2626"));
                    SnackbarUtil.showError(dialogView, "Please select pick-up date");
                    return;
                } else if (isTimeInvalid) {
                    spinnerPickupTime.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#FEE2E2")));
                    SnackbarUtil.showError(dialogView, "Please select pick-up time");
                    return;
                }
                
                // Reads the holders at tap time, so any server counts that have arrived by then
                // are included.
                int remAllowed = remainingAllowed[0];
                if (remAllowed <= 0) {
                    SnackbarUtil.showError(dialogView, "You have reached your maximum allowed loans/reservations.");
                    return;
                }
                // Catches a quantity left above a cap that dropped later, for example after the
                // policy response lowered the limit.
                if (pickupQuantity[0] > maxQuantity[0]) {
                    SnackbarUtil.showError(dialogView, "Requested quantity exceeds your remaining allowance.");
                    return;
                }
                // The spinner's display text, for example "09:30 AM", is what reserveBook converts
                // into the server's time format.
                String time = spinnerPickupTime.getSelectedItem().toString();
                // Build a nicely formatted confirmation message showing the book title (no ISBN)
                String bookTitleForMsg = tvDialogBookTitle != null ? tvDialogBookTitle.getText().toString() : (tvBookTitle != null ? tvBookTitle.getText().toString() : "this book");
                // For example: Reserve "Dune" on <date> at 09:30 AM for 2 item(s)?
                String confirmMsg = String.format("Reserve \"%s\" on %s at %s for %d item(s)?", bookTitleForMsg, date, time, pickupQuantity[0]);

                new AlertDialog.Builder(this)
                        .setTitle("Confirm Reservation")
                        .setMessage(confirmMsg)
                        .setPositiveButton("Confirm", (d, w) -> {
                            // Disables the form's confirm button so the same reservation cannot be
                            // sent twice while the request runs.
                            v.setEnabled(false);
                            reserveBook(currentIsbn, pickupQuantity[0], date, time, dialog);
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            });
        }

        // Shown right away. Policy and count responses update the visible dialog as they arrive.
        dialog.show();
    }

    /**
     * Converts the 12-hour pickup time into 24-hour form, sends the reservation and, on success,
     * refreshes the badge from the server.
     */
    private void reserveBook(String isbn, int qty, String date, String time, AlertDialog dialog) {
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        
        String dbTime;
        try {
            SimpleDateFormat sdf12 = new SimpleDateFormat("hh:mm a", Locale.US);
            SimpleDateFormat sdf24 = new SimpleDateFormat("HH:mm:ss", Locale.US);
            // For example, "09:30 AM" becomes "09:30:00" and "01:00 PM" becomes "13:00:00".
            // Locale.US makes the AM/PM markers parse whatever the device language.
            dbTime = sdf24.format(sdf12.parse(time));
        } catch (ParseException e) {
            // Text not in "hh:mm a" form stops here, before any request is sent.
            SnackbarUtil.showError(findViewById(android.R.id.content), "Invalid pickup time.");
            return;
        }

        // The date stays in the "yyyy-MM-dd" form that the dialog produced.
        ReservationRequest request = new ReservationRequest(isbn, qty, date, dbTime);

        apiService.reserveBook(request).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().isSuccess()) {
                        // The form is dismissed before the confirmation is shown, so only the
                        // success dialog stays on screen.
                        dialog.dismiss();
                        String bookTitle = tvBookTitle != null ? tvBookTitle.getText().toString() : "this book";
                        showReservationConfirmedDialog(bookTitle, qty, date, time);
                        
                        // --- DYNAMICALLY UPDATE BOOK AVAILABILITY UI ---
                        // Refresh book details from backend in the background
                        ApiService bookApi = RetrofitClient.getClient().create(ApiService.class);
                        // The new count is fetched again instead of subtracting the quantity
                        // locally, so the badge shows the server's number.
                        bookApi.getBooks(isbn).enqueue(new Callback<BookResponse>() {
                            @Override
                            public void onResponse(Call<BookResponse> call, Response<BookResponse> resp) {
                                if (resp.isSuccessful() && resp.body() != null && resp.body().getBooks() != null && resp.body().getBooks().getData() != null && !resp.body().getBooks().getData().isEmpty()) {
                                    for (Book b : resp.body().getBooks().getData()) {
                                        if (b.getIsbn() != null && b.getIsbn().equalsIgnoreCase(isbn)) {
                                            availableCopies = b.getAvailableCopies();
                                            // The UI work is posted to the main thread so the
                                            // views are updated there.
                                            runOnUiThread(() -> {
                                                if (tvStatusLine != null) {
                                                    // The same badge as the one shown on opening.
                                                    boolean available = availableCopies > 0;
                                                    int color = Color.parseColor(available ? "#167044" : "#8A5A00");
                                                    tvStatusLine.setTextColor(color);
                                                    tvStatusLine.setText(available ? "Available · " + availableCopies + " " + (availableCopies == 1 ? "copy" : "copies") : "All copies on loan");
                                                    if (layoutAvailability != null) layoutAvailability.setBackgroundResource(available ? R.drawable.bg_badge_soft_green : R.drawable.bg_badge_soft_amber);
                                                    if (ivAvailIcon != null) {
                                                        ivAvailIcon.setImageResource(available ? R.drawable.ic_check : R.drawable.ic_clock_outline);
                                                        ivAvailIcon.setColorFilter(color);
                                                    }
                                                }
                                            });
                                            // Only the first matching ISBN is applied.
                                            break;
                                        }
                                    }
                                }
                            }
                            @Override
                            public void onFailure(Call<BookResponse> call, Throwable t) {}
                        });

                    } else {
                        dialog.dismiss();
                        // The server refused the reservation, and its message is shown on the
                        // activity after the form closes.
                        SnackbarUtil.showError(findViewById(android.R.id.content), response.body().getMessage());
                    }
                } else {
                    // The response failed or had no body, so the message comes from ApiErrorUtil,
                    // with a default text.
                    String msg = ApiErrorUtil.extractMessage(response, "Reservation failed. Please try again.");
                    dialog.dismiss();
                    SnackbarUtil.showError(findViewById(android.R.id.content), msg);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Network or conversion failures close the form too, and the error text is shown
                // on the activity.
                dialog.dismiss();
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
            }
        });
    }

    /**
     * Updates the expected return date in the reservation dialog and its summary
     * using the cached maximumBorrowDays.
     */
    private void refreshExpectedReturn(View dialogView, Calendar pickupDateCal, TextView tvExpectedReturnDate, SimpleDateFormat sdfDate) {
        // The summary view is looked up here so that both the form field and the summary show the
        // same result.
        TextView tvSummaryExpectedReturn = dialogView.findViewById(R.id.tvSummaryExpectedReturn);
        // Only attempt to calculate when we have a cached maximum days value from the policy
        if (maximumBorrowDays > 0) {
            // Clones the calendar so the shared pickup date stays unchanged for later
            // recomputation.
            Calendar expectedReturn = (Calendar) pickupDateCal.clone();
            expectedReturn.add(Calendar.DAY_OF_YEAR, maximumBorrowDays);
            String formatted = sdfDate.format(expectedReturn.getTime());
            if (tvExpectedReturnDate != null) tvExpectedReturnDate.setText(formatted);
            if (tvSummaryExpectedReturn != null) tvSummaryExpectedReturn.setText(formatted);
        } else {
            if (tvExpectedReturnDate != null) tvExpectedReturnDate.setText("Unable to determine return date");
            if (tvSummaryExpectedReturn != null) tvSummaryExpectedReturn.setText("Not Available");
        }
    }

    /** Shows a clean, centered success confirmation after a reservation is submitted. */
    private void showReservationConfirmedDialog(String bookTitle, int qty, String date, String time) {
        // The reservation response can arrive after the user left, and a dialog needs a live
        // window.
        if (isFinishing() || isDestroyed()) return; // left while the reservation was being sent
        // The density factor turns dp into pixels. At a density of 2.0, 24 dp padding becomes 48
        // px.
        float density = getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (24 * density);
        layout.setPadding(pad, pad, pad, pad);

        // Success icon
        ImageView ivCheck = new ImageView(this);
        // The icon is 56 dp square, converted to pixels with the same density factor.
        int iconSize = (int) (56 * density);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        ivCheck.setLayoutParams(iconParams);
        ivCheck.setImageResource(R.drawable.ic_check_circle);
        ivCheck.setColorFilter(Color.parseColor("#16A34A"));
        layout.addView(ivCheck);

        // Title
        TextView tvTitle = new TextView(this);
        tvTitle.setText("Reservation Confirmed");
        // Without a unit, setTextSize uses scaled pixels, so this text follows the user's
        // font-size setting.
        tvTitle.setTextSize(13);
        tvTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        tvTitle.setTextColor(Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = (int) (14 * density);
        tvTitle.setLayoutParams(titleParams);
        layout.addView(tvTitle);

        // Recap
        TextView tvRecap = new TextView(this);
        // For example: "Dune", then on a new line "2 item(s) • pickup <date> at 09:30 AM". The
        // time is the 12-hour display form, not the converted server value.
        tvRecap.setText(String.format(Locale.getDefault(),
                "\"%s\"\n%d item(s) • pickup %s at %s", bookTitle, qty, date, time));
        tvRecap.setTextSize(11);
        tvRecap.setTextColor(Color.parseColor("#334155"));
        tvRecap.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams recapParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        recapParams.topMargin = (int) (8 * density);
        tvRecap.setLayoutParams(recapParams);
        layout.addView(tvRecap);

        // Cancelable, so Back or a tap outside also closes it, the same as the Done button.
        AlertDialog confirmedDialog = new AlertDialog.Builder(this)
                .setView(layout)
                .setCancelable(true)
                .setPositiveButton("Done", (d, w) -> d.dismiss())
                .create();
        confirmedDialog.show();
    }

    /**
     * Blocks Sunday dates in the pickup date picker.
     */
    public static class NotSundayDateValidator implements CalendarConstraints.DateValidator {
        /**
         * Checked in UTC because the picker passes each day as UTC midnight. In local time, that
         * instant could fall on the day before in zones behind UTC.
         */
        public boolean isValid(long date) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTimeInMillis(date);
            return cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY;
        }

        /**
         * The Parcelable members let CalendarConstraints save and restore this validator. It has
         * no state, so nothing is written and each restore builds a new instance.
         */
        public int describeContents() { return 0; }
        public void writeToParcel(android.os.Parcel dest, int flags) {}
        public static final android.os.Parcelable.Creator<NotSundayDateValidator> CREATOR =
                new android.os.Parcelable.Creator<NotSundayDateValidator>() {
                    public NotSundayDateValidator createFromParcel(android.os.Parcel in) {
                        return new NotSundayDateValidator();
                    }
                    public NotSundayDateValidator[] newArray(int size) {
                        return new NotSundayDateValidator[size];
                    }
                };
    }
}
