/*
 * Checks EBookSharingActivity: the library's e-book list with read and download, the borrower's
 * own submissions with their status, and submitting a PDF through the dialog. The @Before waits
 * until the available and pending counters reach their seeded values, 2 and 1, before any test
 * reads the lists. The upload test feeds the document picker's result through Robolectric shadows,
 * then checks the screen and fetches the stored bytes back from the server.
 */
package com.example.borrowersapp;

import static com.example.borrowersapp.TestSupport.freshServer;
import static com.example.borrowersapp.TestSupport.nextStarted;
import static com.example.borrowersapp.TestSupport.row;
import static com.example.borrowersapp.TestSupport.signIn;
import static com.example.borrowersapp.TestSupport.snackbarIn;
import static com.example.borrowersapp.TestSupport.text;
import static com.example.borrowersapp.TestSupport.waitFor;
import static com.example.borrowersapp.TestSupport.waitForSnackbar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** E-book sharing: the library's e-books, my submissions and a PDF upload. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp") // room for every row of the lists
public class EBookSharingTest {
    /**
     * ISO_8859_1 gives one byte per character, so these are exactly the bytes expected back from
     * the server.
     */
    private static final byte[] PDF = "%PDF-1.4\n% my notes\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1);
    private EBookSharingActivity activity;

    @Before
    public void signedIn() {
        freshServer();
        signIn();
        activity = Robolectric.buildActivity(EBookSharingActivity.class).setup().get();
        waitFor(() -> text(activity, R.id.tvAvailableCount).equals("2") && text(activity, R.id.tvPendingCount).equals("1"));
        // Idling after the counters settle lets both lists finish binding before rows are looked
        // up.
        TestSupport.idle();
    }

    /**
     * Opens the submit dialog and returns it as the latest dialog ShadowDialog records.
     */
    private Dialog submitDialog() {
        activity.findViewById(R.id.btnShareEBook).performClick();
        return ShadowDialog.getLatestDialog();
    }


    @Test
    public void libraryEBooksOpenAndDownloadWhereAllowed() {
        // Both rows sit in one RecyclerView; the tall screen qualifier keeps both laid out.
        RecyclerView list = activity.findViewById(R.id.rvEBooks);
        View open = row(list, R.id.tvEBookTitle, "Open Data Structures");
        View think = row(list, R.id.tvEBookTitle, "Think Python");
        assertEquals("Public", ((TextView) open.findViewById(R.id.tvEBookCategory)).getText().toString());
        // Think Python offers no download and hides its empty description.
        assertEquals(View.GONE, think.findViewById(R.id.btnDownload).getVisibility());
        assertEquals(View.GONE, think.findViewById(R.id.tvEBookDescription).getVisibility());

        // Read opens the PDF with ACTION_VIEW on the server's file path.
        open.findViewById(R.id.btnRead).performClick();
        Intent read = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, read.getAction());
        assertEquals("/files/ebooks/1.pdf", read.getData().getPath());

        // Download queues exactly one DownloadManager request, for the same URI that the read
        // intent used.
        open.findViewById(R.id.btnDownload).performClick();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(read.getData(), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
        waitForSnackbar(activity, "Downloading \"Open Data Structures\"");

        // My submissions sit in a plain ViewGroup, so rows are read through ViewGroupRows.
        ViewGroupRows mine = new ViewGroupRows(activity.findViewById(R.id.llMySubmissions));
        assertEquals("Pending", mine.status("My Calculus Notes"));
        assertEquals("Rejected", mine.status("Old Lab Manual"));
    }

    @Test
    public void aChosenPdfIsUploadedKeptPendingAndServedBack() throws Exception {
        Dialog dialog = submitDialog();
        ((EditText) dialog.findViewById(R.id.etEBookTitle)).setText("Organic Chemistry Notes");
        ((EditText) dialog.findViewById(R.id.etEBookAuthor)).setText("Maria Santos");
        dialog.findViewById(R.id.btnChoosePdf).performClick();

        // Choosing asks for a document for result; the test registers the bytes under a content
        // URI and hands that URI back as the picked file.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri picked = Uri.parse("content://com.example.documents/notes.pdf");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(PDF));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // The dialog shows "document.pdf", not the URI's "notes.pdf", so the shown name does not
        // come from the path.
        assertEquals("document.pdf", ((TextView) dialog.findViewById(R.id.tvSelectedPdfName)).getText().toString());

        dialog.findViewById(R.id.btnSubmitEBookConfirm).performClick();
        waitForSnackbar(activity, "Your e-book was submitted for librarian approval.");
        // Submitting raises the pending count from 1 to 2, and the new row reads Pending.
        waitFor(() -> text(activity, R.id.tvPendingCount).equals("2"));
        assertEquals("Pending", new ViewGroupRows(activity.findViewById(R.id.llMySubmissions)).status("Organic Chemistry Notes"));

        List<EBook> uploads = RetrofitClient.getClient(activity).create(ApiService.class).getMyEBookUploads().execute().body().getUploads();
        // Takes the last upload in the list as the new one.
        EBook mine = uploads.get(uploads.size() - 1);
        assertEquals("Organic Chemistry Notes", mine.getTitle());
        // Fetches the stored file from its PDF URL with a plain OkHttpClient and compares it byte
        // for byte.
        byte[] served = new OkHttpClient().newCall(new Request.Builder().url(mine.getPdfUrl()).build()).execute().body().bytes();
        assertArrayEquals(PDF, served);
    }

    @Test
    public void dialogAsksForTitleAuthorAndAPdf() {
        Dialog dialog = submitDialog();
        View root = dialog.findViewById(R.id.btnSubmitEBookConfirm).getRootView();
        // The same confirm button is pressed three times, each time with one more field filled.
        View confirm = dialog.findViewById(R.id.btnSubmitEBookConfirm);

        // The checks run in order (title, then author, then PDF), and each message appears in the
        // dialog's window.
        confirm.performClick();
        waitFor(() -> "Please enter the book title.".equals(snackbarIn(root)));
        ((EditText) dialog.findViewById(R.id.etEBookTitle)).setText("Notes");
        confirm.performClick();
        waitFor(() -> "Please enter the author.".equals(snackbarIn(root)));
        ((EditText) dialog.findViewById(R.id.etEBookAuthor)).setText("Maria Santos");
        confirm.performClick();
        waitFor(() -> "Please choose a PDF file.".equals(snackbarIn(root)));
    }

    /** Rows of my submissions, by title. */
    private static final class ViewGroupRows {
        /**
         * Looks up a submission row by its title and reads its status text; row fails if no title
         * matches.
         */
        private final android.view.ViewGroup rows;
        ViewGroupRows(android.view.ViewGroup rows) { this.rows = rows; }
        String status(String title) {
            return ((TextView) row(rows, R.id.tvSubmissionTitle, title).findViewById(R.id.tvSubmissionStatus)).getText().toString();
        }
    }
}
