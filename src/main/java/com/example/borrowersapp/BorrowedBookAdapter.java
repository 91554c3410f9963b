/*
 * A RecyclerView adapter that lists a user's transactions with title, author, the two dates and a
 * status badge. The badge comes first from the status text. For active borrows it comes from the
 * day count that computeDaysRemaining works out from the due-date string. A report button on each
 * row opens ReportIncidentActivity for that transaction, using the constructor's context for
 * inflation and for starting activities.
 */
package com.example.borrowersapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BorrowedBookAdapter extends RecyclerView.Adapter<BorrowedBookAdapter.ViewHolder> {

    private final Context context;
    /**
     * Held by reference; changes made by the caller only show after a notify call.
     */
    private final List<Transaction> transactions;

    public BorrowedBookAdapter(Context context, List<Transaction> transactions) {
        this.context = context;
        this.transactions = transactions;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
            .inflate(R.layout.item_borrowed_book, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Transaction transaction = transactions.get(position);

        holder.tvTitle.setText(transaction.getTitle() != null ? transaction.getTitle() : "Unknown Title");
        holder.tvAuthor.setText(transaction.getAuthor() != null ? transaction.getAuthor() : "Unknown Author");
        // Both dates are shown exactly as received; only the due date is parsed, and only for the
        // countdown.
        holder.tvBorrowedDate.setText(transaction.getDate1() != null ? transaction.getDate1() : "-");
        holder.tvDueDate.setText(transaction.getDate2() != null ? transaction.getDate2() : "-");

        // A missing status counts as "Borrowed", so it reaches the active-borrow branch.
        String status = transaction.getStatusText() != null ? transaction.getStatusText() : "Borrowed";
        String statusLower = status.toLowerCase(Locale.ROOT);

        // The checks use substrings on lowercased text and run in order, so any status containing
        // "returned" wins even if it also contains "reserve" or "overdue".
        if (statusLower.contains("returned")) {
            holder.tvStatus.setText("Returned");
            holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_soft_blue);
            holder.tvStatus.setTextColor(Color.parseColor("#1D4F91"));
        } else if (statusLower.contains("reserve")) {
            // Keeps the status's own wording, such as "Reserved", instead of a fixed label.
            holder.tvStatus.setText(status);
            holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_soft_amber);
            holder.tvStatus.setTextColor(Color.parseColor("#8A5A00"));
        } else {
            // Active borrow — surface a live due-date countdown so the
            // borrower sees "3 days remaining" / "Overdue" instead of a static label.
            Integer daysRemaining = computeDaysRemaining(transaction.getDate2());
            // Overdue comes from either the status text or a negative count; for example, a due
            // date one day past gives -1.
            if (statusLower.contains("overdue") || (daysRemaining != null && daysRemaining < 0)) {
                holder.tvStatus.setText("Overdue");
                holder.tvStatus.setBackgroundResource(R.drawable.bg_overdue_badge);
                holder.tvStatus.setTextColor(Color.parseColor("#B42318"));
            } else if (daysRemaining != null && daysRemaining == 0) {
                holder.tvStatus.setText("Due Today");
                holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_soft_amber);
                holder.tvStatus.setTextColor(Color.parseColor("#8A5A00"));
            } else if (daysRemaining != null) {
                // Example: 1 gives "1 day remaining" and 5 gives "5 days remaining".
                holder.tvStatus.setText(daysRemaining + (daysRemaining == 1 ? " day remaining" : " days remaining"));
                holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_soft_green);
                holder.tvStatus.setTextColor(Color.parseColor("#167044"));
            } else {
                // When the due date can't be parsed, the row falls back to the raw status with the
                // green badge.
                holder.tvStatus.setText(status);
                holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_soft_green);
                holder.tvStatus.setTextColor(Color.parseColor("#167044"));
            }
        }

        // The listener captures the transaction bound at this position, so its id and title go out
        // as extras.
        holder.btnReport.setOnClickListener(v -> {
            Intent intent = new Intent(context, ReportIncidentActivity.class);
            intent.putExtra("TRANSACTION_ID", transaction.getTransactionId());
            intent.putExtra("BOOK_TITLE", transaction.getTitle());
            context.startActivity(intent);
        });
    }

    /**
     * Returns whole days between today (local, midnight) and the given due-date string.
     * Accepts {@code yyyy-MM-dd}, {@code MMM dd, yyyy} or {@code yyyy-MM-dd'T'HH:mm:ss}.
     * Returns null if the string is missing or unparseable.
     */
    private Integer computeDaysRemaining(String dueDateStr) {
        // A "-" is rejected along with null and empty, which matches the placeholder the bind
        // shows for a missing due date.
        if (dueDateStr == null || dueDateStr.isEmpty() || dueDateStr.equals("-")) return null;

        Date dueDate = null;
        // The patterns are tried in order and the first successful parse wins. Because the parser
        // is non-lenient, an out-of-range field such as month 13 makes that pattern fail.
        String[] patterns = {"yyyy-MM-dd", "MMM dd, yyyy", "yyyy-MM-dd'T'HH:mm:ss"};
        for (String pattern : patterns) {
            try {
                // The device locale sets which month abbreviations "MMM" accepts.
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
                sdf.setLenient(false);
                dueDate = sdf.parse(dueDateStr);
                break;
            } catch (Exception ignored) { }
        }
        if (dueDate == null) return null;

        // Both calendars are set to local midnight, so the time of day doesn't change the count.
        Calendar due = Calendar.getInstance();
        due.setTime(dueDate);
        due.set(Calendar.HOUR_OF_DAY, 0);
        due.set(Calendar.MINUTE, 0);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        // Example: midnights three days apart give 259,200,000 ms, which is exactly 3. With a
        // one-hour daylight-saving shift they give 255,600,000 ms, about 2.958, which rounds to 3.
        long diffMs = due.getTimeInMillis() - today.getTimeInMillis();
        // Round so a daylight-saving shift between the two midnights doesn't drop a day
        return (int) Math.round(diffMs / (1000.0 * 60 * 60 * 24));
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    /**
     * Looks up each child view once per inflated row, so binds reuse the stored references.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvAuthor, tvBorrowedDate, tvDueDate, tvStatus;
        MaterialButton btnReport;

        public ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvBorrowedBookTitle);
            tvAuthor = itemView.findViewById(R.id.tvBorrowedBookAuthor);
            tvBorrowedDate = itemView.findViewById(R.id.tvBorrowedDate);
            tvDueDate = itemView.findViewById(R.id.tvDueDate);
            tvStatus = itemView.findViewById(R.id.tvBorrowedStatus);
            btnReport = itemView.findViewById(R.id.btnReportIncident);
        }
    }
}
