package com.example.borrowersapp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import retrofit2.Response;

/**
 * Reads the server's explanation out of an error reply: the "message" of its JSON body, or else
 * the first validation error under "errors". Falls back to the given text when the reply has no
 * readable message. Reading consumes the error body.
 */
public class ApiErrorUtil {

    public static String extractMessage(Response<?> response, String fallback) {
        if (response == null || response.errorBody() == null) return fallback;
        try {
            JsonElement parsed = JsonParser.parseString(response.errorBody().string());
            if (!parsed.isJsonObject()) return fallback;
            JsonObject json = parsed.getAsJsonObject();
            if (json.has("message") && json.get("message").isJsonPrimitive()) {
                String message = json.get("message").getAsString();
                if (!message.trim().isEmpty()) return message;
            }
            if (json.has("errors") && json.get("errors").isJsonObject()) {
                for (String field : json.getAsJsonObject("errors").keySet()) {
                    JsonElement errors = json.getAsJsonObject("errors").get(field);
                    if (errors.isJsonArray() && errors.getAsJsonArray().size() > 0) {
                        return errors.getAsJsonArray().get(0).getAsString();
                    }
                }
            }
        } catch (Exception ignored) {
            // Not JSON, or unreadable: the fallback below applies.
        }
        return fallback;
    }
}
