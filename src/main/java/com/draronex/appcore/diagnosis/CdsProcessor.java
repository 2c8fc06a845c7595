package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.datastream.DataStreamCsvExporter;
import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;

import csv.CsvRecorder;

import diag.log.DiagLog;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

/**
 * Live data (frame type 10). Each frame is one page of data-stream items: the header gives the
 * title, the item count, the window (itemIndex left, focusIndex right) and in its flag byte which
 * buttons the page has (bit 0 help, bit 1 user button 1, bit 2 user button 2, bit 3 reference).
 * The body holds per item its id bytes (the hexid), name, value and unit, then the texts of user
 * buttons 1 and 2 when their bits are set. The page goes to the UI under code 10 and the frame is
 * answered through unlockByCds with the key and the window the UI asked for, as the action page
 * does.
 */
public final class CdsProcessor extends BaseProcessor {

    public PacketFrame request;
    public CDSMessage currentPage;
    public CDSMessage previousPage;
    public CDSMessage.CDSItem[] selectedItems;
    /**
     * The item the UI put the focus on; it keeps the focus when the page order changes.
     */
    public CDSMessage.CDSItem lastItem;
    public AtomicBoolean paused = new AtomicBoolean(false);
    public AtomicBoolean released = new AtomicBoolean(false);
    public AtomicInteger sendCounter = new AtomicInteger(0);
    public AtomicInteger receiveCounter = new AtomicInteger(0);
    /**
     * Visible window the UI asked for (key -2), and the page counter written into the message.
     */
    public int startIndex;
    public int endIndex;
    public int pageIndex;
    /**
     * False while a frame carries the same items as the page before, so only their values
     * changed.
     */
    public boolean updated;
    public int pendingKey = -1;

    public CdsProcessor(DiagnosisContext context) {
        super(context, 10, true);
    }

    @Override
    public final void onStart(int lastProcessor) {
        released.set(false);
        paused.set(false);
        sendCounter.set(0);
        receiveCounter.set(0);
        pendingKey = -1;
        context.currentTask = this;
    }

    @Override
    public final void onStop(int nextProcessor) {
        released.set(true);
        request = null;
        previousPage = null;
        if (context.currentTask == this) {
            context.currentTask = null;
        }
    }

    @Override
    public final void quickExit(PacketFrame packet) {
        streamQuickExit(packet);
    }

    @Override
    public final synchronized void onDavmMessage(DAVMServiceClient client, PacketFrame frame, DAVMNotification notification) {
        request = frame;
        receiveCounter.incrementAndGet();
        PacketFrame.FixedHeader header = frame.getHeader().getFixedHeader();
        // Mode 0xFF asks only for the window to read next.
        if (header.getMode() == 0xFF) {
            int count = currentPage == null || currentPage.items == null ? 0 : currentPage.items.length;
            int right = endIndex > 0 ? Math.min(endIndex, Math.max(count - 1, 0)) : Math.max(count - 1, 0);
            context.unlockByCds(0xFFF9, Math.min(startIndex, right), right);
            return;
        }

        CDSMessage page;
        try {
            page = readPage(frame);
        } catch (RuntimeException e) {
            // A body shorter than its header says: the page is dropped and the frame answered
            // with the back key, so the package does not wait on it.
            DiagLog.ee("%s bad live-data frame: %s", "PT_CDS", e.toString());
            context.unlockByCds(0xFFFC, 0, 0);
            return;
        }
        previousPage = currentPage;
        currentPage = page;
        updated = !sameItems();
        if (updated) {
            pageIndex++;
        }
        currentPage.index = pageIndex;
        markSelected();
        context.setCdsMessage(currentPage);

        if (!paused.get()) {
            // A page with the same items only sends its visible window.
            String json = updated ? currentPage.toJsonString() : currentPage.toJsonString(true);
            sendBodyAndCode(json, 10);
            sendCounter.incrementAndGet();
            record();
            export();
        }
        reply(header);
    }

    /**
     * Layout as described on the class; the frame's flag byte carries the button bits.
     */
    public final CDSMessage readPage(PacketFrame frame) {
        PacketFrame.FixedHeader header = frame.getHeader().getFixedHeader();
        CDSMessage page = new CDSMessage();
        page.title = CommonUtils.deleteSpecifiedCharactersForJsonFast(frame.getHeader().getTitle());
        page.createTime = System.currentTimeMillis();
        page.winLeftIndex = header.getLeftIndex();
        page.winRightIndex = header.getRightIndex();
        int buttons = androidx.activity.b_2.e(frame);
        ByteUtils.ByteReader reader = new ByteUtils.ByteReader();
        reader.reset(frame.getBody(), frame.getBodyIndex());
        int count = header.getItemCount();
        page.items = new CDSMessage.CDSItem[count];
        for (int i = 0; i < count; i++) {
            CDSMessage.CDSItem item = new CDSMessage.CDSItem();
            item.index = i;
            item.hexid = CommonUtils.byteArrayToHexString(reader.readBytes());
            item.id = item.hexid;
            item.name = CommonUtils.deleteSpecifiedCharactersForJsonFast(reader.readString("UTF-8"));
            item.value = CommonUtils.deleteSpecifiedCharactersForJsonFast(reader.readString("UTF-8"));
            item.unit = reader.readString("UTF-8");
            item.createTime = page.createTime;
            page.items[i] = item;
        }
        page.hasHelpBtn = (buttons & 0x01) != 0;
        page.hasUserBtn1 = (buttons & 0x02) != 0;
        page.hasUserBtn2 = (buttons & 0x04) != 0;
        page.hasReference = (buttons & 0x08) != 0;
        page.showRefBtn = page.hasReference;
        if (page.hasUserBtn1) {
            page.userBtn1Text = reader.readString("UTF-8");
        }
        if (page.hasUserBtn2) {
            page.userBtn2Text = reader.readString("UTF-8");
        }
        return page;
    }

