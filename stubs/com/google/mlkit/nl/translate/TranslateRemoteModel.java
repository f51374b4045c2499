// Stand-in for ML Kit's TranslateRemoteModel (the ML Kit engines are not served). A language's
// "model" is a word table between that language and English (the pivot every model translates
// through, built in like the real engine's English): downloading writes it as words.tsv
// ("word<TAB>english" a line) into no-backup files/com.google.mlkit.translate.models/<lang>_en/,
// and Translator reads it back from there. The stand-in carries tables for a few languages only;
// downloading any other supported language fails with a message saying so.
package com.google.mlkit.nl.translate;

import com.google.mlkit.common.model.RemoteModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TranslateRemoteModel extends RemoteModel {

    static final Map<String, String> TABLES = new HashMap<>();

    static {
        TABLES.put("zh", "你好=hello;世界=world;今天=today;明天=tomorrow;天气=weather;下雨=rain;晴天=sunny;"
            + "谢谢=thank you;我=I;你=you;是=is;很=very;好=good;热=hot;冷=cold;温度=temperature;"
            + "中国=China;塞尔维亚=Serbia;朋友=friend;早上好=good morning");
        TABLES.put("de", "hallo=hello;welt=world;heute=today;morgen=tomorrow;wetter=weather;regen=rain;"
            + "danke=thank you;ich=I;du=you;ist=is;sehr=very;gut=good;heiß=hot;kalt=cold;freund=friend");
        TABLES.put("fr", "bonjour=hello;monde=world;aujourd'hui=today;demain=tomorrow;météo=weather;"
            + "pluie=rain;merci=thank you;je=I;tu=you;est=is;très=very;bon=good;chaud=hot;froid=cold;ami=friend");
        TABLES.put("es", "hola=hello;mundo=world;hoy=today;mañana=tomorrow;tiempo=weather;lluvia=rain;"
            + "gracias=thank you;yo=I;tú=you;es=is;muy=very;bueno=good;caliente=hot;frío=cold;amigo=friend");
    }

    private final String language;

    /** Whether the carried table of lang (English: any table's English side) has word. */
    public static boolean knowsWord(String lang, String word) {
        for (Map.Entry<String, String> t : TABLES.entrySet()) {
            for (String pair : t.getValue().toLowerCase(java.util.Locale.ROOT).split(";")) {
                String[] kv = pair.split("=", 2);
                if ("en".equals(lang) ? kv[1].equals(word) : t.getKey().equals(lang) && kv[0].equals(word)) {
                    return true;
                }
            }
        }
        return false;
    }

    private TranslateRemoteModel(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    static File root() {
        return new File(appContext().getNoBackupFilesDir(), "com.google.mlkit.translate.models");
    }

    @Override
    public File folder() {
        return "en".equals(language) ? null : new File(root(), language + "_en");
    }

    @Override
    public void writeTo(File folder) throws IOException {
        String table = TABLES.get(language);
        if (table == null) {
            throw new IOException("ML Kit stand-in carries no word table for " + language);
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, "words.tsv"))) {
            for (String pair : table.split(";")) {
                String[] kv = pair.split("=", 2);
                out.write((kv[0] + "\t" + kv[1] + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** English plus every language whose folder holds a word table. */
    public static Set<TranslateRemoteModel> downloaded() {
        Set<TranslateRemoteModel> out = new HashSet<>();
        out.add(new TranslateRemoteModel("en"));
        File[] dirs = root().listFiles();
        if (dirs != null) {
            for (File d : dirs) {
                String name = d.getName();
                if (name.endsWith("_en") && new File(d, "words.tsv").isFile()) {
                    out.add(new TranslateRemoteModel(name.substring(0, name.length() - 3)));
                }
            }
        }
        return out;
    }

    public static class Builder {
        private final String language;

        public Builder(String language) {
            this.language = language;
        }

        public TranslateRemoteModel build() {
            return new TranslateRemoteModel(language);
        }
    }
}
