/*
 * Turns each diagnostic frame of item/value/unit rows into an ACTMessage, sends it to the UI as
 * JSON with code 11, then replies through unlockByCds. The reply carries a key, a window index and
 * the focus index. A frame whose fixed-header mode is 0xFF is not parsed; it is only answered with
 * a visible index range. The UI sets that range and the focus through onUserInput, and
 * onDavmMessage reads them on the next frame. onStart must run before any frame arrives, because
 * it creates the AtomicInteger fields and the ActMessageImprover that onDavmMessage uses.
 */
package com.draronex.appcore.diagnosis;

import android.util.Log;

import app.context.QueueConsumer;
import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;

import androidx.activity.b_2;

import com.draronex.appcore.diagnosis.message.ACTMessage;
import com.draronex.appcore.diagnosis.message.ActMessageImprover;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.FocusIndexInfo;
import com.draronex.appcore.diagnosis.message.SpecMessage;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class ActDataHandler
        extends BaseProcessor
        implements QueueConsumer<ACTMessage> {
    /**
     * Visible range sent by the UI under key -2. Both start at 0 from onStart and are set back to
     * 0 when a frame has no items or when the reply key is 0xFFFC.
     */
    public AtomicInteger minIndex;
    public AtomicInteger maxIndex;
    /**
     * Focus index requested by the UI under key -1. A value of -1 means none is pending; each
     * parsed frame clears it after use.
     */
    public AtomicInteger pendingFocusIndex;
    public ACTMessage actMessage;
    /**
     * Item count of the last parsed frame. The mode-0xFF branch uses it to bound its range, and
     * onStop sets it to 0.
     */
    public int itemCount;
    /**
     * Set by onStart and by a key -1 input. It lets the next accept call through even if it would
     * be dropped as a repeat.
     */
    public boolean skipNextUpdate = false;
    public boolean previousWasNewEmpty = false;

    public ByteUtils.ByteReader payloadReader;
    public ActMessageImprover actImprover;
    public ACTMessage.ACTItem[] actItems;
    public FocusIndexInfo focusInfo;
    public DTCMessage.ButtonItem[] buttonItems;
    public String[] buttonTexts;
    public com.draronex.appcore.diagnosis.message.UserInput userInput;

    public ActDataHandler(DiagnosisContext context) {
        super(context, 11, true);
    }

    @Override
    public final void accept(ACTMessage message) {
        // Drops a message that is new-format, not an update and has status 0 when the previous
        // accepted message was the same kind. The drop happens only if skipNextUpdate is not set.
        if (!skipNextUpdate && message.isNew ==1 && message.isUpdate == 0&&message.status==0&&previousWasNewEmpty){
             return;
        }

        skipNextUpdate = false;
        
        // Recorded after the drop check, so a chain of such messages sends only the first until
        // skipNextUpdate is set again.
        previousWasNewEmpty = (message.isNew == 1 && message.isUpdate == 0&&message.status==0);
        
        // buttonTexts holds the per-button JSON cached by onDavmMessage and is passed in so it is
        // not rebuilt here.
        String json = message.toJsonString(buttonTexts);
        context.getDiagnosticMessage().setBody(json);
        context.getDiagnosticMessage().setCode(11);
        context.notifyMessageArrived();
        message.recycle();
    }

    @Override
    public final void onDavmMessage(DAVMServiceClient client, PacketFrame frame, DAVMNotification notif) {
        int quit;
        if (frame.getHeader().getFixedHeader().getMode() == 0xFF) {

            int min = 0;
            int max;

            // Range example: itemCount 25, minIndex 3, maxIndex 12 gives min 3 and max 12, then 13
            // because 13 <= 25. With maxIndex 0 and itemCount 7, max is 7 and stays 7. With
            // maxIndex 0 and itemCount 30, max is 10 and then 11. A start at or past itemCount
            // falls back to 0.
            if (itemCount > 0) {

                int start = minIndex.get();

                int end = maxIndex.get();

                if (start < itemCount) {
                    min = start;
                }

                max = 10;
                if (end < itemCount) {
                    if (end != 0) {
                        max = end;
                    } else if (itemCount <= 10) {
                        max = itemCount;
                    }
                } else {
                    max = itemCount;
                }

                if (max + 1 <= itemCount) {
                    max += 1;
                }

            } else {
                max = 0;
            }

            context.unlockByCds(0xFFF9, min, max);
            return;
        }

        int minIdx = minIndex.get();
        int maxIdx = maxIndex.get();

        // A fresh message per frame. accept recycles it, or the else branch does when parsing
        // fails.
        actMessage = ACTMessage.newInstance();
        actMessage.title = CommonUtils.deleteSpecifiedCharactersForJsonFast(frame.getHeader().getTitle());
        itemCount = frame.getHeader().getFixedHeader().getItemCount();

        // One reader is kept and re-pointed at each frame body, so only its data and position need
        // resetting.
        if (payloadReader == null) {
            payloadReader = new ByteUtils.ByteReader();
        }

        ByteUtils.ByteReader reader = payloadReader;
        reader.data = frame.getBody();
        reader.position = frame.getBodyIndex();

        boolean ok = true;
        // ---- 解析所有 ACTItem ----
        if (itemCount > 0) {
            ByteUtils.ByteReader mpr = reader;
            // Item objects are reused while the count stays the same, and every field is
            // overwritten below. The id is always the index.
            if (actItems == null || actItems.length != itemCount) {
                actItems = null;
                actItems = new ACTMessage.ACTItem[itemCount];
            }
            try {
                for (int i = 0; i < itemCount; i++) {

                    ACTMessage.ACTItem item = actItems[i];
                    if (item == null) {
                        item = new ACTMessage.ACTItem();
                        actItems[i] = item;
                    }
                    // Consumes a leading byte field for each item; its content is not kept.
                    mpr.readBytes();
                    item.id = i;
                    item.name = CommonUtils.deleteSpecifiedCharactersForJsonFast(mpr.readString("UTF-8"));
                    item.value = CommonUtils.deleteSpecifiedCharactersForJsonFast(mpr.readString("UTF-8"));
                    item.unit = mpr.readString("UTF-8");
                }
            } catch (Exception e) {
                // On a parse failure nothing is sent to the UI. The unlock reply below is still
                // sent.
                ok = false;
                Log.d("ACT", "error: " + e.getMessage());
            }

        } else {
            // Zero items clears the window, the pending focus and the improver state, so a later
            // list starts fresh.
            actItems = new ACTMessage.ACTItem[0];
            actMessage.items = new ACTMessage.ACTItem[0];
            minIndex.set(0);
            maxIndex.set(0);
            pendingFocusIndex.set(-1);
            actImprover.reset();
        }

        if (focusInfo == null) {
            focusInfo = new FocusIndexInfo();
        }

        // A frame focus other than 0xFFFF wins. Otherwise a pending UI focus is used, and an index
        // past the end falls back to 0. For example, focus 7 with itemCount 5 becomes 0.
        if (frame.getHeader().getFixedHeader().getFocusIndex() != 0xFFFF) {
            focusInfo.focusIndex = frame.getHeader().getFixedHeader().getFocusIndex();
            focusInfo.focusIndexFromDiagnosisPackage = true;
        } else {
            if (pendingFocusIndex.get() > -1) {
                focusInfo.focusIndex = pendingFocusIndex.get();
                focusInfo.focusIndexFromDiagnosisPackage = false;
            }
            if (focusInfo.focusIndex >= itemCount) {
                focusInfo.focusIndex = 0;
                focusInfo.focusIndexFromDiagnosisPackage = true;
            }
        }

        pendingFocusIndex.set(-1);

        // ---- 解析按钮列表 ----
        if (ok) {

            ByteUtils.ByteReader mpr = reader;
            // Button arrays are reallocated only when the count changes. New items then have null
            // text, which forces their JSON to be built.
            int count = b_2.e(frame);
            if (buttonItems == null || buttonItems.length != count) {
                buttonItems = new DTCMessage.ButtonItem[count];
                buttonTexts = new String[count];
            }

            for (int i = 0; i < count; i++) {
                DTCMessage.ButtonItem item = buttonItems[i];
                if (item == null) {
                    item = new DTCMessage.ButtonItem();
                    buttonItems[i] = item;
                }

                item.key = i;
                item.mask = 0;
                String text = CommonUtils.deleteSpecifiedCharactersForJsonFast(mpr.readString("UTF-8"));
                boolean enabled = mpr.readByte() != 0;
                String oldText = item.text;
                // Rebuilds a button's cached JSON only when its text or enabled flag changed;
                // otherwise buttonTexts keeps the earlier string.
                if (oldText == null || !oldText.equals(text) || item.enabled != enabled) {

                    item.text = text;
                    item.enabled = enabled;
                    buttonTexts[i] = item.toJsonString();
                }
            }

            int showMode;
            List<ACTMessage.ACTItem> outList;
            // ---- 字段过滤 + 显示模式计算 ----
            actImprover.beginUpdateSession();
            actImprover.approve(actItems);
            actImprover.endUpdateSession();

            outList = actImprover.getShouldUpdateItems();

            showMode = actImprover.getShowMode();

            // ---- 创建输出数组并赋值 ----
            actMessage.showMode = showMode;
            actMessage.items = new ACTMessage.ACTItem[outList.size()];
            if (outList.size() > 0) {
                outList.toArray(actMessage.items);
            }

            ByteUtils.ByteReader p = reader;
            // Only frames tagged with this info string carry a trailing section after the buttons.
            // It holds a status byte, one uint16 status per item, an update flag and, when the
            // flag is 1, an update index and DTC records of five strings each.
            if (frame.getHeader().getInfo().equals("@NEWUIDATA1")) {
                actMessage.isNew = 1;
                actMessage.status = p.readByte();

                for (int i = 0; i < actItems.length; i++) {

                    actItems[i].status = p.readUInt16();
                }

                actMessage.isUpdate = p.readByte();
                actMessage.updateIndex = 0;
                actMessage.dtcCount = 0;
                actMessage.dtcItems = null;

                if (actMessage.isUpdate == 1) {
                    actMessage.updateIndex = p.readUInt16();
                    actMessage.dtcCount = p.readUInt16();

                    if (actMessage.dtcCount > 0) {
                        actMessage.dtcItems = new SpecMessage.DtcItem[actMessage.dtcCount];
                        for (int i = 0; i < actMessage.dtcCount; i++) {
                            SpecMessage.DtcItem item = new SpecMessage.DtcItem();
                            item.code = p.readString("UTF-8");
                            item.text = CommonUtils.deleteSpecifiedCharactersForJsonFast(p.readString("UTF-8"));
                            item.status = CommonUtils.deleteSpecifiedCharactersForJsonFast(p.readString("UTF-8"));
                            item.help = CommonUtils.deleteSpecifiedCharactersForJsonFast(p.readString("UTF-8"));
                            item.info = CommonUtils.deleteSpecifiedCharactersForJsonFast(p.readString("UTF-8"));
                            actMessage.dtcItems[i] = item;
                        }
                    }

                }
            } else {
                actMessage.isNew = 0;
                actMessage.status = 0;
                actMessage.isUpdate = 0;
                actMessage.updateIndex = 0;
                actMessage.dtcCount = 0;
                actMessage.dtcItems = null;
            }
            actMessage.winLeftIndex = frame.getHeader().getFixedHeader().getWindowIndex();
            // The outgoing message carries the frame's window index on the left and the resolved
            // focus index on the right.
            actMessage.winRightIndex = focusInfo.focusIndex;


            accept(actMessage);

            // Pauses 10 ms after posting before the unlock reply is sent.
            CommonUtils.sleep(10);
        }else {
            actMessage.recycle();
        }

        // The reply window is the frame's window index, clamped into the UI's visible range. For
        // example, window 15 with range 3..12 gives 12, and with range 0..0 any window gives 0.
        quit = frame.getHeader().getFixedHeader().getWindowIndex();

        int win = focusInfo.focusIndex;

        int lock = 0xFFF9;

        // A stored user key replaces the default 0xFFF9 unless it is -1. The input is consumed
        // either way, so it affects only one reply.
        if (userInput != null && userInput.isValid()) {
            if (userInput.getKey() != -1) {
                lock = userInput.getKey();
            }
            userInput.consume();
        }

        minIdx = minIndex.get();
        maxIdx = maxIndex.get();

        if (minIdx >= 0 || maxIdx >= 0) {

            if (quit < minIdx) {
                quit = minIdx;
            } else if (quit > maxIdx) {
                quit = maxIdx;
            }

        }

        context.unlockByCds(lock, quit, win);

        // After a 0xFFFC reply the window, focus, item count and improver are reset, as for an
        // empty list.
        if (lock == 0xFFFC) {
            minIndex.set(0);
            maxIndex.set(0);
            pendingFocusIndex.set(-1);
            itemCount = 0;
            if (actImprover != null) {
                actImprover.reset();
            }
        }
    }

    @Override
    public final void quickExit(PacketFrame frame) {
        streamQuickExit(frame);
    }

    @Override
    public final void onStart(int serviceId) {
        // skipNextUpdate lets the first message after a start through, and the flags are reset so
        // no earlier drop state carries over.
        skipNextUpdate = true;
        previousWasNewEmpty = false;

        if (minIndex == null) {
            minIndex = new AtomicInteger(0);
        }
        if (maxIndex == null) {
            maxIndex = new AtomicInteger(0);
        }
        if (pendingFocusIndex == null) {
            pendingFocusIndex = new AtomicInteger(-1);
        } else {
            pendingFocusIndex.set(-1);
        }
        if (actImprover == null) {
            actImprover = new ActMessageImprover();
        } else {
            actImprover.reset();
        }

        // Focus state survives a start only when the service id is 4.
        if (serviceId != 4) {
            if (focusInfo != null) {
                focusInfo.reset();
            }
        }

    }

    @Override
    public final void onStop(int serviceId) {
        // With itemCount 0, a following mode-0xFF frame is answered with the range 0..0.
        itemCount = 0;
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient client, PacketFrame frame, DummyDAVMNotification notif) {
        onDavmMessage(null, frame, null);
    }

    @Override
    public final boolean onUserInput(com.draronex.appcore.diagnosis.message.UserInput input) {
        userInput = input;
        // -1: 焦点索引；-2: 可见区间（起始, 结束）
        int key = input.getKey();
        // A focus input sets skipNextUpdate even without parameters, so the next accept is not
        // dropped.
        if (key == -1) {
            skipNextUpdate = true;
        }
        boolean hasParams = input.getParameters() != null && input.getParameters().length > 0;
        if (hasParams) {
            if (input.getKey() == -1) {
                // Parameters are parsed as decimal integers. The input is consumed here, so the
                // next frame replies with the default key.
                pendingFocusIndex.set(Integer.valueOf(input.getParameters()[0]));
                userInput.consume();
            } else if (input.getKey() == -2) {
                // A -2 input without exactly two parameters is left stored and unconsumed, and is
                // handled when the next frame's reply is built.
                if (input.getParameters().length == 2) {
                    minIndex.set(Integer.valueOf(input.getParameters()[0]));
                    maxIndex.set(Integer.valueOf(input.getParameters()[1]));
                    userInput.consume();
                }
            }
        }
        return true;
    }

}
