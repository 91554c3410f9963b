package com.example.borrowersapp;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

// RecyclerView adapter for discussion forum posts
public class DiscussionAdapter extends RecyclerView.Adapter<DiscussionAdapter.DiscussionViewHolder> {

  private List<ForumPost> postList;

  // Initializes the adapter with a list of forum posts
  public DiscussionAdapter(List<ForumPost> postList) {
    this.postList = postList;
  }

  // Replaces the current post list and refreshes all items
  public void updateList(List<ForumPost> newList) {
    // Keeps the given list reference and redraws every item.
    this.postList = newList;
    notifyDataSetChanged();
  }

  // Inflates a discussion item layout for a new ViewHolder
  @NonNull
  @Override
  public DiscussionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discussion, parent, false);
    return new DiscussionViewHolder(view);
  }

  // Populates a ViewHolder with title, author, avatar, content, and comment count
  @Override
  public void onBindViewHolder(@NonNull DiscussionViewHolder holder, int position) {
    ForumPost post = postList.get(position);

    holder.tvTitle.setText(post.getTitle());
    holder.tvAuthorTime.setText("by " + post.getAuthorName()
        + " • " + NotificationHelper.formatRelativeTime(post.getCreatedAt()));
    holder.tvAuthorAvatar.setText(AvatarUtil.initial(post.getAuthorName()));
    holder.tvContent.setText(post.getBody());
    holder.tvReplies.setText(String.valueOf(post.getCommentCount()));

    // Whole-card and comment-count tap both open detail view
    View.OnClickListener openDiscussion = v -> {
        Intent intent = new Intent(v.getContext(), DiscussionDetailsActivity.class);
        // Sends the whole post object to the detail screen as an intent extra.
        intent.putExtra("DISCUSSION_DATA", post);
        v.getContext().startActivity(intent);
    };
    holder.itemView.setOnClickListener(openDiscussion);
    holder.btnComment.setOnClickListener(openDiscussion);
  }

  // Returns the total number of discussion posts
  @Override
  public int getItemCount() {
    // Reads the current list, so it follows whatever updateList last set.
    return postList.size();
  }

  // Holds views for a single discussion post item
  public static class DiscussionViewHolder extends RecyclerView.ViewHolder {
    TextView tvTitle, tvAuthorTime, tvContent, tvTag, tvReplies;
    TextView tvAuthorAvatar;
    LinearLayout btnComment;

    public DiscussionViewHolder(@NonNull View itemView) {
      super(itemView);
      tvTitle = itemView.findViewById(R.id.tvTitle);
      tvAuthorTime = itemView.findViewById(R.id.tvAuthorTime);
      tvContent = itemView.findViewById(R.id.tvContent);
      // tvTag is looked up here but never set in onBindViewHolder, so it keeps whatever the layout
      // gives it.
      tvTag = itemView.findViewById(R.id.tvTag);
      tvReplies = itemView.findViewById(R.id.tvReplies);
      btnComment = itemView.findViewById(R.id.btnComment);
      tvAuthorAvatar = itemView.findViewById(R.id.tvAuthorAvatar);
    }
  }
}
