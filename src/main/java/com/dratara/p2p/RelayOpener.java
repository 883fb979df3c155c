package com.dratara.p2p;

/** Opens the relay route for a session once the direct attempt has failed. */
@FunctionalInterface
public interface RelayOpener {
    PeerPacketTransport open() throws Exception;
}
