/*
 * Runs a single direct media pair for one activity. It builds a button UI and walks the user
 * through registration, choosing a peer or incoming offer, camera consent, ICE, SDP exchange and
 * lease activation. Each network step runs as an IoAttempt on a one-thread daemon executor,
 * followed by two IoBarrier tasks. The delivering barrier posts observeIo to Main, which runs the
 * continuation and posts observeMainReturn; that queues an IoSettlement whose delivery posts
 * observeSettlementOnMain to clear the pending state. Shared fields are guarded by the room's
 * monitor, and idleOnMain allows only one outstanding IO attempt, settlement or SDK action. Any
 * failure is recorded, withdraws the room for good, and leaves at most one MEDIA_CLOSE task before
 * the executor shuts down.
 */
package com.dratara.app;

import android.app.Activity;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import livekit.org.webrtc.SurfaceViewRenderer;

/**
 * Registered as application lifecycle callbacks so that stopping or destroying the owning activity
 * withdraws the room.
 */
final class NativeDirectRoom63 implements android.app.Application.ActivityLifecycleCallbacks {
 /**
  * Keyed by lifecycle identity, with at most 64 entries; attachOriginalOnMain first stores null as
  * a reservation and then replaces it with the constructed room.
  */
 private static final java.util.IdentityHashMap<NativeDirectLifecycle63,NativeDirectRoom63> ORIGINALS=new java.util.IdentityHashMap<>();

 /**
  * Every post back to Main goes through this handler: IO delivery, main-return observation,
  * settlement observation and the renewal timer.
  */
 private final android.os.Handler main=new android.os.Handler(Looper.getMainLooper());
 private final Activity activity;
 private final NativeDirectLifecycle63 lifecycle;
 private final NativeDirectMediaLease63.ConfiguredTrust releaseTrust;
 /**
  * Backs the one-thread executor with room for 8 queued tasks. Each attempt queues three and each
  * settlement two, and an execute call that finds the queue full is rejected by the default abort
  * policy.
  */
 private final java.util.concurrent.ArrayBlockingQueue<Runnable> queue=new java.util.concurrent.ArrayBlockingQueue<>(8);
 private final IoExecutor io;
 /**
  * An attempt is added on submission and removed only when it settles normally; submitIo refuses
  * new work once 128 are held.
  */
 private final List<IoAttempt> attempts=new ArrayList<>();
 /**
  * Holds up to 16 distinct recorded throwables, compared by identity in remember.
  */
 private final Throwable[] failures=new Throwable[16];
 /**
  * Recorded as the first failure if the custody array is full while no first failure has been
  * kept.
  */
 private final Throwable overflow=new IllegalStateException("Original room failure custody exhausted");

 /**
  * Created with 6, the number of actions stopOriginalOnMain passes to attempt.
  */
 private final NativeMeetingCleanup63 stopActions=new NativeMeetingCleanup63(6);
 private final NativeMeetingCleanup63.Action negativeStop=this::negativeNative;
 /**
  * Cancels a pending lease renewal so none runs after stop.
  */
 private final NativeMeetingCleanup63.Action removeRenewal=() -> main.removeCallbacks(this.renewal);
 /**
  * Only acts once consent has been bound to a selected pair.
  */
 private final NativeMeetingCleanup63.Action withdrawConsent=() -> {
  if (this.consent != null) this.consent.withdraw();
 };
 /**
  * Only acts once media setup has created the surface.
  */
 private final NativeMeetingCleanup63.Action releaseSurface=() -> {
  if (this.surface != null) this.surface.releaseUnborrowedOnMain();
 };
 /**
  * Starts the negative close only when no attempt or settlement is outstanding; otherwise the
  * settlement path (finishOriginalNegativeSettlementOnMain) calls finishNegativeAfterIo later.
  */
 private final NativeMeetingCleanup63.Action drainIo=() -> {
  if (this.activeIo == null && this.settlementPending == null) finishNegativeAfterIo();
 };
 private final NativeMeetingCleanup63.Action renderStopped=this::render;
 /**
  * Task currently running on the worker, set in beforeExecute and cleared in afterExecute; every
  * IO-side check compares against it.
  */
 private Runnable actualIo;
 private Thread ioThread;
 /**
  * Settlement currently queued or running; IoSettlement.run and
  * requireOriginalRegistrationSettlement require it to match.
  */
 private IoSettlement actualSettlement;
 /**
  * Non-null only while an attempt's main continuation runs, so submitSdk can chain SDK work from
  * inside that continuation.
  */
 private IoAttempt continuationActive;

 /**
  * The volatile fields are written on the worker and read on Main, or the reverse.
  */
 private volatile NativeMeetingRegistration63 registration;
 private volatile NativeMeetingRegistration63.OriginalDirectPair pair;
 private volatile NativeDirectMediaSdk63 sdk;
 private volatile NativeDirectLifecycle63.RegistrationOpening opening;
 private volatile NativeMeetingRegistration63.OriginalDirectPair.OriginalIceConfiguration originalIce;
 private DirectPeerPage63 peers;
 /**
  * Attempt submitted but not yet observed on Main; cleared by observeIo.
  */
 private IoAttempt activeIo;
 /**
  * Attempt whose continuation has run but whose settlement has not yet been observed on Main.
  */
 private IoAttempt settlementPending;
 private NativeDirectSdkWorker63.OriginalObservation sdkAttempt;
 private NativeDirectSdkWorker63 sdkWorker;
 private NativeDirectMediaSurface63 surface;
 private DirectIncomingPairPage63 incoming;
 private NativeMeetingRegistration63.VerifiedRemoteDescription remote;
 private NativeMeetingRegistration63.SignedLocalDescription local;
 private NativeDirectMediaConsent63 consent;
 private NativeDirectMediaLease63.Grant grant;
 /**
  * These flags gate the UI steps in order; pairReserved is only ever set, so a room selects at
  * most one pair.
  */
 private boolean registered;
 private boolean showingIncoming;
 private boolean pairReserved;
 private boolean sdkReserved;
 private boolean localPublished;
 private boolean remoteApplied;
 private boolean leaseStarted;
 /**
  * closeRequested is set by stop; closeSubmitted ensures at most one MEDIA_CLOSE task is created.
  */
 private boolean closeRequested;
 private boolean closeSubmitted;
 private String originalLocalRequest;
 /**
  * Makes the cleanup body of stopOriginalOnMain run only once, even though its flags are set on
  * every call.
  */
 private boolean stopEntered;
 /**
  * First retained failure; remember lets an Error replace a non-Error here once.
  */
 private Throwable first;
 private int failureCount;
 /**
  * Set when an Error escapes IO work; it blocks the close task and fails registration checks.
  */
 private volatile boolean fatalIo;
 /**
  * One-way flag set by negativeNative and stop; it is never reset.
  */
 private volatile boolean withdrawn;

