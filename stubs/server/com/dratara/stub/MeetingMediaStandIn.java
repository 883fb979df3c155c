/*
 * Stand-in for the meetings' media server (the LiveKit server the media URL names): a fan-out
 * without media behind the backend stand-in's /meeting-media WebSocket. A member upgrades with
 * "Authorization: Bearer <token>", an access token as StubMeetings signs it; the token's room
 * (video.room) is the room it joins. It is told who is in the room already, with their tracks, and
 * then "joined" with its own identity and name; from then on each member's join, leave, track
 * publish or mute and data frames go to the room's other members. JSON text frames:
 *   to the server:   {"type":"track","source":"MICROPHONE|CAMERA","muted":b}, {"type":"data","data":base64}
 *   from the server: {"type":"join","identity","name"}, {"type":"leave","identity"},
 *                    {"type":"joined","identity","name"}, and the members' track and data frames
 *                    with their "identity".
 * A second connection with the same identity takes the first one's place.
 */
package com.dratara.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class MeetingMediaStandIn {
    static final String PATH = "/meeting-media";

    /** Room name to its members by identity. */
    private final Map<String, Map<String, Member>> rooms = new HashMap<>();

    private static final class Member {
        final Socket socket;
        final String identity;
        final JSONObject join;
        final JSONObject leave;
        /** The member's last track frame by source, for members who join later. */
        final Map<String, JSONObject> tracks = new LinkedHashMap<>();

        Member(Socket socket, String identity, String name) throws JSONException {
            this.socket = socket;
            this.identity = identity;
            join = new JSONObject().put("type", "join").put("identity", identity).put("name", name);
            leave = new JSONObject().put("type", "leave").put("identity", identity);
        }

        void send(JSONObject message) {
            try {
                byte[] payload = message.toString().getBytes(StandardCharsets.UTF_8);
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.write(0x81);
                if (payload.length < 126) {
                    frame.write(payload.length);
                } else {
                    frame.write(126);
                    frame.write(payload.length >>> 8);
                    frame.write(payload.length);
                }
                frame.write(payload, 0, payload.length);
                OutputStream out = socket.getOutputStream();
                out.write(frame.toByteArray());
                out.flush();
            } catch (IOException gone) {
                close();
            }
        }

        void close() {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    /** Serves one connection whose request head the backend stand-in has read, until it ends. */
    void accept(Socket socket, String requestHead) {
        Member member = null;
        String room = null;
        try (socket) {
            String[] head = requestHead.split("\r\n");
            Map<String, String> headers = RelayStandIn.headers(head);
            String authorization = headers.getOrDefault("authorization", "");
            JSONObject claims = StubMeetings.mediaClaims(authorization.startsWith("Bearer ") ? authorization.substring(7) : "");
            String key = headers.get("sec-websocket-key");
            if (claims == null || key == null || !head[0].startsWith("GET ")) {
                RelayStandIn.refuse(socket.getOutputStream());
                return;
            }
            RelayStandIn.upgrade(socket.getOutputStream(), key);
            room = claims.getJSONObject("video").getString("room");
            member = new Member(socket, claims.getString("sub"), claims.optString("name", claims.getString("sub")));
            synchronized (rooms) {
                Map<String, Member> members = rooms.computeIfAbsent(room, name -> new LinkedHashMap<>());
                Member previous = members.remove(member.identity);
                if (previous != null) {
                    previous.close();
                    for (Member other : members.values()) other.send(previous.leave);
                }
                for (Member other : members.values()) {
                    member.send(other.join);
                    for (JSONObject track : other.tracks.values()) member.send(track);
                    other.send(member.join);
                }
                member.send(new JSONObject(member.join.toString()).put("type", "joined"));
                members.put(member.identity, member);
            }
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                JSONObject message = new JSONObject(read(in)).put("identity", member.identity);
                String type = message.optString("type");
                if (!type.equals("track") && !type.equals("data")) continue;
                synchronized (rooms) {
                    if (type.equals("track")) member.tracks.put(message.getString("source"), message);
                    for (Member other : rooms.get(room).values()) if (other != member) other.send(message);
                }
            }
        } catch (Exception ended) {
            // The member left, closed or sent what is not a frame of this protocol.
        } finally {
            if (member != null) {
                synchronized (rooms) {
                    Map<String, Member> members = rooms.get(room);
                    if (members.remove(member.identity, member)) {
                        for (Member other : members.values()) other.send(member.leave);
                    }
                    if (members.isEmpty()) rooms.remove(room);
                }
            }
        }
    }

    /** One message from a client: its masked text frames up to the final one, joined; ends at a close frame. */
    private static String read(DataInputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int first = in.readUnsignedByte();
            int length = in.readUnsignedByte() & 0x7F;
            if (length == 126) length = in.readUnsignedShort();
            else if (length == 127) throw new IOException("Frame too large");
            byte[] mask = new byte[4];
            in.readFully(mask);
            byte[] payload = new byte[length];
            in.readFully(payload);
            for (int i = 0; i < length; i++) payload[i] ^= mask[i & 3];
            int opcode = first & 0x0F;
            if (opcode == 0x8) throw new IOException("Closed");
            if (opcode >= 0x8) continue;
            message.write(payload);
            if ((first & 0x80) != 0) return message.toString(StandardCharsets.UTF_8);
        }
    }
}
