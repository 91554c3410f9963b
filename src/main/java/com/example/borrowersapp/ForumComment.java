package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One reply to a forum post. Serializable because it travels inside ForumPost between screens.
 */
public class ForumComment implements Serializable {
    @SerializedName("ForumCommentID") private int forumCommentId;
    @SerializedName("Body") private String body;
    @SerializedName("AuthorName") private String authorName;
    @SerializedName("CreatedAt") private String createdAt;

    public int getForumCommentId() { return forumCommentId; }
    public String getBody() { return body; }
    public String getAuthorName() { return authorName; }
    public String getCreatedAt() { return createdAt; }
}
