package com.example.borrowersapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

/**
 * Sign-out from any drawer: asks first, then forgets the session and returns to the login screen.
 */
public class LogoutHelper {

    public static void confirmAndLogout(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Log Out")
                .setMessage("Are you sure you want to log out?")
                .setPositiveButton("Log Out", (dialog, which) -> logout(activity))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private static void logout(Activity activity) {
        // Clearing UserPrefs drops the token, so no later request carries it.
        activity.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().clear().apply();
        // A fresh task, so Back cannot return to a signed-in screen.
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
