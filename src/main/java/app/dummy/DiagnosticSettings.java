/*
 * Profile manager whose only behavior is passing the constant 4 to the base constructor.
 */
package app.dummy;

import com.draronex.settings.ProfileManager;

public final class DiagnosticSettings extends ProfileManager {

    public DiagnosticSettings() {
        super(4);
    }

}
