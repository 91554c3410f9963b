/*
 * Gson maps a JSON reply holding a success flag and a list of forum posts onto this holder, which
 * exposes both through getters.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ForumListResponse {
    @SerializedName("success") private boolean success;
    @SerializedName("posts") private List<ForumPost> posts;

    public boolean isSuccess() { return success; }
    public List<ForumPost> getPosts() { return posts; }
}