 private TextView status;
 private Spinner choices;
 private SurfaceViewRenderer renderer;
 private Button register;
 private Button targets;
 private Button nextTargets;
 private Button incomingButton;
 private Button nextIncoming;
 private Button selectTarget;
 private Button selectIncoming;
 private Button startMedia;
 private Button renewRegistration;
 private Button advance;
 private Button publish;
 private Button readRemote;
 private Button activate;
 private Button stop;
 private Button check;
 /**
  * Kinds of attempts that settled normally, replaced by a new unmodifiable copy on each
  * settlement.
  */
 private List<String> normalIoHistory=java.util.Collections.emptyList();
 /**
  * Both bodies may throw checked exceptions, so callers route every outcome through fail or the
  * withdrawal path.
  */
 @FunctionalInterface private interface IoBody { void run() throws Throwable; }
 @FunctionalInterface private interface MainBody { void run() throws Throwable; }
 /**
  * Carries one IO body, its Main continuations and the flags recording each handoff, which later
  * steps require in order.
  */
 private final class IoAttempt implements Runnable {
  final String kind; final IoBody body; final MainBody continuation; final MainBody settledContinuation;
  final IoBarrier observer; final IoBarrier delivery; final Runnable mainReturnObserver;
  Thread originalThread; boolean runReturned; boolean bodyReturned; boolean afterExecuteObserved; boolean executeReturned;
  boolean postEntered; boolean postReturned; boolean postAccepted; boolean deliveryFailed;
  boolean continuationReturned; boolean negativeMainReturned; boolean mainReturnPosted; boolean mainReturnPostReturned; boolean mainReturnObserved; boolean settledContinuationEntered;
  com.dratara.app.NativeMeetingRegistration63.OriginalRoomIo clientBatch; Throwable failure; Throwable withdrawal; boolean negativeBodyReturned;
  IoAttempt(String value,IoBody bodyAction,MainBody main){this(value,bodyAction,main,null);}
  /**
   * Each attempt gets its own observer and delivery barriers and a main-return runnable bound to
   * this attempt.
   */
  IoAttempt(String value,IoBody bodyAction,MainBody main,MainBody settled){kind=value;body=bodyAction;continuation=main;settledContinuation=settled;observer=new IoBarrier(this,false);delivery=new IoBarrier(this,true);mainReturnObserver=() -> observeMainReturn(this);}
  @Override public void run(){
   // Taking the monitor waits for executeIo to finish queuing all three tasks, because executeIo
   // holds it while setting executeReturned. A non-null originalThread rejects a second run. For
   // REGISTER, registration is still null here, so the body opens the client batch itself.
   try{synchronized(NativeDirectRoom63.this){if(!executeReturned||actualIo!=this||originalThread!=null)throw unavailable();originalThread=Thread.currentThread();} if(registration!=null)clientBatch=registration.beginOriginalRoomIo(NativeDirectRoom63.this);
    // A withdrawal with no recorded failure is reported to the registration as a negative body.
    // Any other throwable is recorded. An Error also withdraws native work, shuts the executor and
    // is rethrown so afterExecute sees it.
    body.run();bodyReturned=true;
   }catch(Throwable value){if(value instanceof OriginalRegistrationWithdrawal||com.dratara.app.NativeMeetingRegistration63.isOriginalRoomWithdrawal(value)){withdrawal=value;try{synchronized(NativeDirectRoom63.this){if(!withdrawn||first!=null||actualIo!=this||Thread.currentThread()!=originalThread)throw unavailable();}if(clientBatch!=null)registration.observeOriginalNegativeBody(NativeDirectRoom63.this,clientBatch);negativeBodyReturned=true;}catch(Throwable actual){failure=actual;remember(actual);if(actual instanceof Error){fatalIo=true;negativeNative();io.shutdown();throw (Error)actual;}}}else{failure=value;remember(value);if(value instanceof Error){fatalIo=true;negativeNative();io.shutdown();throw (Error)value;}}}
   // Reached even after a recorded non-Error failure; afterExecute only sets afterExecuteObserved
   // when nothing escaped run.
   runReturned=true;
  }
 }
 /**
  * Runs after its attempt on the same worker. The observer confirms the attempt fully returned;
  * the delivery barrier also requires the observer's normal return before posting observeIo to
  * Main.
  */
 private final class IoBarrier implements Runnable {
  final IoAttempt original; final boolean delivering; boolean bodyReturned; boolean afterNormal;
  IoBarrier(IoAttempt value,boolean forDelivery){original=value;delivering=forDelivery;}
  @Override public void run(){
   // Every check must match the attempt's own thread and the task that beforeExecute recorded.
   try{synchronized(NativeDirectRoom63.this){if(Thread.currentThread()!=original.originalThread||actualIo!=this||!original.executeReturned||!original.runReturned||!original.afterExecuteObserved)throw unavailable();
    // postEntered stops a second post. A false return from Handler.post means the message was not
    // queued and is treated as failure.
    if(delivering){if(!original.observer.bodyReturned||!original.observer.afterNormal||original.postEntered)throw unavailable();original.postEntered=true;original.postAccepted=main.post(() -> observeIo(original));original.postReturned=true;if(!original.postAccepted)throw unavailable();}bodyReturned=true;}
   }catch(Throwable value){original.deliveryFailed=true;remember(value);negativeNative();io.shutdown();if(value instanceof Error)throw (Error)value;}
  }
 }
 /**
  * Runs on the worker after the Main continuation returns and asks the registration to settle the
  * attempt's client batch. negativeOnly records whether only a negative outcome is allowed;
  * without a batch it simply copies withdrawn.
  */
 private final class IoSettlement implements Runnable {
  final IoAttempt original; final Runnable delivery; boolean postReturned; boolean postAccepted; boolean executeReturned; boolean afterNormal; boolean bodyReturned; boolean negativeOnly; Throwable failure;
  /**
   * The delivery runnable is queued straight after the settlement and posts the Main observation.
   */
  IoSettlement(IoAttempt value){original=value;delivery=() -> deliverSettlement(this);}
  @Override public void run(){
   // The attempt's delivery barrier, its Main return and this settlement's own queuing must all
   // have completed before any settling starts.
   try{synchronized(NativeDirectRoom63.this){if(actualIo!=this||!executeReturned||Thread.currentThread()!=original.originalThread||settlementPending!=original||!original.delivery.bodyReturned||!original.delivery.afterNormal||!original.mainReturnObserved)throw unavailable();}
    if(original.clientBatch!=null)negativeOnly=registration.settleOriginalRoomIo(NativeDirectRoom63.this,original.clientBatch);
    else negativeOnly=withdrawn;
    bodyReturned=true;
   }catch(Throwable value){failure=value;remember(value);negativeNative();if(value instanceof Error){fatalIo=true;io.shutdown();throw (Error)value;}}
  }
 }

