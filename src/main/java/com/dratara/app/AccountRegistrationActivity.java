package com.dratara.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dratara.p2p.AccountUiText;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Localized account creation screen. */
public final class AccountRegistrationActivity extends Activity {
    private final PortalClient portal = new PortalClient();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private EditText name;
    private EditText email;
    private EditText password;
    private EditText confirmation;
    private Button create;
    private Button back;
    private TextView status;
    private ClientServiceNotice clientServiceNotice;
    private boolean busy;
    /**
     * A no-op default lets onDestroy run it even when onCreate returned early.
     */
    private Runnable releaseBackNavigation = () -> {
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // An account is already stored, so the form is skipped and the caller receives
        // RESULT_CANCELED. Fields stay null, which the lifecycle methods guard against.
        if (ControllerAccountStore.load(this) != null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        clientServiceNotice = new ClientServiceNotice(this,
                CaptureService::hasRemoteSession);
        // Route platform back navigation through onBackPressed.
        releaseBackNavigation = PlatformBackNavigation.register(this, this::onBackPressed);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(getColor(R.color.fronts_background));
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(24);
        form.setPadding(padding, padding, padding, padding);
        scroll.addView(form, new FrameLayout.LayoutParams(-1, -2));
        setContentView(scroll);
        // Caps the form at 620dp and centers it. Example: at density 3 the cap is 1860px, so a
        // 1080px-wide screen keeps 1080. Params are replaced only when the width changes, to avoid
        // a relayout loop.
        scroll.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                oldRight, oldBottom) -> {
            int width = Math.min(right - left, dp(620));
            if (width > 0 && form.getLayoutParams().width != width) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, -2);
                params.gravity = Gravity.CENTER_HORIZONTAL;
                form.setLayoutParams(params);
            }
        });

        TextView brand = label("Acme Helpdesk", 18, true);
        form.addView(brand);
        TextView title = label(getString(R.string.signup_title), 28, true);
        title.setPadding(0, dp(24), 0, dp(8));
        form.addView(title);
        TextView intro = label(getString(R.string.signup_intro), 15, false);
        intro.setPadding(0, 0, 0, dp(20));
        form.addView(intro);

        name = field(form, R.string.signup_name,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 80);
        email = field(form, R.string.signup_email,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254);
        password = field(form, R.string.signup_password,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 256);
        confirmation = field(form, R.string.signup_confirm,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 256);
        // Passwords are left out of saved instance state, and FLAG_SECURE keeps the window out of
        // screenshots and recents previews.
        password.setSaveEnabled(false);
        confirmation.setSaveEnabled(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            name.setAutofillHints(View.AUTOFILL_HINT_NAME);
            email.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
            password.setAutofillHints("newPassword");
            // Only the first password field accepts autofill, so a suggested new password lands in
            // one field.
            confirmation.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        // The intent extra prefills the email. Saved state then overrides both name and email
        // after recreation. Passwords are never restored.
        String initialEmail = getIntent().getStringExtra("email");
        if (initialEmail != null) email.setText(initialEmail);
        if (state != null) {
            name.setText(state.getString("name", ""));
            email.setText(state.getString("email", ""));
        }

        status = label(getString(R.string.signup_password_help), 14, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(0, dp(8), 0, dp(16));
        form.addView(status);

        create = new Button(this);
        create.setText(R.string.signup_create);
        create.setAllCaps(false);
        create.setOnClickListener(ignored -> submit());
        form.addView(create, new LinearLayout.LayoutParams(-1, dp(52)));
        back = new Button(this);
        back.setText(R.string.signup_back);
        back.setAllCaps(false);
        back.setOnClickListener(ignored -> onBackPressed());
        form.addView(back, new LinearLayout.LayoutParams(-1, dp(52)));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(String value, int size, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(getColor(bold ? R.color.fronts_text : R.color.fronts_muted));
        if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD);
        return view;
    }

    private EditText field(LinearLayout parent, int label, int inputType, int maxLength) {
        TextView description = label(getString(label), 14, true);
        description.setPadding(0, dp(8), 0, dp(4));
        parent.addView(description);
        EditText value = new EditText(this);
        value.setId(View.generateViewId());
        // The placeholder remains visual guidance, but assistive technology must
        // announce each required field as a persistent accessible name.
        description.setLabelFor(value.getId());
        value.setHint(label);
        value.setSingleLine(true);
        value.setInputType(inputType);
        // These caps match the limits in AccountRegistrationForm for name (80), email (254) and
        // password (256).
        value.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        value.setTextColor(getColor(R.color.fronts_text));
        parent.addView(value, new LinearLayout.LayoutParams(-1, dp(52)));
        return value;
    }

    private void submit() {
        // Only the first failing field gets an error and focus. Later problems show after it is
        // fixed.
        if (busy) return;
        String displayName = name.getText().toString().trim();
        String login = email.getText().toString().trim();
        String secret = password.getText().toString();
        AccountRegistrationForm.Problem problem = AccountRegistrationForm.validate(displayName,
                login, secret, confirmation.getText().toString());
        if (problem != null) {
            EditText field;
            switch (problem) {
                case NAME:
                    field = name;
                    break;
                case EMAIL:
                    field = email;
                    break;
                case PASSWORD:
                    field = password;
                    break;
                case CONFIRMATION:
                    field = confirmation;
                    break;
                default:
                    // Unreachable while Problem has four values. It throws if a value is added
                    // without a case.
                    throw new IncompatibleClassChangeError();
            }
            int message;
            switch (problem) {
                case NAME:
                    message = R.string.signup_name_invalid;
                    break;
                case EMAIL:
                    message = R.string.signup_email_invalid;
                    break;
                case PASSWORD:
                    message = R.string.signup_password_help;
                    break;
                case CONFIRMATION:
                    message = R.string.signup_mismatch;
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }
            field.setError(getString(message));
            field.requestFocus();
            return;
        }
        setBusy(true);
        status.setText(R.string.creating_account);
        // Fields are wiped before the request. The password lives on only in secret.
        password.setText("");
        confirmation.setText("");
        worker.execute(() -> {
            try {
                PortalClient.AccountSession session =
                        portal.register(login, secret, displayName);
                runOnUiThread(() -> {
                    // No one will store this session, so it is revoked rather than left active.
                    if (isFinishing() || isDestroyed()) {
                        revoke(session);
                        return;
                    }
                    try {
                        // Report success only after the session has been stored locally.
                        ControllerAccountStore.save(this, session.email(),
                                session.token());
                        setResult(RESULT_OK, new Intent()
                                .putExtra("displayName", session.displayName())
                                .putExtra("email", session.email())
                                .putExtra("confirmationQueued",
                                        session.confirmationQueued()));
                        finish();
                    } catch (Exception ignored) {
                        // Clears any partly saved account. The account now exists on the server,
                        // so Create stays disabled and the user is told to sign in instead.
                        ControllerAccountStore.clear(this);
                        // The session could not be stored; revoke it instead of
                        // leaving an unused active grant.
                        revoke(session);
                        setBusy(false);
                        create.setEnabled(false);
                        status.setText(R.string.signup_signin_required);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // A failure after the activity has gone is ignored.
                    if (isFinishing() || isDestroyed()) return;
                    setBusy(false);
                    status.setText(failureMessage(error));
                    if (clientServiceNotice != null) clientServiceNotice.recheckAfter(error);
                });
            }
        });
    }

    private String failureMessage(Exception error) {
        if (error instanceof PortalClient.PortalException) {
            PortalClient.PortalException failure = (PortalClient.PortalException) error;
            // 409 means the account exists, 400 means bad fields, and 429 means rate limited. Any
            // other failure, including network errors, gets the unconfirmed message because the
            // outcome is unknown.
            if (failure.status == 409) return getString(R.string.signup_exists);
            if (failure.status == 400) return getString(R.string.signup_check_fields);
            if (failure.status == 429) {
                return AccountUiText.text(LanguageManager.currentTag(this),
                        AccountUiText.Key.LIMIT);
            }
        }
        return getString(R.string.signup_unconfirmed);
    }

    private void revoke(PortalClient.AccountSession session) {
        // A separate thread and client are used, so worker shutdown and cancelInFlightRequest in
        // onDestroy do not abort the revocation.
        new Thread(() -> {
            try {
                new PortalClient().logout(session.token());
            } catch (Exception ignored) {
                // Revocation is best-effort cleanup.
            }
        }, "acme-helpdesk-signup-revoke").start();
    }

    private void setBusy(boolean value) {
        busy = value;
        // Disables every input and both buttons, including Back, while a request runs.
        for (View view : new View[] { name, email, password, confirmation, create, back }) {
            view.setEnabled(!value);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is blocked while a registration is in flight.
        if (busy) status.setText(R.string.creating_account);
        else super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Name is null when onCreate finished early.
        if (name != null) {
            state.putString("name", name.getText().toString());
            state.putString("email", email.getText().toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (clientServiceNotice != null) {
            clientServiceNotice.foreground(true);
            clientServiceNotice.check(false);
        }
    }

    @Override
    protected void onPause() {
        if (clientServiceNotice != null) clientServiceNotice.foreground(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (clientServiceNotice != null) clientServiceNotice.close();
        releaseBackNavigation.run();
        // Cancels the in-flight request before stopping the worker, then wipes any typed
        // passwords.
        portal.cancelInFlightRequest();
        worker.shutdownNow();
        if (password != null) {
            password.setText("");
            confirmation.setText("");
        }
        super.onDestroy();
    }
}
