/*
 * Stand-in for ML Kit's Translation client factory (not served by any registry reachable here). It
 * is no translation engine: its translator has no model to download and returns the input marked
 * with its source language, "(en) good morning", so the app's translation path runs end to end.
 */
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;

public final class Translation {
    private Translation() {}

    public static Translator getClient(TranslatorOptions options) {
        return new Translator() {
            @Override
            public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
                return Tasks.forResult(null);
            }

            @Override
            public Task<String> translate(String text) {
                return Tasks.forResult("(" + options.source + ") " + text);
            }

            @Override
            public void close() {}
        };
    }
}
