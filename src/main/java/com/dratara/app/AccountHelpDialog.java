package com.dratara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratara.p2p.AccountUiText;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Localized dialog for password reset and email verification requests. */
final class AccountHelpDialog {
    private final Activity activity;
    private final String tag;
    /**
     * The single thread runs one request at a time. It is shut down on dismiss, so an instance is
     * not reused after closing.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final PortalClient portal = new PortalClient();
    private final LinearLayout form;
    private final Spinner mode;
    private final EditText email;
    private final EditText code;
    private final EditText password;
    private final EditText confirm;
    private final Button send;
    private final Button submit;
    private final TextView status;
    private final AlertDialog dialog;
    private boolean busy;

    private AccountHelpDialog(Activity activity) {
        this.activity = activity;
        // The language tag is read once. All dialog text follows the first locale active at
        // construction.
        tag = activity.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
        form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding, padding, padding);
        TextView note = new TextView(activity);
        note.setText(t(AccountUiText.Key.NOTE));
        form.addView(note);
        mode = new Spinner(activity);
        ArrayAdapter<String> modes = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, new String[] {
                        t(AccountUiText.Key.RESET), t(AccountUiText.Key.VERIFY)
                });
        modes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mode.setAdapter(modes);
        form.addView(mode);
        email = field(AccountUiText.Key.EMAIL,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        code = field(AccountUiText.Key.CODE,
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
        password = field(AccountUiText.Key.PASSWORD,
                InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        confirm = field(AccountUiText.Key.CONFIRM,
                InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        // Position 0 is reset, the first adapter entry. Verification hides the password fields and
        // clears them, so a hidden stale password is never kept.
        mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                password.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                confirm.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                password.setText("");
                confirm.setText("");
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        send = new Button(activity);
        send.setText(t(AccountUiText.Key.SEND));
        submit = new Button(activity);
        submit.setText(t(AccountUiText.Key.COMPLETE));
        form.addView(send);
        form.addView(submit);
        status = new TextView(activity);
        form.addView(status);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);
        dialog = new AlertDialog.Builder(activity).setTitle(t(AccountUiText.Key.HELP))
                .setView(scroll).setNegativeButton(t(AccountUiText.Key.CLOSE), null).create();
        // Dismissing interrupts any running request and wipes both password fields.
        dialog.setOnDismissListener(closed -> {
            worker.shutdownNow();
            password.setText("");
            confirm.setText("");
        });
        send.setOnClickListener(view -> request(false));
        submit.setOnClickListener(view -> request(true));
        dialog.show();
    }

    /**
     * The constructor already shows the dialog. This switches it to verification and prefills the
     * address.
     */
    static void showVerification(Activity activity, String email) {
        AccountHelpDialog dialog = new AccountHelpDialog(activity);
        dialog.email.setText(email);
        dialog.mode.setSelection(1);
        dialog.status.setText(dialog.t(AccountUiText.Key.SENT));
    }

    /**
     * If the anchor sits in a horizontal row, the button goes below the whole row. If the
     * resulting parent is not a LinearLayout, nothing is added. Each click builds a fresh dialog.
     */
    static void attach(Activity activity, View anchor) {
        ViewGroup parent = (ViewGroup) anchor.getParent();
        if (parent instanceof LinearLayout && ((LinearLayout) parent).getOrientation()
                == LinearLayout.HORIZONTAL) {
            anchor = parent;
            parent = (ViewGroup) parent.getParent();
        }
        if (!(parent instanceof LinearLayout)) return;
        Button help = new Button(activity);
        help.setText(AccountUiText.text(activity.getResources().getConfiguration().getLocales()
                .get(0).toLanguageTag(), AccountUiText.Key.HELP));
        help.setOnClickListener(view -> new AccountHelpDialog(activity));
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        parent.addView(help, parent.indexOfChild(anchor) + 1,
                new LinearLayout.LayoutParams(-1, -2));
    }

    private String t(AccountUiText.Key key) {
        return AccountUiText.text(tag, key);
    }

    private EditText field(AccountUiText.Key hint, int type) {
        EditText result = new EditText(activity);
        result.setHint(t(hint));
        result.setInputType(type);
        result.setSingleLine(true);
        form.addView(result);
        return result;
    }

    private void request(boolean complete) {
        // The busy flag drops repeat clicks. It is cleared only on the UI thread after the worker
        // reports back.
        if (busy) return;
        boolean reset = mode.getSelectedItemPosition() == 0;
        String nextPassword = password.getText().toString();
        // The confirmation must match only when completing a reset. Sending a code needs no
        // password.
        if (complete && reset && !nextPassword.equals(confirm.getText().toString())) {
            status.setText(t(AccountUiText.Key.MISMATCH));
            return;
        }
        String address = email.getText().toString().trim();
        String recoveryCode = code.getText().toString().trim();
        // The two buttons and two modes map to four distinct portal actions.
        String action = complete ? (reset ? "reset" : "verify")
                : (reset ? "request-reset" : "request-verification");
        busy = true;
        send.setEnabled(false);
        submit.setEnabled(false);
        mode.setEnabled(false);
        status.setText(t(AccountUiText.Key.WORKING));
        if (complete) {
            // The fields are wiped before the network call. The password travels only in
            // nextPassword.
            password.setText("");
            confirm.setText("");
        }
        worker.execute(() -> {
            AccountUiText.Key result;
            try {
                portal.accountRecovery(action, address, recoveryCode,
                        complete && reset ? nextPassword : "");
                result = complete ? AccountUiText.Key.DONE : AccountUiText.Key.SENT;
            } catch (Exception error) {
                // Failures that are not PortalException pass an empty code to the error lookup.
                String code = error instanceof PortalClient.PortalException
                        ? ((PortalClient.PortalException) error).code : "";
                result = AccountUiText.error(code);
            }
            AccountUiText.Key display = result;
            activity.runOnUiThread(() -> {
                // A late result is dropped once the activity or dialog is gone. Busy then stays
                // set, but the dialog is already closed.
                if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()) return;
                busy = false;
                send.setEnabled(true);
                submit.setEnabled(true);
                mode.setEnabled(true);
                status.setText(t(display));
            });
        });
    }
}
