/*
 * Stand-in backend, browser controller part (POST /stub/browser-sessions): what a browser
 * controller does to reach an assigned Host whose device needs a licence. Its WebRTC offer, with
 * the record channel, is made by the WebRTC stand-in (stubs/sdk/livekit/org/webrtc); the session
 * wakes the Host; the Host's answer is applied, so the WebRTC route opens between the two
 * processes. The browser's capability is then refused for the licence, as the capability route
 * refuses it (no licence lease is ever issued), and the browser closes the session. It prints
 * each step to the stand-in's output.
 */
package com.dratara.stub;

import com.dratara.p2p.WebRtcRecordPipe;
import com.dratara.stub.StubDevices.Device;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import livekit.org.webrtc.DataChannel;
import livekit.org.webrtc.IceCandidate;
import livekit.org.webrtc.MediaStream;
import livekit.org.webrtc.PeerConnection;
import livekit.org.webrtc.PeerConnectionFactory;
import livekit.org.webrtc.SdpObserver;
import livekit.org.webrtc.SessionDescription;

import org.json.JSONArray;
import org.json.JSONObject;

final class StubBrowser implements PeerConnection.Observer, SdpObserver {
    private final StubBackend backend;
    private final StubSignaling.Session session = new StubSignaling.Session();
    private final CompletableFuture<SessionDescription> created = new CompletableFuture<>();
    private final CompletableFuture<DataChannel> channel = new CompletableFuture<>();
    private PeerConnection peer;

    private StubBrowser(StubBackend backend) {
        this.backend = backend;
    }

    /** Requests the browser session to the device and returns it; the browser goes on by itself. */
    static StubSignaling.Session request(StubBackend backend, Device device) throws Exception {
        if (!device.licenseRequired) throw StubBackend.refuse(409, "license_not_required");
        StubBrowser browser = new StubBrowser(backend);
        String stun = "stun:" + backend.stun.host() + ":" + backend.stun.port();
        browser.peer = PeerConnectionFactory.builder().createPeerConnectionFactory().createPeerConnection(
                new PeerConnection.RTCConfiguration(List.of(PeerConnection.IceServer.builder(stun)
                        .createIceServer())), browser);
        browser.peer.createOffer(browser, null);
        String offer = browser.created.get(5, TimeUnit.SECONDS).description
                + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\n"
                + "a=sctp-port:5000\r\na=label:" + WebRtcRecordPipe.LABEL + "\r\n";
        browser.peer.setLocalDescription(browser, new SessionDescription(SessionDescription.Type.OFFER, offer));
        long end = System.currentTimeMillis() + 5_000;
        while (browser.peer.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE
                && System.currentTimeMillis() < end) backend.wait(10);
        KeyPairGenerator keys = KeyPairGenerator.getInstance("EC");
        keys.initialize(256);
        StubSignaling.Session session = browser.session;
        session.deviceId = device.id;
        session.accountId = device.owner == null ? null : device.owner.id;
        session.offer = new JSONObject().put("sessionId", session.id).put("punchToken", session.punchToken)
                .put("controllerInstanceId", "browser-" + StubBackend.random(8))
                .put("controllerCandidates", new JSONArray())
                .put("controllerPublicKey", Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(keys.generateKeyPair().getPublic().getEncoded()))
                .put("requestedPermissions", new JSONArray().put("VIEW").put("REMOTE_CONTROL"))
                .put("expiresAt", session.expiresAt).put("accessMode", "SAVED_ACCOUNT")
                .put("requiresHostApproval", false).put("browserTransport", "WEBRTC_DIRECT_FIRST_V1")
                .put("webrtc", new JSONObject().put("type", "offer")
                        .put("sdp", browser.peer.getLocalDescription().description));
        Thread thread = new Thread(browser::run, "stub-browser");
        thread.setDaemon(true);
        thread.start();
        return session;
    }

    /** Waits for the Host's answer, opens the route, then asks for the capability. */
    private void run() {
        try {
            synchronized (backend) {
                while (session.state().getString("status").equals("WAITING_FOR_HOST")) backend.wait(1000);
            }
            print(session.status);
            if (!session.status.equals("ANSWERED")) return;
            peer.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.ANSWER,
                    session.answer.getJSONObject("webrtc").getString("sdp")));
            DataChannel records = channel.get(10, TimeUnit.SECONDS);
            for (int i = 0; i < 50 && records.state() != DataChannel.State.OPEN; i++) Thread.sleep(100);
            print("route open, channel " + records.label() + " " + records.state());
            synchronized (backend) {
                if (backend.devices.byId(session.deviceId).licenseRequired) {
                    print("capability refused: 403 license_required");
                    session.status = "CLOSED";
                }
            }
        } catch (Exception failure) {
            print("failed: " + failure);
        } finally {
            peer.close();
        }
    }

    private void print(String step) {
        System.out.println("Browser session " + session.id + " to " + session.deviceId + ": " + step);
    }

    @Override public void onCreateSuccess(SessionDescription description) { created.complete(description); }
    @Override public void onSetSuccess() { }
    @Override public void onCreateFailure(String error) { created.completeExceptionally(new IllegalStateException(error)); }
    @Override public void onSetFailure(String error) { print("description refused: " + error); }
    @Override public void onDataChannel(DataChannel opened) { channel.complete(opened); }
    @Override public void onSignalingChange(PeerConnection.SignalingState state) { }
    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) { }
    @Override public void onIceConnectionReceivingChange(boolean receiving) { }
    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) { }
    @Override public void onIceCandidate(IceCandidate candidate) { }
    @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) { }
    @Override public void onAddStream(MediaStream stream) { }
    @Override public void onRemoveStream(MediaStream stream) { }
    @Override public void onRenegotiationNeeded() { }
}
