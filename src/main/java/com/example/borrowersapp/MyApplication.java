/*
 * Application startup forces the light theme, creates the Retrofit client once, and registers a
 * lifecycle callback that adjusts every activity as it resumes. On each resume it looks for a
 * navigation drawer, then fills the drawer header with the stored user name and its upper-cased
 * first letter. It also replaces the contents of any notification frame with the bell layout. Of
 * all the callbacks, only onActivityResumed does any work.
 */
package com.example.borrowersapp;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.Locale;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Library ka look force light mode rakhne ke liye
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // RetrofitClient ko pehle initialize karein
        RetrofitClient.getClient(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(@NonNull Activity a, @Nullable Bundle b) {}
            @Override public void onActivityStarted(@NonNull Activity a) {}
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                try {
                    // 1. Sidebar Header Setup
                    View navViewRaw = activity.findViewById(R.id.nav_view);
                    if (navViewRaw instanceof NavigationView) {
                        NavigationView navigationView = (NavigationView) navViewRaw;
                        SharedPreferences sharedPref = activity.getSharedPreferences("UserPrefs", MODE_PRIVATE);

                        // Reads the key that the login screen writes, falling back to "User" when
                        // no one has signed in.
                        String fullName = sharedPref.getString("USER_NAME", "User");

                        if (navigationView.getHeaderCount() > 0) {
                            View header = navigationView.getHeaderView(0);
                            if (header != null) {
                                TextView tvNavUserName = header.findViewById(R.id.tvUserName);
                                TextView tvNavAvatar = header.findViewById(R.id.tvAvatar);
                                ImageView btnClose = header.findViewById(R.id.btnCloseDrawer);

                                if (tvNavUserName != null) tvNavUserName.setText(fullName);
                                // The non-empty check guards charAt(0), and Locale.ROOT keeps the
                                // upper-casing independent of the device language; for example,
                                // "alice smith" gives "A".
                                if (tvNavAvatar != null && !fullName.isEmpty()) {
                                    String initial = String.valueOf(fullName.charAt(0)).toUpperCase(Locale.ROOT);
                                    tvNavAvatar.setText(initial);
                                }
                                if (btnClose != null) {
                                    // setOnClickListener replaces any earlier listener, so
                                    // resuming many times never piles up handlers.
                                    btnClose.setOnClickListener(v -> {
                                        View drawerRaw = activity.findViewById(R.id.drawer_layout);
                                        if (drawerRaw instanceof DrawerLayout) {
                                            ((DrawerLayout) drawerRaw).closeDrawer(GravityCompat.START);
                                        }
                                    });
                                }
                            }
                        }
                    }

                    // 2. Notification Bell Setup - Injecting XML to clean top bar
                    View notifRaw = activity.findViewById(R.id.btnNotificationsFrame);
                    if (notifRaw instanceof ViewGroup) {
                        ViewGroup notifGroup = (ViewGroup) notifRaw;
                        // Clearing the children before inflating with attachToRoot true rebuilds
                        // the bell on each resume instead of stacking copies; a click listener set
                        // on the frame itself is kept.
                        notifGroup.removeAllViews();
                        notifGroup.setBackground(null); // Ensure no square box remains
                        LayoutInflater.from(activity).inflate(R.layout.include_notification_bell, notifGroup, true);
                    }
                } catch (Exception e) {
                    // Silently fail to avoid crash if IDs aren't present on specific pages
                }
            }
            @Override public void onActivityPaused(@NonNull Activity a) {}
            @Override public void onActivityStopped(@NonNull Activity a) {}
            @Override public void onActivitySaveInstanceState(@NonNull Activity a, @NonNull Bundle b) {}
            @Override public void onActivityDestroyed(@NonNull Activity a) {}
        });
    }
}
