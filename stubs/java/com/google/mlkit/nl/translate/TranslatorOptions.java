/*
 * Stand-in for ML Kit's TranslatorOptions (not served by any registry reachable here): the source
 * and target language of a translator.
 */
package com.google.mlkit.nl.translate;

public class TranslatorOptions {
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
