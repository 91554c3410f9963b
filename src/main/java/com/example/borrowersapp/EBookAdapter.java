/*
 * Binds a list of EBook records to RecyclerView rows inflated from item_ebook, filling title,
 * author, access level, upload date and description, and wiring a Read and a Download button on
 * each row. The owner hands in a list at construction and can replace it through updateList. Each
 * bind reads the item at its position from whichever list is current. Read opens the PDF link with
 * an ACTION_VIEW intent. Download is shown only for books that allow it and queues the file with
 * the system DownloadManager into the public Downloads folder.
 */
package com.example.borrowersapp;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class EBookAdapter extends RecyclerView.Adapter<EBookAdapter.EBookViewHolder> {

    /**
     * Held by reference, not copied, and must be non-null because getItemCount reads its size.
     */
    private List<EBook> eBookList;

    public EBookAdapter(List<EBook> eBookList) {
        this.eBookList = eBookList;
    }

    /**
     * Swaps in the new list and redraws every row, since no per-item change information is
     * available.
     */
    public void updateList(List<EBook> newList) {
        this.eBookList = newList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public EBookViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ebook, parent, false);
        return new EBookViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EBookViewHolder holder, int position) {
        // Rows are recycled, so each view touched below is set in both branches. Otherwise a row
        // could keep the previous book's description or Download button.
        EBook ebook = eBookList.get(position);

        holder.tvTitle.setText(ebook.getTitle());
        holder.tvAuthor.setText(ebook.getAuthor());
        holder.tvCategory.setText(ebook.getAccessLevel());
        // Uploaded date shown in the pages field
        holder.tvPages.setText(ebook.getUploadedDate() != null
                ? "Uploaded: " + ebook.getUploadedDate() : "");
        // Status badge is hidden
        holder.tvStatus.setVisibility(View.GONE);

        // Description — only show if present
        if (ebook.getDescription() != null && !ebook.getDescription().trim().isEmpty()) {
            holder.tvDescription.setVisibility(View.VISIBLE);
            holder.tvDescription.setText(ebook.getDescription());
        } else {
            holder.tvDescription.setVisibility(View.GONE);
        }

        // Read button - opens PDF in browser/viewer
        holder.btnRead.setOnClickListener(v -> {
            if (ebook.getPdfUrl() != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ebook.getPdfUrl()));
                v.getContext().startActivity(intent);
            }
        });

        // Download button - only if allowed
        if (ebook.isAllowDownload()) {
            holder.btnDownload.setVisibility(View.VISIBLE);
            holder.btnDownload.setOnClickListener(v -> {
                if (ebook.getPdfUrl() != null) {
                    DownloadManager.Request request;
                    request = new DownloadManager.Request(Uri.parse(ebook.getPdfUrl()));
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Characters other than letters, digits, dots and spaces become underscores,
                    // so a title of "C++ Primer: 5th" is saved as "C__ Primer_ 5th.pdf".
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                            ebook.getTitle().replaceAll("[^a-zA-Z0-9. ]", "_") + ".pdf");
                    DownloadManager dm = (DownloadManager) v.getContext()
                            .getSystemService(android.content.Context.DOWNLOAD_SERVICE);
                    // If the DownloadManager service is unavailable, nothing is queued and no
                    // confirmation is shown.
                    if (dm != null) {
                        dm.enqueue(request);
                        SnackbarUtil.showSuccess(v, "Downloading \"" + ebook.getTitle() + "\"");
                    }
                }
            });
        } else {
            holder.btnDownload.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return eBookList.size();
    }

    /**
     * Looks up each child view once, when a row is inflated, so binding does no repeated
     * findViewById searches.
     */
    public static class EBookViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvAuthor, tvCategory, tvPages, tvStatus, tvDescription;
        Button btnRead, btnDownload;

        public EBookViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvEBookTitle);
            tvAuthor = itemView.findViewById(R.id.tvEBookAuthor);
            tvCategory = itemView.findViewById(R.id.tvEBookCategory);
            tvPages = itemView.findViewById(R.id.tvEBookPages);
            tvStatus = itemView.findViewById(R.id.tvEBookStatus);
            tvDescription = itemView.findViewById(R.id.tvEBookDescription);
            btnRead = itemView.findViewById(R.id.btnRead);
            btnDownload = itemView.findViewById(R.id.btnDownload);
        }
    }
}
