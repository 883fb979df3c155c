/*
 * Runs a real WebRTC peer connection as the browser against AndroidWebRtcHostRoute and checks that
 * records cross the record channel in both directions. The browser creates an offer, appends a
 * data section carrying the record channel's label, sets it locally and waits for ICE gathering to
 * complete so the offer holds its candidates. The route is built from that offer and returns an
 * answer, which the browser applies before the test reports the answer as accepted. Browser and
 * Step turn the library's callbacks into a queue and a future, so the test thread can wait on each
 * with a timeout.
 */
package com.dratara.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dratara.p2p.EstablishedPeerPacketTransport;
import com.dratara.p2p.PeerPacketTransport;
import com.dratara.p2p.WebRtcRecordPipe;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import livekit.org.webrtc.DataChannel;
import livekit.org.webrtc.IceCandidate;
import livekit.org.webrtc.MediaStream;
import livekit.org.webrtc.PeerConnection;
import livekit.org.webrtc.PeerConnectionFactory;
import livekit.org.webrtc.SdpObserver;
import livekit.org.webrtc.SessionDescription;

import org.junit.Test;

/** A browser (a peer of the WebRTC stand-in) opens the record channel to the host route. */
public class AndroidWebRtcHostRouteTest {
    /**
     * One STUN server is given both to the browser's configuration and to the route, so both sides
     * gather against the same server.
     */
    private static final String STUN = "stun:127.0.0.1:3478";

    /** The browser's side: the channels both descriptions named, and the records that reach it. */
    private static final class Browser implements PeerConnection.Observer, DataChannel.Observer {
        /**
         * Each announced channel gets this observer before it is queued, so messages on it land in
         * records.
         */
        final BlockingQueue<DataChannel> channels = new LinkedBlockingQueue<>();
        /**
         * Each entry is one whole message, in the order the callbacks delivered them.
         */
        final BlockingQueue<byte[]> records = new LinkedBlockingQueue<>();

        @Override public void onDataChannel(DataChannel channel) { channel.registerObserver(this); channels.add(channel); }
        @Override public void onMessage(DataChannel.Buffer buffer) {
            // Copies exactly the remaining bytes into a new array, so the queued record does not
            // share the callback's buffer.
            byte[] bytes = new byte[buffer.data.remaining()];
            buffer.data.get(bytes);
            records.add(bytes);
        }
        /**
         * The remaining callbacks are empty; the test polls channel and gathering state directly
         * instead.
         */
        @Override public void onBufferedAmountChange(long previous) { }
        @Override public void onStateChange() { }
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

    /** Completes with the created description, or with null once a description is set. */
    private static final class Step implements SdpObserver {
        /**
         * One Step serves one call; only the first completion counts, and later ones are ignored
         * by CompletableFuture.
         */
        final CompletableFuture<SessionDescription> done = new CompletableFuture<>();

        @Override public void onCreateSuccess(SessionDescription description) { done.complete(description); }
        @Override public void onSetSuccess() { done.complete(null); }
        /**
         * A failure becomes an AssertionError, which get rethrows wrapped in an
         * ExecutionException, so the test fails with the library's error text.
         */
        @Override public void onCreateFailure(String error) { done.completeExceptionally(new AssertionError(error)); }
        @Override public void onSetFailure(String error) { done.completeExceptionally(new AssertionError(error)); }

        /**
         * Throws TimeoutException if no callback arrives within five seconds, rather than hanging
         * the test.
         */
        SessionDescription await() throws Exception { return done.get(5, TimeUnit.SECONDS); }
    }

    @Test
    public void recordsCrossTheChannelBothWaysOnceTheRouteIsAdmitted() throws Exception {
        PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        Browser browserSide = new Browser();
        PeerConnection browser = factory.createPeerConnection(new PeerConnection.RTCConfiguration(
                List.of(PeerConnection.IceServer.builder(STUN).createIceServer())), browserSide);
        // The browser offers one data section carrying the record channel's label.
        Step offer = new Step();
        // No media constraints are passed; the offer's data section comes only from the text
        // appended below.
        browser.createOffer(offer, null);
        // The appended section uses mid 0, SCTP port 5000 and WebRtcRecordPipe.LABEL, which is the
        // label the route looks for.
        String withChannel = offer.await().description + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n"
                + "c=IN IP4 0.0.0.0\r\na=mid:0\r\na=sctp-port:5000\r\na=label:" + WebRtcRecordPipe.LABEL + "\r\n";
        Step local = new Step();
        // The edited text, not the created offer, becomes the local description.
        browser.setLocalDescription(local, new SessionDescription(SessionDescription.Type.OFFER, withChannel));
        local.await();
        while (browser.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE) Thread.sleep(10);

        // The route reads the browser's description only after gathering has completed, so the
        // candidates are in it; the last argument is a lambda that always returns true.
        AndroidWebRtcHostRoute route = new AndroidWebRtcHostRoute(
                factory, browser.getLocalDescription().description, STUN, () -> true);
        Step remote = new Step();
        // The route's gathered answer becomes the browser's remote description.
        browser.setRemoteDescription(remote, new SessionDescription(
                SessionDescription.Type.ANSWER, route.gatheredAnswer(5000)));
        remote.await();
        // Called only after the browser has applied the answer, so the route is told only once
        // both sides hold both descriptions.
        route.answerAccepted();
        // The returned transport carries the browser's records to the test on the host side.
        EstablishedPeerPacketTransport records = route.awaitRoute(5000);
        DataChannel channel = browserSide.channels.poll(5, TimeUnit.SECONDS);
        // The channel must already be open before anything is sent on it.
        assertEquals(DataChannel.State.OPEN, channel.state());

        // The final true sends the message as binary; send returns false if the message was not
        // queued.
        assertTrue(channel.send(new DataChannel.Buffer(ByteBuffer.wrap(new byte[] {1, 2, 3}), true)));
        records.setReadTimeout(5000);
        PeerPacketTransport.Received received = records.receive(WebRtcRecordPipe.MAX_RECORD);
        assertArrayEquals(new byte[] {1, 2, 3}, received.bytes());
        // The reply is addressed to the source reported with the received record, so it goes back
        // to the same browser.
        records.send(new byte[] {4, 5}, received.source());
        assertArrayEquals(new byte[] {4, 5}, browserSide.records.poll(5, TimeUnit.SECONDS));
        // The route is closed before the browser connection.
        route.close();
        browser.close();
    }
}
