/*
 * Answers a remote WebRTC offer and turns the resulting data channel into a record transport. It
 * builds a peer connection on either a caller's factory or one it creates with its own muted audio
 * module, gathers ICE fully before publishing the answer, and admits the route only once the
 * answer is accepted, the labeled channel is open, the peer is connected and stats pass
 * WebRtcSelectedPair.requireDirect. Native setup and state changes run as tasks on one
 * RtcSdkWorker through dispatch, while every native callback body is counted in an
 * AndroidRtcCallbackLedger. Retirement cancels both waiting futures and runs ordered cleanup steps
 * on the worker, with NativeCleanup refusing any step whose predecessor did not return normally.
 */
package com.dratara.app;

import android.content.Context;

import com.dratara.p2p.EstablishedPeerPacketTransport;
import com.dratara.p2p.RtcSdkWorker;
import com.dratara.p2p.WebRtcDataDescription;
import com.dratara.p2p.WebRtcRecordPipe;
import com.dratara.p2p.WebRtcSelectedPair;

import io.livekit.android.LiveKit;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import livekit.org.webrtc.CandidatePairChangeEvent;
import livekit.org.webrtc.DataChannel;
import livekit.org.webrtc.IceCandidate;
import livekit.org.webrtc.IceCandidateErrorEvent;
import livekit.org.webrtc.MediaConstraints;
import livekit.org.webrtc.MediaStream;
import livekit.org.webrtc.PeerConnection;
import livekit.org.webrtc.PeerConnectionFactory;
import livekit.org.webrtc.RTCStats;
import livekit.org.webrtc.RTCStatsReport;
import livekit.org.webrtc.RtpReceiver;
import livekit.org.webrtc.RtpTransceiver;
import livekit.org.webrtc.SdpObserver;
import livekit.org.webrtc.SessionDescription;
import livekit.org.webrtc.audio.JavaAudioDeviceModule;

/**
 * As an OriginalResource, retireOriginal only forwards to close, so an owner-driven retirement
 * takes the same path as a local one.
 */
