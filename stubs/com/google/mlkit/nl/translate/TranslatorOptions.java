// Stand-in for ML Kit's TranslatorOptions (the ML Kit engines are not served): a direction.
package com.google.mlkit.nl.translate;

public class TranslatorOptions {

    /**
     * ML Kit exposes these through getSourceLanguage() and getTargetLanguage(); this stub has no
     * getters.
     */
    final String source;
    final String target;

    private TranslatorOptions(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public static class Builder {
        private String source;
        private String target;

        public Builder setSourceLanguage(String language) {
            source = language;
            return this;
        }

        public Builder setTargetLanguage(String language) {
            target = language;
            return this;
        }

        public TranslatorOptions build() {
            return new TranslatorOptions(source, target);
        }
    }
}
