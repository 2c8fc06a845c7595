/*
 * Drives an SVG view. Each frame names an SVG file and lists component updates (attributes and
 * text contents) and buttons; these are published as JSON with code 68, and the frame is sent
 * straight back with the last user key, or 65529 when none was given. On the first frame, the
 * SVG's metadata element is parsed for a JSON 'Mappings' object whose string entries pair
 * component ids. The first text content of each paired component is cached. While recording is on,
 * each frame adds name/value/unit rows from those pairs to a CsvRecorder. onUserInput starts
 * recording, stops it and renames a file, or shuts the feature down.
 */
package com.draronex.appcore.diagnosis;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.diagnosis.message.CommonAttribute;
import com.draronex.appcore.diagnosis.message.CommonButton;
import com.draronex.appcore.diagnosis.message.SVGComponentMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.ByteUtils.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import recorder.CsvRecorder;
import csv.RecordData;

import app.dummy.DavmDummyServiceClient;

import io.netty.buffer.ByteBufUtil;

import json.JsonUtil;

import diag.log.DiagLog;

import app.archive.FileUtils;

import app.vci.PacketFrame;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class SvgComponentFunction
  extends BaseProcessor
{
  /**
   * Static, and handed to every CsvRecorder created here; this class never changes it.
   */
  public static int csvSequence;
  public CsvRecorder recorder;
  /**
   * Created lazily; null counts as not recording.
   */
  public AtomicBoolean recording;
  public UserInput userInput;
  public PacketFrame request;
  /**
   * Pairs component ids read from the SVG metadata: the key's content supplies a recorded value
   * and the value's content supplies its name. It is null until the first frame is parsed, and key
   * 65532 sets it back to null.
   */
  public HashMap svgMappings;
  /**
   * Set by key 65532 to stop the SVG from being parsed again; onStart clears it.
   */
  public boolean mappingDisabled = false;
  /**
   * First text content per mapped component id, kept across frames, so a row's name and value may
   * come from different frames.
   */
  public HashMap componentContents;
  
  public SvgComponentFunction(DiagnosisContext context)
  {
    super(context, 68, true);
  }
  
  public final void stopRecording()
  {
    // Clears the flag first, so onDavmMessage stops queuing rows, then stops and drops the
    // recorder; the next start creates a new one.
    if (!isRecording()) {
      return;
    }
    AtomicBoolean localRecording = this.recording;
    if (localRecording == null) {
      this.recording = new AtomicBoolean(false);
    } else {
      localRecording.set(false);
    }
    if (this.recorder != null)
    {
      this.recorder.stop();
      this.recorder = null;
    }
  }
  
  public final boolean isRecording()
  {
    AtomicBoolean localRecording = this.recording;
    return (localRecording != null) && (localRecording.get());
  }
  
  @Override
  public final void onStart(int id)
  {
    this.mappingDisabled = false;
  }
  
  @Override
  public final void onStop(int id) {}
  
  @Override
  public final void onDavmMessage(DAVMServiceClient client, PacketFrame frame, DAVMNotification notification)
  {
    this.request = frame;
    ByteReader reader = new ByteReader();
    reader.data = frame.getBody();
    reader.position = frame.getBodyIndex();
    SVGComponentMessage message = new SVGComponentMessage();
    message.title = frame.getHeader().getTitle();
    String svgPath = reader.readUtf8String();
    message.svgPath = svgPath;
    // Parsing happens once: afterwards svgMappings is non-null, even if empty, so a failed parse
    // is not retried until key 65532 clears it and a later onStart re-enables parsing.
    if ((!this.mappingDisabled) && (this.svgMappings == null))
    {
      DiagLog.info("%s parse svg file start...", new Object[] { "PT_SVG" });
      this.svgMappings = new HashMap();
      try
      {
        if (!new File(svgPath).exists())
        {
          DiagLog.errorAlways("%s parse svg file error...svg file 404", new Object[] { "PT_SVG" });
        }
        else
        {
          FileInputStream svgStream = new FileInputStream(svgPath);
          Document document;
          try
          {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(svgStream);
          }
          finally
          {
            // Closing in finally releases the file even when parsing throws.
            svgStream.close();
          }
          document.getDocumentElement().normalize();
          NodeList metadataNodes = document.getElementsByTagName("metadata");
          if ((metadataNodes != null) && (metadataNodes.getLength() != 0))
          {
            // Only the first metadata element is used, and its trimmed text must be a JSON object.
            // A missing 'Mappings' key makes getJSONObject throw, which the catch below handles.
            String metadata = metadataNodes.item(0).getTextContent().trim();
            JSONObject mappings = new JSONObject(metadata).getJSONObject("Mappings");
            if ((mappings != null) && (mappings.length() != 0))
            {
              Iterator<String> keys = mappings.keys();
              while (keys.hasNext())
              {
                String key = keys.next();
                Object value = mappings.get(key);
                // Only string values are kept; nested objects or numbers are skipped.
                if ((value instanceof String)) {
                  this.svgMappings.put(key, (String)value);
                }
              }
              DiagLog.info("%s parse svg file end...", new Object[] { "PT_SVG" });
            }
            else
            {
              DiagLog.errorAlways("%s parse svg file error...svg file no mappings", new Object[] { "PT_SVG" });
            }
          }
          else
          {
            DiagLog.errorAlways("%s parse svg file error...svg file no metadata", new Object[] { "PT_SVG" });
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        DiagLog.errorAlways("%s parse svg file error...%s", new Object[] { "PT_SVG", e.getMessage() });
        // Any failure empties the map so partial mappings are not used. The map stays non-null, so
        // the file counts as parsed.
        HashMap localMappings = this.svgMappings;
        if (localMappings != null)
        {
          localMappings.clear();
        }
      }
      finally
      {
        HashMap localMappings = this.svgMappings;
        if (localMappings != null) {
          DiagLog.info("%s parse svg file mapping result...%d", new Object[] { "PT_SVG", Integer.valueOf(localMappings.size()) });
        }
      }
    }
    // After the SVG path comes a 16-bit component count. Each component is an id, a counted list
    // of name/value attributes, a modify byte, and a counted list of text contents (type, counted
    // attributes, value, unit). A counted list of buttons with text and a state byte follows.
    int componentCount = reader.readUInt16();
    SVGComponentMessage.SVGComponent[] components = new SVGComponentMessage.SVGComponent[componentCount];
    for (int i = 0; i < componentCount; i++)
    {
      SVGComponentMessage.SVGComponent component = new SVGComponentMessage.SVGComponent();
      component.id = reader.readUtf8String();
      int attributeCount = reader.readUInt16();
      CommonAttribute[] attributes = new CommonAttribute[attributeCount];
      for (int k = 0; k < attributeCount; k++)
      {
        CommonAttribute attribute = new CommonAttribute();
        attribute.name = reader.readUtf8String();
        attribute.value = reader.readUtf8String();
        attributes[k] = attribute;
      }
      component.modifyATTR = attributes;
      SVGComponentMessage.SVGComponentText text = new SVGComponentMessage.SVGComponentText();
      // Masking with 0xFF reads the byte as unsigned, 0 to 255.
      text.modify = (reader.readByte() & 0xFF);
      int contentCount = reader.readUInt16();
      SVGComponentMessage.SVGComponentTextContent[] contents = new SVGComponentMessage.SVGComponentTextContent[contentCount];
      String[] textValues = new String[contentCount];
      for (int m = 0; m < contentCount; m++)
      {
        SVGComponentMessage.SVGComponentTextContent content = new SVGComponentMessage.SVGComponentTextContent();
        content.type = reader.readUtf8String();
        int contentAttributeCount = reader.readUInt16();
        CommonAttribute[] contentAttributes = new CommonAttribute[contentAttributeCount];
        for (int n = 0; n < contentAttributeCount; n++)
        {
          CommonAttribute contentAttribute = new CommonAttribute();
          contentAttribute.name = reader.readUtf8String();
          contentAttribute.value = reader.readUtf8String();
          contentAttributes[n] = contentAttribute;
        }
        content.attrs = contentAttributes;
        content.value = reader.readUtf8String();
        content.unit = reader.readUtf8String();
        contents[m] = content;
        // textValues keeps each content's display string at the same index as contents.
        textValues[m] = contents[m].convertToTextValue();
      }
      text.contents = contents;
      text.value = textValues;
      component.modifyText = text;
      if (this.componentContents == null) {
        this.componentContents = new HashMap();
      }
      SVGComponentMessage.SVGComponentText modifyText = component.modifyText;
      // A component is cached only if its id appears as a key or a value in svgMappings and it has
      // text contents. A later frame overwrites the cached entry for the same id.
      if ((modifyText != null) && (!ArrayUtil.isNullOrEmpty(modifyText.contents)) && (!ArrayUtil.isNullOrEmpty(this.svgMappings))
              && ((this.svgMappings.containsKey(component.id)) || (this.svgMappings.containsValue(component.id)))) {
        this.componentContents.put(component.id, component.modifyText.contents[0]);
      }
      components[i] = component;
    }
    message.modifyCOMP = components;
    int buttonCount = reader.readUInt16();
    CommonButton[] buttons = new CommonButton[buttonCount];
    for (int i = 0; i < buttonCount; i++)
    {
      CommonButton button = new CommonButton();
      // Button ids are their 0-based positions.
      button.id = i;
      button.text = reader.readUtf8String();
      button.state = (reader.readByte() & 0xFF);
      buttons[i] = button;
    }
    message.buttons = buttons;
    if (isRecording())
    {
      CsvRecorder localRecorder = this.recorder;
      if (localRecorder != null)
      {
        RecordData recordData;
        // For each mapping key -> value, the key's cached content gives the row's value and unit,
        // and the value's cached content gives the row's name. For example, 'v1'->'n1' with v1
        // content '12' unit 'V' and n1 content 'Voltage' yields Voltage, 12, V. A pair is skipped
        // unless both sides are cached with non-empty values. Rows follow HashMap iteration order.
        if ((this.svgMappings != null) && (this.componentContents != null))
        {
          ArrayList<RecordData.RecordRow> rows = new ArrayList<>();
          Iterator iterator = this.svgMappings.entrySet().iterator();
          while (iterator.hasNext())
          {
            Map.Entry entry = (Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            if ((!TextUtils.isEmpty(key)) && (this.componentContents.containsKey(key)))
            {
              SVGComponentMessage.SVGComponentTextContent valueContent = (SVGComponentMessage.SVGComponentTextContent)this.componentContents.get(key);
              if ((valueContent != null) && (!TextUtils.isEmpty(valueContent.value)))
              {
                String nameKey = (String)entry.getValue();
                if ((!TextUtils.isEmpty(nameKey)) && (this.componentContents.containsKey(nameKey)))
                {
                  SVGComponentMessage.SVGComponentTextContent nameContent = (SVGComponentMessage.SVGComponentTextContent)this.componentContents.get(nameKey);
                  if ((nameContent != null) && (!TextUtils.isEmpty(nameContent.value)))
                  {
                    RecordData.RecordRow row = new RecordData.RecordRow();
                    row.name = nameContent.value;
                    row.value = valueContent.value;
                    row.unit = valueContent.unit;
                    rows.add(row);
                  }
                }
              }
            }
          }
          if (!ArrayUtil.isNullOrEmpty(rows)) {
            recordData = new RecordData(rows);
          } else {
            recordData = null;
          }
        }
        else
        {
          recordData = null;
        }
        // only queue while the recorder has not reached its limit
        if ((localRecorder.count < localRecorder.limit) && (recordData != null)) {
          localRecorder.records.add(recordData);
        }
      }
    }
    this.context.getDiagnosticMessage().setBody(JsonUtil.toJSONString(message));
    this.context.getDiagnosticMessage().setCode(68);
    this.context.notifyMessageArrived();
    UserInput localInput = this.userInput;
    // The frame is returned after every update with the stored user key, or 65529 when there is
    // none. userInput is then cleared, so each key is sent once.
    int key = 65529;
    if (localInput != null) {
      key = localInput.getKey();
    }
    androidx.activity.b_2.C(this.request, key);
    this.request.writeTo(this.context.buffer);
    androidx.activity.b_2.y(this.context.davmParameter);
    DiagnosisContext localContext = this.context;
    localContext.davmParameter.setMessageContent(ByteBufUtil.getBytes(localContext.buffer));
    this.context.sendMessage();
    this.userInput = null;
  }
  
  @Override
  public final void onDummyMessage(DavmDummyServiceClient client, PacketFrame frame, DummyDAVMNotification notification)
  {
    onDavmMessage(null, frame, null);
  }
  
  @Override
  public final boolean onUserInput(UserInput input)
  {
    // Every input, null included, replaces userInput, whose key onDavmMessage sends with the next
    // frame.
    this.userInput = input;
    if (input != null)
    {
      // Input whose type differs from this processor's id is not acted on.
      if (input.getPtType() != this.processorId) {
        return true;
      }
      switch (input.getKey())
      {
      default: 
        break;
      case 65532: 
        // Key 65532 disables mapping, stops recording and discards the mappings, the cached
        // contents and the recorder.
        this.mappingDisabled = true;
        if (isRecording()) {
          stopRecording();
        }
        HashMap localMappings = this.svgMappings;
        if (localMappings != null)
        {
          localMappings.clear();
          this.svgMappings = null;
        }
        HashMap localContents = this.componentContents;
        if (localContents != null)
        {
          localContents.clear();
          this.componentContents = null;
        }
        CsvRecorder localRecorder = this.recorder;
        if (localRecorder != null)
        {
          localRecorder.stop();
          this.recorder = null;
        }
        break;
      case 65523: 
        // Key 65523 stops recording. Given exactly two different paths with an existing first one,
        // it renames the first to the second. userInput is cleared so this key is not sent back.
        this.userInput = null;
        if (isRecording()) {
          stopRecording();
        }
        if ((!ArrayUtil.isNullOrEmpty(input.getParameters())) && (input.getParameters().length == 2))
        {
          String sourcePath = input.getParameters()[0];
          String targetPath = input.getParameters()[1];
          if ((!TextUtils.equals(sourcePath, targetPath)) && (FileUtils.fileExists(sourcePath))) {
            FileUtils.renameFile(sourcePath, targetPath);
          }
        }
        break;
      case 65522: 
        // Key 65522 sets the recording flag and, when no recorder exists, creates one whose file
        // is named from the current time in yy-MM-dd HH-mm-ss form plus '.csv'.
        this.userInput = null;
        if ((!isRecording()) && (!isRecording()))
        {
          AtomicBoolean localRecording = this.recording;
          if (localRecording == null) {
            this.recording = new AtomicBoolean(true);
          } else {
            localRecording.set(true);
          }
          if (this.recorder == null)
          {
            String fileName = new SimpleDateFormat("yy-MM-dd HH-mm-ss", Locale.ENGLISH).format(new Date()) + ".csv";
            CsvRecorder newRecorder = new CsvRecorder(fileName, csvSequence);
            this.recorder = newRecorder;
            newRecorder.recordSender = new SvgRecordSender(this);
            FileUtils.createFile(newRecorder.filePath);
            try
            {
              newRecorder.fileWriter = new FileWriter(newRecorder.filePath);
              newRecorder.bufferedWriter = new BufferedWriter(newRecorder.fileWriter);
            }
            catch (Exception e)
            {
              // A writer failure is only logged; the recorder's thread still starts below.
              Log.e("CSVRecorder", "start: ", e);
            }
            newRecorder.setState(0);
            newRecorder.setPaused(false);
            (newRecorder.thread = new Thread(newRecorder)).start();
            Handler handler = newRecorder.handler;
            if (handler != null) {
              handler.sendEmptyMessage(4097);
            }
          }
        }
        break;
      }
    }
    return true;
  }
}
