/*
 * Turns a grid request frame into a ShelfMessage of column widths, rows and buttons, published as
 * JSON with code 32. It turns the user's answer into an unlock call on the context. onDavmMessage
 * stores the frame in request; onUserInput records a selected row or a row range in atomic fields,
 * then unlocks with the key, the frame's column count and the selected index. onStart clears
 * request and resets the selection to -1, so a frame must arrive before onUserInput reads request.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.GridMessage;
import com.draronex.appcore.diagnosis.message.ShelfMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils.ByteReader;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.dummy.DavmDummyServiceClient;

import app.vci.PacketFrame;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public final class ShelfFunction
  extends BaseProcessor
{
  public UserInput userInput;
  public PacketFrame request;
  /**
   * The range counters are set only by key -2 input. onStart creates them once and does not reset
   * them afterwards.
   */
  public AtomicInteger rangeStart;
  public AtomicInteger rangeEnd;
  /**
   * Row index chosen by the user; it is -1 from onStart until a row is picked, and it is passed to
   * unlockByCds.
   */
  public AtomicInteger selectedIndex;
  
  public ShelfFunction(DiagnosisContext context)
  {
    super(context, 32, true);
  }
  
  @Override
  public final void onStart(int id)
  {
    this.request = null;
    if (this.rangeStart == null) {
      this.rangeStart = new AtomicInteger(0);
    }
    if (this.rangeEnd == null) {
      this.rangeEnd = new AtomicInteger(0);
    }
    AtomicInteger localSelectedIndex = this.selectedIndex;
    if (localSelectedIndex == null) {
      this.selectedIndex = new AtomicInteger(-1);
    } else {
      localSelectedIndex.set(-1);
    }
  }
  
  @Override
  public final void onStop(int id)
  {
    this.request = null;
  }
  
  @Override
  public final void onDavmMessage(DAVMServiceClient client, PacketFrame frame, DAVMNotification notification)
  {
    this.request = frame;
    ShelfMessage message = new ShelfMessage();
    message.title = CommonUtils.deleteSpecifiedCharactersForJsonFast(frame.getHeader().getTitle());
    // Throws NullPointerException early if the frame has no options, before any field is read.
    Objects.requireNonNull(frame.getHeader().getOptions());
    int columnCount = frame.getHeader().getOptions().getColumnCount();
    int rowCount = frame.getHeader().getOptions().getRowCount();
    message.focus = frame.getHeader().getOptions().getFocus();
    // The body holds, per column, a 16-bit width and a title. Then come rowCount rows of
    // columnCount strings, then a 16-bit button count, with a text and a mask byte for each
    // button.
    ByteReader reader = new ByteReader();
    reader.data = frame.getBody();
    reader.position = frame.getBodyIndex();
    GridMessage.GridRow headerRow = new GridMessage.GridRow();
    headerRow.cols = new String[columnCount];
    message.rowWidths = new int[columnCount];
    boolean hasHeader = false;
    for (int col = 0; col < columnCount; col++)
    {
      // rowWidths receives one entry per column.
      message.rowWidths[col] = reader.readUInt16();
      String title = CommonUtils.deleteSpecifiedCharactersForJsonFast(reader.readString("UTF-8"));
      if (!TextUtils.isEmpty(title)) {
        hasHeader = true;
      }
      headerRow.cols[col] = title;
    }
    // the header row is only shown when at least one column title is set
    int rowOffset;
    if (hasHeader)
    {
      message.rows = new GridMessage.GridRow[rowCount + 1];
      message.rows[0] = headerRow;
      // With a header, data rows move down by one: rowCount 3 gives an array of 4, with data at
      // indices 1 to 3.
      rowOffset = 1;
    }
    else
    {
      message.rows = new GridMessage.GridRow[rowCount];
      rowOffset = 0;
    }
    for (int row = 0; row < rowCount; row++)
    {
      GridMessage.GridRow gridRow = new GridMessage.GridRow();
      gridRow.cols = new String[columnCount];
      for (int col = 0; col < columnCount; col++)
      {
        gridRow.cols[col] = CommonUtils.deleteSpecifiedCharactersForJsonFast(reader.readString("UTF-8"));
      }
      message.rows[row + rowOffset] = gridRow;
    }
    int buttonCount = reader.readUInt16();
    message.buttons = new DTCMessage.ButtonItem[buttonCount];
    for (int k = 0; k < buttonCount; k++)
    {
      DTCMessage.ButtonItem item = new DTCMessage.ButtonItem();
      item.text = reader.readString("UTF-8");
      item.mask = reader.readByte();
      // Each button's key is its 0-based position in the list.
      item.key = k;
      message.buttons[k] = item;
    }
    String body = message.toJsonString();
    this.context.getDiagnosticMessage().setBody(body);
    this.context.getDiagnosticMessage().setCode(32);
    this.context.notifyMessageArrived();
  }
  
  @Override
  public final void onDummyMessage(DavmDummyServiceClient client, PacketFrame frame, DummyDAVMNotification notification)
  {
    onDavmMessage(null, frame, null);
  }
  
  @Override
  public final boolean onUserInput(UserInput input)
  {
    this.userInput = input;
    int i;
    // Parameters carry indices as decimal strings; Integer.valueOf throws NumberFormatException
    // for anything else.
    if ((input.getParameters() != null) && (input.getParameters().length > 0)) {
      i = 1;
    } else {
      i = 0;
    }
    if (i != 0)
    {
      // Key -1 only stores the selected row, and key -2 with exactly two parameters only stores a
      // range; both call consume. Any other key with parameters stores parameters[0] and leaves
      // the input for the unlock step below.
      if (input.getKey() == -1)
      {
        this.selectedIndex.set(Integer.valueOf(input.getParameters()[0]).intValue());
        this.userInput.consume();
      }
      else if ((input.getKey() == -2) && (input.getParameters().length == 2))
      {
        this.rangeStart.set(Integer.valueOf(input.getParameters()[0]).intValue());
        this.rangeEnd.set(Integer.valueOf(input.getParameters()[1]).intValue());
        this.userInput.consume();
      }
      else
      {
        this.selectedIndex.set(Integer.valueOf(input.getParameters()[0]).intValue());
      }
    }
    if (this.userInput.isValid())
    {
      // Key 65532 unlocks with the key alone. Other valid keys also pass the stored frame's column
      // count and the current selected index, which is still -1 if no row was chosen.
      if (this.userInput.getKey() == 65532)
      {
        this.context.unlockWithKey(this.userInput.getKey());
      }
      else
      {
        this.context.unlockByCds(this.userInput.getKey(), this.request.getHeader().getOptions().getColumnCount(), this.selectedIndex.get());
      }
      this.userInput.consume();
    }
    return true;
  }
}
