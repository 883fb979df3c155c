/*
 * Resolves a nine-digit Host device ID under the instance lock. It returns the ID saved in the
 * Store, or generates one, commits it and reads it back to confirm. Two flags guard the process:
 * resolving marks a call in progress, and refused blocks it permanently once set. Because the
 * methods are synchronized on the same reentrant lock, only a store or generator callback can call
 * resolve() or refuse() while resolve() is running.
 */
package com.dratara.app;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Any failure while resolving leaves this instance refused; later calls
 * throw {@link Unavailable}.
 */
final class HostDeviceIdentity {
    private boolean resolving;
    private boolean refused;

    /**
     * A nested call made while resolving sets refused, so the outer call also fails at its next
     * requireCurrent().
     */
    synchronized String resolve(Store store, Supplier<String> generator) {
        if (resolving || refused) {
            refused = true;
            throw new Unavailable();
        }
        resolving = true;
        try {
            Objects.requireNonNull(store);
            Objects.requireNonNull(generator);
            String saved = store.read();
            // Each requireCurrent() after a callback catches a refuse() or nested resolve() made
            // from inside that callback.
            requireCurrent();
            if (saved != null) {
                if (!valid(saved)) throw new Unavailable();
                return saved;
            }
            String generated = generator.get();
            requireCurrent();
            if (!valid(generated)) throw new Unavailable();
            boolean acknowledged = store.commit(generated);
            requireCurrent();
            if (!acknowledged) throw new Unavailable();
            // Reading the value back confirms that the store now holds exactly the generated ID.
            // An acknowledgement alone is not accepted.
            String confirmed = store.read();
            requireCurrent();
            if (!generated.equals(confirmed)) throw new Unavailable();
            return generated;
        } catch (RuntimeException ex) {
            refused = true;
            throw new Unavailable();
        } catch (Error ex) {
            refused = true;
            throw ex;
        } finally {
            resolving = false;
        }
    }

    synchronized boolean available() { return !resolving && !refused; }

    synchronized void refuse() { refused = true; }

    private void requireCurrent() {
        if (refused) throw new Unavailable();
    }

    /**
     * Accepts exactly nine ASCII digits, such as 012345678. matches() tests the whole string.
     */
    private static boolean valid(String value) { return value != null && value.matches("[0-9]{9}"); }

    static final class Unavailable extends IllegalStateException {
        Unavailable() {
            super("The saved Host device ID is unavailable; explicit recovery may be required");
        }
    }

    interface Store {
        String read();
        boolean commit(String value);
    }
}
