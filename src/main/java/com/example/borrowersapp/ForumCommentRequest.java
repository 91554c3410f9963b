/*
 * Gson request body carrying a forum comment's text under the Body key.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

public class ForumCommentRequest {
    @SerializedName("Body")
    private final String body;

    public ForumCommentRequest(String body) {
        this.body = body;
    }
}
