/*
 * Shows a file as 512-byte pages of hex and collects byte edits the user makes. onDavmMessage
 * reads a file path from the packet, opens a BlockFile on it or reuses the open one, and publishes
 * page 0 as a HexMessage with code 18. onUserInput works only while the stored packet's action is
 * 5, 6, 7, 17, 18 or 19. Key 102 jumps to another page with pending edits laid over it, key 65530
 * writes the pending edits into the file, and any key not handled earlier releases the file and
 * the edits and sends the packet back with that key. onStop releases the same state, but onStart
 * leaves pageReader and pendingEdits alone.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.HexMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.ByteUtils.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import app.archive.FileUtils.BlockFile;
import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;

import io.netty.buffer.ByteBufUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class HexViewFunction extends BaseProcessor {

    /**
     * Page currently on screen; its sourceFile is re-encoded when the packet is sent back after
     * key 65530.
     */
    public HexMessage lastMessage;
    public PacketFrame request;
    /**
     * Stays open between packets and is closed and replaced only when the packet names a different
     * path.
     */
    public BlockFile pageReader;
    /**
     * Raw list of HexMessage.HexInput, created only after the file opens. While it is null,
     * incoming edits are not kept.
     */
    public ArrayList pendingEdits;

    @Override
    public final void onStart(int previousState) {
        lastMessage = null;
        request = null;
    }

    @Override
    public final void onDavmMessage(DAVMServiceClient dc, PacketFrame message, DAVMNotification dn) {
        request = message;
        HexMessage hexMessage = new HexMessage();
        hexMessage.title = CommonUtils.deleteSpecifiedCharactersForJsonFast(message.getHeader().getTitle());
        ByteReader reader = new ByteReader();
        reader.data = message.getData();
        reader.position = message.getDataOffset();
        hexMessage.sourceFile = reader.readString("UTF-8");
        hexMessage.pageIndex = 0;
        // Must agree with the page offset arithmetic in the key 102 path, which multiplies the
        // page index by 512.
        hexMessage.pageSize = 512;
        if (!TextUtils.isEmpty(hexMessage.sourceFile)) {
            if (pageReader == null) {
                pageReader = new BlockFile(hexMessage.sourceFile);
            } else if (!pageReader.file.getAbsolutePath().equals(hexMessage.sourceFile)) {
                pageReader.stop();
                pageReader = new BlockFile(hexMessage.sourceFile);
            }

            // If the file fails to open, data stays null and the page falls through to the empty
            // case below.
            if (pageReader.start()) {
                if (pendingEdits == null) pendingEdits = new ArrayList();
                hexMessage.pageCount = pageReader.blockCount();
                hexMessage.data = pageReader.readBlock(hexMessage.pageIndex);
                hexMessage.hexData = CommonUtils.byteArrayToHexString(hexMessage.data);
            }
        }

        // An empty path or a failed open still sends a page, with empty data and empty hex, so the
        // JSON always carries both fields.
        if (hexMessage.data == null) {
            hexMessage.data = new byte[]{};
            hexMessage.hexData = "";
        }

        lastMessage = hexMessage;
        String json = hexMessage.toJsonString();
        context.getDiagnosticMessage().setBody(json);
        context.getDiagnosticMessage().setCode(18);
        context.notifyMessageArrived();
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient dc, PacketFrame message, DummyDAVMNotification dn) {
        onDavmMessage((DAVMServiceClient) null, message, (DAVMNotification) null);
    }

    @Override
    public final boolean onUserInput(UserInput userInput) {
        // Uses the action of the stored packet, and any action not listed makes the input go
        // unhandled (false).
        int code = request.getHeader().getAttributes().getAction();
        if (code != 5 && code != 6 && code != 7
                && code != 18 && code != 17 && code != 19) {
            return false;
        }

        int key = userInput.getKey();
        String[] params = userInput.getParameters();
        // 65530 with no parameters is taken (true), but nothing is written or sent.
        if ((params == null || params.length == 0) && key == 65530) {
            return true;
        }

        if (key == 65530) {
            // params[0] holds a JSON array of edits. They join the queue, and then the whole
            // queue, including edits carried in by page jumps, is written byte by byte at each
            // index. The list is not cleared here.
            List<HexMessage.HexInput> replaces = JSON.parseArray(params[0], HexMessage.HexInput.class);
            if (replaces.size() > 0 && pendingEdits != null) {
                pendingEdits.addAll(replaces);
            }

            if (pendingEdits != null && pendingEdits.size() > 0) {
                Iterator it = pendingEdits.iterator();
                while (it.hasNext()) {
                    HexMessage.HexInput edit = (HexMessage.HexInput) it.next();
                    long position = edit.index;
                    int value = edit.value;
                    //skip edits past the end of the file
                    if (position >= pageReader.length) {
                        continue;
                    }
                    try {
                        pageReader.accessFile.seek(position);
                        pageReader.accessFile.write(value);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // After the writes, the packet data becomes the file name encoded with the user's
            // culture, and control goes on to the send path at the end.
            String enc = getUserProfile().getCulture();
            byte[] fileName = encodeString(lastMessage.sourceFile, enc);
            request.setData(fileName);

        } else if (key == 100 || key == 101) {
            //nothing to do here
            return true;
        } else if (key == 102) {
            if (params == null || params.length == 0) {
                return true;
            }

            // A missing or unparsable parameter ends the input with no page change.
            HexMessage.AnyPageParameter parameter = JSON.parseObject(params[0], HexMessage.AnyPageParameter.class);
            if (parameter == null) {
                return true;
            }

            // Edits that come with a page jump are only queued; the file is written only on key
            // 65530.
            if (pendingEdits != null && parameter.data != null && parameter.data.length > 0) {
                for (HexMessage.HexInput datum : parameter.data) {
                    pendingEdits.add(datum);
                }
            }

            // A jump to the same page, or past the last page, keeps the queued edits but sends no
            // new page.
            if (parameter.from == parameter.to || parameter.to >= pageReader.blockCount()) {
                return true;
            }

            HexMessage hexMessage = new HexMessage();
            hexMessage.title = request.getHeader().getTitle();
            hexMessage.sourceFile = pageReader.file.getPath();
            hexMessage.pageIndex = parameter.to;
            hexMessage.pageSize = 512;
            hexMessage.pageCount = pageReader.blockCount();
            hexMessage.data = pageReader.readBlock(hexMessage.pageIndex);
            if (hexMessage.data == null) {
                hexMessage.data = new byte[]{};
                hexMessage.hexData = "";
            } else {
                //apply pending edits that fall inside this page
                if (pendingEdits != null && pendingEdits.size() > 0) {
                    // Example: page 2 covers file offsets 1024 up to 1024 plus the page length, so
                    // an edit at index 1030 changes data[6].
                    int fileStart = hexMessage.pageIndex * 512;
                    int fileEnd = fileStart + hexMessage.data.length;
                    HexMessage.HexInput edit;
                    for (Object pendingEdit : pendingEdits) {
                        edit = (HexMessage.HexInput) pendingEdit;
                        if (edit == null) continue;
                        if (edit.index >= fileStart && edit.index < fileEnd) {
                            // Only the copy on screen changes, and the value is masked to its low
                            // byte.
                            hexMessage.data[edit.index - fileStart] = (byte) (edit.value & 0xFF);
                        }
                    }
                }

                hexMessage.hexData = CommonUtils.byteArrayToHexString(hexMessage.data);
            }

            lastMessage = hexMessage;
            String json = hexMessage.toJsonString();
            context.getDiagnosticMessage().setBody(json);
            context.getDiagnosticMessage().setCode(18);
            context.notifyMessageArrived();
            return true;
        }

        // Reached after the 65530 writes and for every key not handled above. It drops the page,
        // the edits and the file, then writes the key into the packet, serializes the packet into
        // the context buffer and sends those bytes.
        lastMessage.data = null;
        lastMessage = null;
        if (pendingEdits != null) pendingEdits.clear();
        pendingEdits = null;
        if (pageReader != null) pageReader.stop();
        pageReader = null;
        androidx.activity.b_2.C(request, key);
        request.writeTo(this.context.buffer);
        androidx.activity.b_2.y(this.context.davmParameter);
        this.context.davmParameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
        context.sendMessage();
        return true;
    }

    @Override
    public final void onStop(int nextState) {
        lastMessage = null;
        request = null;
        // Closes the file so the next opening of this view starts fresh.
        if (pageReader != null) {
            pageReader.stop();
            pageReader = null;
        }
        pendingEdits = null;
    }

    public HexViewFunction(DiagnosisContext context) {
        super(context, 18, true);
    }
}
