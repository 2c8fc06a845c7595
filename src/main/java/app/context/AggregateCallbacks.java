/*
 * Bundles many listener and callback interfaces from the session, update, diagnostic, device,
 * screen, web-browsing and push layers into one type, so a single object implementing it can be
 * handed to each of those sources. It declares no methods of its own.
 */
package app.context;

import app.push.PushMessageManager;
import screen.ScreenStateListener;
import app.update.AppUpdater;
import app.update.DiagnosticUpdater;
import app.update.SessionManager;
import app.vci.MyExportVciDevice;
import com.draronex.appcore.diagnosis.biz.ui.web.WebBrowsingController;
import com.draronex.appcore.ev.EVSpecificManager;
import com.draronex.appcore.idm.IDMManager;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientNotify;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.IDiagnosticPackageManagerCallbacks;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyServiceClientNotify;

/**
 * A concrete implementer must supply the methods of all sixteen parents, and where two parents
 * share a signature, one method serves both.
 */
public interface AggregateCallbacks extends SessionManager.LoginListener, AppUpdater.UpdateListener,
        DiagnosticUpdater.DiagnosticListener, IDiagnosticPackageManagerCallbacks,
        IServiceClientNotify, IDummyServiceClientNotify, DpuManager.StateListener, MyExportVciDevice.FirmwareUpgradeListener,
        com.draronex.appcore.diagnosis.DiagnosticListener, com.draronex.diagnostic.fwcom.vci.VCIDevice.VCIDeviceCallback, IDMManager.IIDMMappingModelCallback,
        EVSpecificManager.CategoryConfigListener, ScreenStateListener,
        WebBrowsingController.OnWebBrowsingCallback, PushMessageManager.PushMessageListener, app.ecudata.EcuDataListener {
}
