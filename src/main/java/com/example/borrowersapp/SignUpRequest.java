/*
 * Sign-up request body with no getters; Gson writes each field under its snake_case name as
 * declared.
 */
package com.example.borrowersapp;

public class SignUpRequest {
    private String first_name, last_name, student_id, email, account_type;

    public SignUpRequest(String first_name, String last_name, String student_id, String email, String account_type) {
        this.first_name = first_name;
        this.last_name = last_name;
        this.student_id = student_id;
        this.email = email;
        this.account_type = account_type;
    }
}
