/*
 * Turns each ForumComment into an item_reply row that shows the author's initial, the author with
 * a relative time, and the body. The count is read from the list on every call, so rows the caller
 * appends appear once it notifies the adapter.
 */
package com.example.borrowersapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Binds the replies of one forum post. The list is held by reference, so the caller appends to it
 * and then notifies the insert.
 */
public class ReplyAdapter extends RecyclerView.Adapter<ReplyAdapter.ReplyViewHolder> {

    /**
     * This is the caller's own list, not a copy, and positions index it directly.
     */
    private final List<ForumComment> replies;

    public ReplyAdapter(List<ForumComment> replies) {
        this.replies = replies;
    }

    @NonNull
    @Override
    public ReplyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reply, parent, false);
        return new ReplyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReplyViewHolder holder, int position) {
        ForumComment reply = replies.get(position);
        holder.tvAvatar.setText(AvatarUtil.initial(reply.getAuthorName()));
        // Author name and relative time share one view, joined by " • ".
        holder.tvAuthorTime.setText(reply.getAuthorName() + " • " + NotificationHelper.formatRelativeTime(reply.getCreatedAt()));
        holder.tvBody.setText(reply.getBody());
    }

    @Override
    public int getItemCount() {
        return replies.size();
    }

    /**
     * Holds the three views, found once when the row is inflated, so binding needs no lookups.
     */
    static class ReplyViewHolder extends RecyclerView.ViewHolder {
        TextView tvAvatar, tvAuthorTime, tvBody;

        ReplyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvAvatar = itemView.findViewById(R.id.tvReplyAvatar);
            tvAuthorTime = itemView.findViewById(R.id.tvReplyAuthorTime);
            tvBody = itemView.findViewById(R.id.tvReplyBody);
        }
    }
}
