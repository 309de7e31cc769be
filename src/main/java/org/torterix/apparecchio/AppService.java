/*
 * Builds the service base URL from the build configuration, rejecting an empty value and anything
 * but a plain HTTPS address.
 */
package org.torterix.apparecchio;

import android.content.Context;

import java.net.URL;

final class AppService {
    private AppService() {}

    static URL root(Context context) throws Exception {
        var configured = BuildConfig.OCCHIO_SERVICE.trim();
        if (configured.isEmpty()) {
            throw new IllegalStateException(
                    "Servizio ExampleLab non configurato in questa build.");
        }
        // The trailing slash makes relative paths resolve under the configured path instead of
        // replacing its last segment.
        var url = new URL(configured.endsWith("/") ? configured : configured + "/");
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null
                || url.getQuery() != null || url.getRef() != null) {
            throw new IllegalStateException(
                    "Il servizio deve avere un indirizzo HTTPS.");
        }
        return url;
    }
}
