package com.dratara.app;

final class AdminPasswordPolicy {
    static final int MIN_LENGTH = 8;
    static final int MAX_LENGTH = 128;

    private AdminPasswordPolicy() {}

    /**
     * Requires 8 to 128 UTF-16 chars with no control characters and at least one non-whitespace
     * char, so an all-space password fails.
     */
    static boolean isValid(String password) {
        if (password == null || password.length() < MIN_LENGTH
                || password.length() > MAX_LENGTH) return false;
        boolean hasNonWhitespace = false;
        for (int index = 0; index < password.length(); index++) {
            char value = password.charAt(index);
            if (Character.isISOControl(value)) return false;
            hasNonWhitespace = hasNonWhitespace || !Character.isWhitespace(value);
        }
        return hasNonWhitespace;
    }
}
