/*
 * Picks the app's display locale from the saved PrefLanguage index and applies it to a Context.
 * getPreferredLocale turns the index into a language code through the LangagesCodes array
 * resource, with 0 meaning the system language. wrapWithLocale applies that locale to the
 * resources configuration and returns a new context built from it. updateLocaleConfig instead
 * changes the existing resources in place, and only below API O. Both paths set the locale through
 * setConfigLocale, which falls back to the deprecated field if the setter throws.
 */
package com.evribex.tasksfreemillenium;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

class LocaleContextWrapper extends ContextWrapper {

    @SuppressLint("ConstantLocale")
    private static final Locale
            simplifiedChinese = Locale.SIMPLIFIED_CHINESE;
    @SuppressLint("ConstantLocale")
    private static final Locale
            traditionalChinese = Locale.TRADITIONAL_CHINESE;
    /**
     * Loaded on the first lookup with a positive index and kept for the life of the process, so
     * later lookups skip the resource read.
     */
    private static String[] cachedLangCodes = null;

    private LocaleContextWrapper(Context base) {
        super(base);
    }

    private static String getSystemLanguage() {
        final Configuration sys = Resources.getSystem().getConfiguration();
        final Locale currentLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // getLocales() exists from N; before that, the deprecated locale field holds the
            // primary system locale.
            currentLocale = sys.getLocales().get(0);
        } else {
            currentLocale = sys.locale;
        }
        return currentLocale.getLanguage();
    }

    // Return the preferred locale from saved settings
    static Locale getPreferredLocale(Context context) {

        String language;
        int itemLang = PreferenceStore.getInt2(context, "PrefLanguage", 0);

        //user selected language
        if (itemLang > 0) {
            if (cachedLangCodes == null) {
                cachedLangCodes = context.getResources().getStringArray(R.array.LangagesCodes);
            }
            // The index is used without a bounds check, so a value past the array end throws
            // ArrayIndexOutOfBoundsException to the caller.
            language = cachedLangCodes[itemLang];
        }

        //default language
        else if (itemLang == 0) language = getSystemLanguage();

        //no language code
        else language = "";

        Locale locale;

        // An empty code, from a negative index or an empty array entry, falls back to the JVM
        // default locale.
        if (language == null || language.equals("")) {
            locale = Locale.getDefault();
        } else {
            // Indices 17 and 18 use the Chinese constants, which keep their country part. Any
            // other index builds a language-only Locale, so a code such as "fr" gives new
            // Locale("fr").
            switch (itemLang) {
                case 17:
                    locale = simplifiedChinese;
                    break;

                case 18:
                    locale = traditionalChinese;
                    break;

                default:
                    locale = new Locale(language);
                    break;
            }
        }

        return locale;
    }


    // Update primary Locale settings
    static void updateLocaleConfig(Context context) {
        try {
            // From O onward this method does nothing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                final Configuration config = context.getResources().getConfiguration();
                Locale locale = getPreferredLocale(context);
                setConfigLocale(config, locale);
                final Resources res = context.getResources();
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        } catch (final Exception e) { /* ignore */ }
    }

    @SuppressWarnings("deprecation")
    private static void setConfigLocale(Configuration config, Locale locale) {
        // Configuration.setLocale is used first; if it throws, the public locale field is assigned
        // directly, and a failure there is ignored.
        try {
            config.setLocale(locale);
        } catch (Throwable t1) {
            try {
                config.locale = locale;
            } catch (final Throwable t2) { /* ignore */ }
        }
    }

    // Set the preferred Locale
    static public Context wrapWithLocale(Context context) {

        final Configuration config = context.getResources().getConfiguration();
        Locale locale = getPreferredLocale(context);
        // Setting the JVM default as well keeps Locale.getDefault() callers in step with the
        // resources.
        Locale.setDefault(locale);
        setConfigLocale(config, locale);
        context = context.createConfigurationContext(config);
        return new LocaleContextWrapper(context);
    }
}
