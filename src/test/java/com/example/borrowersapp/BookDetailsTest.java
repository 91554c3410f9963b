/*
 * Drives the book details screen under Robolectric against a LibraryServer stub that starts fresh
 * for each test, with a borrower signed in beforehand. Screens are reached the way a user reaches
 * them: the catalogue is loaded and searched, a row is tapped, and the started intent builds the
 * details screen. Server replies arrive asynchronously and are posted to the main thread, so each
 * check waits with waitFor for the text it expects. Reservation tests also compare the dialog's
 * figures with the server's stock.
 */
package com.example.borrowersapp;

import static com.example.borrowersapp.TestSupport.freshServer;
import static com.example.borrowersapp.TestSupport.signIn;
import static com.example.borrowersapp.TestSupport.snackbarIn;
import static com.example.borrowersapp.TestSupport.text;
import static com.example.borrowersapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.time.DayOfWeek;
import java.time.LocalDate;

import librarystub.LibraryServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Book details: the fields, add to cart, and the reservation dialog against the server. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailsTest {
    /**
     * Kept so tests can read stock on the server side, not only what the screen shows.
     */
    private LibraryServer server;

    @Before
    public void signedIn() {
        // A new server for each test, so a reservation made in one test cannot change the counts
        // another expects.
        server = freshServer();
        signIn();
    }

    /** Opens the book's details the way the catalogue does, with every extra from the server's row. */
    private BookDetailsActivity details(String title) {
        OpacActivity opac = Robolectric.buildActivity(OpacActivity.class).setup().get();
        // The first page reports ten books. Load More is pressed until it hides, each press
        // waiting for the count to change, so every page is loaded before the search.
        waitFor(() -> text(opac, R.id.tvBooksFound).equals("10 books found"));
        View loadMore = opac.findViewById(R.id.btnLoadMore);
        while (loadMore.getVisibility() == View.VISIBLE) {
            String before = text(opac, R.id.tvBooksFound);
            loadMore.performClick();
            waitFor(() -> !text(opac, R.id.tvBooksFound).equals(before));
        }
        TestSupport.type(opac, R.id.etSearch, title);
        // There is exactly one match, so the list's first child is the book.
        waitFor(() -> text(opac, R.id.tvBooksFound).equals("1 book found"));
        androidx.recyclerview.widget.RecyclerView list = opac.findViewById(R.id.rvBooks);
        list.getChildAt(0).performClick();
        // The details screen is built from the intent the catalogue started, so it gets the same
        // extras a real tap gives.
        Intent intent = TestSupport.nextStarted(opac);
        return Robolectric.buildActivity(BookDetailsActivity.class, intent).setup().get();
    }

    /** Opens the reservation dialog and waits for the server's counts. */
    private AlertDialog reservationDialog(BookDetailsActivity activity, String remaining) {
        activity.findViewById(R.id.btnReserveBook).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The counts come from a request made when the button is pressed, so the remaining figure
        // is awaited before the dialog is returned.
        waitFor(() -> remaining.equals(((TextView) dialog.findViewById(R.id.tvRemainingAllowed)).getText().toString()));
        return dialog;
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void reservationWithinThePolicyIsConfirmedAndAvailabilityFollows() {
        BookDetailsActivity activity = details("The Elegant Universe");
        assertEquals("978-0393355628", text(activity, R.id.tvIsbn));
        assertEquals("Available · 2 copies", text(activity, R.id.tvStatusLine));

        // The figures fit 7 allowed less 3 loans and 2 reservations, leaving 2. One press of plus
        // takes the quantity from 1 to 2.
        AlertDialog dialog = reservationDialog(activity, "2");
        assertEquals("7", dialogText(dialog, R.id.tvMaxAllowed));
        assertEquals("3", dialogText(dialog, R.id.tvCurrentlyBorrowed));
        assertEquals("2", dialogText(dialog, R.id.tvActiveReservations));
        dialog.findViewById(R.id.btnPlus).performClick();
        assertEquals("2", dialogText(dialog, R.id.tvQuantity));

        // The date picker: today is offered first; a Sunday is not a pickup day.
        dialog.findViewById(R.id.btnSelectDate).performClick();
        TestSupport.idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PICKUP_DATE_PICKER");
        // Confirming the picker without choosing keeps its default, which the next check shows is
        // today.
        picker.getDialog().findViewById(com.google.android.material.R.id.confirm_button).performClick();
        TestSupport.idle();
        LocalDate today = LocalDate.now();
        assertEquals(today.toString(), dialogText(dialog, R.id.tvSelectedDate));
        // The test writes the date straight into the text view, which the dialog reads when
        // confirming.
        if (today.getDayOfWeek() == DayOfWeek.SUNDAY) {
            ((TextView) dialog.findViewById(R.id.tvSelectedDate)).setText(today.plusDays(1).toString());
        }
        ((Spinner) dialog.findViewById(R.id.spinnerPickupTime)).setSelection(2); // 09:00 AM
        TestSupport.idle();

        // Confirming opens a second AlertDialog, and its positive button sends the reservation.
        dialog.findViewById(R.id.btnConfirmReservation).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());

        AlertDialog confirmed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirmed.isShowing());
        // Both shelf copies went to this reservation of two, so the server has none left and the
        // status line follows.
        assertEquals(0, server.availableCopies("978-0393355628"));
        waitFor(() -> text(activity, R.id.tvStatusLine).equals("All copies on loan"));
    }

    @Test
    public void leavingBeforeTheCountArrivesOpensNoDialog() {
        BookDetailsActivity activity = details("The Elegant Universe");
        activity.findViewById(R.id.btnReserveBook).performClick(); // asks the server for the count first
        activity.finish();
        // The shared client's OkHttp dispatcher shows when no call is still running.
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) RetrofitClient.getClient().callFactory()).dispatcher();
        waitFor(() -> calls.runningCallsCount() == 0); // the answer is posted to the main thread
        // Running the main looper delivers the posted reply; since the screen is finished, no
        // dialog may show.
        TestSupport.idle();
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void missingDateOrTimeAndTheLunchHourAreRefusedOnScreen() {
        BookDetailsActivity activity = details("The Elegant Universe");
        AlertDialog dialog = reservationDialog(activity, "2");
        View root = dialog.findViewById(R.id.btnConfirmReservation).getRootView();
        Spinner times = dialog.findViewById(R.id.spinnerPickupTime);

        // With neither a date nor a time chosen, one combined message appears.
        dialog.findViewById(R.id.btnConfirmReservation).performClick();
        waitFor(() -> "Please select pick-up date and time".equals(snackbarIn(root)));

        times.setSelection(5); // 12:00 PM
        TestSupport.idle();
        // Choosing 12:00 PM is undone at once: the spinner returns to position 0 and the
        // lunch-break message shows.
        assertEquals(0, times.getSelectedItemPosition());
        waitFor(() -> String.valueOf(snackbarIn(root)).startsWith("The library is closed for lunch break"));

        times.setSelection(2);
        TestSupport.idle();
        dialog.findViewById(R.id.btnConfirmReservation).performClick();
        // A time alone is not enough, so the date is reported missing.
        waitFor(() -> "Please select pick-up date".equals(snackbarIn(root)));

        ((TextView) dialog.findViewById(R.id.tvSelectedDate)).setText(LocalDate.now().plusDays(1).toString());
        // With a date typed in and the time reset to position 0, only the time is reported
        // missing.
        times.setSelection(0);
        TestSupport.idle();
        dialog.findViewById(R.id.btnConfirmReservation).performClick();
        waitFor(() -> "Please select pick-up time".equals(snackbarIn(root)));
    }

    @Test
    public void theServersRefusalReachesTheUser() {
        BookDetailsActivity activity = details("The Elegant Universe");
        AlertDialog dialog = reservationDialog(activity, "2");
        ((TextView) dialog.findViewById(R.id.tvSelectedDate)).setText(LocalDate.now().minusDays(1).toString());
        ((Spinner) dialog.findViewById(R.id.spinnerPickupTime)).setSelection(2);
        TestSupport.idle();

        // A past date passes the screen's checks, so the request reaches the server, which refuses
        // it.
        dialog.findViewById(R.id.btnConfirmReservation).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestSupport.waitForSnackbar(activity, "The pickup date cannot be in the past.");
        // The refusal takes no copy, so stock stays at 2.
        assertEquals(2, server.availableCopies("978-0393355628"));
    }

    @Test
    public void quantityIsCappedByCopiesAndByThree() {
        BookDetailsActivity oneCopy = details("Elementary Number Theory");
        AlertDialog dialog = reservationDialog(oneCopy, "2");
        // Plus is disabled when only one copy is on the shelf, even though two more books are
        // allowed.
        assertFalse("one copy on the shelf", dialog.findViewById(R.id.btnPlus).isEnabled());
        dialog.dismiss();

        // Jose has one loan: six more allowed, five copies of Sapiens, but three at most.
        signIn("jose.reyes@campus.example", "library456");
        BookDetailsActivity sapiens = details("Sapiens");
        dialog = reservationDialog(sapiens, "6");
        // Four presses from 1 would reach 5, but the quantity stops at 3, below both the 6 allowed
        // and the 5 copies.
        for (int i = 0; i < 4; i++) dialog.findViewById(R.id.btnPlus).performClick();
        assertEquals("3", dialogText(dialog, R.id.tvQuantity));
    }

    @Test
    public void fieldsFallBackAndBorrowedBooksCannotBeReserved() {
        // Only a title and author are given, so the ISBN and publisher show N/A.
        Intent fromRecommendation = new Intent(TestSupport.app(), BookDetailsActivity.class)
                .putExtra("BOOK_TITLE", "Clean Code").putExtra("BOOK_AUTHOR", "Robert C. Martin");
        BookDetailsActivity activity = Robolectric.buildActivity(BookDetailsActivity.class, fromRecommendation).setup().get();
        assertEquals("N/A", text(activity, R.id.tvIsbn));
        assertEquals("N/A", text(activity, R.id.tvPublisher));
        assertEquals("All copies on loan", text(activity, R.id.tvStatusLine));
        // Clean Code is on loan to this borrower: found among the loans by its title.
        waitFor(() -> text(activity, R.id.btnReserveBook).equals("Already Borrowed"));
        assertFalse(activity.findViewById(R.id.btnReserveBook).isEnabled());

        BookDetailsActivity fromCatalogue = details("Effective Java");
        // A book opened from the catalogue can be added to the cart, and the snackbar quotes its
        // title.
        fromCatalogue.findViewById(R.id.btnAddToCart).performClick();
        TestSupport.waitForSnackbar(fromCatalogue, "\"Effective Java\" added to cart");
    }

}
