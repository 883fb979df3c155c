/*
 * Ties one `SurfaceViewRenderer` and its `EglBase` to one original pair and consent, and lends
 * them to a single SDK. A static identity registry stops a renderer from getting a second owner
 * and caps live owners at 64. The order is `initializeOnMain`, then `reserveSdk`, then the borrow,
 * sink and shared-context calls, and finally either `releaseAfterSdk` or
 * `releaseUnborrowedOnMain`. Release always runs on the main looper, renderer before EGL. The
 * registry entry is dropped only when both releases have returned, and `phase` reports how far
 * release got.
 */
package com.dratara.app;

import android.os.Handler;
import android.os.Looper;

import java.util.IdentityHashMap;

import livekit.org.webrtc.EglBase;
import livekit.org.webrtc.SurfaceViewRenderer;

final class NativeDirectMediaSurface63 {
    /**
     * Keyed by object identity and guarded by its own monitor; an entry outlives this object if
     * release did not fully return.
     */
    private static final IdentityHashMap<SurfaceViewRenderer, NativeDirectMediaSurface63>
            ORIGINALS = new IdentityHashMap<>();
    private final NativeMeetingRegistration63.OriginalDirectPair pair;
    private final NativeDirectMediaConsent63 consent;
    private final SurfaceViewRenderer renderer;
    /**
     * Used only on the initialization failure path; releaseActions serves both normal release
     * paths, and releasePosted lets only one of them run.
     */
    private final NativeMeetingCleanup63 initialFailureActions=
            new NativeMeetingCleanup63(3);
    private final NativeMeetingCleanup63 releaseActions=new NativeMeetingCleanup63(2);
    private final Handler main=new Handler(
            Looper.getMainLooper());
    /**
     * Volatile because borrow and sharedContext read it under this object's lock, while
     * initialization writes it without that lock.
     */
    private volatile EglBase egl;
    /**
     * Record which native release calls returned. EGL is released only after the renderer, and the
     * registry entry is removed only when both are true.
     */
    private boolean rendererInitAttempted; private boolean rendererReleaseReturned;
    private boolean eglReleaseReturned;
    private volatile boolean initialized;
    /**
     * Set only by reserveSdk and never cleared here, so after reservation only releaseAfterSdk can
     * release the surface.
     */
    private NativeDirectMediaSdk63 borrower;
    private boolean releasePosted;
    private Throwable releaseFailure;
    private boolean releaseReturned;

    private NativeDirectMediaSurface63(NativeMeetingRegistration63.OriginalDirectPair pair,
                                       NativeDirectMediaConsent63 consent, SurfaceViewRenderer renderer) {
        this.pair=pair; this.consent=consent; this.renderer=renderer;
    }

    static NativeDirectMediaSurface63 initializeOnMain(
            NativeMeetingRegistration63.OriginalDirectPair pair,
            NativeDirectMediaConsent63 consent, SurfaceViewRenderer renderer)throws Exception {
        if (Looper.myLooper()!=Looper.getMainLooper() || pair==null
                || consent==null || renderer==null) {
            throw new Exception("Original Main renderer required");
        }
        // Consent is checked before registration and again after init, so a consent change during
        // renderer setup fails the call.
        consent.requireOriginal(pair);
        NativeDirectMediaSurface63 value=new NativeDirectMediaSurface63(pair,consent,renderer);
        boolean registered;
        // Registration happens before any EGL work, so two concurrent callers cannot both
        // initialize the same renderer.
        synchronized(ORIGINALS){
            if(ORIGINALS.size()>=64 || ORIGINALS.containsKey(renderer))
                throw new Exception("Original renderer owner already retained");
            ORIGINALS.put(renderer,value); registered=true;
        }
        try {
            value.egl=EglBase.create(); value.rendererInitAttempted=true;
            renderer.init(value.egl.getEglBaseContext(),null); value.initialized=true;
            consent.requireOriginal(pair); return value;
        } catch(Throwable failure) {
            value.releaseFailure=failure;
            NativeMeetingCleanup63 cleanup=value.initialFailureActions;
            // A renderer whose init was never attempted counts as released. EGL counts as released
            // when EglBase.create never returned, since registered is always true here.
            value.rendererReleaseReturned=!value.rendererInitAttempted;
            value.eglReleaseReturned=value.egl==null && registered;
            // The first attempt rethrows the original failure inside cleanup, so cleanup sees it
            // ahead of any release error.
            cleanup.attempt(()->{throw failure;});
            cleanup.attempt(()->{if(value.rendererInitAttempted){renderer.release(); value.rendererReleaseReturned=true;}});
            // EGL is released only if the renderer release returned; otherwise the renderer stays
            // registered and cannot be initialized again.
            if(value.rendererReleaseReturned) cleanup.attempt(()->{if(value.egl!=null){value.egl.release(); value.eglReleaseReturned=true;}});
            if(value.rendererReleaseReturned && value.eglReleaseReturned) {
                synchronized(ORIGINALS){ if(ORIGINALS.get(renderer)==value) ORIGINALS.remove(renderer);}
            }
            // Whatever finish throws is stored as releaseFailure and rethrown: Errors as they are,
            // Exceptions as they are, and other Throwables wrapped.
            try{cleanup.finish();}catch(Error second){value.releaseFailure=second;throw second;}
            catch(Throwable second){value.releaseFailure=second; if(second instanceof Exception) throw(Exception)second; throw new Exception("Renderer initialization failed", second);}
            throw new Exception("Renderer initialization failed");
        }
    }

