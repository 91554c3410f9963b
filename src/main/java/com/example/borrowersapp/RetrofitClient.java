package com.example.borrowersapp;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit instance for the app, built on the application context. The base URL is the
 * api_base_url setting. Every request carries Accept: application/json and, once signed in, the
 * bearer token from UserPrefs, read when the request is sent so a new login or a logout applies at
 * once. Callbacks run on the main thread.
 */
public class RetrofitClient {

    private static Retrofit retrofit;
    private static Context appContext;

    public static synchronized Retrofit getClient(Context context) {
        Context app = context.getApplicationContext();
        // A new application (a new process, or a new test) gets a client of its own.
        if (retrofit == null || appContext != app) {
            appContext = app;
            retrofit = build(app);
        }
        return retrofit;
    }

    /**
     * The client built by the last getClient(Context); MyApplication makes the first one at start.
     */
    public static synchronized Retrofit getClient() {
        return retrofit;
    }

    private static Retrofit build(Context app) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request.Builder request = chain.request().newBuilder()
                            .header("Accept", "application/json");
                    SharedPreferences prefs = app.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
                    String token = prefs.getString("API_TOKEN", null);
                    if (token != null && !token.isEmpty()) request.header("Authorization", "Bearer " + token);
                    return chain.proceed(request.build());
                })
                .build();
        return new Retrofit.Builder()
                .baseUrl(app.getString(R.string.api_base_url))
                .client(client)
                .callbackExecutor(ContextCompat.getMainExecutor(app))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
