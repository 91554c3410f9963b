/*
 * Builds styled Material snackbars in three kinds (success, error and info), each pairing a
 * background color constant with an icon. Every public method goes through build. build creates a
 * long-duration snackbar on the given view, tints and elevates it, sets margins, and puts the icon
 * to the left of white text. The action variants add a white action button before showing.
 */
package com.example.borrowersapp;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarUtil {

    /**
     * Parsed once when the class loads and reused by every call.
     */
    private static final int COLOR_SUCCESS = Color.parseColor("#16A34A");
    private static final int COLOR_ERROR   = Color.parseColor("#DC2626");
    private static final int COLOR_INFO    = Color.parseColor("#004D9E");

    public static void showSuccess(View view, String message) {
        show(view, message, COLOR_SUCCESS, R.drawable.ic_snackbar_success);
    }

    public static void showError(View view, String message) {
        show(view, message, COLOR_ERROR, R.drawable.ic_warning);
    }

    public static void showInfo(View view, String message) {
        show(view, message, COLOR_INFO, R.drawable.ic_snackbar_info);
    }

    public static void showSuccessWithAction(View view, String message, String btnText, View.OnClickListener listener) {
        Snackbar snackbar = build(view, message, COLOR_SUCCESS, R.drawable.ic_snackbar_success);
        // The listener runs when the action is tapped; the snackbar still uses LENGTH_LONG.
        snackbar.setAction(btnText, listener);
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();
    }

    public static void showInfoWithAction(View view, String message, String btnText, View.OnClickListener listener) {
        Snackbar snackbar = build(view, message, COLOR_INFO, R.drawable.ic_snackbar_info);
        snackbar.setAction(btnText, listener);
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();
    }

    private static void show(View view, String message, int bgColor, int iconRes) {
        build(view, message, bgColor, iconRes).show();
    }

    private static Snackbar build(View view, String message, int bgColor, int iconRes) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);

        View snackbarView = snackbar.getView();

        // Converts dp to pixels. At density 2.0, the 8 dp elevation becomes 16 px and the 16 and
        // 24 dp margins become 32 and 48 px.
        float density = view.getResources().getDisplayMetrics().density;

        // ── Background ──
        snackbarView.setBackgroundTintList(ColorStateList.valueOf(bgColor));
        snackbarView.setElevation(8 * density);

        // ── Margins: 16dp sides and top, 24dp bottom ──
        snackbarView.post(() -> {
            // Runs through post so show() has already attached the view and given it layout
            // params. Params that are not MarginLayoutParams are left unchanged.
            ViewGroup.LayoutParams lp = snackbarView.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                int margin16 = (int) (16 * density);
                int margin24 = (int) (24 * density);
                mlp.setMargins(margin16, margin16, margin16, margin24);
                snackbarView.setLayoutParams(mlp);
            }
        });

        // ── Text + icon ──
        TextView tvSnackbar = snackbarView.findViewById(
                com.google.android.material.R.id.snackbar_text);

        tvSnackbar.setTextColor(Color.WHITE);
        tvSnackbar.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        // The gap between icon and text is 24 raw pixels and is not scaled by density.
        tvSnackbar.setCompoundDrawablePadding(24);

        return snackbar;
    }
}
