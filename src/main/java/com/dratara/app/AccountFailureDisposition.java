package com.dratara.app;

final class AccountFailureDisposition {
    enum Result {
        INVALID_SESSION,
        RESOURCE_DENIED,
        REQUEST_FAILED
    }

    /**
     * A 401 always means an invalid session. A 403 counts as resource denial only for the three
     * listed codes. Any other or null code means an invalid session.
     */
    static Result classify(int status, String code) {
        if (status == 401) return Result.INVALID_SESSION;
        if (status == 403) {
            return "owner_required".equals(code)
                    || "manage_access_required".equals(code)
                    || "DEVICE_NOT_AUTHORIZED".equals(code)
                    ? Result.RESOURCE_DENIED : Result.INVALID_SESSION;
        }
        return Result.REQUEST_FAILED;
    }

    private AccountFailureDisposition() {}
}
