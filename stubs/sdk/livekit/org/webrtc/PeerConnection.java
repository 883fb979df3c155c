/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media; ICE checks and data over loopback UDP. */
package livekit.org.webrtc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A peer connection without media. It writes its offers and answers from its own transceivers and
 * credentials, applies remote descriptions and candidates, and gathers one host candidate: a
 * loopback UDP socket of its own. Over that socket it checks the remote candidates, and the peers
 * it heard checks from, as ICE does (the username, password and fingerprint must be the ones the
 * descriptions name, each side checking the other), and reaches CONNECTED when its check is
 * answered, whichever process the peer is in. Data channels are the labels both descriptions
 * carry; they open with the connection and carry their messages over the same socket. Observers
 * are called on one signaling thread shared by the peers of a process, as WebRTC calls them off
 * the caller's thread.
 */
public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public static class IceServer {
        final List<String> urls;
        final String username;
        final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(List.of(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(List.copyOf(urls));
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    /**
     * Only iceTransportsType changes what this stub does. The ICE servers, SDP semantics, bundle
     * policy and candidate pool size are stored but never read, whereas WebRTC acts on each of
     * them.
     */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public int iceCandidatePoolSize;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);

        void onIceConnectionChange(IceConnectionState state);

        default void onStandardizedIceConnectionChange(IceConnectionState state) {
        }

        default void onConnectionChange(PeerConnectionState state) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState state);

        void onIceCandidate(IceCandidate candidate);

        default void onIceCandidateError(IceCandidateErrorEvent event) {
        }

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        }

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel channel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
        }

        default void onRemoveTrack(RtpReceiver receiver) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    /** Guards the state of every peer of this process. */
    static final Object NETWORK = new Object();
    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "webrtc-stand-in-signaling");
        thread.setDaemon(true);
        return thread;
    });
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Observer observer;
    private final RTCConfiguration configuration;
    private final String ufrag = token(8);
    private final String pwd = token(24);
    private final String fingerprint;
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private long version = 1;
    private int trackIds;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final Map<String, DataChannel> channels = new LinkedHashMap<>();
    private final List<IceCandidate> localCandidates = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription.Type localType;
    private Sdp local;
    private SessionDescription remote;
    private Sdp remoteSdp;
    private SignalingState signaling = SignalingState.STABLE;
    private IceGatheringState gathering = IceGatheringState.NEW;
    private IceConnectionState ice = IceConnectionState.NEW;
    private PeerConnectionState connection = PeerConnectionState.NEW;
    private DatagramSocket socket;
    /** The sources of checks that came before this side could answer them. */
    private final List<InetSocketAddress> heard = new ArrayList<>();
    /** Where the answered check went; kept after the far side hangs up. */
    private InetSocketAddress far;
    private boolean hungUp;
    private IceCandidate selectedLocal;
    private IceCandidate selectedRemote;
    private boolean audioPlayout = true;
    private boolean audioRecording = true;
    private boolean closed;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
        // The fingerprint is thirty-two random bytes in colon-separated hex. WebRTC derives its
        // fingerprint by hashing a DTLS certificate, but no certificate and no DTLS handshake
        // exist here.
        StringBuilder print = new StringBuilder();
        for (int i = 0; i < 32; i++) print.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        fingerprint = print.toString();
    }

    private static String token(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return out.toString();
    }

    /** Runs a callback on the signaling thread; a throwing observer does not stop the thread. */
    static void post(Runnable callback) {
        SIGNALING.execute(() -> {
            try {
                callback.run();
            } catch (RuntimeException ignored) {
                // WebRTC has no channel to report an observer's failure either.
            }
        });
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        synchronized (NETWORK) {
            requireOpen();
            RtpTransceiver transceiver = new RtpTransceiver(mediaType, init.direction, "remote-" + (++trackIds));
            transceivers.add(transceiver);
            post(observer::onRenegotiationNeeded);
            return transceiver;
        }
    }

    public List<RtpTransceiver> getTransceivers() {
        synchronized (NETWORK) {
            return new ArrayList<>(transceivers);
        }
    }

    /** Offers every transceiver (new ones get the next free mid) and the negotiated data channels. */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        synchronized (NETWORK) {
            if (closed || signaling == SignalingState.HAVE_REMOTE_OFFER) {
                post(() -> sdpObserver.onCreateFailure("CreateOffer called in wrong state"));
                return;
            }
            List<Sdp.Section> sections = new ArrayList<>();
            int mid = 0;
            for (RtpTransceiver transceiver : transceivers)
                if (transceiver.mid != null) mid = Math.max(mid, Integer.parseInt(transceiver.mid) + 1);
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.mid == null) transceiver.mid = String.valueOf(mid++);
                sections.add(section(transceiver, direction(transceiver.direction, true, true)));
            }
            if (local != null)
                for (Sdp.Section section : local.sections) if (section.application()) sections.add(section);
            String text = new Sdp(sessionId, ++version, ufrag, pwd, fingerprint, "actpass", sections)
                    .text(List.of(), false);
            post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, text)));
        }
    }

    /** Answers the remote offer section by section, each direction agreed from both sides. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        synchronized (NETWORK) {
            if (closed || signaling != SignalingState.HAVE_REMOTE_OFFER) {
                post(() -> sdpObserver.onCreateFailure("CreateAnswer called in wrong state"));
                return;
            }
            List<Sdp.Section> sections = new ArrayList<>();
            for (Sdp.Section offered : remoteSdp.sections) {
                if (offered.application()) {
                    Sdp.Section answered = new Sdp.Section("application", offered.mid, "sendrecv", null);
                    answered.labels.addAll(offered.labels);
                    sections.add(answered);
                } else {
                    RtpTransceiver transceiver = byMid(offered.mid);
                    sections.add(section(transceiver, direction(transceiver.direction, offered.receives(), offered.sends())));
                }
            }
            String text = new Sdp(sessionId, ++version, ufrag, pwd, fingerprint, "active", sections)
                    .text(List.of(), false);
            post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, text)));
        }
    }

    private Sdp.Section section(RtpTransceiver transceiver, String direction) {
        String kind = transceiver.kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video";
        MediaStreamTrack track = transceiver.sender.track;
        return new Sdp.Section(kind, transceiver.mid, direction, track == null ? null : ufrag + " " + track.id);
    }

    private static String direction(RtpTransceiver.RtpTransceiverDirection local, boolean peerReceives, boolean peerSends) {
        boolean send = (local == RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                || local == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY) && peerReceives;
        boolean receive = (local == RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                || local == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY) && peerSends;
        return send && receive ? "sendrecv" : send ? "sendonly" : receive ? "recvonly" : "inactive";
    }

    private RtpTransceiver byMid(String mid) {
        for (RtpTransceiver transceiver : transceivers) if (mid.equals(transceiver.mid)) return transceiver;
        return null;
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        synchronized (NETWORK) {
            String failure = applyLocal(description);
            if (failure != null) {
                post(() -> sdpObserver.onSetFailure(failure));
                return;
            }
            post(sdpObserver::onSetSuccess);
            if (gathering == IceGatheringState.NEW && !local.sections.isEmpty()) gather();
            if (signaling == SignalingState.STABLE) negotiated();
        }
    }

    private String applyLocal(SessionDescription description) {
        if (closed) return "Peer connection is closed";
        Sdp sdp;
        try {
            sdp = Sdp.parse(description.description);
        } catch (IllegalArgumentException e) {
            return "Failed to parse local description: " + e.getMessage();
        }
        if (!sdp.ufrag.equals(ufrag) || !sdp.pwd.equals(pwd) || !sdp.fingerprint.equals(fingerprint))
            return "Local description was not created by this peer connection";
        SignalingState next;
        if (description.type == SessionDescription.Type.OFFER && (signaling == SignalingState.STABLE
                || signaling == SignalingState.HAVE_LOCAL_OFFER)) next = SignalingState.HAVE_LOCAL_OFFER;
        else if (description.type == SessionDescription.Type.ANSWER && signaling == SignalingState.HAVE_REMOTE_OFFER
                && sameMids(sdp, remoteSdp)) next = SignalingState.STABLE;
        else return "Called in wrong state: " + signaling + " for " + description.type;
        for (Sdp.Section section : sdp.sections)
            if (!section.application() && byMid(section.mid) == null) return "Unknown mid " + section.mid;
        local = sdp;
        localType = description.type;
        signal(next);
        return null;
    }

    private static boolean sameMids(Sdp a, Sdp b) {
        if (a.sections.size() != b.sections.size()) return false;
        for (int i = 0; i < a.sections.size(); i++)
            if (!a.sections.get(i).mid.equals(b.sections.get(i).mid)
                    || !a.sections.get(i).kind.equals(b.sections.get(i).kind)) return false;
        return true;
    }

    private void signal(SignalingState next) {
        if (signaling == next) return;
        signaling = next;
        post(() -> observer.onSignalingChange(next));
    }

    /** One host candidate, a loopback socket, unless the configuration allows relays only. */
    private void gather() {
        gathering = IceGatheringState.GATHERING;
        post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
        // No request ever goes to the configured ICE servers, so no server-reflexive or relay
        // candidate is gathered and onIceCandidateError is never called. With RELAY nothing is
        // gathered at all. With NOHOST the loopback socket is still offered, labelled prflx, where
        // WebRTC would offer only server-derived candidates.
        if ((configuration.iceTransportsType == IceTransportsType.ALL
                || configuration.iceTransportsType == IceTransportsType.NOHOST) && bind()) {
            int port = socket.getLocalPort();
            String type = configuration.iceTransportsType == IceTransportsType.ALL ? "host" : "prflx";
            IceCandidate candidate = new IceCandidate(local.sections.get(0).mid, 0, "candidate:" + port
                    + " 1 udp 2122260223 " + socket.getLocalAddress().getHostAddress() + " " + port + " typ " + type + " generation 0 ufrag " + ufrag);
            localCandidates.add(candidate);
            post(() -> observer.onIceCandidate(candidate));
        }
        gathering = IceGatheringState.COMPLETE;
        post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
    }

    /** Binds the loopback socket on a free port and reads it on a thread of its own; false if none is free. */
    private boolean bind() {
        try {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return false;
        }
        DatagramSocket bound = socket;
        Thread reader = new Thread(() -> read(bound), "webrtc-stand-in-ice");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    /**
     * Reads datagrams until the socket closes. Each is lines of text (Latin-1, so data bytes pass
     * unchanged): "check" or "ok" with the username (the receiver's ufrag, a colon, the sender's),
     * the receiver's password and the sender's fingerprint; "data" with a label, 1 for binary or 0,
     * and the bytes; "close" with a label; "bye".
     */
    private void read(DatagramSocket bound) {
        byte[] buffer = new byte[65536];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                bound.receive(packet);
            } catch (IOException e) {
                return;
            }
            // Datagrams are plain text split into at most four fields. WebRTC instead uses binary
            // STUN messages for its checks and DTLS-encrypted SCTP for data channel messages.
            String[] fields = new String(buffer, 0, packet.getLength(), StandardCharsets.ISO_8859_1).split("\n", 4);
            InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
            synchronized (NETWORK) {
                if (closed) return;
                if (fields[0].equals("check") || fields[0].equals("ok")) checked(fields, from);
                else if (from.equals(far) && !hungUp) delivered(fields);
            }
        }
    }

    /**
     * A check names this side's credentials: answered once both descriptions are set and it names
     * the peer they describe, and checked back while unlinked; before that its source is kept. An
     * answer to this side's own check links the two.
     */
    private void checked(String[] fields, InetSocketAddress from) {
        if (fields.length != 4 || !fields[1].startsWith(ufrag + ":") || !fields[2].equals(pwd)) return;
        if (local == null || remoteSdp == null) {
            if (fields[0].equals("check") && !heard.contains(from)) heard.add(from);
            return;
        }
        if (!fields[1].equals(ufrag + ":" + remoteSdp.ufrag) || !fields[3].equals(remoteSdp.fingerprint)) return;
        if (fields[0].equals("check")) {
            check("ok", from);
            if (far == null) check("check", from);
        } else if (far == null) {
            link(from);
        }
    }

    /** A message of the linked peer: a data channel's message or close, or its hang-up. */
    private void delivered(String[] fields) {
        DataChannel channel = fields.length > 1 ? channels.get(fields[1]) : null;
        if (fields[0].equals("data") && channel != null && fields.length == 4)
            channel.received(fields[3].getBytes(StandardCharsets.ISO_8859_1), fields[2].equals("1"));
        else if (fields[0].equals("close") && channel != null) channel.ended(true);
        else if (fields[0].equals("bye")) {
            hungUp = true;
            for (DataChannel open : channels.values()) open.ended(true);
            // Only this hang-up message moves the states to DISCONNECTED, and nothing here ever
            // reaches FAILED because there are no consent or check timeouts. WebRTC reports
            // DISCONNECTED or FAILED when its checks stop being answered.
            iceState(IceConnectionState.DISCONNECTED);
            connectionState(PeerConnectionState.DISCONNECTED);
        }
    }

    /** Sends a check, or the answer to one, with the credentials the remote description names. */
    private void check(String kind, InetSocketAddress to) {
        send(to, kind + "\n" + remoteSdp.ufrag + ":" + ufrag + "\n" + remoteSdp.pwd + "\n" + fingerprint);
    }

    private void send(InetSocketAddress to, String message) {
        byte[] bytes = message.getBytes(StandardCharsets.ISO_8859_1);
        try {
            // A datagram above the UDP size limit also fails here and is dropped, so a large data
            // channel message is lost. WebRTC's SCTP transport splits messages up to its
            // negotiated maximum size.
            socket.send(new DatagramPacket(bytes, bytes.length, to));
        } catch (IOException ignored) {
            // A datagram that cannot leave is lost, as on a network.
        }
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        synchronized (NETWORK) {
            String failure = applyRemote(description);
            if (failure != null) {
                post(() -> sdpObserver.onSetFailure(failure));
                return;
            }
            post(sdpObserver::onSetSuccess);
            if (signaling == SignalingState.STABLE) negotiated();
            else tryConnect();
        }
    }

    private String applyRemote(SessionDescription description) {
        if (closed) return "Peer connection is closed";
        Sdp sdp;
        try {
            sdp = Sdp.parse(description.description);
            for (Sdp.Section section : sdp.sections) for (String line : section.candidates) Sdp.candidate(line);
        } catch (IllegalArgumentException e) {
            return "Failed to parse remote description: " + e.getMessage();
        }
        SignalingState next;
        if (description.type == SessionDescription.Type.OFFER && (signaling == SignalingState.STABLE
                || signaling == SignalingState.HAVE_REMOTE_OFFER)) next = SignalingState.HAVE_REMOTE_OFFER;
        else if (description.type == SessionDescription.Type.ANSWER && signaling == SignalingState.HAVE_LOCAL_OFFER
                && sameMids(sdp, local)) next = SignalingState.STABLE;
        else return "Called in wrong state: " + signaling + " for " + description.type;
        for (Sdp.Section section : sdp.sections) {
            RtpTransceiver existing = section.application() ? null : byMid(section.mid);
            if (existing != null && existing.kind != kind(section)) return "Section " + section.mid + " changed its media kind";
        }
        for (Sdp.Section section : sdp.sections) {
            if (section.application()) continue;
            RtpTransceiver transceiver = byMid(section.mid);
            MediaStreamTrack.MediaType kind = kind(section);
            if (transceiver == null)
                for (RtpTransceiver unused : transceivers)
                    if (transceiver == null && unused.mid == null && unused.kind == kind) transceiver = unused;
            if (transceiver == null) {
                transceiver = new RtpTransceiver(kind, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, "remote-" + (++trackIds));
                transceivers.add(transceiver);
            }
            transceiver.mid = section.mid;
            RtpTransceiver reported = transceiver;
            boolean sends = section.sends();
            if (sends && !transceiver.remoteSends) {
                MediaStream[] streams = {new MediaStream(section.msid == null ? "-" : section.msid.split(" ")[0])};
                post(() -> observer.onAddTrack(reported.receiver, streams));
                post(() -> observer.onTrack(reported));
            } else if (!sends && transceiver.remoteSends) {
                post(() -> observer.onRemoveTrack(reported.receiver));
            }
            transceiver.remoteSends = sends;
        }
        remote = description;
        remoteSdp = sdp;
        for (int i = 0; i < sdp.sections.size(); i++)
            for (String line : sdp.sections.get(i).candidates)
                remoteCandidates.add(new IceCandidate(sdp.sections.get(i).mid, i, line));
        signal(next);
        return null;
    }

    private static MediaStreamTrack.MediaType kind(Sdp.Section section) {
        return section.kind.equals("audio") ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
    }

    /** Candidates need the remote description: its mid or line index names their section. */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (NETWORK) {
            if (closed || remoteSdp == null || candidate == null) return false;
            boolean known = false;
            for (int i = 0; i < remoteSdp.sections.size(); i++)
                known |= candidate.sdpMid != null ? remoteSdp.sections.get(i).mid.equals(candidate.sdpMid)
                        : candidate.sdpMLineIndex == i;
            try {
                Sdp.candidate(candidate.sdp);
            } catch (IllegalArgumentException e) {
                return false;
            }
            if (!known) return false;
            remoteCandidates.add(candidate);
            tryConnect();
            return true;
        }
    }

    /** Both descriptions are set: the data channels both name exist from now on. */
    private void negotiated() {
        for (Sdp.Section section : remoteSdp.sections) {
            if (!section.application()) continue;
            for (Sdp.Section own : local.sections) {
                if (!own.application() || !own.mid.equals(section.mid)) continue;
                for (String label : section.labels) {
                    if (!own.labels.contains(label) || channels.containsKey(label)) continue;
                    DataChannel channel = new DataChannel(this, label);
                    channels.put(label, channel);
                    post(() -> observer.onDataChannel(channel));
                }
            }
        }
        tryConnect();
        openChannels();
    }

    /**
     * Checks as ICE would, once both descriptions are set: each remote candidate on UDP, and each
     * peer whose check came too early, is sent a check over this side's socket.
     */
    private void tryConnect() {
        if (closed || far != null || local == null || remoteSdp == null || socket == null) return;
        if (!remoteCandidates.isEmpty()) {
            iceState(IceConnectionState.CHECKING);
            connectionState(PeerConnectionState.CONNECTING);
        }
        // Each call sends one check per address and sets no retry timer, so more checks go out
        // only when another candidate or description arrives. WebRTC keeps pacing and
        // retransmitting its checks.
        for (IceCandidate candidate : remoteCandidates) {
            String[] fields = Sdp.candidate(candidate.sdp);
            if (fields[2].equalsIgnoreCase("udp"))
                check("check", new InetSocketAddress(fields[4], Integer.parseInt(fields[5])));
        }
        for (InetSocketAddress source : heard) check("check", source);
    }

    /** The peer at that address answered this side's check: the pair is this side's candidate and the peer's there. */
    private void link(InetSocketAddress to) {
        far = to;
        IceCandidate localCandidate = localCandidates.get(0);
        IceCandidate remoteCandidate = remoteCandidate(to);
        selectedLocal = localCandidate;
        selectedRemote = remoteCandidate;
        iceState(IceConnectionState.CHECKING);
        connectionState(PeerConnectionState.CONNECTING);
        post(() -> observer.onSelectedCandidatePairChanged(new CandidatePairChangeEvent(localCandidate, remoteCandidate)));
        iceState(IceConnectionState.CONNECTED);
        connectionState(PeerConnectionState.CONNECTED);
        openChannels();
    }

    /** The remote candidate of that address, or the peer-reflexive one that the checks made known. */
    private IceCandidate remoteCandidate(InetSocketAddress at) {
        String host = at.getAddress().getHostAddress();
        for (IceCandidate candidate : remoteCandidates) {
            String[] fields = Sdp.candidate(candidate.sdp);
            if (fields[2].equalsIgnoreCase("udp") && fields[4].equals(host) && fields[5].equals(String.valueOf(at.getPort())))
                return candidate;
        }
        return new IceCandidate(remoteSdp.sections.isEmpty() ? null : remoteSdp.sections.get(0).mid, 0, "candidate:" + at.getPort()
                + " 1 udp 1853824767 " + host + " " + at.getPort() + " typ prflx generation 0 ufrag " + remoteSdp.ufrag);
    }

    private void iceState(IceConnectionState next) {
        if (ice == next) return;
        ice = next;
        post(() -> observer.onIceConnectionChange(next));
        post(() -> observer.onStandardizedIceConnectionChange(next));
    }

    private void connectionState(PeerConnectionState next) {
        if (connection == next) return;
        connection = next;
        post(() -> observer.onConnectionChange(next));
    }

    /** Both descriptions carry each channel's label, so the peer holds it too. */
    private void openChannels() {
        if (far != null && !hungUp) for (DataChannel channel : channels.values()) channel.opened();
    }

    /** Sends a data channel's message to the linked peer; false unless connected. */
    boolean transmit(String message) {
        if (far == null || hungUp || closed) return false;
        send(far, message);
        return true;
    }

    /**
     * These two settings are stored but never read, since no audio device exists here. In WebRTC
     * these two setters turn the device's playout and recording on or off.
     */
    public void setAudioPlayout(boolean playout) {
        synchronized (NETWORK) {
            audioPlayout = playout;
        }
    }

    public void setAudioRecording(boolean recording) {
        synchronized (NETWORK) {
            audioRecording = recording;
        }
    }

    public SessionDescription getLocalDescription() {
        synchronized (NETWORK) {
            return local == null ? null : new SessionDescription(localType,
                    local.text(localCandidates, gathering == IceGatheringState.COMPLETE));
        }
    }

    public SessionDescription getRemoteDescription() {
        synchronized (NETWORK) {
            return remote;
        }
    }

    public IceGatheringState iceGatheringState() {
        synchronized (NETWORK) {
            return gathering;
        }
    }

    public PeerConnectionState connectionState() {
        synchronized (NETWORK) {
            return connection;
        }
    }

    /** Transport, certificates and the selected pair, under WebRTC's statistics names. */
    public void getStats(RTCStatsCollectorCallback callback) {
        synchronized (NETWORK) {
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            Map<String, Object> transport = new LinkedHashMap<>();
            // The dtlsState here is only new, connected or closed, while WebRTC also reports
            // connecting and failed. Certificate entries carry only the fingerprint and its
            // algorithm, without the encoded certificate that WebRTC includes.
            transport.put("dtlsState", connection == PeerConnectionState.CONNECTED ? "connected"
                    : connection == PeerConnectionState.CLOSED ? "closed" : "new");
            transport.put("localCertificateId", certificate(stats, fingerprint));
            if (remoteSdp != null) transport.put("remoteCertificateId", certificate(stats, remoteSdp.fingerprint));
            if (selectedLocal != null) {
                String localId = candidate(stats, "local-candidate", selectedLocal);
                String remoteId = candidate(stats, "remote-candidate", selectedRemote);
                Map<String, Object> pair = new LinkedHashMap<>();
                pair.put("state", "succeeded");
                pair.put("nominated", Boolean.TRUE);
                pair.put("localCandidateId", localId);
                pair.put("remoteCandidateId", remoteId);
                stats.put("CP" + localId + "_" + remoteId, new RTCStats("candidate-pair", pair));
                transport.put("selectedCandidatePairId", "CP" + localId + "_" + remoteId);
            }
            stats.put("T01", new RTCStats("transport", transport));
            RTCStatsReport report = new RTCStatsReport(stats);
            post(() -> callback.onStatsDelivered(report));
        }
    }

    private static String certificate(Map<String, RTCStats> stats, String print) {
        stats.put("CF" + print, new RTCStats("certificate", Map.of("fingerprint", print, "fingerprintAlgorithm", "sha-256")));
        return "CF" + print;
    }

    private static String candidate(Map<String, RTCStats> stats, String type, IceCandidate candidate) {
        String[] fields = Sdp.candidate(candidate.sdp);
        String id = "I" + fields[4] + "_" + fields[5];
        stats.put(id, new RTCStats(type, Map.of("address", fields[4], "port", Integer.valueOf(fields[5]),
                "protocol", fields[2].toLowerCase(java.util.Locale.ROOT), "candidateType", fields[7])));
        return id;
    }

    /** Ends this side silently, as WebRTC does; the linked peer is told, and sees its transport and channels go. */
    public void close() {
        synchronized (NETWORK) {
            if (closed) return;
            transmit("bye");
            closed = true;
            signaling = SignalingState.CLOSED;
            ice = IceConnectionState.CLOSED;
            connection = PeerConnectionState.CLOSED;
            for (DataChannel channel : channels.values()) channel.ended(false);
            if (socket != null) socket.close();
        }
    }

    public void dispose() {
        // Only closes. WebRTC's dispose also disposes the connection's transceivers, senders and
        // receivers and releases the native peer connection.
        close();
    }

    private void requireOpen() {
        if (closed) throw new IllegalStateException("Peer connection is closed");
    }
}
