/*
 * Stand-in for ML Kit's TranslateLanguage (not served by any registry reachable here): the codes of
 * the languages the app offers.
 */
package com.google.mlkit.nl.translate;

import java.util.Locale;
import java.util.Set;

public final class TranslateLanguage {
    public static final String ITALIAN = "it";
    private static final Set<String> OFFERED = Set.of("it", "en", "es", "ar", "zh");

    private TranslateLanguage() {}

    /**
     * The primary language subtag of the tag, or null for a language that is not offered.
     */
    public static String fromLanguageTag(String tag) {
        var code = Locale.forLanguageTag(tag).getLanguage();
        return OFFERED.contains(code) ? code : null;
    }
}
