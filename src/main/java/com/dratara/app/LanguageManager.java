/*
 * Persists the chosen UI language tag in private preferences and applies it. select stores a tag
 * by index, currentTag and currentIndex read it back with English as the default, and wrap builds
 * a context configured for the stored locale. Because wrap reads the preference on each call, a
 * new selection affects only contexts wrapped afterwards.
 */
package com.dratara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;

final class LanguageManager {
    private static final String PREFS = "fronts_support_language";
    private static final String KEY_LANGUAGE = "language";
    private static final String[] TAGS = {"en", "zh-CN", "es", "ko", "vi"};

    private LanguageManager() {
    }

    static Context wrap(Context base) {
        Locale locale = Locale.forLanguageTag(currentTag(base));
        // Also changes the process-wide default locale, so locale-sensitive formatting elsewhere
        // follows the selection.
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLocales(new LocaleList(locale));
        configuration.setLayoutDirection(locale);
        return base.createConfigurationContext(configuration);
    }

    static String currentTag(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, "en");
    }

    static int currentIndex(Context context) {
        String current = currentTag(context);
        for (int i = 0; i < TAGS.length; i++) {
            if (TAGS[i].equals(current)) {
                return i;
            }
        }
        // A stored tag that is absent from TAGS falls back to index 0, English.
        return 0;
    }

    static void select(Context context, int index) {
        if (index < 0 || index >= TAGS.length) {
            // Out-of-range indexes leave the stored tag untouched; apply writes asynchronously.
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        preferences
                .edit()
                .putString(KEY_LANGUAGE, TAGS[index])
                .apply();
    }
}
