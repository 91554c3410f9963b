/*
 * Drives MyCartActivity under Robolectric against a freshly reset test server and checks that the
 * screen and the server's cart agree. Each test starts signed in and seeds the cart through
 * ApiService in cartWith before the activity is built. It then clicks row buttons, checkboxes and
 * dialogs, and compares the result with serverCart. reserveSelected walks the batch dialog's
 * checks in order: confirm with no date, pick a date, confirm with no time, pick a slot. The tests
 * that reserve branch on whether today is a Sunday, because the picker offers today first and the
 * server refuses that day.
 */
package com.example.borrowersapp;

import static com.example.borrowersapp.TestSupport.freshServer;
import static com.example.borrowersapp.TestSupport.row;
import static com.example.borrowersapp.TestSupport.signIn;
import static com.example.borrowersapp.TestSupport.snackbarIn;
import static com.example.borrowersapp.TestSupport.text;
import static com.example.borrowersapp.TestSupport.waitFor;
import static com.example.borrowersapp.TestSupport.waitForSnackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The reservation cart (MyCartActivity) against the server's cart. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {
    /**
     * ISBNs in the seeded catalogue; the tests rely on EFFECTIVE_JAVA having two copies, which the
     * "2 available" assertion below confirms.
     */
    private static final String EFFECTIVE_JAVA = "978-0134685991";
    private static final String SAPIENS = "978-0062316097";
    private static final String BRIEF_HISTORY = "978-0553380163"; // its one copy is on loan
    /**
     * Client built after signIn from the app context; the tests use it to seed and inspect the
     * cart without going through the screen.
     */
    private ApiService api;

    @Before
    public void signedIn() {
        // The reset has to come first, because signIn and every later call depend on the server's
        // seeded state.
        freshServer();
        signIn();
        api = RetrofitClient.getClient(TestSupport.app()).create(ApiService.class);
    }

    /**
     * Adds each ISBN with quantity 1 before the activity is built, so its first load already sees
     * them. It then waits for the summary to match the argument count, e.g. three ISBNs give "In
     * Cart: 3" and none gives "In Cart: 0".
     */
    private MyCartActivity cartWith(String... isbns) throws Exception {
        for (String isbn : isbns) assertTrue(api.addToCart(new CartAddRequest(isbn, 1)).execute().isSuccessful());
        MyCartActivity cart = Robolectric.buildActivity(MyCartActivity.class).setup().get();
        waitFor(() -> text(cart, R.id.tvSummary).equals("In Cart: " + isbns.length));
        return cart;
    }

    /**
     * Reads the cart straight from the server as "isbn xN" strings, e.g. "978-0134685991 x2", so
     * tests can compare with contains or equals without the UI.
     */
    private List<String> serverCart() throws Exception {
        List<String> rows = new ArrayList<>();
        for (CartEntry e : api.getCart().execute().body().getItems()) rows.add(e.getBook().getIsbn() + " x" + e.getQuantity());
        return rows;
    }

    /**
     * Finds the RecyclerView row whose ISBN text equals the given ISBN.
     */
    private static View rowOf(MyCartActivity cart, String isbn) {
        return row(cart.findViewById(R.id.rvCart), R.id.tvIsbn, isbn);
    }

    /**
     * Ticks the row's checkbox directly, which is what drives the selected count and the reserve
     * button.
     */
    private static void select(MyCartActivity cart, String isbn) {
        ((CheckBox) rowOf(cart, isbn).findViewById(R.id.cbSelect)).setChecked(true);
    }

    /** Opens the batch dialog, picks the first offered day (today) and the 9 o'clock slot. */
    private static String reserveSelected(MyCartActivity cart) {
        // Opening the dialog makes it the latest dialog that ShadowDialog records, which the next
        // line relies on.
        cart.findViewById(R.id.btnReserveSelected).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The validation snackbars appear inside the dialog's window, so later waits look for them
        // under the dialog's root view, not the activity.
        View root = dialog.findViewById(R.id.btnBatchConfirm).getRootView();

        // Confirming with nothing chosen must stop at the first check, the missing date.
        dialog.findViewById(R.id.btnBatchConfirm).performClick();
        waitFor(() -> "Please select a pickup date.".equals(snackbarIn(root)));

        // The picker is a fragment tagged BATCH_PICKUP_DATE_PICKER on the activity's fragment
        // manager; idle lets it show before the lookup, and confirming keeps its preselected day.
        dialog.findViewById(R.id.btnBatchSelectDate).performClick();
        TestSupport.idle();
        DialogFragment picker = (DialogFragment) cart.getSupportFragmentManager().findFragmentByTag("BATCH_PICKUP_DATE_PICKER");
        picker.getDialog().findViewById(com.google.android.material.R.id.confirm_button).performClick();
        TestSupport.idle();
        // With a date but no time, the second check fires.
        dialog.findViewById(R.id.btnBatchConfirm).performClick();
        waitFor(() -> "Please select a pickup time.".equals(snackbarIn(root)));

        ((Spinner) dialog.findViewById(R.id.spinnerBatchPickupTime)).setSelection(2);
        // With both fields set, confirm must close the dialog at once; the server's answer arrives
        // later as a snackbar on the activity.
        dialog.findViewById(R.id.btnBatchConfirm).performClick();
        assertFalse(dialog.isShowing());
        // Returns today as an ISO string so callers can test for Sunday; this matches only while
        // the picker's default is LocalDate.now().
        return LocalDate.now().toString();
    }


    @Test
    public void cartListsChangesSelectsAndReservesOnTheServer() throws Exception {
        // Seeds three books, then checks the row fields, the quantity limits, removal, selection
        // and reservation, each against serverCart.
        MyCartActivity cart = cartWith("978-0141439518", EFFECTIVE_JAVA, SAPIENS);
        View java = rowOf(cart, EFFECTIVE_JAVA);
        assertEquals("Effective Java", ((TextView) java.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Joshua Bloch", ((TextView) java.findViewById(R.id.tvAuthor)).getText().toString());
        // The copy count shown here is the ceiling that the plus button keeps to below.
        assertEquals("2 available", ((TextView) java.findViewById(R.id.tvAvailable)).getText().toString());

        // Quantity stays within 1 and the copies, and the server keeps it.
        java.findViewById(R.id.btnQtyMinus).performClick();
        // The minus click above leaves 1, the floor. The first plus gives 2, and the second is
        // capped by the two copies, so the row reads 2.
        java.findViewById(R.id.btnQtyPlus).performClick();
        java.findViewById(R.id.btnQtyPlus).performClick();
        assertEquals("2", ((TextView) java.findViewById(R.id.tvQuantity)).getText().toString());
        // Quantity changes reach the server asynchronously, so the server cart is polled. Checked
        // exceptions are rethrown as AssertionError because the lambda cannot throw them.
        waitFor(() -> {
            try { return serverCart().contains(EFFECTIVE_JAVA + " x2"); } catch (Exception e) { throw new AssertionError(e); }
        });
        java.findViewById(R.id.btnQtyMinus).performClick(); // back to one: two more books reach the policy's seven
        waitFor(() -> {
            try { return serverCart().contains(EFFECTIVE_JAVA + " x1"); } catch (Exception e) { throw new AssertionError(e); }
        });

        // The row's remove button.
        rowOf(cart, "978-0141439518").findViewById(R.id.btnRemove).performClick();
        // Removal shows up both in the summary and as two rows on the server.
        waitFor(() -> text(cart, R.id.tvSummary).equals("In Cart: 2"));
        assertEquals(2, serverCart().size());

        // With nothing selected, reserving is disabled.
        assertFalse(cart.findViewById(R.id.btnReserveSelected).isEnabled());
        select(cart, EFFECTIVE_JAVA);
        assertEquals("1 selected", text(cart, R.id.tvSelectedCount));
        ((CheckBox) cart.findViewById(R.id.cbSelectAll)).setChecked(true);
        // Select all adds the one unticked row, so "1 selected" becomes "2 selected".
        assertEquals("2 selected", text(cart, R.id.tvSelectedCount));
        assertTrue(cart.findViewById(R.id.btnReserveSelected).isEnabled());

        String day = reserveSelected(cart);
        boolean sunday = LocalDate.parse(day).getDayOfWeek() == DayOfWeek.SUNDAY;
        // On a Sunday the server refuses the whole batch, and the test ends after checking that
        // message.
        if (sunday) {
            waitForSnackbar(cart, "The library is closed on Sundays. Please choose another pickup date.");
            return;
        }
        // On success the cart empties on screen, the empty-state view shows and the server cart is
        // empty.
        waitForSnackbar(cart, "2 reservations submitted successfully.");
        assertEquals("In Cart: 0", text(cart, R.id.tvSummary));
        assertEquals(View.VISIBLE, cart.findViewById(R.id.emptyCartState).getVisibility());
        assertTrue(serverCart().isEmpty());
        List<String> reserved = new ArrayList<>();
        // Keeps only the "Reserve Pending" entries from page 1, each as "copyId xN"; the asserts
        // expect the copy id to be the ISBN.
        for (Transaction t : api.getMyReservations(1).execute().body()) if ("Reserve Pending".equals(t.getStatusText())) reserved.add(t.getCopyId() + " x" + t.getQuantity());
        assertTrue(reserved.contains(EFFECTIVE_JAVA + " x1"));
        assertTrue(reserved.contains(SAPIENS + " x1"));
    }

    @Test
    public void reusedRowShowsNoOtherBooksCover() throws Exception {
        // Two rows, where only the first has a cover. The helper gets positions 0 and 1 and that
        // cover's URL, and false means the row bound for position 1 never shows it.
        MyCartActivity cart = cartWith("978-0132350884", EFFECTIVE_JAVA); // only Clean Code has a cover
        assertFalse(TestSupport.reusedRowShowsTheOldCover(cart.findViewById(R.id.rvCart), 0, 1, "http://127.0.0.1:8000/covers/978-0132350884.png"));
    }

    @Test
    public void failedReloadKeepsTheCartAndSaysSo() throws Exception {
        MyCartActivity cart = cartWith(EFFECTIVE_JAVA);
        freshServer(); // the server forgets every session: the quantity change and the reload are refused

        // With the session gone, the plus click is refused, and the reload that follows is refused
        // too.
        rowOf(cart, EFFECTIVE_JAVA).findViewById(R.id.btnQtyPlus).performClick();

        // A failed reload must not clear the list: the summary stays 1 and the empty state stays
        // hidden.
        waitForSnackbar(cart, "Failed to load your cart.");
        assertEquals("In Cart: 1", text(cart, R.id.tvSummary));
        assertEquals(View.GONE, cart.findViewById(R.id.emptyCartState).getVisibility());
    }

    @Test
    public void refusedQuantityReloadsTheServersValue() throws Exception {
        MyCartActivity cart = cartWith(EFFECTIVE_JAVA);
        // Finds the first Monday after today, e.g. a Saturday gives the day two later, so the
        // reservation falls on an open day.
        LocalDate monday = LocalDate.now().plusDays(1);
        while (monday.getDayOfWeek() != DayOfWeek.MONDAY) monday = monday.plusDays(1);
        // One of the two copies is reserved after the cart was shown.
        assertTrue(api.reserveBook(new ReservationRequest(EFFECTIVE_JAVA, 1, monday.toString(), "10:00")).execute().isSuccessful());

        // The row still shows two copies, so plus is allowed on screen, but the server now has
        // only one free.
        rowOf(cart, EFFECTIVE_JAVA).findViewById(R.id.btnQtyPlus).performClick();

        // The refusal triggers a reload: the quantity settles back at 1 and the available count
        // drops to 1.
        waitForSnackbar(cart, "Only 1 copies are available.");
        waitFor(() -> "1".equals(((TextView) rowOf(cart, EFFECTIVE_JAVA).findViewById(R.id.tvQuantity)).getText().toString()));
        assertEquals("1 available", ((TextView) rowOf(cart, EFFECTIVE_JAVA).findViewById(R.id.tvAvailable)).getText().toString());
    }

    @Test
    public void batchReservationKeepsTheRowTheServerRefuses() throws Exception {
        // The one copy of Brief History is on loan, so one of the two selected rows has to fail.
        MyCartActivity cart = cartWith(EFFECTIVE_JAVA, BRIEF_HISTORY);
        ((CheckBox) cart.findViewById(R.id.cbSelectAll)).setChecked(true);

        boolean sunday = LocalDate.parse(reserveSelected(cart)).getDayOfWeek() == DayOfWeek.SUNDAY;

        if (sunday) { // the picker offers today first, and the library is closed
            waitForSnackbar(cart, "The library is closed on Sundays. Please choose another pickup date.");
            // A refused day leaves both rows on the server.
            assertEquals(2, serverCart().size());
            return;
        }
        // On a partial success only the reserved row leaves; the refused one stays on screen and
        // is the server's only cart row.
        waitForSnackbar(cart, "1 of 2 reserved. No copies of \"A Brief History of Time\" are available.");
        assertEquals("In Cart: 1", text(cart, R.id.tvSummary));
        assertTrue(rowOf(cart, BRIEF_HISTORY) != null);
        assertEquals(List.of(BRIEF_HISTORY + " x1"), serverCart());
    }

    @Test
    public void bulkRemoveAsksFirstAndKeepsWhatFailed() throws Exception {
        MyCartActivity cart = cartWith(EFFECTIVE_JAVA, SAPIENS);
        ((CheckBox) cart.findViewById(R.id.cbSelectAll)).setChecked(true);
        // Edit mode relabels the button "Done" and shows remove in place of reserve.
        cart.findViewById(R.id.btnEditCart).performClick();
        assertEquals("Done", text(cart, R.id.btnEditCart));
        assertEquals(View.VISIBLE, cart.findViewById(R.id.btnRemoveSelected).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.btnReserveSelected).getVisibility());

        // Sapiens leaves the cart elsewhere first, so removing it here fails.
        for (CartEntry e : api.getCart().execute().body().getItems()) {
            // Removes Sapiens through the API while the screen still lists it, so the bulk remove
            // runs into a missing item.
            if (e.getBook().getIsbn().equals(SAPIENS)) api.removeCartItem(e.getReservationCartId()).execute();
        }
        // Bulk removal asks for confirmation first; the positive button goes ahead.
        cart.findViewById(R.id.btnRemoveSelected).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // One of two removed, edit mode stays on, and the stale row stays on screen although the
        // server cart is already empty.
        waitForSnackbar(cart, "1 of 2 removed. That cart item was not found.");
        assertEquals("Done", text(cart, R.id.btnEditCart));
        assertEquals("In Cart: 1", text(cart, R.id.tvSummary));
        assertTrue(serverCart().isEmpty());

        // Removing the stale row again gives the plain not-found message with no count, and the
        // row stays.
        cart.findViewById(R.id.btnRemoveSelected).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForSnackbar(cart, "That cart item was not found.");
        assertEquals("In Cart: 1", text(cart, R.id.tvSummary));
    }
}
