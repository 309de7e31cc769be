/*
 * Gathers the text of one segmented recognition session. segment keeps a finished segment, while
 * partial and finish show the finished segments followed by the phrase in progress or the final
 * phrase. Every call returns the transcript so far; blank pieces add nothing.
 */
package org.torterix.apparecchio;

final class LiveTranscript {
    private final StringBuilder finished = new StringBuilder();

    String segment(String text) {
        if (!text.isBlank()) {
            if (finished.length() > 0) finished.append(' ');
            finished.append(text.trim());
        }
        return finished.toString();
    }

    String partial(String text) {
        if (text.isBlank()) return finished.toString();
        return finished.length() == 0 ? text.trim() : finished + " " + text.trim();
    }

    String finish(String text) {
        return partial(text);
    }
}
