/*
 * Handles a file-selection request: onDavmMessage decodes the frame's header options and body into
 * a FileMessage, lists the requested folder through WildcardFileFilter, orders the entries and
 * publishes the message as JSON with code 7. The frame is kept in request and the decoded message
 * in fileMessage so that onUserInput can answer the same frame later. onStart and onStop clear
 * both fields, and onUserInput reads both, so a message must arrive before any input is handled.
 * onUserInput rewrites the frame's body from the user's choice, serialises the frame into the
 * context buffer and sends it back.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.FileMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import settings.locale.culture.session.CultureSession;

import app.dummy.DavmDummyServiceClient;

import io.netty.buffer.ByteBufUtil;

import app.vci.PacketFrame;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public final class FileSelectFunction
  extends BaseProcessor
{
  public FileMessage fileMessage;
  public PacketFrame request;
  
  public FileSelectFunction(DiagnosisContext context)
  {
    // 7 is also the code this processor puts on the message it publishes.
    super(context, 7, true);
  }
  
  @Override
  public final void onStart(int id)
  {
    // Drops any frame or message left from an earlier run; onUserInput reads both fields.
    this.request = null;
    this.fileMessage = null;
  }
  
  @Override
  public final void onStop(int id)
  {
    this.request = null;
    this.fileMessage = null;
  }
  
  @Override
  public final void onDavmMessage(DAVMServiceClient client, PacketFrame frame, DAVMNotification notification)
  {
    this.request = frame;
    FileMessage message = new FileMessage();
    message.title = frame.getHeader().getTitle();
    boolean flag;
    if (androidx.activity.b_2.e(frame) > 0) {
      flag = true;
    } else {
      flag = false;
    }
    message.selectAll = flag;
    // Mode 1 sets canInput, which also means the body carries a prompt and a default string. Mode
    // 2 sets notifyWhenSelectFile, which onUserInput checks. Any other mode sets neither.
    if (frame.getHeader().getOptions().getInputMode() == 1) {
      flag = true;
    } else {
      flag = false;
    }
    message.canInput = flag;
    if (frame.getHeader().getOptions().getInputMode() == 2) {
      flag = true;
    } else {
      flag = false;
    }
    message.notifyWhenSelectFile = flag;
    // A select limit of zero or less allows multiple selection: limit 0 gives canMultiSelected
    // true, and limit 1 gives false.
    if (frame.getHeader().getOptions().getSelectLimit() <= 0) {
      flag = true;
    } else {
      flag = false;
    }
    message.canMultiSelected = flag;
    // The body is read in order: folder path, filter, a 16-bit count followed by that many
    // must-select names, then prompt and default only when canInput. These reads must follow the
    // sender's field order.
    ByteReader reader = new ByteReader();
    reader.data = frame.getBody();
    reader.position = frame.getBodyIndex();
    message.folderPath = reader.readString("UTF-8");
    String filter = reader.readString("UTF-8");
    int mustSelectedCount = reader.readUInt16();
    message.mustSelectedFiles = new String[mustSelectedCount];
    for (int i = 0; i < mustSelectedCount; i++)
    {
      String fileName = reader.readString("UTF-8");
      // Names are lower-cased with Locale.ENGLISH so the result does not depend on the device
      // locale. Empty names become empty strings, so the array holds no nulls.
      if (!TextUtils.isEmpty(fileName)) {
        message.mustSelectedFiles[i] = fileName.toLowerCase(Locale.ENGLISH);
      } else {
        message.mustSelectedFiles[i] = "";
      }
    }
    if (message.canInput)
    {
      message.prompt = reader.readString("UTF-8");
      message.defaultValue = reader.readString("UTF-8");
    }
    String folderPath = message.folderPath;
    // Paths under ECUData are redirected into UserData, so '/x/Diagnosis/ECUData/a' becomes
    // '/x/Diagnosis/UserData/ECUData/a'. The message itself keeps the unmapped path.
    if ((!TextUtils.isEmpty(folderPath)) && (folderPath.contains("/Diagnosis/ECUData/"))) {
      folderPath = folderPath.replace("/Diagnosis/ECUData/", "/Diagnosis/UserData/ECUData/");
    }
    File folder = new File(folderPath);
    FileMessage.FileItem[] items;
    // A missing folder is created and reported as empty instead of being listed.
    if (!folder.exists())
    {
      folder.mkdirs();
      items = new FileMessage.FileItem[0];
    }
    else
    {
      if ((!TextUtils.isEmpty(filter)) && (!filter.equals("*")) && (filter.indexOf("*") >= 0)) {
        filter.replace("*", "[\\s\\S]*");
      }
      // The filter rejects names starting with '.' and keeps only files matching one of its
      // wildcards. listFiles returns null on an I/O error, and that case is handled below like an
      // empty folder.
      File[] files = folder.listFiles(new WildcardFileFilter(filter));
      if ((files != null) && (files.length != 0))
      {
        items = new FileMessage.FileItem[files.length];
        for (int i = 0; i < files.length; i++)
        {
          items[i] = new FileMessage.FileItem();
          items[i].isFolder = files[i].isDirectory();
          items[i].name = files[i].getName();
        }
      }
      else
      {
        items = new FileMessage.FileItem[0];
      }
    }
    message.items = items;
    if (items.length != 0)
    {
      ArrayList folders = new ArrayList();
      ArrayList plainFiles = new ArrayList();
      // sort by name, then list folders before files
      for (int i = 0; i < items.length - 1; i++) {
        // Bubble sort with String.compareTo, so the order is case-sensitive and equal names keep
        // their order; for example ['b','A','a'] becomes ['A','a','b'].
        for (int k = 0; k < items.length - i - 1; k++) {
          if (items[k].name.compareTo(items[(k + 1)].name) > 0)
          {
            FileMessage.FileItem item = items[k];
            items[k] = items[(k + 1)];
            items[(k + 1)] = item;
          }
        }
      }
      int count = items.length;
      // A stable split: folders come first in sorted order, followed by files in sorted order. The
      // merged list is exactly as long as items, so it is copied back in place.
      for (int i = 0; i < count; i++)
      {
        FileMessage.FileItem item = items[i];
        if (item.isFolder) {
          folders.add(item);
        } else {
          plainFiles.add(item);
        }
      }
      folders.addAll(plainFiles);
      plainFiles.clear();
      for (int i = 0; i < folders.size(); i++) {
        items[i] = ((FileMessage.FileItem)folders.get(i));
      }
      folders.clear();
    }
    message.items = items;
    this.fileMessage = message;
    // Publishes the message as JSON under code 7 and notifies the context that a message is
    // waiting.
    this.context.getDiagnosticMessage().setBody(JSON.toJSONString(message));
    this.context.getDiagnosticMessage().setCode(7);
    this.context.notifyMessageArrived();
  }
  
  @Override
  public final void onDummyMessage(DavmDummyServiceClient client, PacketFrame frame, DummyDAVMNotification notification)
  {
    onDavmMessage(null, frame, null);
  }

  /**
   * Resolves both paths canonically, which removes '..' segments and symbolic links, then accepts
   * the folder itself or anything below it. The separator is added to the prefix so that a sibling
   * such as '/data/ab' is not accepted for folder '/data/a'. Any I/O error counts as outside.
   */
  private static boolean isInsideFolder(File folder, File file)
  {
    try
    {
      String base = folder.getCanonicalPath();
      String path = file.getCanonicalPath();
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return path.equals(base) || path.startsWith(prefix);
    }
    catch (IOException e)
    {
      return false;
    }
  }

  @Override
  public final boolean onUserInput(UserInput userInput)
  {
    // Only frames whose function id is 5, 6, 7, 17, 18 or 19 are answered; any other id returns
    // false without sending.
    int lockedFunctionId = this.request.getHeader().getOptions().getFunctionId();
    if (lockedFunctionId != 5 && lockedFunctionId != 6 &&
            lockedFunctionId != 7 && lockedFunctionId != 18 &&
            lockedFunctionId != 17 && lockedFunctionId != 19)
    {
      return false;
    }

    String culture = CultureSession.getInstance().getCulture();
    int ptKey = userInput.getKey();
    String[] parameters = userInput.getParameters();

    // Acts when parameters were supplied, or for key 65532 even without them. Any other input
    // returns true and sends nothing.
    if ((parameters != null && parameters.length != 0) || ptKey == 65532)
    {
      // Applies the same ECUData-to-UserData mapping as onDavmMessage so the path matches the
      // folder that was listed.
      String pathParam = this.fileMessage.folderPath;
      if (pathParam.contains("/Diagnosis/ECUData/")) {
        pathParam = pathParam.replace("/Diagnosis/ECUData/", "/Diagnosis/UserData/ECUData/");
      }
      if (!pathParam.endsWith("/")) {
        pathParam = androidx.activity.b_2.m(pathParam, "/");
      }
      // On this branch the outer condition guarantees that parameters is non-empty, and
      // parameters[0] is taken as an entry name inside the folder.
      if (ptKey != 65530 && ptKey != 65532)
      {
        String filePath = androidx.activity.b_2.t(pathParam).append(parameters[0]).toString();
        File file = new File(filePath);
        // A name that resolves outside the listed folder, for example '../x', is consumed without
        // sending anything.
        if (!isInsideFolder(new File(pathParam), file)) {
          return true;
        }
        if (file.exists() && file.isFile())
        {
          // An existing file is sent back only when the request asked for notification on
          // selection. The body is then replaced by the name encoded for the current culture.
          if (!this.fileMessage.notifyWhenSelectFile) {
            return true;
          }
          androidx.activity.b_2.C(this.request, 65529);
          byte[] body = BaseProcessor.encodeString(parameters[0], culture);
          if (body == null) {
            return true;
          }
          this.request.setBody(body);
        }
        else
        {
          // Any other name is treated as a folder; mkdir creates only the last level if it is
          // missing. The name is then sent back with the user's key.
          if (!file.exists()) {
            file.mkdir();
          }
          androidx.activity.b_2.C(this.request, ptKey);
          byte[] body = BaseProcessor.encodeString(parameters[0], culture);
          if (body == null) {
            return true;
          }
          this.request.setBody(body);
        }
      } else {
        // Key 65530 sends every parameter and sets the selected count to their number; if encoding
        // returns null, the count becomes 0 and the received body is kept. Key 65532 sends the
        // frame with its body unchanged.
        androidx.activity.b_2.C(this.request, ptKey);
        if (ptKey == 65530)
        {
          byte[] body = BaseProcessor.encodeStrings(parameters, culture);
          if (body != null)
          {
            this.request.getHeader().getOptions().setSelectedCount(parameters.length);
            this.request.setBody(body);
          }
          else
          {
            this.request.getHeader().getOptions().setSelectedCount(0);
          }
        }
      }
      // Serialises the updated frame into the context's shared buffer and copies those bytes into
      // davmParameter before sending. SvgComponentFunction uses the same buffer and parameter.
      this.request.writeTo(this.context.buffer);
      androidx.activity.b_2.y(this.context.davmParameter);
      DiagnosisContext localContext = this.context;
      localContext.davmParameter.setMessageContent(ByteBufUtil.getBytes(localContext.buffer));
      this.context.sendMessage();
    }
    return true;
  }
}
