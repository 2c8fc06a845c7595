/*
 * Reports whether the app's service registry lacks a FeatureService. A registered service gives
 * false and a missing one gives true, so callers can branch on the feature's absence.
 */
package bribeza;

import services.AppServices;
import services.FeatureService;
import usecase.UseCaseOption;
import usecase.UseCaseOptions;

public final class FeatureAbsenceCheck {
    // Returns true when no FeatureService is registered.
    public final boolean isFeatureMissing() {
        // Only null versus non-null matters here; the service object itself is not used.
        final Object ecuService = AppServices.instance.findService(FeatureService.class);
        if (ecuService != null) {
            final UseCaseOption useCase = UseCaseOptions.DEFAULT;
            return false;
        } else {
            return true;
        }
    }
}
