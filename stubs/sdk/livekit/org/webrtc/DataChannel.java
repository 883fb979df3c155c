/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media; data over the peer connection's loopback UDP socket. */
package livekit.org.webrtc;

import java.nio.charset.StandardCharsets;

/**
 * A data channel that both descriptions named. It opens when its peer connection connects, and
 * carries each sent buffer over the connection's socket to the peer's channel of the same label.
 */
public class DataChannel {
    public static class Buffer {
        public final java.nio.ByteBuffer data;
        public final boolean binary;

        public Buffer(java.nio.ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final PeerConnection owner;
    final String label;
    private State state = State.CONNECTING;
    private Observer observer;
    private long buffered;
    private boolean disposed;

    DataChannel(PeerConnection owner, String label) {
        this.owner = owner;
        this.label = label;
    }

    public String label() {
        synchronized (PeerConnection.NETWORK) {
            requireLive();
            return label;
        }
    }

    public State state() {
        synchronized (PeerConnection.NETWORK) {
            requireLive();
            return state;
        }
    }

    public long bufferedAmount() {
        synchronized (PeerConnection.NETWORK) {
            requireLive();
            return buffered;
        }
    }

    public void registerObserver(Observer next) {
        synchronized (PeerConnection.NETWORK) {
            requireLive();
            observer = next;
        }
    }

    public void unregisterObserver() {
        synchronized (PeerConnection.NETWORK) {
            requireLive();
            observer = null;
        }
    }

    /** Queues a copy of the buffer's remaining bytes for the far channel; false unless open. */
    public boolean send(Buffer buffer) {
        synchronized (PeerConnection.NETWORK) {
            requireLive();
            if (state != State.OPEN) return false;
            java.nio.ByteBuffer view = buffer.data.duplicate();
            byte[] bytes = new byte[view.remaining()];
            view.get(bytes);
            String message = "data\n" + label + "\n" + (buffer.binary ? 1 : 0) + "\n"
                    + new String(bytes, StandardCharsets.ISO_8859_1);
            buffered += bytes.length;
            PeerConnection.post(() -> {
                Observer sender;
                long previous;
                synchronized (PeerConnection.NETWORK) {
                    owner.transmit(message);
                    previous = buffered;
                    buffered -= bytes.length;
                    sender = observer;
                }
                if (sender != null) sender.onBufferedAmountChange(previous);
            });
            return true;
        }
    }

    /** Closes both ends. */
    public void close() {
        synchronized (PeerConnection.NETWORK) {
            requireLive();
            if (state == State.OPEN) owner.transmit("close\n" + label);
            ended(true);
        }
    }

    public void dispose() {
        synchronized (PeerConnection.NETWORK) {
            requireLive();
            disposed = true;
            observer = null;
        }
    }

    /** A message from the peer's channel, handed to the observer while open. */
    void received(byte[] bytes, boolean binary) {
        PeerConnection.post(() -> {
            Observer receiver;
            synchronized (PeerConnection.NETWORK) {
                receiver = state == State.OPEN ? observer : null;
            }
            if (receiver != null) receiver.onMessage(new Buffer(java.nio.ByteBuffer.wrap(bytes), binary));
        });
    }

    void opened() {
        if (state == State.CONNECTING) change(State.OPEN);
    }

    /** Goes through CLOSING to CLOSED, telling the observer when notify is set. */
    void ended(boolean notify) {
        if (state == State.CLOSED) return;
        if (!notify) {
            state = State.CLOSED;
            return;
        }
        if (state != State.CLOSING) change(State.CLOSING);
        change(State.CLOSED);
    }

    private void change(State next) {
        state = next;
        PeerConnection.post(() -> {
            Observer current;
            synchronized (PeerConnection.NETWORK) {
                current = observer;
            }
            if (current != null) current.onStateChange();
        });
    }

    private void requireLive() {
        if (disposed) throw new IllegalStateException("DataChannel has been disposed.");
    }
}
