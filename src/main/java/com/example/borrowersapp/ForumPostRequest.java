/*
 * Body of a create-post request: Gson writes the three final fields under the keys Title, Body and
 * ResourceUrl, exactly as the constructor received them.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

public class ForumPostRequest {
    @SerializedName("Title") private final String title;
    @SerializedName("Body") private final String body;
    @SerializedName("ResourceUrl") private final String resourceUrl;

    public ForumPostRequest(String title, String body, String resourceUrl) {
        this.title = title;
        this.body = body;
        this.resourceUrl = resourceUrl;
    }
}