final class AndroidWebRtcHostRoute implements AutoCloseable,
		AndroidRtcProcessOwner.OriginalResource {
	/**
	 * Upper bound for waitFor; a timeout outside 1 to 30,000 ms throws IllegalArgumentException
	 * instead of waiting.
	 */
	private static final int MAX_WAIT_MILLIS = 30_000;

	private final Context ownedApplication;
	private final AndroidRtcProcessOwner.Ticket processTicket;
	/**
	 * Settlement is decided in a fixed order: any recorded failure gives FAILED, then PENDING
	 * until closed and all accepted worker work has returned, then FAILED if that work did not
	 * finish normally, then PENDING while worker threads, callback bodies or transferred
	 * references are outstanding.
	 */
	private final AndroidRtcProcessOwner.OriginalRetirement ownerRetirement = new AndroidRtcProcessOwner.OriginalRetirement() {
		@Override
		public AndroidRtcProcessOwner.Settlement observe() {
			if (firstFailure() != null)
				return AndroidRtcProcessOwner.Settlement.FAILED;
			// Taken once so both ledger checks below read one consistent state.
			AndroidRtcCallbackLedger.Snapshot actualCallbacks = callbacks.snapshot();
			if (!closed.get() || !worker.acceptedWorkReturned().isDone())
				return AndroidRtcProcessOwner.Settlement.PENDING;
			if (!worker.acceptedWorkReturned().completedNormally())
				return AndroidRtcProcessOwner.Settlement.FAILED;
			if (!worker.originalThreadsReturnedNormally())
				return AndroidRtcProcessOwner.Settlement.PENDING;
			if (!actualCallbacks.allObservedJavaBodiesReturned()
					|| actualCallbacks.transferredReferences() != 0)
				return AndroidRtcProcessOwner.Settlement.PENDING;
			// Once native work has been entered the result is UNQUALIFIED even after a clean
			// return; only a route that never touched native code reports ORIGINAL_NORMAL_RETURN.
			return nativeWorkEntered.get() ? AndroidRtcProcessOwner.Settlement.UNQUALIFIED
					: AndroidRtcProcessOwner.Settlement.ORIGINAL_NORMAL_RETURN;
		}

		@Override
		public Throwable firstFailure() {
			Throwable value = workFailure.get();
			if (value != null)
				return value;
			value = nativeCleanup.firstFailure();
			if (value != null)
				return value;
			value = unregisteredReleaseFailure.get();
			if (value != null)
				return value;
			value = callbacks.firstFailure();
			return value != null ? value : worker.acceptedWorkReturned().firstFailure();
		}
	};
	/**
	 * Set only on the createOwned path; the three attempt flags let disposeOwnedFactory tell
	 * "never tried" from "tried and failed" and refuse a second native dispose or release.
	 */
	private JavaAudioDeviceModule ownedAudio;
	private PeerConnectionFactory ownedFactory;
	private boolean ownedFactoryCreationAttempted;
	private boolean ownedFactoryDisposeAttempted;
	private boolean ownedAudioReleaseAttempted;
	private Throwable ownedFactoryCreationFailure;
	private final BooleanSupplier ownerCurrent;
	private final WebRtcRecordPipe records;
	/**
	 * The single thread that serializes every native SDK call and every read or write of the plain
	 * flags below.
	 */
	private final RtcSdkWorker worker = new RtcSdkWorker("front-support-android-rtc-record");
	private final AtomicBoolean closed = new AtomicBoolean();
	/**
	 * Set when a callback body fails; it makes current() false at once so no further work is
	 * dispatched.
	 */
	private final AtomicBoolean callbackWithdrawn = new AtomicBoolean();
	private final String remoteFingerprint;
	/**
	 * Completed with the gathered answer SDP, or failed by retire.
	 */
	private final CompletableFuture<String> answer = new CompletableFuture<>();
	/**
	 * Completed with the record pipe once the route is admitted, or failed by retire with the same
	 * cancellation as answer.
	 */
	private final CompletableFuture<EstablishedPeerPacketTransport> ready =
			new CompletableFuture<>();
	/**
	 * Guards the channel claim in acceptIncomingChannel against the closed check and channel
	 * snapshot in retire, so a channel is either claimed before retirement (and cleaned up) or
	 * rejected after it.
	 */
	private final Object incomingChannelOwnership = new Object();
	private final AtomicReference<Throwable> unregisteredReleaseFailure =
			new AtomicReference<>();
	private final AtomicReference<Throwable> workFailure = new AtomicReference<>();
	private final AndroidRtcCallbackLedger callbacks = new AndroidRtcCallbackLedger();
	private final AtomicBoolean nativeWorkEntered = new AtomicBoolean();
	private final NativeCleanup nativeCleanup = new NativeCleanup();
	/**
	 * Volatile because callback threads read these fields outside the worker.
	 */
	private volatile PeerConnection pc;
	private volatile DataChannel channel;
	private volatile AndroidRtcCallbackLedger.Reference channelReference;
	/**
	 * These flags and pairCheck are only touched from tasks running on worker, so they need no
	 * synchronization.
	 */
	private boolean localDescriptionSet;
	private boolean answerPublished;
	private boolean answerAccepted;
	private boolean channelOpen;
	private boolean admitted;
	/**
	 * Identity token for the newest stats request; a stats reply whose token no longer matches is
	 * ignored.
	 */
	private Object pairCheck;

	/**
	 * Uses a caller-owned factory; this route never disposes it and has no process ticket.
	 */
	AndroidWebRtcHostRoute(
			PeerConnectionFactory factory,
			String offerSdp,
			String stunUrl,
			BooleanSupplier ownerCurrent) throws IOException {
		this(Objects.requireNonNull(factory), null, null, offerSdp, stunUrl,
				ownerCurrent);
	}

	/**
	 * Validates all input before reserving a ticket, so bad input never takes a reservation; if
	 * construction then throws, the ticket is told before the failure propagates.
	 */
	static AndroidWebRtcHostRoute createOwned(
			Context context,
			AndroidRtcProcessOwner.Scope scope,
			String offerSdp,
			String stunUrl,
			BooleanSupplier ownerCurrent) throws IOException {
		Context application = Objects.requireNonNull(context).getApplicationContext();
		if (application == null)
			throw new IllegalArgumentException("Application context unavailable");
		WebRtcDataDescription.require(offerSdp, true);
		WebRtcDataDescription.requireStun(stunUrl);
		Objects.requireNonNull(ownerCurrent);
		AndroidRtcProcessOwner.Ticket ticket = Objects.requireNonNull(scope).reserve();
		try {
			return new AndroidWebRtcHostRoute(null, application, ticket, offerSdp,
					stunUrl, ownerCurrent);
		} catch (IOException | RuntimeException | Error failure) {
			ticket.constructionFailed(failure);
			throw failure;
		}
	}

	private AndroidWebRtcHostRoute(
			PeerConnectionFactory factory,
			Context ownedApplication,
			AndroidRtcProcessOwner.Ticket processTicket,
			String offerSdp,
			String stunUrl,
			BooleanSupplier ownerCurrent) throws IOException {
		// Exactly one source of factory: both null or both non-null is rejected.
		if ((factory == null) == (ownedApplication == null))
			throw new IllegalArgumentException(
					"Exactly one original factory owner is required");
		this.ownedApplication = ownedApplication;
		this.processTicket = processTicket;
		this.ownerCurrent = Objects.requireNonNull(ownerCurrent);
		remoteFingerprint = WebRtcDataDescription.require(offerSdp, true);
		WebRtcDataDescription.requireStun(stunUrl);
		// The pipe gets liveness, send and retire hooks; the route's close only closes this pipe.
		records = new WebRtcRecordPipe(this::current, this::sendRecord, this::retire);
		// Attached before any native work is dispatched so the owner can observe settlement from
		// the start.
		if (processTicket != null)
			processTicket.attach(this, ownerRetirement);
		// All native setup runs on the worker; an exception anywhere in it is stored as
		// workFailure and closes the route.
		dispatch(() -> {
			PeerConnectionFactory nativeFactory = factory;
			if (ownedApplication != null)
				nativeFactory = createOwnedFactory();
			requireCurrentOwner();
			PeerConnection.RTCConfiguration configuration =
					new PeerConnection.RTCConfiguration(List.of(
							PeerConnection.IceServer.builder(stunUrl).createIceServer()));
			configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
			configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
			configuration.iceCandidatePoolSize = 0;
			// Marked before creation, so even a throwing createPeerConnection makes settlement
			// UNQUALIFIED.
			nativeWorkEntered.set(true);
			// Claimed first so that a failed creation is recorded through peerFailed and every
			// later cleanup step is refused.
			nativeCleanup.claimPeerCreation(nativeFactory);
			PeerConnection createdPeer;
			try {
				createdPeer = nativeFactory.createPeerConnection(configuration,
						observer);
				if (createdPeer == null)
					throw new IOException("WebRTC peer creation failed");
			} catch (IOException | RuntimeException | Error creationFailure) {
				nativeCleanup.peerFailed(nativeFactory, creationFailure);
				throw creationFailure;
			}
			nativeCleanup.peerReturned(nativeFactory, createdPeer);
			pc = createdPeer;
			pc.setAudioRecording(false);
			pc.setAudioPlayout(false);
			// Captured so each nested callback can detect that pc no longer refers to this peer
			// and stop.
			PeerConnection peer = pc;
			// The chain is setRemoteDescription, then createAnswer, then setLocalDescription, then
			// publishAnswerIfGathered; each hop dispatches back onto the worker before issuing the
			// next native call.
			peer.setRemoteDescription(new TrackedSdp(
					AndroidRtcCallbackLedger.Kind.REMOTE_SDP) {
				@Override
				void setSucceeded() {
					dispatch(() -> {
						if (pc != peer)
							return;
						peer.createAnswer(new TrackedSdp(
								AndroidRtcCallbackLedger.Kind.ANSWER_SDP) {
							@Override
							void createSucceeded(SessionDescription description) {
								dispatch(() -> {
									// A null or non-answer description throws on the worker, which
									// records the failure and closes the route.
									if (pc != peer || description == null
											|| description.type != SessionDescription.Type.ANSWER)
										throw new IOException("Invalid WebRTC answer");
									peer.setLocalDescription(new TrackedSdp(
											AndroidRtcCallbackLedger.Kind.LOCAL_SDP) {
										@Override
										void setSucceeded() {
											dispatch(() -> {
												if (pc != peer)
													return;
												localDescriptionSet = true;
												publishAnswerIfGathered();
											});
										}
									}, description);
								});
							}
						}, new MediaConstraints());
					});
				}
			}, new SessionDescription(SessionDescription.Type.OFFER, offerSdp));
		});
	}

	/**
	 * Re-checks the owner between each native step so a route whose owner changed stops as early
	 * as possible. The audio module is stored as soon as it exists, and
	 * ownedFactoryCreationAttempted is set before the builder call so disposeOwnedFactory can
	 * detect a creation that returned nothing.
	 */
	private PeerConnectionFactory createOwnedFactory() throws IOException {
		requireCurrentOwner();
		nativeWorkEntered.set(true);
		LiveKit.INSTANCE.init(ownedApplication);
		requireCurrentOwner();
		JavaAudioDeviceModule audio = JavaAudioDeviceModule.builder(ownedApplication)
				.setStopRecordingOnMute(true).createAudioDeviceModule();
		ownedAudio = Objects.requireNonNull(audio);
		audio.setAudioRecordEnabled(false);
		audio.setMicrophoneMute(true);
		audio.setSpeakerMute(true);
		requireCurrentOwner();
		try {
			ownedFactoryCreationAttempted = true;
			ownedFactory = PeerConnectionFactory.builder()
					.setAudioDeviceModule(audio)
					.createPeerConnectionFactory();
		} catch (RuntimeException | Error failure) {
			ownedFactoryCreationFailure = failure;
			throw failure;
		}
		if (ownedFactory == null) {
			IOException failure = new IOException("Owned WebRTC factory creation failed");
			ownedFactoryCreationFailure = failure;
			throw failure;
		}
		requireCurrentOwner();
		return ownedFactory;
	}

	/**
	 * Thrown IOException surfaces through dispatch as a work failure, which closes the route.
	 */
	private void requireCurrentOwner() throws IOException {
		if (!current())
			throw new IOException("Original WebRTC owner changed");
	}

	/**
	 * Blocks the caller up to timeoutMillis; on timeout or failure the route is closed and
	 * IOException thrown.
	 */
	String gatheredAnswer(int timeoutMillis) throws IOException {
		return waitFor(answer, timeoutMillis);
	}

	/**
	 * Valid only after the answer was published and only once; otherwise the task throws and the
	 * route closes.
	 */
	void answerAccepted() {
		dispatch(() -> {
			if (!answerPublished || answerAccepted)
				throw new IOException("Invalid answer admission");
			answerAccepted = true;
			checkRoute();
		});
	}

	EstablishedPeerPacketTransport awaitRoute(int timeoutMillis) throws IOException {
		return waitFor(ready, timeoutMillis);
	}

	/**
	 * Needs both the local description set and ICE gathering COMPLETE, and is called after each of
	 * those events because either can come first. Example: gathering completes first and this
	 * returns early; the later setLocalDescription success calls it again and publishes.
	 */
	private void publishAnswerIfGathered() throws IOException {
		if (!localDescriptionSet || answerPublished
				|| pc.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE)
			return;
		SessionDescription description = pc.getLocalDescription();
		if (description == null || description.type != SessionDescription.Type.ANSWER)
			throw new IOException("Gathered WebRTC answer is unavailable");
		// The gathered SDP is validated again before it is exposed, so candidates added during
		// gathering are checked too.
		WebRtcDataDescription.require(description.description, false);
		answerPublished = true;
		answer.complete(description.description);
	}

	/**
	 * Runs on a callback thread. The incoming channel is recorded in the ledger as a transferred
	 * reference first, then claimed only if no channel is held and the route is open; a null
	 * channel closes the route.
	 */
	private void acceptIncomingChannel(DataChannel incoming) {
		if (incoming == null) {
			close();
			return;
		}
		AndroidRtcCallbackLedger.Reference incomingReference = callbacks.transfer(incoming);
		boolean claimed = false;
		boolean sameOwnedWrapper = false;
		synchronized (incomingChannelOwnership) {
			// The same wrapper delivered twice is already owned and will be released by retire, so
			// it must not be disposed here as well.
			sameOwnedWrapper = channel == incoming;
			if (!sameOwnedWrapper && !closed.get() && channel == null) {
				channel = incoming;
				channelReference = incomingReference;
				claimed = true;
			}
		}
		// An unclaimed channel closes the route; a distinct second channel is disposed here
		// because no other code holds it.
		if (!claimed) {
			close();
			if (!sameOwnedWrapper)
				releaseUnregisteredIncoming(incoming, incomingReference);
			return;
		}
		// The label check and observer registration run on the worker after the claim; a wrong
		// label fails the task and closes the route.
		dispatch(() -> {
			if (channel != incoming)
				throw new IOException("Original WebRTC channel owner changed");
			if (!"front-support-record-v1".equals(incoming.label()))
				throw new IOException("Unexpected WebRTC record channel");
			DataChannel registered = incoming;
			incoming.registerObserver(new DataChannel.Observer() {
				@Override
				public void onBufferedAmountChange(long previous) {
					// Empty body, but still entered and returned through the ledger so settlement
					// can count it.
					callbackEvent(AndroidRtcCallbackLedger.Kind.CHANNEL_EVENT, () -> {
					});
				}

				@Override
				public void onStateChange() {
					// The state is read on the worker, and the check ignores events from a channel
					// that is no longer the current one.
					callbackEvent(AndroidRtcCallbackLedger.Kind.CHANNEL_EVENT, () -> dispatch(() -> {
						if (channel != registered)
							return;
						DataChannel.State state = registered.state();
						boolean active = state == DataChannel.State.OPEN;
						channelOpen = active;
						if (state == DataChannel.State.CLOSING
								|| state == DataChannel.State.CLOSED)
							close();
						else
							checkRoute();
					}));
				}

				@Override
				public void onMessage(DataChannel.Buffer buffer) {
					// Delivered directly on the callback thread rather than through the worker; a
					// null buffer passes null data and false for binary.
					callbackEvent(AndroidRtcCallbackLedger.Kind.CHANNEL_EVENT, () -> {
						if (!current() || channel != registered)
							return;
						records.received(buffer == null ? null : buffer.data,
								buffer != null && buffer.binary);
					});
				}
			});
			// Read once after registering, because the channel may already have been open before
			// the observer existed.
			channelOpen = incoming.state() == DataChannel.State.OPEN;
			checkRoute();
		});
	}

	/**
	 * Admission requires a current owner, no prior admission, an accepted answer, an open channel
	 * and a CONNECTED peer; any missing condition returns quietly and a later event retries.
	 */
	private void checkRoute() {
		if (!current() || admitted || !answerAccepted || !channelOpen || pc == null
				|| pc.connectionState() != PeerConnection.PeerConnectionState.CONNECTED)
			return;
		PeerConnection peer = pc;
		DataChannel currentChannel = channel;
		if (currentChannel == null || currentChannel.state() != DataChannel.State.OPEN)
			return;
		Object check = new Object();
		pairCheck = check;
		// The body is issued before getStats so the ledger counts the pending reply as
		// outstanding.
		AndroidRtcCallbackLedger.Body statsBody =
				callbacks.issue(AndroidRtcCallbackLedger.Kind.STATS);
		peer.getStats(report -> callbackIssued(statsBody, () -> dispatch(() -> {
			// Every condition is checked again because the peer, channel or state may have changed
			// while stats were pending.
			if (pc != peer || channel != currentChannel || pairCheck != check
					|| admitted || !channelOpen || !answerAccepted || !current()
					|| peer.connectionState()
							!= PeerConnection.PeerConnectionState.CONNECTED
					|| currentChannel.state() != DataChannel.State.OPEN)
				return;
			Map<String, RTCStats> statsMap = report == null ? null : report.getStatsMap();
			// Bounds untrusted native output: more than 256 reports, or more than 64 members in
			// one report, fails the task and closes the route.
			if (statsMap == null || statsMap.size() > 256)
				throw new IOException("Invalid WebRTC stats bound");
			Map<String, WebRtcSelectedPair.Stat> stats = new HashMap<>();
			for (Map.Entry<String, RTCStats> entry : statsMap.entrySet()) {
				RTCStats value = entry.getValue();
				if (value == null || value.getMembers() == null || value.getMembers().size() > 64)
					throw new IOException("Invalid WebRTC stats entry");
				stats.put(entry.getKey(), new WebRtcSelectedPair.Stat(
						value.getType(), value.getMembers()));
			}
			// Fails unless the stats show a selected pair that requireDirect accepts against the
			// remote fingerprint; the returned string is what the pipe is admitted with.
			String selected = WebRtcSelectedPair.requireDirect(
					stats, remoteFingerprint);
			// Rechecked after the stats scan so admission never follows a state change that
			// occurred during it.
			if (!current() || pc != peer || channel != currentChannel
					|| pairCheck != check
					|| peer.connectionState()
							!= PeerConnection.PeerConnectionState.CONNECTED
					|| currentChannel.state() != DataChannel.State.OPEN)
				return;
			// The pipe is opened before ready completes, so a waiter receives a transport that is
			// already admitted.
			records.admitOpen(selected);
			admitted = true;
			ready.complete(records);
		})));
	}

	/**
	 * Runs on the worker and waits at most 2,000 ms. A record is refused when buffered plus its
	 * length exceeds 1,048,576 bytes, e.g. 1,048,000 buffered plus a 1,000-byte record gives
	 * 1,049,000 and throws; a false return from send also throws.
	 */
	private void sendRecord(byte[] record) throws IOException {
		waitFor(worker.submit(() -> {
			if (!current() || !admitted || channel == null
					|| channel.state() != DataChannel.State.OPEN)
				throw new IOException("WebRTC record channel is retired");
			long buffered = channel.bufferedAmount();
			if (buffered < 0L || record.length + buffered > 1_048_576L
					|| !channel.send(new DataChannel.Buffer(ByteBuffer.wrap(record), true)))
				throw new IOException("WebRTC record backpressure");
			return null;
		}), 2_000);
	}

	/**
	 * The flags are read again after the owner supplier runs, since close may happen meanwhile; a
	 * supplier that throws RuntimeException counts as not current.
	 */
	private boolean current() {
		if (closed.get() || callbackWithdrawn.get())
			return false;
		try {
			return ownerCurrent.getAsBoolean() && !closed.get()
					&& !callbackWithdrawn.get();
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * A stale owner closes the route instead of queuing work; the task re-checks on the worker,
	 * and the first failure of any task is kept before closing.
	 */
	private void dispatch(Task work) {
		if (!current()) {
			close();
			return;
		}
		worker.submit(() -> {
			if (!current())
				throw new IOException("WebRTC owner changed");
			work.run();
			return null;
		}).whenComplete((ignored, failure) -> {
			if (failure != null) {
				workFailure.compareAndSet(null, failure);
				close();
			}
		});
	}

	/**
	 * Timeout, interruption, cancellation and failure all close the route and are rethrown as
	 * IOException; interruption also restores the thread's interrupt flag.
	 */
	private <T> T waitFor(CompletableFuture<T> future, int timeoutMillis)
			throws IOException {
		if (timeoutMillis < 1 || timeoutMillis > MAX_WAIT_MILLIS)
			throw new IllegalArgumentException("Invalid RTC wait");
		try {
			return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException failure) {
			Thread.currentThread().interrupt();
			close();
			throw new IOException("WebRTC setup interrupted", failure);
		} catch (Exception failure) {
			close();
			throw new IOException("WebRTC setup unavailable", failure);
		}
	}

	/**
	 * Enters an event body in the ledger, and reports it returned only if entering succeeded; a
	 * throwing body withdraws callbacks, closes the route and is rethrown to the native caller.
	 */
	private void callbackEvent(AndroidRtcCallbackLedger.Kind kind, Runnable work) {
		AndroidRtcCallbackLedger.Body body = null;
		try {
			body = callbacks.enterEvent(kind);
			work.run();
		} catch (RuntimeException | Error failure) {
			rememberAndRetireCallback(failure);
			throw failure;
		} finally {
			if (body != null)
				originalCallbackBodyReturned(body);
		}
	}

	/**
	 * Like callbackEvent, but for a body issued in advance when the native request was made.
	 */
	private void callbackIssued(AndroidRtcCallbackLedger.Body body, Runnable work) {
		boolean entered = false;
		try {
			body.enter();
			entered = true;
			work.run();
		} catch (RuntimeException | Error failure) {
			rememberAndRetireCallback(failure);
			throw failure;
		} finally {
			if (entered)
				originalCallbackBodyReturned(body);
		}
	}

	private void originalCallbackBodyReturned(AndroidRtcCallbackLedger.Body body) {
		try {
			body.returned();
		} catch (RuntimeException | Error failure) {
			rememberAndRetireCallback(failure);
			throw failure;
		}
	}

	/**
	 * Withdrawal is set first so current() turns false before close runs. A RuntimeException from
	 * close is recorded and swallowed; an Error is recorded and rethrown.
	 */
	private void rememberAndRetireCallback(Throwable failure) {
		callbackWithdrawn.set(true);
		workFailure.compareAndSet(null, failure);
		try {
			callbacks.failed(failure);
		} finally {
			try {
				close();
			} catch (RuntimeException | Error cleanupFailure) {
				workFailure.compareAndSet(null, cleanupFailure);
				try {
					callbacks.failed(cleanupFailure);
				} finally {
					if (cleanupFailure instanceof Error fatal)
						throw fatal;
				}
			}
		}
	}

	@Override
	public void close() {
		records.close();
	}

	@Override
	public void retireOriginal() {
		close();
	}

	/**
	 * Claims, disposes, and marks the reference returned; any failure is recorded for the owner
	 * and the ledger, and only VirtualMachineError or ThreadDeath is rethrown. A recorded failure
	 * here later stops retire before factory disposal.
	 */
	private void releaseUnregisteredIncoming(
			DataChannel incoming,
			AndroidRtcCallbackLedger.Reference reference) {
		try {
			reference.claimReleaseAttempt();
			try {
				incoming.dispose();
			} catch (RuntimeException | Error failure) {
				reference.releaseFailed(failure);
				throw failure;
			}
			reference.releaseReturned();
		} catch (RuntimeException | Error failure) {
			unregisteredReleaseFailure.compareAndSet(null, failure);
			callbacks.failed(failure);
			if (failure instanceof VirtualMachineError || failure instanceof ThreadDeath)
				throw failure;
		}
	}

	/**
	 * The compareAndSet makes retirement run once; channel and reference are read under the same
	 * lock acceptIncomingChannel uses to claim them.
	 */
	private void retire() {
		DataChannel originalChannel;
		AndroidRtcCallbackLedger.Reference originalChannelReference;
		synchronized (incomingChannelOwnership) {
			if (!closed.compareAndSet(false, true))
				return;
			originalChannel = channel;
			originalChannelReference = channelReference;
		}
		// Callbacks are retired and the ticket marked before the futures fail, so observers see
		// retiring state when waiters wake.
		callbacks.retire();
		if (processTicket != null)
			processTicket.markRetiring();
		IOException cancelled = new IOException("Original WebRTC route retired");
		answer.completeExceptionally(cancelled);
		ready.completeExceptionally(cancelled);
		// One-slot holder because the peer is read on the worker inside the first step and the
		// later step lambdas must capture an effectively final variable.
		PeerConnection[] nativePeer = new PeerConnection[1];
		// Steps run in order: unregister observer, close channel, dispose channel, close peer,
		// dispose peer, then dispose the owned factory. Each goes through runCleanup, which
		// refuses a step unless the one before returned normally.
		worker.retire(() -> {
			nativePeer[0] = pc;
			nativeCleanup.seal(originalChannel, nativePeer[0]);
			runCleanup(NativeCleanup.Step.OBSERVER_RELEASE, originalChannel, nativePeer[0],
					() -> {
						if (originalChannel != null)
							originalChannel.unregisterObserver();
					});
		}, () -> runCleanup(NativeCleanup.Step.CHANNEL_CLOSE, originalChannel, nativePeer[0],
				() -> {
					if (originalChannel != null)
						originalChannel.close();
				}), () -> runCleanup(NativeCleanup.Step.CHANNEL_DISPOSE, originalChannel,
						nativePeer[0], () -> {
							if (originalChannel != null) {
								// Disposal needs the ledger reference taken when the channel was
								// claimed; without it the step fails instead of disposing.
								if (originalChannelReference == null)
									throw new IllegalStateException(
											"Original channel reference custody unavailable");
								originalChannelReference.claimReleaseAttempt();
								try {
									originalChannel.dispose();
								} catch (RuntimeException | Error failure) {
									originalChannelReference.releaseFailed(failure);
									throw failure;
								}
								originalChannelReference.releaseReturned();
							}
						}), () -> runCleanup(NativeCleanup.Step.PEER_CLOSE, originalChannel,
								nativePeer[0], () -> {
									if (nativePeer[0] != null)
										nativePeer[0].close();
								}), () -> {
			runCleanup(NativeCleanup.Step.PEER_DISPOSE, originalChannel, nativePeer[0],
					() -> {
						if (nativePeer[0] != null)
							nativePeer[0].dispose();
					});
			// A failed release of an unclaimed channel blocks factory disposal.
			Throwable transferFailure = unregisteredReleaseFailure.get();
			if (transferFailure != null)
				throw new IllegalStateException(
						"Unregistered WebRTC channel reference release failed",
						transferFailure);
			// Factory disposal is admitted only when all five native steps returned and peer
			// creation did not stay entered or fail.
			nativeCleanup.requireDependentAdmission(originalChannel, nativePeer[0]);
			disposeOwnedFactory(true);
		});
	}

	/**
	 * Claims the step, runs it, then records a normal return or the failure; a failure is rethrown
	 * so the worker stops the remaining steps.
	 */
	private void runCleanup(
			NativeCleanup.Step step,
			DataChannel originalChannel,
			PeerConnection originalPeer,
			Runnable cleanup) {
		nativeCleanup.claim(step, originalChannel, originalPeer);
		try {
			cleanup.run();
		} catch (RuntimeException | Error failure) {
			nativeCleanup.failed(step, originalChannel, originalPeer, failure);
			throw failure;
		}
		nativeCleanup.returned(step, originalChannel, originalPeer);
	}

	/**
	 * Applies only to owned factories. It throws when creation was attempted but yielded no
	 * factory, and disposes the factory before releasing the audio module, each at most once.
	 */
	private void disposeOwnedFactory(boolean peerRetirementSucceeded) {
		if (ownedApplication == null)
			return;
		if (!peerRetirementSucceeded)
			throw new IllegalStateException(
					"Owned WebRTC predecessor cleanup failed");
		if (ownedFactoryCreationAttempted && ownedFactory == null)
			throw new IllegalStateException(
					"Owned WebRTC factory construction did not return an owner",
					ownedFactoryCreationFailure);
		if (ownedFactory != null) {
			if (ownedFactoryDisposeAttempted)
				throw new IllegalStateException(
						"Owned WebRTC factory disposal already attempted");
			ownedFactoryDisposeAttempted = true;
			ownedFactory.dispose();
			ownedFactory = null;
		}
		if (ownedAudio != null) {
			if (ownedAudioReleaseAttempted)
				throw new IllegalStateException(
						"Owned WebRTC audio release already attempted");
			ownedAudioReleaseAttempted = true;
			ownedAudio.release();
			ownedAudio = null;
		}
	}

	/**
	 * Completes when the worker finishes its retirement sequence.
	 */
	CompletableFuture<Void> retirement() {
		return worker.retirement();
	}

	/**
	 * Every peer callback goes through callbackEvent so the ledger counts it, including those with
	 * empty bodies.
	 */
	private final PeerConnection.Observer observer = new PeerConnection.Observer() {
		@Override
		public void onSignalingChange(PeerConnection.SignalingState state) {
			callbackEvent(AndroidRtcCallbackLedger.Kind.PEER_EVENT, () -> {
			});
		}

		@Override
		public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
			callbackEvent(AndroidRtcCallbackLedger.Kind.PEER_EVENT, () -> {
				// ICE FAILED, CLOSED or DISCONNECTED retire the route immediately from the
				// callback thread.
				if (state == PeerConnection.IceConnectionState.FAILED
						|| state == PeerConnection.IceConnectionState.CLOSED
						|| state == PeerConnection.IceConnectionState.DISCONNECTED)
					close();
			});
		}

		@Override
		public void onStandardizedIceConnectionChange(
				PeerConnection.IceConnectionState state) {
			callbackEvent(AndroidRtcCallbackLedger.Kind.PEER_EVENT, () -> {
			});
		}

		@Override
		public void onConnectionChange(PeerConnection.PeerConnectionState state) {
			callbackEvent(AndroidRtcCallbackLedger.Kind.PEER_EVENT, () -> {
				if (state == PeerConnection.PeerConnectionState.CONNECTED) {
					// CONNECTED is one of the admission conditions, so it triggers another
					// checkRoute on the worker.
					dispatch(AndroidWebRtcHostRoute.this::checkRoute);
				} else if (state == PeerConnection.PeerConnectionState.FAILED
						|| state == PeerConnection.PeerConnectionState.CLOSED
						|| state == PeerConnection.PeerConnectionState.DISCONNECTED)
					close();
			});
		}

		@Override public void onIceConnectionReceivingChange(boolean receiving) {
			callbackEvent(AndroidRtcCallbackLedger.Kind.PEER_EVENT, () -> {
			});
		}

		@Override
		public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
			callbackEvent(AndroidRtcCallbackLedger.Kind.PEER_EVENT, () -> {
				// Only COMPLETE matters; publishing also needs the local description, which
				// publishAnswerIfGathered checks.
				if (state == PeerConnection.IceGatheringState.COMPLETE)
					dispatch(AndroidWebRtcHostRoute.this::publishAnswerIfGathered);
			});
		}

		@Override public void onIceCandidate(IceCandidate candidate) {
			callbackEvent(AndroidRtcCallbackLedger.Kind.PEER_EVENT, () -> {
			});
		}

		@Override
		public void onIceCandidateError(IceCandidateErrorEvent event) {
			callbackEvent(AndroidRtcCallbackLedger.Kind.PEER_EVENT, () -> {
			});
		}

		@Override
		public void onIceCandidatesRemoved(IceCandidate[] candidates) {
			// Removal of candidates closes the route.
			callbackEvent(AndroidRtcCallbackLedger.Kind.PEER_EVENT,
					AndroidWebRtcHostRoute.this::close);
		}

		@Override
		public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
			callbackEvent(AndroidRtcCallbackLedger.Kind.PEER_EVENT, () -> dispatch(() -> {
				// A pair change after admission closes the route; before admission it re-runs the
				// stats check.
				if (admitted)
					close();
				else
					checkRoute();
			}));
		}

		@Override
		public void onAddStream(MediaStream stream) {
			// Stream and track events close the route.
			callbackEvent(AndroidRtcCallbackLedger.Kind.PEER_EVENT,
					AndroidWebRtcHostRoute.this::close);
		}

		@Override
		public void onRemoveStream(MediaStream stream) {
			callbackEvent(AndroidRtcCallbackLedger.Kind.PEER_EVENT,
					AndroidWebRtcHostRoute.this::close);
		}

		@Override
		public void onAddTrack(RtpReceiver receiver,
				MediaStream[] streams) {
			callbackEvent(AndroidRtcCallbackLedger.Kind.PEER_EVENT,
					AndroidWebRtcHostRoute.this::close);
		}

		@Override public void onRemoveTrack(RtpReceiver receiver) {
			callbackEvent(AndroidRtcCallbackLedger.Kind.PEER_EVENT,
					AndroidWebRtcHostRoute.this::close);
		}

		@Override public void onTrack(RtpTransceiver transceiver) {
			callbackEvent(AndroidRtcCallbackLedger.Kind.PEER_EVENT,
					AndroidWebRtcHostRoute.this::close);
		}

		@Override public void onRenegotiationNeeded() {
			callbackEvent(AndroidRtcCallbackLedger.Kind.PEER_EVENT, () -> {
			});
		}

		@Override public void onDataChannel(DataChannel incoming) {
			callbackEvent(AndroidRtcCallbackLedger.Kind.INCOMING_CHANNEL,
					() -> acceptIncomingChannel(incoming));
		}
	};

	/**
	 * Issues its ledger body at construction, before the native call that will answer it. An
	 * answer observer expects onCreateSuccess, and the others expect onSetSuccess; the wrong
	 * success callback is treated like a reported failure.
	 */
	private abstract class TrackedSdp implements SdpObserver {
		private final AndroidRtcCallbackLedger.Kind kind;
		private final AndroidRtcCallbackLedger.Body body;

		TrackedSdp(AndroidRtcCallbackLedger.Kind kind) {
			this.kind = kind;
			body = callbacks.issue(kind);
		}

		@Override public final void onCreateSuccess(SessionDescription description) {
			callbackIssued(body, () -> {
				if (kind != AndroidRtcCallbackLedger.Kind.ANSWER_SDP)
					sdpFailed();
				else
					createSucceeded(description);
			});
		}

		@Override
		public final void onSetSuccess() {
			callbackIssued(body, () -> {
				if (kind == AndroidRtcCallbackLedger.Kind.ANSWER_SDP)
					sdpFailed();
				else
					setSucceeded();
			});
		}

		@Override
		public final void onCreateFailure(String error) {
			callbackIssued(body, this::sdpFailed);
		}

		@Override
		public final void onSetFailure(String error) {
			callbackIssued(body, this::sdpFailed);
		}

		/**
		 * Default is a no-op; only the answer observer overrides it.
		 */
		void createSucceeded(SessionDescription ignored) {
		}

		void setSucceeded() {
		}

		/**
		 * Records the failure in the ledger and closes the route; it does not throw, so the
		 * callback body still returns normally.
		 */
		private void sdpFailed() {
			callbacks.failed(new IOException("Original WebRTC SDP callback reported failure"));
			close();
		}
	}

	/**
	 * Unlike Runnable, allows checked exceptions such as IOException to reach dispatch's failure
	 * handling.
	 */
	@FunctionalInterface
	private interface Task {
		void run() throws Exception;
	}

	// Admits the native cleanup steps only in order and only for the sealed channel and peer.
	private static final class NativeCleanup {
		/**
		 * Declaration order is the required cleanup order; a step's ordinal minus one names its
		 * prerequisite, e.g. CHANNEL_CLOSE (1) needs OBSERVER_RELEASE (0) returned.
		 */
		enum Step {
			OBSERVER_RELEASE,
			CHANNEL_CLOSE,
			CHANNEL_DISPOSE,
			PEER_CLOSE,
			PEER_DISPOSE
		}

		/**
		 * ENTERED or FAILED blocks every cleanup step; NEVER_ENTERED and RETURNED_ORIGINAL allow
		 * them.
		 */
		enum Creation {
			NEVER_ENTERED,
			ENTERED,
			RETURNED_ORIGINAL,
			FAILED
		}

		/**
		 * Only the first recorded failure is kept, and any kept failure refuses all later claims.
		 */
		private Throwable firstFailure;
		private Object factory;
		private Object channel;
		private Object peer;
		private Creation creation = Creation.NEVER_ENTERED;
		private boolean sealed;
		/**
		 * Indexed by Step ordinal; each step may be attempted once and then either returns or
		 * fails, never both.
		 */
		private final boolean[] attempted = new boolean[Step.values().length];
		private final boolean[] returned = new boolean[Step.values().length];
		private final boolean[] failed = new boolean[Step.values().length];

		/**
		 * Admits exactly one creation per route, and none after sealing.
		 */
		synchronized void claimPeerCreation(Object factory) {
			if (factory == null || sealed || creation != Creation.NEVER_ENTERED)
				throw new IllegalStateException(
						"Original Android peer creation cannot be admitted");
			this.factory = factory;
			creation = Creation.ENTERED;
		}

		synchronized void peerReturned(Object factory, Object peer) {
			requireCreating(factory);
			if (peer == null)
				throw new IllegalArgumentException("Null is not a returned Android peer");
			this.peer = peer;
			creation = Creation.RETURNED_ORIGINAL;
		}

		synchronized void peerFailed(Object factory, Throwable failure) {
			requireCreating(factory);
			if (failure == null)
				throw new IllegalArgumentException("Original failure is required");
			creation = Creation.FAILED;
			retainFirst(failure);
		}

		private void requireCreating(Object factory) {
			if (factory != this.factory || sealed || creation != Creation.ENTERED)
				throw new IllegalStateException(
						"Original Android peer creation owner changed");
		}

		/**
		 * Fixes the channel and peer that every later step must name; the peer must be the one
		 * creation returned, or null if none was.
		 */
		synchronized void seal(Object channel, Object peer) {
			if (sealed || peer != this.peer)
				throw new IllegalStateException("Original Android cleanup owner changed");
			this.channel = channel;
			sealed = true;
		}

		/**
		 * Refuses a foreign original, a repeat attempt, any prior failure, unsettled creation, or
		 * a missing predecessor return.
		 */
		synchronized void claim(Step step, Object channel, Object peer) {
			requireOriginals(step, channel, peer);
			int index = step.ordinal();
			if (attempted[index])
				throw new IllegalStateException("Original Android cleanup already attempted");
			if (firstFailure != null
					|| (creation != Creation.NEVER_ENTERED
					&& creation != Creation.RETURNED_ORIGINAL))
				throw denied("Original Android peer creation or predecessor remains held");
			if (index != 0 && !returned[index - 1])
				throw denied("Original Android cleanup prerequisite did not return normally");
			attempted[index] = true;
		}

		/**
		 * Refused after a failure anywhere, so a step cannot report success once cleanup is
		 * already failing.
		 */
		synchronized void returned(Step step, Object channel, Object peer) {
			requireOriginals(step, channel, peer);
			int index = step.ordinal();
			if (!attempted[index] || returned[index] || failed[index]
					|| firstFailure != null)
				throw new IllegalStateException(
						"Original Android cleanup normal return is unavailable");
			returned[index] = true;
		}

		/**
		 * A failure can be recorded only for an attempted step that has not yet returned or
		 * failed.
		 */
		synchronized void failed(
				Step step, Object channel, Object peer, Throwable failure) {
			requireOriginals(step, channel, peer);
			int index = step.ordinal();
			if (failure == null || !attempted[index] || returned[index] || failed[index])
				throw new IllegalStateException(
						"Original Android cleanup failure cannot be replaced");
			failed[index] = true;
			retainFirst(failure);
		}

		/**
		 * Requires all five steps returned without failure before dependents such as the owned
		 * factory may be released.
		 */
		synchronized void requireDependentAdmission(Object channel, Object peer) {
			requireOriginals(Step.PEER_DISPOSE, channel, peer);
			if (firstFailure != null
					|| (creation != Creation.NEVER_ENTERED
					&& creation != Creation.RETURNED_ORIGINAL))
				throw denied("Original Android native dependencies remain held");
			for (int index = 0; index < returned.length; index++)
				if (!returned[index] || failed[index])
					throw denied(
							"Original Android cleanup step did not return normally");
		}

		synchronized Throwable firstFailure() {
			return firstFailure;
		}

		/**
		 * Compares by identity and requires the seal, so steps can only name the sealed channel
		 * and peer.
		 */
		private void requireOriginals(
				Step step, Object channel, Object peer) {
			if (!sealed || step == null || channel != this.channel || peer != this.peer)
				throw new IllegalStateException("Foreign Android cleanup originals");
		}

		private IllegalStateException denied(String message) {
			return new IllegalStateException(message, firstFailure);
		}

		private void retainFirst(Throwable failure) {
			if (firstFailure == null)
				firstFailure = failure;
		}
	}
}
