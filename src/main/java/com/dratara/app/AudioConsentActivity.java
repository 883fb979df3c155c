/*
 * Runs the microphone permission request and then the screen-capture prompt for one audio consent
 * ticket, which is identified by code, epoch and nonce extras. Each step asks CaptureService
 * whether that ticket may proceed, and any refusal finishes the activity. The result sent back
 * always echoes the three identifiers, and a genuine projection result travels inside it when one
 * is forwarded. If the activity ends without forwarding, onDestroy retires the prompt.
 */
package com.dratara.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

public final class AudioConsentActivity extends Activity {
    private static final String CODE = "audio_original_request";
    private static final String EPOCH = "audio_original_epoch";
    private static final String NONCE = "audio_original_nonce";
    private static final String DATA = "audio_genuine_result";
    private static final int PERMISSION = 1;
    private static final int PROJECTION = 2;
    private int code = -1;
    private String epoch;
    private String nonce;
    private boolean projectionLaunched;
    private boolean forwarded;

    static Intent createIntent(Context context, AudioConsentOwner.Ticket ticket) {
        return new Intent(context, AudioConsentActivity.class)
                .putExtra(CODE, ticket.code)
                .putExtra(EPOCH, ticket.epoch)
                .putExtra(NONCE, ticket.nonce);
    }

    /**
     * A missing extra reads as -1 or null, which never equals a ticket's values.
     */
    static boolean matches(Intent envelope, AudioConsentOwner.Ticket ticket) {
        return envelope != null && ticket != null
                && ticket.envelope(
                envelope.getIntExtra(CODE, -1),
                envelope.getStringExtra(EPOCH),
                envelope.getStringExtra(NONCE));
    }

    /**
     * Removes the nested result even if reading it throws, so it can be taken out of an envelope
     * only once.
     */
    static Intent takeResult(Intent envelope) {
        if (envelope == null) return null;
        try {
            return Build.VERSION.SDK_INT >= 33
                    ? envelope.getParcelableExtra(DATA, Intent.class)
                    : (Intent) envelope.getParcelableExtra(DATA);
        } finally {
            envelope.removeExtra(DATA);
        }
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        code = getIntent() == null ? -1
                : getIntent().getIntExtra(CODE, -1);
        epoch = getIntent() == null ? null : getIntent().getStringExtra(EPOCH);
        nonce = getIntent() == null ? null : getIntent().getStringExtra(NONCE);
        // Sets a canceled result before any other step, so every early finish still reports the
        // identifiers.
        setResult(RESULT_CANCELED, envelope());
        // A recreated instance finishes instead of prompting again, as does one whose claim
        // CaptureService refuses.
        if (saved != null || !CaptureService.claimAudioPrompt(
                code, epoch, nonce, this)) {
            finish();
            return;
        }
        try {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        PERMISSION);
            } else {
                continueOriginal();
            }
        } catch (RuntimeException ordinaryFailure) {
            // The canceled result set above stays in place.
            finish();
        }
    }

    /**
     * Reports the current permission outcome first. If CaptureService says the ticket already has
     * a projection, this forwards with no nested result.
     */
    private void continueOriginal() {
        boolean permission = checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        if (!CaptureService.observeAudioPermission(
                code, epoch, nonce, this, permission)) {
            finish();
            return;
        }
        if (CaptureService.originalAudioHasProjection(
                code, epoch, nonce, this)) {
            forward(null);
            return;
        }
        if (projectionLaunched) {
            // The projection prompt is launched at most once.
            finish();
            return;
        }
        projectionLaunched = true;
        try {
            MediaProjectionManager manager =
                    (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (manager == null) {
                finish();
                return;
            }
            Intent prompt;
            // On API 34 and above the prompt is tied to the default display.
            if (Build.VERSION.SDK_INT >= 34) {
                prompt = manager.createScreenCaptureIntent(
                        MediaProjectionConfig.createConfigForDefaultDisplay());
            } else {
                prompt = manager.createScreenCaptureIntent();
            }
            startActivityForResult(prompt, PROJECTION);
        } catch (RuntimeException ordinaryFailure) {
            finish();
        }
    }

    @Override public void onRequestPermissionsResult(
            int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        // Continues only for this activity's own permission request and only if nothing has been
        // forwarded yet.
        if (request == PERMISSION && !forwarded) continueOriginal();
    }

    @Override protected void onActivityResult(
            int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PROJECTION || forwarded) return;
        // Forwards only a successful result with data while the prompt is still current; anything
        // else finishes with the canceled result.
        if (result == RESULT_OK && data != null
                && CaptureService.currentAudioPrompt(
                code, epoch, nonce, this)) forward(data);
        else finish();
    }

    /**
     * CaptureService must accept the forward. Setting forwarded before finish stops onDestroy from
     * retiring the prompt.
     */
    private void forward(Intent genuineResult) {
        if (!CaptureService.markAudioForwarded(
                code, epoch, nonce, this)) {
            finish();
            return;
        }
        Intent result = envelope();
        if (genuineResult != null) result.putExtra(DATA, genuineResult);
        forwarded = true;
        setResult(RESULT_OK, result);
        finish();
    }

    @Override protected void onDestroy() {
        if (!forwarded) {
            CaptureService.retireAudioPrompt(code, epoch, nonce, this);
        }
        super.onDestroy();
    }

    /**
     * Builds a fresh Intent carrying only the three identifiers.
     */
    private Intent envelope() {
        return new Intent().putExtra(CODE, code).putExtra(EPOCH, epoch)
                .putExtra(NONCE, nonce);
    }
}
