package zaldalin;

import android.content.Context;

import app.dummy.DiagnosticSettings;
import app.service.ServiceDispatcher;

/**
 * Holds the in-process diagnostic (DAVM) service: engine runs the packages, transport is the same
 * service as the client talks to it. DraroNexContext releases the engine when the client goes.
 */
public final class DummyServiceHelper {

    // 0: the diagnostic package service
    public final int kind;
    public ServiceDispatcher engine;
    public Object transport;

    public DummyServiceHelper(Context context, int kind) {
        this.kind = kind;
        // mode 1 of ServiceDispatcher runs diagnostic packages
        this.engine = new ServiceDispatcher(context, new DiagnosticSettings(), 1);
        this.transport = engine;
    }
}
