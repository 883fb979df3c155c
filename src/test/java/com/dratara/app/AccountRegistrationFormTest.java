/*
 * Checks that validation returns null for a complete form and otherwise names only the first
 * failing field, in the order name, email, password, confirmation.
 */
package com.dratara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AccountRegistrationFormTest {
    @Test
    public void reportsTheFirstFieldThatFails() {
        assertNull(AccountRegistrationForm.validate("Ada", "ada@example.test", "long-enough-1",
                "long-enough-1"));
        // Every field is wrong here, yet only NAME is reported, which shows that checking stops at
        // the first failure.
        assertEquals(AccountRegistrationForm.Problem.NAME,
                AccountRegistrationForm.validate(" ", "bad", "x", "y"));
        assertEquals(AccountRegistrationForm.Problem.EMAIL,
                AccountRegistrationForm.validate("Ada", "ada@nowhere", "long-enough-1", "y"));
        // The two passwords match but are too short, and PASSWORD comes back before the
        // confirmation is ever compared.
        assertEquals(AccountRegistrationForm.Problem.PASSWORD,
                AccountRegistrationForm.validate("Ada", "ada@example.test", "short", "short"));
        assertEquals(AccountRegistrationForm.Problem.CONFIRMATION,
                AccountRegistrationForm.validate("Ada", "ada@example.test", "long-enough-1",
                        "long-enough-2"));
    }
}
