// Stand-in for ML Kit's TranslateLanguage (the ML Kit engines are not served): the codes of the
// languages ML Kit translation documents as supported. Serbian is not among them.
package com.google.mlkit.nl.translate;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class TranslateLanguage {

    private static final List<String> ALL = Collections.unmodifiableList(Arrays.asList(
        "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et",
        "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja",
        "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru",
        "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh"));

    private TranslateLanguage() {
    }

    public static List<String> getAllLanguages() {
        return ALL;
    }

    /** The code for a BCP-47 tag's language, or null when it is not supported. */
    public static String fromLanguageTag(String tag) {
        if (tag == null) {
            return null;
        }
        String base = tag.split("[-_]")[0].toLowerCase(java.util.Locale.US);
        return ALL.contains(base) ? base : null;
    }
}
