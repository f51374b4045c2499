// Stand-in for Vosk's org.vosk.Model (Vosk's jar has no Arm library and no acoustic model is served).
// Opens a model folder laid out as Vosk's are: am/final.mdl must exist, and graph/words.txt holds the
// vocabulary as "word id" lines. What this stand-in "hears" (see Recognizer) is a word per voiced
// stretch of audio, picked by the stretch's pitch: the word with id round(pitch Hz / 100).
package org.vosk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Model implements AutoCloseable {

    final Map<Integer, String> words = new HashMap<>();

    public Model(String path) throws IOException {
        File dir = new File(path);
        if (!new File(dir, "am/final.mdl").isFile() || !new File(dir, "graph/words.txt").isFile()) {
            throw new IOException(path + " is not a model folder");
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(dir, "graph/words.txt")), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                // <eps>, <unk>, !SIL and the like are not words that can be said.
                if (parts.length == 2 && !parts[0].startsWith("<") && !parts[0].startsWith("!")) {
                    words.put(Integer.parseInt(parts[1]), parts[0]);
                }
            }
        }
    }

    @Override
    public void close() {
        words.clear();
    }
}
