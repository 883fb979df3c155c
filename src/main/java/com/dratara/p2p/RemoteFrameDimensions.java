package com.dratara.p2p;

/** The frame sizes a host may send: what its capture produces, and nothing a decoder would choke on. */
public final class RemoteFrameDimensions {
    /** The host's capture ceiling: longest edge and pixel count. */
    static final int MAX_EDGE = 1920;
    static final long MAX_PIXELS = 2_560_000L;

    private RemoteFrameDimensions() {}

    public static boolean allowed(int width, int height) {
        return width > 0 && height > 0 && width <= MAX_EDGE && height <= MAX_EDGE
                && (long) width * height <= MAX_PIXELS;
    }
}
