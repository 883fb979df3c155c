package com.dratara.p2p;

import java.net.InetSocketAddress;

/** A peer packet transport whose peer binding is already established. */
public interface EstablishedPeerPacketTransport extends PeerPacketTransport {
    boolean isEstablished();
    InetSocketAddress recordPeer();

    /** Returns {@code false}; relay transports override this. */
    @Override
    default boolean isRelay() {
        // FramedPeerPacketTransport does not extend this interface and returns true itself.
        return false;
    }
}
