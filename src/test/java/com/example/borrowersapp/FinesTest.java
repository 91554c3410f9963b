/*
 * Drives OverdueFinesActivity against the stub server and checks that the summary, recent
 * activity, payment history and overdue-book views show the amounts the server computes from the
 * seeded loans. Each test signs in, builds the screen through fines and then reads views by id.
 * The tab clicks come in the order the assertions need, because each click changes which layout is
 * visible.
 */
package com.example.borrowersapp;

import static com.example.borrowersapp.TestSupport.freshServer;
import static com.example.borrowersapp.TestSupport.signIn;
import static com.example.borrowersapp.TestSupport.text;
import static com.example.borrowersapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Fines (OverdueFinesActivity): what the server computes from the loans' dates. */
@RunWith(RobolectricTestRunner.class)
public class FinesTest {

    /**
     * freshServer runs before every test, and the amounts asserted below assume the server's
     * seeded loans.
     */
    @Before
    public void seed() {
        freshServer();
    }

    /**
     * The numbers fill in after setup returns, so this blocks until the outstanding total reads
     * exactly the expected text before any other view is checked.
     */
    private static OverdueFinesActivity fines(String outstanding) {
        OverdueFinesActivity activity = Robolectric.buildActivity(OverdueFinesActivity.class).setup().get();
        waitFor(() -> text(activity, R.id.tvSummaryOutstanding).equals(outstanding));
        return activity;
    }

    /**
     * Reads a TextView in the row-th child of a list layout. An index past the end gives a null
     * child, which fails with a NullPointerException rather than an assertion message.
     */
    private static String rowText(ViewGroup list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void summaryHistoryAndOverdueBooksShowTheServersFines() {
        signIn();
        // 3 days overdue now (15.00) and 4 days late, unpaid (20.00); 3 days late, paid (15.00).
        OverdueFinesActivity activity = fines("₱35.00");
        // Outstanding is the two unpaid fines, 15.00 + 20.00 = 35.00. Adding the paid 15.00 gives
        // the 50.00 total, and 15 / 50 is the 30 percent shown by both the bar and the label.
        assertEquals("₱15.00", text(activity, R.id.tvSummaryTotalPaid));
        assertEquals("₱50.00", text(activity, R.id.tvSummaryTotalFines));
        assertEquals("Outstanding Balance", text(activity, R.id.tvAccountStatusTitle));
        assertEquals(30, ((LinearProgressIndicator) activity.findViewById(R.id.progressPayment)).getProgress());
        assertEquals("30% paid", text(activity, R.id.tvPaymentProgressLabel));

        ViewGroup recent = activity.findViewById(R.id.llRecentActivityList);
        assertEquals(3, recent.getChildCount());
        assertEquals("Discrete Mathematics and Its Applications", rowText(recent, 0, R.id.tvActivityBookTitle));
        assertEquals("Unpaid", rowText(recent, 0, R.id.tvActivityStatus));
        // Row 1's date is compared with today minus 14 days, so the expected text moves with the
        // clock instead of being fixed.
        assertEquals(LocalDate.now().minusDays(14).toString(), rowText(recent, 1, R.id.tvActivityDate));
        assertEquals("Paid", rowText(recent, 2, R.id.tvActivityStatus));

        // Payment history orders its rows differently from recent activity, with the paid fine
        // first and the unpaid 20.00 second.
        activity.findViewById(R.id.btnPaymentHistory).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutPaymentHistory).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutFinesSummary).getVisibility());
        ViewGroup payments = activity.findViewById(R.id.llPaymentHistoryList);
        assertEquals("Paid", rowText(payments, 0, R.id.tvPaymentStatus));
        assertEquals("Unpaid", rowText(payments, 1, R.id.tvPaymentStatus));
        assertEquals("₱20.00", rowText(payments, 1, R.id.tvPaymentAmount));

        activity.findViewById(R.id.btnOverdueBooks).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutOverdueBooks).getVisibility());
        // Only the loan that is still overdue counts as active, so the summary shows one book and
        // 15.00, not the late-returned 20.00. The toggle then swaps containers and lists both late
        // returns.
        assertEquals("1 Book · ₱15.00 Outstanding", text(activity, R.id.tvActiveOverdueSummary));
        assertEquals("3 days", rowText(activity.findViewById(R.id.llOverdueBooksList), 0, R.id.tvFineDaysOverdue));
        activity.findViewById(R.id.tvOverdueToggleHistory).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llHistoryOverdueContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llActiveOverdueContainer).getVisibility());
        assertEquals("2 Records · ₱15.00 Paid", text(activity, R.id.tvOverdueHistorySummary));
    }

    @Test
    public void withoutFinesTheAccountIsInGoodStanding() {
        // This seeded account has no fines, so the empty-state views of all three sections show.
        signIn("jose.reyes@campus.example", "library456");
        OverdueFinesActivity activity = fines("₱0.00");
        assertEquals("Account in Good Standing", text(activity, R.id.tvAccountStatusTitle));
        assertEquals("No fines recorded", text(activity, R.id.tvPaymentProgressLabel));
        assertEquals("0 Books · ₱0.00 Outstanding", text(activity, R.id.tvActiveOverdueSummary));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutOverdueEmpty).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvRecentActivityEmpty).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvHistoryEmpty).getVisibility());
    }
}
