/*
 * Turns a menu packet from the diagnostic service into a JSON menu for the UI, and sends the
 * user's choice back. onDavmMessage keeps the received frame in response and reads one UTF-8 label
 * per item from its body. It strips or keeps picture markup inside angle brackets, then hands the
 * JSON to the context with code 1 and notifies it. onUserInput later writes the chosen key into
 * that same stored frame and sends it, so an earlier onDavmMessage is required. Dummy messages
 * take the same path as real ones.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.MenuMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.appcore.ev.EVSpecificManager;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import androidx.activity.b_2;
import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.Objects;

public final class MenuHandler extends BaseProcessor {

    /**
     * Last received frame; onUserInput reuses it as the reply, with only its command key
     * overwritten.
     */
    public PacketFrame response;

    public MenuHandler(DiagnosisContext context) {
        // Same number 1 as the code set on the published message in onDavmMessage.
        super(context, 1, true);
    }

    @Override
    public final void onStart(int messageType) {

    }

    @Override
    public final void onStop(int messageType) {

    }

    @Override
    public final void onDavmMessage(DAVMServiceClient serviceClient, PacketFrame message, DAVMNotification notification) {
        this.response = message;
        context.getUserProfile();

        // The header's item count bounds the loop. Empty labels and items that throw are dropped,
        // so the array can end up shorter than this count.
        int count = response.getHeader().getCommand().getItemCount();
        final MenuMessage menuContent = new MenuMessage();
        menuContent.title = response.getHeader().getTitle();
        Objects.requireNonNull(response.getHeader().getCommand());
        ByteUtils.ByteReader byteReader = new ByteUtils.ByteReader();
        byteReader.data = response.getBody();
        // Reading starts at the body offset given by the frame, not at byte 0.
        byteReader.position = response.getBodyIndex();
        ArrayList<MenuMessage.MenuItem> items = new ArrayList<MenuMessage.MenuItem>();
        for (int i = 0; i < count; i++) {
            try {
                String menu = byteReader.readUtf8String();
                if (!TextUtils.isEmpty(menu)) {
                    String bpictag = "";
                    // Markup is handled only when both brackets are present, so indexOf("<") below
                    // is never -1.
                    if (menu.contains("<") && menu.contains(">")) {
                        // BPIC_BYDEV_0X0000A5 按 BPIC_YSJ_0X2C0072 的图片显示
                        menu = menu.replaceAll("BPIC_BYDEV_0X0000A5", "BPIC_YSJ_0X2C0072");
                        // Checked in this order, so a label holding both icon tags keeps only
                        // ONBOARD as its tag. The "#TAG" text is removed and the tag is later
                        // appended as "=TAG"; e.g. "Charge<#P1#BMSICON_ONBOARD>" becomes
                        // "Charge<#P1>" here and ends as "Charge<#P1>=BMSICON_ONBOARD" if P1 is
                        // supported.
                        if (menu.contains("BMSICON_ONBOARD")) {
                            menu = menu.replaceAll("#" + "BMSICON_ONBOARD", "");
                            bpictag = "BMSICON_ONBOARD";
                        } else if (menu.contains("BMSICON_OFFBOARD")) {
                            menu = menu.replaceAll("#" + "BMSICON_OFFBOARD", "");
                            bpictag = "BMSICON_OFFBOARD";
                        }
                        if (menu.contains("#")) {

                            // The picture id is the text after the first '#' that follows '<', up
                            // to '>', so "Battery<#P7>" gives "P7". A second '#' cuts it shorter,
                            // so "<#P7#X>" also gives "P7". If '>' comes before that '#',
                            // substring throws and the catch drops the item.
                            String bpicMenu = menu.substring(menu.indexOf("<"));
                            String bpicId = bpicMenu.substring(bpicMenu.indexOf("#") + 1,
                                    bpicMenu.indexOf(">"));
                            if (bpicId.contains("#")) {
                                bpicId = bpicId.substring(0,bpicId.indexOf("#"));
                            }
                            //判断车型是否有BPIC图库 没有则显示菜单名称
                            boolean isbpicSupported = false;
                            if (!TextUtils.isEmpty(bpicId)) {
                                EVSpecificManager evManager = context.session.evManager;
                                isbpicSupported = evManager != null && evManager.isBpicSupported(bpicId);
                            }
                            // Without a known picture (no EV manager, an empty id, or an id the
                            // manager rejects), the label falls back to the text before '<', e.g.
                            // "Battery".
                            if (!isbpicSupported) {
                                int endIndex = menu.indexOf("<");
                                menu = menu.substring(0, endIndex);
                            }

                        } else {
                            // Bracket markup without any '#' carries no picture id, so it is cut
                            // off.
                            int endIndex = menu.indexOf("<");
                            menu = menu.substring(0, endIndex);
                        }

                    }
                    final MenuMessage.MenuItem item = new MenuMessage.MenuItem();
                    if (!TextUtils.isEmpty(bpictag)) {
                        menu = menu+"="+bpictag;
                    }
                    item.menu = menu;
                    items.add(item);
                }
            } catch (Exception e) {
                // A failure loses only this item; the loop goes on with the next one.
                e.printStackTrace();
            }

        }

        menuContent.items = items.toArray(new MenuMessage.MenuItem[items.size()]);
        String jsonString = JSON.toJSONString(menuContent);
        if (!TextUtils.isEmpty(jsonString)) {
            // JSON escaping turns a literal backslash-n inside a label into an escaped backslash.
            // This turns it back into a newline escape, so the UI sees a line break.
            jsonString = jsonString.replace("\\\\n","\\n");
        }
        context.getDiagnosticMessage().setBody(jsonString);
        context.getDiagnosticMessage().setCode(1);
        context.notifyMessageArrived();
        // Cleared only after serialization, so the sent JSON still carries the title.
        menuContent.title = null;
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient serviceClient, PacketFrame message, DummyDAVMNotification notification) {
        // onDavmMessage never reads the client or notification, so nulls are passed.
        onDavmMessage(null, message, null);
    }

    @Override
    public final boolean onUserInput(UserInput input) {
        Log.d("d0","onUserInput Menu====> "+input.getKey());
        // Only the key changes in the stored frame. Throws NullPointerException if no menu frame
        // has arrived yet.
        response.getHeader().getCommand().setKey(input.getKey());
        // The frame is serialized into the shared context buffer, and those bytes become the
        // message content before sendMessage.
        response.writeTo(context.buffer);
        b_2.y(context.davmParameter);
        context.davmParameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
        context.sendMessage();
        return true;
    }
}
