/*
 * Stand-in for ML Kit's DownloadConditions (not served by any registry reachable here): the
 * conditions for a model download, of which the app sets none.
 */
package com.google.mlkit.common.model;

public class DownloadConditions {
    private DownloadConditions() {}

    public static class Builder {
        public DownloadConditions build() {
            return new DownloadConditions();
        }
    }
}