 /**
  * Marks withdrawal without a recorded failure; callers take the negative-only path instead of
  * calling fail.
  */
 static final class OriginalRegistrationWithdrawal extends Exception {
  private OriginalRegistrationWithdrawal(){super("Original Room withdrawn; negative settlement only");}
 }

 // Single worker thread; records which task is running so callers can verify they are the current one.
 private final class IoExecutor extends java.util.concurrent.ThreadPoolExecutor {
  /**
   * One core and one maximum thread with zero keep-alive. The daemon worker's uncaught handler
   * records the throwable and withdraws native work.
   */
  IoExecutor(){super(1,1,0L,java.util.concurrent.TimeUnit.MILLISECONDS,queue,value -> { Thread created=new Thread(value,"FrontSupport63-OriginalRoomIo");created.setDaemon(true);created.setUncaughtExceptionHandler((thread,exact) -> {remember(exact);negativeNative();});return created;});}
  /**
   * Records thread and task under the monitor for the identity checks that run inside tasks.
   */
  @Override protected void beforeExecute(Thread thread,Runnable actual){super.beforeExecute(thread,actual);synchronized(NativeDirectRoom63.this){ioThread=thread;actualIo=actual;}}
  /**
   * Promotes each task type's normal-return flag only when no throwable escaped run, then clears
   * actualIo. If the thread or task identity has changed, it records the change and returns,
   * leaving actualIo set.
   */
  @Override protected void afterExecute(Runnable actual,Throwable failure){
   super.afterExecute(actual,failure);
   synchronized(NativeDirectRoom63.this){if(Thread.currentThread()!=ioThread||actualIo!=actual){remember(new IllegalStateException("Original IO return identity changed"));return;}
    if(actual instanceof IoAttempt){IoAttempt attempt=(IoAttempt)actual;if(failure!=null){attempt.failure=failure;remember(failure);}if(failure==null&&attempt.runReturned)attempt.afterExecuteObserved=true;}
    else if(actual instanceof IoBarrier&&failure==null&&((IoBarrier)actual).bodyReturned)((IoBarrier)actual).afterNormal=true;
    else if(actual instanceof IoSettlement){IoSettlement settlement=(IoSettlement)actual;if(failure!=null&&settlement.failure==null)settlement.failure=failure;if(failure==null)settlement.afterNormal=true;}
    actualIo=null;
   }
  }
 }

 /**
  * Only attachOriginalOnMain constructs a room, after reserving its map slot.
  */
 private NativeDirectRoom63(Activity owner,NativeDirectLifecycle63 actualLifecycle,NativeDirectMediaLease63.ConfiguredTrust trustedReleaseConfiguration){
  io=new IoExecutor();activity=owner;lifecycle=actualLifecycle;releaseTrust=trustedReleaseConfiguration;
 }

 /**
  * Runs on the worker as the settlement's follow-up and only after afterExecute marked the
  * settlement normal; a failed or refused post shuts down IO.
  */
 private void deliverSettlement(IoSettlement settlement){
  try{synchronized(this){if(actualIo!=settlement.delivery||Thread.currentThread()!=settlement.original.originalThread||!settlement.afterNormal)throw unavailable();settlement.postAccepted=main.post(() -> observeSettlementOnMain(settlement));settlement.postReturned=true;if(!settlement.postAccepted)throw unavailable();}}
  catch(Throwable value){remember(value);negativeNative();io.shutdown();if(value instanceof Error)throw (Error)value;}
 }

 /**
  * startMedia gets an empty action here; bindOriginalConsentOnMain later hands that button to the
  * consent object. The renderer uses full width (-1) and a height of 360, and the final render
  * sets the initial enabled states.
  */
 private void constructUiOnMain(LinearLayout actualParent){
  status=new TextView(activity);status.setText("Single-pair direct room. No camera or microphone is started by registration.");actualParent.addView(status);
  choices=new Spinner(activity);choices.setSaveEnabled(false);actualParent.addView(choices);renderer=new SurfaceViewRenderer(activity);actualParent.addView(renderer,new LinearLayout.LayoutParams(-1,360));
  // Refresh buttons request the first page with an empty cursor; next-page buttons act only when a
  // non-empty cursor was returned.
  register=button(actualParent,"Register this original attendance",this::registerClicked);renewRegistration=button(actualParent,"Renew this same original registered key",this::renewRegistrationClicked);targets=button(actualParent,"Refresh registered participants",() -> readTargets(""));nextTargets=button(actualParent,"Next participant page",() -> {if(peers!=null&&!peers.nextCursor.isEmpty())readTargets(peers.nextCursor);});incomingButton=button(actualParent,"Refresh incoming offers",() -> readIncoming(""));nextIncoming=button(actualParent,"Next incoming page",() -> {if(incoming!=null&&!incoming.nextCursor.isEmpty())readIncoming(incoming.nextCursor);});selectTarget=button(actualParent,"Offer to highlighted participant",this::selectTargetClicked);selectIncoming=button(actualParent,"Accept highlighted incoming offer",this::selectIncomingClicked);startMedia=button(actualParent,"Allow camera and microphone for this original pair",() -> { });advance=button(actualParent,"Continue original SDK negotiation",this::advanceClicked);publish=button(actualParent,"Publish original gathered signed description",this::publishClicked);readRemote=button(actualParent,"Refresh original remote description",this::readRemoteClicked);activate=button(actualParent,"Activate media with current signed lease",() -> requestLease(true));stop=button(actualParent,"Stop this original local pair",this::stopOriginalOnMain);check=button(actualParent,"Check original local cleanup",this::checkCleanupOnMain);render();
 }

