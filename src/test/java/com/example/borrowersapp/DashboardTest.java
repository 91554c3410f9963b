/*
 * Checks DashboardActivity's counts, fines and loans table, and BorrowerAccountActivity's profile
 * fields, against the freshly seeded server and the signed-in preferences. dashboard() waits until
 * the fines figure leaves ₱0.00, taken as the sign that the borrower's data has arrived. One test
 * reserves through ApiService before building the dashboard, so the first load already includes
 * it.
 */
package com.example.borrowersapp;

import static com.example.borrowersapp.TestSupport.freshServer;
import static com.example.borrowersapp.TestSupport.nextStarted;
import static com.example.borrowersapp.TestSupport.signIn;
import static com.example.borrowersapp.TestSupport.text;
import static com.example.borrowersapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.time.LocalDate;

import librarystub.LibraryServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;

/** Dashboard and account: the borrower's figures, loans table and cached profile. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private LibraryServer server;

    @Before
    public void signedIn() {
        server = freshServer();
        signIn();
    }

    private DashboardActivity dashboard() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The wait only ends because the seeded borrower owes fines; the test below shows they
        // come to ₱35.00.
        waitFor(() -> !text(activity, R.id.tvFinesAmount).equals("₱0.00"));
        return activity;
    }

    @Test
    public void figuresAndLoansAreTheBorrowersOwn() {
        DashboardActivity activity = dashboard();

        // Three loans, one overdue and one due today; pending + reserved reservations; fines 15 overdue now + 20 unpaid.
        assertEquals("3", text(activity, R.id.tvBorrowedCount));
        assertEquals("2", text(activity, R.id.tvReservedCount));
        assertEquals("₱35.00", text(activity, R.id.tvFinesAmount));
        LinearLayout table = activity.findViewById(R.id.tableRowContainer);
        assertEquals(3, table.getChildCount());
        // Every loan row reads Borrowed except the one whose title starts with "Discrete", the
        // overdue loan; the loan due today still reads Borrowed.
        for (int i = 0; i < 3; i++) {
            String title = ((TextView) table.getChildAt(i).findViewById(R.id.tvRowTitle)).getText().toString();
            String status = ((TextView) table.getChildAt(i).findViewById(R.id.tvRowStatus)).getText().toString();
            assertEquals(title.startsWith("Discrete") ? "Overdue" : "Borrowed", status);
        }

        // The profile dropdown leads to the account screen.
        activity.findViewById(R.id.profileDropdown).performClick();
        assertEquals(BorrowerAccountActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void reservedCountsActiveReservationsByQuantity() throws Exception {
        ApiService api = RetrofitClient.getClient(TestSupport.app()).create(ApiService.class);
        LocalDate pickup = LocalDate.now().plusDays(1);
        // Pickup is tomorrow, moved on to Monday when tomorrow is a Sunday, because the server
        // refuses Sundays.
        if (pickup.getDayOfWeek() == DayOfWeek.SUNDAY) pickup = pickup.plusDays(1);
        // Two copies in one request, so the count should rise by two, not one.
        Response<ApiResponse> reply = api.reserveBook(new ReservationRequest("978-0451524935", 2, pickup.toString(), "09:00:00")).execute();
        assertEquals(200, reply.code());

        // 1 pending + 1 reserved + 2 just reserved; the rejected, cancelled and expired ones do not count.
        assertEquals("4", text(dashboard(), R.id.tvReservedCount));
    }

    @Test
    public void accountShowsTheCachedProfile() {
        // The account screen reads the profile cached at sign-in; the test does not wait for the
        // network.
        BorrowerAccountActivity account = Robolectric.buildActivity(BorrowerAccountActivity.class).setup().get();
        assertEquals("Maria Santos", text(account, R.id.tvAccountName));
        assertEquals(TestSupport.EMAIL, text(account, R.id.tvAccountEmail));
        assertEquals("2021-00123", text(account, R.id.tvAccountId));
        assertEquals("BS Computer Science", text(account, R.id.tvDetailProgram));

        // commit writes the blank program at once, before the screen is rebuilt, and the empty
        // value must show as "Not Set".
        TestSupport.app().getSharedPreferences("UserPrefs", 0).edit().putString("PROGRAM", "").commit();
        account = Robolectric.buildActivity(BorrowerAccountActivity.class).setup().get();
        assertEquals("Not Set", text(account, R.id.tvDetailProgram));
    }
}
