/*
 * Tracks one login attempt at a time and remembers which email last drew an MFA challenge, so the
 * next attempt for that email asks for a second factor. Every method runs under the object lock.
 */
package com.dratara.app;

final class OrdinaryLoginChallenge {
  private long revision;
  private String challengedEmail;
  private Attempt active;

  synchronized Attempt begin(String email) {
    if (email == null || email.isEmpty() || email.length() > 320) {
      throw new IllegalArgumentException("Invalid login identity");
    }
    revision += 1;
    // A factor is required only if this exact email was challenged earlier; a first attempt for an
    // email never requires one.
    active = new Attempt(revision, email, email.equals(challengedEmail));
    return active;
  }

  synchronized boolean current(Attempt attempt) {
    // Stale after a newer begin or any reset, since both bump revision; factor then returns "" and
    // reveal refuses.
    return attempt != null && active == attempt && attempt.revision == revision;
  }

  synchronized String factor(Attempt attempt, String value) {
    return current(attempt) && attempt.factorRequired && value != null ? value.trim() : "";
  }

  synchronized boolean reveal(Attempt attempt, int status, String error) {
    if (!current(attempt) || status != 403 || !("mfa_required".equals(error) || "mfa_invalid".equals(error))) {
      return false;
    }
    challengedEmail = attempt.email;
    return true;
  }

  synchronized void reset() {
    revision += 1;
    active = null;
    challengedEmail = null;
  }

  static final class Attempt {
    private final long revision;
    private final String email;
    private final boolean factorRequired;

    private Attempt(long revision, String email, boolean factorRequired) {
      this.revision = revision;
      this.email = email;
      this.factorRequired = factorRequired;
    }

    String email() {
      return email;
    }
  }
}
