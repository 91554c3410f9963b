/*
 * Gson model for a comment-post reply: a success flag plus the returned comment, null when absent.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

public class ForumCommentResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("comment")
    private ForumComment comment;

    public boolean isSuccess() { return success; }
    public ForumComment getComment() { return comment; }
}
