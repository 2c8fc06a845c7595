/*
 * Parses a frame describing a table, with optional one-level sub-tables and buttons, into an
 * AdvancedListMessage. It sends the message to the UI as JSON with code 69, then unlocks with the
 * user's last key or 0xFFF9. A frame whose fixed-header state is 0xFF is not parsed. Instead, the
 * stored frame is rewritten with a one-byte body and sent back.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.AdvancedListMessage;
import com.draronex.appcore.diagnosis.message.AdvancedListTable;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;
import diag.log.DiagLog;
import json.JsonUtil;

import androidx.activity.b_2;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;

public final class AdvancedListHandler
        extends BaseProcessor {
    public AdvancedListMessage advancedList;
    /**
     * The most recent frame, reused as the reply packet in the state-0xFF branch. It is cleared on
     * start and stop.
     */
    public PacketFrame payload;
    public UserInput userInput;

    public AdvancedListHandler(DiagnosisContext context) {
        super(context, 69, true);
    }

    @Override
    public final void onDavmMessage(DAVMServiceClient client, PacketFrame frame, DAVMNotification notif) {
        payload = frame;

        ByteUtils.ByteReader mpr = new ByteUtils.ByteReader();

        mpr.data = frame.getBody();
        mpr.position = frame.getBodyIndex();

        int state = frame.getHeader().getFixedHeader().getState();

        DiagLog.debug("%s STATE %d", "g", state);

        if (state != 0xFF) {
            // The message object is reused across frames. Title, selection, prompt, header, rows
            // and buttons are all reassigned, so nothing from an earlier frame remains.
            if (advancedList == null) {
                advancedList = new AdvancedListMessage();
            }

            advancedList.title = frame.getHeader().getTitle();
            advancedList.sel = frame.getHeader().getFixedHeader().getSelection();
            // The body is read strictly in this order: version byte, prompt, table header, the
            // rowSize rows, then the buttons. Changing the order misreads every following field.
            advancedList.Version = mpr.readByte();
            advancedList.prompt = mpr.readUtf8String();
            readTableHeader(advancedList,mpr);

            int rowSize = advancedList.rowSize;

            advancedList.rows = new ArrayList<>(rowSize);
            for (int i = 0;i< rowSize;i++) {
                AdvancedListMessage.RowData rowData = new AdvancedListMessage.RowData();
                // Each row has its own column count, so rows can differ in width from the header.
                int rowColumnSize = mpr.readUInt16(); // ColumNum
                rowData.Colums = new ArrayList<>(rowColumnSize);

                for (int k = 0; k < rowColumnSize; k++) {
                    AdvancedListMessage.ColumData columData = new AdvancedListMessage.ColumData();
                    columData.ColumDataType = mpr.readByte();
                    columData.ColumDataValue = mpr.readUtf8String();
                    rowData.Colums.add(columData);
                }

                byte existSubTableFlag = mpr.readByte();
                // Only a flag byte of exactly 1 means a sub-table follows the row's columns. Any
                // other value means none.
                rowData.existSubTableFlag = existSubTableFlag == 1;

                if (rowData.existSubTableFlag) {
                    //只取最前面的两层table Header
                    AdvancedListTable subTable = new AdvancedListTable();
                    // The sub-table uses the same header layout, read by readTableHeader, followed
                    // by its own rows.
                    readTableHeader(subTable,mpr);
                    int subRowSize = subTable.rowSize;
                    rowData.subTables = new ArrayList<>(1);
                    subTable.rows = new ArrayList<>(subRowSize);

                    for (int j = 0;j<subRowSize;j++){
                        AdvancedListMessage.RowData subRowData = new AdvancedListMessage.RowData();
                        int subRowColumnSize = mpr.readUInt16();
                        subRowData.Colums = new ArrayList<>(subRowColumnSize);
                        for (int m = 0;m<subRowColumnSize;m++){
                            AdvancedListMessage.ColumData subColumData = new AdvancedListMessage.ColumData();
                            subColumData.ColumDataType = mpr.readByte();
                            subColumData.ColumDataValue = mpr.readUtf8String();
                            subRowData.Colums.add(subColumData);
                        }
                        subTable.rows.add(subRowData );
                        byte subExistSubTableFlag = mpr.readByte();
                        // A sub-row's flag is stored, but no deeper table is read for it. The next
                        // bytes are taken as the next sub-row or the button list.
                        subRowData.existSubTableFlag = subExistSubTableFlag == 1;
                    }

                    rowData.subTables.add(subTable);
                }
                advancedList.rows.add(rowData);
            }

            int buttonSize = mpr.readUInt16();
            advancedList.buttons = new DTCMessage.ButtonItem[buttonSize];
            for (int k = 0; k < buttonSize; k++) {
                DTCMessage.ButtonItem buttonItem = new DTCMessage.ButtonItem();
                // Button keys come from the stream, not from the loop index.
                buttonItem.key = mpr.readUInt16();
                buttonItem.mask = 0;
                buttonItem.text = CommonUtils.deleteSpecifiedCharactersForJsonFast(mpr.readString("UTF-8"));
                byte enableByte = mpr.readByte();
                buttonItem.enabled = enableByte != 0;
                advancedList.buttons[k] = buttonItem;
            }

            this.context.getDiagnosticMessage().setBody(JsonUtil.toJSONString(advancedList));
            this.context.getDiagnosticMessage().setCode(69);
            this.context.notifyMessageArrived();

            // 收到表格数据后，根据选中按钮 key 构造 unlock 回复包
            if (userInput != null && userInput.isValid()) {
                context.unlockWithKey(userInput.getKey());
                // Consuming the input makes the next table fall back to 0xFFF9 unless the user
                // acts again.
                userInput.consume();
            } else {
                context.unlockWithKey(0xFFF9);
            }
        } else {
            // STATE == 0xFF: 回复单字节 0x01
            byte[] PUDBytes = new byte[1] ;
            PUDBytes[0] = 0x01;
            // The stored frame's body is replaced, and the frame is passed to b_2.C with 0xFFFA.
            // It is then written into the shared context buffer, whose bytes become the DAVM
            // message content that is sent.
            payload.setBody(PUDBytes);
            b_2.C(payload,0xFFFA);
            payload.writeTo(context.buffer);
            b_2.y(context.davmParameter);
            byte[] bytes = ByteBufUtil.getBytes(context.buffer);
            this.context.davmParameter.setMessageContent(bytes);
            this.context.sendMessage();
        }
    }

    /**
     * Reads a table header: a show-header byte (1 means true), a uint16 count of UTF-8 header
     * labels, a uint16 count of byte column widths, and a uint16 row count. Rows are not read
     * here; the caller reads rowSize rows right after.
     */
    public final void readTableHeader(AdvancedListTable advancedListTable,ByteUtils.ByteReader mpr){
        byte tempByte = mpr.readByte();
        advancedListTable.showHeader = tempByte==1;

        int headerSize = mpr.readUInt16();
        advancedListTable.headerSize = headerSize;
        advancedListTable.listHeader = new ArrayList<>(headerSize);
        for (int i = 0;i<headerSize;i++){
            advancedListTable.listHeader.add(mpr.readUtf8String());
        }

        int colWidthSize = mpr.readUInt16();
        advancedListTable.columWithSize = colWidthSize;
        advancedListTable.columWidths = new ArrayList<>(colWidthSize);
        for (int i = 0;i<colWidthSize;i++){
            advancedListTable.columWidths.add(mpr.readByte());
        }
        advancedListTable.rowSize = mpr.readUInt16();
    }

    @Override
    public final void onStart(int serviceId) {
        payload = null;
    }

    @Override
    public final void onStop(int serviceId) {
        payload = null;
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient client, PacketFrame frame, DummyDAVMNotification notif) {
        onDavmMessage(null, frame, null);
    }

    @Override
    public final boolean onUserInput(UserInput input) {
        userInput = input;
        // Stores the input only; the key is used when the next table frame arrives.
        return true;
    }
}
