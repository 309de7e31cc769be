/*
 * An empty `FileProvider` subclass, giving the app its own provider class.
 */
package org.torterix.apparecchio;

import androidx.core.content.FileProvider;

public final class EmergencyMmsProvider extends FileProvider {
}
