/*
 * Decodes performance-test frames from the diagnostic service. It either publishes the parsed
 * screen as JSON with code 70 or archives a data file together with a user record. onDavmMessage
 * branches on an operation value taken from the frame: 0 parses prompt, main item, test items and
 * buttons into the reused performanceMessage, and 1 copies a named data file under the app's files
 * directory. Both branches end by unlocking the context with a key. If onUserInput stored a valid
 * input beforehand, its key is used and the input is consumed, so one input answers one frame.
 * Dummy frames follow the same path.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.PerformanceTestMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.framework.TimestampFormatter;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.archive.FileUtils;
import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Handler for performance test diagnosis processing.
 */
public final class PerformanceTestHandler extends BaseProcessor {

    /**
     * Performance test message buffer.
     */
    public PerformanceTestMessage performanceMessage;

    /**
     * Currently active user input.
     */
    public UserInput userInput;

    /**
     * Constructs a PerformanceTestHandler with the given context.
     *
     * @param diagnosisContext diagnosis context
     */
    public PerformanceTestHandler(DiagnosisContext diagnosisContext) {
        // 70 is the same code that the operation-0 branch sets on the published diagnostic
        // message.
        super(diagnosisContext, 70, true);
    }

    /**
     * Handles a PerformanceTest DAVM message.
     *
     * @param client DAVM service client
     * @param frame packet frame
     * @param notification DAVM notification
     */
    @Override
    public final void onDavmMessage(DAVMServiceClient client, PacketFrame frame, DAVMNotification notification) {
        // Selects the branch: 0 parses a parameter screen, 1 handles a data file, and any other
        // value does nothing at all, not even an unlock.
        int operation = androidx.activity.b_2.e(frame);
        ByteUtils.ByteReader reader = new ByteUtils.ByteReader();
        // The reader starts at the body index, and each read advances its position, so the order
        // of reads below must match the frame layout field by field.
        reader.data = frame.getBody();
        reader.position = frame.getBodyIndex();

        // Created once and then reused; each operation-0 frame overwrites its fields and replaces
        // both arrays, so values from an earlier frame persist only until the next parse.
        if (this.performanceMessage == null) {
            this.performanceMessage = new PerformanceTestMessage();
        }

        if (operation == 0) {
            // Parse performance test parameters.
            this.performanceMessage.title = frame.getHeader().getTitle();
            this.performanceMessage.prompt = reader.readUtf8String();
            this.performanceMessage.testStatus = reader.readByte();
            this.performanceMessage.mainItemType = reader.readByte();
            this.performanceMessage.mainItemName = reader.readUtf8String();
            this.performanceMessage.mainItemValue = reader.readUtf8String();
            this.performanceMessage.mainItemUnit = reader.readUtf8String();
            this.performanceMessage.minValue = reader.readUtf8String();
            this.performanceMessage.maxValue = reader.readUtf8String();
            // The unsigned 16-bit count sizes the test item array, so it ranges from 0 to 65535;
            // with 0 the array is empty and the loop reads nothing.
            this.performanceMessage.size = reader.readUInt16();

            // Parse test items.
            this.performanceMessage.testItems = new PerformanceTestMessage.TestItem[this.performanceMessage.size];
            // Each item is six consecutive reads (type byte, then name, value, unit, min and max
            // strings), so a count of 3 consumes eighteen fields before the button count.
            for (int itemIndex = 0; itemIndex < this.performanceMessage.size; itemIndex++) {
                PerformanceTestMessage.TestItem testItem = new PerformanceTestMessage.TestItem();
                testItem.testItemType = reader.readByte();
                testItem.testItemName = reader.readUtf8String();
                testItem.testItemValue = reader.readUtf8String();
                testItem.testItemUnit = reader.readUtf8String();
                testItem.testItemMinValue = reader.readUtf8String();
                testItem.testItemMaxValue = reader.readUtf8String();
                this.performanceMessage.testItems[itemIndex] = testItem;
            }

            // Parse button items.
            int buttonCount = reader.readUInt16();
            // The button count is read only after the last test item; a count of 2 reads two
            // records, each a 16-bit key, a UTF-8 text and an enabled byte.
            this.performanceMessage.buttons = new DTCMessage.ButtonItem[buttonCount];
            for (int buttonIndex = 0; buttonIndex < buttonCount; buttonIndex++) {
                DTCMessage.ButtonItem buttonItem = new DTCMessage.ButtonItem();
                buttonItem.key = reader.readUInt16();
                // The mask is always 0 for buttons built here.
                buttonItem.mask = 0;
                // Button text is read with readString("UTF-8") rather than readUtf8String and
                // passed through deleteSpecifiedCharactersForJsonFast before the whole message is
                // turned into JSON.
                buttonItem.text = CommonUtils.deleteSpecifiedCharactersForJsonFast(reader.readString("UTF-8"));
                // Any nonzero byte marks the button as enabled.
                buttonItem.enabled = reader.readByte() != 0;
                this.performanceMessage.buttons[buttonIndex] = buttonItem;
            }

            String messageJson = JSON.toJSONString(this.performanceMessage);
            context.getDiagnosticMessage().setBody(messageJson);
            context.getDiagnosticMessage().setCode(70);
            context.notifyMessageArrived();

            // With no stored valid input the default key 0xFFF9 is unlocked; otherwise the user's
            // key is forwarded and consumed, so the next frame falls back to the default unless
            // new input arrives.
            if (this.userInput == null || !this.userInput.isValid()) {
                this.context.unlockWithKey(0xFFF9);
            } else {
                this.context.unlockWithKey(this.userInput.getKey());
                this.userInput.consume();
            }
        } else {
            if (operation == 1) {
                // Handle performance test data.
                if (this.userInput == null || !this.userInput.isValid()) {
                    String dataFilePath = reader.readUtf8String();
                    // Status keys: 2 for an empty path, 1 for a missing file, 0 for an existing
                    // file; in the last case the unlock happens before any copying begins.
                    if (TextUtils.isEmpty(dataFilePath)) {
                        this.context.unlockWithKey(2);
                    } else if (!FileUtils.fileExists(dataFilePath)) {
                        this.context.unlockWithKey(1);
                    } else {
                        this.context.unlockWithKey(0);
                        String serialNo = DeviceInfo.getSerialNo(AppContext.getContext());
                        String testFilePath = null;

                        // The archive directory is built only when a serial number is available;
                        // otherwise testFilePath stays null and is handed to combinePath as it is.
                        if (!TextUtils.isEmpty(serialNo)) {
                            String basePath = AppContext.getContext().getFilesDir().getPath();
                            String separator = File.separator;
                            StringBuilder pathBuilder = new StringBuilder();
                            if (!basePath.endsWith(separator)) {
                                basePath = androidx.activity.b_2.m(basePath, separator);
                            }
                            androidx.activity.b_2.B(pathBuilder, basePath, "Diagnosis", separator, "PerformanceTest");
                            // The directory ends in the serial number and the current epoch
                            // milliseconds, so each archived run gets its own folder under the
                            // PerformanceTest subtree.
                            testFilePath = pathBuilder.append(separator).append(serialNo).append(separator).append(new Date().getTime()).toString();
                        }

                        // The whole file is read into memory as text and rewritten as UTF-8 under
                        // the archive directory as performance.dat.
                        String testContent = FileUtils.readAllText(dataFilePath);
                        String testFullPath = this.combinePath(testFilePath, "performance.dat");
                        // The write is skipped when the combined path comes back empty.
                        if (!TextUtils.isEmpty(testFullPath)) {
                            FileUtils.writeFile(testFullPath, testContent, true, "UTF-8", true);
                        }

                        // The user record holds avatar URL, member number and nickname from the
                        // profile plus a formatted current timestamp, and is stored as JSON in
                        // user.dat beside performance.dat.
                        Map<String, Object> testMeta = new HashMap<>();
                        String avatarUrl = this.getUserProfile().getUser().getAvatarUrl();
                        String memberNo = this.getUserProfile().getUser().getMemberNo();
                        String nickName = this.getUserProfile().getUser().getNickName();

                        testMeta.put("avatarUrl", avatarUrl);
                        testMeta.put("memberNo", memberNo);
                        testMeta.put("nickName", nickName);
                        TimestampFormatter formatter = TimestampFormatter.getInstance();
                        // ensureFormatter is called before currentTimestamp so the formatter is
                        // prepared before it is used.
                        formatter.ensureFormatter();
                        testMeta.put("time", formatter.currentTimestamp());
                        String userJson = JSON.toJSONString(testMeta);

                        String userFullPath = this.combinePath(testFilePath, "user.dat");
                        if (!TextUtils.isEmpty(userFullPath)) {
                            FileUtils.writeFile(userFullPath, userJson, true, "UTF-8", true);
                        }
                    }
                } else {
                    this.context.unlockWithKey(this.userInput.getKey());
                    this.userInput.consume();
                }
            }
        }
    }

    /**
     * Called when this processor is started.
     */
    @Override
    public final void onStart(int session) {
    }

    /**
     * Called when this processor is stopped.
     */
    @Override
    public final void onStop(int session) {
    }

    /**
     * Handles a dummy DAVM message.
     */
    @Override
    public final void onDummyMessage(DavmDummyServiceClient dummyClient, PacketFrame frame, DummyDAVMNotification notification) {
        // Dummy frames are decoded exactly like live ones; client and notification are passed as
        // null because onDavmMessage never reads them.
        onDavmMessage(null, frame, null);
    }

    /**
     * Handles user input.
     */
    @Override
    public final boolean onUserInput(UserInput input) {
        // Only stores the input and reports it handled; the next onDavmMessage uses and consumes
        // it when it unlocks.
        this.userInput = input;
        return true;
    }

    /**
     * Joins the directory and file name with File.separator through helper calls; both archive
     * files get their paths from here.
     */
    public final String combinePath(String basePath, String fileName) {
        return androidx.activity.b_2.q(androidx.activity.b_2.t(basePath), File.separator, fileName);
    }
}
