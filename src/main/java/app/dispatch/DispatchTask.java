/*
 * Defers a single action so it can be posted as a Runnable. The constructor stores a kind code, a
 * target and one argument. run switches on the kind, casts both objects to the types that branch
 * needs and makes one call. Kinds 1 to 5 drive camera preview and view-tag work directly, and
 * kinds 6 to 19 forward to a static helper on an executor or self-test class. Any value outside 0
 * to 19 reconfigures a camera instance. The three fields are final, so a task always repeats the
 * same action.
 */
package app.dispatch;

import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.View;

import androidx.camera.core.q_2;
import androidx.camera.view.PreviewView;

import com.peldatix.executor.ADASManagerExecutor;
import com.peldatix.executor.CommonFunctionExecutor;
import com.peldatix.executor.DiagnosticFunctionExecutor;
import com.peldatix.executor.EVBusinessExecutor;
import com.peldatix.executor.FeedbackManagerExecutor;
import com.peldatix.executor.FirmwareManagerExecutor;
import com.peldatix.executor.MediaManagerExecutor;
import com.peldatix.executor.OEMBusinessExecutor;
import com.peldatix.executor.ProfileCenterExecutor;
import com.peldatix.executor.Upgrade4AppExecutor;
import com.peldatix.executor.Upgrade4DiagnosisExecutor;
import com.peldatix.executor.VINScanExecutor;
import com.peldatix.selftest.SelfTester;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraParametersCallback;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

import viewtag.ViewTagConfig;

import androidx.camera.core.Logger;

/**
 * Runnable that performs one of several deferred actions, selected by kind,
 * on a target object with one argument.
 */
public final class DispatchTask implements Runnable
{
    /**
     * Selects the branch run takes; 0 to 19 each have their own case, and anything else, negatives
     * included, falls to the camera default.
     */
    public final int kind;

    /**
     * Receiver of the action; run casts it to the type the selected kind expects, so a mismatch
     * surfaces as a ClassCastException only when the task runs, not when it is built.
     */
    public final Object target;

    /**
     * Single parameter for the action, cast per kind like target; depending on kind it is a
     * JSONArray, CallbackContext, String, View array, SurfaceTexture or another object.
     */
    public final Object argument;

    /**
     * Arrow cases never fall through, so exactly one branch runs per call; running the same task
     * twice repeats its action.
     */
    @Override
    public final void run()
    {
        switch (kind)
        {
            case 0 ->
            {
                androidx.activity.b_2.z(target);
                throw null;
            }
            case 1 ->
            {
                // The preview's surface provider, reached through the library's public API.
                final PreviewView owner = (PreviewView) target;
                // The request is handed to the provider synchronously, on whichever thread runs
                // this task.
                owner.getSurfaceProvider().onSurfaceRequested((androidx.camera.core.SurfaceRequest) argument);
            }
            case 2 ->
            {
                // Calls a() on the owner's f, stores the argument and its b size in f, and clears
                // f.d. Only when f.b() then returns false does it log and fix e's holder to that
                // size; for example, 1280x720 gives setFixedSize(1280, 720).
                final androidx.camera.view.d owner = (androidx.camera.view.d) target;
                final q_2 value = (q_2) argument;
                final androidx.camera.view.d.b_2 surface = owner.f;
                surface.a();
                surface.b = value;
                final Size size = value.b;
                surface.a = size;
                surface.d = false;
                if (!surface.b())
                {
                    Logger.d("SurfaceViewImpl", "Wait for new Surface creation.");
                    surface.this$0.e.getHolder().setFixedSize(size.getWidth(), size.getHeight());
                }
            }
            case 3 ->
            {
                final androidx.camera.view.f_2 owner = (androidx.camera.view.f_2) target;
                final q_2 value = (q_2) argument;
                final q_2 current = owner.h;
                // Reference equality: h and g are cleared only when the argument is the very
                // instance still held in h, so a task carrying an older value leaves newer state
                // alone.
                if (current != null && current == value)
                {
                    owner.h = null;
                    owner.g = null;
                }
                final androidx.camera.view.c_2.a_2 listener = owner.l;
                if (listener != null)
                {
                    ((PreviewSurfaceListener) listener).a();
                    // Nulling l after calling it means a later task of this kind does not call the
                    // same listener again.
                    owner.l = null;
                }
            }
            case 4 ->
            {
                final PreviewView.OnFrameUpdateListener owner = (PreviewView.OnFrameUpdateListener) target;
                final SurfaceTexture texture = (SurfaceTexture) argument;
                // SurfaceTexture.getTimestamp gives the timestamp of the most recently updated
                // image, in nanoseconds.
                owner.onFrameUpdate(texture.getTimestamp());
            }
            case 5 ->
            {
                final ViewTagConfig config = (ViewTagConfig) target;
                // A null array throws NullPointerException here; an empty array does nothing.
                for (final View view : (View[]) argument)
                {
                    // An id of -1 disables that tag. The timestamp is written before the clear, so
                    // if both ids are the same, say 7, tag 7 ends up null.
                    if (config.timestampTagId != -1)
                        view.setTag(config.timestampTagId, System.nanoTime());
                    if (config.clearTagId != -1)
                        view.setTag(config.clearTagId, null);
                }
            }
            // Kinds 6 to 19 only forward. Each casts target and argument to the helper's parameter
            // types, so a String passed where a JSONArray is expected fails with
            // ClassCastException.
            case 6 -> ADASManagerExecutor.runActivateAdas((ADASManagerExecutor) target, (JSONArray) argument);
            case 7 -> CommonFunctionExecutor.invokeGetAppCache((CommonFunctionExecutor) target, (CallbackContext) argument);
            case 8 -> DiagnosticFunctionExecutor.endDiagnosis2((DiagnosticFunctionExecutor) target, (CallbackContext) argument);
            case 9 -> EVBusinessExecutor.runErrorCodeQuery((EVBusinessExecutor) target, (JSONArray) argument);
            case 10 -> FeedbackManagerExecutor.runCommitFeedBackInfo((FeedbackManagerExecutor) target, (JSONArray) argument);
            case 11 -> FirmwareManagerExecutor.invokeUpgradeVciFirmware((FirmwareManagerExecutor) target, (JSONArray) argument);
            case 12 -> MediaManagerExecutor.runCropImage((MediaManagerExecutor) target, (JSONArray) argument);
            case 13 -> OEMBusinessExecutor.invokeRepairDownload((OEMBusinessExecutor) target, (String) argument);
            case 14 -> ProfileCenterExecutor.invokeGetApplicationProfile((ProfileCenterExecutor) target, (CallbackContext) argument);
            case 15 -> Upgrade4AppExecutor.invokeCheckAppVersionFromGooglePlay((Upgrade4AppExecutor) target, (CallbackContext) argument);
            case 16 -> Upgrade4DiagnosisExecutor.callDownloadAndInstallAllPackages((Upgrade4DiagnosisExecutor) target, (CallbackContext) argument);
            case 17 -> Upgrade4DiagnosisExecutor.callFlowMonitoring((Upgrade4DiagnosisExecutor) target, (JSONArray) argument);
            case 18 -> VINScanExecutor.invokeUploadVin((VINScanExecutor) target, (JSONArray) argument);
            case 19 -> SelfTester.runSelfTests((SelfTester) target, (String) argument);
            // Reached by any kind outside 0 to 19, for example 20 or -1.
            default -> ((CameraInstance) target).changeCameraParameters((CameraParametersCallback) argument);
        }
    }

    /**
     * Parameter order is target, argument, kind, unlike the order of the fields.
     */
    public DispatchTask(Object target, Object argument, int kind)
    {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }
}
