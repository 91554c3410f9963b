/*
 * Checks the navigation drawer shared by the signed-in screens: each menu item's target and FILTER
 * extra, the header filled from the cached profile, the bell after repeated resumes, and logout.
 * select() fires a menu item through the NavigationView's menu and returns the next started
 * Intent, or null when nothing starts. Every test begins from a reset server and a fresh sign-in.
 */
package com.example.borrowersapp;

import static com.example.borrowersapp.TestSupport.freshServer;
import static com.example.borrowersapp.TestSupport.nextStarted;
import static com.example.borrowersapp.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The drawer of the signed-in screens: header, menu, bell and logout. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Before
    public void signedIn() {
        freshServer();
        signIn();
    }

    /**
     * Fires the item as if tapped and reports what it launched, or null if it launched nothing.
     */
    private static Intent select(Activity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        return nextStarted(activity);
    }

    @Test
    public void eachMenuItemOpensItsScreenWithItsFilter() {
        // Each row holds the menu id, the expected screen and the expected FILTER extra or null;
        // the two TransactionsActivity rows differ only by their filter.
        Object[][] table = {
                {R.id.nav_account, BorrowerAccountActivity.class, null},
                {R.id.nav_opac, OpacActivity.class, null},
                {R.id.nav_ebook, EBookSharingActivity.class, null},
                {R.id.nav_forum, DiscussionForumActivity.class, null},
                {R.id.nav_borrowed_books, TransactionsActivity.class, "BORROWED"},
                {R.id.nav_my_reservations, TransactionsActivity.class, "RESERVATION"},
                {R.id.nav_reports, LostDamageReportsActivity.class, null},
                {R.id.nav_fines, OverdueFinesActivity.class, null},
                {R.id.nav_recommendations, RecommendationsActivity.class, null},
                {R.id.nav_cart, MyCartActivity.class, null}};
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // All items are fired in turn on one dashboard, and the extra is compared even when the
        // expected value is null.
        for (Object[] row : table) {
            Intent next = select(dashboard, (Integer) row[0]);
            assertEquals(((Class<?>) row[1]).getName(), next.getComponent().getClassName());
            assertEquals(row[2], next.getStringExtra("FILTER"));
        }
        assertNull("the dashboard item stays here", select(dashboard, R.id.nav_dashboard));

        // The reports screens send "Borrowed Books" to the borrowed-books list.
        LostDamageReportsActivity reports = Robolectric.buildActivity(LostDamageReportsActivity.class).setup().get();
        // From the reports screen the same item opens BorrowedBooksActivity instead, so the target
        // depends on the host screen.
        assertEquals(BorrowedBooksActivity.class.getName(), select(reports, R.id.nav_borrowed_books).getComponent().getClassName());
    }

    @Test
    public void headerIsFilledAndTheBellIsNotStacked() {
        ActivityController<OpacActivity> controller = Robolectric.buildActivity(OpacActivity.class).setup();
        OpacActivity opac = controller.get();
        NavigationView nav = opac.findViewById(R.id.nav_view);
        // The header shows the cached name and, as the avatar, its first letter.
        assertEquals("Maria Santos", ((TextView) nav.getHeaderView(0).findViewById(R.id.tvUserName)).getText().toString());
        assertEquals("M", ((TextView) nav.getHeaderView(0).findViewById(R.id.tvAvatar)).getText().toString());

        // Two pause and resume cycles; a bell added on each resume would leave more than one child
        // in its frame.
        controller.pause().resume().pause().resume();
        ViewGroup bellFrame = opac.findViewById(R.id.btnNotificationsFrame);
        assertEquals(1, bellFrame.getChildCount());
    }

    @Test
    public void logoutAsksThenClearsTheSessionAndStartsOver() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Logout launches nothing by itself; it first shows a confirm dialog.
        assertNull(select(dashboard, R.id.nav_logout));

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the logout work that follows the confirmation finish before prefs and
        // intents are checked.
        TestSupport.idle();

        SharedPreferences prefs = dashboard.getSharedPreferences("UserPrefs", 0);
        // Both the token and the borrower id must be removed, not just blanked.
        assertFalse(prefs.contains("API_TOKEN"));
        assertFalse(prefs.contains("BORROWER_ID"));
        Intent next = nextStarted(dashboard);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The sign-in screen starts as a new task that clears the old one, so back cannot return
        // to a signed-in screen; only these two flags are masked out and compared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(dashboard.isFinishing());
    }
}
