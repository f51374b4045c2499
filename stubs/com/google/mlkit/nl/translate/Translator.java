// Stand-in for ML Kit's Translator (the ML Kit engines are not served). It translates word by
// word through English with the word tables its models wrote to disk (see TranslateRemoteModel):
// source words become English, English becomes target words; a word missing from a table is kept
// as written; Chinese and Japanese output drops the spaces between words. Chinese and Japanese input is split by longest match against the table, other
// input at non-letters. Translating without both models on disk fails, as the real one does.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Translator implements Closeable {

    private final String source;
    private final String target;
    private volatile boolean closed;

    Translator(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
        try {
            for (String lang : new String[] {source, target}) {
                Tasks.await(RemoteModelManager.getInstance().download(
                    new TranslateRemoteModel.Builder(lang).build(), conditions));
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<String> translate(String text) {
        try {
            if (closed) {
                throw new IllegalStateException("Translator closed");
            }
            Map<String, String> toEnglish = table(source, false);
            Map<String, String> fromEnglish = table(target, true);
            boolean noSpaces = "zh".equals(target) || "ja".equals(target);
            StringBuilder out = new StringBuilder();
            boolean lastWord = false;
            for (String piece : split(text, toEnglish)) {
                boolean word = Character.isLetterOrDigit(piece.codePointAt(0));
                if (noSpaces && piece.trim().isEmpty()) {
                    continue;
                }
                String english = word ? toEnglish.getOrDefault(key(piece), piece) : piece;
                String result = word ? fromEnglish.getOrDefault(key(english), english) : piece;
                if (word && lastWord && !noSpaces) {
                    out.append(' ');
                }
                out.append(result);
                lastWord = word;
            }
            return Tasks.forResult(out.toString());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    private static String key(String word) {
        return word.toLowerCase(Locale.ROOT);
    }

    /** lang -> English (or English -> lang when reversed); empty for English itself. */
    private static Map<String, String> table(String lang, boolean reversed) throws IOException {
        Map<String, String> map = new HashMap<>();
        File dir = new TranslateRemoteModel.Builder(lang).build().folder();
        if (dir == null) {
            return map;
        }
        File words = new File(dir, "words.tsv");
        if (!words.isFile()) {
            throw new IllegalStateException("Translation model for " + lang + " is not downloaded");
        }
        for (String line : Files.readAllLines(words.toPath(), StandardCharsets.UTF_8)) {
            String[] kv = line.split("\t", 2);
            if (kv.length == 2) {
                map.put(key(reversed ? kv[1] : kv[0]), reversed ? kv[0] : kv[1]);
            }
        }
        return map;
    }

    /** Words and the runs between them; Chinese/Japanese by longest table match, else letter runs. */
    private List<String> split(String text, Map<String, String> toEnglish) {
        List<String> pieces = new ArrayList<>();
        boolean cjk = "zh".equals(source) || "ja".equals(source);
        int i = 0;
        while (i < text.length()) {
            boolean letter = Character.isLetterOrDigit(text.charAt(i));
            int end = i + 1;
            if (letter && cjk && text.charAt(i) >= 0x2E80) {
                for (int j = text.length(); j > i + 1; j--) {
                    if (toEnglish.containsKey(key(text.substring(i, j)))) {
                        end = j;
                        break;
                    }
                }
            } else {
                while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end))
                        || text.charAt(end) == '\'') == letter) {
                    end++;
                }
            }
            pieces.add(text.substring(i, end));
            i = end;
        }
        return pieces;
    }
}
