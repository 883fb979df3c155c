package com.dratara.app;

/** Wire shape of the host's screen on/off state, sent to the controller on the control channel. */
final class ScreenStateStatus {
    private ScreenStateStatus() {}

    /** The boolean is written bare, e.g. {"type":"screen_state","interactive":false}. */
    static String message(boolean interactive) {
        return "{\"type\":\"screen_state\",\"interactive\":" + interactive + "}";
    }
}