    synchronized void reserveSdk(NativeDirectMediaSdk63 value,
                                  NativeMeetingRegistration63.OriginalDirectPair exactPair)
            throws Exception {
        // Only one SDK can reserve the surface, and only after a successful init and before any
        // release is posted.
        if (value == null || pair != exactPair || borrower != null || releasePosted || !initialized)
            throw new Exception("Original renderer already borrowed");
        borrower = value;
    }

    synchronized EglBase.Context borrow(NativeDirectMediaSdk63 value,
                                          NativeMeetingRegistration63.OriginalDirectPair exactPair)
            throws Exception {
        // Every access checks the same borrower and pair by identity and rechecks consent before
        // handing out native objects.
        if (borrower != value || pair != exactPair || releasePosted) {
            throw new Exception("Original renderer reservation changed");
        }
        consent.requireOriginal(pair);
        return egl.getEglBaseContext();
    }

    synchronized SurfaceViewRenderer sink(NativeDirectMediaSdk63 value) throws Exception {
        if (borrower != value || releasePosted)
            throw new Exception("Original renderer unavailable");
        consent.requireOriginal(pair);
        return renderer;
    }

    synchronized EglBase.Context sharedContext(NativeDirectMediaSdk63 value) throws Exception {
        if (borrower != value || releasePosted)
            throw new Exception("Original shared EGL unavailable");
        consent.requireOriginal(pair);
        return egl.getEglBaseContext();
    }

    synchronized SurfaceViewRenderer retainedSinkForCleanup(NativeDirectMediaSdk63 value)
            throws Exception {
        // Unlike sink, this does not recheck consent, so the renderer can still be obtained for
        // teardown.
        if (borrower != value || releasePosted)
            throw new Exception("Original renderer cleanup changed");
        return renderer;
    }

    void releaseAfterSdk(NativeDirectMediaSdk63 value) {
        synchronized (this) {
            // The SDK must report itself disposed. Setting releasePosted under the lock makes
            // every later borrow, sink or sharedContext call fail.
            if (borrower != value || !value.originalSdkDisposed() || releasePosted)
                throw new IllegalStateException("Original SDK has not disposed");
            releasePosted=true;
        }
        // If the post is refused, releasePosted stays true and the resources are never released by
        // this path.
        if (!main.post(() -> {
            NativeMeetingCleanup63 cleanup=releaseActions;
            cleanup.attempt(()->{renderer.release(); rendererReleaseReturned=true;});
            if(rendererReleaseReturned) cleanup.attempt(()->{egl.release(); eglReleaseReturned=true;});
            Throwable failure=null;
            try{cleanup.finish();}catch(Throwable error){failure=error;}
            synchronized(this){releaseFailure=failure; releaseReturned=failure==null;}
            if(rendererReleaseReturned&&eglReleaseReturned){synchronized(ORIGINALS){if(ORIGINALS.get(renderer)==this)ORIGINALS.remove(renderer);}}
            // The SDK is told the outcome, with a null failure when all releases returned.
            value.observeSurfaceRelease(this,failure);
        })) throw new IllegalStateException(
                "Original Main release was not accepted");
    }

    /**
     * Returns false while reserved, and true at once if an earlier release returned. It throws if
     * an earlier release is pending or failed; otherwise it releases synchronously on main.
     */
    boolean releaseUnborrowedOnMain() throws Throwable {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Original Main surface cleanup required");
        }
        synchronized (this) {
            if (borrower != null) return false;
            if (releasePosted) {
                if (!releaseReturned) {
                    throw new IllegalStateException("Original surface cleanup unconfirmed");
                }
                return true;
            }
            releasePosted=true;
        }
        NativeMeetingCleanup63 cleanup=releaseActions;
        cleanup.attempt(()->{renderer.release(); rendererReleaseReturned=true;});
        if(rendererReleaseReturned) cleanup.attempt(()->{egl.release(); eglReleaseReturned=true;});
        Throwable failure=null;try{cleanup.finish();}catch(Throwable error){failure=error;}
        synchronized(this){releaseFailure=failure; releaseReturned=failure==null;}
        if(rendererReleaseReturned&&eglReleaseReturned){synchronized(ORIGINALS){if(ORIGINALS.get(renderer)==this)ORIGINALS.remove(renderer);}}
        if(failure!=null) throw failure;
        return true;
    }

    synchronized String phase() {
        // A recorded failure outranks a returned release, and a returned release only means the
        // local calls returned, not that media physically stopped.
        if (releaseFailure != null) return "ORIGINAL_RENDERER_RELEASE_UNCONFIRMED";
        if (releaseReturned) return "LOCAL_RENDERER_RELEASE_RETURNED_NOT_PHYSICAL_STOP";
        return releasePosted ? "ORIGINAL_MAIN_RELEASE_PENDING" : "ORIGINAL_RENDERER_RETAINED";
    }
}
