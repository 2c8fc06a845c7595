/*
 * Ranks use-case surfaces by the class that owns them, so session outputs can be sorted. Preview
 * owners get 0, MediaCodec or VideoCapture owners get 2, and any other class gets 1. At
 * construction it also records whether a LegacyService is registered.
 */
package bribeza;

import android.media.MediaCodec;

import androidx.camera.core.Preview;
import androidx.camera.video.VideoCapture;

import services.AppServices;
import services.LegacyService;

import usecase.UseCaseSurface;

public final class UseCasePriority {
    public final boolean hasLegacyService = AppServices.instance.findService(LegacyService.class) != null;

    // Lower values sort first; encoder surfaces go last.
    public final int priorityOf(UseCaseSurface useCase) {

        final Class cls = useCase.ownerClass;
        // Owners are matched by exact class identity, so a subclass of Preview or VideoCapture
        // ranks as 1.
        if (cls == MediaCodec.class ||
                cls == VideoCapture.class
        ) {
            return 2;
        } else if (cls == Preview.class) {
            return 0;
        } else {
            return 1;
        }
    }
}
