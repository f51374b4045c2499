/*
 * Turns 16 kHz mono PCM16LE audio into text with a sherpa-onnx offline Whisper recognizer built
 * from three model files in a given folder. recognizePcm16le checks those files and the audio
 * length, converts the bytes to float samples, and normalizes the language code through
 * normalizeLang. It then builds a recognizer and a stream for this one call, decodes, and releases
 * both. All methods are static.
 */
package cn.lorvaren.timeweather;

import com.k2fsa.sherpa.onnx.OfflineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * sherpa-onnx Whisper 离线识别（16kHz PCM16LE -> text）。
 */
public final class SherpaWhisperEngine {
    public static final SherpaWhisperEngine INSTANCE = new SherpaWhisperEngine();

    private SherpaWhisperEngine() {
    }

    /**
     * The encoder and decoder must each exceed 1,000,000 bytes and the token list 10,000 bytes, so
     * files that are missing or cut short count as not ready.
     */
    public static final boolean looksReady(File dir) {
        if (!dir.isDirectory()) return false;
        File enc = new File(dir, "small-encoder.int8.onnx");
        File dec = new File(dir, "small-decoder.int8.onnx");
        File tok = new File(dir, "small-tokens.txt");
        return enc.isFile() && enc.length() > 1_000_000L
                && dec.isFile() && dec.length() > 1_000_000L
                && tok.isFile() && tok.length() > 10_000L;
    }

    /** 规范为小写主语种 code，中文变体归为 zh，hr/bs 归为 sr。 */
    public static String normalizeLang(String lang) {
        // Keeps the primary subtag in lowercase. For example, "zh_TW" becomes "zh-tw" and then
        // "zh", "HR" becomes "sr", and null becomes "".
        String s = trim(lang == null ? "" : lang).toLowerCase(Locale.ROOT).replace('_', '-');
        if (s.contains("-")) s = s.substring(0, s.indexOf('-'));
        switch (s) {
            case "zh":
            case "cn":
                return "zh";
            case "cmn":
            case "yue":
            case "cht":
                return "zh";
            case "sr":
                return "sr";
            case "hr":
            case "bs":
                return "sr";
            default:
                return s;
        }
    }

    /**
     * @param modelDir 含 small-encoder.int8.onnx / small-decoder.int8.onnx / small-tokens.txt
     * @param pcm16le 16kHz mono PCM16LE
     */
    public static String recognizePcm16le(
            File modelDir,
            byte[] pcm16le,
            String lang) {
        if (!looksReady(modelDir)) {
            throw new IllegalStateException("请先下载多语听写包");
        }
        // 3200 bytes is 1600 samples, which is 0.1 s at 16 kHz.
        if (pcm16le.length < 3200) {
            throw new IllegalStateException("录音太短");
        }

        // An odd trailing byte is dropped by the division by two.
        float[] samples = new float[pcm16le.length / 2];
        ByteBuffer bb = ByteBuffer.wrap(pcm16le).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; bb.remaining() >= 2 && i < samples.length; i++) {
            short s = bb.getShort();
            // Dividing by 32768 maps the short range -32768..32767 onto -1.0 up to just below 1.0.
            samples[i] = s / 32768.0f;
        }

        String language = normalizeLang(lang);
        String enc = new File(modelDir, "small-encoder.int8.onnx").getAbsolutePath();
        String dec = new File(modelDir, "small-decoder.int8.onnx").getAbsolutePath();
        @SuppressWarnings("ConstantConditions")
        String tok = new File(modelDir, "small-tokens.txt").getAbsolutePath();

        // Uses the normalized language and the "transcribe" task for the encoder and decoder
        // paths.
        OfflineWhisperModelConfig whisper = new OfflineWhisperModelConfig(
                enc, dec, language, "transcribe", 0, false, false, null, 240, null);

        OfflineModelConfig modelConfig = new OfflineModelConfig(
                null, null, whisper,
                null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                2, false, "cpu", "whisper", tok, null, null, 25_952_251, null);

        OfflineRecognizerConfig cfg = new OfflineRecognizerConfig(
                null, modelConfig, null, null, 0, null, 0.0f, null, null, 0.0f, null, 2045, null);

        // A new recognizer is built and released on every call, so the models are loaded again
        // each time.
        OfflineRecognizer recognizer = new OfflineRecognizer(null, cfg);
        String text;
        // The nested finally blocks release the stream before the recognizer, even when decoding
        // throws.
        try {
            OfflineStream stream = recognizer.createStream();
            try {
                stream.acceptWaveform(samples, 16000);
                recognizer.decode(stream);
                text = trim(recognizer.getResult(stream).getText());
            } finally {
                stream.release();
            }
        } finally {
            recognizer.release();
        }
        return text;
    }

    /** 去掉首尾空白（含 Unicode 空格字符）。 */
    private static String trim(CharSequence text) {
        // For empty text, end starts at -1, both loops skip, and subSequence(0, 0) returns "".
        int start = 0;
        int end = text.length() - 1;
        while (start <= end && isWhitespace(text.charAt(start))) start++;
        while (end >= start && isWhitespace(text.charAt(end))) end--;
        return text.subSequence(start, end + 1).toString();
    }

    private static boolean isWhitespace(char c) {
        // isSpaceChar also catches Unicode spaces such as U+00A0, which Character.isWhitespace
        // does not count.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
