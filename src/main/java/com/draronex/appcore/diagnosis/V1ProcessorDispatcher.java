/*
 * Routes each frame to a processor chosen by the frame's header type, creating processors on first
 * use and caching one per type in processors. When the type changes, the old processor is stopped
 * with the new type as its reason and the new one is started with the old processorId. User input
 * goes to the current processor when its ptType fits; otherwise it waits in pendingInput and is
 * offered again when a frame of a fitting type arrives. Package lifecycle callbacks are passed on
 * to all cached processors.
 */
package com.draronex.appcore.diagnosis;

import android.util.Log;

import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import app.vci.PacketFrame;
import app.dummy.DavmDummyServiceClient;
import diag.log.DiagLog;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Dispatches packets to the processor registered for their packet type.
 */
public final class V1ProcessorDispatcher extends BaseProcessor {
    /**
     * Keyed by frame type and filled lazily through createProcessor, so each type gets one
     * instance that is reused for later frames of that type.
     */
    public HashMap processors = new HashMap<Integer, BaseProcessor>();
    /**
     * Processor of the last routed frame type. It is null before the first frame and after
     * onPackageInfo, after onPackageStopped, or after sendCode on it; in each case the next frame
     * starts a processor again.
     */
    public BaseProcessor currentProcessor;
    public UserInput pendingInput;

    public V1ProcessorDispatcher(DiagnosisContext context) {
        super(context, -1987, true);
    }

    @Override
    public final void onDavmMessage(DAVMServiceClient sender, PacketFrame packet, DAVMNotification r) {
        int key = packet.getHeader().getControl().getType();
        BaseProcessor processor = (BaseProcessor) processors.get(key);
        // An uncached type is created and cached. An unknown type is logged, the context is
        // unlocked with key 65532, and the frame goes no further.
        if (processor == null) {
            processor = createProcessor(context, key);
            if (processor == null) {
                DiagLog.ee("%s no processor found for PT_%d", "V1Processor", key);
                context.unlockWithKey(65532);
                return;
            }
            processors.put(key, processor);
        }
        // Unlike onDummyMessage, this path records the frame in currentRequest.
        this.currentRequest = packet;
        //If different processor，start it;
        if (processor != currentProcessor) {
            // lastId stays -1 when no processor ran before. Otherwise the old processor is stopped
            // with the new type as its reason, and the new one is started with the old
            // processorId. Example: going from type 1 to type 10 stops the MenuHandler with 10 and
            // starts the CdsProcessor with the MenuHandler's processorId.
            int lastId = -1;
            if (currentProcessor != null) {
                lastId = currentProcessor.processorId;
                currentProcessor.stop(key);
                DiagLog.dd("%s=>Current: %s,type: %d, Last: %s", "V1Processor", processor.getClass().getSimpleName(), key, currentProcessor.getClass().getSimpleName());
                currentProcessor = null;
            } else {
                DiagLog.dd("%s=>First: %s", "V1Processor", processor.getClass().getSimpleName());
            }
            currentProcessor = processor;
            processor.start2(lastId);
        }
        //Quick exit if processor signals it
        if (processor.canQuickExit()) {
            currentProcessor.quickExit(packet);
            return;
        }
        // Held input is offered only when its ptType is -1 or lower (any type) or equals this
        // frame's type, and this happens before the frame itself is dispatched. It is dropped only
        // if handleInput accepts it.
        if (pendingInput != null && (pendingInput.getPtType() <= -1 || pendingInput.getPtType() == key)) {
            if (processor.handleInput(pendingInput)) {
                pendingInput = null;
            }
        }
        processor.dispatch(sender, packet, r);
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient sender, PacketFrame packet, DummyDAVMNotification r) {

        String brand = sender.packageInfo.getApplicationId();
        BaseProcessor processor = null;
        // Frames from one particular application id are all routed as type 105 (TraceLogHandler),
        // whatever their header type; other ids use the header type, as the native path does.
        int key = 105;
        if (brand.equals("LXH_CANDATACOLL")) {
            key = 105;
        } else {
            key = packet.getHeader().getControl().getType();
        }
        processor = (BaseProcessor) processors.get(key);
        if (processor == null) {
            processor = createProcessor(context, key);
            if (processor == null) {
                DiagLog.ee("%s no processor found for PT_%d", "V1Processor", key);
                context.unlockWithKey(65532);
                return;
            }
            processors.put(key, processor);
        }
        //If different processor，start it;
        if (processor != currentProcessor) {
            int lastId = -1;
            if (currentProcessor != null) {
                lastId = currentProcessor.processorId;
                currentProcessor.stop(key);
                DiagLog.dd("%s=>Current: %s,type: %d, Last: %s", "V1Processor", processor.getClass().getSimpleName(), key, currentProcessor.getClass().getSimpleName());
                currentProcessor = null;

                // Only on the dummy path: when switching to a type in allowedKeys while a
                // CdsProcessor is cached under 10, its paging and run state is reset. Page,
                // selection and request are dropped, running and paused become false, released
                // becomes true, and counters and indexes go to zero.
                if (ArrayUtil.contains(allowedKeys, key) && !(ArrayUtil.isNullOrEmpty(processors)) && processors.containsKey(10)) {
                    Log.d("V1Processor", ">>>>>>>>>>>>>cds exit,start finish data stream");
                    CdsProcessor cds = (CdsProcessor) processors.get(10);
                    cds.currentPage = null;
                    cds.selectedItems = null;
                    cds.running.set(false);
                    cds.paused.set(false);
                    cds.request = null;
                    if (null != cds.released) {
                        cds.released.set(true);
                    }
                    if (null != cds.sendCounter) {
                        cds.sendCounter.set(0);
                    }
                    if (null != cds.receiveCounter) {
                        cds.receiveCounter.set(0);
                    }
                    cds.startIndex = 0;
                    cds.previousPage = null;
                    cds.pageIndex = 0;
                    cds.updated = false;
                    cds.lastItem = null;
                }
            } else {
                DiagLog.dd("%s=>First: %s", "V1Processor", processor.getClass().getSimpleName());
            }
            currentProcessor = processor;
            processor.start2(lastId);
        }
        //Quick exit if processor signals it
        if (processor.canQuickExit()) {
            currentProcessor.quickExit(packet);
            return;
        }
        if (pendingInput != null && (pendingInput.getPtType() <= -1 || pendingInput.getPtType() == key)) {
            if (processor.handleInput(pendingInput)) {
                pendingInput = null;
            }
        }

        processor.dispatchDummy(sender, packet, r);
    }

