/*
 * Checks the loans and reservations screens against the seeded library data, driven through
 * TransactionsActivity's FILTER extra and its history toggle. Every load is awaited by polling the
 * header count, whose wording and plural change with the list shown, so each expected count also
 * signals that the reply was applied. Rows are found by book title rather than by position. Their
 * badges, labels and shown or hidden blocks are compared with what the seeded loans and
 * reservations should produce. The last test covers BorrowedBooksActivity's due-date labels and
 * its report button.
 */
package com.example.borrowersapp;

import static com.example.borrowersapp.TestSupport.freshServer;
import static com.example.borrowersapp.TestSupport.nextStarted;
import static com.example.borrowersapp.TestSupport.row;
import static com.example.borrowersapp.TestSupport.signIn;
import static com.example.borrowersapp.TestSupport.text;
import static com.example.borrowersapp.TestSupport.waitFor;
import static com.example.borrowersapp.TestSupport.waitForSnackbar;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Loans and reservations (TransactionsActivity) and the borrowed-books list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp") // room for every row of the lists
public class TransactionsTest {

    @Before
    public void signedIn() {
        // Resetting first also clears every session, so the sign-in that follows gives the only
        // token the server knows.
        freshServer();
        signIn();
    }

    /**
     * filter may be null, which opens the screen without a FILTER extra. count is the header text
     * that means the list for that filter has arrived.
     */
    private static TransactionsActivity open(String filter, String count) {
        Intent intent = new Intent(TestSupport.app(), TransactionsActivity.class);
        if (filter != null) intent.putExtra("FILTER", filter);
        TransactionsActivity activity = Robolectric.buildActivity(TransactionsActivity.class, intent).setup().get();
        waitFor(() -> text(activity, R.id.tvHeaderCount).equals(count));
        return activity;
    }

