// Stand-in for ML Kit's LanguageIdentifier (the ML Kit engines are not served). It decides by
// script: Han gives "zh" (with kana "ja"), Hangul "ko"; Latin text is given to the language whose
// words (the translate stand-in's word tables, English included) it contains most. Anything it
// cannot place gives "und", as the real one does.
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import java.io.Closeable;
import java.util.Locale;

public class LanguageIdentifier implements Closeable {

    public Task<String> identifyLanguage(String text) {
        int han = 0;
        int kana = 0;
        int hangul = 0;
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeScript s = Character.UnicodeScript.of(text.charAt(i));
            if (s == Character.UnicodeScript.HAN) han++;
            if (s == Character.UnicodeScript.HIRAGANA || s == Character.UnicodeScript.KATAKANA) kana++;
            if (s == Character.UnicodeScript.HANGUL) hangul++;
        }
        if (kana > 0) {
            return Tasks.forResult("ja");
        }
        if (han > 0) {
            return Tasks.forResult("zh");
        }
        if (hangul > 0) {
            return Tasks.forResult("ko");
        }
        String best = "und";
        int bestHits = 0;
        for (String lang : TranslateLanguage.getAllLanguages()) {
            int hits = 0;
            for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}']+")) {
                if (!word.isEmpty() && TranslateRemoteModel.knowsWord(lang, word)) hits++;
            }
            if (hits > bestHits) {
                best = lang;
                bestHits = hits;
            }
        }
        return Tasks.forResult(best);
    }

    @Override
    public void close() {
    }
}
