/*
 * Decides whether delayed callbacks may still act by handing out token objects stamped with an
 * epoch and checking them later against current state. invalidate bumps the epoch and drops the
 * running action and home form, so every Scope, HomeScope, Departure and Permission scope captured
 * earlier stops passing its check. begin and finish allow one action at a time. home, capture,
 * departure and permission create tokens whose permit checks also require the caller's present
 * room, code, account and lifecycle flags to match. Permission tokens carry request codes that
 * matches compares with a result's code and granted names.
 */
package com.dratara.app;

final class NativeMeetingActionGate {
    /**
     * Request codes start at 470 and grow by one per Permission; once the counter passes 0xFFFF,
     * no more are issued.
     */
    private int nextPermissionCode = 470;
    private long epoch;
    private long activeAction;
    private long nextAction;
    private long activeHomeForm;
    private long nextHomeForm;

    long epoch() { return epoch; }

    boolean busy() { return activeAction != 0; }

    long begin() {
        // Returns -1 while another action is running; otherwise ids count up from 1 and are not
        // reused.
        if (busy()) return -1;
        activeAction = ++nextAction;
        return activeAction;
    }

    boolean finish(long action) {
        // Only the currently active id ends the action; a stale or repeated id returns false and
        // changes nothing.
        if (action <= 0 || activeAction != action) return false;
        activeAction = 0;
        return true;
    }

    /**
     * Bumping the epoch and retiring the home form together make every outstanding token fail its
     * check.
     */
    void invalidate() {
        ++epoch;
        clear();
        retireHome();
    }

    /**
     * Unlike invalidate, this leaves the epoch and the existing tokens valid.
     */
    void clear() { activeAction = 0; }

    HomeScope home(String account) {
        if (account == null || account.isEmpty()) return null;
        // Each call makes a new form id, so only the latest HomeScope can pass permitsHome.
        activeHomeForm = ++nextHomeForm;
        return new HomeScope(this, epoch, activeHomeForm, account);
    }

    void retireHome() { activeHomeForm = 0; }

    boolean permitsHome(HomeScope scope, Object room, String code,
                        String account, boolean resumed, boolean accountSignedIn,
                        boolean activityAlive) {
        // Home checks require no room and an empty code, plus the captured account, the same epoch
        // and the latest form.
        return scope != null && scope.owner == this && scope.epoch == epoch
                && scope.form == activeHomeForm && scope.account.equals(account)
                && room == null && "".equals(code) && resumed && accountSignedIn
                && activityAlive;
    }

    boolean permitsHomeDialog(HomeScope scope, Object room, String code,
                              String account, boolean resumed,
                              boolean accountSignedIn, boolean activityAlive,
                              boolean dialogOwned, boolean dialogShowing) {
        return dialogOwned && dialogShowing
                && permitsHome(scope, room, code, account, resumed,
                        accountSignedIn, activityAlive);
    }

    Scope capture(Object room, String code, String account, boolean hostRequired) {
        if (room == null || code == null || code.isEmpty() || account == null
                || account.isEmpty()) return null;
        return new Scope(this, epoch, room, code, account, hostRequired);
    }

    boolean permits(Scope scope, Object room, String code, String account,
                    boolean resumed, boolean accountSignedIn,
                    boolean activityAlive, boolean currentHost) {
        // Room is compared by identity, so an equal but different room object fails.
        return scope != null && scope.owner == this && scope.epoch == epoch
                && scope.room == room && scope.code.equals(code)
                && scope.account.equals(account) && resumed && accountSignedIn
                && activityAlive && (!scope.hostRequired || currentHost);
    }

    Permission permission(Scope scope, String permission) {
        // Only camera and microphone permissions are issued, and only for a scope from this gate
        // in the current epoch.
        if (scope == null || scope.owner != this || scope.epoch != epoch
                || nextPermissionCode > 0xFFFF
                || !("android.permission.CAMERA".equals(permission)
                || "android.permission.RECORD_AUDIO".equals(permission))) return null;
        return new Permission(scope, permission, nextPermissionCode++);
    }

    Departure departure(String account) {
        // Departure carries no form id, so it survives new home forms and is stopped only by
        // invalidate or an account mismatch.
        return account == null || account.isEmpty() ? null
                : new Departure(this, epoch, account);
    }

    boolean permitsHomeRefresh(Departure departure, Object room, String code,
                               String account, boolean resumed,
                               boolean accountSignedIn, boolean activityAlive) {
        return departure != null && departure.owner == this
                && departure.epoch == epoch && departure.account.equals(account)
                && room == null && "".equals(code)
                && resumed && accountSignedIn && activityAlive;
    }

    static final class HomeScope {
        private final NativeMeetingActionGate owner;
        private final long epoch;
        private final long form;
        private final String account;

        private HomeScope(NativeMeetingActionGate owner, long epoch, long form,
                          String account) {
            this.owner = owner;
            this.epoch = epoch;
            this.form = form;
            this.account = account;
        }
    }

    static final class Departure {
        private final NativeMeetingActionGate owner;
        private final long epoch;
        private final String account;

        private Departure(NativeMeetingActionGate owner, long epoch,
                          String account) {
            this.owner = owner;
            this.epoch = epoch;
            this.account = account;
        }
    }

    static final class Scope {
        private final NativeMeetingActionGate owner;
        private final long epoch;
        private final Object room;
        private final String code;
        private final String account;
        private final boolean hostRequired;

        private Scope(NativeMeetingActionGate owner, long epoch, Object room,
                      String code, String account, boolean hostRequired) {
            this.owner = owner;
            this.epoch = epoch;
            this.room = room;
            this.code = code;
            this.account = account;
            this.hostRequired = hostRequired;
        }

        Object room() { return room; }
        String code() { return code; }
    }

    static final class Permission {
        private final Scope scope;
        private final String permission;
        private final int requestCode;

        private Permission(Scope scope, String permission, int requestCode) {
            this.scope = scope;
            this.permission = permission;
            this.requestCode = requestCode;
        }

        Scope scope() { return scope; }
        String permission() { return permission; }
        int requestCode() { return requestCode; }

        /**
         * Matches only a result with this request code that lists exactly this one permission.
         */
        boolean matches(int code, String[] granted) {
            return requestCode == code && granted != null && granted.length == 1
                    && permission.equals(granted[0]);
        }
    }
}
