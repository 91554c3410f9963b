/*
 * Binds shopping-cart items to rows that show ISBN, title, author, quantity, available copies and
 * a cover, with a select checkbox, remove button and quantity stepper. The adapter changes a
 * CartItem's selected flag and quantity in place and then calls the matching Consumer, so the
 * owning screen sees the same objects. Removal is only reported through onRemove, and the owner
 * replaces the data through updateItems. Covers load with Picasso when a URL exists; otherwise a
 * padded, tinted book icon is shown.
 */
package com.example.borrowersapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.function.Consumer;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.VH> {

    /**
     * Not final, because updateItems swaps the whole list. A null list counts as empty in
     * getItemCount.
     */
    private List<CartItem> items;
    private final Consumer<CartItem> onRemove;
    private final Consumer<CartItem> onSelectionChanged;
    private final Consumer<CartItem> onQuantityChanged;

    public CartAdapter(List<CartItem> items, Consumer<CartItem> onRemove,
                       Consumer<CartItem> onSelectionChanged, Consumer<CartItem> onQuantityChanged) {
        this.items = items;
        this.onRemove = onRemove;
        this.onSelectionChanged = onSelectionChanged;
        this.onQuantityChanged = onQuantityChanged;
    }

    /**
     * Replaces the reference rather than copying and redraws every row, since no per-item change
     * information is available.
     */
    public void updateItems(List<CartItem> newItems) {
        this.items = newItems;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cart_row, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // The bound item must carry a non-null Book, because its fields are read without a check.
        CartItem cartItem = items.get(position);
        Book book = cartItem.getBook();

        holder.tvIsbn.setText(book.getIsbn());
        holder.tvTitle.setText(book.getTitle());
        holder.tvAuthor.setText(book.getAuthor());
        holder.tvQuantity.setText(String.valueOf(cartItem.getQuantity()));

        // Available copies
        holder.tvAvailable.setText(book.getCopiesString());

        // Cover Image using Picasso
        String coverUrl = book.getCoverUrl();
        if (coverUrl != null && !coverUrl.isEmpty()) {
            // Clears the padding and tint a recycled placeholder row may have set, so the photo
            // fills the view.
            holder.imgCover.setPadding(0, 0, 0, 0);
            holder.imgCover.setImageTintList(null);
            holder.imgCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Picasso.get().load(coverUrl).placeholder(R.drawable.ic_book).error(R.drawable.ic_book).into(holder.imgCover);
        } else {
            // Converts 16 dp to pixels; at density 2.0 this gives 32 px on each side.
            int padHPx = (int) (16 * holder.itemView.getResources().getDisplayMetrics().density);
            holder.imgCover.setPadding(padHPx, padHPx, padHPx, padHPx);
            holder.imgCover.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.imgCover.setImageTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#0D6EFD")));
            // A cover still loading for the book this recycled row showed before would replace it.
            Picasso.get().cancelRequest(holder.imgCover);
            holder.imgCover.setImageResource(R.drawable.ic_book);
        }

        // Checkbox toggle
        holder.cbSelect.setOnCheckedChangeListener(null);
        // The listener was cleared just above, so restoring the checked state of a recycled row
        // does not fire the previous item's callback.
        holder.cbSelect.setChecked(cartItem.isSelected());
        holder.cbSelect.setOnCheckedChangeListener((buttonView, isChecked) -> {
            cartItem.setSelected(isChecked);
            if (onSelectionChanged != null) onSelectionChanged.accept(cartItem);
        });

        // Remove button
        holder.btnRemove.setOnClickListener(v -> {
            if (onRemove != null) onRemove.accept(cartItem);
        });

        // -- Minus button --
        holder.btnQtyMinus.setOnClickListener(v -> {
            // The quantity never goes below 1; pressing minus at 1 does nothing and reports
            // nothing.
            if (cartItem.getQuantity() > 1) {
                cartItem.setQuantity(cartItem.getQuantity() - 1);
                // Only the text is updated, not the whole row, because the CartItem was already
                // changed in place.
                holder.tvQuantity.setText(String.valueOf(cartItem.getQuantity()));
                if (onQuantityChanged != null) onQuantityChanged.accept(cartItem);
            }
        });

        // -- Plus button -- capped at available copies
        holder.btnQtyPlus.setOnClickListener(v -> {
            // Capped at the book's available copies. With 3 available, a quantity of 3 ignores
            // further presses, and with 0 available, plus never raises it.
            if (cartItem.getQuantity() < book.getAvailableCopies()) {
                cartItem.setQuantity(cartItem.getQuantity() + 1);
                holder.tvQuantity.setText(String.valueOf(cartItem.getQuantity()));
                if (onQuantityChanged != null) onQuantityChanged.accept(cartItem);
            }
        });
    }


    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Looks up each row's child views once, when the row is inflated, so binding does not search
     * the layout again.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView tvIsbn, tvTitle, tvAuthor, tvQuantity, tvAvailable;
        CheckBox cbSelect;
        ImageView btnRemove, btnQtyMinus, btnQtyPlus;
        ImageView imgCover;

        public VH(@NonNull View itemView) {
            super(itemView);
            tvIsbn      = itemView.findViewById(R.id.tvIsbn);
            tvTitle     = itemView.findViewById(R.id.tvTitle);
            tvAuthor    = itemView.findViewById(R.id.tvAuthor);
            tvQuantity  = itemView.findViewById(R.id.tvQuantity);
            tvAvailable = itemView.findViewById(R.id.tvAvailable);
            cbSelect    = itemView.findViewById(R.id.cbSelect);
            btnRemove   = itemView.findViewById(R.id.btnRemove);
            btnQtyMinus = itemView.findViewById(R.id.btnQtyMinus);
            btnQtyPlus  = itemView.findViewById(R.id.btnQtyPlus);
            imgCover    = itemView.findViewById(R.id.imgCover);
        }
    }
}
