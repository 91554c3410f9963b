/*
 * Declares each server route as a Retrofit method that returns an unexecuted Call, which callers
 * then enqueue. RetrofitClient's Gson converter turns @Body objects into JSON and replies into the
 * named types. @Path values fill the braces in a route, and @Query values are appended to the URL.
 * Most replies are wrapper objects, but reservations, borrowing history and incident reports
 * arrive as bare JSON arrays.
 */
package com.example.borrowersapp;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The library server's API, relative to the api_base_url setting. Every route but sign-in,
 * registration and password reset needs the bearer token that RetrofitClient adds.
 */
public interface ApiService {

    // ── Sign-in, registration, password reset ──
    @POST("login")
    Call<LoginResponse> login(@Body LoginRequest request);

    /**
     * Unlike the later sign-up steps, this reply has its own type, SendOtpResponse.
     */
    @POST("register/send-otp")
    Call<SendOtpResponse> sendRegistrationOtp(@Body EmailRequest request);

    /**
     * The body's fields master_list_id and otp are sent under those exact names.
     */
    @POST("register/verify-otp")
    Call<ApiResponse> verifyRegistrationOtp(@Body VerifyOtpRequest request);

    /**
     * RegistrationCreatePasswordActivity counts the account as made only on a 2xx reply whose body
     * says success.
     */
    @POST("register/create-account")
    Call<ApiResponse> createAccount(@Body CreateAccountRequest request);

    @POST("password/send-code")
    Call<ApiResponse> sendResetCode(@Body EmailRequest request);

    /**
     * Carries the e-mailed code together with the new password, so this is where the code gets
     * checked.
     */
    @POST("password/reset")
    Call<ApiResponse> resetPassword(@Body ResetPasswordRequest request);

    // ── Catalogue ──
    @GET("books")
    Call<BookResponse> getBooks(@Query("search") String search, @Query("page") int page);

    /**
     * Sends no page key at all, and a null search is left out of the URL because Retrofit omits
     * null query values.
     */
    @GET("books")
    Call<BookResponse> getBooks(@Query("search") String search);

    @GET("borrowing-policy")
    Call<BorrowingPolicyResponse> getBorrowingPolicy();

    // ── Loans and reservations ──
    @GET("borrowed-books")
    Call<BorrowedBooksResponse> getBorrowedBooks();

    /**
     * The reply is a bare list with no success flag.
     */
    @GET("reservations/{borrowerId}")
    Call<List<Transaction>> getMyReservations(@Path("borrowerId") int borrowerId);

    @GET("borrowing-history/{borrowerId}")
    Call<List<Transaction>> getBorrowingHistory(@Path("borrowerId") int borrowerId);

    @POST("reservations")
    Call<ApiResponse> reserveBook(@Body ReservationRequest request);

    /**
     * A POST with no body; only the transaction id is sent.
     */
    @POST("reservations/{transactionId}/cancel")
    Call<ApiResponse> cancelReservation(@Path("transactionId") int transactionId);

    // ── Reservation cart ──
    @GET("cart")
    Call<CartListResponse> getCart();

    @POST("cart")
    Call<CartAddResponse> addToCart(@Body CartAddRequest request);

    @PUT("cart/{cartId}")
    Call<ApiResponse> updateCartItem(@Path("cartId") int cartId, @Body CartUpdateRequest request);

    @DELETE("cart/{cartId}")
    Call<ApiResponse> removeCartItem(@Path("cartId") int cartId);

    // ── Fines ──
    @GET("fines/{borrowerId}")
    Call<FineResponse> getFines(@Path("borrowerId") int borrowerId);

    // ── Notifications ──
    @GET("notifications/{borrowerId}")
    Call<NotificationResponse> getNotifications(@Path("borrowerId") int borrowerId);

    /**
     * NotificationsActivity sends this without waiting and ignores both the reply and any failure.
     */
    @POST("notifications/{notificationId}/read")
    Call<ApiResponse> markAsRead(@Path("notificationId") int notificationId);

    /**
     * No borrower id is sent, unlike getNotifications.
     */
    @POST("notifications/read-all")
    Call<ApiResponse> markAllAsRead();

    // ── Lost / damage reports ──
    @GET("incident-reports/{borrowerId}")
    Call<List<Report>> getIncidentReports(@Path("borrowerId") int borrowerId);

    @POST("incident-reports")
    Call<ApiResponse> submitIncidentReport(@Body IncidentReportRequest request);

    // ── Forum ──
    @GET("forum/posts")
    Call<ForumListResponse> getForumPosts();

    @POST("forum/posts")
    Call<ApiResponse> submitForumPost(@Body ForumPostRequest request);

    @POST("forum/posts/{postId}/comments")
    Call<ForumCommentResponse> submitForumComment(@Path("postId") int postId, @Body ForumCommentRequest request);

    // ── E-books ──
    @GET("ebooks")
    Call<EBookListResponse> getEBooks();

    @GET("ebooks/my-uploads")
    Call<EBookUploadsResponse> getMyEBookUploads();

    /**
     * The three text parts are named in their annotations. The PDF part is a MultipartBody.Part
     * that carries its own name and file name, so its annotation takes none.
     */
    @Multipart
    @POST("ebooks")
    Call<ApiResponse> submitEBook(@Part("Title") RequestBody title, @Part("Author") RequestBody author,
                                  @Part("Description") RequestBody description, @Part MultipartBody.Part pdf);
}
