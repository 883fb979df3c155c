/*
 * Wraps one WebRTC PeerConnection for a single direct meeting pair and drives it through
 * offer/answer one guarded step at a time. openOwnedMetadata builds the connection on the calling
 * worker thread, which must not be the main looper, then silences audio; most later steps re-check
 * through current() that they run on that same thread. advanceOriginalLocal is polled to move the
 * local side through create, set and signing, while applyOriginalVerifiedRemote and the observe
 * methods handle the remote side. Each SDK call is logged as an Operation with attempted, returned
 * and callback flags, and the first failure is latched in firstFailure, which makes current()
 * refuse every later step. closeOriginalNormally refuses while any logged call is still
 * outstanding, and MediaEndpoint attaches tracks and re-enables audio behind a factory ticket and
 * a lease.
 */
package com.dratara.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import livekit.org.webrtc.AudioTrack;
import livekit.org.webrtc.DataChannel;
import livekit.org.webrtc.IceCandidate;
import livekit.org.webrtc.MediaConstraints;
import livekit.org.webrtc.MediaStream;
import livekit.org.webrtc.MediaStreamTrack;
import livekit.org.webrtc.PeerConnection;
import livekit.org.webrtc.PeerConnectionFactory;
import livekit.org.webrtc.RtpReceiver;
import livekit.org.webrtc.RtpTransceiver;
import livekit.org.webrtc.SdpObserver;
import livekit.org.webrtc.SessionDescription;
import livekit.org.webrtc.VideoTrack;

final class NativeDirectPeer63 {
    private static final boolean SELECTED_DEVELOPMENT_SDK_ENABLED = false;
    /**
     * Shared by all instances; openOwnedMetadata claims an entry keyed by the pair's id and
     * registration and refuses to return the peer if the claim is rejected.
     */
    private static final DirectMeetingPairCustody63 ORIGINALS =
            new DirectMeetingPairCustody63(64);

    /**
     * The single checked exception used for every refusal; its message is fixed, so the actual
     * cause is kept only in firstFailure or on an Operation.
     */
    static final class Unavailable extends Exception {
        private Unavailable() {
            super("Direct meeting SDK is unavailable; preserve original operation and account.");
        }
    }

    /**
     * Media-side handle bound to one owner and one ticket; the attached and enabled flags make
     * attaching and enabling one-shot for each endpoint instance.
     */
    static final class MediaEndpoint {
        private final NativeDirectPeer63 owner;
        private final NativeDirectMediaSdk63.FactoryTicket ticket;
        private boolean attached;
        private boolean enabled;

        private MediaEndpoint(NativeDirectPeer63 owner,
                NativeDirectMediaSdk63.FactoryTicket ticket) {
            this.owner = owner;
            this.ticket = ticket;
        }

        /**
         * Checks that the caller's ticket is the very object this endpoint holds and is still the
         * owner's mediaFactory, then runs the owner's current() and the ticket's media check
         * against the lease. It runs before and after each SDK call, so a change of state during
         * the call still surfaces.
         */
        private void require(NativeDirectMediaSdk63.FactoryTicket supplied,
                NativeDirectMediaLease63.Grant lease) throws Exception {
            if (supplied != ticket || owner.mediaFactory != ticket) {
                throw unavailable();
            }
            owner.current();
            ticket.requireMedia(owner.pair, lease);
        }

        /**
         * Both owned slots must exist: on the offerer they are made at open, and on the answerer
         * only after adoptVerifiedOfferSlots has run.
         */
        void attachOriginalTracks(AudioTrack audio, VideoTrack video,
                NativeDirectMediaSdk63.FactoryTicket supplied,
                NativeDirectMediaLease63.Grant lease) throws Exception {
            require(supplied, lease);
            if (attached || audio == null || video == null ||
                    owner.ownedAudio == null || owner.ownedVideo == null) {
                throw unavailable();
            }
            // Set before anything is tried, so a failed attach cannot be retried on this endpoint.
            attached = true;
            Operation first = owner.retain("ATTACH_ORIGINAL_AUDIO", null);
            first.attempted = true;
            try {
                require(supplied, lease);
                // With takeOwnership false the sender does not take over the track, so the caller
                // still owns the AudioTrack; a false result counts as failure.
                if (!owner.ownedAudio.getSender().setTrack(audio, false)) {
                    throw unavailable();
                }
                first.returned = true;
                require(supplied, lease);
            } catch (Throwable failure) {
                first.first = failure;
                // Latching the failure on the owner makes its current() reject every later step,
                // including the video attach below.
                owner.remember(failure);
                throw failure;
            }
            Operation second = owner.retain("ATTACH_ORIGINAL_VIDEO", null);
            second.attempted = true;
            try {
                require(supplied, lease);
                if (!owner.ownedVideo.getSender().setTrack(video, false)) {
                    throw unavailable();
                }
                second.returned = true;
                require(supplied, lease);
            } catch (Throwable failure) {
                second.first = failure;
                owner.remember(failure);
                throw failure;
            }
        }

