/*
 * Checks OpacActivity's paged book list, its category and text filters, and the actions on each
 * row. It also tests BookAdapter's filter on its own and the cards of RecommendationsActivity.
 * catalogue() resets the server, signs in and waits for the first page of ten books before any
 * test reads the screen. Navigation is checked through the next started Intent and its extras; the
 * target screen is not run.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The catalogue (OpacActivity) and the recommendations. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    private OpacActivity catalogue() {
        freshServer();
        signIn();
        OpacActivity opac = Robolectric.buildActivity(OpacActivity.class).setup().get();
        // The first load shows a page of ten books; later pages need btnLoadMore.
        waitFor(() -> text(opac, R.id.tvBooksFound).equals("10 books found"));
        return opac;
    }

    @Test
    public void pagesLoadAndFilterByCategoryAndText() {
        OpacActivity opac = catalogue();
        // The loading skeleton must be hidden once books are shown.
        assertEquals(View.GONE, opac.findViewById(R.id.layoutSkeleton).getVisibility());

        View loadMore = opac.findViewById(R.id.btnLoadMore);
        // Each click adds up to ten books: 10, then 20, then 26. After that there is no further
        // page, so the button hides.
        loadMore.performClick();
        waitFor(() -> text(opac, R.id.tvBooksFound).equals("20 books found"));
        loadMore.performClick();
        waitFor(() -> text(opac, R.id.tvBooksFound).equals("26 books found"));
        assertEquals(View.GONE, loadMore.getVisibility());

        Spinner categories = opac.findViewById(R.id.spinnerCategory);
        assertEquals(5, categories.getAdapter().getCount()); // All Categories + four
        int maths = -1;
        // Finds Mathematics by its label rather than by its position in the spinner; maths stays
        // -1 if no entry matches.
        for (int i = 0; i < 5; i++) if ("Mathematics".equals(categories.getAdapter().getItem(i))) maths = i;
        categories.setSelection(maths);
        // Idling lets the spinner's selection listener apply the category before the count is
        // read.
        TestSupport.idle();
        assertEquals("6 books found", text(opac, R.id.tvBooksFound));
        // Text search ignores case and works inside the chosen category: "LINEAR" leaves one of
        // the six.
        TestSupport.type(opac, R.id.etSearch, "LINEAR");
        assertEquals("1 book found", text(opac, R.id.tvBooksFound));

        // Clearing empties the box and restores the category-only count.
        opac.findViewById(R.id.btnClearSearch).performClick();
        assertEquals("", text(opac, R.id.etSearch));
        assertEquals("6 books found", text(opac, R.id.tvBooksFound));
    }

    @Test
    public void rowsMarkLoansAddToTheCartAndOpenDetails() {
        OpacActivity opac = catalogue();
        RecyclerView books = opac.findViewById(R.id.rvBooks);
        // Loan status fills in after the list appears, so the test polls until the Clean Code row
        // reads Borrowed.
        waitFor(() -> "Borrowed".equals(((TextView) row(books, R.id.tvBookTitle, "Clean Code").findViewById(R.id.tvAvailabilityText)).getText().toString()));

        // Clean Code has a cover on the server: Picasso loads it in place of the placeholder.
        ImageView cover = row(books, R.id.tvBookTitle, "Clean Code").findViewById(R.id.imgCover);
        waitFor(() -> TestSupport.showsCover(cover));
        // A row reused for a book without a cover keeps the placeholder when the old cover arrives.
        int cleanCode = books.getChildAdapterPosition(row(books, R.id.tvBookTitle, "Clean Code"));
        int designPatterns = books.getChildAdapterPosition(row(books, R.id.tvBookTitle, "Design Patterns"));
        // Adapter positions are passed, not titles, so the helper can rebind one row from the
        // covered book to the book without a cover.
        assertFalse(TestSupport.reusedRowShowsTheOldCover(books, cleanCode, designPatterns, "http://127.0.0.1:8000/covers/978-0132350884.png"));

        View effectiveJava = row(books, R.id.tvBookTitle, "Effective Java");
        assertEquals("Available", ((TextView) effectiveJava.findViewById(R.id.tvAvailabilityText)).getText().toString());
        // Effective Java is free and shows its copy count.
        assertEquals("· 2 copies", ((TextView) effectiveJava.findViewById(R.id.tvCopies)).getText().toString());
        effectiveJava.findViewById(R.id.btnAddToCart).performClick();
        waitForSnackbar(opac, "\"Effective Java\" added to cart");
        // Once the book is in the cart, the server refuses a second add, and the snackbar says so.
        effectiveJava.findViewById(R.id.btnAddToCart).performClick();
        waitForSnackbar(opac, "\"Effective Java\" is already in your reservation cart.");

        // A row click opens details, carrying the ISBN, the free copy count and the genre as
        // extras.
        effectiveJava.performClick();
        Intent details = nextStarted(opac);
        assertEquals(BookDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("978-0134685991", details.getStringExtra("BOOK_ISBN"));
        assertEquals(2, details.getIntExtra("BOOK_AVAILABLE", -1));
        assertEquals("Computer Science", details.getStringExtra("BOOK_GENRE"));
    }

    @Test
    public void filterMatchesTitleAuthorOrDdcWithinACategory() {
        // Books are built from JSON with the server's field names so BookAdapter can be tested
        // without a screen; the third has no ddc object and so no category.
        Gson gson = new Gson();
        List<Book> books = new ArrayList<>(Arrays.asList(
                gson.fromJson("{\"Title\":\"Cosmos\",\"Author\":\"Carl Sagan\",\"DDC\":\"520\",\"ddc\":{\"Category\":\"Science\"}}", Book.class),
                gson.fromJson("{\"Title\":\"Calculus\",\"Author\":\"James Stewart\",\"DDC\":\"515\",\"ddc\":{\"Category\":\"Mathematics\"}}", Book.class),
                gson.fromJson("{\"Title\":\"No category\",\"Author\":\"Anon\"}", Book.class)));
        BookAdapter adapter = new BookAdapter(books);

        // "sagan" matches an author regardless of case; "All Categories" in any case means no
        // category filter.
        adapter.filter("sagan", "All Categories");
        assertEquals(1, adapter.getItemCount());
        // "51" is in no title or author, so the one hit is Calculus through its DDC "515".
        adapter.filter("51", "all categories");
        assertEquals(1, adapter.getItemCount());
        // Empty text with "SCIENCE" keeps only Cosmos: the category match ignores case, and the
        // book with no category drops out.
        adapter.filter("", "SCIENCE");
        assertEquals(1, adapter.getItemCount());
        // "c" matches all three books, but inside Mathematics only Calculus stays; this passes
        // only because each call filters the full list again.
        adapter.filter("c", "Mathematics");
        assertEquals("each filter starts from the whole list", 1, adapter.getItemCount());
        // A null category with empty text restores all three.
        adapter.filter("", null);
        assertEquals(3, adapter.getItemCount());
    }

    @Test
    public void recommendationsShowThreeCardsThatOpenTheirBook() {
        freshServer();
        signIn();
        RecommendationsActivity activity = Robolectric.buildActivity(RecommendationsActivity.class).setup().get();
        LinearLayout cards = activity.findViewById(R.id.llRecommendations);
        // The recommendations screen shows exactly three cards.
        assertEquals(3, cards.getChildCount());

        // The card is found by its title. Its details button passes title and author but no ISBN,
        // so details are looked up without one.
        row(cards, R.id.tvRecTitle, "Introduction to Algorithms").findViewById(R.id.btnViewDetails).performClick();
        Intent details = nextStarted(activity);
        assertEquals(BookDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Introduction to Algorithms", details.getStringExtra("BOOK_TITLE"));
        assertEquals("Thomas H. Cormen", details.getStringExtra("BOOK_AUTHOR"));
        assertNull(details.getStringExtra("BOOK_ISBN"));
    }
}