    /**
     * True when the previous page had the same number of items and each of them is found again
     * by hexid.
     */
    public final boolean sameItems() {
        if (previousPage == null || previousPage.items == null || currentPage.items == null
                || previousPage.items.length != currentPage.items.length) {
            return false;
        }
        for (int i = 0; i < previousPage.items.length; i++) {
            if (!IntStream.range(0, currentPage.items.length).anyMatch(new HexIdIndexPredicate(this, i, 0))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Items the UI selected (type 102 input) stay checked on every page that carries them.
     */
    public final void markSelected() {
        if (selectedItems == null) {
            return;
        }
        for (int i = 0; i < currentPage.items.length; i++) {
            currentPage.items[i].isChecked = Arrays.stream(selectedItems).anyMatch(new MatchPredicate(this, i, 0));
        }
    }

    /**
     * While recording is on, every page shown also goes to the CSV recorder.
     */
    public final void record() {
        CsvRecorder recorder = context.csvRecorder;
        if (context.canDataStreamRecord && recorder != null && recorder.recording != null && recorder.recording.get()) {
            recorder.messageQueue.offer(currentPage.copy());
        }
    }

    /**
     * While a live-data export runs, every page shown also goes to its CSV file.
     */
    public final void export() {
        DataStreamCsvExporter exporter = context.exporter;
        if (exporter != null) {
            try {
                exporter.export(currentPage);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The frame's left index is kept inside the window the UI asked for; the focus is the item the
     * UI last focused when it is still on the page, else the frame's own.
     */
    public final void reply(PacketFrame.FixedHeader header) {
        int key = 0xFFF9;
        if (pendingKey != -1) {
            key = pendingKey;
            pendingKey = -1;
        }
        int left = header.getLeftIndex();
        if (endIndex > 0) {
            left = Math.max(startIndex, Math.min(left, endIndex));
        }
        int focus = header.getRightIndex();
        if (lastItem != null && lastItem.hexid != null) {
            for (int i = 0; i < currentPage.items.length; i++) {
                if (lastItem.hexid.equals(currentPage.items[i].hexid)) {
                    focus = i;
                    break;
                }
            }
        }
        context.unlockByCds(key, left, focus);
        if (key == 0xFFFC) {
            // Leaving the page: the next one starts from scratch.
            startIndex = 0;
            endIndex = 0;
            lastItem = null;
            selectedItems = null;
            previousPage = null;
        }
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient client, PacketFrame frame, DummyDAVMNotification notification) {
        onDavmMessage(null, frame, null);
    }

    /**
     * -101/-102 stop and start the stream to the UI, -2 sets the window (first, last), -1 the
     * focused item; type 102 carries the hexids of the selected items. Any other key answers the
     * next frame.
     */
    @Override
    public final synchronized boolean onUserInput(UserInput input) {
        int key = input.getKey();
        String[] parameters = input.getParameters();
        if (input.getPtType() == 102) {
            if (parameters == null) {
                selectedItems = null;
            } else {
                selectedItems = new CDSMessage.CDSItem[parameters.length];
                for (int i = 0; i < parameters.length; i++) {
                    selectedItems[i] = new CDSMessage.CDSItem();
                    selectedItems[i].hexid = parameters[i];
                }
            }
            return true;
        }
        switch (key) {
            case -102:
                paused.set(false);
                return true;
            case -101:
                paused.set(true);
                return true;
            case -2:
                if (parameters != null && parameters.length == 2) {
                    startIndex = Integer.valueOf(parameters[0]);
                    endIndex = Integer.valueOf(parameters[1]);
                }
                return true;
            case -1:
                if (parameters != null && parameters.length > 0 && currentPage != null && currentPage.items != null) {
                    int index = Integer.valueOf(parameters[0]);
                    if (index >= 0 && index < currentPage.items.length) {
                        lastItem = currentPage.items[index];
                    }
                }
                return true;
            default:
                pendingKey = key;
                return true;
        }
    }
}
