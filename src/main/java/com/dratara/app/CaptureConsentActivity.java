/*
 * Asks Android for screen-capture consent for SupportCaptureBroker and returns the OS result
 * inside an envelope. The envelope carries the broker receipt's epoch, nonce and code.
 * createIntent packs the receipt into the launch intent. onCreate claims the launch with the
 * broker and starts the system consent screen, using the receipt code as request code.
 * onActivityResult wraps an OK result with data; any other result discards the launch. The caller
 * checks the envelope with matches and extracts the OS result with takeResult. Any exit that does
 * not forward a result makes onDestroy discard the launch.
 */
package com.dratara.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

/** Requests screen-capture consent and returns Android's result wrapped with the owner receipt. */
public final class CaptureConsentActivity extends Activity {
    private static final String EXTRA_EPOCH = "capture_owner_epoch";
    private static final String EXTRA_NONCE = "capture_owner_nonce";
    private static final String EXTRA_CODE = "capture_owner_code";
    private static final String EXTRA_OS_RESULT = "capture_os_result";

    private SupportCaptureBroker broker;
    private String epoch, nonce;
    private int code;
    private boolean forwarded;

    static Intent createIntent(Context context, SupportCaptureBroker.Receipt receipt) {
        return new Intent(context, CaptureConsentActivity.class)
                .putExtra(EXTRA_EPOCH, receipt.epoch())
                .putExtra(EXTRA_NONCE, receipt.nonce())
                .putExtra(EXTRA_CODE, receipt.code());
    }

    /**
     * Epoch, nonce and code must all match; a missing code extra reads as -1.
     */
    static boolean matches(Intent envelope, SupportCaptureBroker.Receipt receipt) {
        return envelope != null && receipt != null
                && receipt.epoch().equals(envelope.getStringExtra(EXTRA_EPOCH))
                && receipt.nonce().equals(envelope.getStringExtra(EXTRA_NONCE))
                && receipt.code() == envelope.getIntExtra(EXTRA_CODE, -1);
    }

    static Intent takeResult(Intent envelope) {
        if (envelope == null) return null;
        // From Tiramisu on, the typed getParcelableExtra is used; older releases use the untyped
        // form and cast.
        Intent result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? envelope.getParcelableExtra(EXTRA_OS_RESULT, Intent.class)
                : (Intent) envelope.getParcelableExtra(EXTRA_OS_RESULT);
        // The OS result can be taken out of the envelope only once.
        envelope.removeExtra(EXTRA_OS_RESULT);
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Abnormal destruction without an Android-authored result must remain a denial.
        setResult(RESULT_CANCELED);
        // The broker is looked up per process from the application context.
        broker = SupportCaptureBroker.forProcess(getApplicationContext());
        Intent launch = getIntent();
        epoch = launch == null ? null : launch.getStringExtra(EXTRA_EPOCH);
        nonce = launch == null ? null : launch.getStringExtra(EXTRA_NONCE);
        // Missing extras reach the broker as null and -1, and the broker decides whether the claim
        // succeeds.
        code = launch == null ? -1 : launch.getIntExtra(EXTRA_CODE, -1);
        // A non-null savedInstanceState tells the broker this is a recreated activity, not a fresh
        // launch.
        if (!broker.claimPromptLaunch(epoch, nonce, code, savedInstanceState != null)) {
            finish(); return;
        }
        try {
            MediaProjectionManager manager =
                    (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            if (manager == null) throw new IllegalStateException("Screen capture is unavailable");
            Intent consent;
            // From Upside Down Cake on, consent is requested for the default display through
            // MediaProjectionConfig.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                consent = manager.createScreenCaptureIntent(
                        MediaProjectionConfig.createConfigForDefaultDisplay());
            } else consent = manager.createScreenCaptureIntent();
            // The receipt code doubles as the request code and is checked again in
            // onActivityResult.
            startActivityForResult(consent, code);
        } catch (RuntimeException rejected) {
            // If consent cannot be created or started, the claimed launch is released and the
            // activity closes with the cancelled result.
            broker.discardLaunch(epoch, nonce, code);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for another request code, or any result after one was already forwarded, are
        // ignored.
        if (requestCode != code || forwarded) return;
        // A denial or a result without data counts as no consent.
        if (resultCode != RESULT_OK || data == null) broker.discardLaunch(epoch, nonce, code);
        else {
            Intent envelope = new Intent()
                    .putExtra(EXTRA_EPOCH, epoch)
                    .putExtra(EXTRA_NONCE, nonce)
                    .putExtra(EXTRA_CODE, code)
                    .putExtra(EXTRA_OS_RESULT, data);
            // Set before setResult so that onDestroy does not discard a forwarded launch.
            forwarded = true;
            setResult(RESULT_OK, envelope);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Runs for every exit in which no result was forwarded, including finishes that never
        // reached onActivityResult.
        if (!forwarded && broker != null) broker.discardLaunch(epoch, nonce, code);
        super.onDestroy();
    }
}