        /**
         * Re-enables the playout and recording that suppressAudioForMetadataOnly turned off at
         * open; attachOriginalTracks must have succeeded first.
         */
        void enableOriginalAudio(NativeDirectMediaSdk63.FactoryTicket supplied,
                NativeDirectMediaLease63.Grant lease) throws Exception {
            require(supplied, lease);
            if (!attached || enabled) {
                throw unavailable();
            }
            // Set before the calls, so a partial enable cannot be repeated.
            enabled = true;
            Operation playout = owner.retain("ENABLE_LEASED_AUDIO_PLAYOUT", null);
            playout.attempted = true;
            try {
                require(supplied, lease);
                owner.peer.setAudioPlayout(true);
                playout.returned = true;
                require(supplied, lease);
            } catch (Throwable failure) {
                playout.first = failure;
                owner.remember(failure);
                throw failure;
            }
            Operation recording = owner.retain("ENABLE_LEASED_AUDIO_RECORDING", null);
            recording.attempted = true;
            try {
                require(supplied, lease);
                owner.peer.setAudioRecording(true);
                recording.returned = true;
                require(supplied, lease);
            } catch (Throwable failure) {
                recording.first = failure;
                owner.remember(failure);
                throw failure;
            }
        }

        List<Object> originalObservedTracks(
                NativeDirectMediaSdk63.FactoryTicket supplied,
                NativeDirectMediaLease63.Grant lease) throws Exception {
            require(supplied, lease);
            // Observer callbacks append to this list from other threads, so a copy is taken under
            // the owner lock.
            synchronized (owner) { return new ArrayList<>(owner.observedTracks); }
        }

        /**
         * Skips require() and current(), so it can still run after a failure has been latched, as
         * long as close has not begun and the ticket confirms the owner.
         */
        void disableOriginalAudioNegative(
                NativeDirectMediaSdk63.FactoryTicket supplied) throws Exception {
            if (supplied != ticket || owner.mediaFactory != ticket) {
                throw unavailable();
            }
            supplied.requireNegativeOwner(owner.pair);
            // One attempt only; a later call, or any call once close has begun, returns without
            // acting.
            synchronized (owner) {
                if (owner.negativeDisableAttempted || owner.closeAttempted ||
                        owner.disposeAttempted) return;
                owner.negativeDisableAttempted = true;
            }
            // Playout and recording are each passed to actions.attempt, and finish() is then
            // called; if finish throws, negativeDisableReturned stays false, and that makes
            // closeOriginalNormally refuse.
            NativeMeetingCleanup63 actions = owner.negativeAudioActions;
            actions.attempt(() -> {
                if (owner.peer != null) owner.peer.setAudioPlayout(false);
            });
            actions.attempt(() -> {
                if (owner.peer != null) owner.peer.setAudioRecording(false);
            });
            try {
                actions.finish();
                synchronized (owner) { owner.negativeDisableReturned = true; }
            } catch (Throwable failure) {
                owner.remember(failure);
                fatal(failure);
                throw unavailable();
            }
        }
    }

