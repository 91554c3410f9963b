/*
 * Binds incident reports into RecyclerView rows with a three-step progress tracker: reported,
 * under review, resolved or rejected. onBindViewHolder fills the text fields, picks the type badge
 * colour, converts Report.Status into the private StepState and hands it to setStepState, which
 * colours the steps and connecting lines. Rejection remarks appear only for rejected reports that
 * have remarks. Because rows are recycled, every bind sets each state-dependent view in both
 * branches.
 */
package com.example.borrowersapp;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ReportViewHolder> {

    /**
     * Kept by reference, not copied, and must not be null because getItemCount reads its size.
     */
    private List<Report> reports;

    public ReportAdapter(List<Report> reports) {
        this.reports = reports;
    }

    /**
     * Swaps in the new list and redraws every row, since no per-item change information is
     * tracked.
     */
    public void updateList(List<Report> newList) {
        this.reports = newList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ReportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report, parent, false);
        return new ReportViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ReportViewHolder holder, int position) {
        Report r = reports.get(position);
        holder.tvTitle.setText(r.getTitle());
        holder.tvAuthor.setText(r.getAuthor());
        holder.tvCopy.setText("ISBN: " + r.getIsbn());
        holder.tvCopyId.setText("Report #" + r.getIncidentId());
        holder.tvDue.setText("Due: " + r.getDueDate());
        holder.tvSubmitted.setText("Reported: " + r.getSubmittedDate());
        holder.tvReason.setText(r.getReason());
        holder.tvTypeBadge.setText(r.getReportType());

        // A type of "Lost" in any case gets the red badge; every other type, including null, gets
        // yellow.
        if ("Lost".equalsIgnoreCase(r.getReportType())) {
            holder.tvTypeBadge.setBackgroundResource(R.drawable.bg_badge_red);
        } else {
            holder.tvTypeBadge.setBackgroundResource(R.drawable.bg_badge_yellow);
        }

        switch (r.getStatus()) {
            case PENDING:  setStepState(holder, StepState.PENDING);  break;
            case APPROVED: setStepState(holder, StepState.APPROVED); break;
            case REJECTED: setStepState(holder, StepState.REJECTED); break;
        }

        boolean isRejected = r.getStatus() == Report.Status.REJECTED;
        // Remarks count only for rejected reports with non-blank text; hiding the block in every
        // other case clears remarks a recycled row showed for an earlier rejected report.
        boolean hasRemarks = isRejected && r.getRemarks() != null && !r.getRemarks().trim().isEmpty();
        holder.layoutRejectionRemarks.setVisibility(hasRemarks ? View.VISIBLE : View.GONE);
        if (hasRemarks) {
            holder.tvRejectionRemarks.setText(r.getRemarks());
        }
    }

    private enum StepState { PENDING, APPROVED, REJECTED }

    /**
     * The first step and first line are always green. The review step is green once the state
     * leaves PENDING and blue while pending, and the second line follows it in green or lineGray.
     * The final step turns green for APPROVED, red with the label "Rejected" for REJECTED, and
     * gray otherwise.
     */
    private void setStepState(ReportViewHolder holder, StepState state) {
        int green  = Color.parseColor("#10B981");
        int blue   = Color.parseColor("#0D6EFD");
        int gray   = Color.parseColor("#94A3B8");
        int red    = Color.parseColor("#DC2626");
        int lineGray = Color.parseColor("#E2E8F0");

        holder.ivStepReported.setColorFilter(green);
        holder.viewLine1.setBackgroundColor(green);

        boolean reviewDone = (state != StepState.PENDING);
        holder.ivStepReview.setColorFilter(reviewDone ? green : blue);
        holder.viewLine2.setBackgroundColor(reviewDone ? green : lineGray);

        if (state == StepState.APPROVED) {
            holder.ivStepResolved.setColorFilter(green);
            holder.tvStepResolvedLabel.setText("Resolved");
            holder.tvStepResolvedLabel.setTextColor(Color.parseColor("#64748B"));
        } else if (state == StepState.REJECTED) {
            holder.ivStepResolved.setColorFilter(red);
            holder.tvStepResolvedLabel.setText("Rejected");
            holder.tvStepResolvedLabel.setTextColor(red);
        } else {
            holder.ivStepResolved.setColorFilter(gray);
            // The label is reset to "Resolved" with the default colour because a recycled row may
            // still show "Rejected" in red.
            holder.tvStepResolvedLabel.setText("Resolved");
            holder.tvStepResolvedLabel.setTextColor(Color.parseColor("#64748B"));
        }
    }

    @Override
    public int getItemCount() {
        return reports.size();
    }

    /**
     * Looks up every row view once when the holder is created, so binding does no findViewById
     * calls.
     */
    static class ReportViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvAuthor, tvCopy, tvCopyId, tvDue, tvSubmitted, tvReason, tvTypeBadge;
        ImageView ivStepReported, ivStepReview, ivStepResolved;
        TextView tvStepResolvedLabel;
        View viewLine1, viewLine2;
        View layoutRejectionRemarks;
        TextView tvRejectionRemarks;

        public ReportViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvReportBookTitle);
            tvAuthor = itemView.findViewById(R.id.tvReportAuthor);
            tvCopy = itemView.findViewById(R.id.tvReportCopy);
            tvCopyId = itemView.findViewById(R.id.tvReportCopyId);
            tvDue = itemView.findViewById(R.id.tvReportDue);
            tvSubmitted = itemView.findViewById(R.id.tvReportSubmitted);
            tvReason = itemView.findViewById(R.id.tvReportReason);
            tvTypeBadge = itemView.findViewById(R.id.tvReportTypeBadge);
            ivStepReported = itemView.findViewById(R.id.ivStepReported);
            ivStepReview = itemView.findViewById(R.id.ivStepReview);
            ivStepResolved = itemView.findViewById(R.id.ivStepResolved);
            tvStepResolvedLabel = itemView.findViewById(R.id.tvStepResolvedLabel);
            viewLine1 = itemView.findViewById(R.id.viewLine1);
            viewLine2 = itemView.findViewById(R.id.viewLine2);
            layoutRejectionRemarks = itemView.findViewById(R.id.layoutRejectionRemarks);
            tvRejectionRemarks = itemView.findViewById(R.id.tvRejectionRemarks);
        }
    }
}
