/*
 * Gson fills a forum post, including its nested comment list, from JSON keys in PascalCase.
 * Implementing Serializable lets a post be handed around as a serialized value, such as an extra.
 * The comments field stays null when the reply has no Comments key, so every read goes through
 * getComments and every write goes through addComment.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ForumPost implements Serializable {
    @SerializedName("ForumPostID") private int forumPostId;
    @SerializedName("Title") private String title;
    @SerializedName("Body") private String body;
    @SerializedName("ResourceUrl") private String resourceUrl;
    @SerializedName("AuthorName") private String authorName;
    @SerializedName("CreatedAt") private String createdAt;
    @SerializedName("Comments") private List<ForumComment> comments;

    public int getForumPostId() { return forumPostId; }
    public String getTitle() { return title; }
    public String getBody() { return body; }
    public String getResourceUrl() { return resourceUrl; }
    public String getAuthorName() { return authorName; }
    public String getCreatedAt() { return createdAt; }
    /**
     * A null comments list yields a fresh empty list that is never stored, so adding to the
     * returned list has no effect on the post; use addComment to append.
     */
    public List<ForumComment> getComments() { return comments != null ? comments : new ArrayList<>(); }
    public int getCommentCount() { return getComments().size(); }

    /**
     * Creates the backing list on first use, so a post parsed without comments can still take new
     * ones.
     */
    public void addComment(ForumComment c) {
        if (comments == null) comments = new ArrayList<>();
        comments.add(c);
    }
}