    /**
     * Record of one SDK call: attempted is set before the call, returned after it comes back, and
     * the callback fields are filled in by the SDP observer. normallySucceeded requires all of
     * these with no failure stored in first.
     */
    private static final class Operation {
        final String name;
        final SessionDescription originalDescription;
        SessionDescription actualCreated;
        boolean attempted;
        boolean returned;
        boolean callbackObserved;
        boolean callbackSuccess;
        String actualCallbackFailure;
        Throwable first;
        Operation(String name, SessionDescription description) {
            this.name = name;
            this.originalDescription = description;
        }
        /**
         * Fixed text, so logging an operation does not print its descriptions or failure.
         */
        @Override public String toString() {
            return "OwnedSdkOperation[REDACTED_NOT_STOPPED]";
        }
    }

    private final Context application;
    private final NativeMeetingRegistration63.OriginalDirectPair pair;
    private final PeerConnectionFactory borrowedOriginalFactory;
    /**
     * Capped at 32 entries by retain; closeOriginalNormally scans it for calls that are still
     * outstanding.
     */
    private final List<Operation> operations = new ArrayList<>();
    /**
     * Holds receivers and transceivers reported by observer callbacks, capped at 32 by
     * retainObservedTrack.
     */
    private final List<Object> observedTracks = new ArrayList<>();
    /**
     * The thread that ran the constructor; current() and closeOriginalNormally refuse any other
     * thread.
     */
    private final Thread originalWorker;
    private NativeDirectMediaSdk63.FactoryTicket mediaFactory;
    private PeerConnection peer;
    private PeerConnection.IceServer originalIceServer;
    private PeerConnection.RTCConfiguration originalRtcConfiguration;
    private RtpTransceiver ownedAudio;
    private RtpTransceiver ownedVideo;
    private final NativeMeetingCleanup63 negativeAudioActions =
            new NativeMeetingCleanup63(2);
    private boolean negativeDisableAttempted;
    private boolean negativeDisableReturned;
    private boolean answerSlotsAdopted;
    private NativeMeetingRegistration63.OriginalDirectPair.OriginalIceConfiguration originalIce;
    /**
     * Bracket createPeerConnection: attempted without returned means the call never came back, and
     * close then refuses.
     */
    private boolean factoryAttempted;
    private boolean factoryReturned;
    private boolean closeAttempted;
    private boolean closeReturned;
    private boolean disposeAttempted;
    private boolean disposeReturned;
    /**
     * Latched once by remember; while it is non-null, current() throws for every step.
     */
    private volatile Throwable firstFailure;
    private Operation create;
    private Operation local;
    private Operation remote;
    private NativeMeetingRegistration63.SignedLocalDescription signed;
    /**
     * Written from the observer's callback thread and read on the worker, and never reset once
     * true.
     */
    private volatile boolean gatheringComplete;
    private boolean remoteObservedApplied;
    /**
     * The first well-formed request id seen by advanceOriginalLocal; any later call with a
     * different id is refused.
     */
    private String originalLocalRequestId;

    private NativeDirectPeer63(Context application,
            NativeMeetingRegistration63.OriginalDirectPair pair,
            PeerConnectionFactory borrowedOriginalFactory) {
        // Only the application context is kept, so the permission checks in current() do not hold
        // on to the caller's context.
        this.application = application.getApplicationContext();
        this.pair = pair;
        this.borrowedOriginalFactory = borrowedOriginalFactory;
        originalWorker = Thread.currentThread();
    }

    static NativeDirectPeer63 openExplicitDevelopment(Context application,
            NativeMeetingRegistration63.OriginalDirectPair pair,
            PeerConnectionFactory borrowedOriginalFactory)
            throws Unavailable {
        // Always refuses, whatever the arguments.
        throw unavailable();
    }

