package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.draronex.appcore.diagnosis.message.GridMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils.ByteReader;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;

/**
 * Table page (frame type 2). The header gives the title, the row count and the column count;
 * the body holds per column its width (UInt16) and title, then the cells row by row. The table
 * goes to the UI under code 2; the key the user presses is written into the frame, which goes
 * back to the package.
 */
public final class GridProcessor extends BaseProcessor {

    public PacketFrame request;

    public GridProcessor(DiagnosisContext context) {
        super(context, 2, true);
    }

    @Override
    public final void onStart(int lastProcessor) {
        this.request = null;
    }

    @Override
    public final void onStop(int nextProcessor) {
        this.request = null;
    }

    @Override
    public final void onDavmMessage(DAVMServiceClient client, PacketFrame frame, DAVMNotification notification) {
        this.request = frame;
        GridMessage message = new GridMessage();
        message.title = CommonUtils.deleteSpecifiedCharactersForJsonFast(frame.getHeader().getTitle());
        int columnCount = frame.getHeader().getFixedHeader().getColumnCount();
        int rowCount = frame.getHeader().getFixedHeader().getRowCount();
        ByteReader reader = new ByteReader();
        reader.reset(frame.getBody(), frame.getBodyIndex());
        GridMessage.GridRow headerRow = new GridMessage.GridRow();
        headerRow.cols = new String[columnCount];
        message.rowWidths = new int[columnCount];
        boolean hasHeader = false;
        for (int col = 0; col < columnCount; col++) {
            message.rowWidths[col] = reader.readUInt16();
            headerRow.cols[col] = CommonUtils.deleteSpecifiedCharactersForJsonFast(reader.readString("UTF-8"));
            if (!TextUtils.isEmpty(headerRow.cols[col])) {
                hasHeader = true;
            }
        }
        // The column titles make the first row only when one of them is set.
        int rowOffset = hasHeader ? 1 : 0;
        message.rows = new GridMessage.GridRow[rowCount + rowOffset];
        if (hasHeader) {
            message.rows[0] = headerRow;
        }
        for (int row = 0; row < rowCount; row++) {
            GridMessage.GridRow gridRow = new GridMessage.GridRow();
            gridRow.cols = new String[columnCount];
            for (int col = 0; col < columnCount; col++) {
                gridRow.cols[col] = CommonUtils.deleteSpecifiedCharactersForJsonFast(reader.readString("UTF-8"));
            }
            message.rows[row + rowOffset] = gridRow;
        }
        sendBodyAndCode(message.toJsonString(), 2);
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient client, PacketFrame frame, DummyDAVMNotification notification) {
        onDavmMessage(null, frame, null);
    }

    /**
     * The key goes back in the frame the table came in; without a frame there is nothing to
     * answer.
     */
    @Override
    public final boolean onUserInput(UserInput input) {
        if (this.request == null) {
            return false;
        }
        this.request.getHeader().getFixedHeader().setKey(input.getKey());
        sendMessage(this.request);
        return true;
    }
}
