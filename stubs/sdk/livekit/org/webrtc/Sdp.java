/* Stand-in for LiveKit's repackaged WebRTC (livekit.org.webrtc), written from this project's calls: no media, no network. */
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The parts of an SDP text this stand-in negotiates with: ICE credentials, the DTLS fingerprint,
 * and one section per media kind with its mid, direction, track, data channel labels (RFC 4574
 * {@code a=label}) and candidates. It reads descriptions and writes them back from a peer's state.
 */
final class Sdp {
    static final String FINGERPRINT = "([0-9A-Fa-f]{2}:){31}[0-9A-Fa-f]{2}";

    static final class Section {
        final String kind;
        final String mid;
        final String direction;
        final String msid;
        final List<String> labels = new ArrayList<>();
        final List<String> candidates = new ArrayList<>();

        Section(String kind, String mid, String direction, String msid) {
            this.kind = kind;
            this.mid = mid;
            this.direction = direction;
            this.msid = msid;
        }

        boolean application() {
            return "application".equals(kind);
        }

        boolean sends() {
            return "sendrecv".equals(direction) || "sendonly".equals(direction);
        }

        boolean receives() {
            return "sendrecv".equals(direction) || "recvonly".equals(direction);
        }
    }

    final long sessionId;
    final long version;
    final String ufrag;
    final String pwd;
    final String fingerprint;
    final String setup;
    final List<Section> sections;

    Sdp(long sessionId, long version, String ufrag, String pwd, String fingerprint, String setup,
            List<Section> sections) {
        this.sessionId = sessionId;
        this.version = version;
        this.ufrag = ufrag;
        this.pwd = pwd;
        this.fingerprint = fingerprint;
        this.setup = setup;
        this.sections = sections;
    }

    /** Reads a description; anything this stand-in cannot negotiate with is refused. */
    static Sdp parse(String text) {
        if (text == null || !text.startsWith("v=0")) throw new IllegalArgumentException("Not an SDP description");
        long sessionId = -1;
        long version = -1;
        String ufrag = null;
        String pwd = null;
        String fingerprint = null;
        String setup = null;
        List<String[]> heads = new ArrayList<>();
        List<List<String>> bodies = new ArrayList<>();
        for (String line : text.split("\r?\n")) {
            if (line.startsWith("o=")) {
                String[] origin = line.substring(2).split(" ");
                if (origin.length < 3) throw new IllegalArgumentException("Bad origin line");
                sessionId = Long.parseLong(origin[1]);
                version = Long.parseLong(origin[2]);
            } else if (line.startsWith("m=")) {
                heads.add(line.substring(2).split(" "));
                bodies.add(new ArrayList<>());
            } else if (line.startsWith("a=ice-ufrag:")) {
                ufrag = same(ufrag, line.substring(12));
            } else if (line.startsWith("a=ice-pwd:")) {
                pwd = same(pwd, line.substring(10));
            } else if (line.startsWith("a=fingerprint:")) {
                String[] value = line.substring(14).split(" ");
                // Only sha-256 fingerprints are accepted here, whereas WebRTC also accepts other
                // hash algorithms such as sha-1, sha-384 and sha-512.
                if (value.length != 2 || !"sha-256".equalsIgnoreCase(value[0]) || !value[1].matches(FINGERPRINT))
                    throw new IllegalArgumentException("Unsupported fingerprint");
                fingerprint = same(fingerprint, value[1].toUpperCase(Locale.ROOT));
            } else if (line.startsWith("a=setup:")) {
                setup = line.substring(8);
            } else if (line.startsWith("a=") && !bodies.isEmpty()) {
                bodies.get(bodies.size() - 1).add(line.substring(2));
            }
        }
        if (sessionId < 0 || ufrag == null || pwd == null || fingerprint == null || setup == null)
            throw new IllegalArgumentException("Missing origin, ICE credentials, fingerprint or setup");
        List<Section> sections = new ArrayList<>();
        for (int i = 0; i < heads.size(); i++) {
            String kind = heads.get(i)[0];
            if (!kind.equals("audio") && !kind.equals("video") && !kind.equals("application"))
                throw new IllegalArgumentException("Unsupported media " + kind);
            String mid = null;
            String direction = "sendrecv";
            String msid = null;
            for (String attribute : bodies.get(i)) {
                if (attribute.startsWith("mid:")) mid = attribute.substring(4);
                else if (attribute.matches("sendrecv|sendonly|recvonly|inactive")) direction = attribute;
                else if (attribute.startsWith("msid:")) msid = attribute.substring(5);
            }
            if (mid == null || mid.isEmpty()) throw new IllegalArgumentException("Section without mid");
            for (Section earlier : sections)
                if (earlier.mid.equals(mid)) throw new IllegalArgumentException("Duplicate mid " + mid);
            Section section = new Section(kind, mid, direction, msid);
            for (String attribute : bodies.get(i)) {
                if (attribute.startsWith("label:")) section.labels.add(attribute.substring(6));
                else if (attribute.startsWith("candidate:")) section.candidates.add(attribute);
            }
            sections.add(section);
        }
        return new Sdp(sessionId, version, ufrag, pwd, fingerprint, setup, sections);
    }