    /**
     * Text of the view with this id inside one list row.
     */
    private static String field(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void loansShowActiveAndReturnedAndReportOpensTheForm() {
        TransactionsActivity activity = open("BORROWED", "3 Books");
        assertEquals("My Borrowed Books", text(activity, R.id.tvHeaderTitleLarge));
        RecyclerView list = activity.findViewById(R.id.rvTransactions);
        // Rows are looked up by title, since list order is not what these checks are about.
        View cleanCode = row(list, R.id.tvBookTitle, "Clean Code");
        assertEquals("Borrowed", field(cleanCode, R.id.tvStatusBadge));
        assertEquals(View.VISIBLE, cleanCode.findViewById(R.id.layoutBorrowedProgress).getVisibility()); // came from a reservation
        // The server marks an unreturned loan Overdue once today is past its due date, and the
        // badge shows that text.
        assertEquals("Overdue", field(row(list, R.id.tvBookTitle, "Discrete Mathematics and Its Applications"), R.id.tvStatusBadge));

        // The second action button of an active loan opens the report form for that loan, passing
        // its transaction id and its ISBN.
        cleanCode.findViewById(R.id.btnAction2).performClick();
        Intent report = nextStarted(activity);
        assertEquals(ReportIncidentActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(1, report.getIntExtra("TRANSACTION_ID", 0));
        assertEquals("978-0132350884", report.getStringExtra("BOOK_ISBN"));

        activity.findViewById(R.id.tvToggleHistory).performClick();
        // In history the header counts past loans as Records.
        waitFor(() -> text(activity, R.id.tvHeaderCount).equals("2 Records"));
        View returned = row(list, R.id.tvBookTitle, "Linear Algebra Done Right");
        assertEquals("Returned", field(returned, R.id.tvStatusBadge));
        // Seed dates are day offsets from today that the server turns into ISO dates. The expected
        // date is built the same way, 14 days back, so the test holds on any day.
        assertEquals(java.time.LocalDate.now().minusDays(14).toString(), field(returned, R.id.tvDate2Label));
    }

    @Test
    public void reservationsSplitIntoActiveAndHistoryAndPendingOnesCancel() throws Exception {
        TransactionsActivity activity = open("RESERVATION", "2 Reservations");
        RecyclerView list = activity.findViewById(R.id.rvTransactions);
        View pending = row(list, R.id.tvBookTitle, "The Pragmatic Programmer");
        // The other active reservation shows no cancel button; the server cancels only
        // reservations still in Reserve Pending.
        assertEquals(View.GONE, row(list, R.id.tvBookTitle, "Introduction to Algorithms").findViewById(R.id.btnCancelReservation).getVisibility());

        // Cancelling asks for confirmation first. Pressing the positive button of the latest
        // dialog sends the request, and the server then sets the status to Cancelled.
        pending.findViewById(R.id.btnCancelReservation).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForSnackbar(activity, "Reservation cancelled.");
        // The list reloads with one active reservation left, and the header switches to the
        // singular.
        waitFor(() -> text(activity, R.id.tvHeaderCount).equals("1 Reservation"));

        activity.findViewById(R.id.tvToggleHistory).performClick();
        // History now also holds the reservation just cancelled, which makes four.
        waitFor(() -> text(activity, R.id.tvHeaderCount).equals("4 Past Reservations"));
        View rejected = row(list, R.id.tvBookTitle, "Calculus: Early Transcendentals");
        // A rejected reservation reuses the overdue alert block to show its rejection reason.
        assertEquals(View.VISIBLE, rejected.findViewById(R.id.layoutOverdueAlert).getVisibility());
        assertEquals("All copies are set aside for a class reserve.", field(rejected, R.id.tvOverdueText));
        assertEquals("Cancelled", field(row(list, R.id.tvBookTitle, "The Pragmatic Programmer"), R.id.tvStatusBadge));
        assertEquals("Reservation Expired", field(row(list, R.id.tvBookTitle, "Cosmos"), R.id.tvReservationFinalLabel));
    }

    @Test
    public void emptyTabsSayWhatWouldAppear() {
        // Signs in again, this time as an account the test expects to have no reservations at all.
        TestSupport.signIn("jose.reyes@campus.example", "library456");
        TransactionsActivity activity = open("RESERVATION", "0 Reservations");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvEmptyTransactions).getVisibility());
        assertEquals("No active reservations\nBooks you reserve from the library will appear here.", text(activity, R.id.tvEmptyTransactions));
        activity.findViewById(R.id.tvToggleHistory).performClick();
        // The history is empty too. The count still reaches zero, so waiting by count works for
        // empty lists as well.
        waitFor(() -> text(activity, R.id.tvHeaderCount).equals("0 Past Reservations"));
    }

    @Test
    public void borrowedBooksCountDownToTheDueDate() {
        BorrowedBooksActivity activity = Robolectric.buildActivity(BorrowedBooksActivity.class).setup().get();
        // The badge doubles as the sign that the loans have arrived.
        waitFor(() -> text(activity, R.id.tvBorrowedCountBadge).equals("3 Books"));
        RecyclerView list = activity.findViewById(R.id.rvBorrowedBooks);
        View cleanCode = row(list, R.id.tvBorrowedBookTitle, "Clean Code");
        // Due dates are served as offsets from today, so these three labels (days left, overdue,
        // due today) read the same whichever day the test runs.
        assertEquals("2 days remaining", field(cleanCode, R.id.tvBorrowedStatus));
        assertEquals("Overdue", field(row(list, R.id.tvBorrowedBookTitle, "Discrete Mathematics and Its Applications"), R.id.tvBorrowedStatus));
        assertEquals("Due Today", field(row(list, R.id.tvBorrowedBookTitle, "Pride and Prejudice"), R.id.tvBorrowedStatus));

        // This row's report button starts the form with the row's loan id.
        cleanCode.findViewById(R.id.btnReportIncident).performClick();
        Intent report = nextStarted(activity);
        assertEquals(ReportIncidentActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(1, report.getIntExtra("TRANSACTION_ID", 0));
    }
}
