package com.example.zoya;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the language stored in AppPreferences ("en" or "hi") to a context's configuration.
 */
public class LocaleHelper {

    public static Context onAttach(Context context) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(toLocale(AppPreferences.getSelectedLanguage(context)));
        return context.createConfigurationContext(config);
    }

    public static Context setLocale(Context context, String language) {
        AppPreferences.setSelectedLanguage(context, language);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(toLocale(language));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context;
    }

    private static Locale toLocale(String language) {
        return new Locale("hi".equals(language) ? "hi" : "en");
    }
}
