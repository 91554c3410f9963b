package com.example.borrowersapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import librarystub.LibraryServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Helpers shared by the tests: waiting for Retrofit answers and reading what the user sees. */
final class TestSupport {
    private TestSupport() {}

    static final String EMAIL = "maria.santos@campus.example";
    static final String PASSWORD = "library123";

    private static LibraryServer server;

    /** The stub library server on the app's api_base_url (127.0.0.1:8000), back at its seed. */
    static LibraryServer freshServer() {
        try {
            if (server == null) server = LibraryServer.start(8000);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.reset();
        forgetSnackbars();
        return server;
    }

    /**
     * Material keeps the showing snackbar in a process-wide singleton; one left from an earlier
     * test (whose window is gone) would hold back every new snackbar. A new process starts without.
     */
    static void forgetSnackbars() {
        try {
            snackbarManagerField("snackbarManager").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field snackbarManagerField(String name) throws ReflectiveOperationException {
        Field field = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object waitingSnackbar;

    /**
     * The singleton holds a snackbar waiting for the showing one to go only weakly, so a garbage
     * collection in a busy test JVM could lose it before it shows; the tests hold it strongly.
     */
    private static void holdWaitingSnackbar() {
        try {
            Object manager = snackbarManagerField("snackbarManager").get(null);
            Object record = manager == null ? null : snackbarManagerField("nextSnackbar").get(manager);
            if (record == null) return;
            Field callback = record.getClass().getDeclaredField("callback");
            callback.setAccessible(true);
            waitingSnackbar = ((WeakReference<?>) callback.get(record)).get();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in through the login screen, as a user would; the session lands in UserPrefs. */
    static void signIn(String user, String password) {
        // The host starts the manifest's providers; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.example.borrowersapp.com.squareup.picasso");
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(login, R.id.etUsername, user);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.btnSignIn).performClick();
        waitFor(login::isFinishing);
        nextStarted(login); // the dashboard it opens is not needed
    }

    static void signIn() {
        signIn(EMAIL, PASSWORD);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper until the condition holds; Retrofit posts its callbacks to it. The
     * looper's clock moves on a little each round, so animations (a snackbar giving way to the next)
     * finish as they would on a device.
     */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            holdWaitingSnackbar();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            holdWaitingSnackbar();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the snackbar showing in the activity, or null. */
    static String snackbar(Activity activity) {
        return snackbarIn(activity.getWindow().getDecorView());
    }

    /** The text of the snackbar showing in this window (a dialog's, say), or null. */
    static String snackbarIn(View root) {
        shadowOf(Looper.getMainLooper()).idle();
        View view = root.findViewById(com.google.android.material.R.id.snackbar_text);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    /** Waits until the activity shows a snackbar with exactly this text. */
    static void waitForSnackbar(Activity activity, String text) {
        waitFor(() -> text.equals(snackbar(activity)));
    }

    /** The row of the list whose view textId shows exactly this text, or null. */
    static View row(ViewGroup list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(textId);
            if (tv != null && text.equals(tv.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * A list row is reused, as on scrolling, for the book without a cover at plainAt while the cover
     * of the book at coverAt is still on its way; a second row asks for that cover at the same time.
     * Once the cover reaches that row, tells whether the reused row shows it too.
     */
    @SuppressWarnings("unchecked")
    static boolean reusedRowShowsTheOldCover(RecyclerView list, int coverAt, int plainAt, String coverUrl) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        waitFor(() -> showsCover(list.findViewHolderForAdapterPosition(coverAt))); // the list's own load is done
        Picasso.get().invalidate(coverUrl); // so the loads below go to the server
        RecyclerView.ViewHolder other = adapter.createViewHolder(list, 0);
        RecyclerView.ViewHolder reused = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(other, coverAt);
        adapter.bindViewHolder(reused, coverAt);
        adapter.bindViewHolder(reused, plainAt);
        waitFor(() -> showsCover(other));
        idle();
        return showsCover(reused);
    }

    private static boolean showsCover(RecyclerView.ViewHolder row) {
        return row != null && showsCover((ImageView) row.itemView.findViewById(R.id.imgCover));
    }

    /** Whether Picasso has put a loaded cover in place of the placeholder. */
    static boolean showsCover(ImageView cover) {
        return cover != null && cover.getDrawable() != null && cover.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
