/*
 * Stand-in for the app's backend (not the real server): a refused call. The handlers turn it into the failure form
 * the client reads for that call (DataResult s:0 with m, or an HTTP error).
 */
package com.quaviro.server;

final class Fail extends RuntimeException {
    final int status;

    Fail(String message) {
        this(200, message);
    }

    Fail(int status, String message) {
        super(message);
        this.status = status;
    }
}
