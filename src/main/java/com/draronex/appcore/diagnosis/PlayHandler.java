/*
 * Turns a table frame from the diagnostic VM into JSON for the UI and sends the user's choice
 * back. onDavmMessage reads a width and alignment pair for each column, then rowCount rows of
 * column strings. It posts the result with code 15 and keeps the frame in mRequest. onUserInput
 * writes the pressed key into that frame and sends it. It therefore needs an earlier
 * onDavmMessage, because onStart and onStop clear mRequest.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.PlayMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;

import io.netty.buffer.ByteBufUtil;

public final class PlayHandler extends BaseProcessor {
    public PlayHandler(DiagnosisContext context) {
        super(context, 15, true);
    }

    public PacketFrame mRequest;

    @Override
    public void onStart(int stage) {
        mRequest = null;
    }

    @Override
    public void onStop(int stage) {
        mRequest = null;
    }

    @Override
    public void onDavmMessage(DAVMServiceClient davmClient, PacketFrame request, DAVMNotification notification) {
        mRequest = request;
        PlayMessage message = new PlayMessage();
        message.title = request.getHeader().getTitle();
        int columnCount = request.getHeader().getFixedHeader().getColumnCount();
        int rowCount = request.getHeader().getFixedHeader().getRowCount();

        message.columns = new PlayMessage.Column[columnCount];
        message.rows = new PlayMessage.Row[rowCount];
        float allWidth = 0;

        ByteUtils.ByteReader byteReader = new ByteUtils.ByteReader();
        byteReader.data = request.getBody();
        byteReader.position = request.getBodyIndex();
        String value;
        PlayMessage.Column column;

        // 初始化列数据
        for (int c = 0; c < columnCount; c++) {
            column = new PlayMessage.Column();
            PlayMessage.Alignment defAlignment = PlayMessage.Alignment.LEFT;

            // Each column header is two 16-bit values: width, then alignment, where 2 means right,
            // 1 center and anything else left.
            column.widthScale = byteReader.readUInt16();
            // 获取列对齐信息
            switch (byteReader.readUInt16()) {
                case 2:
                    defAlignment = PlayMessage.Alignment.RIGHT;
                    break;
                case 1:
                    defAlignment = PlayMessage.Alignment.CENTER;
                    break;

            }
            // A zero width counts as 1, so every column adds to the total.
            column.widthScale = column.widthScale == 0 ? 1 : column.widthScale;
            allWidth += column.widthScale;
            column.alignment = defAlignment;

            message.columns[c] = column;
        }

        // 记录列宽比值
        for (int c = 0; c < columnCount; c++) {
            // Each width is divided by the sum. For example, 2, 0 and 3 become 2, 1 and 3 with a
            // sum of 6, and each is then divided by 6.
            message.columns[c].widthScale /= allWidth;
        }

        for (int r = 0; r < rowCount; r++) {
            PlayMessage.Row row = new PlayMessage.Row();

            row.cols = new String[columnCount];
            for (int c = 0; c < columnCount; c++) {
                // Cells follow row by row, one UTF-8 string per column.
                value = byteReader.readString("UTF-8");
                row.cols[c] = value;
            }

            message.rows[r] = row;
        }

        // 是否在选中某行时提交事件
        message.notifyWhenSelectRow = androidx.activity.b_2.e(request) == 1;
        if (message.notifyWhenSelectRow) {
            message.selectedIndex = request.getHeader().getFixedHeader().getSelectedIndex();
        }

        // An index past the last row is clamped to the last row; with no rows it becomes -1.
        message.selectedIndex = (message.selectedIndex >= rowCount) ? rowCount - 1 : message.selectedIndex;
        String result = JSON.toJSONString(message);
        context.getDiagnosticMessage().setBody(result);
        context.getDiagnosticMessage().setCode(15);
        context.notifyMessageArrived();
    }

    @Override
    public void onDummyMessage(DavmDummyServiceClient davmClient, PacketFrame requestFrame, DummyDAVMNotification notification) {
        onDavmMessage(null, requestFrame, null);
    }

    @Override
    public boolean onUserInput(UserInput input) {
        // The key goes back as the frame's result. The frame is serialised into the shared context
        // buffer, and those bytes become the DAVM message content before sending.
        mRequest.getHeader().getFixedHeader().setResult(input.getKey());
        mRequest.writeTo(context.buffer);

        androidx.activity.b_2.y(context.davmParameter);
        context.davmParameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
        context.sendMessage();
        return true;
    }
}
