/*
 * Drives the report form and the reports list in Robolectric against the local LibraryServer.
 * Before each test the server is put back to its seed and the default account signs in. Each test
 * builds fresh activities, clicks and types through TestSupport, and then does one of two things:
 * it polls the main looper until a snackbar text or a finishing flag appears, or it reads the
 * stored reports straight from the server. The last test needs no screen; it checks only how Gson
 * turns a report's Status text into Report.Status.
 */
package com.example.borrowersapp;

import static com.example.borrowersapp.TestSupport.click;
import static com.example.borrowersapp.TestSupport.freshServer;
import static com.example.borrowersapp.TestSupport.nextStarted;
import static com.example.borrowersapp.TestSupport.row;
import static com.example.borrowersapp.TestSupport.signIn;
import static com.example.borrowersapp.TestSupport.type;
import static com.example.borrowersapp.TestSupport.waitFor;
import static com.example.borrowersapp.TestSupport.waitForSnackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Lost / damage reports: the form, the server's refusals and the reports list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp") // room for every row of the lists
public class ReportsTest {

    @Before
    public void signedIn() {
        // The reset comes first because it also drops every session; signing in and then resetting
        // would leave the app holding a token the server no longer knows.
        freshServer();
        signIn();
    }

    /**
     * Opens the form with the loan id under TRANSACTION_ID; setup() carries the activity through
     * create, start and resume, so its views can be clicked at once. Every call gives a separate
     * activity.
     */
    private static ReportIncidentActivity form(int transactionId) {
        Intent intent = new Intent(TestSupport.app(), ReportIncidentActivity.class)
                .putExtra("TRANSACTION_ID", transactionId).putExtra("BOOK_TITLE", "Clean Code");
        return Robolectric.buildActivity(ReportIncidentActivity.class, intent).setup().get();
    }

    @Test
    public void reportIsFiledOnceAndListedAsActive() throws Exception {
        ReportIncidentActivity form = form(1);
        click(form, R.id.btnTypeDamaged);
        type(form, R.id.etReportDescription, "Pages 40-52 are torn.");
        click(form, R.id.btnSubmitReport);
        // After a successful submit the form finishes and starts the reports screen, which the
        // intent check confirms.
        waitFor(form::isFinishing);
        Intent next = nextStarted(form);
        assertEquals(LostDamageReportsActivity.class.getName(), next.getComponent().getClassName());

        // Reads what the server stored through the app's own Retrofit client. The server appends
        // each new report to its list and returns them in that order, so the last row is the one
        // just filed.
        List<Report> reports = RetrofitClient.getClient(TestSupport.app()).create(ApiService.class).getIncidentReports(1).execute().body();
        Report filed = reports.get(reports.size() - 1);
        assertEquals(1, filed.getTransactionId());
        assertEquals("Damaged", filed.getReportType());
        assertEquals(Report.Status.PENDING, filed.getStatus());

        // A second report on the same loan, while the first is still pending, must be refused with
        // this exact text.
        ReportIncidentActivity again = form(1);
        type(again, R.id.etReportDescription, "And the cover.");
        click(again, R.id.btnSubmitReport);
        waitForSnackbar(again, "You already have a pending report for this book.");
    }

    @Test
    public void formRefusesWhatCannotBeReported() {
        // Loan 3 is not an active loan of the signed-in account, so the server answers 404 with
        // this message, which the form shows as it came.
        ReportIncidentActivity returnedLoan = form(3);
        type(returnedLoan, R.id.etReportDescription, "Lost it.");
        click(returnedLoan, R.id.btnSubmitReport);
        waitForSnackbar(returnedLoan, "This transaction is no longer active.");

        ReportIncidentActivity blank = form(1);
        click(blank, R.id.btnSubmitReport);
        // No looper runs between the click and this check, so the empty description must be caught
        // during the click itself, before any request.
        assertEquals("Please enter a description.", ((EditText) blank.findViewById(R.id.etReportDescription)).getError().toString());

        // A loan id of 0 gets its own message and must not open the reports screen the way a
        // successful submit does.
        ReportIncidentActivity noLoan = form(0);
        click(noLoan, R.id.btnSubmitReport);
        waitForSnackbar(noLoan, "Invalid transaction.");
        assertNull(nextStarted(noLoan));
    }

    @Test
    public void pendingReportsAreActiveAndTheRestAreHistory() {
        LostDamageReportsActivity activity = Robolectric.buildActivity(LostDamageReportsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvReports);
        // The list fills only after the server's reply, so the test polls the item count; with
        // history off, only the single pending report is listed.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Discrete Mathematics and Its Applications",
                ((TextView) list.getChildAt(0).findViewById(R.id.tvReportBookTitle)).getText().toString());

        activity.findViewById(R.id.tvReportToggleHistory).performClick();
        // After the toggle the looper is drained once rather than polled, so the history rows must
        // be ready without waiting on a further reply.
        TestSupport.idle();
        assertEquals(2, list.getAdapter().getItemCount());
        View rejected = row(list, R.id.tvReportBookTitle, "Linear Algebra Done Right");
        TextView step = rejected.findViewById(R.id.tvStepResolvedLabel);
        assertEquals("Rejected", step.getText().toString());
        // A rejected report colours its last step label with exactly this value and shows the
        // report's remarks underneath.
        assertEquals(Color.parseColor("#DC2626"), step.getCurrentTextColor());
        assertEquals("The cover was already torn when lent; no fee.",
                ((TextView) rejected.findViewById(R.id.tvRejectionRemarks)).getText().toString());
        View approved = row(list, R.id.tvReportBookTitle, "Design Patterns");
        // An approved report hides the remarks block and labels its last step Resolved rather than
        // Approved.
        assertEquals(View.GONE, approved.findViewById(R.id.layoutRejectionRemarks).getVisibility());
        assertEquals("Resolved", ((TextView) approved.findViewById(R.id.tvStepResolvedLabel)).getText().toString());
    }

    @Test
    public void statusTextMapsToAStep() {
        Gson gson = new Gson();
        // Matching ignores case, so approved and REJECTED both map. Text that names no known step
        // falls back to PENDING, and so does a missing Status field.
        assertEquals(Report.Status.APPROVED, gson.fromJson("{\"Status\":\"approved\"}", Report.class).getStatus());
        assertEquals(Report.Status.REJECTED, gson.fromJson("{\"Status\":\"REJECTED\"}", Report.class).getStatus());
        assertEquals(Report.Status.PENDING, gson.fromJson("{\"Status\":\"Under review\"}", Report.class).getStatus());
        assertEquals(Report.Status.PENDING, gson.fromJson("{}", Report.class).getStatus());
    }
}
