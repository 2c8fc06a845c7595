/*
 * Bridges diagnostic packet frames to a KC501-style USB serial device: onDavmMessage reads a
 * command type from each frame, then opens and configures the serial link (type 0), forwards a
 * length-prefixed payload to the device and waits for its reply (type 1), or changes the reply
 * timeout (type 2). Replies are written back into the same frame, serialized into context.buffer
 * and sent through context.sendMessage. When no usable device is bound, it prompts the user to
 * connect one and sets waitingForUser, which onUserInput and onStop clear and isGenericProcessor
 * reports. In modes 1 to 3, received bytes build up in readBuffer and bufferLength across reads,
 * and parseFrames or parseFramesSimple decide when a whole reply frame has arrived.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;
import android.util.Log;

import androidx.activity.b_2;

import com.draronex.appcore.diagnosis.message.MessageMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.diagnostic.fwcom.usb.UsbDeviceProvider;
import com.draronex.settings.DTCInfo;

import app.dummy.DavmDummyServiceClient;

import io.netty.buffer.ByteBufUtil;

import diag.log.DiagLog;

import netutils.CommandMapper;

import app.usbserial.UsbSerialControl;
import app.usbserial.UsbSerialDevice;

import app.vci.Kc501UsbDevice;
import app.vci.PacketFrame;
import app.vci.PlaceholderService;
import app.vci.StreamDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class KC501ImmoHandler extends BaseProcessor {
  private static final String TAG = "PT_IMMO";
  /**
   * Milliseconds each reply wait may last; starts at 2000 and is replaced by type 2 messages, with
   * values from 10 to 60 seconds raised to 60 seconds.
   */
  public long timeoutMillis = 2000;
  /**
   * Count of valid bytes at the start of readBuffer. It is reset on timeout, so a partial frame
   * does not carry into the next transfer. It is not reset on disconnect.
   */
  public int bufferLength = 0;
  /**
   * Receive buffer for modes 1 to 3, holding at most 2048 bytes per reply; a matched frame is
   * still read from it after bufferLength has been reset.
   */
  public byte[] readBuffer = new byte[2048];
  /**
   * Volatile so the flag set in onDavmMessage is seen by other threads calling isGenericProcessor;
   * true from the connect prompt until key 1 or onStop.
   */
  public volatile boolean waitingForUser = false;

  public KC501ImmoHandler(DiagnosisContext context) {
    // Passes 21 and true to BaseProcessor; 21 is also the profile id that onDavmMessage passes to
    // onStart.
    super(context, 21, true);
  }

  /**
   * Logs the first length bytes as space-separated two-digit hex with msg as the log tag, e.g.
   * {0x80, 0x0A} with length 2 gives "80 0A "; a null or empty buffer logs nothing, and length
   * must not exceed buffer.length.
   */
  public static void logHex(byte[] buffer, String msg, int length) {
    if (buffer != null && buffer.length > 0) {
      StringBuilder sb = new StringBuilder(buffer.length * 3);
      for (int i = 0; i < length; i++) {
        sb.append(String.format(Locale.ENGLISH, "%02X ", buffer[i] & 255));
      }
      Log.d(msg, sb.toString());
    }
  }

  /**
   * One parse result: start is the index of the 0x80 head byte, length is the whole frame size or
   * -1 while the length field has not arrived yet, and complete tells whether all those bytes are
   * in the buffer.
   */
  public final class FrameInfo {
    public int start = 0;
    public int length = 0;
    public boolean complete = false;
  }

  /**
   * Scans for frames laid out as 0x80, request[2], request[1], a big-endian 16-bit body length,
   * the body and one trailing byte, so a frame is bodyLen + 6 bytes. Example: 80 A B 00 03 d d d c
   * with length 9 gives one complete frame at start 0 with length 9. Scanning stops at the first
   * frame that is cut short, which is then the last entry.
   */
  public List<FrameInfo> parseFrames(byte[] request, byte[] buffer, int length) {
    ArrayList<FrameInfo> result = new ArrayList<>();

    for (int i = 0; i < length; i++) {
      int head = buffer[i] & 0xff;
      if (head == 0x80) {
        FrameInfo frameInfo = null;

        // At least two bytes after the head are needed to check the echoed request bytes; with
        // fewer, the frame is recorded as incomplete with unknown length.
        if (length - (i + 1) >= 2) {
          if ((buffer[i + 1] & 0xff) != (request[2] & 0xff) || (buffer[i + 2] & 0xff) != (request[1] & 0xff)) {
            // A head whose next two bytes do not echo the request is skipped together with them,
            // so with the loop increment scanning resumes three bytes later.
            i += 2;
            continue;
          }
          if (length - (i + 3) >= 2) {
            int bodyLen = ((buffer[i + 3] & 0xff) << 8) | (buffer[i + 4] & 0xff);
            if (length - (i + 5) >= bodyLen + 1) {
              frameInfo = new FrameInfo();
              frameInfo.complete = true;
              frameInfo.length = bodyLen + 5 + 1;
              frameInfo.start = i + 5 - 5;
              result.add(frameInfo);
              // Leaves i on the trailing byte so the loop increment moves to the byte after the
              // frame.
              i = i + 5 + bodyLen;
            } else {
              frameInfo = new FrameInfo();
              frameInfo.complete = false;
              frameInfo.length = bodyLen + 5 + 1;
              frameInfo.start = i + 5 - 5;
              result.add(frameInfo);
              break;
            }
          } else {
            frameInfo = new FrameInfo();
            frameInfo.complete = false;
            frameInfo.length = -1;
            frameInfo.start = i + 3 - 3;
            result.add(frameInfo);
            break;
          }
        } else {
          frameInfo = new FrameInfo();
          frameInfo.complete = false;
          frameInfo.length = -1;
          frameInfo.start = i + 1 - 1;
          result.add(frameInfo);
          break;
        }
      }
    }
    return result;
  }

  /**
   * Scans for frames whose two bytes after the 0x80 head carry a 12-bit total length that counts
   * the three header bytes; the top four bits are masked off. Example: 80 00 05 x x with length 5
   * gives len 5, and since the 2 bytes after the header meet the 5 - 3 = 2 needed, a complete
   * frame at start 0.
   */
  public List<FrameInfo> parseFramesSimple(byte[] buffer, int length) {
    ArrayList<FrameInfo> result = new ArrayList<>();
    for (int i = 0; i < length; i++) {
      int head = buffer[i] & 0xff;
      if (head == 0x80) {
        FrameInfo frameInfo = null;
        if (length - (i + 1) >= 2) {
          int data = (buffer[i + 1] & 0xff) << 8 | (buffer[i + 2] & 0xff);
          int len = data & 0x0fff;
          // True when the bytes after the three-byte header reach len - 3, that is when len bytes
          // are present from the head onward; the Math.max below keeps i from moving back when len
          // is under 3.
          if (length - (i + 3) >= len - 3) {
            frameInfo = new FrameInfo();
            frameInfo.complete = true;
            frameInfo.length = len;
            frameInfo.start = i + 3 - 3;
            result.add(frameInfo);
            // the loop increment moves to the byte right after the frame
            i = Math.max(i, i + 3 + (len - 3) - 1);
          } else {
            frameInfo = new FrameInfo();
            frameInfo.complete = false;
            frameInfo.length = len;
            frameInfo.start = i + 3 - 3;
            result.add(frameInfo);
            break;
          }
        } else {
          frameInfo = new FrameInfo();
          frameInfo.complete = false;
          frameInfo.length = -1;
          frameInfo.start = i + 1 - 1;
          result.add(frameInfo);
          break;
        }
      }
    }
    return result;
  }

  /**
   * Acts only when no device is bound to the context: creates the shared static provider once with
   * six addSupportedDevice calls, and after a successful detection pauses one second; an interrupt
   * during the pause is only printed.
   */
  @Override
  public void onStart(int modelProfileID) {
    if (context.ioRequest == null) {
      if (Kc501UsbDevice.provider == null) {
        Kc501UsbDevice.provider = new UsbDeviceProvider(context.context);
        Kc501UsbDevice.provider.addSupportedDevice(0x1A86, 0x7523);
        Kc501UsbDevice.provider.addSupportedDevice(0x0483, 0x5740);
        Kc501UsbDevice.provider.addSupportedDevice(0x1A86, 0x5523);
        Kc501UsbDevice.provider.addSupportedDevice(0x1FCF, 0x0094);
        Kc501UsbDevice.provider.addSupportedDevice(0x0483, 0x5740);
        Kc501UsbDevice.provider.addSupportedDevice(0x4844, 0x0094);
      }

      if (Kc501UsbDevice.provider.detectDevices()) {
        DiagLog.dd("%s detect a KC501 device manually.", TAG);
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Profiles without KC100 or KC501 support get the frame back after b_2.C(frame, 65532). With a
   * bound device whose isSupported is false, the type from b_2.e picks the action, and types other
   * than 0, 1 and 2 send no reply; otherwise the user is prompted. davmClient and notification are
   * never read, which lets onDummyMessage pass null.
   */
  @Override
  public void onDavmMessage(DAVMServiceClient davmClient, PacketFrame frame, DAVMNotification notification) {
    if (getModelProfile().isSuptKC100Device() || getModelProfile().isSuptKC501Device()) {
      int type = b_2.e(frame);

      String deviceModel = frame.getHeader().getInfo();
      if (context.ioRequest != null && !context.ioRequest.isSupported()) {
        switch (type) {
          case 1: {
            Kc501UsbDevice device = context.ioRequest;
            int channelType = device.getDeviceType();
            // A stopped device is looked up as channel type 6 instead of its own device type, so
            // its mode is modeOf(6).
            if (!device.isRunning()) {
              channelType = 6;
            }
            int mode = CommandMapper.modeOf(channelType);
            switch (mode) {
              case 0: {
                Kc501UsbDevice ioRequest = context.ioRequest;
                byte[] data = frame.getBody();
                int offset = frame.getBodyIndex();
                // The body starts with a big-endian 16-bit payload length; a missing body or a
                // length past the remaining bytes throws IndexOutOfBoundsException out of this
                // handler. Example: 00 03 AA BB CC sends AA BB CC.
                if (data == null || data.length == 0 || offset + 2 > data.length) {
                  throw new IndexOutOfBoundsException();
                }
                int sendLen = ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
                if (sendLen > data.length - (offset + 2)) {
                  throw new IndexOutOfBoundsException();
                }
                byte[] sendBytes = new byte[sendLen];
                if (sendLen > 0) {
                  System.arraycopy(data, offset + 1 + 1, sendBytes, 0, sendLen);
                }
                if (sendBytes.length > 0) {
                  logHex(sendBytes, TAG + ":send", sendLen);
                  // A failed or skipped write is only logged; the read wait below still runs, and
                  // the reply depends only on what arrives.
                  if (!ioRequest.connected || !ioRequest.writeBytes(sendBytes, 1000)) {
                    DiagLog.ee("%s KC501 device usb write failed...1", TAG);
                  }
                }
                long stime = System.currentTimeMillis();
                // This local array shadows the readBuffer field, so mode 0 leaves the field and
                // bufferLength untouched.
                byte[] readBuffer = null;
                // Polls without sleeping until the channel buffer has bytes or timeoutMillis
                // passes; each pass takes everything readable at once.
                while (true) {
                  long duration = System.currentTimeMillis() - stime;
                  if (duration > timeoutMillis) {
                    DiagLog.dd("%s KC501 device usb read timeout...%d", TAG, timeoutMillis);
                    break;
                  }
                  StreamDevice channel = ioRequest.channel;
                  Objects.requireNonNull(channel);
                  synchronized (PlaceholderService.class) {
                    if (channel.isRunning() && channel.buffer.isReadable()) {
                      int length = channel.buffer.readableBytes();
                      readBuffer = new byte[length];
                      channel.buffer.readBytes(readBuffer, 0, length);
                    } else {
                      readBuffer = new byte[0];
                    }
                  }
                  if (readBuffer.length == 0) {
                    continue;
                  }
                  break;
                }
                logHex(readBuffer, TAG + ":read", readBuffer.length);
                // With data, the body becomes the byte count as two big-endian bytes followed by
                // the bytes, e.g. d0 d1 d2 gives 00 03 d0 d1 d2; after a timeout it is 00 00 with
                // b_2.C(frame, 65532).
                if (readBuffer.length > 0) {
                  b_2.C(frame, 65530);

                  // two byte big-endian length followed by the received data
                  byte[] message = new byte[readBuffer.length + 1 + 1];
                  for (int i = 2; i < message.length; i++) {
                    message[i] = readBuffer[i - 2];
                  }
                  message[1 - 1] = (byte)((readBuffer.length >> 8) & 0xff);
                  message[1 + 1 - 1] = (byte)((readBuffer.length) & 0xff);
                  frame.setBody(message);
                } else {
                  b_2.C(frame, 65532);
                  frame.setBody(new byte[]{0, 0});
                }
                // Same send sequence as the other replies here: serialize the frame into
                // context.buffer, run b_2.y on davmParameter, copy the buffer bytes into it, then
                // sendMessage.
                frame.writeTo(context.buffer);
                b_2.y(context.davmParameter);
                context.davmParameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
                context.sendMessage();
                break;
              }
              case 1:
              case 2:
              case 3:
              {
                // Modes 1 to 3 use the readBuffer field and bufferLength, so bytes of an
                // unfinished frame are joined by later reads until a frame completes, no frame is
                // found or the wait ends.
                Kc501UsbDevice ioRequest = context.ioRequest;
                byte[] data = frame.getBody();
                int offset = frame.getBodyIndex();
                if (data == null || data.length == 0 || offset + 2 > data.length) {
                  throw new IndexOutOfBoundsException();
                }

                int sendLen = ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
                if (sendLen > data.length - (offset + 2)) {
                  throw new IndexOutOfBoundsException();
                }
                byte[] sendBytes = new byte[sendLen];
                if (sendLen > 0) {
                  System.arraycopy(data, offset + 1 + 1, sendBytes, 0, sendLen);
                }

                if (sendBytes.length > 0) {
                  String tag_ = "--->write:";
                  // Unlike mode 0, a null ioRequest skips the write here instead of failing; the
                  // write result again only affects the log.
                  if (ioRequest != null && (!ioRequest.connected || !ioRequest.writeBytes(sendBytes, 1000))) {
                    DiagLog.ee("%s KC501 device usb write failed...2", TAG);
                  }
                  logHex(sendBytes, tag_, sendLen);
                }

                boolean success = false;
                // set once a complete frame was found, kept for the timeout result
                boolean received = false;
                FrameInfo frameInfo = null;
                long ms = System.currentTimeMillis();
                while (true) {
                  long duration = System.currentTimeMillis() - ms;
                  if (duration <= timeoutMillis) {
                    try {
                      if (ioRequest != null && ioRequest.channel != null) {
                        // Appends after the bytes already held and asks for no more than the space
                        // left in the 2048-byte array; a count of zero or less retries at once
                        // without sleeping.
                        int len = ioRequest.channel.readBuffered(readBuffer, bufferLength,
                            readBuffer.length - bufferLength);
                        if (len <= 0) {
                          continue;
                        }
                        Log.d("PT_IMMO", "read " + len + " bytes from channel.");
                        bufferLength += len;
                        logHex(readBuffer, "--->read", len);

                        List<FrameInfo> list;
                        // Device types 3 and 4 use the self-describing length format; other types
                        // must echo bytes 2 and 1 of the sent command, so sendBytes is passed as
                        // the request.
                        if (ioRequest.getDeviceType() == 3 || ioRequest.getDeviceType() == 4) {
                          list = parseFramesSimple(readBuffer, bufferLength);
                        } else{
                          list = parseFrames(sendBytes, readBuffer, bufferLength);
                        }

                        // An unfinished last frame keeps the bytes and goes on reading; a buffer
                        // with no 0x80 head is dropped and reading restarts from empty. When
                        // several frames are complete, only the last one is used.
                        if (list.size() > 0) {
                          FrameInfo last = list.get(list.size() - 1);
                          if (!last.complete) {
                            DiagLog.dd("%s KC501 device usb continue receive, current size: %d, pack size: %d...", TAG, bufferLength - last.start, last.length);
                            continue;
                          }
                          received = true;
                          frameInfo = last;

                          // header bytes of the frame, read but not used
                          if (ioRequest.getDeviceType() == 3 || ioRequest.getDeviceType() == 4) {
                            byte req_byte = readBuffer[last.start + 1];
                            byte magic_byte = readBuffer[last.start + 2];
                          } else{
                            byte req_byte = readBuffer[last.start + 3];
                            byte magic_byte = readBuffer[last.start + 4];
                          }

                          // Only the count is reset; the frame bytes stay in readBuffer and are
                          // copied out after the loop by convertCBinary using frameInfo.start and
                          // frameInfo.length.
                          bufferLength = 0;
                          success = true;
                        } else {
                          bufferLength = 0;
                          continue;
                        }
                        break;
                      } else {
                        DiagLog.ee("%s KC501 device usb disconnected...", TAG);
                        break;
                      }
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                  } else {
                    DiagLog.ee("%s KC501 device usb read timeout...%d", TAG, timeoutMillis);
                    bufferLength = 0;
                    // received is only set right before a successful break, so reaching this
                    // branch leads to the failure reply.
                    success = received;
                    break;
                  }
                }
                // On success the matched frame is converted by ByteUtils.convertCBinary and
                // becomes the body after b_2.C(frame, 65530); a timeout or disconnect sets status
                // 65532 and a two-byte zero body.
                if (success) {
                  b_2.C(frame, 65530);
                  byte[] cbinary = ByteUtils.convertCBinary(readBuffer, frameInfo.start, frameInfo.length);
                  logHex(cbinary, "--->回复诊断:", cbinary.length);
                  frame.setBody(cbinary);
                } else {
                  Log.e(TAG, "命令回复异常...");
                  frame.getHeader().getStatus().setCode(65532);
                  frame.setBody(new byte[]{0, 0});
                }
                frame.writeTo(context.buffer);
                b_2.y(context.davmParameter);
                context.davmParameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
                context.sendMessage();
                break;
              }
              // Any other mode gets b_2.C(frame, 65532) and a zero body, sent through the
              // inherited sendMessage instead of the context sequence.
              default: {
                b_2.C(frame, 65532);
                frame.setBody(new byte[]{0, 0});

                sendMessage(frame);
                break;
              }
            }
            break;
          }
          // Type 0 opens the link: starts the device if stopped, then for a non-native USB device
          // reuses an opened serial or opens a new one, storing the open result in connected.
          // Native USB devices leave ikcfind false and so get status 65532.
          case 0: {
            Kc501UsbDevice ioRequest = context.ioRequest;
            if (!ioRequest.isRunning()) {
              ioRequest.start();
            }
            boolean ikcfind = false;
            if (!ioRequest.isSupported() && !DTCInfo.isNativeUsbDevice(ioRequest.usbDevice)) {
              UsbSerialDevice instance = ioRequest.serial;
              if (instance != null && instance.opened) {
                ikcfind = true;
              } else {
                instance = new UsbSerialDevice(ioRequest.usbDevice);
                ioRequest.serial = instance;
                ikcfind = instance.open();
                ioRequest.connected = ikcfind;
              }
              if (ikcfind) {
                if (ioRequest.serial == null) {
                  Log.e("KC501DeviceEx", "inikc ERROR->serial is null");

                } else {
                  instance = ioRequest.serial;
                  UsbSerialControl control = instance.control;

                  // CDC-type devices and vendor id 0x0483 take the control-block path: the block
                  // is read, its first four bytes overwritten and sent with request 32; other
                  // devices go through setBaudRate, where -1 is only logged.
                  if ((DTCInfo.isCdcDevice(control.device) || DTCInfo.isCdcCompositeDevice(control.device)
                      || DTCInfo.isCdcBridgeDevice(control.device) || DTCInfo.isNativeUsbDevice(control.device))
                      || control.device.getVendorId() == 0x0483) {
                    byte[] usbBuff = control.readControlBlock();
                    usbBuff[0] = 0;
                    usbBuff[1] = (byte) 0xc2;
                    usbBuff[2] = (byte) 0x01;
                    usbBuff[3] = 0;
                    control.sendControl(32, usbBuff);
                  } else {
                    int ret = control.setBaudRate(52355, 7);
                    if (ret == -1) {
                      DiagLog.vv(control.tag + " SetBaudRate failed!");
                    }
                  }
                  control.setLineControl();
                  control.resetLineControl();
                  control.setFlowControlMode(0);

                  // A new StreamDevice is created only when none exists or the current one has
                  // stopped, so repeated type 0 messages keep one running channel.
                  StreamDevice channel = ioRequest.channel;
                  if (channel == null || !channel.isRunning()) {
                    channel = new StreamDevice(ioRequest.serial);
                    ioRequest.channel = channel;
                    channel.start();
                  }
                }
              }
            }

            // Status is 65530 when the serial link was found open or opened, 65532 otherwise; the
            // body is sent back as received.
            int retCode = 65530;
            if (ikcfind == false) {
              retCode = 65532;
            }
            frame.getHeader().getStatus().setCode(retCode);
            frame.writeTo(context.buffer);
            b_2.y(context.davmParameter);
            context.davmParameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
            context.sendMessage();

            break;
          }
          // Type 2 reads four big-endian bytes as an unsigned millisecond timeout; the mask keeps
          // FF FF FF FF at 4294967295 instead of -1.
          case 2: {
            byte[] body = frame.getBody();
            int offset = frame.getBodyIndex();
            if (body == null || body.length == 0 || offset + 4 >  body.length) {
              throw new IndexOutOfBoundsException();
            }
            timeoutMillis = 0xFFFFFFFFL & ((((body[offset] & 0xff) << 24) | ((body[offset + 1] & 0xff) << 16) | ((body[offset + 2] & 0xff) << 8) | (body[offset + 3] & 0xff)));

            // The acknowledgement is sent before the range check below, so it does not reflect
            // that change.
            frame.setBody(new byte[]{ 0, 0 });
            frame.writeTo(context.buffer);
            b_2.y(context.davmParameter);
            context.davmParameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
            context.sendMessage();

            // Values from 10 to 60 seconds become 60 seconds, e.g. 00 00 27 10 (10000) becomes
            // 60000; shorter or longer values stay as sent.
            if (timeoutMillis >= 10 * 1000L && timeoutMillis <= 60 * 1000L) {
              timeoutMillis = 60 * 1000L;
            }
            break;
          }
        }
      } else {
        // user interactive dialog.
        onStart(21);
        // Reached when no device is bound or it reports isSupported; no reply frame goes out here,
        // and the prompt text key gets the frame header info as a suffix when that is non-empty.
        waitingForUser = true;
        String userConfirmText = TextUtils.isEmpty(deviceModel) ? "R.text.ConnectKCXXX" : String.format(Locale.ENGLISH, "%s_%s", "R.text.ConnectKCXXX", deviceModel);
        DiagLog.dd("%s notify user connecting |%s| is required...%s", TAG, TextUtils.isEmpty(deviceModel) ? "N/A" : deviceModel, userConfirmText);
        MessageMessage message = new MessageMessage();
        message.title = "";
        message.flag = 0;
        message.index = 0;
        message.text = userConfirmText;
        context.getDiagnosticMessage().setBody(message.toJsonString());
        // Code 4 on the diagnostic message together with notifyMessageArrived delivers the prompt;
        // the answer comes back through onUserInput.
        context.getDiagnosticMessage().setCode(4);
        context.notifyMessageArrived();
      }
    } else {
      b_2.C(frame, 65532);

      frame.writeTo(context.buffer);
      b_2.y(context.davmParameter);
      context.davmParameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
      context.sendMessage();
    }
  }

  @Override
  public void onDummyMessage(DavmDummyServiceClient client, PacketFrame frame, DummyDAVMNotification notification) {
    // Dummy frames take the same path as live ones; the null client and notification are never
    // read there.
    onDavmMessage(null, frame, null);
  }

  @Override
  public boolean onUserInput(UserInput message) {
    // Only key 1 is handled: it unlocks the context with 65532 and ends the wait; any other key
    // returns false.
    if (message.getKey() == 1) {
      context.unlockWithKey(65532);
      waitingForUser = false;
      return true;
    }
    return false;
  }

  @Override
  public void onStop(int modelProfileID) {
    waitingForUser = false;
  }

  /**
   * True only while the connect prompt is pending.
   */
  @Override
  public boolean isGenericProcessor() {
    return waitingForUser;
  }
}