    @Override
    public final boolean onUserInput(UserInput userInput) {
        boolean dispatch = false;
        if (currentProcessor != null) {

            // A ptType above -1 names a target. 102 fits a non-generic CdsProcessor, 360 a
            // non-generic VtValueDataHandler, and 101 any VehicleScanReportHandler. Other values
            // fit when they equal the current processorId, when the current processor is generic,
            // or when they are 1014. Example: ptType 47 while a PlannedTestingProcessor is current
            // fits only if its processorId is 47 or it is generic.
            if (userInput.getPtType() > -1) {
                if (userInput.getPtType() == 102 && currentProcessor instanceof CdsProcessor) {
                    dispatch = !currentProcessor.isGenericProcessor();
                } else if (userInput.getPtType() == 360 && currentProcessor instanceof VtValueDataHandler) {
                    dispatch = !currentProcessor.isGenericProcessor();
                } else if (userInput.getPtType() == 101 && currentProcessor instanceof VehicleScanReportHandler) {
                    dispatch = true;
                } else {
                    dispatch = userInput.getPtType() == currentProcessor.processorId || currentProcessor.isGenericProcessor() || userInput.getPtType() == 1014;
                }
            } else {
                dispatch = true;
            }
            // inputs that can not be handled now are kept until the next packet
            if (!dispatch || !currentProcessor.handleInput(userInput)) {
                pendingInput = userInput;
            }
        } else {
            // False is returned only here, when no processor has run yet; input that is held still
            // counts as accepted.
            DiagLog.ee("%s current processor is null...", "V1Processor");
            return false;
        }
        return true;
    }

