/*
 * Tests the notification bell and its screens against the seeded server, plus NotificationHelper's
 * titles, destinations and relative times on their own. The UI tests start from a dashboard whose
 * badge shows four unread notices, open the dropdown popup and act on its eight rows. Reading or
 * marking all read changes the server's unread count, which later screens show in their own
 * badges. The last two tests feed NotificationHelper notices parsed from JSON and timestamps built
 * from the current clock.
 */
package com.example.borrowersapp;

import static com.example.borrowersapp.TestSupport.freshServer;
import static com.example.borrowersapp.TestSupport.nextStarted;
import static com.example.borrowersapp.TestSupport.signIn;
import static com.example.borrowersapp.TestSupport.text;
import static com.example.borrowersapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The bell: badge, dropdown, mark read, the full list, and where a notice leads. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Returns the badge text only while the badge is VISIBLE. INVISIBLE and GONE both read as the
     * empty string, so an empty result means no count is shown.
     */
    private static String badge(Activity activity) {
        TextView badge = activity.findViewById(R.id.tvNotifBadge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /**
     * Clicks the bell frame and takes the newest PopupWindow recorded by the application shadow.
     * It then waits until the popup's list holds all eight seeded notices.
     */
    private static ViewGroup openDropdown(DashboardActivity dashboard) {
        dashboard.findViewById(R.id.btnNotificationsFrame).performClick();
        PopupWindow popup = shadowOf(TestSupport.app()).getLatestPopupWindow();
        ViewGroup list = popup.getContentView().findViewById(R.id.llNotificationsList);
        waitFor(() -> list.getChildCount() == 8);
        return list;
    }

    private static String rowTitle(ViewGroup list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.tvNotifTitle)).getText().toString();
    }

    /**
     * Resets the server, signs in and builds a dashboard. It waits for the badge to read 4, the
     * seeded unread count, so every test starts from the same count.
     */
    private DashboardActivity signedInDashboard() {
        freshServer();
        signIn();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor(() -> badge(dashboard).equals("4"));
        return dashboard;
    }

    @Test
    public void dropdownListsTheNoticesAndMarkAllReadClearsTheCount() {
        DashboardActivity dashboard = signedInDashboard();
        ViewGroup list = openDropdown(dashboard);

        assertEquals("Discussion Reply", rowTitle(list, 0));
        // Row 0 shows its time as relative text; row 7, the last of the eight, is the welcome
        // notice.
        assertEquals("45 minutes ago", ((TextView) list.getChildAt(0).findViewById(R.id.tvNotifTime)).getText().toString());
        assertEquals("Welcome", rowTitle(list, 7));

        // tvMarkAllRead sits two levels above the list in the popup's layout. After the click, the
        // link hides itself and the badge empties. A new dashboard must then show its badge
        // INVISIBLE.
        View markAll = ((View) list.getParent().getParent()).findViewById(R.id.tvMarkAllRead);
        markAll.performClick();
        waitFor(() -> markAll.getVisibility() == View.GONE);
        assertEquals("", badge(dashboard));
        // The server holds it: a fresh screen has no badge either.
        DashboardActivity again = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TestSupport.idle();
        waitFor(() -> again.findViewById(R.id.tvNotifBadge).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void tappingAnUnreadNoticeMarksItReadAndOpensItsPost() {
        DashboardActivity dashboard = signedInDashboard();
        ViewGroup list = openDropdown(dashboard);

        // Tapping an unread row starts the forum with the post's title as OPEN_POST_TITLE. It also
        // marks that notice read, so the badge drops from 4 to 3.
        list.getChildAt(0).performClick();

        Intent next = nextStarted(dashboard);
        assertEquals(DiscussionForumActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Study group for Discrete Math", next.getStringExtra("OPEN_POST_TITLE"));
        waitFor(() -> badge(dashboard).equals("3"));
    }

    @Test
    public void viewAllListsEveryNoticeAndAReturnOpensTheHistory() {
        DashboardActivity dashboard = signedInDashboard();
        ViewGroup dropdown = openDropdown(dashboard);
        ((View) dropdown.getParent().getParent()).findViewById(R.id.btnClearNotifs).performClick();
        // btnClearNotifs in the popup starts NotificationsActivity, which lists the same eight
        // notices.
        Intent toAll = nextStarted(dashboard);
        assertEquals(NotificationsActivity.class.getName(), toAll.getComponent().getClassName());

        NotificationsActivity all = Robolectric.buildActivity(NotificationsActivity.class, toAll).setup().get();
        ViewGroup list = all.findViewById(R.id.llAllNotifications);
        waitFor(() -> list.getChildCount() == 8);
        // Finds the Book Returned row by title. If several rows matched, the last would win; if
        // none did, the -1 left here gives a null child and the click fails.
        int returnRow = -1;
        for (int i = 0; i < 8; i++) if (rowTitle(list, i).equals("Book Returned")) returnRow = i;
        list.getChildAt(returnRow).performClick();

        // A return notice opens TransactionsActivity with FILTER set to HISTORY, whose header
        // reads Borrowing History. Its badge shows 3 because the tap marked one of the four read.
        Intent toHistory = nextStarted(all);
        assertEquals(TransactionsActivity.class.getName(), toHistory.getComponent().getClassName());
        assertEquals("HISTORY", toHistory.getStringExtra("FILTER"));
        TransactionsActivity history = Robolectric.buildActivity(TransactionsActivity.class, toHistory).setup().get();
        assertEquals("Borrowing History", text(history, R.id.tvHeaderTitle));
        waitFor(() -> badge(history).equals("3"));
    }

    @Test
    public void titlesFallBackByTypeAndEachTypeLeadsToItsScreen() {
        Gson gson = new Gson();
        // Each row holds a notice type, the title used when the notice's own title is blank, the
        // activity it opens, and the FILTER extra (null where the target takes none).
        Object[][] table = {
                {"Reservation", "Reservation Update", TransactionsActivity.class, "RESERVATION"},
                {"Borrow", "Book Borrowed", TransactionsActivity.class, "BORROWED"},
                {"Return", "Book Returned", TransactionsActivity.class, "HISTORY"},
                {"IncidentReport", "Incident Report", LostDamageReportsActivity.class, null},
                {"Due Reminder", "Book Due Reminder", OverdueFinesActivity.class, null},
                {"EBook", "E-Book Update", EBookSharingActivity.class, null},
                {"Forum", "Discussion Reply", DiscussionForumActivity.class, null},
                {"Account", "Account Update", BorrowerAccountActivity.class, null}};
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (Object[] row : table) {
            // The title is a single space, so whitespace alone counts as no title and the type's
            // fallback is used.
            Notification n = gson.fromJson("{\"Type\":\"" + row[0] + "\",\"Title\":\" \",\"Message\":\"m\"}", Notification.class);
            assertEquals(row[1], NotificationHelper.resolveTitle(n));
            NotificationHelper.navigateToSource(activity, n);
            Intent next = nextStarted(activity);
            assertEquals(((Class<?>) row[2]).getName(), next.getComponent().getClassName());
            assertEquals(row[3], next.getStringExtra("FILTER"));
        }
        // A non-blank title is kept as it is. An unknown type falls back to the generic title and
        // starts no activity.
        Notification titled = gson.fromJson("{\"Type\":\"Return\",\"Title\":\"Thanks!\"}", Notification.class);
        assertEquals("Thanks!", NotificationHelper.resolveTitle(titled));
        Notification unknown = gson.fromJson("{\"Type\":\"Other\"}", Notification.class);
        assertEquals("Notification", NotificationHelper.resolveTitle(unknown));
        NotificationHelper.navigateToSource(activity, unknown);
        assertEquals(null, nextStarted(activity));
    }

    @Test
    public void relativeTimesCoverEachRange() {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        long now = System.currentTimeMillis();
        long minute = 60_000L;
        // Times are built from the current clock. Five minutes in the future reads Just now; 61
        // seconds and 59 minutes 1 second ago give whole minutes; 119 minutes rounds down to 1
        // hour, and 49 hours to 2 days.
        assertEquals("Just now", NotificationHelper.formatRelativeTime(iso.format(new Date(now + 5 * minute))));
        assertEquals("1 minute ago", NotificationHelper.formatRelativeTime(iso.format(new Date(now - minute - 1000))));
        assertEquals("59 minutes ago", NotificationHelper.formatRelativeTime(iso.format(new Date(now - 59 * minute - 1000))));
        assertEquals("1 hour ago", NotificationHelper.formatRelativeTime(iso.format(new Date(now - 119 * minute))));
        assertEquals("2 days ago", NotificationHelper.formatRelativeTime(iso.format(new Date(now - 49 * 60 * minute))));
        // Eight days back is shown as a date in MMM d, yyyy form. A string that does not parse
        // comes back unchanged, and null gives the empty string.
        Date old = new Date(now - 8L * 24 * 60 * minute);
        assertEquals(new SimpleDateFormat("MMM d, yyyy", Locale.US).format(old), NotificationHelper.formatRelativeTime(iso.format(old)));
        assertEquals("2024-01-01 10:00", NotificationHelper.formatRelativeTime("2024-01-01 10:00"));
        assertEquals("", NotificationHelper.formatRelativeTime(null));
    }
}
