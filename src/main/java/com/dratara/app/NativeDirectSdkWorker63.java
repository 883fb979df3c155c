/*
 * Runs SDK work on one daemon worker thread and, for observed submissions, proves on the Main
 * thread that a task returned normally through a chain of queued runnables. submitObserved queues
 * the action, an observer barrier and a delivery barrier back to back. The executor's
 * beforeExecute and afterExecute hooks track the running task and thread and set the completion
 * flags each barrier checks. The delivery barrier posts a Main callback that calls the recipient
 * and then posts a tail; all shared flags are read and written under this worker's monitor. A
 * failure anywhere is kept on the observation and withdraws the owner or shuts the executor, and
 * the recipient is still posted. Closing is signalled by closePending and carried out on the
 * worker.
 */
package com.dratara.app;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Owns the Original SDK worker thread, observation admission and the Main delivery barrier.
 */
final class NativeDirectSdkWorker63 {
    /**
     * Body run on the worker; OriginalTask catches anything it throws, records it, and lets only
     * Errors escape the runnable.
     */
    @FunctionalInterface
    interface OriginalAction { void run() throws Throwable; }
    /**
     * Called on Main either by deliverOriginalMain after a normal return or directly by
     * negativeDelivery after a failure, so the recipient must confirm with
     * requireNormalReturnOnMain.
     */
    @FunctionalInterface
    interface MainReturn { void observed(OriginalObservation observation); }

    /**
     * Receipt for one observed submission: it holds its three runnables and one flag per stage,
     * each set once in order: queued, task body, afterExecute, observer, delivery post, Main
     * entry, Main body, tail post, tail.
     */
    static final class OriginalObservation {
        private final NativeDirectSdkWorker63 owner;
        private final MainReturn recipient;
        private OriginalTask task;
        private BarrierTask observer;
        private BarrierTask delivery;
        private final Runnable mainDelivery;
        private final Runnable mainTail;
        private Thread originalThread;
        private Thread originalMainThread;
        /**
         * Set only after all three runnables were queued; OriginalTask refuses to start until it
         * is true.
         */
        private volatile boolean executeReturned;
        private volatile boolean afterExecuteObserved;
        private boolean deliveryWorkerReturned;
        private boolean postEntered;
        private boolean postReturned;
        private boolean postAccepted;
        private boolean mainEntered;
        private boolean mainBodyReturned;
        private boolean mainTailPostEntered;
        private boolean mainTailPostReturned;
        private boolean mainTailPostAccepted;
        private boolean mainTailEntered;
        private boolean mainTailBodyReturned;
        /**
         * First failure recorded; a later one replaces it only when it is an Error and the stored
         * one is not, e.g. a stored IllegalStateException gives way to an OutOfMemoryError but not
         * the reverse.
         */
        private volatile Throwable failure;
        /**
         * Set when a Main post is rejected or throws, or when a Main stage fails.
         */
        private volatile boolean deliveryFailed;

        private OriginalObservation(NativeDirectSdkWorker63 owner, MainReturn recipient) {
            this.owner = owner;
            this.recipient = recipient;
            // Both Main runnables are bound to this receipt; mainTail is posted only from inside
            // mainDelivery.
            this.mainDelivery = () -> owner.deliverOriginalMain(OriginalObservation.this);
            this.mainTail = () -> owner.observeOriginalMainTail(OriginalObservation.this);
        }

        /**
         * True only on the Main thread that ran the delivery, once every stage including the tail
         * returned and the worker started a later task; deliveryWorkerReturned is set only by the
         * next beforeExecute, so a receipt whose delivery was the last task run stays false.
         */
        private boolean storageReturnedNormallyOnLaterMain() {
            return owner != null && Looper.myLooper() == Looper.getMainLooper()
                    && Thread.currentThread() == originalMainThread && failure == null
                    && !deliveryFailed && executeReturned && afterExecuteObserved
                    && task != null && task.bodyReturned && task.bodyFailure == null
                    && observer != null && observer.bodyReturned && observer.afterNormal
                    && delivery != null && delivery.bodyReturned && delivery.afterNormal
                    && deliveryWorkerReturned && postEntered && postReturned && postAccepted
                    && mainEntered && mainBodyReturned && mainTailPostEntered
                    && mainTailPostReturned && mainTailPostAccepted && mainTailEntered
                    && mainTailBodyReturned;
        }

