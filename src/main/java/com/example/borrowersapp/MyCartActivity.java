/*
 * Shows the signed-in borrower's reservation cart, fetched from the server, and lets them select
 * entries, change quantities, remove entries one by one or in bulk, and reserve the selected
 * entries with one pickup date and time. The cartItems list is the shared state: the adapter draws
 * it, the checkbox and button handlers read its selection flags, and network callbacks change it
 * before calling updateItems and updateSummary to redraw. Bulk removal and batch reservation send
 * one request per item and count down the replies, so one summary message appears after the last
 * reply arrives. A side drawer handles navigation, and a handler polls notifications every thirty
 * seconds until the activity is destroyed.
 */
package com.example.borrowersapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyCartActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private View btnNotificationsFrame;
    /**
     * Read from the "UserPrefs" preferences and 0 when the key is absent; it is used only for the
     * notification fetch and notification popup calls.
     */
    private int borrowerId;
    private Runnable pollingRunnable;
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and runs the polling runnable there.
     */
    private final Handler pollingHandler = new Handler();

    private RecyclerView rvCart;
    private TextView tvSummary;
    private CartAdapter adapter;
    private View emptyCartState;
    private View bottomCartBar;
    private CheckBox cbSelectAll;
    private TextView tvSelectedCount;
    private MaterialButton btnReserveSelected;
    private MaterialButton btnRemoveSelected;
    private TextView btnEditCart;
    /**
     * When true, the bottom bar shows the remove button in place of the reserve button; the edit
     * button's label flips between "Edit" and "Done" to match.
     */
    private boolean editMode = false;
    /**
     * Set for the length of a bulk removal so a second confirm cannot start another batch, and
     * used to disable the remove button until every reply is in.
     */
    private boolean removalInProgress = false;

    /**
     * Replaced by a new list on each successful loadCart and changed in place by the removal and
     * reservation callbacks; after each change it is handed back to the adapter through
     * updateItems.
     */
    private List<CartItem> cartItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_cart);
        SharedPreferences prefs = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        borrowerId = prefs.getInt("BORROWER_ID", 0);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        ImageView btnMenu = findViewById(R.id.btnMenu);
        btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);

        rvCart = findViewById(R.id.rvCart);
        tvSummary = findViewById(R.id.tvSummary);
        emptyCartState = findViewById(R.id.emptyCartState);
        bottomCartBar = findViewById(R.id.bottomCartBar);
        cbSelectAll = findViewById(R.id.cbSelectAll);
        tvSelectedCount = findViewById(R.id.tvSelectedCount);
        btnReserveSelected = findViewById(R.id.btnReserveSelected);
        btnRemoveSelected = findViewById(R.id.btnRemoveSelected);
        btnEditCart = findViewById(R.id.btnEditCart);

        if (btnNotificationsFrame != null) {
            btnNotificationsFrame.setOnClickListener(v -> NotificationHelper.showNotifications(
                    MyCartActivity.this, v, borrowerId, this::updateNotifBadge));
        }

        // Marks the cart entry as the current screen in the drawer menu.
        navigationView.setCheckedItem(R.id.nav_cart);

        btnMenu.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        navigationView.setNavigationItemSelectedListener(item -> {
            handleNavigation(item.getItemId());
            drawerLayout.closeDrawer(GravityCompat.START);
            // Returning true only for the cart entry keeps the drawer's checked item on the cart,
            // since every other choice either leaves this activity or opens the logout prompt.
            return item.getItemId() == R.id.nav_cart;
        });

        // Polling starts before the cart loads, so the badge can update while the cart request is
        // still pending.
        startNotificationPolling();

        // The adapter calls back into this activity for a single-item remove, a checkbox toggle
        // and a quantity change; each callback receives the affected CartItem.
        adapter = new CartAdapter(
                cartItems,
                this::onRemoveItem,
                this::onSelectionChanged,
                this::onQuantityChanged
        );
        rvCart.setLayoutManager(new LinearLayoutManager(this));
        rvCart.setAdapter(adapter);

        // This first listener is replaced on the first updateSelectionUI call with an identical
        // one; both copy the checkbox state onto every item and redraw.
        cbSelectAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
            for (CartItem item : cartItems) item.setSelected(isChecked);
            adapter.updateItems(cartItems);
            updateSelectionUI();
        });

        // Reserving needs at least one selected item; when the check passes, the dialog collects
        // the pickup date and time before any request is sent.
        btnReserveSelected.setOnClickListener(v -> {
            List<CartItem> selected = getSelectedItems();
            if (selected.isEmpty()) {
                SnackbarUtil.showInfo(findViewById(android.R.id.content), "Select at least one book to reserve."); return;
            }
            showBatchReserveDialog(selected);
        });

        // Toggling edit mode only swaps which action button is visible; selection flags are left
        // as they are, so items selected for reserving stay selected for removing.
        if (btnEditCart != null) btnEditCart.setOnClickListener(v -> {
            editMode = !editMode;
            btnEditCart.setText(editMode ? "Done" : "Edit");
            updateSelectionUI();
        });

        // The empty check here is what keeps bulkRemoveItems from receiving an empty list, which
        // would send no requests and so never reach its completion handler.
        if (btnRemoveSelected != null) btnRemoveSelected.setOnClickListener(v -> {
            List<CartItem> selected = getSelectedItems();
            if (selected.isEmpty()) {
                SnackbarUtil.showInfo(findViewById(android.R.id.content), "Select at least one book to remove."); return;
            }
            showRemoveConfirmDialog(selected);
        });

        // The first load runs once per onCreate; later reloads happen only after a failed quantity
        // update.
        loadCart();
    }

    private void loadCart() {
        ApiService api = RetrofitClient.getClient(this).create(ApiService.class);
        api.getCart().enqueue(new Callback<CartListResponse>() {
            @Override public void onResponse(Call<CartListResponse> call, Response<CartListResponse> response) {
                // On an HTTP error the old list is kept, and the summary is still refreshed so the
                // empty-state view and bottom bar match it.
                if (!response.isSuccessful()) {
                    SnackbarUtil.showError(findViewById(android.R.id.content), "Failed to load your cart."); updateSummary(); return;
                }
                // A fresh list of new CartItem objects replaces the old one, so selection flags
                // set on the old objects are not copied over; an empty or missing body leaves the
                // cart empty.
                cartItems = new ArrayList<>();
                if (response.body() != null && response.body().getItems() != null) {
                    for (CartEntry e : response.body().getItems()) {
                        cartItems.add(new CartItem(e.getReservationCartId(), e.getBook(), e.getQuantity()));
                    }
                }
                adapter.updateItems(cartItems);
                updateSummary();
            }
            // A network failure shows the same message as an HTTP error and keeps the current
            // list.
            @Override public void onFailure(Call<CartListResponse> call, Throwable t) {
                SnackbarUtil.showError(findViewById(android.R.id.content), "Failed to load your cart."); updateSummary();
            }
        });
    }

    /**
     * Removes one entry through the server; the local list changes only after the server reports
     * success, so a failed call leaves the row in place.
     */
    private void onRemoveItem(CartItem item) {
        ApiService api = RetrofitClient.getClient(this).create(ApiService.class);
        api.removeCartItem(item.getReservationCartId()).enqueue(new Callback<ApiResponse>() {
            @Override public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    cartItems.remove(item); adapter.updateItems(cartItems); updateSummary();
                } else {
                    SnackbarUtil.showError(findViewById(android.R.id.content),
                            ApiErrorUtil.extractMessage(response, "Could not remove that item."));
                }
            }
            @Override public void onFailure(Call<ApiResponse> call, Throwable t) {
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
            }
        });
    }

    private void onSelectionChanged(CartItem item) {
        updateSelectionUI();
    }

    /**
     * The adapter has already put the new quantity on the item before calling this, so a success
     * needs no further work.
     */
    private void onQuantityChanged(CartItem item) {
        int newQty = item.getQuantity();
        ApiService api = RetrofitClient.getClient(this).create(ApiService.class);
        api.updateCartItem(item.getReservationCartId(), new CartUpdateRequest(newQty)).enqueue(new Callback<ApiResponse>() {
            @Override public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // On any failure the cart is reloaded from the server, which puts back the
                // quantity the server holds in place of the one shown locally.
                if (!response.isSuccessful() || response.body() == null || !response.body().isSuccess()) {
                    SnackbarUtil.showError(findViewById(android.R.id.content),
                            ApiErrorUtil.extractMessage(response, "Could not update quantity.")); loadCart();
                }
            }
            @Override public void onFailure(Call<ApiResponse> call, Throwable t) {
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage()); loadCart();
            }
        });
    }

    /**
     * Keeps cart order; returns an empty list when nothing is selected or the cart is empty.
     */
    private List<CartItem> getSelectedItems() {
        List<CartItem> out = new ArrayList<>();
        for (CartItem item : cartItems) if (item.isSelected()) out.add(item);
        return out;
    }

    /**
     * The count is the number of cart entries, not the sum of their quantities; for example, two
     * books with quantities 1 and 3 show "In Cart: 2".
     */
    private void updateSummary() {
        int count = cartItems.size();
        tvSummary.setText("In Cart: " + count);
        if (emptyCartState != null && rvCart != null) {
            boolean empty = count == 0;
            emptyCartState.setVisibility(empty ? View.VISIBLE : View.GONE);
            rvCart.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
        // Calling the selection refresh here lets every list change also update the bottom bar,
        // the counter and the select-all box.
        updateSelectionUI();
    }

    private void updateSelectionUI() {
        List<CartItem> all = cartItems;
        List<CartItem> selected = getSelectedItems();

        // The bar is hidden only when the cart has no entries, so it stays visible with zero
        // selected.
        if (bottomCartBar != null) bottomCartBar.setVisibility(all.isEmpty() ? View.GONE : View.VISIBLE);
        if (tvSelectedCount != null) tvSelectedCount.setText(selected.size() + " selected");

        if (cbSelectAll != null) {
            // Detach the listener so the programmatic check does not re-select every item
            cbSelectAll.setOnCheckedChangeListener(null);
            // Checked only when the cart is non-empty and every item is selected: with 3 items and
            // 3 selected it is checked, with 3 and 2 it is not, and with 0 items it is not, even
            // though 0 equals 0.
            cbSelectAll.setChecked(!all.isEmpty() && selected.size() == all.size());
            cbSelectAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
                for (CartItem item : cartItems) item.setSelected(isChecked);
                adapter.updateItems(cartItems);
                updateSelectionUI();
            });
        }

        if (btnReserveSelected != null) {
            // Reserve and remove buttons are never shown together; editMode picks which one
            // appears.
            btnReserveSelected.setVisibility(editMode ? View.GONE : View.VISIBLE);
            btnReserveSelected.setEnabled(!selected.isEmpty()); btnReserveSelected.setAlpha(selected.isEmpty() ? 0.5f : 1f);
        }
        if (btnRemoveSelected != null) {
            btnRemoveSelected.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // The remove button is also disabled while a bulk removal runs, but its alpha follows
            // only the selection, so it can look active while disabled.
            btnRemoveSelected.setEnabled(!selected.isEmpty() && !removalInProgress); btnRemoveSelected.setAlpha(selected.isEmpty() ? 0.5f : 1f);
        }
    }

    /**
     * The title uses the singular for exactly one item; for example, 3 selected gives "Remove 3
     * items?".
     */
    private void showRemoveConfirmDialog(final List<CartItem> selectedItems) {
        int count = selectedItems.size();
        new AlertDialog.Builder(this)
                .setTitle(count == 1 ? "Remove 1 item?" : "Remove " + count + " items?")
                .setMessage("Removed items cannot be recovered.")
                .setPositiveButton("Remove", (d, w) -> bulkRemoveItems(selectedItems))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Sends one remove request per selected item and reports once, after the last reply; the
     * caller must pass a non-empty list.
     */
    private void bulkRemoveItems(final List<CartItem> selectedItems) {
        // Guards against a second confirm arriving before the first batch finishes.
        if (removalInProgress) return;
        removalInProgress = true;
        updateSelectionUI();

        ApiService api = RetrofitClient.getClient(this).create(ApiService.class);
        // Single-element arrays let the anonymous callbacks change these shared counters, since
        // captured locals must be effectively final.
        final int[] remaining = {selectedItems.size()};
        final int[] successCount = {0};
        final String[] firstError = {null};

        for (final CartItem item : selectedItems) {
            api.removeCartItem(item.getReservationCartId()).enqueue(new Callback<ApiResponse>() {
                @Override public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        // Only items the server confirms are taken out of the local list; failed
                        // items stay and remain selected.
                        successCount[0]++; cartItems.remove(item);
                    } else if (firstError[0] == null) {
                        // Only the first failure's message is kept; later failures add to the
                        // count shortfall but not to the text.
                        firstError[0] = ApiErrorUtil.extractMessage(response, "Could not remove \"" + item.getBook().getTitle() + "\".");
                    }
                    finishOne();
                }
                @Override public void onFailure(Call<ApiResponse> call, Throwable t) {
                    if (firstError[0] == null) firstError[0] = "Error: " + t.getMessage(); finishOne();
                }
                // Every reply, successful or failed, goes through here exactly once, so the
                // counter reaches zero after the last of the requests; for example, 3 items count
                // 3, 2, 1, 0 and report on the third reply.
                private void finishOne() {
                    remaining[0]--;
                    if (remaining[0] <= 0) runOnUiThread(() -> onBulkRemoveComplete(selectedItems.size(), successCount[0], firstError[0]));
                }
            });
        }
    }

    /**
     * Receives the batch size, the number confirmed and the first error message, if any.
     */
    private void onBulkRemoveComplete(int total, int successCount, String firstError) {
        removalInProgress = false;
        // Edit mode is left only when every item was removed; after a partial failure it stays on
        // so the remaining selected items can be retried.
        if (successCount == total && btnEditCart != null) {
            editMode = false; btnEditCart.setText("Edit");
        }
        // The list was already changed by the callbacks; this redraw and summary refresh also
        // re-enables the remove button now that the flag is cleared.
        adapter.updateItems(cartItems); updateSummary();
        // Three outcomes: all removed gives success, some removed gives, for example, "2 of 3
        // removed." plus the first error, and none removed gives the first error or a generic
        // message.
        if (successCount == total) {
            SnackbarUtil.showSuccess(findViewById(android.R.id.content), total == 1 ? "1 item removed." : successCount + " items removed.");
        } else if (successCount > 0) {
            SnackbarUtil.showError(findViewById(android.R.id.content), successCount + " of " + total + " removed. " + (firstError != null ? firstError : "Some items could not be removed."));
        } else {
            SnackbarUtil.showError(findViewById(android.R.id.content), firstError != null ? firstError : "Could not remove items. Please try again.");
        }
    }

    /**
     * Builds a dialog asking for one pickup date and time that apply to every selected item;
     * confirming closes it and sends the reservations.
     */
    private void showBatchReserveDialog(final List<CartItem> selectedItems) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_batch_reserve, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();
        // A transparent window background lets the inflated layout's own background and shape show
        // instead of the default dialog frame.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        RelativeLayout btnSelectDate = dialogView.findViewById(R.id.btnBatchSelectDate);
        TextView tvSelectedDate = dialogView.findViewById(R.id.tvBatchSelectedDate);
        Spinner spinnerPickupTime = dialogView.findViewById(R.id.spinnerBatchPickupTime);
        MaterialButton btnCancel = dialogView.findViewById(R.id.btnBatchCancel);
        MaterialButton btnConfirm = dialogView.findViewById(R.id.btnBatchConfirm);

        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // The picked day's fields are written into this calendar, which the confirm handler
        // formats as the pickup date.
        Calendar calendar = Calendar.getInstance();
        // Tracks whether the user has picked a date, since the calendar starts at the current date
        // and cannot show that on its own.
        final boolean[] dateSelectedHolder = {false};

        // The first entry of the pickup time array is treated as a placeholder: it is drawn grey
        // in the closed spinner and rejected on confirm.
        String[] times = getResources().getStringArray(R.array.pickup_times);
        ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, times) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f); tv.setTextColor(Color.parseColor(position == 0 ? "#94A3B8" : "#0F172A")); return tv;
            }
            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f); tv.setTextColor(Color.parseColor("#0F172A")); return tv;
            }
        };
        timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Starting on position 0 forces the user to choose a real time before confirming.
        spinnerPickupTime.setAdapter(timeAdapter); spinnerPickupTime.setSelection(0);

        btnSelectDate.setOnClickListener(v -> {
            // DateValidatorPointForward.now() disables past days in the picker, and today is
            // preselected.
            CalendarConstraints.Builder constraintsBuilder = new CalendarConstraints.Builder().setValidator(DateValidatorPointForward.now());
            MaterialDatePicker<Long> datePicker = MaterialDatePicker.Builder.datePicker().setTitleText("Select Pickup Date").setCalendarConstraints(constraintsBuilder.build()).setSelection(MaterialDatePicker.todayInUtcMilliseconds()).build();
            datePicker.addOnPositiveButtonClickListener(selectionUtcMillis -> {
                // The picker returns midnight UTC of the chosen day, so year, month and day are
                // read in UTC and copied into the local calendar; this keeps the same calendar day
                // in zones behind UTC, where converting the instant directly would give the
                // previous day.
                Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC")); utcCal.setTimeInMillis(selectionUtcMillis);
                calendar.set(Calendar.YEAR, utcCal.get(Calendar.YEAR)); calendar.set(Calendar.MONTH, utcCal.get(Calendar.MONTH)); calendar.set(Calendar.DAY_OF_MONTH, utcCal.get(Calendar.DAY_OF_MONTH));
                dateSelectedHolder[0] = true; tvSelectedDate.setText(sdfDate.format(calendar.getTime())); tvSelectedDate.setTextColor(Color.parseColor("#0F172A"));
            });
            datePicker.show(getSupportFragmentManager(), "BATCH_PICKUP_DATE_PICKER");
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnConfirm.setOnClickListener(v -> {
            // Both checks keep the dialog open and show the message inside it, so the selection is
            // not lost.
            if (!dateSelectedHolder[0]) { SnackbarUtil.showError(dialogView, "Please select a pickup date."); return; }
            if (spinnerPickupTime.getSelectedItemPosition() == 0) { SnackbarUtil.showError(dialogView, "Please select a pickup time."); return; }
            // The time is sent in 24-hour form; for example, "02:30 PM" becomes "14:30" where the
            // locale uses AM/PM markers.
            String pickupDate = sdfDate.format(calendar.getTime()); String pickupTime = convertTo24Hour(spinnerPickupTime.getSelectedItem().toString());
            dialog.dismiss(); submitBatchReservation(selectedItems, pickupDate, pickupTime);
        });
        dialog.show();
    }

    /**
     * When parsing fails, for example because the text does not match "hh:mm a" in the default
     * locale, the display text is returned unchanged.
     */
    private String convertTo24Hour(String displayTime) {
        try { SimpleDateFormat input = new SimpleDateFormat("hh:mm a", Locale.getDefault()); SimpleDateFormat output = new SimpleDateFormat("HH:mm", Locale.getDefault()); return output.format(input.parse(displayTime)); } catch (Exception e) { return displayTime; }
    }

    /**
     * Sends one reservation request per selected item and reports once, after the last reply; the
     * caller always passes a non-empty list.
     */
    private void submitBatchReservation(final List<CartItem> selectedItems, String pickupDate, String pickupTime) {
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        SnackbarUtil.showInfo(findViewById(android.R.id.content), "Submitting reservations...");

        final int[] remaining = {selectedItems.size()};
        final int[] successCount = {0};
        final String[] firstError = {null};

        for (final CartItem item : selectedItems) {
            // Each request carries the book's ISBN, the item's quantity, the shared date and time,
            // and the cart entry id.
            ReservationRequest req = new ReservationRequest(item.getBook().getIsbn(), item.getQuantity(), pickupDate, pickupTime, item.getReservationCartId());
            apiService.reserveBook(req).enqueue(new Callback<ApiResponse>() {
                @Override public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        // A reserved item is removed from the local cart list, so it disappears
                        // from the screen after the batch completes.
                        successCount[0]++; cartItems.remove(item);
                    } else if (firstError[0] == null) {
                        // A server message in the body is preferred; when the body is null, as
                        // Retrofit gives for non-2xx responses, the message is taken from the
                        // error response or a per-title default.
                        firstError[0] = response.body() != null ? response.body().getMessage() : ApiErrorUtil.extractMessage(response, "Could not reserve \"" + item.getBook().getTitle() + "\".");
                    }
                    finishOne();
                }
                @Override public void onFailure(Call<ApiResponse> call, Throwable t) {
                    if (firstError[0] == null) firstError[0] = "Error: " + t.getMessage(); finishOne();
                }
                // Same countdown as in bulk removal: each reply decrements once, and the reply
                // that brings the count to zero posts the summary to the UI thread.
                private void finishOne() {
                    remaining[0]--;
                    if (remaining[0] <= 0) runOnUiThread(() -> onBatchReservationComplete(selectedItems.size(), successCount[0], firstError[0]));
                }
            });
        }
    }

    /**
     * Unlike bulk removal this leaves edit mode untouched, because reserving is only offered
     * outside edit mode.
     */
    private void onBatchReservationComplete(int total, int successCount, String firstError) {
        adapter.updateItems(cartItems); updateSummary();
        if (successCount == total) {
            SnackbarUtil.showSuccess(findViewById(android.R.id.content), total == 1 ? "Reservation submitted successfully." : successCount + " reservations submitted successfully.");
        } else if (successCount > 0) {
            // A partial result reports, for example, "2 of 3 reserved." followed by the first
            // error or a generic note.
            SnackbarUtil.showError(findViewById(android.R.id.content), successCount + " of " + total + " reserved. " + (firstError != null ? firstError : "Some books could not be reserved."));
        } else {
            SnackbarUtil.showError(findViewById(android.R.id.content), firstError != null ? firstError : "Could not submit reservations. Please try again.");
        }
    }

    private void startNotificationPolling() {
        // The runnable fetches the unread count and then posts itself again after 30 000 ms, so
        // polling runs once right away and then every thirty seconds until onDestroy removes it.
        pollingRunnable = new Runnable() { @Override public void run() { NotificationHelper.fetchNotifications(MyCartActivity.this, borrowerId, MyCartActivity.this::updateNotifBadge); pollingHandler.postDelayed(this, 30000L); } };
        pollingHandler.post(pollingRunnable);
    }

    /**
     * Receives the unread count from both the polling fetch and the notification popup.
     */
    private void updateNotifBadge(int unreadCount) {
        TextView tvNotifBadge = findViewById(R.id.tvNotifBadge);
        if (tvNotifBadge != null) {
            // A zero or negative count hides the badge with INVISIBLE, which keeps its layout
            // space so nearby views do not shift.
            if (unreadCount > 0) { tvNotifBadge.setVisibility(View.VISIBLE); tvNotifBadge.setText(String.valueOf(unreadCount)); }
            else tvNotifBadge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Logout is handed to LogoutHelper, the cart entry does nothing, and every other known entry
     * opens its activity.
     */
    private void handleNavigation(int itemId) {
        if (itemId == R.id.nav_logout) LogoutHelper.confirmAndLogout(this);
        else if (itemId == R.id.nav_cart) return;
        else {
            // The transactions screen is reached from two entries and told which list to show
            // through the "FILTER" extra.
            Class<?> activityClass = null; String filter = null;
            if (itemId == R.id.nav_dashboard) activityClass = DashboardActivity.class;
            else if (itemId == R.id.nav_opac) activityClass = OpacActivity.class;
            else if (itemId == R.id.nav_account) activityClass = BorrowerAccountActivity.class;
            else if (itemId == R.id.nav_ebook) activityClass = EBookSharingActivity.class;
            else if (itemId == R.id.nav_forum) activityClass = DiscussionForumActivity.class;
            else if (itemId == R.id.nav_borrowed_books) { activityClass = TransactionsActivity.class; filter = "BORROWED"; }
            else if (itemId == R.id.nav_my_reservations) { activityClass = TransactionsActivity.class; filter = "RESERVATION"; }
            else if (itemId == R.id.nav_reports) activityClass = LostDamageReportsActivity.class;
            else if (itemId == R.id.nav_fines) activityClass = OverdueFinesActivity.class;
            else if (itemId == R.id.nav_recommendations) activityClass = RecommendationsActivity.class;
            // An unknown item id leaves activityClass null, so nothing is started and this
            // activity stays open.
            if (activityClass != null) {
                Intent intent = new Intent(MyCartActivity.this, activityClass);
                if (filter != null) intent.putExtra("FILTER", filter);
                // This activity finishes after starting the next one, so Back from there does not
                // return to the cart.
                startActivity(intent); finish();
            }
        }
    }

    /**
     * Removing the pending runnable stops the 30-second loop; otherwise it would keep posting
     * itself after the activity is gone.
     */
    @Override protected void onDestroy() { super.onDestroy(); if (pollingRunnable != null) pollingHandler.removeCallbacks(pollingRunnable); }
    /**
     * Back closes an open drawer first, and only leaves the screen when the drawer is already
     * closed.
     */
    @Override public void onBackPressed() { if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START); else super.onBackPressed(); }
}
