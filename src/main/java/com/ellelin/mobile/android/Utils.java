/*
 * Supplies the application Context through AndroidModules.ContextProvider and turns language tags
 * into java.util.Locale values, falling back to the configuration's current locale when a tag is
 * empty.
 */
package com.ellelin.mobile.android;

import android.content.Context;
import android.os.Build;

import com.ellelin.mobile.sucre.Strings;

public class Utils {

    public static Context getContext() {
        return AndroidModules.ContextProvider.getContext();
    }

    public static class Locale {

        /**
         * On older devices underscores count as hyphens and only the first two pieces are used, so
         * "pt_BR_x" gives language "pt" and country "BR" with the rest dropped. A null or empty
         * tag returns the current locale on every API level.
         */
        public static java.util.Locale forLanguageTag(String locale) {

            // On API 21 and later the platform parses a non-empty tag; the manual split below runs
            // only on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Strings.isEmpty(locale)) {
                return java.util.Locale.forLanguageTag(locale);
            }

            if (Strings.isEmpty(locale)) {
                return getCurrentLocale();
            }

            // "en_US" and "en-US" both split into ["en", "US"], while "de" gives a single piece
            // and a language-only Locale.
            final String[] lang = locale.replace('_', '-').split("-");

            final java.util.Locale result;
            if (lang.length == 1) {
                result = new java.util.Locale(lang[0]);
            } else {
                if (lang.length >= 2) {
                    result = new java.util.Locale(lang[0], lang[1]);
                } else {
                    result = getCurrentLocale();
                }
            }

            return result;
        }

        @SuppressWarnings("deprecation")
        public static java.util.Locale getCurrentLocale(Context context) {
            // From API 24 the configuration holds a ranked locale list and its first entry is
            // used. Older versions keep a single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return context.getResources().getConfiguration().getLocales().get(0);
            } else {
                //noinspection deprecation
                return context.getResources().getConfiguration().locale;
            }
        }

        /**
         * Resolves the Context through getContext, so ContextProvider must be able to supply one
         * before this is called.
         */
        public static java.util.Locale getCurrentLocale() {
            return getCurrentLocale(getContext());
        }
    }
}
