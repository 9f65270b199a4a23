/*
 * Builds a context whose configuration uses the language saved in AppPreferences. setLocale saves
 * the choice first, then reads it back through onAttach, so both return a context for the stored
 * language.
 */
package com.example.zoya;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Applies the language stored in AppPreferences ("en" or "hi") to a context's configuration.
 */
public class LocaleHelper {

    public static Context onAttach(Context context) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        // Any stored value other than "hi", including none, means English.
        config.setLocale(toLocale(AppPreferences.getSelectedLanguage(context)));
        // The returned context carries the locale; the given context is not changed.
        return context.createConfigurationContext(config);
    }

    public static Context setLocale(Context context, String language) {
        AppPreferences.setSelectedLanguage(context, language);
        return onAttach(context);
    }

    private static Locale toLocale(String language) {
        return new Locale("hi".equals(language) ? "hi" : "en");
    }
}
