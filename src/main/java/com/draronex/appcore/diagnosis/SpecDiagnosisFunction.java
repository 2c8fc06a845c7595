/*
 * Turns spec frames into a SpecMessage with a topological diagram, sends them to the UI as code 37
 * JSON, and answers each frame through context.unlockByCds. onDavmMessage reads items, buttons, a
 * diagram JSON string and optional DTC data in that order, then calls accept, which sends full
 * diagrams while diffBudget lasts and afterwards only what mergeDiagram finds changed since the
 * previous one. onUserInput stores input plus selection and window values that later frames and
 * sendSelection read. Methods sharing this state lock on the instance, and onStart must run first
 * because it creates the atomic counters.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.ACTMessage;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.LinesDTO;
import com.draronex.appcore.diagnosis.message.NodesDTO;
import com.draronex.appcore.diagnosis.message.PromptDTO;
import com.draronex.appcore.diagnosis.message.SpecMessage;
import com.draronex.appcore.diagnosis.message.TopologicalDiagramBean;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.ByteUtils.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import androidx.activity.b_2;
import app.dummy.DavmDummyServiceClient;
import java.util.function.Consumer;
import app.context.ItemFilter;
import app.vci.PacketFrame;

import io.netty.util.internal.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class SpecDiagnosisFunction extends BaseProcessor implements Consumer<SpecMessage> {

    public SpecMessage specMessage;
    /**
     * Row chosen by the user, -1 when none; used as the right index when a frame carries 65535
     * there, and reset to -1 after every parsed frame.
     */
    public AtomicInteger pendingSelect;
    public int rightIndex;
    /**
     * Window bounds set by key -2 input; while either is non-zero, sendSelection clamps the
     * reported index into them, and mode-255 frames derive their reply range from them.
     */
    public AtomicInteger minIndex;
    public AtomicInteger maxIndex;
    /**
     * Item count of the current frame; lastCount keeps the previous one so a shrinking list can be
     * detected.
     */
    public int itemCount;
    public int lastCount = 0;
    public ByteReader responseReader;
    /**
     * Set when the list got shorter than in the previous frame, copied into the next diagram's
     * showMode and then cleared.
     */
    public boolean showModePending;
    /**
     * Frames still sent as a full diagram before diffing starts: 6 initially, 5 after a reset.
     * Example: from 6, six full sends bring it to 0 and the seventh diagram is merged against the
     * previous one.
     */
    public int diffBudget = 6;
    /**
     * Latest user input; sendSelection uses its key once and consumes it.
     */
    public UserInput pendingInput;
    /**
     * Unmerged copy of the last diagram sent, the baseline for mergeDiagram; null forces a full
     * send.
     */
    public TopologicalDiagramBean lastDiagram;
    /**
     * True after a status-0 diagram was notified; further status-0 new-format diagrams are then
     * held back until onStart or onUserInput clears it.
     */
    public boolean wasNotified = false;

    public SpecDiagnosisFunction(DiagnosisContext context) {
        super(context, 37, true);
    }

    /**
     * Answers the current frame with key 65529 unless a valid pending input carries a key other
     * than -1 or -2; that input is consumed either way, so its key is sent only once.
     */
    public final synchronized void sendSelection(int index, int rightIndex) {
        int key = 65529;
        if (pendingInput != null && pendingInput.isValid()) {
            if (pendingInput.getKey() != -1 && pendingInput.getKey() != -2) {
                key = pendingInput.getKey();
            }
            pendingInput.consume();
        }

        int minIdx = minIndex.get();
        int maxIdx = maxIndex.get();
        // Clamping applies only when a window is set. With min 5 and max 15, index 2 becomes 5 and
        // index 20 becomes 15.
        if (minIdx > 0 || maxIdx > 0) {
            if (index < minIdx) {
                index = minIdx;
            } else if (index >= maxIdx) {
                index = maxIdx;
            }
        }

        context.unlockByCds(key, index, rightIndex);
        // Keys 0 and 65532 drop the baseline so the next diagram is sent in full; 65532 also
        // resets the window, selection and item count and restores the full-send budget to 5.
        if (key == 0 || key == 65532) {
            lastDiagram = null;
        }
        if (key == 65532) {
            minIndex.set(0);
            maxIndex.set(0);
            pendingSelect.set(-1);
            itemCount = 0;
            diffBudget = 5;
        }
    }

    @Override
    public final synchronized void accept(SpecMessage message) {
        if (message == null) {
            return;
        }

        String body = null;
        if (message.topologicalDiagramBean != null) {
            // The copy is taken before mergeDiagram strips unchanged parts, so the next frame is
            // compared against the complete diagram.
            TopologicalDiagramBean copy = message.topologicalDiagramBean.copy();
            // Diffing needs both a baseline and a used-up budget; an empty merge result, which
            // mergeDiagram returns on any exception, falls back to the full copy.
            if (lastDiagram != null && diffBudget == 0) {
                body = mergeDiagram(message.topologicalDiagramBean);
                if (StringUtil.isNullOrEmpty(body)) {
                    body = JSON.toJSONString(copy);
                }
            } else {
                body = JSON.toJSONString(message.topologicalDiagramBean);
                if (diffBudget >= 1) {
                    diffBudget--;
                }
            }
            lastDiagram = copy;
        } else {
            body = message.toJsonString();
        }

        // A status-0 new-format diagram is notified only once until wasNotified is cleared;
        // messages without a diagram, with another status, or with isNew 0 are always sent.
        if (message.topologicalDiagramBean == null || message.topologicalDiagramBean.status != 0 || !wasNotified || message.isNew == 0) {
            context.getDiagnosticMessage().setBody(body);
            context.getDiagnosticMessage().setCode(37);
            context.notifyMessageArrived();
            wasNotified = message.topologicalDiagramBean != null && message.topologicalDiagramBean.status == 0;
        }

        // Recycled only after its JSON body has been built.
        message.recycle();
    }

    /**
     * Reads one UTF-8 label and one enabled byte per button; each button's key is its position and
     * its label is cleaned for JSON.
     */
    public final void readButtons(ByteReader reader, PacketFrame packet) {
        int buttonCount = b_2.e(packet);
        specMessage.buttons = new DTCMessage.ButtonItem[buttonCount];
        for (int i = 0; i < buttonCount; i++) {
            DTCMessage.ButtonItem button = new DTCMessage.ButtonItem();
            button.key = i;
            button.mask = 0;
            button.text = CommonUtils.deleteSpecifiedCharactersForJsonFast(reader.readString("UTF-8"));
            button.enabled = reader.readByte() != 0;
            specMessage.buttons[i] = button;
        }
    }

    @Override
    public final void onDavmMessage(DAVMServiceClient serviceClient, PacketFrame packet, DAVMNotification notification) {
        // Mode 255: report the window range without rebuilding the message
        if (packet.getHeader().getParams().getMode() == 255) {
            synchronized (this) {
                int minVal = minIndex.get();
                int maxVal = maxIndex.get();
                int endIndex = 10;
                // No frame data is parsed and the window is left as is. Example: 25 items with no
                // window give 0..10, 4 items give 0..4, a window ending at 12 gives 0..12, one
                // ending at 30 is capped to 25; a start at or past the count falls back to 0.
                if (itemCount <= 0) {
                    minVal = 0;
                    endIndex = 0;
                } else {
                    if (minVal >= itemCount) {
                        minVal = 0;
                    }
                    if (maxVal < itemCount) {
                        if (maxVal == 0) {
                            if (itemCount > 10) {
                                endIndex = 10;
                            } else {
                                endIndex = itemCount;
                            }
                        } else {
                            endIndex = maxVal;
                        }
                    } else {
                        endIndex = itemCount;
                    }
                }
                context.unlockByCds(65529, minVal, endIndex);
                return;
            }
        }

        synchronized (this) {
            minIndex.get();
            maxIndex.get();
            // A fresh message per frame; accept recycles it and the field is cleared at the end of
            // this block.
            specMessage = SpecMessage.newInstance();
            specMessage.title = CommonUtils.deleteSpecifiedCharactersForJsonFast(packet.getHeader().getTitle());
            itemCount = packet.getHeader().getParams().getItemCount();
            // Example: 8 items in the last frame and 5 now set showModePending.
            showModePending = lastCount > itemCount;
            lastCount = itemCount;

            boolean isUpdate = true;
            // The reader is reused across frames and pointed at this frame's data each time.
            if (responseReader == null) {
                responseReader = new ByteReader();
            }
            responseReader.data = packet.getData();
            responseReader.position = packet.getDataOffset();

            if (itemCount > 0) {
                // If any item fails to parse, buttons, diagram and DTC data are not read and
                // nothing reaches the UI, but the frame is still answered below.
                isUpdate = readItems(responseReader);
            } else {
                specMessage.items = new ACTMessage.ACTItem[0];
                minIndex.set(0);
                maxIndex.set(0);
                pendingSelect.set(-1);
            }

            // Right index precedence: the frame's value unless it is 65535, then a pending
            // selection, otherwise the previous rightIndex is kept.
            if (packet.getHeader().getParams().getRightIndex() != 65535) {
                rightIndex = packet.getHeader().getParams().getRightIndex();
            } else if (pendingSelect.get() > -1) {
                rightIndex = pendingSelect.get();
            }
            pendingSelect.set(-1);

            if (isUpdate) {
                // These reads must stay in this order because each advances the shared reader:
                // buttons, the diagram JSON string, then DTC data, which also needs the items
                // already filled.
                readButtons(responseReader, packet);
                String diagramJson = responseReader.readString("UTF-8");
                readDtcInfo(responseReader, packet);
                specMessage.winLeftIndex = packet.getHeader().getParams().getLeftIndex();
                specMessage.winRightIndex = rightIndex;

                specMessage.topologicalDiagramBean = new TopologicalDiagramBean();
                specMessage.topologicalDiagramBean.title = specMessage.title;
                specMessage.topologicalDiagramBean.promptDTO = JSON.parseObject(diagramJson, PromptDTO.class);
                specMessage.topologicalDiagramBean.winLeftIndex = specMessage.winLeftIndex;
                specMessage.topologicalDiagramBean.winRightIndex = rightIndex;
                // Copied into ArrayLists because mergeDiagram removes elements from these lists,
                // which the fixed-size lists from Arrays.asList would reject.
                specMessage.topologicalDiagramBean.items = new ArrayList<>(Arrays.asList(specMessage.items));
                specMessage.topologicalDiagramBean.buttons = new ArrayList<>(Arrays.asList(specMessage.buttons));
                specMessage.topologicalDiagramBean.showMode = showModePending;
                showModePending = false;
                specMessage.topologicalDiagramBean.isNew = specMessage.isNew;
                specMessage.topologicalDiagramBean.status = specMessage.status;
                specMessage.topologicalDiagramBean.dtcCount = specMessage.dtcCount;
                specMessage.topologicalDiagramBean.dtcItems = specMessage.dtcItems;
                specMessage.topologicalDiagramBean.isUpdate = specMessage.isUpdate;
                specMessage.topologicalDiagramBean.updateIndex = specMessage.updateIndex;

                accept(specMessage);
            }

            // Every non-255 frame, parsed or not, is answered with the frame's left index and the
            // resolved right index.
            sendSelection(packet.getHeader().getParams().getLeftIndex(), rightIndex);
            specMessage = null;
        }
    }

    /**
     * Removes in place from the first list each node for which the second list has an element
     * passing all seven NodesFilter checks, and returns that same list; a null or empty first list
     * is returned untouched, otherwise the second must not be null. mergeDiagram passes the
     * current line's nodes first, so nodes already in the previous line drop out.
     */
    public static List<NodesDTO> removeMatchingNodes(List<NodesDTO> oldNodes, List<NodesDTO> newNodes) {
        if (oldNodes == null || oldNodes.size() == 0) {
            return oldNodes;
        }

        Iterator<NodesDTO> iterator = oldNodes.iterator();
        while (iterator.hasNext()) {
            NodesDTO node = iterator.next();
            boolean exists = newNodes.stream().filter(new NodesFilter(node, 0)).filter(new NodesFilter(node, 1)).filter(new NodesFilter(node, 2)).filter(new NodesFilter(node, 3)).filter(new NodesFilter(node, 4)).filter(new NodesFilter(node, 5)).filter(new NodesFilter(node, 6)).count() > 0;
            if (exists) {
                iterator.remove();
            }
        }
        return oldNodes;
    }

    /**
     * Removes in place from the second list each item matched by some element of the first under
     * all four ActItemPredicate checks, and returns the second list; mergeDiagram passes the
     * current items second, so unchanged items are left out of the send.
     */
    public static List<ACTMessage.ACTItem> removeMatchingActItems(List<ACTMessage.ACTItem> oldItems, List<ACTMessage.ACTItem> newItems) {
        Iterator<ACTMessage.ACTItem> iterator = newItems.iterator();
        while (iterator.hasNext()) {
            ACTMessage.ACTItem item = iterator.next();
            boolean exists = oldItems.stream().filter(new ActItemPredicate(item, 0)).filter(new ActItemPredicate(item, 1)).filter(new ActItemPredicate(item, 2)).filter(new ActItemPredicate(item, 3)).count() > 0;
            if (exists) {
                iterator.remove();
            }
        }
        return newItems;
    }

    /**
     * Strips from the diagram everything already sent with the previous one and
     * flags showMode when the structure changed.
     */
    public final String mergeDiagram(TopologicalDiagramBean diagram) {
        String result;
        try {
            if (lastDiagram != null && diagram != null) {
                if (lastDiagram.items != null && diagram.items != null) {
                    // A changed item count keeps all items and only sets showMode; equal counts
                    // drop items that match the previous ones.
                    if (diagram.items.size() != lastDiagram.items.size()) {
                        diagram.showMode = true;
                    } else {
                        List<ACTMessage.ACTItem> cachedItems = lastDiagram.items;
                        List<ACTMessage.ACTItem> currentItems = diagram.items;
                        currentItems = removeMatchingActItems(cachedItems, currentItems);
                        diagram.items = currentItems;
                    }
                }

                if (lastDiagram.promptDTO != null && diagram.promptDTO != null) {
                    // A different prompt name, or forks appearing where the previous diagram had
                    // none, returns the diagram at once without stripping any lines.
                    if (!diagram.promptDTO.getName().equals(lastDiagram.promptDTO.getName())) {
                        return JSON.toJSONString(diagram);
                    }

                    if (!ArrayUtil.isNullOrEmpty(diagram.promptDTO.getForks())) {
                        if (ArrayUtil.isNullOrEmpty(lastDiagram.promptDTO.getForks())) {
                            return JSON.toJSONString(diagram);
                        }

                        for (PromptDTO promptDto : diagram.promptDTO.getForks()) {
                            // Forks are paired through ItemFilter; unpaired forks, or pairs
                            // lacking lines on either side, are left as they are.
                            PromptDTO matchedPrompt = (PromptDTO) lastDiagram.promptDTO.getForks().stream().filter(new ItemFilter(promptDto, 1)).findFirst().orElse(null);
                            if (matchedPrompt == null || ArrayUtil.isNullOrEmpty(promptDto.getLines()) || ArrayUtil.isNullOrEmpty(matchedPrompt.getLines())) {
                                continue;
                            }
                            if (matchedPrompt.getLines().size() != promptDto.getLines().size()) {
                                diagram.showMode = true;
                            }

                            for (LinesDTO matchedLine : matchedPrompt.getLines()) {
                                // Each previous line is paired with a current line; a changed node
                                // count sets showMode only when the previous line had nodes, and
                                // matching nodes are then removed from the current line.
                                LinesDTO currentLine = (LinesDTO) promptDto.getLines().stream().filter(com.alibaba.fastjson2.util.c_2.e).filter(new LinesNameMatcher(matchedLine, 0)).findFirst().orElse(null);
                                if (currentLine != null && !ArrayUtil.isNullOrEmpty(currentLine.getNodes())) {
                                    if (currentLine.getNodes().size() != matchedLine.getNodes().size() && matchedLine.getNodes().size() > 0) {
                                        diagram.showMode = true;
                                    }
                                    currentLine.setNodes(removeMatchingNodes(currentLine.getNodes(), matchedLine.getNodes()));
                                }
                            }
                        }
                    } else if (!ArrayUtil.isNullOrEmpty(diagram.promptDTO.getLines()) && !ArrayUtil.isNullOrEmpty(lastDiagram.promptDTO.getLines())) {
                        // Without forks the top-level lines are compared the same way, skipping
                        // previous lines that have no name.
                        for (LinesDTO matchedLine : lastDiagram.promptDTO.getLines()) {
                            if (StringUtil.isNullOrEmpty(matchedLine.getName())) {
                                continue;
                            }

                            LinesDTO currentLine = (LinesDTO) diagram.promptDTO.getLines().stream().filter(com.alibaba.fastjson2.util.c_2.f).filter(new LinesNameMatcher(matchedLine, 1)).findFirst().orElse(null);
                            if (currentLine == null || currentLine.getNodes() == null || matchedLine.getNodes() == null) {
                                continue;
                            }

                            if (currentLine.getNodes().size() != matchedLine.getNodes().size() && matchedLine.getNodes().size() > 0) {
                                diagram.showMode = true;
                            }
                            currentLine.setNodes(removeMatchingNodes(currentLine.getNodes(), matchedLine.getNodes()));
                        }
                    }
                }
            }

            result = JSON.toJSONString(diagram);
        } catch (Exception e) {
            // Any exception yields an empty string, which accept replaces with the full copy.
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Fills one ACTItem per itemCount entry: a byte block that is read and skipped, then name,
     * value and unit strings cleaned for JSON, with the position as id. Returns false at the first
     * failure, leaving later entries null.
     */
    public final boolean readItems(ByteReader reader) {
        specMessage.items = null;
        specMessage.items = new ACTMessage.ACTItem[itemCount];

        for (int i = 0; i < specMessage.items.length; i++) {
            ACTMessage.ACTItem item = new ACTMessage.ACTItem();
            try {
                reader.readBytes();
                item.id = i;
                item.name = CommonUtils.deleteSpecifiedCharactersForJsonFast(reader.readString("UTF-8"));
                item.value = CommonUtils.deleteSpecifiedCharactersForJsonFast(reader.readString("UTF-8"));
                item.unit = CommonUtils.deleteSpecifiedCharactersForJsonFast(reader.readString("UTF-8"));
                specMessage.items[i] = item;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public final void readDtcInfo(ByteReader reader, PacketFrame packet) {
        // Only frames whose header info is "@NEWUIDATA1" carry the extended block; for others the
        // fields below stay 0 or null and isNew stays 0.
        boolean hasDtcInfo = packet.getHeader().getInfo().equals("@NEWUIDATA1");
        specMessage.isNew = 0;
        specMessage.status = 0;
        specMessage.isUpdate = 0;
        specMessage.updateIndex = 0;
        specMessage.dtcCount = 0;
        specMessage.dtcItems = null;

        if (!hasDtcInfo) {
            return;
        }

        specMessage.isNew = 1;
        // Layout: a status byte, one unsigned 16-bit status per item, an update byte, and when
        // that is 1 an update index, a DTC count and five UTF-8 strings per DTC.
        specMessage.status = reader.readByte();
        for (int i = 0; i < specMessage.items.length; i++) {
            specMessage.items[i].status = reader.readUInt16();
        }

        specMessage.isUpdate = reader.readByte();
        specMessage.updateIndex = 0;
        specMessage.dtcCount = 0;
        specMessage.dtcItems = null;

        if (specMessage.isUpdate == 1) {
            specMessage.updateIndex = reader.readUInt16();
            specMessage.dtcCount = reader.readUInt16();
            specMessage.dtcItems = null;
            // A zero count leaves dtcItems null.
            if (specMessage.dtcCount <= 0) {
                return;
            }

            specMessage.dtcItems = new SpecMessage.DtcItem[specMessage.dtcCount];
            for (int i = 0; i < specMessage.dtcCount; i++) {
                SpecMessage.DtcItem dtcItem = new SpecMessage.DtcItem();
                dtcItem.code = reader.readString("UTF-8");
                dtcItem.text = reader.readString("UTF-8");
                dtcItem.status = reader.readString("UTF-8");
                dtcItem.help = reader.readString("UTF-8");
                dtcItem.info = reader.readString("UTF-8");
                specMessage.dtcItems[i] = dtcItem;
            }
        }
    }

    @Override
    public final void quickExit(PacketFrame packet) {
        streamQuickExit(packet);
    }

    @Override
    public final void onPackageInfo(DiagnosticPackageInfo packageInfo) {
        // A new package discards any input not yet answered.
        pendingInput = null;
    }

    @Override
    public final void onStart(int cause) {
        wasNotified = false;
        if (minIndex == null) {
            minIndex = new AtomicInteger(0);
        }
        if (maxIndex == null) {
            maxIndex = new AtomicInteger(0);
        }
        if (pendingSelect == null) {
            pendingSelect = new AtomicInteger(-1);
        }
        rightIndex = 0;
        itemCount = 0;
    }

    @Override
    public final void onStop(int cause) {
        // Only these stop causes drop the diagram baseline; after other stops diffing continues
        // against the last diagram.
        if (cause == 4 || cause == 15 || cause == 17 || cause == 20) {
            lastDiagram = null;
        }
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient dummyServiceClient, PacketFrame packet,
            DummyDAVMNotification notification) {
        // Dummy frames are parsed the same way, with no client or notification.
        onDavmMessage(null, packet, null);
    }

    @Override
    public final synchronized boolean onUserInput(UserInput userInput) {
        // Stored for sendSelection, which sends its key once unless it is consumed here; input
        // without parameters is only stored.
        pendingInput = userInput;
        boolean hasParameters = userInput.getParameters() != null && userInput.getParameters().length > 0;
        // Clearing wasNotified lets the next diagram reach the UI even if its status is 0.
        wasNotified = false;
        if (hasParameters) {
            // Key -1 records a selected row and key -2 with two values sets the window; both are
            // consumed here, so sendSelection falls back to 65529 for them.
            if (userInput.getKey() == -1) {
                pendingSelect.set(Integer.valueOf(userInput.getParameters()[0]));
                pendingInput.consume();
            } else if (userInput.getKey() == -2 && userInput.getParameters().length == 2) {
                minIndex.set(Integer.valueOf(userInput.getParameters()[0]));
                maxIndex.set(Integer.valueOf(userInput.getParameters()[1]));
                pendingInput.consume();
            }

            // Keys 0, 65532 and 2 restart full diagram sends: no baseline and a budget of 5.
            if (userInput.getKey() == 0 || userInput.getKey() == 65532 || userInput.getKey() == 2) {
                lastDiagram = null;
                diffBudget = 5;
            }

            // Keys 0 to 10 with exactly one value also record it as the pending selection, while
            // the key itself is still sent by sendSelection.
            if (userInput.getKey() >= 0 && userInput.getKey() <= 10 && userInput.getParameters().length == 1) {
                pendingSelect.set(Integer.valueOf(userInput.getParameters()[0]));
            }
        }
        return true;
    }

}