    private static String same(String earlier, String value) {
        // All sections must share one ICE ufrag, password and fingerprint in this stub, whereas
        // WebRTC allows each section its own transport when a description is not bundled.
        if (value.isEmpty() || (earlier != null && !earlier.equals(value)))
            throw new IllegalArgumentException("Sections disagree on their transport");
        return value;
    }

    /** Writes the description; bundled, so the candidates go in the first section. */
    String text(List<IceCandidate> candidates, boolean gathered) {
        StringBuilder out = new StringBuilder()
                .append("v=0\r\no=- ").append(sessionId).append(' ').append(version).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\nt=0 0\r\n");
        if (sections.isEmpty()) return transport(out).toString();
        out.append("a=group:BUNDLE");
        for (Section section : sections) out.append(' ').append(section.mid);
        out.append("\r\n");
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.get(i);
            // This stub writes each media section with one fixed codec, Opus as payload 111 for
            // audio and VP8 as payload 96 for video, whereas WebRTC lists every codec its
            // factories support.
            if (section.application()) out.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
            else if (section.kind.equals("audio")) out.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
            else out.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\n");
            out.append("c=IN IP4 0.0.0.0\r\n");
            if (i == 0) {
                for (IceCandidate candidate : candidates) out.append("a=").append(candidate.sdp).append("\r\n");
                if (gathered) out.append("a=end-of-candidates\r\n");
            }
            transport(out).append("a=mid:").append(section.mid).append("\r\n");
            if (section.application()) {
                out.append("a=sctp-port:5000\r\na=max-message-size:262144\r\n");
                for (String label : section.labels) out.append("a=label:").append(label).append("\r\n");
                continue;
            }
            out.append("a=").append(section.direction).append("\r\n");
            if (section.msid != null) out.append("a=msid:").append(section.msid).append("\r\n");
            out.append("a=rtcp-mux\r\n").append(section.kind.equals("audio")
                    ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        }
        return out.toString();
    }

    /** ICE credentials, certificate and DTLS role: in each section, or for the session when there is none. */
    private StringBuilder transport(StringBuilder out) {
        return out.append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd)
                .append("\r\na=ice-options:trickle\r\na=fingerprint:sha-256 ").append(fingerprint)
                .append("\r\na=setup:").append(setup).append("\r\n");
    }

    /** The fields of a candidate line: foundation, component, protocol, priority, address, port, "typ", type. */
    static String[] candidate(String line) {
        String[] fields = line == null ? new String[0] : line.split(" ");
        if (fields.length < 8 || !fields[0].startsWith("candidate:") || !"typ".equals(fields[6])
                || !fields[2].matches("(?i)udp|tcp") || !fields[5].matches("[0-9]{1,5}"))
            throw new IllegalArgumentException("Bad candidate " + line);
        return fields;
    }
}
