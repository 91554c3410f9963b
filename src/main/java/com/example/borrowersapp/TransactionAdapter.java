/*
 * Binds a list of Transaction objects into item_transaction cards and styles each card from its
 * type and status text. onBindViewHolder fills the shared text fields, then switches on the type
 * to set captions, badge colours and which optional blocks are visible. Borrow-type rows go
 * through showReservationOriginProgress and setBorrowStepState, and reservation rows through
 * setReservationStepState. isOverdue compares a due-date string with today to restyle borrowed
 * rows. updateList swaps the backing list and redraws every row. Cancel clicks go to an optional
 * listener, and the second action button opens ReportIncidentActivity with the row's details.
 */
package com.example.borrowersapp;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * One ViewHolder type serves all four transaction kinds, so every binding has to restyle the whole
 * card rather than rely on its layout defaults.
 */
public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {

    /**
     * Callback receiving the exact Transaction bound to the row whose cancel button was tapped.
     */
    public interface OnCancelReservationListener {
        void onCancelReservation(Transaction transaction);
    }

    /**
     * Held by reference, not copied, so changes the caller makes to this list show only after a
     * notify call such as the one in updateList.
     */
    private List<Transaction> transactions;
    /**
     * May be null when the one-argument constructor is used, and the cancel click handler checks
     * for that.
     */
    private final OnCancelReservationListener cancelListener;

    /**
     * Builds an adapter without a cancel callback, so cancel taps on reservation rows do nothing.
     */
    public TransactionAdapter(List<Transaction> transactions) {
        this(transactions, null);
    }

    public TransactionAdapter(List<Transaction> transactions, OnCancelReservationListener cancelListener) {
        this.transactions = transactions;
        this.cancelListener = cancelListener;
    }

    /**
     * Replaces the reference and calls notifyDataSetChanged, which rebinds every visible row
     * because no item-level diff is computed.
     */
    public void updateList(List<Transaction> newList) {
        this.transactions = newList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transaction, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
        // t is captured by both click lambdas below, so each tap acts on the transaction bound at
        // that moment, not on whatever the recycled holder shows later.
        Transaction t = transactions.get(position);

        // ── Shared fields ───────────────────────────────────────────────────
        holder.tvBookTitle.setText(t.getTitle());
        holder.tvBookTitleOverlay.setText(t.getTitle());
        holder.tvAuthor.setText(t.getAuthor());
        holder.tvCopyId.setText("Copy: " + t.getCopyId());
        // This is only a default, because each case below overwrites the badge text with its own
        // label.
        holder.tvStatusBadge.setText(t.getStatusText());
        // Most cases hide this view again, and only reservations with a quantity above 1 keep it
        // visible.
        holder.tvExtraInfo.setText(t.getExtraInfo());

        // Holders are recycled, so each case explicitly sets the visibility of the action buttons,
        // cancel button, alert and extra info, so that state from a previously bound row cannot
        // carry over.
        switch (t.getType()) {

            // ── BORROWED ────────────────────────────────────────────────────
            case BORROWED: {
                holder.tvDate1Caption.setText("Borrowed");
                holder.tvDate2Caption.setText("Due date");
                holder.tvDate1Label.setText(t.getDate1());
                holder.tvDate2Label.setText(t.getDate2());

                // date2 serves as the due date, so a BORROWED row already past its due day gets
                // the same red styling and label as an OVERDUE row.
                if (isOverdue(t.getDate2())) {
                    setupOverdueStyle(holder);
                    holder.tvStatusBadge.setText("Overdue");
                } else {
                    // Not-yet-due styling hides the error icon that setupOverdueStyle may have
                    // left visible on this recycled holder.
                    holder.layoutStatusBadge.setBackgroundResource(R.drawable.bg_badge_soft_green);
                    holder.tvStatusBadge.setTextColor(Color.parseColor("#167044"));
                    holder.tvStatusBadge.setText("Borrowed");
                    holder.ivStatusIcon.setVisibility(View.GONE);
                }

                // Borrowed rows keep the action row, which holds the report button, and hide
                // reservation-only controls.
                holder.tvExtraInfo.setVisibility(View.GONE);
                holder.layoutActionButtons.setVisibility(View.VISIBLE);
                holder.btnCancelReservation.setVisibility(View.GONE);
                holder.layoutOverdueAlert.setVisibility(View.GONE);

                // Origin progress: borrowed stage (start → borrowed)
                showReservationOriginProgress(holder, t, 1);
                break;
            }

            // ── RETURNED ─────────────────────────────────────────────────────
            case RETURNED: {
                holder.tvDate1Caption.setText("Borrowed");
                holder.tvDate2Caption.setText("Returned");
                holder.tvDate1Label.setText(t.getDate1());
                // Show returnDate if available, fallback to date2
                holder.tvDate2Label.setText(
                        t.getReturnDate() != null ? t.getReturnDate() : t.getDate2());

                holder.layoutStatusBadge.setBackgroundResource(R.drawable.bg_badge_soft_blue);
                holder.tvStatusBadge.setTextColor(Color.parseColor("#1D4F91"));
                holder.tvStatusBadge.setText("Returned");
                holder.ivStatusIcon.setVisibility(View.GONE);
                holder.tvExtraInfo.setVisibility(View.GONE);

                // Returned rows hide the action row, so the report button cannot be reached on
                // them.
                holder.layoutActionButtons.setVisibility(View.GONE);
                holder.btnCancelReservation.setVisibility(View.GONE);
                holder.layoutOverdueAlert.setVisibility(View.GONE);

                // Origin progress: returned stage (start → borrowed → returned filled)
                showReservationOriginProgress(holder, t, 2);
                break;
            }

            // ── OVERDUE ──────────────────────────────────────────────────────
            case OVERDUE: {
                holder.tvDate1Caption.setText("Borrowed");
                holder.tvDate2Caption.setText("Due date");
                holder.tvDate1Label.setText(t.getDate1());
                holder.tvDate2Label.setText(t.getDate2());
                setupOverdueStyle(holder);
                holder.tvStatusBadge.setText("Overdue");
                holder.tvExtraInfo.setVisibility(View.GONE);
                holder.layoutActionButtons.setVisibility(View.VISIBLE);
                holder.btnCancelReservation.setVisibility(View.GONE);
                holder.layoutOverdueAlert.setVisibility(View.GONE);

                // Origin progress: borrowed stage (start → borrowed), past-due
                showReservationOriginProgress(holder, t, 1);
                break;
            }

            // ── RESERVATION (pending / reserved / cancelled / expired) ───────
            case RESERVATION: {
                holder.tvDate1Caption.setText("Reserved On");
                holder.tvDate2Caption.setText("Expected Return");
                holder.tvDate1Label.setText(t.getDate1());
                holder.tvDate2Label.setText(t.getDate2());

                // A null status becomes "Reserve Pending". Its lowercase form "reserve pending"
                // contains none of the four keywords, so the row is treated as pending: amber
                // badge, cancel button shown.
                String rawStatus = t.getStatusText() != null ? t.getStatusText() : "Reserve Pending";
                String statusLower = rawStatus.toLowerCase();
                holder.tvStatusBadge.setText(rawStatus);

                // Keyword tests are case-insensitive substring matches. "Reserved" sets isReady
                // and "Cancelled" sets isCancelled, while "reserve pending" lacks the "d" and is
                // not ready.
                boolean isReady = statusLower.contains("reserved");
                boolean isRejected = statusLower.contains("reject");
                boolean isCancelled = statusLower.contains("cancel");
                boolean isExpired = statusLower.contains("expire");
                // Rejected, cancelled and expired are terminal, and they suppress both the cancel
                // button and the step progress.
                boolean isFinalState = isRejected || isCancelled || isExpired;

                // Status badge colours
                if (isRejected || isCancelled) {
                    holder.layoutStatusBadge.setBackgroundResource(R.drawable.bg_badge_red);
                    holder.tvStatusBadge.setTextColor(Color.WHITE);
                } else if (isExpired) {
                    holder.layoutStatusBadge.setBackgroundResource(R.drawable.bg_badge_yellow);
                    holder.tvStatusBadge.setTextColor(Color.WHITE);
                } else {
                    holder.layoutStatusBadge.setBackgroundResource(
                            isReady ? R.drawable.bg_badge_soft_green : R.drawable.bg_badge_soft_amber);
                    holder.tvStatusBadge.setTextColor(
                            Color.parseColor(isReady ? "#167044" : "#8A5A00"));
                }
                holder.ivStatusIcon.setVisibility(View.GONE);

                // Quantity
                if (t.getQuantity() > 1) {
                    // For example, a quantity of 3 shows "Qty: 3", while 1 or less hides the line.
                    holder.tvExtraInfo.setText("Qty: " + t.getQuantity());
                    holder.tvExtraInfo.setVisibility(View.VISIBLE);
                } else {
                    holder.tvExtraInfo.setVisibility(View.GONE);
                }

                // Reservation rows never show the action row, so the report button is hidden for
                // them.
                holder.layoutActionButtons.setVisibility(View.GONE);

                // Cancel button — only when actionable and not already in a final state
                boolean showCancel = !isFinalState && !isReady;
                // Only a non-final, not-ready status shows the button. "Reserve Pending" shows it,
                // but "Reserved" or "Expired" hides it.
                holder.btnCancelReservation.setVisibility(showCancel ? View.VISIBLE : View.GONE);

                // Rejection reason (reuses the overdue alert layout)
                if (isRejected && t.getRejectionReason() != null
                        && !t.getRejectionReason().trim().isEmpty()) {
                    // The alert appears only for a rejection with a non-blank reason, so a
                    // whitespace-only reason hides the alert too.
                    holder.layoutOverdueAlert.setVisibility(View.VISIBLE);
                    holder.tvOverdueAlertTitle.setText("Reason for Rejection");
                    holder.tvOverdueText.setText(t.getRejectionReason());
                } else {
                    holder.layoutOverdueAlert.setVisibility(View.GONE);
                }

                // ── RESERVATION ORIGIN PROGRESS (header) ──────────────────
                if (isRejected) {
                    // Rejected rows show neither the step progress nor the final-state banner, and
                    // the reason alert above stands in for them.
                    holder.layoutReservationProgress.setVisibility(View.GONE);
                    holder.layoutReservationFinalState.setVisibility(View.GONE);
                } else if (isCancelled || isExpired) {
                    holder.layoutReservationProgress.setVisibility(View.GONE);
                    holder.layoutReservationFinalState.setVisibility(View.VISIBLE);
                    // One colour tints both the icon and the label, red for cancelled and
                    // brown-orange for expired.
                    int color = Color.parseColor(isCancelled ? "#DC2626" : "#B45309");
                    holder.ivReservationFinalIcon.setColorFilter(color);
                    holder.tvReservationFinalLabel.setTextColor(color);
                    holder.tvReservationFinalLabel.setText(
                            isCancelled ? "Reservation Cancelled" : "Reservation Expired");
                } else {
                    holder.layoutReservationFinalState.setVisibility(View.GONE);
                    holder.layoutReservationProgress.setVisibility(View.VISIBLE);
                    // Stages: 1=pending (requested is current), 2=reserved
                    setReservationStepState(holder, isReady ? 2 : 1);
                }

                // Ensure borrow-origin progress is hidden for pure reservation rows
                holder.layoutBorrowedProgress.setVisibility(View.GONE);
                // This is the only case that hides layoutBorrowedProgress directly, because the
                // other cases manage it through showReservationOriginProgress.
                break;
            }
        }

        // ── Wire actions after all type-specific logic ───────────────────────
        holder.btnCancelReservation.setOnClickListener(v -> {
            // With no listener supplied, the tap is ignored.
            if (cancelListener != null) cancelListener.onCancelReservation(t);
        });

        // Attached on every row even when the action row is hidden, and it launches the incident
        // report screen for this transaction.
        holder.btnAction2.setOnClickListener(v -> {
            android.content.Intent reportIntent = new android.content.Intent(
                    v.getContext(), ReportIncidentActivity.class);
            reportIntent.putExtra("TRANSACTION_ID", t.getTransactionId());
            reportIntent.putExtra("BOOK_TITLE", t.getTitle());
            reportIntent.putExtra("BOOK_AUTHOR", t.getAuthor());
            // The copy id is what gets sent under the BOOK_ISBN key.
            reportIntent.putExtra("BOOK_ISBN", t.getCopyId());
            reportIntent.putExtra("BORROW_DATE", t.getDate1());
            // date2 is sent as DUE_DATE whatever the row type.
            reportIntent.putExtra("DUE_DATE", t.getDate2());
            // Started from the row view's context, so the new screen opens from the hosting
            // activity.
            v.getContext().startActivity(reportIntent);
        });
    }

    // =====================================================================
    //  RESERVATION ORIGIN PROGRESS HELPERS  (binds layoutReservationProgress
    //  inside the reservation card header)
    // =====================================================================

    /**
     * Reservation stage drives which steps are filled/tinted:
     *   1 = requested only (not yet reserved)
     *   2 = reserved / ready for pickup
     * (cancelled and expired bypass this method — the final-state UI is used)
     */
    private void setReservationStepState(TransactionViewHolder holder, int stage) {
        // Traced: at stage 1 the requested step is blue, the confirmed step gray and the connector
        // light gray. At stage 2 the requested step turns green, the confirmed step blue and the
        // connector green.
        int doneColor       = Color.parseColor("#10B981"); // green  (completed)
        int activeColor     = Color.parseColor("#0D6EFD"); // blue   (current step)
        int pendingColor    = Color.parseColor("#94A3B8"); // gray   (not yet reached)
        int connectorOff    = Color.parseColor("#E2E8F0"); // light connector line

        // Stage 1 (Requested): always "current" blue until we advance past it
        holder.ivResStepRequested.setColorFilter(stage <= 1 ? activeColor : doneColor);
        // Stage 2 (Ready / Reserved): gray until reached, blue once reserved
        holder.ivResStepConfirmed.setColorFilter(stage < 2 ? pendingColor : activeColor);

        // Connector line (progress bar between the two steps):
        // green once reserved, neutral light-gray while still pending
        holder.viewResLine1.setBackgroundColor(stage >= 2 ? doneColor : connectorOff);
    }

    // =====================================================================
    //  BORROW-CYCLE PROGRESS HELPERS  (binds layoutBorrowedProgress — the
    //  borrowed card header block from item_transaction.xml)
    // =====================================================================

    /**
     * Shows the borrow-cycle progress only for transactions that originated
     * from a reservation; hides all reservation progress blocks.
     */
        private void showReservationOriginProgress(TransactionViewHolder holder, Transaction t, int stage) {
            // Reservation headers are hidden first so that a holder recycled from a reservation
            // row never shows them on a borrow row.
            holder.layoutReservationProgress.setVisibility(View.GONE);
            holder.layoutReservationFinalState.setVisibility(View.GONE);

            // Only borrow rows carrying a reservation status show the borrow-cycle progress, and
            // rows without one hide it and stop here.
            if (t.getReservationStatus() == null) {
                holder.layoutBorrowedProgress.setVisibility(View.GONE);
                return;
            }

            holder.layoutBorrowedProgress.setVisibility(View.VISIBLE);
            setBorrowStepState(holder, stage);
        }

    private void setBorrowStepState(TransactionViewHolder holder, int stage) {
        // Traced: at stage 1 the borrowed step is blue, the line light gray and the returned step
        // gray. At stage 2 all three turn green.
        int doneColor  = Color.parseColor("#10B981"); // green
        int activeColor = Color.parseColor("#0D6EFD"); // blue
        int gray       = Color.parseColor("#94A3B8"); // gray

        // Stage 1 (Borrowed): green once returned, blue while current.
        holder.ivBorrowStepBorrowed.setColorFilter(stage >= 2 ? doneColor : activeColor);
        holder.viewBorrowLine1.setBackgroundColor(stage >= 2 ? doneColor : Color.parseColor("#E2E8F0"));
        // Stage 2 (Returned): green once completed
        holder.ivBorrowStepReturned.setColorFilter(stage >= 2 ? doneColor : gray);
    }

    // =====================================================================
    //  OVERDUE STYLE HELPER
    // =====================================================================

    private void setupOverdueStyle(TransactionViewHolder holder) {
        // Shared by the OVERDUE case and by BORROWED rows past due, and both callers set the
        // "Overdue" text afterwards.
        holder.layoutStatusBadge.setBackgroundResource(R.drawable.bg_overdue_badge);
        holder.tvStatusBadge.setTextColor(Color.parseColor("#B42318"));
        // The icon is made visible here, so every non-overdue branch has to hide it again.
        holder.ivStatusIcon.setVisibility(View.VISIBLE);
        holder.ivStatusIcon.setImageResource(R.drawable.ic_error);
        holder.ivStatusIcon.setColorFilter(Color.parseColor("#B42318"));
    }

    // =====================================================================
    //  OVERDUE DETECTION
    // =====================================================================

    private boolean isOverdue(String dueDateStr) {
        // Null, empty or the "-" placeholder counts as not overdue without attempting a parse.
        if (dueDateStr == null || dueDateStr.isEmpty() || dueDateStr.equals("-")) return false;
        try {
            // parse throws ParseException when the string does not match, which sends control to
            // the display-format fallback below.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            java.util.Date dueDate = sdf.parse(dueDateStr);
            if (dueDate == null) return false;
            java.util.Calendar dueCal = java.util.Calendar.getInstance();
            dueCal.setTime(dueDate);
            // Time-of-day fields are zeroed on both calendars so that the comparison is by
            // calendar day only.
            dueCal.set(java.util.Calendar.HOUR_OF_DAY, 0);
            dueCal.set(java.util.Calendar.MINUTE, 0);
            dueCal.set(java.util.Calendar.SECOND, 0);
            dueCal.set(java.util.Calendar.MILLISECOND, 0);
            java.util.Calendar todayCal = java.util.Calendar.getInstance();
            todayCal.set(java.util.Calendar.HOUR_OF_DAY, 0);
            todayCal.set(java.util.Calendar.MINUTE, 0);
            todayCal.set(java.util.Calendar.SECOND, 0);
            todayCal.set(java.util.Calendar.MILLISECOND, 0);
            // Strictly after, so a due date of today returns false and a due date of yesterday
            // returns true.
            return todayCal.after(dueCal);
        } catch (Exception eIso) {
            try {
                // Fallback for display-style dates such as an abbreviated month name. It uses the
                // device locale, so month names must match the device language to parse.
                SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                java.util.Date dueDate = sdf2.parse(dueDateStr);
                if (dueDate == null) return false;
                java.util.Calendar dueCal = java.util.Calendar.getInstance();
                dueCal.setTime(dueDate);
                dueCal.set(java.util.Calendar.HOUR_OF_DAY, 0);
                dueCal.set(java.util.Calendar.MINUTE, 0);
                dueCal.set(java.util.Calendar.SECOND, 0);
                dueCal.set(java.util.Calendar.MILLISECOND, 0);
                java.util.Calendar todayCal = java.util.Calendar.getInstance();
                todayCal.set(java.util.Calendar.HOUR_OF_DAY, 0);
                todayCal.set(java.util.Calendar.MINUTE, 0);
                todayCal.set(java.util.Calendar.SECOND, 0);
                todayCal.set(java.util.Calendar.MILLISECOND, 0);
                return todayCal.after(dueCal);
            } catch (Exception eDisp) {
                // A string that parses in neither format is treated as not overdue.
                return false;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Reads the size of whichever list updateList last installed.
        return transactions.size();
    }

    /**
     * Looks up every child view once per inflated row so that binding only assigns values.
     */
    static class TransactionViewHolder extends RecyclerView.ViewHolder {
        TextView tvBookTitle, tvBookTitleOverlay, tvAuthor, tvStatusBadge;
        TextView tvDate1Label, tvDate2Label;
        TextView tvDate1Caption, tvDate2Caption;
        TextView tvCopyId, tvExtraInfo, tvOverdueText, tvOverdueAlertTitle;
        LinearLayout layoutActionButtons, layoutOverdueAlert, layoutStatusBadge;
        ImageView ivBookCover, ivStatusIcon;
        MaterialButton btnAction2, btnCancelReservation;

        // Reservation origin progress header (the start → reserved|cancelled|expired block)
        LinearLayout layoutReservationProgress;
        /**
         * Banner shown instead of the step progress when a reservation is cancelled or expired.
         */
        LinearLayout layoutReservationFinalState;
        // Borrow-cycle origin progress header (the start → borrowed → returned block)
        LinearLayout layoutBorrowedProgress;
        /**
         * Step icons for the two-step reservation header, tinted by setReservationStepState.
         */
        ImageView ivResStepRequested, ivResStepConfirmed;
        /**
         * Step icons for the borrow-cycle header, tinted by setBorrowStepState.
         */
        ImageView ivBorrowStepBorrowed,
                ivBorrowStepReturned;
        ImageView ivReservationFinalIcon;
        /**
         * Connector lines between the two steps of each header, coloured through their background.
         */
        View viewResLine1, viewBorrowLine1;
        TextView tvReservationFinalLabel;

        /**
         * Every id looked up here must exist in item_transaction, because onBindViewHolder uses
         * these fields without null checks.
         */
        public TransactionViewHolder(@NonNull View itemView) {
            super(itemView);
            tvBookTitle = itemView.findViewById(R.id.tvBookTitle);
            tvBookTitleOverlay = itemView.findViewById(R.id.tvBookTitleOverlay);
            tvAuthor = itemView.findViewById(R.id.tvAuthor);
            tvStatusBadge = itemView.findViewById(R.id.tvStatusBadge);
            tvDate1Label = itemView.findViewById(R.id.tvDate1Label);
            tvDate2Label = itemView.findViewById(R.id.tvDate2Label);
            tvDate1Caption = itemView.findViewById(R.id.tvDate1Caption);
            tvDate2Caption = itemView.findViewById(R.id.tvDate2Caption);
            tvCopyId = itemView.findViewById(R.id.tvCopyId);
            tvExtraInfo = itemView.findViewById(R.id.tvExtraInfo);
            tvOverdueText = itemView.findViewById(R.id.tvOverdueText);
            tvOverdueAlertTitle = itemView.findViewById(R.id.tvOverdueAlertTitle);
            layoutActionButtons = itemView.findViewById(R.id.layoutActionButtons);
            layoutOverdueAlert = itemView.findViewById(R.id.layoutOverdueAlert);
            layoutStatusBadge = itemView.findViewById(R.id.layoutStatusBadge);
            ivBookCover = itemView.findViewById(R.id.ivBookCover);
            ivStatusIcon = itemView.findViewById(R.id.ivStatusIcon);
            btnAction2 = itemView.findViewById(R.id.btnAction2);
            btnCancelReservation = itemView.findViewById(R.id.btnCancelReservation);

            // Reservation origin progress header
            layoutReservationProgress = itemView.findViewById(R.id.layoutReservationProgress);
            // Final-state banner views are looked up separately from the step-progress views they
            // replace.
            layoutReservationFinalState = itemView.findViewById(R.id.layoutReservationFinalState);
            ivResStepRequested = itemView.findViewById(R.id.ivResStepRequested);
            ivResStepConfirmed = itemView.findViewById(R.id.ivResStepConfirmed);
            viewResLine1 = itemView.findViewById(R.id.viewResLine1);

            // Borrow-cycle origin progress header
            layoutBorrowedProgress = itemView.findViewById(R.id.layoutBorrowedProgress);
            // Borrow-cycle views, whose visibility is driven only by showReservationOriginProgress
            // and the reservation case.
            ivBorrowStepBorrowed = itemView.findViewById(R.id.ivBorrowStepBorrowed);
            ivBorrowStepReturned = itemView.findViewById(R.id.ivBorrowStepReturned);
            viewBorrowLine1 = itemView.findViewById(R.id.viewBorrowLine1);

            // Reservation final state
            ivReservationFinalIcon = itemView.findViewById(R.id.ivReservationFinalIcon);
            // Label whose text and colour are set only for cancelled or expired reservations.
            tvReservationFinalLabel = itemView.findViewById(R.id.tvReservationFinalLabel);
        }
    }
}
