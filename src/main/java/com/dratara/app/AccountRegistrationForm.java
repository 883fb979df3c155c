package com.dratara.app;

final class AccountRegistrationForm {
    enum Problem { NAME, EMAIL, PASSWORD, CONFIRMATION }

    static Problem validate(String name, String email, String password,
            String confirmation) {
        if (name == null || name.trim().isEmpty() || name.trim().length() > 80
                || name.codePoints().anyMatch(Character::isISOControl)) return Problem.NAME;
        if (email == null || email.trim().length() > 254
                || !email.trim().matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) return Problem.EMAIL;
        if (password == null || password.length() < 10 || password.length() > 256) {
            return Problem.PASSWORD;
        }
        return password.equals(confirmation) ? null : Problem.CONFIRMATION;
    }

    private AccountRegistrationForm() {}
}