 /**
  * Requires Main, non-null arguments and a live, focused activity.
  */
 static NativeDirectRoom63 attachOriginalOnMain(Activity owner,NativeDirectLifecycle63 actualLifecycle,LinearLayout actualParent,NativeDirectMediaLease63.ConfiguredTrust trustedReleaseConfiguration) throws Exception {
  main();if(owner==null||actualLifecycle==null||actualParent==null||trustedReleaseConfiguration==null||owner.isFinishing()||owner.isDestroyed()||!owner.hasWindowFocus())throw unavailable();
  // Reserves presentation with the lifecycle, then claims a placeholder slot; a duplicate
  // lifecycle or a full map is refused.
  actualLifecycle.reserveOriginalRoomPresentationOnMain(owner);synchronized(ORIGINALS){if(ORIGINALS.size()>=64||ORIGINALS.containsKey(actualLifecycle))throw unavailable();ORIGINALS.put(actualLifecycle,null);}
  // Swaps the placeholder for the room, which fails if the slot was removed or filled meanwhile.
  NativeDirectRoom63 room=new NativeDirectRoom63(owner,actualLifecycle,trustedReleaseConfiguration);synchronized(ORIGINALS){if(!ORIGINALS.containsKey(actualLifecycle)||ORIGINALS.get(actualLifecycle)!=null)throw unavailable();ORIGINALS.put(actualLifecycle,room);}
  // If any step fails, the slot is freed only when it still holds this room, and the room is
  // withdrawn and its executor shut. Checked exceptions and Errors propagate unchanged; anything
  // else becomes the unavailable exception.
  try{owner.getApplication().registerActivityLifecycleCallbacks(room);room.constructUiOnMain(actualParent);actualLifecycle.requireOriginalRoomPresentationOnMain(owner);return room;}
  catch(Throwable value){synchronized(ORIGINALS){if(ORIGINALS.get(actualLifecycle)==room)ORIGINALS.remove(actualLifecycle);}room.remember(value);room.negativeNative();room.io.shutdown();if(value instanceof Error)throw (Error)value;if(value instanceof Exception)throw (Exception)value;throw unavailable();}
 }
 /**
  * Returns null for an unknown lifecycle or one still holding only the placeholder.
  */
 static NativeDirectRoom63 retainedForOriginalLifecycleOnMain(NativeDirectLifecycle63 actual){main();synchronized(ORIGINALS){return ORIGINALS.get(actual);}}
 private static Button button(LinearLayout root,String title,Runnable action){Button value=new Button(root.getContext());value.setText(title);value.setAllCaps(false);value.setOnClickListener(view -> action.run());root.addView(value);return value;}
 private static void main(){if(Looper.myLooper()!=Looper.getMainLooper())throw new IllegalStateException("Original room Main required");}

 /**
  * A clean withdrawal throws OriginalRegistrationWithdrawal so callers take the negative path; a
  * recorded failure or a dead or unfocused activity throws unavailable. The checks are repeated
  * after the lifecycle requirement returns.
  */
 private void positiveOnMain() throws Exception {
  main();if(withdrawn&&first==null)throw new OriginalRegistrationWithdrawal();if(withdrawn||first!=null||activity.isDestroyed()||activity.isFinishing()||!activity.hasWindowFocus())throw unavailable();
  synchronized(ORIGINALS){if(ORIGINALS.get(lifecycle)!=this)throw unavailable();}
  lifecycle.requireOriginalRoomPresentationOnMain(activity);if(withdrawn&&first==null)throw new OriginalRegistrationWithdrawal();if(withdrawn||first!=null)throw unavailable();
 }
 /**
  * Must run on the worker while the active attempt is the running task. A current registration
  * opening is required, except during REGISTER, which has not created one yet.
  */
 private void positiveOnIo() throws Exception {
  if(Looper.myLooper()==Looper.getMainLooper()||Thread.currentThread()!=ioThread||actualIo!=activeIo)throw unavailable();if(withdrawn&&first==null)throw new OriginalRegistrationWithdrawal();if(withdrawn)throw unavailable();
  NativeDirectLifecycle63.RegistrationOpening exact=opening;if(exact!=null)exact.requireCurrentForRegistration();else if(activeIo==null||!"REGISTER".equals(activeIo.kind))throw unavailable();
  if(withdrawn&&first==null)throw new OriginalRegistrationWithdrawal();if(withdrawn)throw unavailable();
 }
 /**
  * True only with no withdrawal, no failure and nothing outstanding in IO, settlement or SDK.
  */
 private boolean idleOnMain(){return !withdrawn&&first==null&&activeIo==null&&settlementPending==null&&sdkAttempt==null;}

 private final NativeDirectRenewalIntent63<NativeDirectMediaLease63.Grant> renewalIntent=new NativeDirectRenewalIntent63<>();
 /**
  * Scheduled 6000 ms after each lease activation or renewal.
  */
 private final Runnable renewal=this::onOriginalRenewalDueOnMain;
 /**
  * Marks the current grant due, then tries to serve it now; if the room is busy the due mark waits
  * for the next normal return.
  */
 private void onOriginalRenewalDueOnMain(){main();try{if(withdrawn||!leaseStarted)return;positiveOnMain();renewalIntent.markDue(grant);serviceOriginalRenewalAfterNormalReturnOnMain();}catch(Throwable original){fail(original);}}
 /**
  * Serves a due renewal only when idle and fully negotiated. takeCurrent is given a check that the
  * grant is unchanged and still current; a non-null result requests a non-initial lease.
  */
 private void serviceOriginalRenewalAfterNormalReturnOnMain(){main();if(!idleOnMain()||!leaseStarted||sdk==null||!localPublished||!remoteApplied)return;try{NativeDirectMediaLease63.Grant exact=renewalIntent.takeCurrent(grant,captured -> {positiveOnMain();if(grant!=captured)throw unavailable();captured.requireCurrent(pair,releaseTrust,System.currentTimeMillis(),System.nanoTime());});if(exact!=null)requestLease(false);}catch(Throwable original){fail(original);}}

 /**
  * Each remote step is followed by positiveOnIo, so a withdrawal during one step stops the next.
  * The body opens the client batch itself because IoAttempt.run saw no registration yet.
  */
 private void registerClicked(){
  main();if(!idleOnMain()||registration!=null)return;
  submitIo("REGISTER",() -> {positiveOnIo();if(opening!=null)throw unavailable();opening=lifecycle.originalRegistrationOpening();positiveOnIo();registration=NativeMeetingRegistration63.openOriginalDirect(activity.getApplicationContext(),opening);positiveOnIo();activeIo.clientBatch=registration.beginOriginalRoomIo(this);registration.register();positiveOnIo();registration.stageOriginalRegistrationHead();positiveOnIo();},() -> registered=true);
 }

 private void renewRegistrationClicked(){
  main();if(!idleOnMain()||!registered||registration==null)return;
  // If no renewal is available now, it only refreshes button states.
  if(!registration.originalRenewalAvailableForPresentationOnMain()){render();return;}
  submitIo("RENEW_SAME_REGISTRATION",() -> {positiveOnIo();registration.stageOriginalRegistrationRenewal();positiveOnIo();},() -> { });
 }

