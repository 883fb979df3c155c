/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

/**
 * A data channel that both descriptions named. It opens when its peer connection connects to the
 * peer holding the same label, and carries each sent buffer to that channel's observer.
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
            DataChannel far = owner.far(label);
            if (state != State.OPEN || far == null) return false;
            java.nio.ByteBuffer view = buffer.data.duplicate();
            byte[] bytes = new byte[view.remaining()];
            view.get(bytes);
            buffered += bytes.length;
            PeerConnection.post(() -> {
                Observer sender;
                Observer receiver;
                long previous;
                synchronized (PeerConnection.NETWORK) {
                    previous = buffered;
                    buffered -= bytes.length;
                    sender = observer;
                    receiver = far.state == State.OPEN ? far.observer : null;
                }
                if (sender != null) sender.onBufferedAmountChange(previous);
                if (receiver != null) receiver.onMessage(new Buffer(java.nio.ByteBuffer.wrap(bytes), buffer.binary));
            });
            return true;
        }
    }

    /** Closes both ends. */
    public void close() {
        synchronized (PeerConnection.NETWORK) {
            requireLive();
            DataChannel far = owner.far(label);
            ended(true);
            if (far != null) far.ended(true);
        }
    }

    public void dispose() {
        synchronized (PeerConnection.NETWORK) {
            requireLive();
            disposed = true;
            observer = null;
        }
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
