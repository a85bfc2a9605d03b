/*
 * Reads the default locale's language and switches an existing context's resources to another
 * language by rewriting their configuration in place.
 */
package com.lordetec.switches;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LanguageUtil {

    /** The language in force, such as "en" or "zh". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** Makes the context's resources use the given language. */
    public static void applyLanguage(Context context, String language) {
        Resources resources = context.getResources();
        // Works on a copy of the current configuration, so only the locale changes and every other
        // setting carries over.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(new Locale(language));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