 /**
  * Called by the registration client to confirm it is still this room's current client. After
  * withdrawal it passes only inside the MEDIA_CLOSE task on its own worker thread.
  */
 synchronized void requireOriginalRegistrationMemoryCurrent(com.dratara.app.NativeMeetingRegistration63 actualClient) throws Exception {boolean terminalClose=withdrawn&&closeRequested&&closeSubmitted&&activeIo!=null&&"MEDIA_CLOSE".equals(activeIo.kind)&&actualIo==activeIo&&Thread.currentThread()==ioThread&&Thread.currentThread()==activeIo.originalThread;if(registration!=actualClient||fatalIo||first!=null)throw unavailable();if(withdrawn&&!terminalClose)throw new OriginalRegistrationWithdrawal();}
 /**
  * Returns the running attempt. A null expected accepts any attempt; after withdrawal only the
  * submitted MEDIA_CLOSE task is admitted.
  */
 synchronized Object requireOriginalRegistrationIo(com.dratara.app.NativeMeetingRegistration63 actualClient,Object expected) throws Exception {boolean negativeClose=activeIo!=null&&"MEDIA_CLOSE".equals(activeIo.kind)&&closeRequested&&closeSubmitted;if(Looper.myLooper()==Looper.getMainLooper()||(withdrawn&&!negativeClose)||first!=null||registration!=actualClient||activeIo==null||actualIo!=activeIo||Thread.currentThread()!=ioThread||Thread.currentThread()!=activeIo.originalThread||(expected!=null&&expected!=activeIo))throw unavailable();return activeIo;}
 synchronized boolean originalRegistrationIoIsNegativeClose(com.dratara.app.NativeMeetingRegistration63 client,Object task) throws Exception {requireOriginalRegistrationIo(client,task);return "MEDIA_CLOSE".equals(activeIo.kind)&&closeRequested&&closeSubmitted;}
 /**
  * Admits only the current settlement on its worker, after its attempt returned on both sides and
  * its delivery barrier completed normally. A negative body additionally needs the batch's own
  * observation check.
  */
 synchronized void requireOriginalRegistrationSettlement(com.dratara.app.NativeMeetingRegistration63 actualClient,com.dratara.app.NativeMeetingRegistration63.OriginalRoomIo batch,Object expected) throws Exception {IoSettlement settlement=actualSettlement;if(Looper.myLooper()==Looper.getMainLooper()||first!=null||registration!=actualClient||settlement==null||actualIo!=settlement||Thread.currentThread()!=ioThread||Thread.currentThread()!=settlement.original.originalThread||settlement.original!=expected||settlementPending!=settlement.original||settlement.original.clientBatch!=batch||(!settlement.original.bodyReturned&&!settlement.original.negativeBodyReturned)||!settlement.original.mainReturnObserved||!settlement.original.delivery.afterNormal)throw unavailable();if(settlement.original.negativeBodyReturned)batch.requireOriginalNegativeBodyObservation(this,expected);}
 synchronized boolean originalRegistrationSettlementIsWithdrawn(com.dratara.app.NativeMeetingRegistration63 client,com.dratara.app.NativeMeetingRegistration63.OriginalRoomIo batch,Object task) throws Exception {requireOriginalRegistrationSettlement(client,batch,task);return withdrawn;}
 /**
  * Admits the negative-body report only for the running attempt and batch after a clean
  * withdrawal.
  */
 synchronized void requireOriginalNegativeRegistrationBody(com.dratara.app.NativeMeetingRegistration63 client,com.dratara.app.NativeMeetingRegistration63.OriginalRoomIo batch,Object task) throws Exception {if(!withdrawn||first!=null||registration!=client||activeIo==null||activeIo!=task||actualIo!=activeIo||activeIo.clientBatch!=batch||Thread.currentThread()!=ioThread||Thread.currentThread()!=activeIo.originalThread)throw unavailable();}

 /**
  * Clears both pages first so no stale selection survives while the new page loads.
  */
 private void readTargets(String cursor){
  main();if(!idleOnMain()||!registered||pairReserved)return;peers=null;incoming=null;
  submitIo("PEERS",() -> {positiveOnIo();peers=registration.readOriginalPeers(cursor);positiveOnIo();},() -> {showingIncoming=false;List<String> labels=new ArrayList<>();for(DirectPeerPage63.Locator row:peers.peers)labels.add(row.name);showChoices(labels);});
 }

 private void readIncoming(String cursor){
  main();if(!idleOnMain()||!registered||pairReserved)return;peers=null;incoming=null;
  // Labels use the first 8 characters of the source id. substring throws for a shorter id, and
  // that failure reaches fail through observeIo.
  submitIo("INCOMING",() -> {positiveOnIo();incoming=registration.readOriginalIncomingPairs(cursor);positiveOnIo();},() -> {showingIncoming=true;List<String> labels=new ArrayList<>();for(DirectIncomingPairPage63.Locator row:incoming.pairs)labels.add("Incoming offer from participant "+row.sourceRegistrationId.substring(0,8));showChoices(labels);});
 }

