/*
 * Runs folder list, create, rename, delete and move requests for one current Form at a time.
 * form() makes a new Form current and retires the old one. run() accepts a request only for that
 * Form and only when nothing is pending, then stores an owner token in pending. It may first go
 * through dispatch to check UI visibility, then calls the session on the executor. The outcome is
 * validated and dispatched, and it is delivered only if the token still owns pending and the Form
 * is still visible.
 */
package com.dratara.app;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Runs one folder request at a time and delivers its result only to the still-current form. */
final class ControllerFolderWorkflow implements AutoCloseable {
    /**
     * pending holds the accepted request's owner token, or null. Callbacks compare it by identity,
     * so a token from an earlier run never matches. When uiCurrent is null, visibility is judged
     * by current() alone.
     */
    private final Session session; private final Executor executor; private final Consumer<Runnable> dispatch; private final Predicate<Form> uiCurrent; private volatile Form form; private volatile Object pending; private volatile boolean closed;
    ControllerFolderWorkflow(Session session, Executor executor, Consumer<Runnable> dispatch) { this(session, executor, dispatch, null); }
    ControllerFolderWorkflow(Session session, Executor executor, Consumer<Runnable> dispatch, Predicate<Form> uiCurrent) { this.session = Objects.requireNonNull(session); this.executor = Objects.requireNonNull(executor); this.dispatch = Objects.requireNonNull(dispatch); this.uiCurrent = uiCurrent; }

    /**
     * run() only accepts the Form returned here. Retiring the previous one makes its in-flight
     * work fail every currency check.
     */
    synchronized Form form() { if (closed) throw new IllegalStateException("Folder workflow closed"); if (form != null) form.retire(); return form = new Form(); }
    /**
     * A session that throws a RuntimeException counts as not current.
     */
    boolean current(Form expected) { try { return !closed && expected != null && form == expected && expected.active && session.current(); } catch (RuntimeException ignored) { return false; } }
    boolean currentDialog(Form expected, boolean sameDialog, boolean showing) { return sameDialog && showing && current(expected); }
    /**
     * Returns true once the request is accepted, not when it finishes. With uiCurrent set, the
     * dispatched task first rechecks under the lock that its token still owns pending, because
     * close() may have cleared it. If dispatch throws, abandon() frees pending so later runs are
     * not blocked.
     */
    synchronized boolean run(Form expected, Request request, Consumer<Receipt> success, Consumer<Exception> failure) { Objects.requireNonNull(request); Objects.requireNonNull(success); Objects.requireNonNull(failure); if (pending != null || !current(expected)) return false; Object owner = new Object(); pending = owner; if (uiCurrent == null) return submit(owner, expected, request, success, failure); Consumer<Receipt> successCopy = success; Consumer<Exception> failureCopy = failure; try { dispatch.accept(() -> { synchronized (ControllerFolderWorkflow.this) { if (pending != owner) return; if (!visibleCurrent(expected)) { expected.retire(); pending = null; return; } submit(owner, expected, request, successCopy, failureCopy); } }); return true; } catch (RuntimeException ignored) { abandon(owner, expected); return false; } }
    /**
     * current() is checked on both sides of the predicate, so a Form retired while the predicate
     * ran still counts as not current.
     */
    private boolean visibleCurrent(Form expected) { try { return current(expected) && (uiCurrent == null || uiCurrent.test(expected)) && current(expected); } catch (RuntimeException ignored) { return false; } }
    private synchronized void abandon(Object owner, Form expected) { if (pending == owner) { pending = null; expected.retire(); } }
    /**
     * The worker calls the session only while the Form is current and the thread is not
     * interrupted, and validates the receipt only if both still hold. Any Exception becomes the
     * delivered error. For a non-Exception Throwable, it dispatches first and then rethrows. If
     * both receipt and error are null, nothing is delivered. When execute() throws, the caller
     * already holds the lock and failure runs on this thread.
     */
    private boolean submit(Object owner, Form expected, Request request, Consumer<Receipt> success, Consumer<Exception> failure) { try { executor.execute(() -> { Receipt receipt = null; Exception error = null; try { if (current(expected) && !Thread.currentThread().isInterrupted()) { receipt = session.request(request); if (current(expected) && !Thread.currentThread().isInterrupted()) validate(request, receipt); } } catch (Exception exception) { error = exception; } catch (Throwable terminal) { Receipt deliveredReceipt = receipt; Exception deliveredError = error; try { dispatch.accept(() -> { synchronized (ControllerFolderWorkflow.this) { if (pending != owner) return; pending = null; } if (!visibleCurrent(expected)) { expected.retire(); return; } if (deliveredError == null && deliveredReceipt != null) success.accept(deliveredReceipt); else if (deliveredError != null) failure.accept(deliveredError); }); } catch (RuntimeException ignored) { abandon(owner, expected); } throw terminal; } Receipt deliveredReceipt = receipt; Exception deliveredError = error; try { dispatch.accept(() -> { synchronized (ControllerFolderWorkflow.this) { if (pending != owner) return; pending = null; } if (!visibleCurrent(expected)) { expected.retire(); return; } if (deliveredError == null && deliveredReceipt != null) success.accept(deliveredReceipt); else if (deliveredError != null) failure.accept(deliveredError); }); } catch (RuntimeException ignored) { abandon(owner, expected); } }); return true; } catch (RuntimeException exception) { if (pending != owner) return false; pending = null; if (visibleCurrent(expected)) failure.accept(exception); else expected.retire(); return false; } }
    /**
     * With pending cleared, every later callback for the old token returns early.
     */
    @Override public synchronized void close() { closed = true; if (form != null) form.retire(); pending = null; }

