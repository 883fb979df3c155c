/*
 * Shows a dialog where the user enters a meeting ID or link, validates it with
 * MeetingJoinPolicy.joinUrl, and hands the resulting URL to a browser through a view intent.
 * Invalid input gets an inline error and a failed launch gets a toast; in both cases the dialog
 * stays open. Only a successful launch dismisses it.
 */
package com.dratara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

final class MeetingBrowserJoin {
    private MeetingBrowserJoin() {}

    static void show(Activity activity, String language) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint(MeetingJoinText.text(language, MeetingJoinText.Key.HINT));
        input.setContentDescription(MeetingJoinText.text(language, MeetingJoinText.Key.HINT));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setImeOptions(EditorInfo.IME_ACTION_GO);
        // 512 characters is the longest input joinUrl accepts, so typed text never fails its
        // length check.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(512)});
        // Converts 20 dp to pixels; at a density of 2.0 that gives 40 px.
        int padding = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, 0);
        content.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(MeetingJoinText.text(language, MeetingJoinText.Key.TITLE))
                .setMessage(MeetingJoinText.text(language, MeetingJoinText.Key.BODY))
                .setView(content)
                .setNegativeButton(MeetingJoinText.text(language, MeetingJoinText.Key.CANCEL), null)
                .setPositiveButton(MeetingJoinText.text(language, MeetingJoinText.Key.OPEN), null)
                .create();
        // The positive button is rewired so invalid input keeps the dialog open.
        dialog.setOnShowListener(shown -> {
            // The buttons are only available once the dialog is shown, so the positive listener is
            // replaced inside the show callback rather than through the builder.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
                final String join;
                try {
                    join = MeetingJoinPolicy.joinUrl(input.getText().toString());
                } catch (IllegalArgumentException invalid) {
                    input.setError(MeetingJoinText.text(language, MeetingJoinText.Key.INVALID));
                    return;
                }
                // CATEGORY_BROWSABLE restricts the launch to activities that accept links opened
                // from a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(join));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                try {
                    activity.startActivity(intent);
                    // Dismissal comes after the launch, so the entered text is kept whenever the
                    // launch throws.
                    dialog.dismiss();
                } catch (ActivityNotFoundException unavailable) {
                    Toast.makeText(activity,
                            MeetingJoinText.text(language, MeetingJoinText.Key.NO_BROWSER),
                            Toast.LENGTH_LONG).show();
                } catch (SecurityException blocked) {
                    Toast.makeText(activity,
                            MeetingJoinText.text(language, MeetingJoinText.Key.BROWSER_BLOCKED),
                            Toast.LENGTH_LONG).show();
                }
            });
            // The keyboard's Go action reuses the positive button's click, so both paths share
            // validation and launch. Other editor actions return false and keep their default
            // handling.
            input.setOnEditorActionListener((view, action, event) -> {
                if (action != EditorInfo.IME_ACTION_GO) {
                    return false;
                }
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                return true;
            });
        });
        dialog.show();
    }
}
