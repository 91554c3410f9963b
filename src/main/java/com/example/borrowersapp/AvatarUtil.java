package com.example.borrowersapp;

import java.util.Locale;

/**
 * The letter shown in a round avatar.
 */
public class AvatarUtil {

    /**
     * The first letter of the trimmed name, upper-cased; "?" for a missing or blank name.
     */
    public static String initial(String name) {
        if (name == null || name.trim().isEmpty()) return "?";
        return name.trim().substring(0, 1).toUpperCase(Locale.ROOT);
    }
}
