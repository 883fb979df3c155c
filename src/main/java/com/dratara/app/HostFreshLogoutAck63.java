/*
 * Accepts a logout response only when the status is 200 and the body, at most 1024 characters, is
 * exactly a JSON object whose sole member is loggedOut set to true; otherwise it throws
 * IOException.
 */
package com.dratara.app;

import java.io.IOException;

final class HostFreshLogoutAck63 {
    private HostFreshLogoutAck63() {
    }

    static void require(int status, String body) throws IOException {
        if (status != 200 || body == null || body.length() > 1024
                || !body.matches("[ \\t\\r\\n]*\\{[ \\t\\r\\n]*\"loggedOut\"[ \\t\\r\\n]*:[ \\t\\r\\n]*true[ \\t\\r\\n]*}[ \\t\\r\\n]*")) {
            throw new IOException("Original fresh-session logout ACK was not confirmed");
        }
    }
}