    /**
     * Maps a frame type to a new processor, or to null for any type not listed (e.g. 38 to 41, 45,
     * 46, 72). Types 3 and 16 both make a StopHandler, with different arguments.
     */
    public final BaseProcessor createProcessor(DiagnosisContext context, int ptType) {
        switch (ptType) {
            case 0:
                return new StartProcessor(context);
            case 1:
                return new MenuHandler(context);
            case 2:
                return new GridProcessor(context);
            case 3:
                return new StopHandler(context, 3, 1);
            case 4:
                return new VinMessageHandler(context);
            case 5:
                return new InputProcessor(context);
            case 6:
                return new UserInputHandler(context);
            case 7:
                return new FileSelectFunction(context);
            case 8:
                return new VersionInfoHandler(context);
            case 9:
                return new DtcProcess(context);
            case 10:
                return new CdsProcessor(context);
            case 11:
                return new ActDataHandler(context);
            case 12:
                return new SpecHandler(context);
            case 13:
                return new ListDiagnosisFunction(context);
            case 14:
                return new EndProcess(context);
            case 15:
                return new PlayHandler(context);
            case 16:
                return new StopHandler(context, 16, 0);
            case 17:
                return new ZooHandler(context);
            case 18:
                return new HexViewFunction(context);
            case 19:
                return new ProgHandler(context);
            case 20:
                return new VehicleScanReportHandler(context);
            case 21:
                return new KC501ImmoHandler(context);
            case 22:
                return new HiddenFunction(context);
            case 23:
                return new PdfHandler(context);
            case 24:
                return new PowerGraphProcessor(context);
            case 25:
                return new CtrlHandler(context);
            case 26:
                return new PictureHandler(context);
            case 27:
                return new DiagnosticInfoService(context);
            case 28:
                return new RawCommandProcessor(context);
            case 29:
                return new TpmsSerialPortHandler(context);
            case 30:
                return new AdasDialogFunction(context);
            case 31:
                return new FieldInputHandler(context);
            case 32:
                return new ShelfFunction(context);
            case 33:
                return new ListInputHandler(context);
            case 34:
                return new SmartHandler(context);
            case 35:
                return new TableListFunction(context);
            case 36:
                return new VtValueDataHandler(context);
            case 37:
                return new SpecDiagnosisFunction(context);
            case 42:
                return new AdvancedListHandler(context);
            case 43:
                return new SvgComponentFunction(context);
            case 67:
                return new UnlockProcessor(context);
            case 68:
                return new FormHandler(context);
            case 69:
                return new TpmsHandler(context);
            case 47:
                return new PlannedTestingProcessor(context);
            case 48:
                return new PlannedMenuProcessor(context);
            case 70:
                return new RawDataHandler(context);
            case 71:
                return new PerformanceTestHandler(context);
            case 44:
                return new PtMenuTSLProcessor(context);
            case 105:
                return new TraceLogHandler(context);

        }
        return null;
    }

    @Override
    public final void onStart(int exitprocessorid) {
        pendingInput = null;
        // The runner starts the dispatcher for each package run; the replies need the context's
        // buffer and send parameter from then on.
        context.onPackageStarted();
    }

    @Override
    public final void onStop(int exitprocessorid) {
        // Only the current processor is stopped, with this dispatcher's exit reason;
        // currentProcessor stays set, and the cached processors are kept in the map.
        if (currentProcessor != null) {
            currentProcessor.stop(exitprocessorid);
        }
        pendingInput = null;
    }

    @Override
    public final void onPackageInfo(DiagnosticPackageInfo dpi) {
        // Every cached processor gets the package info. currentProcessor is then cleared, so the
        // next frame restarts its processor with lastId -1, even if it is the same one.
        Iterator<BaseProcessor> it = processors.values().iterator();
        BaseProcessor bp = null;
        while (it.hasNext()) {
            bp = it.next();
            if (bp != null) {
                bp.onPackageInfo(dpi);
            }
        }
        this.currentProcessor = null;
    }

    /**
     * Entry for frames of the native VM: they reach the processor of their type while the
     * dispatcher runs.
     */
    public final synchronized void handleNativeMessage(DAVMServiceClient client, PacketFrame packet, DAVMNotification notification) {
        // Goes through the dispatch this class inherits. It is synchronized, so native and dummy
        // frames are handled one at a time along with sendCode and onPackageStopped.
        dispatch(client, packet, notification);
    }

    /**
     * Entry for frames of the dummy (in-app) VM.
     */
    public final synchronized void handleDummyMessage(DavmDummyServiceClient client, PacketFrame packet, DummyDAVMNotification notification) {
        dispatchDummy(client, packet, notification);
    }

    /**
     * Ends the processor of frame type code, if one was made: 105 ends the trace log collection,
     * 14 the end page. It is stopped with code as the reason; if it was the current one, the next
     * frame starts its processor again.
     */
    public final synchronized void sendCode(int code) {
        // Only an already-created processor can be stopped, and a code with none cached is
        // ignored. Stopping a processor that is not current leaves routing unchanged.
        BaseProcessor processor = (BaseProcessor) processors.get(code);
        if (processor == null) {
            return;
        }
        processor.stop(code);
        if (processor == currentProcessor) {
            currentProcessor = null;
        }
    }

    /**
     * The package ended: the current processor is stopped and dropped with any pending input, so
     * the next package starts every processor afresh.
     */
    public final synchronized void onPackageStopped(DiagnosticPackageInfo dpi) {
        // The dispatcher's own stop runs with 14. currentProcessor and pendingInput are then
        // cleared here too, so the next frame starts its processor with lastId -1.
        stop(14);
        currentProcessor = null;
        pendingInput = null;
    }

    @Override
    public final void onPackageReady(DiagnosticPackageInfo dpi) {
        // Package-ready is passed on to every cached processor; unlike onPackageInfo,
        // currentProcessor is kept.
        Iterator it = processors.values().iterator();
        BaseProcessor bp = null;
        while (it.hasNext()) {
            bp = (BaseProcessor) it.next();
            if (bp != null) {
                bp.onPackageReady(dpi);
            }
        }
    }
}