        /** Rethrows the recorded failure, or fails unless the task and its Main delivery returned normally. */
        void requireNormalReturnOnMain() throws Throwable {
            // Accepts the result once mainEntered is set, so the recipient may call this from
            // inside observed() before the tail runs; it checks fewer stages than the storage
            // predicate.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("Original Main observer required");
            }
            // The flags are written under the worker's monitor, so they are read under the same
            // lock.
            synchronized (owner) {
                // A failure from the action is rethrown unchanged, so an Error surfaces as that
                // Error.
                if (failure != null) throw failure;
                if (!executeReturned || !afterExecuteObserved || deliveryFailed
                        || task == null || !task.bodyReturned || task.bodyFailure != null
                        || !observer.bodyReturned || !observer.afterNormal
                        || !postReturned || !postAccepted || !mainEntered) {
                    throw new IllegalStateException("Original SDK task normal return unconfirmed");
                }
            }
        }
    }
    private final Handler main = new Handler(Looper.getMainLooper());
    private final NativeDirectObservationSlots63<OriginalObservation> observations =
            new NativeDirectObservationSlots63<>();
    /**
     * With a single thread, execute throws RejectedExecutionException once the thread is busy and
     * 32 runnables wait; an observed submission needs three free slots.
     */
    private final ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(32);
    private final OwnedExecutor executor = new OwnedExecutor();
    /**
     * Set once by reserve from a worker task; while null, withdrawing shuts the executor directly
     * and closing has nothing to call.
     */
    private NativeDirectMediaSdk63 owner;
    private boolean shutdown;
    /**
     * Blocks new submissions and makes afterExecute close the owner after the running task.
     */
    private boolean closePending;
    private Runnable actualTask;
    /**
     * Set in beforeExecute; actualTask is cleared in afterExecute, actualThread is kept.
     */
    private Thread actualThread;
    /**
     * Task that last finished, so the next beforeExecute can confirm a delivery barrier's worker
     * moved on.
     */
    private Runnable previousAfterExecuteTask;

    /**
     * Reads the owner under the lock but calls closeOriginal outside it; a close failure is
     * recorded instead of thrown, so afterExecute sees a normal return.
     */
    private final Runnable originalClose = () -> {
        NativeDirectMediaSdk63 retained;
        synchronized (NativeDirectSdkWorker63.this) {
            retained = owner;
        }
        if (retained != null) {
            try {
                retained.closeOriginal();
            } catch (Throwable failure) {
                retained.recordFailure(failure);
            }
        }
    };

    private NativeDirectSdkWorker63() {}

    /**
     * The constructor is private, so instances come only from here and only on Main.
     */
    static NativeDirectSdkWorker63 createOnMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Original SDK queue requires Main owner");
        }
        return new NativeDirectSdkWorker63();
    }

    /**
     * Plain task with no receipt; failures go to the owner via OriginalTask, and a full queue's
     * RejectedExecutionException reaches the caller.
     */
    void submitOriginal(OriginalAction action) {
        if (action == null) throw new IllegalArgumentException("Original SDK action required");
        synchronized (this) {
            if (closePending || shutdown) {
                throw new RejectedExecutionException("Original SDK is closing");
            }
        }
        executor.execute(new OriginalTask(action, null));
    }

    OriginalObservation submitObserved(OriginalAction action, MainReturn recipient) {
        if (Looper.myLooper() != Looper.getMainLooper() || action == null || recipient == null) {
            throw new IllegalArgumentException("Original Main action and observer required");
        }
        // The chain is built before taking the lock; the barriers find each other through the
        // receipt.
        OriginalObservation retained = new OriginalObservation(this, recipient);
        OriginalTask task = new OriginalTask(action, retained);
        retained.task = task;
        retained.observer = new BarrierTask(retained, false);
        retained.delivery = new BarrierTask(retained, true);
        synchronized (this) {
            if (closePending || shutdown) {
                throw new RejectedExecutionException("Original SDK observation unavailable");
            }
            // Before admitting the new receipt, the slot store is compacted with the predicate
            // that is true only for fully finished receipts.
            observations.compact(item -> item.storageReturnedNormallyOnLaterMain());
            observations.admit(retained);
            // The three execute calls run while holding the monitor that OriginalTask needs for
            // its entry check, so the worker cannot see executeReturned until all three are queued
            // and it is set.
            try {
                executor.execute(task);
                executor.execute(retained.observer);
                executor.execute(retained.delivery);
                retained.executeReturned = true;
                return retained;
            } catch (Throwable first) {
                retained.failure = first;
                withdrawOriginal();
                throw first;
            }
        }
    }

    /**
     * Without an owner the executor is shut down here; ThreadPoolExecutor.shutdown still runs
     * runnables already queued. With an owner, withdrawal is delegated outside the lock.
     */
    void withdrawOriginal() {
        NativeDirectMediaSdk63 retained;
        synchronized (this) {
            closePending = true;
            retained = owner;
            if (retained == null) {
                shutdown = true;
                executor.shutdown();
            }
        }
        if (retained != null) retained.withdraw();
    }

    /**
     * Must run on the worker inside a task, and succeeds only once while not closing.
     */
    synchronized void reserve(NativeDirectMediaSdk63 exact) throws Exception {
        requireOriginalThread();
        if (exact == null || owner != null || shutdown || closePending) {
            throw new Exception("Original SDK worker already reserved");
        }
        owner = exact;
    }

    synchronized void requireOriginalThread() throws Exception {
        // True only on the worker thread while a task is running on it.
        if (Thread.currentThread() != actualThread || actualTask == null
                || Looper.myLooper() == Looper.getMainLooper()) {
            throw new Exception("Original SDK task/thread required");
        }
    }

    /**
     * Only the reserved owner may request closing.
     */
    void requestClose(NativeDirectMediaSdk63 exact) {
        synchronized (this) {
            if (owner != exact) throw new IllegalArgumentException("Original SDK owner changed");
            closePending = true;
            // From inside a worker task the close is left to afterExecute, which calls
            // closeOriginal once this task finishes.
            if (Thread.currentThread() == actualThread && actualTask != null) return;
            if (shutdown) return;
        }
        try {
            executor.execute(originalClose);
        } catch (Throwable dispatch) {
            exact.recordFailure(dispatch);
            // If dispatch fails while the executor is still running, the close runnable is put
            // straight onto the work queue.
            if (!executor.isShutdown()) queue.offer(originalClose);
        }
    }

    /**
     * Shutdown is allowed only after the owner reports its SDK disposed.
     */
    synchronized void shutdownAfterOriginalDispose(NativeDirectMediaSdk63 exact) {
        if (owner != exact || !exact.originalSdkDisposed()) {
            throw new IllegalStateException("Original SDK not disposed");
        }
        shutdown = true;
        executor.shutdown();
    }

    /**
     * False when no task ever ran, because actualThread is still null.
     */
    synchronized boolean originalThreadReturned() {
        return shutdown && executor.isTerminated() && actualTask == null
                && actualThread != null && !actualThread.isAlive();
    }

    void requireOriginalNormalClosureOnMain() throws Exception {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Original Main closure observer required");
        }
        NativeDirectMediaSdk63 retained;
        synchronized (this) { retained = owner; }
        // A reserved owner decides closure itself.
        if (retained != null) {
            retained.requireOriginalNormalClosureOnMain();
            return;
        }
        synchronized (this) {
            // Unlike originalThreadReturned, a null actualThread passes here, so a worker that
            // never ran a task counts as closed once the executor terminated.
            if (!shutdown || !executor.isTerminated() || actualTask != null
                    || actualThread != null && actualThread.isAlive()) {
                throw new IllegalStateException("Original unreserved worker closure unconfirmed");
            }
        }
    }

    /**
     * Records the failure, withdraws, then posts the recipient directly rather than through
     * mainDelivery, so mainEntered stays false and requireNormalReturnOnMain rethrows the failure.
     */
    private void negativeDelivery(OriginalObservation exact, Throwable first) {
        synchronized (this) {
            if (exact.failure == null || first instanceof Error && !(exact.failure instanceof Error)) {
                exact.failure = first;
            }
        }
        withdrawOriginal();
        try {
            // Handler.post returns false when the Main looper is exiting; that is kept as
            // deliveryFailed.
            if (!main.post(() -> exact.recipient.observed(exact))) {
                exact.deliveryFailed = true;
            }
        } catch (Throwable failure) {
            exact.deliveryFailed = true;
            NativeDirectMediaSdk63 value;
            synchronized (this) { value = owner; }
            if (value != null) value.recordFailure(failure);
        }
    }

    /**
     * A failure in a Main stage marks delivery failed even when an earlier failure is already
     * stored.
     */
    private void holdOriginalMainFailure(OriginalObservation exact, Throwable failure) {
        NativeDirectMediaSdk63 retained;
        synchronized (this) {
            if (exact.failure == null || failure instanceof Error && !(exact.failure instanceof Error)) {
                exact.failure = failure;
            }
            exact.deliveryFailed = true;
            retained = owner;
        }
        if (retained != null) retained.recordFailure(failure);
        withdrawOriginal();
    }

    /**
     * First Main stage: runs once, only after the delivery barrier's post returned and was
     * accepted, and records the Main thread the tail must match.
     */
    private void deliverOriginalMain(OriginalObservation exact) {
        try {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("Original Main delivery required");
            }
            synchronized (this) {
                if (exact.owner != this || !exact.postReturned || !exact.postAccepted
                        || exact.mainEntered || exact.failure != null) {
                    throw new IllegalStateException("Original Main delivery held");
                }
                exact.mainEntered = true;
                exact.originalMainThread = Thread.currentThread();
            }
            // The recipient runs without the monitor, so it can call back into this worker.
            exact.recipient.observed(exact);
            synchronized (this) {
                if (exact.failure != null || exact.mainBodyReturned
                        || exact.mainTailPostEntered) {
                    throw new IllegalStateException("Original Main result failed or repeated");
                }
                exact.mainBodyReturned = true;
                exact.mainTailPostEntered = true;
                // Posting under the lock means the tail cannot check its flags before they are
                // set.
                exact.mainTailPostAccepted = main.post(exact.mainTail);
                exact.mainTailPostReturned = true;
                if (!exact.mainTailPostAccepted) {
                    throw new IllegalStateException("Original Main tail rejected");
                }
            }
        } catch (Throwable failure) {
            holdOriginalMainFailure(exact, failure);
            // Errors propagate after being recorded; other failures end here.
            if (failure instanceof Error) throw (Error) failure;
        }
    }
    /**
     * Second Main stage; it proves the Main loop came back after the recipient returned, on the
     * same thread.
     */
    private void observeOriginalMainTail(OriginalObservation exact) {
        try {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("Original Main tail required");
            }
            synchronized (this) {
                if (exact.owner != this || Thread.currentThread() != exact.originalMainThread
                        || exact.failure != null || !exact.mainBodyReturned
                        || !exact.mainTailPostReturned || !exact.mainTailPostAccepted
                        || exact.mainTailEntered) {
                    throw new IllegalStateException("Original Main tail held");
                }
                exact.mainTailEntered = true;
                exact.mainTailBodyReturned = true;
            }
        } catch (Throwable failure) {
            holdOriginalMainFailure(exact, failure);
            if (failure instanceof Error) throw (Error) failure;
        }
    }

    /**
     * Runs one action on the worker; for an observed submission it also pins the worker thread the
     * barriers must match.
     */
    private final class OriginalTask implements Runnable {
        final OriginalAction action;
        final OriginalObservation observation;
        Throwable bodyFailure;
        boolean bodyReturned;
        OriginalTask(OriginalAction action, OriginalObservation observation) {
            this.action = action; this.observation = observation;
        }
        @Override public void run() {
            try {
                synchronized (NativeDirectSdkWorker63.this) {
                    if (observation != null) {
                        // Refuses to run before all three runnables were queued, or a second time.
                        if (!observation.executeReturned || observation.originalThread != null) {
                            throw new IllegalStateException("Original SDK task entry held");
                        }
                        observation.originalThread = Thread.currentThread();
                    }
                }
                action.run();
                bodyReturned = true;
            } catch (Throwable failure) {
                bodyFailure = failure;
                NativeDirectMediaSdk63 retained;
                synchronized (NativeDirectSdkWorker63.this) { retained = owner; }
                if (retained != null) {
                    retained.recordFailure(failure);
                    // Any failure withdraws the owner, so no further work is admitted.
                    retained.withdraw();
                }
                if (observation != null) negativeDelivery(observation, failure);
                // Only Errors escape, so afterExecute sees a failure only for Errors;
                // ThreadPoolExecutor then replaces the worker thread, and the barriers return
                // early because the failure is already stored.
                if (failure instanceof Error) throw (Error) failure;
            }
        }
    }

    /**
     * Runs after the action on the same thread; the observer form confirms the task's afterExecute
     * saw a normal return, the delivery form confirms the observer's did and posts Main.
     */
    private final class BarrierTask implements Runnable {
        final OriginalObservation observation;
        final boolean delivering;
        boolean bodyReturned;
        boolean afterNormal;
        BarrierTask(OriginalObservation value, boolean delivering) {
            observation = value; this.delivering = delivering;
        }
        @Override public void run() {
            try {
                synchronized (NativeDirectSdkWorker63.this) {
                    // After a failure the recipient was already posted, so the barrier stops
                    // without setting flags.
                    if (observation.failure != null) return;
                    // actualTask == this ties the check to the runnable beforeExecute recorded,
                    // and the thread match rules out a replaced worker.
                    if (Thread.currentThread() != observation.originalThread
                            || actualTask != this || !observation.executeReturned
                            || !observation.task.bodyReturned || !observation.afterExecuteObserved) {
                        throw new IllegalStateException("Original SDK return observer held");
                    }
                    if (delivering) {
                        if (!observation.observer.bodyReturned || !observation.observer.afterNormal
                                || observation.postEntered) {
                            throw new IllegalStateException("Original SDK delivery held");
                        }
                        observation.postEntered = true;
                        // Posted under the lock so deliverOriginalMain cannot check postReturned
                        // and postAccepted before they are set.
                        observation.postAccepted = main.post(observation.mainDelivery);
                        observation.postReturned = true;
                        if (!observation.postAccepted) {
                            throw new IllegalStateException("Original SDK Main delivery rejected");
                        }
                    }
                    bodyReturned = true;
                }
            } catch (Throwable first) {
                negativeDelivery(observation, first);
                if (first instanceof Error) throw (Error) first;
            }
        }
    }

    private final class OwnedExecutor extends ThreadPoolExecutor {
        OwnedExecutor() {
            // Core and maximum size are both 1, so runnables run one at a time in queue order; the
            // daemon thread reports uncaught failures to the owner.
            super(1, 1, 0L, TimeUnit.MILLISECONDS, queue, runnable -> {
                Thread actual = new Thread(runnable, "FrontSupport63-OriginalDirectSdk");
                actual.setDaemon(true);
                actual.setUncaughtExceptionHandler((thread, failure) -> {
                    NativeDirectMediaSdk63 retained;
                    synchronized (NativeDirectSdkWorker63.this) { retained = owner; }
                    if (retained != null) retained.recordFailure(failure);
                });
                return actual;
            });
        }

        @Override protected void beforeExecute(Thread thread, Runnable task) {
            super.beforeExecute(thread, task);
            // The previous task's afterExecute has returned by now, so a delivery barrier that
            // ended normally on this same thread proves the worker moved past it.
            synchronized (NativeDirectSdkWorker63.this) {
                if (previousAfterExecuteTask instanceof BarrierTask) {
                    BarrierTask previous = (BarrierTask) previousAfterExecuteTask;
                    if (previous.delivering && previous.afterNormal
                            && previous.observation.delivery == previous
                            && previous.observation.originalThread == thread
                            && previous.observation.failure == null) {
                        previous.observation.deliveryWorkerReturned = true;
                    }
                }
                previousAfterExecuteTask = null;
                actualThread = thread;
                actualTask = task;
            }
        }

        @Override protected void afterExecute(Runnable task, Throwable actualFailure) {
            NativeDirectMediaSdk63 retained;
            boolean close;
            synchronized (NativeDirectSdkWorker63.this) {
                retained = owner;
                // Closing follows any task that ran while closePending, except the close runnable
                // itself.
                close = actualTask == task && Thread.currentThread() == actualThread
                        && closePending && task != originalClose;
            }
            // A failing failure report still completes the base hook before propagating.
            if (retained != null && actualFailure != null) {
                try {
                    retained.recordFailure(actualFailure);
                } catch (Throwable unrecorded) {
                    super.afterExecute(task, actualFailure);
                    throw unrecorded;
                }
            }
            if (close && retained != null) {
                try {
                    try {
                        retained.closeOriginal();
                    } catch (Throwable failure) {
                        retained.recordFailure(failure);
                    }
                } catch (Throwable unrecorded) {
                    super.afterExecute(task, actualFailure);
                    throw unrecorded;
                }
            }
            super.afterExecute(task, actualFailure);
            synchronized (NativeDirectSdkWorker63.this) {
                // A mismatch leaves the tracking and receipt flags untouched.
                if (actualTask != task || Thread.currentThread() != actualThread) return;
                if (task instanceof OriginalTask && ((OriginalTask) task).observation != null) {
                    OriginalObservation receipt = ((OriginalTask) task).observation;
                    // A thrown Error outranks the body's recorded failure.
                    if (actualFailure != null) receipt.failure = actualFailure;
                    else if (((OriginalTask) task).bodyFailure != null) {
                        receipt.failure = ((OriginalTask) task).bodyFailure;
                    }
                    if (actualFailure == null && ((OriginalTask) task).bodyReturned) {
                        receipt.afterExecuteObserved = true;
                    }
                } else if (task instanceof BarrierTask) {
                    BarrierTask barrier = (BarrierTask) task;
                    // afterNormal is what the next barrier and beforeExecute rely on.
                    if (actualFailure == null && barrier.bodyReturned) barrier.afterNormal = true;
                }
                actualTask = null;
                // Remembered for the next beforeExecute's delivery-worker check.
                previousAfterExecuteTask = task;
            }
        }
    }
}