    /**
     * For example, a RENAME of id X to name N passes only if groups is empty and group has id X
     * and name N. A LIST receipt with a repeated id fails.
     */
    static void validate(Request request, Receipt receipt) { if (receipt == null || receipt.groups().size() > 1000) throw invalid(); switch (request.kind) { case LIST -> { if (receipt.group() != null) throw invalid(); Set<String> ids = new HashSet<>(); for (Group group : receipt.groups()) if (!ids.add(group.id())) throw invalid(); } case CREATE -> { if (!receipt.groups().isEmpty() || receipt.group() == null || !receipt.group().name().equals(request.name)) throw invalid(); } case RENAME -> { if (!receipt.groups().isEmpty() || receipt.group() == null || !receipt.group().id().equals(request.target) || !receipt.group().name().equals(request.name)) throw invalid(); } case DELETE, MOVE -> { if (!receipt.groups().isEmpty() || receipt.group() != null) throw invalid(); } } }
    /**
     * The 320 limit applies before trimming. For example, "  Tax\t\tdocs " becomes "Tax docs",
     * which must then be non-blank, at most 80 characters and free of control characters.
     */
    static String normalizeName(String value) { if (value == null || value.length() > 320) throw invalid(); String normalized = value.trim().replaceAll("\\s+", " "); if (!validName(normalized)) throw invalid(); return normalized; }
    private static boolean validName(String value) { return value != null && !value.isBlank() && value.length() <= 80 && value.chars().noneMatch(Character::isISOControl); }
    /**
     * Only lowercase hex passes, so uppercase ids are rejected.
     */
    private static boolean uuid(String value) { return value != null && value.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"); }
    private static IllegalArgumentException invalid() { return new IllegalArgumentException("Invalid folder request or receipt"); }

    interface Session { boolean current(); Receipt request(Request request) throws Exception; }
    enum Kind { LIST, CREATE, RENAME, DELETE, MOVE }
    static final class Form { private volatile boolean active = true; void retire() { active = false; } }
    /**
     * For CREATE and RENAME, name is replaced by its normalized form, which is what validate()
     * compares against. MOVE needs a nine-digit target and an optional folder id.
     */
    static final record Request(Kind kind, String target, String name, String folder) { Request { Objects.requireNonNull(kind); switch (kind) { case LIST -> { if (target != null || name != null || folder != null) throw invalid(); } case CREATE -> { if (target != null || folder != null) throw invalid(); name = normalizeName(name); } case RENAME -> { if (!uuid(target) || folder != null) throw invalid(); name = normalizeName(name); } case DELETE -> { if (!uuid(target) || name != null || folder != null) throw invalid(); } case MOVE -> { if (target == null || !target.matches("[0-9]{9}") || name != null || (folder != null && !uuid(folder))) throw invalid(); } } } }
    static final record Group(String id, String name) { Group { if (!uuid(id) || !validName(name)) throw invalid(); } }
    /**
     * List.copyOf throws NullPointerException for a null list or element.
     */
    static final record Receipt(List<Group> groups, Group group) { Receipt { groups = List.copyOf(groups); } }
}
