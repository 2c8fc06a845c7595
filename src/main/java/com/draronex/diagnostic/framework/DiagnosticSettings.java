/*
 * Binds ProfileManager to the constructor argument 4 and adds no behaviour of its own.
 */
package com.draronex.diagnostic.framework;

import com.draronex.settings.ProfileManager;

public final class DiagnosticSettings extends ProfileManager {
    public DiagnosticSettings() {
        super(4);
    }
}