    static NativeDirectPeer63 openOwnedMetadata(Context application,
            NativeMeetingRegistration63.OriginalDirectPair pair,
            NativeDirectMediaSdk63.FactoryTicket mediaFactory) throws Exception {
        // The calling thread becomes originalWorker, so it must be a non-main worker that also
        // makes every later call.
        if (application == null || pair == null || mediaFactory == null ||
                Looper.myLooper() == Looper.getMainLooper()) {
            throw unavailable();
        }
        PeerConnectionFactory factory = mediaFactory.requireFactory(pair);
        NativeDirectPeer63 peer = new NativeDirectPeer63(application, pair, factory);
        peer.mediaFactory = mediaFactory;
        mediaFactory.retainOriginalPeer(peer, pair);
        // This refusal happens before the try below, so it is thrown without being latched on the
        // peer.
        if (!ORIGINALS.claimOriginal(pair.pairId, pair.ownRegistration, peer)) {
            throw unavailable();
        }
        try {
            peer.current();
            peer.originalIce = mediaFactory.originalIceForPeer(pair);
            // A null result means no ICE server is configured, and the configuration gets an empty
            // server list.
            NativeDirectIceData63.Data data = peer.originalIce.consumeForOriginalPeer(pair, peer);
            if (data != null) {
                // The ICE check runs before and after building the server, so a change during the
                // build is caught.
                peer.originalIce.requireOriginalConstructor(pair, peer);
                peer.originalIceServer = PeerConnection.IceServer.builder(data.urls)
                        .setUsername(data.username).setPassword(data.credential)
                        .createIceServer();
                peer.originalIce.requireOriginalConstructor(pair, peer);
            }
            peer.originalRtcConfiguration = new PeerConnection.RTCConfiguration(data == null
                    ? Collections.emptyList() : Collections.singletonList(peer.originalIceServer));
            // With the candidate pool at 0 nothing is gathered in advance; gathering starts once a
            // local description is set.
            peer.originalRtcConfiguration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            peer.originalRtcConfiguration.iceTransportsType = PeerConnection.IceTransportsType.ALL;
            peer.originalRtcConfiguration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
            peer.originalRtcConfiguration.iceCandidatePoolSize = 0;
            peer.current();
            peer.originalIce.requireOriginalConstructor(pair, peer);
            // The flags bracket the factory call, so close can tell whether it returned.
            peer.factoryAttempted = true;
            peer.peer = factory.createPeerConnection(
                    peer.originalRtcConfiguration, peer.observer());
            peer.factoryReturned = true;
            peer.originalIce.requireOriginalConstructor(pair, peer);
            // factoryReturned is already true here, so after a null result close takes its no-peer
            // branch instead of refusing.
            if (peer.peer == null) throw unavailable();
            peer.current();
            // The connection starts metadata-only, with no audio playout or recording until
            // enableOriginalAudio.
            peer.suppressAudioForMetadataOnly();
            // Only the offerer creates its audio and video slots now, so its offer carries one of
            // each; the answerer takes them from the remote offer later.
            if (pair.offerer) {
                peer.ownedAudio = peer.addEmptySendingSlot(
                        MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
                peer.ownedVideo = peer.addEmptySendingSlot(
                        MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
            }
            peer.current();
            return peer;
        } catch (Throwable failure) {
            // Any failure while opening is latched, Errors are rethrown by fatal, and everything
            // else becomes Unavailable.
            peer.remember(failure);
            fatal(failure);
            throw unavailable();
        }
    }

    /**
     * Adds a send-and-receive transceiver with no track yet; attachOriginalTracks supplies the
     * track later.
     */
    private RtpTransceiver addEmptySendingSlot(
            MediaStreamTrack.MediaType mediaType) throws Exception {
        Operation operation = retain("ADD_EMPTY_SENDING_SLOT_" + mediaType.name(), null);
        operation.attempted = true;
        try {
            current();
            RtpTransceiver transceiver = peer.addTransceiver(mediaType,
                    new RtpTransceiver.RtpTransceiverInit(
                            RtpTransceiver.RtpTransceiverDirection.SEND_RECV));
            // returned is set before the null check because the call did come back, so close does
            // not block on this operation.
            operation.returned = true;
            if (transceiver == null) throw unavailable();
            current();
            return transceiver;
        } catch (Throwable failure) {
            operation.first = failure;
            throw failure;
        }
    }

    /**
     * Used only on the answerer, once the remote offer has been applied. It expects exactly one
     * audio and one video transceiver. An offer with audio, video and a second audio fails on the
     * third, and any other media type fails at once.
     */
    private void adoptVerifiedOfferSlots() throws Exception {
        if (pair.offerer || mediaFactory == null || answerSlotsAdopted) return;
        current();
        List<RtpTransceiver> snapshot = peer.getTransceivers();
        current();
        for (RtpTransceiver candidate : snapshot) {
            MediaStreamTrack.MediaType type = candidate.getMediaType();
            current();
            if (type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
                if (ownedAudio != null) throw unavailable();
                ownedAudio = candidate;
            } else if (type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                if (ownedVideo != null) throw unavailable();
                ownedVideo = candidate;
            }
            else throw unavailable();
            candidate.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
            current();
        }
        // Both kinds must be present; an audio-only offer is refused here and answerSlotsAdopted
        // stays false.
        if (ownedAudio == null || ownedVideo == null) throw unavailable();
        answerSlotsAdopted = true;
    }

    MediaEndpoint originalMediaEndpoint(NativeDirectMediaSdk63.FactoryTicket ticket)
            throws Exception {
        current();
        if (ticket == null || ticket != mediaFactory) throw unavailable();
        ticket.requireFactory(pair);
        return new MediaEndpoint(this, ticket);
    }

    /**
     * Gate for most steps: right thread, not main looper, close not begun, no latched failure,
     * pair still current, ticket still valid, and both RECORD_AUDIO and CAMERA granted. Revoking
     * either permission after open makes every later step fail.
     */
    private void current() throws Exception {
        if (Thread.currentThread() != originalWorker ||
                Looper.myLooper() == Looper.getMainLooper() ||
                closeAttempted || disposeAttempted || firstFailure != null) {
            throw unavailable();
        }
        pair.requireCurrentForPeer();
        if (mediaFactory != null) mediaFactory.requireFactory(pair);
        if (application.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED ||
                application.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
            throw unavailable();
        }
    }

    /**
     * attempted is set only after current() passes, so a refusal there leaves the operation
     * unattempted and close does not wait on it.
     */
    private void suppressAudioForMetadataOnly() throws Exception {
        Operation playout = retain("DISABLE_AUDIO_PLAYOUT", null);
        try {
            current();
            playout.attempted = true;
            peer.setAudioPlayout(false);
            playout.returned = true;
        } catch (Throwable failure) { playout.first = failure; throw failure; }
        Operation recording = retain("DISABLE_AUDIO_RECORDING", null);
        try {
            current();
            recording.attempted = true;
            peer.setAudioRecording(false);
            recording.returned = true;
        } catch (Throwable failure) { recording.first = failure; throw failure; }
        current();
    }

    /**
     * Synchronized because close walks the list under the same lock. On the offerer, open plus
     * create, set-local, set-remote, two attaches and two enables log 11 operations, well under
     * the cap of 32.
     */
    private synchronized Operation retain(String name, SessionDescription description)
            throws Unavailable {
        if (operations.size() >= 32) throw unavailable();
        Operation operation = new Operation(name, description);
        operations.add(operation);
        return operation;
    }

    private void addReceiveOnly(MediaStreamTrack.MediaType mediaType) throws Exception {
        Operation operation = retain("ADD_RECEIVE_ONLY_" + mediaType.name(), null);
        operation.attempted = true;
        try {
            current();
            RtpTransceiver transceiver = peer.addTransceiver(mediaType,
                    new RtpTransceiver.RtpTransceiverInit(
                            RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
            operation.returned = true;
            if (transceiver == null) throw unavailable();
            synchronized (this) { observedTracks.add(transceiver); }
        } catch (Throwable failure) {
            operation.first = failure;
            throw failure;
        }
    }

    /**
     * Issues the single create call; the answerer also needs the remote offer to have been applied
     * and checked. returned only means the call came back, and the SDP arrives later through
     * sdpObserver.
     */
    void beginOriginalLocalDescription() throws Unavailable {
        try {
            current();
            if (peer == null || create != null) throw unavailable();
            if (!pair.offerer && !remoteObservedApplied) throw unavailable();
            Operation operation = retain(pair.offerer ? "CREATE_OFFER" : "CREATE_ANSWER", null);
            create = operation;
            operation.attempted = true;
            try {
                if (pair.offerer) peer.createOffer(sdpObserver(operation, true), new MediaConstraints());
                else peer.createAnswer(sdpObserver(operation, true), new MediaConstraints());
                operation.returned = true;
            } catch (Throwable failure) { operation.first = failure; throw failure; }
        } catch (Throwable failure) { remember(failure); fatal(failure); throw unavailable(); }
    }

    /**
     * Requires a successful create callback carrying a description of the role's type. That
     * description is validated by NativeDirectSdp63.validateSdp and then applied unchanged as the
     * local description.
     */
    void applyOriginalCreatedLocalDescription() throws Unavailable {
        try {
            current();
            if (local != null || !normallySucceeded(create) || create.actualCreated == null) {
                throw unavailable();
            }
            SessionDescription actual = create.actualCreated;
            SessionDescription.Type expected = pair.offerer
                    ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER;
            if (actual.type != expected || actual.description == null) throw unavailable();
            NativeDirectSdp63.validateSdp(pair.offerer ? "OFFER" : "ANSWER",
                    actual.description);
            Operation operation = retain("SET_ORIGINAL_LOCAL", actual);
            local = operation;
            operation.attempted = true;
            try {
                peer.setLocalDescription(sdpObserver(operation, false), actual);
                operation.returned = true;
            } catch (Throwable failure) { operation.first = failure; throw failure; }
        } catch (Throwable failure) { remember(failure); fatal(failure); throw unavailable(); }
    }

    /**
     * Signs only after the local set succeeded and gathering is complete by both the callback flag
     * and the live state. The result is cached: a repeat call with the same id returns it, and a
     * different id is refused.
     */
    NativeMeetingRegistration63.SignedLocalDescription signOriginalGatheredLocal(String requestId)
            throws Unavailable {
        try {
            current();
            if (!normallySucceeded(local) || !gatheringComplete || peer == null ||
                    peer.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE) {
                throw unavailable();
            }
            if (signed != null) {
                if (!signed.requestId.equals(requestId)) throw unavailable();
                return signed;
            }
            signed = pair.signActualAppliedLocal(peer, requestId);
            current();
            return signed;
        } catch (Throwable failure) { remember(failure); fatal(failure); throw unavailable(); }
    }

    /**
     * Accepts only a description verified for this same pair object and of the opposite kind to
     * this side's role; the offerer must have set its local offer first.
     */
    void applyOriginalVerifiedRemote(NativeMeetingRegistration63.VerifiedRemoteDescription actual)
            throws Unavailable {
        try {
            current();
            if (peer == null || remote != null || actual == null || actual.pair != pair) {
                throw unavailable();
            }
            String expectedKind = pair.offerer ? "ANSWER" : "OFFER";
            if (!expectedKind.equals(actual.kind)) throw unavailable();
            if (pair.offerer && !normallySucceeded(local)) throw unavailable();
            SessionDescription.Type expectedType = pair.offerer
                    ? SessionDescription.Type.ANSWER : SessionDescription.Type.OFFER;
            SessionDescription original = new SessionDescription(
                    expectedType, actual.sdp);
            Operation operation = retain("SET_VERIFIED_REMOTE", original);
            remote = operation;
            operation.attempted = true;
            try {
                peer.setRemoteDescription(sdpObserver(operation, false), original);
                operation.returned = true;
            } catch (Throwable failure) { operation.first = failure; throw failure; }
        } catch (Throwable failure) { remember(failure); fatal(failure); throw unavailable(); }
    }

    /**
     * Reads the remote description back from the peer and requires the same type and the exact
     * same SDP text as the one set. It then adopts the answer slots, which does nothing on the
     * offerer.
     */
    void observeOriginalRemoteApplied() throws Unavailable {
        try {
            current();
            if (!normallySucceeded(remote) || remote.originalDescription == null) {
                throw unavailable();
            }
            SessionDescription actual = peer.getRemoteDescription();
            current();
            if (actual == null || actual.type != remote.originalDescription.type ||
                    !remote.originalDescription.description.equals(actual.description)) {
                throw unavailable();
            }
            remoteObservedApplied = true;
            adoptVerifiedOfferSlots();
        } catch (Throwable failure) { remember(failure); fatal(failure); throw unavailable(); }
    }

    /**
     * The create flag says which success callback is valid. A success of the other kind, or a
     * second callback, is latched as a failure through recordUnexpected. A null created
     * description counts as observed but not successful.
     */
    private SdpObserver sdpObserver(Operation operation, boolean create) {
        return new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription description) {
                synchronized (NativeDirectPeer63.this) {
                    if (!create || operation.callbackObserved) {
                        recordUnexpected(operation);
                        return;
                    }
                    operation.callbackObserved = true;
                    operation.callbackSuccess = description != null;
                    operation.actualCreated = description;
                }
            }
            @Override public void onSetSuccess() {
                synchronized (NativeDirectPeer63.this) {
                    if (create || operation.callbackObserved) {
                        recordUnexpected(operation);
                        return;
                    }
                    operation.callbackObserved = true;
                    operation.callbackSuccess = true;
                }
            }
            @Override public void onCreateFailure(String originalSdkMessage) {
                callbackFailure(operation, originalSdkMessage);
            }
            @Override public void onSetFailure(String originalSdkMessage) {
                callbackFailure(operation, originalSdkMessage);
            }
        };
    }

    /**
     * The SDK's message is kept on the operation, and a fresh Unavailable is stored as its failure
     * if none was recorded.
     */
    private synchronized void callbackFailure(Operation operation,
            String actualFailureText) {
        if (operation.callbackObserved) { recordUnexpected(operation); return; }
        operation.callbackObserved = true;
        operation.callbackSuccess = false;
        operation.actualCallbackFailure = actualFailureText;
        if (operation.first == null) operation.first = unavailable();
        remember(operation.first);
    }

    private synchronized void recordUnexpected(Operation operation) {
        if (operation.first == null) operation.first = unavailable();
        remember(operation.first);
    }

    /**
     * Synchronized so that flags written by SDK callback threads are read consistently.
     */
    private synchronized boolean normallySucceeded(Operation operation) {
        return operation != null && operation.attempted && operation.returned &&
                operation.callbackObserved && operation.callbackSuccess &&
                operation.first == null;
    }

    /**
     * Polled repeatedly; each call takes at most one step and returns null until a signed
     * description exists. On the offerer, the first call issues createOffer, a later call after
     * the callback sets the local description, and a call after that set succeeds and gathering
     * completes returns the signature.
     */
    NativeMeetingRegistration63.SignedLocalDescription advanceOriginalLocal(String requestId)
            throws Unavailable {
        try {
            current();
            // The id must be a lowercase hyphenated UUID; an uppercase id is refused.
            if (requestId == null || !requestId.matches(
                    "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) {
                throw unavailable();
            }
            if (originalLocalRequestId == null) originalLocalRequestId = requestId;
            else if (!originalLocalRequestId.equals(requestId)) throw unavailable();
            // For the answerer the application must first apply the remote
            // offer; that applied state is what authorizes createAnswer.
            if (!pair.offerer && !remoteObservedApplied) {
                synchronized (this) {
                    // The remote set callback has not arrived yet, so the call returns without
                    // acting.
                    if (!normallySucceeded(remote)) return null;
                }
                observeOriginalRemoteApplied();
            }
            if (create == null) {
                beginOriginalLocalDescription();
                return null;
            }
            synchronized (this) {
                // Waiting for the create callback.
                if (!normallySucceeded(create)) return null;
            }
            if (local == null) {
                applyOriginalCreatedLocalDescription();
                return null;
            }
            synchronized (this) {
                // Waiting for the set-local callback or for ICE gathering to finish.
                if (!normallySucceeded(local) || !gatheringComplete) return null;
            }
            return signOriginalGatheredLocal(requestId);
        } catch (Throwable first) {
            remember(first);
            fatal(first);
            throw unavailable();
        }
    }

    /**
     * Returns false while the remote set callback is pending and true once the description has
     * been applied and checked; later calls just return true.
     */
    boolean observeOriginalRemoteWhenReturned() throws Unavailable {
        try {
            current();
            synchronized (this) {
                if (!normallySucceeded(remote)) return false;
            }
            if (!remoteObservedApplied) observeOriginalRemoteApplied();
            return true;
        } catch (Throwable first) {
            remember(first);
            fatal(first);
            throw unavailable();
        }
    }

    /**
     * Only the gathering and track callbacks have any effect; the others are empty.
     */
    private PeerConnection.Observer observer() {
        return new PeerConnection.Observer() {
            @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
            @Override public void onIceConnectionReceivingChange(boolean receiving) {}
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
                synchronized (NativeDirectPeer63.this) {
                    if (state == PeerConnection.IceGatheringState.COMPLETE) gatheringComplete = true;
                }
            }
            // Individual ICE candidates are ignored; the local description is
            // signed only once gathering has completed.
            @Override public void onIceCandidate(IceCandidate candidate) {}
            @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
            @Override public void onAddStream(MediaStream stream) {}
            @Override public void onRemoveStream(MediaStream stream) {}
            @Override public void onDataChannel(DataChannel dataChannel) {}
            @Override public void onRenegotiationNeeded() {}
            @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
                retainObservedTrack(receiver);
            }
            @Override public void onTrack(RtpTransceiver transceiver) {
                retainObservedTrack(transceiver);
            }
        };
    }

    /**
     * Tracks beyond 32 are not stored, and a failure is latched instead, which stops every later
     * step.
     */
    private synchronized void retainObservedTrack(Object track) {
        if (track == null) return;
        if (observedTracks.size() < 32) observedTracks.add(track);
        else remember(unavailable());
    }

    /**
     * Closes and disposes the peer on the original worker thread only.  Refuses
     * while any attempted SDK call has not returned or an attempted create/set
     * call has not yet delivered its callback.
     */
    boolean closeOriginalNormally() throws Unavailable {
        // The thread check comes before the lock, so a call from the wrong thread never changes
        // any flag.
        if (Thread.currentThread() != originalWorker ||
                Looper.myLooper() == Looper.getMainLooper()) throw unavailable();
        synchronized (this) {
            if (disposeReturned) return true;
            if (closeAttempted || disposeAttempted) throw unavailable();
            if (factoryAttempted && !factoryReturned) throw unavailable();
            if (negativeDisableAttempted && !negativeDisableReturned) throw unavailable();
            // Refuses if any operation was attempted and either did not return or, for CREATE_ and
            // SET_ calls, has no callback yet. An ADD_EMPTY_SENDING_SLOT call that returned
            // passes, while a CREATE_OFFER that returned without its callback blocks close.
            for (Operation operation : operations) {
                if (((operation.attempted && !operation.returned) ||
                        operation.name.startsWith("CREATE_") ||
                        operation.name.startsWith("SET_")) &&
                        operation.attempted &&
                        (!operation.returned || !operation.callbackObserved)) {
                    throw unavailable();
                }
            }
            // Set under the lock before closing, so current() rejects every other step from here,
            // and a second close throws unless dispose has already returned.
            closeAttempted = true;
        }
        try {
            if (peer != null) {
                peer.close();
                closeReturned = true;
                disposeAttempted = true;
                peer.dispose();
                disposeReturned = true;
            } else {
                closeReturned = true;
                disposeReturned = true;
            }
            return true;
        } catch (Throwable failure) { remember(failure); fatal(failure); throw unavailable(); }
    }

    /**
     * Checks in priority order: dispose finished, then a latched failure, then the remote
     * description applied; otherwise the connection is still pending.
     */
    synchronized String observedPhase() {
        if (disposeReturned) return "LOCAL_SDK_CALLS_RETURNED_NOT_REMOTE_STOP_PROOF";
        if (firstFailure != null) return "ORIGINAL_SDK_UNCONFIRMED_NO_AUTOMATIC_RETRY";
        if (remoteObservedApplied) return "REMOTE_SDK_SETTER_OBSERVED_MEDIA_UNVERIFIED";
        return "ORIGINAL_SDK_PENDING_MEDIA_UNAVAILABLE";
    }

    private synchronized void remember(Throwable failure) {
        if (firstFailure == null) firstFailure = failure;
    }

    /**
     * Errors are rethrown as they are, and an interrupt restores the thread's flag; otherwise the
     * caller goes on to throw Unavailable.
     */
    private static void fatal(Throwable failure) {
        if (failure instanceof Error) throw (Error) failure;
        if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
    }

    private static Unavailable unavailable() { return new Unavailable(); }
    @Override public String toString() { return "NativeDirectPeer63[UNMOUNTED_DEFAULT_OFF_NOT_MEDIA_READY]"; }
}
