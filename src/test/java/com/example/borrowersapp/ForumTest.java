/*
 * Exercises the discussion forum and a discussion's reply screen against the stub server. It
 * covers listing approved posts, sending a new post to review, opening a post named in the intent,
 * posting replies, and refusing a reply to a post the server lacks. Each test starts signed in and
 * builds the next screen from the intent the previous one started. The api helper reads results
 * straight from the server, not only from the screen.
 */
package com.example.borrowersapp;

import static com.example.borrowersapp.TestSupport.click;
import static com.example.borrowersapp.TestSupport.freshServer;
import static com.example.borrowersapp.TestSupport.nextStarted;
import static com.example.borrowersapp.TestSupport.row;
import static com.example.borrowersapp.TestSupport.signIn;
import static com.example.borrowersapp.TestSupport.text;
import static com.example.borrowersapp.TestSupport.type;
import static com.example.borrowersapp.TestSupport.waitFor;
import static com.example.borrowersapp.TestSupport.waitForSnackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The discussion forum and a discussion's replies. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    /**
     * Title of the seeded post that Jose wrote. It is used to find the post's row and to match
     * extras and the reply notice.
     */
    private static final String SCI_FI = "Sci-fi picks for the semester";

    @Before
    public void signedIn() {
        freshServer();
        signIn();
    }

    /**
     * Blocks until the adapter holds the two posts the server lists, then idles once more. This
     * lets callers read rows or started intents after the load has settled.
     */
    private static DiscussionForumActivity forum(Intent intent) {
        DiscussionForumActivity activity = Robolectric.buildActivity(DiscussionForumActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvDiscussions);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        TestSupport.idle();
        return activity;
    }

    /**
     * Builds an ApiService on the app's Retrofit client. Tests call it synchronously with execute
     * to read server state directly.
     */
    private static ApiService api() {
        return RetrofitClient.getClient(TestSupport.app()).create(ApiService.class);
    }

    @Test
    public void forumListsApprovedPostsAndSendsNewOnesToReview() throws Exception {
        DiscussionForumActivity activity = forum(new Intent(TestSupport.app(), DiscussionForumActivity.class));
        // The avatar is the first letter of the author's name, and the reply count is shown as
        // plain text.
        View studyGroup = ((RecyclerView) activity.findViewById(R.id.rvDiscussions)).getChildAt(0);
        assertEquals("Study group for Discrete Math", ((TextView) studyGroup.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("by Maria Santos • 3 hours ago", ((TextView) studyGroup.findViewById(R.id.tvAuthorTime)).getText().toString());
        assertEquals("M", ((TextView) studyGroup.findViewById(R.id.tvAuthorAvatar)).getText().toString());
        assertEquals("1", ((TextView) studyGroup.findViewById(R.id.tvReplies)).getText().toString());

        click(activity, R.id.btnStartDiscussion);
        // The empty submit is checked first. Its snackbar appears in the dialog's own view tree,
        // so the lookup goes through the submit button's root view rather than the activity.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnSubmitPost).performClick();
        View dialogRoot = dialog.findViewById(R.id.btnSubmitPost).getRootView();
        waitFor(() -> "Please fill in the title and message.".equals(TestSupport.snackbarIn(dialogRoot)));

        ((EditText) dialog.findViewById(R.id.etDiscussionTitle)).setText("Quiet hours in the reading room");
        ((EditText) dialog.findViewById(R.id.etDiscussionMessage)).setText("Could the library post them at the door?");
        // A complete post closes the dialog at once. The list endpoint still returns two posts,
        // because the new one waits for librarian review.
        dialog.findViewById(R.id.btnSubmitPost).performClick();
        assertFalse(dialog.isShowing());
        waitForSnackbar(activity, "Post submitted for librarian review.");
        assertEquals("still under review", 2, api().getForumPosts().execute().body().getPosts().size());
    }

    @Test
    public void aNamedPostOpensOnce() {
        // The title is upper-cased, so matching it to a post must ignore case. The forum starts
        // DiscussionDetailsActivity with that post as a serializable extra, then removes the title
        // extra from its own intent so the post opens only once.
        Intent intent = new Intent(TestSupport.app(), DiscussionForumActivity.class).putExtra("OPEN_POST_TITLE", SCI_FI.toUpperCase());
        DiscussionForumActivity activity = forum(intent);

        Intent details = nextStarted(activity);
        assertEquals(DiscussionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(SCI_FI, ((ForumPost) details.getSerializableExtra("DISCUSSION_DATA")).getTitle());
        assertNull(activity.getIntent().getStringExtra("OPEN_POST_TITLE"));
    }

    @Test
    public void replyIsStoredShownAndTellsThePostsAuthor() throws Exception {
        DiscussionForumActivity forum = forum(new Intent(TestSupport.app(), DiscussionForumActivity.class));
        // Clicking the row starts the details screen, which is built here from the started intent.
        // The avatar shows J for the post's author, and the one existing reply is listed.
        row(forum.findViewById(R.id.rvDiscussions), R.id.tvTitle, SCI_FI).performClick();
        DiscussionDetailsActivity details = Robolectric.buildActivity(DiscussionDetailsActivity.class, nextStarted(forum)).setup().get();
        assertEquals(SCI_FI, text(details, R.id.tvDetailTitle));
        assertEquals("J", text(details, R.id.tvDetailAvatar));
        RecyclerView replies = details.findViewById(R.id.rvReplies);
        assertEquals(1, replies.getAdapter().getItemCount());

        // An empty reply is refused with a snackbar. A real reply adds a row, clears the box and
        // raises the post's comment count on the server to 2, read at index 1 of the forum list.
        click(details, R.id.btnSendReply);
        waitForSnackbar(details, "Please type a reply");

        type(details, R.id.etReply, "Dune, please!");
        click(details, R.id.btnSendReply);
        waitForSnackbar(details, "Reply posted!");
        assertEquals(2, replies.getAdapter().getItemCount());
        assertEquals("", text(details, R.id.etReply));
        assertEquals(2, api().getForumPosts().execute().body().getPosts().get(1).getCommentCount());

        // Jose, who wrote the post, is told, and the notice leads back to the post.
        signIn("jose.reyes@campus.example", "library456");
        // The notice fetched after switching to Jose names the replier and the post.
        // navigateToSource turns it into an intent carrying OPEN_POST_TITLE, the extra the forum
        // acts on.
        List<Notification> notices = api().getNotifications(2).execute().body().getNotifications();
        assertEquals("Maria Santos replied to your post \"" + SCI_FI + "\".", notices.get(0).getMessage());
        Activity any = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationHelper.navigateToSource(any, notices.get(0));
        assertEquals(SCI_FI, nextStarted(any).getStringExtra("OPEN_POST_TITLE"));
    }

    @Test
    public void aRefusedReplyStaysInTheBox() {
        // This post is built from JSON with an id the server does not have. The refusal keeps the
        // typed text in the box and leaves the reply list empty.
        ForumPost gone = new Gson().fromJson("{\"ForumPostID\":99,\"Title\":\"Gone\",\"AuthorName\":\"Jose Reyes\"}", ForumPost.class);
        Intent intent = new Intent(TestSupport.app(), DiscussionDetailsActivity.class).putExtra("DISCUSSION_DATA", gone);
        DiscussionDetailsActivity details = Robolectric.buildActivity(DiscussionDetailsActivity.class, intent).setup().get();

        type(details, R.id.etReply, "Is this still open?");
        click(details, R.id.btnSendReply);

        waitForSnackbar(details, "Discussion not found.");
        assertEquals("Is this still open?", text(details, R.id.etReply));
        assertEquals(0, ((RecyclerView) details.findViewById(R.id.rvReplies)).getAdapter().getItemCount());
    }
}