 private void showChoices(List<String> labels){ArrayAdapter<String> adapter=new ArrayAdapter<>(activity,android.R.layout.simple_spinner_item,labels);adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);choices.setAdapter(adapter);}

 /**
  * Example: with 3 peers and the spinner at index 3, nothing happens. Otherwise a fresh pair id is
  * made, pairReserved is set before submission, and the worker rejects the request if the peer
  * page changed in between.
  */
 private void selectTargetClicked(){
  main();if(!idleOnMain()||showingIncoming||peers==null||pairReserved)return;int index=choices.getSelectedItemPosition();if(index<0||index>=peers.peers.size())return;DirectPeerPage63 originalPage=peers;DirectPeerPage63.Locator selected=originalPage.peers.get(index);String originalPairId=UUID.randomUUID().toString();pairReserved=true;
  submitIo("CONTEXT",() -> {positiveOnIo();if(peers!=originalPage)throw unavailable();pair=registration.prepareOriginalDirectPair(selected.registrationId,originalPairId);positiveOnIo();},this::bindOriginalConsentOnMain);
 }

 private void selectIncomingClicked(){
  // An expired offer is ignored here and rejected again on the worker if it expires before the
  // read.
  main();if(!idleOnMain()||!showingIncoming||incoming==null||pairReserved)return;int index=choices.getSelectedItemPosition();if(index<0||index>=incoming.pairs.size())return;DirectIncomingPairPage63 originalPage=incoming;DirectIncomingPairPage63.Locator selected=originalPage.pairs.get(index);if(selected.expiresAt<=System.currentTimeMillis())return;pairReserved=true;
  submitIo("READ_SELECTED_OFFER",() -> {positiveOnIo();if(incoming!=originalPage||selected.expiresAt<=System.currentTimeMillis())throw unavailable();pair=registration.readOriginalIncomingPair(selected.pairId);positiveOnIo();},this::bindOriginalConsentOnMain);
 }

 private void bindOriginalConsentOnMain() throws Exception {
  // Consent must be bound only once and only after a pair exists.
  positiveOnMain();if(pair==null||consent!=null)throw unavailable();consent=NativeDirectMediaConsent63.bindOriginalButton(activity,startMedia,pair,this::onOriginalConsentGranted);status.setText("Original signed pair selected. Use Allow camera and microphone to make a separate local choice.");
 }

 /**
  * Forwards permission results to the bound consent; before binding they are dropped.
  */
 void onOriginalPermissionResult(Activity actual,int code,String[] permissions,int[] grants) {main();NativeDirectMediaConsent63 original=consent;if(original!=null)original.onOriginalPermissionResult(actual,code,permissions,grants);}

 private void onOriginalConsentGranted(){
  // ICE is fetched with an empty continuation. The SDK work is in the settled continuation because
  // submitSdk refuses while an attempt or settlement is outstanding. That continuation creates the
  // worker and surface, then opens the SDK on the worker, withdraws it at once if the room was
  // withdrawn meanwhile, and finally picks a fresh local request id.
  main();try{positiveOnMain();if(sdkReserved||pair==null||consent==null)throw unavailable();sdkReserved=true;com.dratara.app.NativeMeetingRegistration63.OriginalDirectPair exactPair=pair;submitIo("AUTHENTICATED_ICE",() -> {positiveOnIo();if(pair!=exactPair||originalIce!=null)throw unavailable();originalIce=exactPair.requestOriginalIce(this);positiveOnIo();},() -> {},() -> {
  positiveOnMain();if(pair!=exactPair||originalIce==null)throw unavailable();sdkWorker=NativeDirectSdkWorker63.createOnMain();surface=NativeDirectMediaSurface63.initializeOnMain(pair,consent,renderer);com.dratara.app.NativeMeetingRegistration63.OriginalDirectPair.OriginalIceConfiguration exactIce=originalIce;submitSdk(() -> {if(withdrawn||pair!=exactPair||originalIce!=exactIce)throw unavailable();sdk=NativeDirectMediaSdk63.openOriginalMetadata(activity.getApplicationContext(),exactPair,consent,surface,releaseTrust,sdkWorker,exactIce);if(withdrawn){sdk.withdraw();throw unavailable();}},() -> originalLocalRequest=UUID.randomUUID().toString());});}catch(Throwable original){fail(original);}  }

 /**
  * When pair.offerer is false, a remote description must be held before the local description is
  * advanced.
  */
 private void advanceClicked(){main();if(!idleOnMain()||sdk==null||local!=null||(!pair.offerer&&remote==null))return;submitSdk(() -> local=sdk.originalSignalingPeer().advanceOriginalLocal(originalLocalRequest),() -> { });}

 /**
  * Publishes the exact description captured on Main and marks it published only after the send
  * returns.
  */
 private void publishClicked(){main();if(!idleOnMain()||local==null||localPublished)return;com.dratara.app.NativeMeetingRegistration63.SignedLocalDescription exact=local;submitIo("PUBLISH_SDP",() -> {positiveOnIo();pair.sendOriginal(exact);positiveOnIo();},() -> localPublished=true);}

 /**
  * An offerer must publish first. If a remote is already held but not applied, only its
  * observation is asked for. Otherwise it is read on IO and applied on the SDK from the
  * continuation, and a later press observes the result.
  */
 private void readRemoteClicked(){main();if(!idleOnMain()||sdk==null||remoteApplied||(pair.offerer&&!localPublished))return;if(remote!=null){observeRemoteOnSdk();return;}submitIo("READ_REMOTE",() -> {positiveOnIo();remote=pair.readOriginalRemote();positiveOnIo();},() -> {if(remote!=null)submitSdk(() -> sdk.originalSignalingPeer().applyOriginalVerifiedRemote(remote),() -> { });});}

 private void observeRemoteOnSdk(){submitSdk(() -> remoteApplied=sdk.originalSignalingPeer().observeOriginalRemoteWhenReturned(),() -> { });}

 /**
  * initial must differ from leaseStarted, so the first lease is requested once and later calls
  * only renew. After activation a renewal is posted 6000 ms ahead, so each renewal schedules the
  * next.
  */
 private void requestLease(boolean initial){
  main();if(!idleOnMain()||sdk==null||!localPublished||!remoteApplied||initial==leaseStarted)return;String originalRequestId=UUID.randomUUID().toString();
  submitIo(initial?"INITIAL_MEDIA":"CURRENT_MEDIA",() -> {positiveOnIo();grant=sdk.requestLeaseOnIo(originalRequestId,initial);positiveOnIo();},() -> {NativeDirectMediaLease63.Grant exact=grant;submitSdk(() -> {if(withdrawn)throw unavailable();sdk.activateOrRenew(exact);},() -> {leaseStarted=true;if(!main.postDelayed(renewal,6000L))throw unavailable();});});
 }

 private void submitIo(String kind,IoBody action,MainBody continuation){submitIo(kind,action,continuation,null);}

 /**
  * Refuses while anything is outstanding or 128 attempts are held, and sends every failure to
  * fail.
  */
 private void submitIo(String kind,IoBody action,MainBody continuation,MainBody settledContinuation){main();try{positiveOnMain();if(activeIo!=null||settlementPending!=null||sdkAttempt!=null||attempts.size()>=128)throw unavailable();IoAttempt attempt=new IoAttempt(kind,action,continuation,settledContinuation);attempts.add(attempt);activeIo=attempt;executeIo(attempt);render();}catch(Throwable original){fail(original);}}

 /**
  * Posted by the delivery barrier and ignored if it is not the active attempt.
  */
 private void observeIo(IoAttempt original){
  main();if(activeIo!=original)return;
  // An incomplete handoff fails the room and shuts down IO. A MEDIA_CLOSE after withdrawal ends IO
  // without settling. Otherwise the attempt becomes the pending settlement before its continuation
  // runs.
  synchronized(this){if(!original.executeReturned||!original.afterExecuteObserved||original.deliveryFailed||!original.postReturned||!original.postAccepted||!original.observer.bodyReturned||!original.observer.afterNormal){try{fail(original.failure!=null?original.failure:unavailable());}finally{io.shutdown();}return;}if(withdrawn&&"MEDIA_CLOSE".equals(original.kind)){activeIo=null;if(!original.bodyReturned||original.failure!=null)fail(original.failure!=null?original.failure:unavailable());io.shutdown();render();return;}settlementPending=original;activeIo=null;}
  // The body must have returned either normally or negatively, with no failure recorded.
  if(!original.bodyReturned&&!original.negativeBodyReturned||original.failure!=null){try{fail(original.failure!=null?original.failure:unavailable());}finally{io.shutdown();}return;}
  // The continuation runs only while not withdrawn. A withdrawal thrown inside it becomes a
  // negative return, so settlement still proceeds.
  try{if(!withdrawn){positiveOnMain();continuationActive=original;original.continuation.run();continuationActive=null;original.continuationReturned=true;}else original.negativeMainReturned=true;postOriginalMainReturnObservation(original);}catch(OriginalRegistrationWithdrawal withdrawal){continuationActive=null;original.negativeMainReturned=true;try{postOriginalMainReturnObservation(original);}catch(Throwable failure){fail(failure);io.shutdown();}}catch(Throwable failure){continuationActive=null;fail(failure);io.shutdown();}
 }

 private void postOriginalMainReturnObservation(IoAttempt original) throws Exception {
  // Observing the Main return in a later message makes sure it sees the continuation fully
  // finished; the flags allow only one post.
  main();render();synchronized(this){if(original.mainReturnPostReturned||original.mainReturnPosted)throw unavailable();original.mainReturnPosted=main.post(original.mainReturnObserver);original.mainReturnPostReturned=true;if(!original.mainReturnPosted)throw unavailable();}
 }

 private void observeMainReturn(IoAttempt original){
  // Requires the continuation to have returned and none to be active. The settlement and its
  // delivery are queued under the monitor, so IoSettlement.run waits until executeReturned is set.
  main();try{synchronized(this){if(settlementPending!=original||activeIo!=null||(!original.continuationReturned&&!original.negativeMainReturned)||!original.mainReturnPosted||!original.mainReturnPostReturned||continuationActive!=null||original.mainReturnObserved)throw unavailable();original.mainReturnObserved=true;IoSettlement settlement=new IoSettlement(original);actualSettlement=settlement;io.execute(settlement);io.execute(settlement.delivery);settlement.executeReturned=true;}}
  catch(Throwable value){fail(value);io.shutdown();}
 }

 private void observeSettlementOnMain(IoSettlement settlement){
  // Any recorded settlement failure is rethrown here and handled by fail.
  main();try{synchronized(this){if(actualSettlement!=settlement||settlementPending!=settlement.original||!settlement.postReturned||!settlement.postAccepted||!settlement.afterNormal||!settlement.bodyReturned||settlement.failure!=null)throw settlement.failure!=null?settlement.failure:unavailable();}
  if(withdrawn){finishOriginalNegativeSettlementOnMain(settlement);return;}
  // Without a withdrawal, a negative-only settlement is a failure. The history copy is built
  // before the monitor is taken again.
  if(settlement.negativeOnly)throw unavailable();positiveOnMain();List<String> history=new ArrayList<>(normalIoHistory);history.add(settlement.original.kind);List<String> retained=java.util.Collections.unmodifiableList(history);
  // Rechecks ownership, then releases the attempt, its batch and both pending references together.
  synchronized(this){if(withdrawn||first!=null||actualSettlement!=settlement||settlementPending!=settlement.original)throw unavailable();if(!attempts.remove(settlement.original))throw unavailable();normalIoHistory=retained;settlement.original.clientBatch=null;actualSettlement=null;settlementPending=null;}
  // Runs the settled continuation at most once, after the room is idle again; this is where
  // submitSdk becomes allowed.
  if(settlement.original.settledContinuation!=null){positiveOnMain();if(settlement.original.settledContinuationEntered)throw unavailable();settlement.original.settledContinuationEntered=true;settlement.original.settledContinuation.run();}
  // A normal return is the point where a renewal that came due while busy is served.
  render();serviceOriginalRenewalAfterNormalReturnOnMain();}
  catch(OriginalRegistrationWithdrawal withdrawal){try{finishOriginalNegativeSettlementOnMain(settlement);}catch(Throwable failure){fail(failure);io.shutdown();}}
  catch(Throwable value){fail(value);io.shutdown();}
 }

 private void finishOriginalNegativeSettlementOnMain(IoSettlement settlement) throws Exception {
  // Clears the settlement only when the withdrawal was clean, then starts the close path.
  main();synchronized(this){if(!withdrawn||first!=null||actualSettlement!=settlement||settlementPending!=settlement.original||!settlement.bodyReturned||!settlement.afterNormal||!settlement.postReturned||!settlement.postAccepted||settlement.failure!=null)throw unavailable();actualSettlement=null;settlementPending=null;}finishNegativeAfterIo();render();
 }

 // The body is followed by an observing barrier and a delivering barrier that posts the result to Main.
 private void executeIo(IoAttempt exact){
  // Holding the monitor across all three execute calls keeps IoAttempt.run waiting until
  // executeReturned is set; a rejection leaves it unset and the exception reaches the caller.
  synchronized(this){
   io.execute(exact);io.execute(exact.observer);io.execute(exact.delivery);exact.executeReturned=true;}
 }

 private void submitSdk(NativeDirectSdkWorker63.OriginalAction action,MainBody continuation){
  // Refuses while IO is outstanding, except inside the continuation of the pending settlement. The
  // callback ignores stale results, checks a normal return, then runs the continuation and any due
  // renewal. If fail rethrows an Error, the UI is rendered first.
  main();try{positiveOnMain();if(sdkWorker==null||sdkAttempt!=null||activeIo!=null||(settlementPending!=null&&continuationActive!=settlementPending))throw unavailable();sdkAttempt=sdkWorker.submitObserved(action,original -> {main();if(sdkAttempt!=original)return;try{original.requireNormalReturnOnMain();sdkAttempt=null;if(!withdrawn){positiveOnMain();continuation.run();serviceOriginalRenewalAfterNormalReturnOnMain();}}catch(Throwable failure){try{fail(failure);}catch(Throwable e){render();throw e;}}render();});render();}catch(Throwable original){fail(original);}
 }

 private void stopOriginalOnMain(){
  // The flags are set on every call, but the cleanup body runs once. Withdrawing the renewal
  // intent first stops any later renewal from being served.
  main();closeRequested=true;withdrawn=true;renewalIntent.withdraw();if(stopEntered)return;stopEntered=true;
  // Order: withdraw native work, cancel the renewal, withdraw consent, release the surface, drain
  // IO, then render.
  stopActions.attempt(negativeStop);stopActions.attempt(removeRenewal);stopActions.attempt(withdrawConsent);
  stopActions.attempt(releaseSurface);stopActions.attempt(drainIo);stopActions.attempt(renderStopped);
  // A throwable from finish is recorded, and only Errors propagate.
  try{stopActions.finish();}catch(Throwable first){remember(first);if(first instanceof Error)throw (Error)first;}
 }
 void withdrawOriginalOnMain(){stopOriginalOnMain();}

 /**
  * Submits at most one MEDIA_CLOSE, and only after stop, without fatal IO, and with both a pair
  * and a grant. shutdown still lets already queued tasks, including that close, run. rethrow
  * passes on any throwable without declaring it.
  */
 private void finishNegativeAfterIo(){try{main();try{if(!fatalIo&&closeRequested&&!closeSubmitted&&pair!=null&&grant!=null){closeSubmitted=true;String originalRequest=UUID.randomUUID().toString();IoAttempt cleanup=new IoAttempt("MEDIA_CLOSE",() -> pair.requestOriginalMedia("close",originalRequest,releaseTrust),() -> { });attempts.add(cleanup);activeIo=cleanup;executeIo(cleanup);}}catch(Throwable original){remember(original);if(original instanceof Error)throw (Error)original;}finally{io.shutdown();}}catch(Throwable undeclared){throw rethrow(undeclared);} }

 /**
  * Sets withdrawn first, then withdraws the SDK and its worker, recording their failures without
  * rethrowing.
  */
 private void negativeNative(){withdrawn=true;NativeDirectMediaSdk63 original=sdk;if(original!=null)try{original.withdraw();}catch(Throwable failure){remember(failure);}try{NativeDirectSdkWorker63 worker=sdkWorker;if(worker!=null)worker.withdrawOriginal();}catch(Throwable failure){remember(failure);}}

 private void fail(Throwable original){
  // Off Main, stop is posted rather than run directly; Errors are rethrown after recording.
  remember(original);negativeNative();if(Looper.myLooper()==Looper.getMainLooper())stopOriginalOnMain();else{try{main.post(this::stopOriginalOnMain);}catch(Throwable dispatch){remember(dispatch);}}if(original instanceof Error)throw (Error)original;
 }

 /**
  * Duplicates are skipped by identity. Example: IOException then OutOfMemoryError makes the Error
  * the first failure, and a later RuntimeException leaves it unchanged.
  */
 private synchronized void remember(Throwable original){if(original==null)return;boolean known=false;for(int index=0;index<failureCount;index++)known|=failures[index]==original;if(!known){if(failureCount<failures.length)failures[failureCount++]=original;else if(first==null)first=overflow;}if(first==null||(original instanceof Error&&!(first instanceof Error)))first=original;}

 /**
  * Reports only local cleanup; Errors from the check are rethrown after the status is set.
  */
 private void checkCleanupOnMain(){main();try{requireOriginalNormalClosureOnMain();status.setText("Original local tasks/SDK cleanup returned normally. This is not physical-device or remote Stop proof.");}catch(Throwable original){status.setText("Original local cleanup remains unconfirmed. Original owners/failures are retained; no replacement is admitted.");if(original instanceof Error)throw (Error)original;}}
 /**
  * Needs withdrawal, nothing outstanding, a terminated executor, a dead worker thread and a normal
  * SDK worker closure; it then rethrows any retained first failure.
  */
 void requireOriginalNormalClosureOnMain() throws Throwable {main();if(!withdrawn||activeIo!=null||settlementPending!=null||sdkAttempt!=null||!io.isTerminated()||(ioThread!=null&&ioThread.isAlive()))throw unavailable();if(sdkWorker!=null)sdkWorker.requireOriginalNormalClosureOnMain();if(first!=null)throw first;}
 boolean originalLocalClosureReturnedForUiOnMain(){main();try{requireOriginalNormalClosureOnMain();return true;}catch(Throwable value){return false;}}

 /**
  * Does nothing before the UI exists. The enabled states mirror the guards in each click handler,
  * so a disabled button's handler would also return early.
  */
 private void render(){main();if(check==null)return;boolean idle=idleOnMain();register.setEnabled(idle&&registration==null);targets.setEnabled(idle&&registered&&!pairReserved);incomingButton.setEnabled(idle&&registered&&!pairReserved);renewRegistration.setEnabled(idle&&registered&&registration!=null&&registration.originalRenewalAvailableForPresentationOnMain());nextTargets.setEnabled(idle&&!pairReserved&&peers!=null&&!peers.nextCursor.isEmpty());nextIncoming.setEnabled(idle&&!pairReserved&&incoming!=null&&!incoming.nextCursor.isEmpty());selectTarget.setEnabled(idle&&!pairReserved&&!showingIncoming&&peers!=null&&!peers.peers.isEmpty());selectIncoming.setEnabled(idle&&!pairReserved&&showingIncoming&&incoming!=null&&!incoming.pairs.isEmpty());startMedia.setEnabled(idle&&pair!=null&&consent!=null&&!sdkReserved);advance.setEnabled(idle&&sdk!=null&&local==null&&(pair.offerer||remote!=null));publish.setEnabled(idle&&local!=null&&!localPublished);readRemote.setEnabled(idle&&sdk!=null&&!remoteApplied&&(!pair.offerer||localPublished));activate.setEnabled(idle&&sdk!=null&&!leaseStarted&&localPublished&&remoteApplied);stop.setEnabled(!withdrawn);check.setEnabled(withdrawn);if(withdrawn)status.setText(first==null?"Original pair withdrawn. Check actual local cleanup; no physical Stop is inferred.":"Original first failure retained. Positive work is withdrawn; no automatic retry/replacement.");else if(activeIo!=null||settlementPending!=null||sdkAttempt!=null)status.setText("Original operation retained until its actual worker and Main return custody settles.");else if(leaseStarted)status.setText("Original finite-lease activation returned. Current audio/video operation has not been physically verified on this device.");else if(localPublished)status.setText("Original signed description published. Refresh/observe the remote description, then separately activate a current lease.");}

 /**
  * One generic checked exception is used for every refused precondition.
  */
 private static Exception unavailable(){return new Exception("Original one-pair room unavailable");}
 /**
  * Stopping the owning activity withdraws the room for good; it is never resumed.
  */
 @Override public void onActivityStopped(Activity value){if(value==activity)stopOriginalOnMain();}
 /**
  * Also unregisters the callbacks and frees the lifecycle's slot, but only if it still holds this
  * room.
  */
 @Override public void onActivityDestroyed(Activity value){if(value==activity){stopOriginalOnMain();activity.getApplication().unregisterActivityLifecycleCallbacks(this);synchronized(ORIGINALS){if(ORIGINALS.get(lifecycle)==this)ORIGINALS.remove(lifecycle);}}}
 /**
  * The remaining lifecycle events need no action.
  */
 @Override public void onActivityCreated(Activity value,android.os.Bundle state){}
 @Override public void onActivityStarted(Activity value){}
 @Override public void onActivityResumed(Activity value){}
 @Override public void onActivityPaused(Activity value){}
 @Override public void onActivitySaveInstanceState(Activity value,android.os.Bundle state){}
 // Rethrows any throwable without declaring it.
 @SuppressWarnings("unchecked")
 private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T)thrown;}
}
