package bribeza;

import android.media.MediaCodec;

import androidx.camera.core.l_2;
import androidx.camera.core.s_2;

import services.AppServices;
import services.LegacyService;

import usecase.UseCaseSurface;

public final class UseCasePriority {
    public final boolean hasLegacyService = AppServices.instance.findService(LegacyService.class) != null;

    // Lower values sort first; encoder surfaces go last.
    public final int priorityOf(UseCaseSurface useCase) {

        final Class cls = useCase.ownerClass;
        if (cls == MediaCodec.class ||
                cls == s_2.class
        ) {
            return 2;
        } else if (cls == l_2.class) {
            return 0;
        } else {
            return 1;
        }
    }
}
